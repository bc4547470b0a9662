package weka.classifiers;

import weka.core.Instance;
import weka.core.Instances;

/**
 * A two-class SVM whose raw score s (positive for class index 1) is turned into probabilities
 * by a ScoreToProbabilityConverter: the distribution is {1 - p, p}, p = toProbability(s).
 */
public class SVMWithSigmoid extends DistributionClassifier
{
  private SVM m_svm;
  private ScoreToProbabilityConverter m_converter;

  /** Wraps an SVM already built and a converter already fitted on its scores. */
  public SVMWithSigmoid(SVM svm, ScoreToProbabilityConverter converter)
  {
    m_svm = svm;
    m_converter = converter;
  }

  /** Trains the SVM on the data and fits the converter on its scores of the same data. */
  public void buildClassifier(Instances data) throws Exception
  {
    m_svm.buildClassifier(data);
    double[][] dout = edu.ucsd.util.ScoreToProbability.getScoresAndClassValues(m_svm, data);
    m_converter.buildConverter(dout[0], edu.ucsd.util.ScoreToProbability.convertClassesToBoolean(dout[1]));
  }

  public double[] distributionForInstance(Instance instance) throws Exception
  {
    double p = m_converter.toProbability(m_svm.getRawScore(instance));
    return new double[] {1.0 - p, p};
  }

  public SVM getSVMReference()
  {
    return m_svm;
  }

  public String toString()
  {
    return "SVMWithSigmoid\n\n" + m_converter.toString() + "\n\n" + m_svm.toString();
  }
}
