/*
 * Trains a per-class mixture classifier and scores instances against it. buildClassifier checks
 * the data, groups the feature vectors of each class, and sets the log priors. It then trains one
 * mixture per non-empty class: the class's own mean and variance, grown by splitting or seeded at
 * random instances, each step refined by reestimate. storeParameters copies the result into float
 * arrays because the mixture objects are transient. getMixturesReference rebuilds them lazily
 * after deserialization, and every scoring method reaches the mixtures through it.
 * distributionForInstance adds the log priors to the per-class log-likelihoods and normalizes them
 * in a way that avoids underflow.
 */
package weka.classifiers;

import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.MixtureOfGaussianPDFs;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Bayes classifier with one mixture of diagonal-covariance Gaussians per class, each trained by
 * EM on the numeric attributes of its class. The mixture grows from one Gaussian by splitting
 * the heaviest component (re-estimating after each split), or starts from Gaussians centred at
 * random instances of the class (-R true).
 * <pre>
 * -I number of Gaussians per class (default 1)
 * -P true: posteriors use the class priors of the training data; false: equal priors (default true)
 * -M variance floor (default 0: only a floor of 1e-6 is kept)
 * -C EM stops when the relative gain of log-likelihood is below this (default 1e-4)
 * -R true: random initial means; false: splitting (default false)
 * </pre>
 */
public class GaussiansMixture extends DistributionClassifier implements OptionHandler
{
  /**
   * Caps the EM passes of one reestimate call, so it returns after 100 passes even if the gain
   * never drops below the threshold.
   */
  private static final int m_nMAXIMUM_ITERATIONS = 100;

  private int m_nnumberOfGaussians = 1;
  private boolean m_ouseClassPriors = true;
  private double m_dminimumVariance = 0.0;
  private double m_dconvergenceThreshold = 1.0e-4;
  private boolean m_orandomInitialization = false;

  /** Parameters per class (null for a class without training instances), kept for serialization. */
  private float[][] m_fweights;
  private float[][][] m_fmeans;
  private float[][][] m_fvariances;
  /**
   * Log prior per class; without class priors every entry is log(1/K).
   */
  private double[] m_dlogPriors;
  /**
   * getFeatures skips this attribute, so it must be set before any feature vector is built, both
   * in training and after deserialization.
   */
  private int m_nclassIndex;
  /**
   * Not serialized; getMixturesReference rebuilds it from the float arrays when it is null.
   */
  private transient MixtureOfGaussianPDFs[] m_mixtures;

  public void buildClassifier(Instances data) throws Exception
  {
    if (data.classIndex() < 0 || !data.classAttribute().isNominal())
      throw new Exception("GaussiansMixture needs a nominal class");
    for (int k = 0; k < data.numAttributes(); k++)
      if (k != data.classIndex() && !data.attribute(k).isNumeric())
        throw new Exception("GaussiansMixture needs numeric attributes");
    // Set before the loop below, because getFeatures depends on it.
    m_nclassIndex = data.classIndex();
    int K = data.numClasses();
    Vector[] perClass = new Vector[K];
    for (int c = 0; c < K; c++)
      perClass[c] = new Vector();
    for (int i = 0; i < data.numInstances(); i++)
    {
      Instance instance = data.instance(i);
      // Instances with a missing class are left out of both the priors and the training.
      if (!instance.classIsMissing())
        perClass[(int) instance.classValue()].addElement(getFeatures(instance));
    }
    m_mixtures = new MixtureOfGaussianPDFs[K];
    m_dlogPriors = new double[K];
    int ntotal = 0;
    for (int c = 0; c < K; c++)
      ntotal += perClass[c].size();
    for (int c = 0; c < K; c++)
    {
      // Example: 30 of 100 instances in class c gives log 0.3. An empty class gives log 0 =
      // -infinity, so its posterior is always 0.
      m_dlogPriors[c] = m_ouseClassPriors ? Math.log(perClass[c].size() / (double) ntotal) : Math.log(1.0 / K);
      if (perClass[c].size() > 0)
        m_mixtures[c] = trainMixture((float[][]) perClass[c].toArray(new float[0][]), new Random(c + 1));
    }
    storeParameters();
  }

  private float[] getFeatures(Instance instance)
  {
    float[] values = instance.toFloatArray();
    // One slot fewer than the attributes: every value except the class is kept, in attribute
    // order.
    float[] x = new float[values.length - 1];
    for (int k = 0, n = 0; k < values.length; k++)
      if (k != m_nclassIndex)
        x[n++] = values[k];
    return x;
  }

