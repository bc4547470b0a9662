package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 *	Class implementing contexts with 1 entry
 */
public class LMContext1C extends LMContext1F {
	/**
	 *	Constructor
	 *@param	key
	 *			The key being stored by the class
	 *@param	score
	 *			The score for the key      
	 *@param	nextContext
	 *			The context to be extended
	 */
	public LMContext1C(int key, float score, LMContext nextContext) {
		super(key, score);
		m_nextContext = nextContext;
	}

	public boolean isFinal() {
		return false;
	}

	public LMContext getExtensionContext(int index) {
		if (index != 0) {
			Print.error("Wrong index for LMContext1C class: " + index
					+ " (getExtensionContext)");
			End.exit(0);
		}
		return m_nextContext;
	}

	public void setExtensionContext(int index, LMContext context) {
		if (index != 0) {
			Print.error("Wrong index for LMContext1C class: " + index
					+ " (setExtensionContext)");
			End.exit(0);
		}
		m_nextContext = context;
	}

	/**
	 * Keys stay ascending. The new key gets a null extension context, and the old key keeps its
	 * own. Example: existing 7, adding 3 gives keys {3, 7} and index 0.
	 */
	public LMContext.Bundle addEntry(int key, float score) {
		// Duplicate keys are rejected.
		if (key == m_nkey) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);

		}
		LMContext context = null;
		int index = -1;
		if (key < m_nkey) {
			context = new LMContext2C(key, m_nkey, score, m_fscore, null,
					m_nextContext);
			index = 0;
		} else {
			context = new LMContext2C(m_nkey, key, m_fscore, score,
					m_nextContext, null);
			index = 1;
		}
		return new LMContext.Bundle(context, index);
	}

	protected LMContext m_nextContext;
}
