/*
 * A final context node with exactly one entry, holding one key and its score and no extension
 * link. Index 0 is the only valid entry; other indexes, and any request for or change of an
 * extension context, are reported as errors. addEntry leaves this node unchanged and returns a
 * two-entry LMContext2F with both keys in ascending order, together with the index of the new key.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 *	Class implementing contexts with 1 entry
 */
public class LMContext1F extends LMContext {
	/**
	 *	Constructor
	 *@param	key
	 *			The key being stored by the class
	 *@param	score
	 *			The score for the key
	 */
	public LMContext1F(int key, float score) {
		m_nkey = key;
		m_fscore = score;
	}

	public void incrementEntryScore(int index) {
		if (index != 0) {
			Print.error("Wrong index for LMContext1F class: " + index
					+ " (incrementEntryScore)");
			End.exit(0);
		}
		// Adds one to the score, so a score of 4.0 becomes 5.0.
		m_fscore += 1.0f;
	}

	public int getKeyIndex(int key) {
		// Returns -1 when the key is absent, letting callers tell a miss from index 0.
		if (key == m_nkey)
			return 0;
		else
			return -1;
	}

	public int getEntryKey(int index) {
		if (index != 0) {
			Print.error("Wrong index for LMContext1F class: " + index
					+ " (getEntryKey)");
			End.exit(0);
		}
		return m_nkey;
	}

	public float getEntryScore(int index) {
		if (index != 0) {
			Print.error("Wrong index for LMContext1F class: " + index
					+ " (getEntryScore)");
			End.exit(0);
		}
		return m_fscore;
	}

	public void setEntryScore(int index, float score) {
		if (index != 0) {
			Print.error("Wrong index for LMContext1F class: " + index
					+ " (setEntryScore)");
			End.exit(0);
		}
		m_fscore = score;
	}

	public boolean isFinal() {
		return true;
	}

	public LMContext getExtensionContext(int index) {
		Print.error("Not supposed to ask for next context from LMContext1F class");
		End.exit(0);
		return null;
	}

	public int getNumberOfEntries() {
		return 1;
	}

	public void setExtensionContext(int index, LMContext context) {
		Print.error("Illegal attempt to set new context in LMContext1F class");
		End.exit(0);
	}

	public LMContext.Bundle addEntry(int key, float score) {
		if (key == m_nkey) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);

		}
		LMContext context = null;
		int index = -1;
		// The smaller key goes first: adding 3 to a node with key 5 yields keys {3, 5} and index
		// 0, while adding 8 yields {5, 8} and index 1.
		if (key < m_nkey) {
			context = new LMContext2F(key, m_nkey, score, m_fscore);
			index = 0;
		} else {
			context = new LMContext2F(m_nkey, key, m_fscore, score);
			index = 1;
		}
		return new LMContext.Bundle(context, index);
	}

	protected float m_fscore;

	protected int m_nkey;
}
