/*
 * Replacement of weka.filters.MakeIndicatorFilter (Weka 3.2-era), written from its callers:
 * replaces a nominal attribute by an indicator of a range of its values: value index 1 (or 1.0
 * when numeric) for the values in the range, 0 for the others.
 */
package weka.filters;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Range;

public class MakeIndicatorFilter extends SimpleBatchFilter {

  private int m_AttIndex = -1;
  private Range m_ValIndex = new Range("last");
  private boolean m_Numeric = true;

  /** The 0-based index of the nominal attribute (default: the last). */
  public void setAttributeIndex(int attIndex) {
    m_AttIndex = attIndex;
  }

  /** The value indices that give 1, as a 1-based Weka range. */
  public void setValueIndices(String range) {
    m_ValIndex = new Range(range);
  }

  /** If false, the indicator is a nominal attribute with two values instead of a number. */
  public void setNumeric(boolean numeric) {
    m_Numeric = numeric;
  }

  protected Instances outputFormatFor(Instances input) {
    int index = nominalAttribute(input, m_AttIndex);
    Attribute a = input.attribute(index);
    m_AttIndex = index;
    m_ValIndex.setUpper(a.numValues() - 1);
    FastVector atts = new FastVector();
    for (int j = 0; j < input.numAttributes(); j++) {
      if (j != index) {
        atts.addElement(copyOf(input.attribute(j)));
      } else if (m_Numeric) {
        atts.addElement(new Attribute(a.name()));
      } else {
        FastVector values = new FastVector();
        values.addElement("neg_" + m_ValIndex.getRanges());
        values.addElement("pos_" + m_ValIndex.getRanges());
        atts.addElement(new Attribute(a.name(), values));
      }
    }
    return header(input, atts, input.classIndex());
  }

  protected Instance convert(Instance instance) {
    float[] values = instance.toFloatArray();
    if (!Float.isNaN(values[m_AttIndex])) {
      values[m_AttIndex] = m_ValIndex.isInRange((int) values[m_AttIndex]) ? 1 : 0;
    }
    return withValues(instance, values);
  }
}
