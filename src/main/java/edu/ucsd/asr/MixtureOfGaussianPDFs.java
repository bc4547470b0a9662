package edu.ucsd.asr;

import java.util.Random;

/**
 * A weighted sum of Gaussian PDFs: the output distribution of one HMM state.
 * Scores are natural logarithms.
 */
public class MixtureOfGaussianPDFs
{
  private GaussianPDF[] m_gaussians;

  /** Component weights (probabilities, summing to 1). */
  private float[] m_fweights;
  private double[] m_dlogWeights;

  /**
   * @param gaussians  the components (kept by reference)
   * @param fweights   one weight per component
   * @param oareWeightsProbabilities  true: weights are probabilities; false:
   *                   they are natural logs of the probabilities
   */
  public MixtureOfGaussianPDFs(GaussianPDF[] gaussians, float[] fweights,
                               boolean oareWeightsProbabilities)
  {
    if (gaussians.length != fweights.length)
      throw new IllegalArgumentException(gaussians.length + " Gaussians but " +
        fweights.length + " weights");
    m_gaussians = new GaussianPDF[gaussians.length];
    System.arraycopy(gaussians, 0, m_gaussians, 0, gaussians.length);
    m_fweights = new float[fweights.length];
    for (int i = 0; i < fweights.length; i++)
      m_fweights[i] = oareWeightsProbabilities ? fweights[i] : (float) Math.exp(fweights[i]);
    updateLogWeights();
  }

  private void updateLogWeights()
  {
    m_dlogWeights = new double[m_fweights.length];
    for (int i = 0; i < m_fweights.length; i++)
      m_dlogWeights[i] = (m_fweights[i] > 0) ? Math.log(m_fweights[i]) : Double.NEGATIVE_INFINITY;
  }

  public GaussianPDF[] getGaussians()
  {
    return m_gaussians;
  }

  public float[] getComponentsWeights()
  {
    return m_fweights;
  }

  public int getNumberOfGaussians()
  {
    return m_gaussians.length;
  }

  public int getSpaceDimension()
  {
    return m_gaussians[0].getSpaceDimension();
  }

  /** log sum_m w_m N_m(x). */
  public double calculateLogProbabilityAsDouble(float[] x)
  {
    if (m_gaussians.length == 1)
      return m_dlogWeights[0] + m_gaussians[0].calculateLogProbabilityAsDouble(x);
    double[] dscores = new double[m_gaussians.length];
    calculateComponentsLogProbabilities(x, dscores);
    return logSum(dscores);
  }

  public float calculateLogProbability(float[] x)
  {
    return (float) calculateLogProbabilityAsDouble(x);
  }

  /** dout[m] = log w_m + log N_m(x). */
  public void calculateComponentsLogProbabilities(float[] x, double[] dout)
  {
    for (int i = 0; i < m_gaussians.length; i++)
      dout[i] = m_dlogWeights[i] + m_gaussians[i].calculateLogProbabilityAsDouble(x);
  }

  /**
   * Per-dimension log scores of the component that contributes most at x;
   * its log weight is spread evenly over the dimensions, so the terms add up
   * to log(w_best N_best(x)).
   */
  public float[] calculateLogProbabilityPerDimension(float[] x)
  {
    double[] dscores = new double[m_gaussians.length];
    calculateComponentsLogProbabilities(x, dscores);
    int nbest = 0;
    for (int i = 1; i < dscores.length; i++)
      if (dscores[i] > dscores[nbest])
        nbest = i;
    float[] fout = m_gaussians[nbest].calculateLogProbabilityPerDimension(x);
    float fshare = (float) (m_dlogWeights[nbest] / fout.length);
    for (int i = 0; i < fout.length; i++)
      fout[i] += fshare;
    return fout;
  }

