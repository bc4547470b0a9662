package edu.ucsd.tree.tokens;

/**
 * Non-final LM context of any size: as LMContextGF, with an extension context for each entry.
 */
public class LMContextGC extends LMContextGF {

    protected LMContext[] m_nextContexts;

    /**
     * Constructor; the arrays are kept, not copied.
     */
    protected LMContextGC(int[] nkeys, float[] fscores, LMContext[] nextContexts)
    {
        super(nkeys, fscores);
        m_nextContexts = nextContexts;
    }

    public boolean isFinal() { return false; }

    public LMContext getExtensionContext(int index)
    {
        checkIndex(index, "getExtensionContext");
        return m_nextContexts[index];
    }

    public void setExtensionContext(int index, LMContext context)
    {
        checkIndex(index, "setExtensionContext");
        m_nextContexts[index] = context;
    }

    /**
     * Adds another key and its score into the right position; the new entry has no extension.
     * @return Bundle with a new, longer context and the offset of the new entry in it
     */
    public LMContext.Bundle addEntry(int nkey, float fscore)
    {
        int offset = getInsertionPoint(nkey);
        int len = m_nkeys.length;
        int[] newkeys = new int[len+1];
        float[] newscores = new float[len+1];
        LMContext[] nextCont = new LMContext[len+1];
        System.arraycopy(m_nkeys, 0, newkeys, 0, offset);
        System.arraycopy(m_fscores, 0, newscores, 0, offset);
        System.arraycopy(m_nextContexts, 0, nextCont, 0, offset);
        newkeys[offset] = nkey;
        newscores[offset] = fscore;
        nextCont[offset] = null;
        System.arraycopy(m_nkeys, offset, newkeys, offset+1, len-offset);
        System.arraycopy(m_fscores, offset, newscores, offset+1, len-offset);
        System.arraycopy(m_nextContexts, offset, nextCont, offset+1, len-offset);

        // false - because the created context cannot be final
        LMContext newcont = LMContext.getNewContext(newkeys, newscores, nextCont, false);
        return new LMContext.Bundle(newcont, offset);
    }
}