  private MixtureOfGaussianPDFs trainMixture(float[][] x, Random random)
  {
    // x has at least one row, since buildClassifier calls this only for non-empty classes.
    int d = x[0].length;
    float[] fmean = new float[d];
    float[] fvariance = new float[d];
    // Maximum-likelihood mean and variance of the class, dividing by n rather than n - 1; every
    // component starts from them.
    for (int i = 0; i < x.length; i++)
      for (int k = 0; k < d; k++)
        fmean[k] += x[i][k] / x.length;
    for (int i = 0; i < x.length; i++)
      for (int k = 0; k < d; k++)
        fvariance[k] += (x[i][k] - fmean[k]) * (x[i][k] - fmean[k]) / x.length;
    floor(fvariance);
    MixtureOfGaussianPDFs mixture;
    // With a single Gaussian the else branch runs no split and no EM, because the global mean and
    // variance are already its maximum-likelihood fit.
    if (m_orandomInitialization && m_nnumberOfGaussians > 1)
    {
      GaussianPDF[] gaussians = new GaussianPDF[m_nnumberOfGaussians];
      float[] fweights = new float[m_nnumberOfGaussians];
      for (int m = 0; m < gaussians.length; m++)
      {
        // Means are drawn with replacement, so two components may start on the same instance; all
        // share the class variance and equal weights.
        gaussians[m] = new DiagonalCovarianceGaussianPDF(x[random.nextInt(x.length)], fvariance);
        fweights[m] = 1.0f / gaussians.length;
      }
      mixture = reestimate(new MixtureOfGaussianPDFs(gaussians, fweights, true), x);
    }
    else
    {
      mixture = new MixtureOfGaussianPDFs(new GaussianPDF[] {new DiagonalCovarianceGaussianPDF(fmean, fvariance)},
          new float[] {1.0f}, true);
      // Example with -I 3: one Gaussian, split and re-estimate, then split and re-estimate again.
      // The loop runs until the mixture reports at least the requested count.
      while (mixture.getNumberOfGaussians() < m_nnumberOfGaussians)
      {
        mixture.splitGaussianWithLargestWeight();
        mixture = reestimate(mixture, x);
      }
    }
    return mixture;
  }

  private void floor(float[] fvariance)
  {
    // Example: -M 0.01 floors at 0.01; -M 0 floors at 1e-6.
    double dfloor = Math.max(m_dminimumVariance, 1.0e-6);
    for (int k = 0; k < fvariance.length; k++)
      if (!(fvariance[k] >= dfloor))
        fvariance[k] = (float) dfloor;
  }

