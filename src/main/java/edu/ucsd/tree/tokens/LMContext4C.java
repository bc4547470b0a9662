package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * This class stores the LMContext containing four entries,
 * and holds references to the next level LMContexts.
 * This is a class for a non-final context thst can be
 * extended further
 */
public class LMContext4C extends LMContext4F {

    // Extension contexts for each of the four positions
    protected LMContext m_nextContext0;
    /**
     * Each slot stays aligned with the key at the same index and may be null.
     */
    protected LMContext m_nextContext1;
    protected LMContext m_nextContext2;
    protected LMContext m_nextContext3;


    /**
     * Constructor
     */
    public LMContext4C(int nkey0, int nkey1, int nkey2, int nkey3,
                       float fscore0, float fscore1, float fscore2, float fscore3, 
                       LMContext next0, LMContext next1, LMContext next2, 
		       LMContext next3)
    {
	// LMContext4F keeps the keys and scores, and this class adds only the four extension
	// references.
	super(nkey0, nkey1, nkey2, nkey3, fscore0, fscore1, fscore2, fscore3);
        m_nextContext0 = next0;
        m_nextContext1 = next1;
        m_nextContext2 = next2;
        m_nextContext3 = next3;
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
        // A null result means that position has no next-level context yet, as with an entry just
        // added by addEntry.
        switch (index) {
        case 0:  return m_nextContext0;
        case 1:  return m_nextContext1;
        case 2:  return m_nextContext2;
        case 3:  return m_nextContext3;
        default:
            Print.error("Wrong index for LMContext4C class: "+index+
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
        // The earlier reference at that index is replaced without any check that it was null.
        switch (index) {
        case 0:  m_nextContext0 = context; break;
        case 1:  m_nextContext1 = context; break;
        case 2:  m_nextContext2 = context; break;
        case 3:  m_nextContext3  = context; break;
        default:
            Print.error("Wrong index for LMContext4C class: "+index+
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
        // Rejecting a repeated key keeps the five keys strictly increasing, which the branch
        // selection below needs.
        if (nkey == m_nkey0 || nkey == m_nkey1 ||
            nkey == m_nkey2 || nkey == m_nkey3) {
            Print.error("Trying to insert the key that already existed!!!");
            End.exit(0);
        }
        
        int offset = -1;
        int[] newkeys = new int[5];
        float[] newscores = new float[5];
        // Each existing extension shifts together with its key. The new key's slot is null because
        // nothing extends it yet.
        LMContext[] nextCont = new LMContext[5];
        
        // For example, keys 1, 4, 6, 9 plus a new key 5 give keys 1, 4, 5, 6, 9, extensions e0,
        // e1, null, e2, e3, and offset 2.
        if (nkey < m_nkey0) {
            newkeys[0] = nkey;       newscores[0] = fscore;      
            newkeys[1] = m_nkey0;    newscores[1] = m_fscore0;
            newkeys[2] = m_nkey1;    newscores[2] = m_fscore1;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            nextCont[0] = null; nextCont[1] = m_nextContext0;
            nextCont[2] = m_nextContext1; nextCont[3] = m_nextContext2;
            nextCont[4] = m_nextContext3;
            offset = 0;
        } else if (nkey < m_nkey1) {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = nkey;       newscores[1] = fscore;
            newkeys[2] = m_nkey1;    newscores[2] = m_fscore1;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            nextCont[0] = m_nextContext0; nextCont[1] = null;
            nextCont[2] = m_nextContext1; nextCont[3] = m_nextContext2;
            nextCont[4] = m_nextContext3;
            offset = 1;
        } else if (nkey < m_nkey2) {
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = nkey;       newscores[2] = fscore;
            newkeys[3] = m_nkey2;    newscores[3] = m_fscore2;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            nextCont[0] = m_nextContext0; nextCont[1] = m_nextContext1;
            nextCont[2] = null; nextCont[3] = m_nextContext2;
            nextCont[4] = m_nextContext3;
            offset = 2;
        } else if (nkey < m_nkey3) {            
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = m_nkey2;    newscores[2] = m_fscore2;            
            newkeys[3] = nkey;       newscores[3] = fscore;
            newkeys[4] = m_nkey3;    newscores[4] = m_fscore3;
            nextCont[0] = m_nextContext0; nextCont[1] = m_nextContext1;
            nextCont[2] = m_nextContext2; nextCont[3] = null;
            nextCont[4] = m_nextContext3;
            offset = 3;
        } else {
            // In this branch nkey is larger than m_nkey3, because equality was excluded above.
            newkeys[0] = m_nkey0;    newscores[0] = m_fscore0;      
            newkeys[1] = m_nkey1;    newscores[1] = m_fscore1;
            newkeys[2] = m_nkey2;    newscores[2] = m_fscore2;            
            newkeys[3] = m_nkey3;    newscores[3] = m_fscore3;
            newkeys[4] = nkey;       newscores[4] = fscore;
            nextCont[0] = m_nextContext0; nextCont[1] = m_nextContext1;
            nextCont[2] = m_nextContext2; nextCont[3] = m_nextContext3;
            nextCont[4] = null;
            offset = 4;

        }

        // false - because the created context cannot be final
        LMContext newcont = LMContext.getNewContext(newkeys, newscores,
                                                    nextCont, false);
        
        // This object is not modified. The caller must replace its reference with the returned
        // context and use the offset to reach the new entry.
        return new LMContext.Bundle(newcont, offset);
    }

}
