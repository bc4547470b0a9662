/*
 * Replacement of weka.classifiers.DistributionClassifier (Weka 3.2-era), written from its
 * callers: a classifier that gives a class distribution; the prediction is its largest entry.
 */
package weka.classifiers;

import weka.core.Instance;

public abstract class DistributionClassifier extends Classifier {

  /** One probability per class (the value itself, for a numeric class). */
  public abstract double[] distributionForInstance(Instance instance) throws Exception;

  public double classifyInstance(Instance instance) throws Exception {
    double[] dist = distributionForInstance(instance);
    if (dist == null) {
      throw new Exception("Null distribution predicted");
    }
    if (instance.classAttribute().isNumeric()) {
      return dist[0];
    }
    int maxIndex = 0;
    for (int i = 1; i < dist.length; i++) {
      if (dist[i] > dist[maxIndex]) {
        maxIndex = i;
      }
    }
    return dist[maxIndex] > 0 ? maxIndex : Double.NaN;
  }
}