  /** EM iterations until the relative gain of log-likelihood falls below the threshold. */
  private MixtureOfGaussianPDFs reestimate(MixtureOfGaussianPDFs mixture, float[][] x)
  {
    int M = mixture.getNumberOfGaussians();
    int d = x[0].length;
    // Starting at minus infinity makes the first gain infinite, so at least two passes run unless
    // the cap is 1.
    double dpreviousLogLikelihood = Double.NEGATIVE_INFINITY;
    double[] dlog = new double[M];
    for (int niteration = 0; niteration < m_nMAXIMUM_ITERATIONS; niteration++)
    {
      double[] doccupation = new double[M];
      double[][] dsum = new double[M][d];
      double[][] dsumOfSquares = new double[M][d];
      double dlogLikelihood = 0;
      for (int i = 0; i < x.length; i++)
      {
        mixture.calculateComponentsLogProbabilities(x[i], dlog);
        // Log-sum-exp: shifting by the largest log avoids underflow. Example: logs -1000 and -1001
        // give total 1 + e^-1, about 1.368, and a log-likelihood of -1000 + 0.313.
        double dmax = dlog[Utils.maxIndex(dlog)];
        double dtotal = 0;
        for (int m = 0; m < M; m++)
          dtotal += Math.exp(dlog[m] - dmax);
        dlogLikelihood += dmax + Math.log(dtotal);
        for (int m = 0; m < M; m++)
        {
          // Responsibility of component m for x_i; over all m these sum to 1.
          double r = Math.exp(dlog[m] - dmax) / dtotal;
          doccupation[m] += r;
          for (int k = 0; k < d; k++)
          {
            dsum[m][k] += r * x[i][k];
            dsumOfSquares[m][k] += r * x[i][k] * x[i][k];
          }
        }
      }
      GaussianPDF[] old = mixture.getGaussians();
      GaussianPDF[] gaussians = new GaussianPDF[M];
      float[] fweights = new float[M];
      for (int m = 0; m < M; m++)
      {
        // Weights are the mean responsibilities, so they sum to 1 over the components.
        fweights[m] = (float) (doccupation[m] / x.length);
        // A component with almost no occupation keeps its previous mean and variance, avoiding
        // division by a near-zero count; its weight still falls to that tiny share.
        if (doccupation[m] < 1.0e-6)
        {
          gaussians[m] = old[m];
          continue;
        }
        float[] fmean = new float[d];
        float[] fvariance = new float[d];
        for (int k = 0; k < d; k++)
        {
          fmean[k] = (float) (dsum[m][k] / doccupation[m]);
          // Variance as E[x^2] - mean^2 in double; rounding can make it slightly negative, which
          // floor then corrects.
          fvariance[k] = (float) (dsumOfSquares[m][k] / doccupation[m] - fmean[k] * (double) fmean[k]);
        }
        floor(fvariance);
        gaussians[m] = new DiagonalCovarianceGaussianPDF(fmean, fvariance);
      }
      // The new mixture is built before the check, so the one returned always includes the last
      // update.
      mixture = new MixtureOfGaussianPDFs(gaussians, fweights, true);
      // Relative criterion. Example: log-likelihood -5000 with threshold 1e-4 stops once a pass
      // gains less than 0.5. A pass that lowers the likelihood also stops it.
      if (dlogLikelihood - dpreviousLogLikelihood < m_dconvergenceThreshold * Math.abs(dlogLikelihood))
        break;
      dpreviousLogLikelihood = dlogLikelihood;
    }
    return mixture;
  }

  private void storeParameters()
  {
    int K = m_mixtures.length;
    m_fweights = new float[K][];
    m_fmeans = new float[K][][];
    m_fvariances = new float[K][][];
    for (int c = 0; c < K; c++)
    {
      // A class without training instances keeps null entries here, matching its null mixture.
      if (m_mixtures[c] == null)
        continue;
      GaussianPDF[] gaussians = m_mixtures[c].getGaussians();
      m_fweights[c] = m_mixtures[c].getComponentsWeights().clone();
      m_fmeans[c] = new float[gaussians.length][];
      m_fvariances[c] = new float[gaussians.length][];
      for (int m = 0; m < gaussians.length; m++)
      {
        m_fmeans[c][m] = gaussians[m].getMean();
        m_fvariances[c][m] = gaussians[m].getVariances();
      }
    }
  }

  /** One mixture per class (null for a class without training instances). */
  public MixtureOfGaussianPDFs[] getMixturesReference()
  {
    // Rebuilds only after deserialization, when stored parameters exist but the transient mixtures
    // are gone. Before any training both are null and null is returned.
    if (m_mixtures == null && m_fweights != null)
    {
      m_mixtures = new MixtureOfGaussianPDFs[m_fweights.length];
      for (int c = 0; c < m_fweights.length; c++)
      {
        if (m_fweights[c] == null)
          continue;
        GaussianPDF[] gaussians = new GaussianPDF[m_fweights[c].length];
        for (int m = 0; m < gaussians.length; m++)
          gaussians[m] = new DiagonalCovarianceGaussianPDF(m_fmeans[c][m], m_fvariances[c][m]);
        m_mixtures[c] = new MixtureOfGaussianPDFs(gaussians, m_fweights[c], true);
      }
    }
    return m_mixtures;
  }

  /** Per class, log p(x | class) (minus infinity for a class without training instances). */
  public double[] getLogProbabilities(Instance instance)
  {
    MixtureOfGaussianPDFs[] mixtures = getMixturesReference();
    float[] x = getFeatures(instance);
    double[] dlog = new double[mixtures.length];
    for (int c = 0; c < mixtures.length; c++)
      dlog[c] = (mixtures[c] == null) ? Double.NEGATIVE_INFINITY : mixtures[c].calculateLogProbabilityAsDouble(x);
    return dlog;
  }

