/*
 * Replacement of weka.filters.AttributeFilter (Weka 3.2-era), written from its callers: removes
 * the attributes whose 0-based indices are given (or keeps only them, if the selection is
 * inverted).
 */
package weka.filters;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class AttributeFilter extends SimpleBatchFilter {

  private int[] m_SelectedIndices = new int[0];
  private boolean m_Invert;
  private int[] m_Kept;

  /** The 0-based indices of the attributes to remove. */
  public void setAttributeIndicesArray(int[] attributes) {
    m_SelectedIndices = attributes.clone();
  }

  /** If true, the listed attributes are kept and the others removed. */
  public void setInvertSelection(boolean invert) {
    m_Invert = invert;
  }

  public boolean getInvertSelection() {
    return m_Invert;
  }

  protected Instances outputFormatFor(Instances input) {
    boolean[] listed = new boolean[input.numAttributes()];
    for (int i : m_SelectedIndices) {
      if (i < 0 || i >= listed.length) {
        throw new IllegalArgumentException("Attribute index " + i + " out of range");
      }
      listed[i] = true;
    }
    FastVector atts = new FastVector();
    int classIndex = -1;
    m_Kept = new int[input.numAttributes()];
    int n = 0;
    for (int j = 0; j < listed.length; j++) {
      if (listed[j] == m_Invert) {
        if (j == input.classIndex()) {
          classIndex = n;
        }
        atts.addElement(copyOf(input.attribute(j)));
        m_Kept[n++] = j;
      }
    }
    m_Kept = java.util.Arrays.copyOf(m_Kept, n);
    return header(input, atts, classIndex);
  }

  protected Instance convert(Instance instance) {
    float[] values = new float[m_Kept.length];
    for (int j = 0; j < values.length; j++) {
      values[j] = (float) instance.value(m_Kept[j]);
    }
    return withValues(instance, values);
  }
}
