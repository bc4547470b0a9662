package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Creates LM context which is final and has only four entries
 */
public class LMContext4F extends LMContext {

    /**
     * Keys are held in ascending order, m_nkey0 < m_nkey1 < m_nkey2 < m_nkey3. The insert in
     * addEntry and the single match in getKeyIndex both rely on this order.
     */
    protected int m_nkey0;
    protected int m_nkey1;
    protected int m_nkey2;
    protected int m_nkey3;
    protected float m_fscore0;
    protected float m_fscore1;
    protected float m_fscore2;
    protected float m_fscore3;

    /**
     * Constructor
     */
    protected LMContext4F(int nkey0, int nkey1, int nkey2, int nkey3,     
                          float fscore0, float fscore1, float fscore2, float fscore3)
    {
        // No check is made here, so callers must pass keys that are already sorted and distinct,
        // along with their matching scores.
        m_nkey0 = nkey0;
        m_nkey1 = nkey1;
        m_nkey2 = nkey2;
        m_nkey3 = nkey3;
        m_fscore0 = fscore0;
        m_fscore1 = fscore1;
        m_fscore2 = fscore2;
        m_fscore3 = fscore3;
    }

    /**
     * Increases the score of a particular content. Generates
     * error message if index is wrong
     * @param index Position to be extended
     */    
    public void incrementEntryScore(int index)
    {
        // Valid indices are 0 to 3, and anything else is reported and ends through End.exit. The
        // score grows by 1.0 per call and, because of float precision, stops changing beyond
        // 16777216.
        switch (index) {
        case 0: m_fscore0++; break;
        case 1: m_fscore1++; break;
        case 2: m_fscore2++; break;
        case 3: m_fscore3++; break;
        default:
            Print.error("Wrong index for LMContext4F class: "+
                        index+" (incrementEntryScore)");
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
        // This is a linear scan, and at most one key can match since the keys are distinct.
        if (key == m_nkey0) return 0;
        else if (key == m_nkey1) return 1;
        else if (key == m_nkey2) return 2;
        else if (key == m_nkey3) return 3;
        else return -1;
    }
    
    /**
     * Requests a particular key from the context by its index.
     * Generates error message if index is wrong
     *  @return key for that entry. 
     */
    public int getEntryKey(int index)
    {
        switch (index) {
        case 0: return m_nkey0;
        case 1: return m_nkey1;
        case 2: return m_nkey2;
        case 3: return m_nkey3;        
        default:
            Print.error("Wrong index for LMContext4F class: "+index+
                            " (getEntryKey)");
            End.exit(0);
            // This line is reached only if End.exit returns, and the compiler still requires a
            // value.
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
        // The index range is 0 to 3, the same as in getEntryKey, and other values end through
        // End.exit.
        switch (index) {
        case 0: return m_fscore0;
        case 1: return m_fscore1;
        case 2: return m_fscore2;
        case 3: return m_fscore3;
        default:
            Print.error("Wrong index for LMContext4F class: "+index);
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
        switch (index) {
        case 0: m_fscore0 = score; break;
        case 1: m_fscore1 = score; break;
        case 2: m_fscore2 = score; break;
        case 3: m_fscore3 = score; break;
        default:
            Print.error("Wrong index for LMContext4F class: "+
                            index+" (setEntryScore)");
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
        // This context has no extension slots. LMContext4C overrides this method for non-final
        // contexts.
        Print.error("Not supposed to ask for next context "+
                    "from LMContext4F class");
        End.exit(0);
        return null;
    }

    /**
     * Gets the number of entries that this context keeps
     */
    public int getNumberOfEntries()
    {
        return 4;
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
        // A final context cannot hold a next context, so any attempt to set one is fatal.
        // LMContext4C overrides this method.
        Print.error("Illegal attempt to set new context "+
                    "in LMContext4F class");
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
        // A repeated key would break the strict ordering that the branch selection depends on.
        if (nkey == m_nkey0 || nkey == m_nkey1 || 
            nkey == m_nkey2 || nkey == m_nkey3) {
            Print.error("Trying to insert the key that already existed!!!");
            End.exit(0);
        }

        int offset = -1;
        int[] newkeys = new int[5];
        float[] newscores = new float[5];
        
        // The branches test from the smallest key up, so the first key above nkey fixes the
        // position. For example, keys 2, 5, 8, 11 plus a new key 9 give keys 2, 5, 8, 9, 11 and
        // offset 3.
        if (nkey < m_nkey0) {
            newkeys[0] = nkey;       newscores[0] = fscore;      
            newkeys[1] = m_nkey0;    newscores[1] = m_fscore0;
            newkeys[2] = m_nkey1;    newscores[2] = m_fscore1;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            offset = 0;
        } else if (nkey < m_nkey1) {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = nkey;       newscores[1] = fscore;
            newkeys[2] = m_nkey1;    newscores[2] = m_fscore1;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            offset = 1;
        } else if (nkey < m_nkey2) {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = nkey;       newscores[2] = fscore;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            offset = 2;
        } else if (nkey < m_nkey3) {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = m_nkey2;    newscores[2] = m_fscore2;            
            newkeys[3] = nkey;       newscores[3] = fscore;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            offset = 3;
        } else {
            // In this branch nkey is above m_nkey3, since equality was ruled out above.
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = m_nkey2;    newscores[2] = m_fscore2;            
            newkeys[3] = m_nkey3;    newscores[3] = m_fscore3;
            newkeys[4] = nkey;       newscores[4] = fscore;
            offset = 4;
        }

        // true - because the created context will be final
        LMContext newcont = LMContext.getNewContext(newkeys, newscores, null, true);
        
        // This object keeps its four entries, and the caller must use the returned context in its
        // place.
        return new LMContext.Bundle(newcont, offset);
    }

}
