package edu.ucsd.asr;

import java.util.Random;

/**
 * A multivariate Gaussian probability density function. Scores are natural
 * logarithms of the density.
 */
public abstract class GaussianPDF
{
  protected float[] m_fmean;

  public float[] getMean()
  {
    return m_fmean;
  }

  /** The variance of each dimension (the diagonal of the covariance matrix). */
  public abstract float[] getVariances();

  public int getSpaceDimension()
  {
    return m_fmean.length;
  }

  /** Natural log of the density at x. */
  public abstract double calculateLogProbabilityAsDouble(float[] x);

  public float calculateLogProbability(float[] x)
  {
    return (float) calculateLogProbabilityAsDouble(x);
  }

  /**
   * The log density split into one term per dimension; the terms add up to
   * calculateLogProbabilityAsDouble(x).
   */
  public abstract float[] calculateLogProbabilityPerDimension(float[] x);

  /** Draws one vector from this density. */
  public abstract float[] generateSample(Random random);

  /** A deep copy. */
  public abstract GaussianPDF getCopy();
}
