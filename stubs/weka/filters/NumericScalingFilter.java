/*
 * Helper of this Weka replacement (not a Weka class): the part NormalizationFilter and
 * StandardizeFilter share. Measures the first batch, then maps each present value of every
 * numeric attribute but the class through scale().
 */
package weka.filters;

import weka.core.Instance;
import weka.core.Instances;

abstract class NumericScalingFilter extends SimpleBatchFilter {

  private Instances m_Format;

  /** The new value of attribute j for the present value v. */
  protected abstract double scale(int j, float v);

  protected Instances outputFormatFor(Instances input) {
    m_Format = new Instances(input, 0);
    return input;
  }

  protected boolean usesStatistics() {
    return true;
  }

  protected Instance convert(Instance instance) {
    float[] values = instance.toFloatArray();
    for (int j = 0; j < values.length; j++) {
      if (j == m_Format.classIndex() || !m_Format.attribute(j).isNumeric() || Float.isNaN(values[j])) {
        continue;
      }
      values[j] = (float) scale(j, values[j]);
    }
    return withValues(instance, values);
  }
}
