package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 *	Class implementing contexts with 2 entries
 */
public class LMContext2C extends LMContext2F {
	/**
	 *	Constructor
	 *@param	key0
	 *			One of the keys being stored by the class
	 *@param	key1
	 *			The second key
	 *@param	score0
	 *			The score for the first key
	 *@param	score1
	 *			The score for the second key
	 *@param	nextContext0
	 *			The context to be extended (for the first key)
	 *@param	nextContext1
	 *			The context to be extended (for the second key)
	 */
	public LMContext2C(int key0, int key1, float score0, float score1,
			LMContext nextContext0, LMContext nextContext1) {
		super(key0, key1, score0, score1);
		m_nextContext0 = nextContext0;
		m_nextContext1 = nextContext1;
	}

	public boolean isFinal() {
		return false;
	}

	public LMContext getExtensionContext(int index) {
		if (index == 0)
			return m_nextContext0;
		else if (index == 1)
			return m_nextContext1;
		else {
			Print.error("Wrong index for LMContext2C class: " + index
					+ " (getExtensionContext)");
			End.exit(0);
			return null;
		}
	}

	public void setExtensionContext(int index, LMContext context) {
		if (index == 0)
			m_nextContext0 = context;
		else if (index == 1)
			m_nextContext1 = context;
		else {
			Print.error("Wrong index for LMContext2C class: " + index
					+ " (setExtensionContext)");
			End.exit(0);
		}
	}

	/**
	 * Relies on m_nkey0 < m_nkey1. The three branches place the new key before, between or after
	 * them.
	 */
	public LMContext.Bundle addEntry(int key, float score) {
		if (key == m_nkey0 || key == m_nkey1) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);

		}
		LMContext context = null;
		int index = -1;
		// Each old key keeps its own extension context, and only the new key gets null. Example:
		// keys {2, 9}, adding 5 gives {2, 5, 9} and index 1.
		if (key < m_nkey0) {
			context = new LMContext3C(key, m_nkey0, m_nkey1, score, m_fscore0,
					m_fscore1, null, m_nextContext0, m_nextContext1);
			index = 0;
		} else if (key < m_nkey1) {
			context = new LMContext3C(m_nkey0, key, m_nkey1, m_fscore0, score,
					m_fscore1, m_nextContext0, null, m_nextContext1);
			index = 1;
		} else {
			context = new LMContext3C(m_nkey0, m_nkey1, key, m_fscore0,
					m_fscore1, score, m_nextContext0, m_nextContext1, null);
			index = 2;
		}

		return new LMContext.Bundle(context, index);
	}

	protected LMContext m_nextContext0;

	protected LMContext m_nextContext1;
}
