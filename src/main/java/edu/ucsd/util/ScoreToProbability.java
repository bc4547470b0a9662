package edu.ucsd.util;

import weka.classifiers.SVM;
import weka.classifiers.ScoreToProbabilityConverter;
import weka.core.Instances;

/**
 * Helpers to turn the raw scores of a two-class SVM into probabilities of class index 1.
 */
public class ScoreToProbability
{
  /** Row 0: the raw score of each instance; row 1: its class value. */
  public static double[][] getScoresAndClassValues(SVM svm, Instances instances) throws Exception
  {
    int n = instances.numInstances();
    double[][] dout = new double[2][n];
    for (int i = 0; i < n; i++)
    {
      dout[0][i] = svm.getRawScore(instances.instance(i));
      dout[1][i] = instances.instance(i).classValue();
    }
    return dout;
  }

  /** True for class index 1 (the positive class). */
  public static boolean[] convertClassesToBoolean(double[] dclasses)
  {
    boolean[] oisPositive = new boolean[dclasses.length];
    for (int i = 0; i < dclasses.length; i++)
      oisPositive[i] = (dclasses[i] == 1.0);
    return oisPositive;
  }

  /** The probability of class index 1 for each score. */
  public static double[] getProbabilities(double[] dscores, ScoreToProbabilityConverter converter)
  {
    double[] dprobabilities = new double[dscores.length];
    for (int i = 0; i < dscores.length; i++)
      dprobabilities[i] = converter.toProbability(dscores[i]);
    return dprobabilities;
  }
}
