/*
 * Models a Gaussian with diagonal covariance. The constructor copies the mean and variances and
 * precomputes log(2 pi var_i) per dimension and their sum, so a log density needs one pass over x:
 * -0.5 * (gconst + sum of (x_i - mean_i)^2 / var_i). For example, in one dimension with mean 0,
 * variance 1 and x = 1, gconst is about 1.8379, the sum is about 2.8379 and the result is about
 * -1.4189.
 */
package edu.ucsd.asr;

import java.util.Random;

/**
 * Gaussian PDF with a diagonal covariance matrix. The mean and variances
 * are copied, so callers may share or reuse their arrays.
 */
public class DiagonalCovarianceGaussianPDF extends GaussianPDF
{
  private static final double m_dLOG_2PI = Math.log(2.0 * Math.PI);

  private float[] m_fvariances;

  /** log(2 pi var_i) per dimension, summed in m_dgconst (HTK's GCONST). */
  private double[] m_dlogNormalization;
  private double m_dgconst;

  public DiagonalCovarianceGaussianPDF(float[] fmean, float[] fvariances)
  {
    if (fmean.length != fvariances.length)
      throw new IllegalArgumentException("Mean has dimension " + fmean.length +
        " and variances " + fvariances.length);
    m_fmean = fmean.clone();
    m_fvariances = fvariances.clone();
    // The constants are computed only here, from the copied variances.
    updateConstants();
  }

  private void updateConstants()
  {
    m_dlogNormalization = new double[m_fvariances.length];
    m_dgconst = 0;
    for (int i = 0; i < m_fvariances.length; i++)
    {
      // A zero variance gives a log of -Infinity, and a negative one gives NaN.
      m_dlogNormalization[i] = m_dLOG_2PI + Math.log(m_fvariances[i]);
      m_dgconst += m_dlogNormalization[i];
    }
  }

  public float[] getVariances()
  {
    return m_fvariances;
  }

  /** HTK's GCONST: sum over dimensions of log(2 pi var). */
  public double getGConst()
  {
    return m_dgconst;
  }

  public double calculateLogProbabilityAsDouble(float[] x)
  {
    double dsum = m_dgconst;
    for (int i = 0; i < m_fmean.length; i++)
    {
      // x must be at least as long as the mean; any extra elements are ignored.
      double d = x[i] - m_fmean[i];
      dsum += d * d / m_fvariances[i];
    }
    return -0.5 * dsum;
  }

  public float[] calculateLogProbabilityPerDimension(float[] x)
  {
    float[] fout = new float[m_fmean.length];
    for (int i = 0; i < m_fmean.length; i++)
    {
      double d = x[i] - m_fmean[i];
      // The float outputs summed give calculateLogProbabilityAsDouble, up to float rounding.
      fout[i] = (float) (-0.5 * (m_dlogNormalization[i] + d * d / m_fvariances[i]));
    }
    return fout;
  }

  public float[] generateSample(Random random)
  {
    float[] fx = new float[m_fmean.length];
    for (int i = 0; i < fx.length; i++)
      fx[i] = (float) (m_fmean[i] + Math.sqrt(m_fvariances[i]) * random.nextGaussian());
    return fx;
  }

  public GaussianPDF getCopy()
  {
    // The constructor clones both arrays again, so the copy shares no array with this object.
    return new DiagonalCovarianceGaussianPDF(m_fmean, m_fvariances);
  }

  /** Equal means and variances. */
  public boolean equals(Object o)
  {
    if (!(o instanceof DiagonalCovarianceGaussianPDF))
      return false;
    DiagonalCovarianceGaussianPDF g = (DiagonalCovarianceGaussianPDF) o;
    // Equality is exact, element by element, and hashCode uses the same two arrays, so equal
    // objects hash equally.
    return java.util.Arrays.equals(m_fmean, g.m_fmean) &&
      java.util.Arrays.equals(m_fvariances, g.m_fvariances);
  }

  public int hashCode()
  {
    return java.util.Arrays.hashCode(m_fmean) * 31 + java.util.Arrays.hashCode(m_fvariances);
  }
}
