/*
 * Replacement of weka.filters.ReplaceMissingValuesFilter (Weka 3.2-era), written from its
 * callers: replaces missing values of every attribute but the class by the mean (numeric) or the
 * mode (nominal) of the first batch.
 */
package weka.filters;

import weka.core.Instance;
import weka.core.Instances;

public class ReplaceMissingValuesFilter extends SimpleBatchFilter {

  private double[] m_MeansAndModes;
  private int m_ClassIndex;

  protected Instances outputFormatFor(Instances input) {
    m_MeansAndModes = null;
    m_ClassIndex = input.classIndex();
    return input;
  }

  protected boolean usesStatistics() {
    return true;
  }

  protected void computeStatistics(Instances batch) {
    m_MeansAndModes = new double[batch.numAttributes()];
    for (int j = 0; j < batch.numAttributes(); j++) {
      boolean nominal = batch.attribute(j).isNominal();
      double[] counts = new double[nominal ? batch.attribute(j).numValues() : 1];
      double sum = 0;
      int n = 0;
      // Each present value counts once here, ignoring instance weights; Weka's filter weights
      // every value by its instance weight for both mean and mode.
      for (int i = 0; i < batch.numInstances(); i++) {
        Instance inst = batch.instance(i);
        if (!inst.isMissing(j)) {
          if (nominal) {
            counts[(int) inst.value(j)]++;
          } else {
            sum += inst.value(j);
          }
          n++;
        }
      }
      if (n == 0) {
        m_MeansAndModes[j] = Double.NaN;
      } else {
        m_MeansAndModes[j] = nominal ? weka.core.Utils.maxIndex(counts) : sum / n;
      }
    }
  }

  protected Instance convert(Instance instance) {
    float[] values = instance.toFloatArray();
    for (int j = 0; j < values.length; j++) {
      if (j != m_ClassIndex && Float.isNaN(values[j])) {
        values[j] = (float) m_MeansAndModes[j];
      }
    }
    return withValues(instance, values);
  }
}
