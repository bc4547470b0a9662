/*
 * Replacement of weka.filters.NormalizationFilter (Weka 3.2-era), written from its callers:
 * scales every numeric attribute but the class to [0,1] with the minimum and maximum of the
 * first batch (a constant attribute becomes 0).
 */
package weka.filters;

import weka.core.Instance;
import weka.core.Instances;

public class NormalizationFilter extends NumericScalingFilter {

  private double[] m_MinArray;
  private double[] m_MaxArray;

  protected void computeStatistics(Instances batch) {
    m_MinArray = new double[batch.numAttributes()];
    m_MaxArray = new double[batch.numAttributes()];
    java.util.Arrays.fill(m_MinArray, Double.NaN);
    java.util.Arrays.fill(m_MaxArray, Double.NaN);
    for (int i = 0; i < batch.numInstances(); i++) {
      Instance inst = batch.instance(i);
      for (int j = 0; j < batch.numAttributes(); j++) {
        if (!inst.isMissing(j)) {
          double v = inst.value(j);
          if (!(v >= m_MinArray[j])) {
            m_MinArray[j] = v;
          }
          if (!(v <= m_MaxArray[j])) {
            m_MaxArray[j] = v;
          }
        }
      }
    }
  }

  protected double scale(int j, float v) {
    if (Double.isNaN(m_MinArray[j]) || m_MaxArray[j] == m_MinArray[j]) {
      return 0;
    }
    return (v - m_MinArray[j]) / (m_MaxArray[j] - m_MinArray[j]);
  }
}
