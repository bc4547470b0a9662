package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Final LM context of any size: keys sorted ascending and distinct, with a score each.
 */
public class LMContextGF extends LMContext {

    protected int[] m_nkeys;
    protected float[] m_fscores;

    /**
     * Constructor; the arrays are kept, not copied.
     */
    protected LMContextGF(int[] nkeys, float[] fscores)
    {
        m_nkeys = nkeys;
        m_fscores = fscores;
    }

    public void incrementEntryScore(int index)
    {
        checkIndex(index, "incrementEntryScore");
        m_fscores[index]++;
    }

    /**
     * Binary search over the sorted keys.
     * @return -1 if the key doesn't exist, its index otherwise
     */
    public int getKeyIndex(int key)
    {
        int index = java.util.Arrays.binarySearch(m_nkeys, key);
        return (index < 0) ? -1 : index;
    }

    public int getEntryKey(int index)
    {
        checkIndex(index, "getEntryKey");
        return m_nkeys[index];
    }

    public float getEntryScore(int index)
    {
        checkIndex(index, "getEntryScore");
        return m_fscores[index];
    }

    public void setEntryScore(int index, float score)
    {
        checkIndex(index, "setEntryScore");
        m_fscores[index] = score;
    }

    public boolean isFinal() { return true; }

    public LMContext getExtensionContext(int index)
    {
        Print.error("Not supposed to ask for next context "+
                    "from LMContextGF class");
        End.exit(0);
        return null;
    }

    public int getNumberOfEntries()
    {
        return m_nkeys.length;
    }

    public void setExtensionContext(int index, LMContext context)
    {
        Print.error("Illegal attempt to set new context "+
                    "in LMContextGF class");
        End.exit(0);
    }

    /**
     * Adds another key and its score into the right position.
     * @return Bundle with a new, longer context and the offset of the new entry in it
     */
    public LMContext.Bundle addEntry(int nkey, float fscore)
    {
        int offset = getInsertionPoint(nkey);
        int len = m_nkeys.length;
        int[] newkeys = new int[len+1];
        float[] newscores = new float[len+1];
        System.arraycopy(m_nkeys, 0, newkeys, 0, offset);
        System.arraycopy(m_fscores, 0, newscores, 0, offset);
        newkeys[offset] = nkey;
        newscores[offset] = fscore;
        System.arraycopy(m_nkeys, offset, newkeys, offset+1, len-offset);
        System.arraycopy(m_fscores, offset, newscores, offset+1, len-offset);

        // true - because the created context will be final
        LMContext newcont = LMContext.getNewContext(newkeys, newscores, null, true);
        return new LMContext.Bundle(newcont, offset);
    }

    /**
     * Position where nkey goes; an existing key is an error.
     */
    protected int getInsertionPoint(int nkey)
    {
        int index = java.util.Arrays.binarySearch(m_nkeys, nkey);
        if (index >= 0) {
            Print.error("Trying to insert the key that already existed!!!");
            End.exit(0);
        }
        return -index - 1;
    }

    protected void checkIndex(int index, String method)
    {
        if (index < 0 || index >= m_nkeys.length) {
            Print.error("Wrong index for " + getClass().getSimpleName() + " class: "
                        + index + " (" + method + ")");
            End.exit(0);
        }
    }
}
