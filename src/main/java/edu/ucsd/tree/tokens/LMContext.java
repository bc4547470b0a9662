/*
 * Base type for context nodes: each node holds a backoff probability plus a number of entries,
 * each with an integer key, a score and, in non-final nodes, a link to an extension context. The
 * static getNewContext factories pick a concrete class by entry count and finality, using
 * fixed-size classes for one to four entries and generic ones beyond that. addEntry returns a
 * Bundle with the context that now holds the new key and the key's position in it, since adding
 * may produce a larger replacement object.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public abstract class LMContext {
	public float getBackoffProbability() {
		return m_fbackoff;
	}

	public void setBackoffProbability(float fprobability) {
		m_fbackoff = fprobability;
	}

	public abstract int getNumberOfEntries();

	public abstract boolean isFinal();

	public abstract int getEntryKey(int index);

	public abstract int getKeyIndex(int key);

	public abstract float getEntryScore(int index);

	public abstract LMContext getExtensionContext(int index);

	public abstract Bundle addEntry(int key, float score);

	public abstract void incrementEntryScore(int index);

	public abstract void setEntryScore(int index, float score);

	public abstract void setExtensionContext(int index, LMContext context);

	/**
	 *@param keys
	 *                  The list (sorted) of the context
	 *@param scores
	 *                  The scores: associated with each entry of context list
	 *@param contexts
	 *                  Pointers to contexts for each entry of the list
	 *@param isFinal
	 *                  A flag indicating if contexts come with context or not
	 *@return
	 *                  A pointer to a new LMContext object
	 */
	public static LMContext getNewContext(int keys[], float scores[],
			LMContext contexts[], boolean isFinal) {
		int len = keys.length;
		// Keys and scores must pair up; a length mismatch is reported before any class is chosen.
		if (len != scores.length) {
			Print.error("Wrong dimensions for keys: " + len + " and scores: "
					+ scores.length);
			End.exit(0);
		}
		// A final context carries no links, so contexts is not read in this branch and may be
		// null; keys {3, 7} with isFinal true yield an LMContext2F.
		if (isFinal) {
			switch (len) {
			case 1:
				return new LMContext1F(keys[0], scores[0]);
			case 2:
				return new LMContext2F(keys[0], keys[1], scores[0], scores[1]);
			case 3:
				return new LMContext3F(keys[0], keys[1], keys[2], scores[0],
						scores[1], scores[2]);
			case 4:
				return new LMContext4F(keys[0], keys[1], keys[2], keys[3],
						scores[0], scores[1], scores[2], scores[3]);
			default:
				return new LMContextGF(keys, scores);
			}
		} else {
			// Only non-final contexts need one link per key, so the length of contexts is checked
			// just here.
			if (len != contexts.length) {
				Print.error("Wrong dimensions for keys: " + len
						+ " and contexts: " + contexts.length);
				End.exit(0);
			}
			switch (len) {
			case 1:
				return new LMContext1C(keys[0], scores[0], contexts[0]);
			case 2:
				return new LMContext2C(keys[0], keys[1], scores[0], scores[1],
						contexts[0], contexts[1]);
			case 3:
				return new LMContext3C(keys[0], keys[1], keys[2], scores[0],
						scores[1], scores[2], contexts[0], contexts[1],
						contexts[2]);
			case 4:
				return new LMContext4C(keys[0], keys[1], keys[2], keys[3],
						scores[0], scores[1], scores[2], scores[3], contexts[0],
						contexts[1], contexts[2], contexts[3]);
			default:
				return new LMContextGC(keys, scores, contexts);
			}

		}

	}

	public static LMContext getNewContext(int key, float score,
			LMContext context, boolean isFinal) {
		if (isFinal)
			return new LMContext1F(key, score);
		else
			return new LMContext1C(key, score, context);
	}

	protected float m_fbackoff;

	public static class Bundle {
		public Bundle(LMContext context, int index) {
			m_context = context;
			m_nindex = index;
		}

		public LMContext m_context;

		public int m_nindex;
	}
}
