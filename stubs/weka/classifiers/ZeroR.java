/*
 * Replacement of weka.classifiers.ZeroR (Weka 3.2-era), written from its callers: predicts the
 * training data's most frequent class (or mean value, for a numeric class).
 */
package weka.classifiers;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Predicts from the training data alone: the weighted mean of a numeric class, or the most
 * frequent nominal class, with every class count starting at 1.
 */
public class ZeroR extends DistributionClassifier {

  private double[] m_Counts;
  private double m_ClassValue;
  private String m_Description = "ZeroR: no model built yet.";

  public void buildClassifier(Instances instances) throws Exception {
    if (instances.classAttribute().isNumeric()) {
      double sum = 0;
      double weights = 0;
      for (int i = 0; i < instances.numInstances(); i++) {
        Instance inst = instances.instance(i);
        if (!inst.classIsMissing()) {
          sum += inst.weight() * inst.classValue();
          weights += inst.weight();
        }
      }
      m_Counts = null;
      m_ClassValue = weights > 0 ? sum / weights : 0;
      m_Description = "ZeroR predicts class value: " + m_ClassValue;
    } else {
      m_Counts = new double[instances.numClasses()];
      java.util.Arrays.fill(m_Counts, 1);
      for (int i = 0; i < instances.numInstances(); i++) {
        Instance inst = instances.instance(i);
        if (!inst.classIsMissing()) {
          m_Counts[(int) inst.classValue()] += inst.weight();
        }
      }
      m_ClassValue = Utils.maxIndex(m_Counts);
      Utils.normalize(m_Counts);
      m_Description = "ZeroR predicts class value: " + instances.classAttribute().value((int) m_ClassValue);
    }
  }

  public double[] distributionForInstance(Instance instance) {
    return m_Counts == null ? new double[] {m_ClassValue} : m_Counts.clone();
  }

  public String toString() {
    return m_Description;
  }
}
