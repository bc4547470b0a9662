package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * This class is for miniature LMContext that only stores
 * two entries in the current context
 */
public class LMContext2F extends LMContext {

    /**
     * Keys are kept in ascending order, m_nkey0 < m_nkey1. addEntry relies on this order to place
     * a new key, and getKeyIndex expects the keys to be distinct.
     */
    protected int m_nkey0;
    protected int m_nkey1;
    protected float m_fscore0;
    protected float m_fscore1;    

    /**
     * Constructor
     */
    protected LMContext2F(int nkey0, int nkey1, float fscore0, float fscore1) {
        // The constructor checks neither order nor duplicates, so callers must pass nkey0 smaller
        // than nkey1.
        m_nkey0 = nkey0;
        m_nkey1 = nkey1;
        m_fscore0 = fscore0;
        m_fscore1 = fscore1;
    }


    /**
     * Increases the score of a particular content. Generates
     * error message if index is wrong
     * @param index Position to be extended
     */    
    public void incrementEntryScore(int index)
    {
        // Only indices 0 and 1 exist, and any other index is reported and ends through End.exit.
        // The float grows by 1.0 per call, and beyond 16777216 such increments no longer change
        // the value.
        if (index == 0) {
            m_fscore0++;
        } else if (index == 1) {
            m_fscore1++;
        } else {
            Print.error("Wrong index for LMContext2F class: "+index+
                        " (incrementEntryScore)");
            End.exit(0);
        }
    }

    /**
     * Checks if the key is somewhere in the list of keys
     * @param key Key to be located
     * @return Returns -1 if that key doesn't exist,
     * non-negative column number otherwise
     */
    public int getKeyIndex(int key)
    {
        // Keys are distinct, so at most one index can match.
        if (key == m_nkey0) {
            return 0;
        } else if (key == m_nkey1) {
            return 1;
        } else {
            return -1;
        }
    }
    
    /**
     * Requests a particular key from the context by its index.
     * Generates error message if index is wrong
     *  @return key for that entry. 
     */
    public int getEntryKey(int index)
    {
        if (index == 0) {
            return m_nkey0;
        } else if (index == 1) {
            return m_nkey1;
        } else {
            Print.error("Wrong index for LMContext2F class: "+index+
                        " (getEntryKey)");
            End.exit(0);
            // This line is reached only if End.exit returns, and the compiler still requires a
            // value here.
            return 0;
        }
    }

    /**
     * Requests score an entry at this index. Generates error message if
     * index is wrong
     * @param index Index of entry to be considered
     */      
    public float getEntryScore(int index)
    {
        if (index == 0) {
            return m_fscore0;
        } else if (index == 1) {
            return m_fscore1;
        } else {
            Print.error("Wrong index for LMContext2F class: "+index);
            End.exit(0);
            return 0.0f;
        }
    }
        
    /**
     * Sets the score of a particular content. Generates
     * error message if index is wrong
     * @param index Index to be set
     * @param score Value for the score to be used
     */       
    public void setEntryScore(int index, float score)
    {
        if (index == 0) {
            m_fscore0 = score;
        } else if (index == 1) {
            m_fscore1 = score;
        } else {
            Print.error("Wrong index for LMContext2F class: "+index+
                        " (setEntryScore)");
            End.exit(0);
        }
    }

    /**
     * Checks if current contexts is final
     * @return Returns true if it's the final (smallest) context on
     * a tree branch, otherwise returns false
     */
    public boolean isFinal() { return true; }

    /**
     * Returns the next context in the context tree
     * This context must always be final and hence
     * such call is illegal
     */
    public LMContext getExtensionContext(int index)
    {
        // A two-entry context is always final, so a request for an extension is treated as a fatal
        // error.
        Print.error("Not supposed to ask for next context "+
                    "from LMContext2F class");
        End.exit(0);
        return null;
    }
    
    /**
     * Gets the number of entries that this context keeps
     */
    public int getNumberOfEntries()
    {
        return 2;
    }

    /**
     * Allows to modify the next context. Must make sure
     * that this context is extensible and the current
     * value of the next context for the same index is NULL
     * @param index Index of the extension being modified
     * @param context Context that will be assigned to this index
     */
    public void setExtensionContext(int index, LMContext context)
    {
        Print.error("Illegal attempt to set new context "+
                    "in LMContext2F class");
        End.exit(0);
    }        


    /** 
     * Adds another key and its score into the right position
     * for this entry
     * @param nkey Key to be added
     * @param fscore Score to be set for that entry
     * @return Returns LMContext.Bundle instance of a new
     * longer LMContext, and the offset of the new
     * entry in that context
     */
    public LMContext.Bundle addEntry(int nkey, float fscore)
    {
        // A duplicate key would break the strict ordering the insert below relies on, so it is
        // rejected before anything is built.
        if (nkey == m_nkey0 || nkey == m_nkey1) {
            Print.error("Trying to insert the key that already existed!!!");
            End.exit(0);
        }

        LMContext newcont = null;
        int offset = -1;

        // This object is left unchanged, and the caller must replace its reference with the
        // returned context. For example, keys 3 and 7 plus a new key 5 give keys 3, 5, 7 and
        // offset 1.
        if (nkey < m_nkey0) {
            newcont = new LMContext3F(nkey, m_nkey0, m_nkey1,
                                      fscore, m_fscore0, m_fscore1);
            offset = 0;
        } else if (nkey < m_nkey1) {
            newcont = new LMContext3F(m_nkey0, nkey, m_nkey1,
                                      m_fscore0, fscore, m_fscore1);
            offset = 1;
        } else {
            // Reaching this branch means nkey is greater than m_nkey1, since equality was excluded
            // above.
            newcont = new LMContext3F(m_nkey0, m_nkey1, nkey,
                                      m_fscore0, m_fscore1, fscore);
            offset = 2;            
        }

        return new LMContext.Bundle(newcont, offset);
    }
 
}
