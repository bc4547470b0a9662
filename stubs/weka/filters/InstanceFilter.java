/*
 * Replacement of weka.filters.InstanceFilter (Weka 3.2-era), written from its callers: keeps the
 * instances whose nominal value of one attribute is in a range of value indices; with the
 * selection inverted it removes them instead (EvaluateBinaryClassifiers removes the classes
 * coded 0 that way).
 */
package weka.filters;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Range;

public class InstanceFilter extends SimpleBatchFilter {

  private int m_AttIndex = -1;
  private Range m_Values = new Range("first-last");
  private boolean m_Invert;

  /** The 0-based index of the nominal attribute tested. */
  public void setAttributeIndex(int attIndex) {
    m_AttIndex = attIndex;
  }

  /** The value indices selected, as a 1-based Weka range ("1,3-4", "last"). */
  public void setNominalIndices(String rangeList) {
    m_Values = new Range(rangeList);
  }

  /** If true, the selected instances are removed rather than kept. */
  public void setInvertSelection(boolean invert) {
    m_Invert = invert;
  }

  protected Instances outputFormatFor(Instances input) {
    m_AttIndex = nominalAttribute(input, m_AttIndex);
    m_Values.setUpper(input.attribute(m_AttIndex).numValues() - 1);
    return input;
  }

  protected Instance convert(Instance instance) {
    boolean selected = !instance.isMissing(m_AttIndex) && m_Values.isInRange((int) instance.value(m_AttIndex));
    return selected != m_Invert ? withValues(instance, instance.toFloatArray()) : null;
  }
}
