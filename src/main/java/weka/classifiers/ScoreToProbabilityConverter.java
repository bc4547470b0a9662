package weka.classifiers;

/**
 * Maps the raw score of a binary classifier to the probability of the positive class
 * (class index 1), learned from scores of labelled examples.
 */
public interface ScoreToProbabilityConverter
{
  /**
   * @param dscores            one score per example
   * @param oisPositiveExample true for the examples of the positive class
   */
  void buildConverter(double[] dscores, boolean[] oisPositiveExample);

  double toProbability(double dscore);
}