  /** Per class, the posterior probability. */
  public double[] distributionForInstance(Instance instance) throws Exception
  {
    double[] dlog = getLogProbabilities(instance);
    // Adding the log prior turns log p(x | c) into log p(x, c).
    for (int c = 0; c < dlog.length; c++)
      dlog[c] += m_dlogPriors[c];
    // Subtracting the largest log joint before exp keeps at least one term at 1, so normalization
    // does not divide underflowed zeros.
    double dmax = dlog[Utils.maxIndex(dlog)];
    double[] dposteriors = new double[dlog.length];
    for (int c = 0; c < dlog.length; c++)
      dposteriors[c] = Math.exp(dlog[c] - dmax);
    Utils.normalize(dposteriors);
    return dposteriors;
  }

  public void setNumberOfGaussians(int n)
  {
    // Takes effect only at the next buildClassifier.
    m_nnumberOfGaussians = n;
  }

  public int getNumberOfGaussians()
  {
    return m_nnumberOfGaussians;
  }

  public String toString()
  {
    MixtureOfGaussianPDFs[] mixtures = getMixturesReference();
    // Null until a model is built or restored.
    if (mixtures == null)
      return "GaussiansMixture: No model built yet.";
    StringBuffer stringBuffer = new StringBuffer("GaussiansMixture\n\n");
    for (int c = 0; c < mixtures.length; c++)
    {
      stringBuffer.append("Class ").append(c).append(": ");
      if (mixtures[c] == null)
      {
        stringBuffer.append("no training instances\n");
        continue;
      }
      stringBuffer.append(mixtures[c].getNumberOfGaussians()).append(" Gaussian(s), prior ")
          .append(Utils.doubleToString(Math.exp(m_dlogPriors[c]), 4)).append("\n");
      GaussianPDF[] gaussians = mixtures[c].getGaussians();
      for (int m = 0; m < gaussians.length; m++)
      {
        stringBuffer.append("  weight ").append(Utils.doubleToString(mixtures[c].getComponentsWeights()[m], 4))
            .append(" mean");
        float[] fmean = gaussians[m].getMean();
        for (int k = 0; k < fmean.length; k++)
          stringBuffer.append(' ').append(Utils.doubleToString(fmean[k], 4));
        stringBuffer.append("\n");
      }
    }
    return stringBuffer.toString();
  }

  public Enumeration listOptions()
  {
    Vector vector = new Vector(5);
    vector.addElement(new Option("\tNumber of Gaussians per class (default 1).", "I", 1, "-I <int>"));
    vector.addElement(new Option("\tUse class priors (default true).", "P", 1, "-P <true|false>"));
    vector.addElement(new Option("\tVariance floor (default 0).", "M", 1, "-M <double>"));
    vector.addElement(new Option("\tEM convergence threshold (default 1e-4).", "C", 1, "-C <double>"));
    vector.addElement(new Option("\tRandom initial means (default false).", "R", 1, "-R <true|false>"));
    return vector.elements();
  }

  public void setOptions(String[] options) throws Exception
  {
    String value = Utils.getOption('I', options);
    // Each absent option resets its field to the default, not to the previous value.
    m_nnumberOfGaussians = value.length() != 0 ? Integer.parseInt(value) : 1;
    value = Utils.getOption('P', options);
    // Boolean.valueOf gives true only for "true", ignoring case; any other text gives false.
    m_ouseClassPriors = value.length() != 0 ? Boolean.valueOf(value).booleanValue() : true;
    value = Utils.getOption('M', options);
    m_dminimumVariance = value.length() != 0 ? Double.parseDouble(value) : 0.0;
    value = Utils.getOption('C', options);
    m_dconvergenceThreshold = value.length() != 0 ? Double.parseDouble(value) : 1.0e-4;
    value = Utils.getOption('R', options);
    m_orandomInitialization = value.length() != 0 ? Boolean.valueOf(value).booleanValue() : false;
  }

  public String[] getOptions()
  {
    // Emits every option with its current value, in the form setOptions reads.
    return new String[] {"-I", "" + m_nnumberOfGaussians, "-P", "" + m_ouseClassPriors,
        "-M", "" + m_dminimumVariance, "-C", "" + m_dconvergenceThreshold, "-R", "" + m_orandomInitialization};
  }

  public static void main(String[] argv)
  {
    try
    {
      // Evaluation parses the command-line options, trains and tests this classifier, and returns
      // the report; on failure only the message is printed.
      System.out.println(Evaluation.evaluateModel(new GaussiansMixture(), argv));
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }
}
