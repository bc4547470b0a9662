package weka.classifiers;

import weka.core.Instance;

/**
 * A binary classifier that gives a raw score (e.g. the output of an SVM before thresholding):
 * positive means class index 1, negative class index 0.
 */
public interface RawScorer
{
  double getRawScore(Instance instance) throws Exception;
}