  /** Draws one vector: a component by its weight, then a sample from it. */
  public float[] generateSample(Random random)
  {
    double du = random.nextDouble();
    double dcumulative = 0;
    int nchosen = m_fweights.length - 1;
    for (int i = 0; i < m_fweights.length; i++)
    {
      dcumulative += m_fweights[i];
      if (du < dcumulative)
      {
        nchosen = i;
        break;
      }
    }
    return m_gaussians[nchosen].generateSample(random);
  }

  /** Weights add up to 1 (within 1e-3) and all variances are positive. */
  public boolean isMixtureOk()
  {
    double dsum = 0;
    for (int i = 0; i < m_fweights.length; i++)
    {
      if (m_fweights[i] < 0 || Float.isNaN(m_fweights[i]))
        return false;
      dsum += m_fweights[i];
    }
    if (Math.abs(dsum - 1.0) > 1e-3)
      return false;
    for (int i = 0; i < m_gaussians.length; i++)
    {
      float[] fvar = m_gaussians[i].getVariances();
      float[] fmean = m_gaussians[i].getMean();
      for (int j = 0; j < fvar.length; j++)
        if (!(fvar[j] > 0) || Float.isNaN(fmean[j]) || Float.isInfinite(fvar[j]))
          return false;
    }
    return true;
  }

  /**
   * HTK-style mixing-up: the component with the largest weight is replaced
   * by two copies with half its weight each, their means moved by +0.2 and
   * -0.2 standard deviations.
   */
  public void splitGaussianWithLargestWeight()
  {
    int nlargest = 0;
    for (int i = 1; i < m_fweights.length; i++)
      if (m_fweights[i] > m_fweights[nlargest])
        nlargest = i;
    GaussianPDF g = m_gaussians[nlargest];
    float[] fvar = g.getVariances();
    float[] fmean1 = g.getMean().clone();
    float[] fmean2 = g.getMean().clone();
    for (int i = 0; i < fvar.length; i++)
    {
      float fshift = (float) (0.2 * Math.sqrt(fvar[i]));
      fmean1[i] += fshift;
      fmean2[i] -= fshift;
    }
    int n = m_gaussians.length;
    GaussianPDF[] newGaussians = new GaussianPDF[n + 1];
    float[] fnewWeights = new float[n + 1];
    System.arraycopy(m_gaussians, 0, newGaussians, 0, n);
    System.arraycopy(m_fweights, 0, fnewWeights, 0, n);
    newGaussians[nlargest] = new DiagonalCovarianceGaussianPDF(fmean1, fvar);
    newGaussians[n] = new DiagonalCovarianceGaussianPDF(fmean2, fvar);
    fnewWeights[nlargest] = m_fweights[nlargest] / 2;
    fnewWeights[n] = m_fweights[nlargest] / 2;
    m_gaussians = newGaussians;
    m_fweights = fnewWeights;
    updateLogWeights();
  }

  /** A deep copy. */
  public MixtureOfGaussianPDFs getCopy()
  {
    GaussianPDF[] gaussians = new GaussianPDF[m_gaussians.length];
    for (int i = 0; i < gaussians.length; i++)
      gaussians[i] = m_gaussians[i].getCopy();
    return new MixtureOfGaussianPDFs(gaussians, m_fweights, true);
  }

  /** Same weights and components. */
  public boolean equals(Object o)
  {
    if (!(o instanceof MixtureOfGaussianPDFs))
      return false;
    MixtureOfGaussianPDFs m = (MixtureOfGaussianPDFs) o;
    return java.util.Arrays.equals(m_fweights, m.m_fweights) &&
      java.util.Arrays.equals(m_gaussians, m.m_gaussians);
  }

  public int hashCode()
  {
    return java.util.Arrays.hashCode(m_fweights);
  }

  /** log sum exp of the entries. */
  static double logSum(double[] d)
  {
    double dmax = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < d.length; i++)
      if (d[i] > dmax)
        dmax = d[i];
    if (dmax == Double.NEGATIVE_INFINITY)
      return dmax;
    double dsum = 0;
    for (int i = 0; i < d.length; i++)
      dsum += Math.exp(d[i] - dmax);
    return dmax + Math.log(dsum);
  }
}
