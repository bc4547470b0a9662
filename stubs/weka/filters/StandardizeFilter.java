/*
 * Replacement of weka.filters.StandardizeFilter (Weka 3.2-era), written from its callers: gives
 * every numeric attribute but the class zero mean and unit variance (n-1) over the first batch.
 */
package weka.filters;

import weka.core.Instances;

public class StandardizeFilter extends NumericScalingFilter {

  private double[] m_Means;
  private double[] m_StdDevs;

  protected void computeStatistics(Instances batch) {
    int m = batch.numAttributes();
    m_Means = new double[m];
    m_StdDevs = new double[m];
    for (int j = 0; j < m; j++) {
      double sum = 0;
      double sumSq = 0;
      int n = 0;
      for (int i = 0; i < batch.numInstances(); i++) {
        if (!batch.instance(i).isMissing(j)) {
          double v = batch.instance(i).value(j);
          sum += v;
          sumSq += v * v;
          n++;
        }
      }
      m_Means[j] = n > 0 ? sum / n : 0;
      m_StdDevs[j] = n > 1 ? Math.sqrt(Math.max(0, (sumSq - n * m_Means[j] * m_Means[j]) / (n - 1))) : 0;
    }
  }

  protected double scale(int j, float v) {
    double centred = v - m_Means[j];
    return m_StdDevs[j] > 0 ? centred / m_StdDevs[j] : centred;
  }
}
