package edu.ucsd.asr;

/**
 * Flat-start initialization of HMMs.
 */
public class HMMInitializer
{
  /**
   * A model with the prototype's transition matrix and number of Gaussians
   * per state, in which every Gaussian has the global mean and variance of
   * the patterns in the file. With more than one Gaussian per state the means
   * are spread by fractions of the standard deviation (-0.2 .. +0.2) and the
   * variances scaled from 0.5 to 1.5 times, so that EM can move them apart;
   * the weights are uniform.
   *
   * @return the model, or null if the file has no frames
   */
  public static ContinuousHMM getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance(
    ContinuousHMM prototype, String setOfPatternsFileName)
  {
    SetOfPatterns setOfPatterns = new SetOfPatterns(setOfPatternsFileName);
    int nD = prototype.getSpaceDimension();
    double[] dsum = new double[nD];
    double[] dsquares = new double[nD];
    long nframes = 0;
    for (int p = 0; p < setOfPatterns.getNumberOfPatterns(); p++)
    {
      float[][] fx = setOfPatterns.getPattern(p).getParameters();
      for (int t = 0; t < fx.length; t++)
      {
        if (fx[t].length != nD)
          throw new IllegalArgumentException(setOfPatternsFileName + " has frames of dimension " +
            fx[t].length + " but the prototype has " + nD);
        for (int k = 0; k < nD; k++)
        {
          dsum[k] += fx[t][k];
          dsquares[k] += fx[t][k] * (double) fx[t][k];
        }
      }
      nframes += fx.length;
    }
    if (nframes == 0)
      return null;
    float[] fmean = new float[nD];
    float[] fvar = new float[nD];
    for (int k = 0; k < nD; k++)
    {
      fmean[k] = (float) (dsum[k] / nframes);
      double dvar = dsquares[k] / nframes - fmean[k] * (double) fmean[k];
      fvar[k] = (float) ((dvar > 0) ? dvar : 1e-4);
    }
    MixtureOfGaussianPDFs[] protoMixtures = prototype.getMixturesOfGaussianPDFs();
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[protoMixtures.length];
    for (int j = 0; j < mixtures.length; j++)
    {
      int nM = protoMixtures[j].getNumberOfGaussians();
      GaussianPDF[] gaussians = new GaussianPDF[nM];
      float[] fweights = new float[nM];
      for (int m = 0; m < nM; m++)
      {
        double doffset = (nM == 1) ? 0 : -0.2 + 0.4 * m / (nM - 1);
        double dscale = (nM == 1) ? 1 : 0.5 + (double) m / (nM - 1);
        float[] fm = new float[nD];
        float[] fv = new float[nD];
        for (int k = 0; k < nD; k++)
        {
          fm[k] = (float) (fmean[k] + doffset * Math.sqrt(fvar[k]));
          fv[k] = (float) (dscale * fvar[k]);
        }
        gaussians[m] = new DiagonalCovarianceGaussianPDF(fm, fv);
        fweights[m] = 1.0f / nM;
      }
      mixtures[j] = new MixtureOfGaussianPDFs(gaussians, fweights, true);
    }
    return new ContinuousHMM(prototype.getTransitionMatrix(), mixtures, prototype.getTopology());
  }
}
