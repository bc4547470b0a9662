package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * This class stores the LMContext containing three entries, 
 * and holds references to the next level LMContexts.
 * This is a class for a non-final context thst can be
 * extended further
 */
public class LMContext3C extends LMContext3F {

    // Extension contexts for each of the three positions
    protected LMContext m_nextContext0;
    /**
     * Each extension belongs to the key at the same position. A slot may be null when that key has
     * no next-level context yet.
     */
    protected LMContext m_nextContext1;
    protected LMContext m_nextContext2;

    /**
     * Constructor
     */
    public LMContext3C(int nkey0, int nkey1, int nkey2,
                       float fscore0, float fscore1, float fscore2,
                       LMContext next0, LMContext next1, LMContext next2)
    {
	// LMContext3F stores the keys and scores, and only the extension references are kept in this
	// class.
	super(nkey0, nkey1, nkey2, fscore0, fscore1, fscore2);
        m_nextContext0 = next0;
        m_nextContext1 = next1;
        m_nextContext2 = next2;
    }

    /**
     * Checks if current contexts is final
     * @return Returns true if it's the final (smallest) context on
     * a tree branch, otherwise returns false
     */
    public boolean isFinal() { return false; }

    /**
     * Returns the next context in the context tree.
     * @param index Index of the extension that needs to be returned
     * @return Null if there's no such context,
     * reference to the new context otherwise
     */
    public LMContext getExtensionContext(int index)
    {
        // A null result is normal for a position whose extension was never set, such as an entry
        // just added by addEntry.
        switch (index) {
        case 0: return m_nextContext0;
        case 1: return m_nextContext1;
        case 2: return m_nextContext2;
        default:
            Print.error("Wrong index for LMContext3C class: "+index+
                            " (getExtensionContext)");
            End.exit(0);
            return null;
        }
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
        // No check is made that the slot was null, so the previous reference is simply replaced.
        switch (index) {
        case 0: m_nextContext0 = context; break;
        case 1: m_nextContext1 = context; break;
        case 2: m_nextContext2 = context; break;
        default:
            Print.error("Wrong index for LMContext3C class: "+index+
                        " (setExtensionContext)");
            End.exit(0);
        }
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
        // A repeated key is rejected before the four-slot arrays are built.
        if (nkey == m_nkey0 || nkey == m_nkey1 || nkey == m_nkey2) {
            Print.error("Trying to insert the key that already existed!!!");
            End.exit(0);
        }
        
        int offset = -1;
        int[] newkeys = new int[4];
        float[] newscores = new float[4];
        // Each extension moves with its key so it stays aligned with its entry. The new key's slot
        // gets null because it has no next level yet.
        LMContext[] nextCont = new LMContext[4];
        
        // For example, keys 2, 5, 9 plus a new key 7 give keys 2, 5, 7, 9, extensions e0, e1,
        // null, e2, and offset 2. This object is not modified, so the caller must switch to the
        // returned context.
        if (nkey < m_nkey0) {
            newkeys[0] = nkey;       newscores[0] = fscore;      
            newkeys[1] = m_nkey0;    newscores[1] = m_fscore0;
            newkeys[2] = m_nkey1;    newscores[2] = m_fscore1;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            nextCont[0] = null; nextCont[1] = m_nextContext0;
            nextCont[2] = m_nextContext1; nextCont[3] = m_nextContext2;
            offset = 0;
        } else if (nkey < m_nkey1) {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = nkey;       newscores[1] = fscore;
            newkeys[2] = m_nkey1;    newscores[2] = m_fscore1;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            nextCont[0] = m_nextContext0; nextCont[1] = null;
            nextCont[2] = m_nextContext1; nextCont[3] = m_nextContext2;            
            offset = 1;
        } else if (nkey < m_nkey2) {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = nkey;       newscores[2] = fscore;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            nextCont[0] = m_nextContext0; nextCont[1] = m_nextContext1;
            nextCont[2] = null; nextCont[3] = m_nextContext2;
            offset = 2;            
        } else {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = m_nkey2;    newscores[2] = m_fscore2;
            newkeys[3] = nkey;       newscores[3] = fscore;
            nextCont[0] = m_nextContext0; nextCont[1] = m_nextContext1;
            nextCont[2] = m_nextContext2; nextCont[3] = null;
            offset = 3;            
        }
        // false - because the created context cannot be final
        LMContext newcont = LMContext.getNewContext(newkeys, newscores,
                                                    nextCont, false);
        
        return new LMContext.Bundle(newcont, offset);
    }

}
