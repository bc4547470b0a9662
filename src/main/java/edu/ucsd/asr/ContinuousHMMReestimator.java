/*
 * Trains a ContinuousHMM by Baum-Welch. All work happens in the constructor, which reads the
 * settings and then runs reestimate; the getters only return its results. Each iteration builds a
 * fresh Accumulators from the current model, runs a log-domain forward-backward pass over every
 * pattern in add, and turns the soft counts into a new model in getNewHMM. The loop stops when the
 * average log likelihood per frame improves by less than the threshold or the iteration limit is
 * reached. Progress messages go to standard output when verbose and are appended to the log file
 * when one is named.
 */
package edu.ucsd.asr;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Baum-Welch (EM) reestimation of a ContinuousHMM over all patterns of a set.
 * Transition probabilities, mixture weights, means and diagonal variances are
 * updated until the average log likelihood per frame improves by less than
 * a threshold, or a maximum number of iterations is reached.
 * <p>
 * Configuration keys (defaults in parentheses):
 * ContinuousHMMReestimator.fcovarianceFloor (1e-4): smallest variance;
 * ContinuousHMMReestimator.nmaximumNumberOfIterations (20);
 * ContinuousHMMReestimator.fconvergenceThreshold (1e-4): improvement of the
 * average log likelihood per frame below which training stops;
 * TrainingManager.nverbose (0): 1 or more prints one line per iteration.
 */
public class ContinuousHMMReestimator
{
  /**
   * Weight given to a Gaussian that gathered no occupancy while its state did. It is also the
   * lowest weight a reestimated Gaussian gets before the weights are renormalized.
   */
  private static final double m_dMINIMUM_WEIGHT = 1e-5;
  /**
   * A variance still below this after the covariance floor keeps its previous value. This can only
   * happen when the configured floor is set lower than this bound.
   */
  private static final double m_dMINIMUM_VARIANCE = 1e-10;

  private ContinuousHMM m_reestimatedHMM;
  private final SetOfPatterns m_setOfPatterns;
  private final String m_patternsFileName;
  private final String m_logFileName;
  private final float m_fcovarianceFloor;
  private final int m_nmaximumNumberOfIterations;
  private final double m_dconvergenceThreshold;
  private final int m_nverbose;

  /** Average log likelihood per frame of the training data under the final model. */
  private double m_daverageLogLikelihood = Double.NEGATIVE_INFINITY;

  public ContinuousHMMReestimator(ContinuousHMM initialHMM, SetOfPatterns setOfPatterns,
                                  String patternsFileName, HeaderProperties headerProperties,
                                  String logFileName)
  {
    m_setOfPatterns = setOfPatterns;
    m_patternsFileName = patternsFileName;
    m_logFileName = logFileName;
    // Each setting is trimmed and parsed, so a value that is not a number makes parsing throw
    // NumberFormatException.
    m_fcovarianceFloor = Float.parseFloat(headerProperties.getProperty(
      "ContinuousHMMReestimator.fcovarianceFloor", "1e-4").trim());
    m_nmaximumNumberOfIterations = Integer.parseInt(headerProperties.getProperty(
      "ContinuousHMMReestimator.nmaximumNumberOfIterations", "20").trim());
    m_dconvergenceThreshold = Double.parseDouble(headerProperties.getProperty(
      "ContinuousHMMReestimator.fconvergenceThreshold", "1e-4").trim());
    m_nverbose = Integer.parseInt(headerProperties.getProperty(
      "TrainingManager.nverbose", "0").trim());
    m_reestimatedHMM = reestimate(initialHMM);
  }

  /** The trained model, or null if no pattern could be aligned with the model. */
  public ContinuousHMM getReestimatedHMM()
  {
    return m_reestimatedHMM;
  }

  public double getAverageLogLikelihoodPerFrame()
  {
    return m_daverageLogLikelihood;
  }

  private ContinuousHMM reestimate(ContinuousHMM hmm)
  {
    // Starting at negative infinity makes the first improvement infinite, so the first iteration
    // never triggers the stop.
    double dprevious = Double.NEGATIVE_INFINITY;
    log("Reestimating with " + m_setOfPatterns.getNumberOfPatterns() + " patterns of " +
      m_patternsFileName);
    for (int nit = 1; nit <= m_nmaximumNumberOfIterations; nit++)
    {
      Accumulators acc = new Accumulators(hmm);
      for (int p = 0; p < m_setOfPatterns.getNumberOfPatterns(); p++)
        acc.add(m_setOfPatterns.getPattern(p).getParameters());
      // No frames are used when every pattern is empty or has zero likelihood under the model.
      // Null is then returned, and getReestimatedHMM passes it on.
      if (acc.m_nusedFrames == 0)
      {
        log("No pattern could be aligned with the model");
        return null;
      }
      // The average is that of the model that gathered these statistics, i.e. the model before
      // this iteration's update.
      double daverage = acc.m_dtotalLogLikelihood / acc.m_nusedFrames;
      ContinuousHMM newHMM = acc.getNewHMM();
      log("Iteration " + nit + ": average log likelihood per frame = " + daverage +
        " (" + acc.m_nusedPatterns + " patterns)");
      m_daverageLogLikelihood = daverage;
      hmm = newHMM;
      // A drop in likelihood also stops the loop, and the model just built from this iteration is
      // still returned. Example: -50.2 then -50.19995 improves by 5e-5, below the default 1e-4, so
      // training stops.
      if (daverage - dprevious < m_dconvergenceThreshold)
        break;
      dprevious = daverage;
    }
    return hmm;
  }

  private void log(String message)
  {
    if (m_nverbose > 0)
      System.out.println(message);
    if (m_logFileName == null)
      return;
    // The log file is opened in append mode and closed for each message, so earlier messages and
    // earlier runs are kept.
    try (FileWriter writer = new FileWriter(m_logFileName, true))
    {
      writer.write(message + System.getProperty("line.separator"));
    }
    catch (IOException e)
    {
      System.err.println("Could not write to " + m_logFileName + ": " + e.getMessage());
    }
  }

  private static double logAdd(double a, double b)
  {
    if (a == Double.NEGATIVE_INFINITY)
      return b;
    if (b == Double.NEGATIVE_INFINITY)
      return a;
    // Computes log(e^a + e^b) with the larger term factored out, so exp only sees non-positive
    // arguments and cannot overflow. Example: a = -1000, b = -1001 gives -1000 + log1p(e^-1),
    // about -999.687.
    return (a > b) ? a + Math.log1p(Math.exp(b - a)) : b + Math.log1p(Math.exp(a - b));
  }

  /** Forward-backward statistics of one pass over the data. */
  private class Accumulators
  {
    final ContinuousHMM m_hmm;
    final int m_nN;
    final int m_nD;
    final double[][] m_dlogA;
    final double[][] m_dtransitions;
    final double[][] m_doccupation;  // [state][gaussian]
    final double[][][] m_dsum;       // [state][gaussian][dim]
    final double[][][] m_dsquares;
    double m_dtotalLogLikelihood;
    int m_nusedFrames;
    int m_nusedPatterns;

    Accumulators(ContinuousHMM hmm)
    {
      m_hmm = hmm;
      m_nN = hmm.getNumberOfEmittingStates();
      m_nD = hmm.getSpaceDimension();
      float[][] fA = hmm.getTransitionMatrix();
      // Zero probabilities become negative infinity, so forbidden transitions add nothing to any
      // log sum.
      m_dlogA = new double[m_nN + 2][m_nN + 2];
      for (int i = 0; i < m_nN + 2; i++)
        for (int j = 0; j < m_nN + 2; j++)
          m_dlogA[i][j] = (fA[i][j] > 0) ? Math.log(fA[i][j]) : Double.NEGATIVE_INFINITY;
      m_dtransitions = new double[m_nN + 2][m_nN + 2];
      MixtureOfGaussianPDFs[] mixtures = hmm.getMixturesOfGaussianPDFs();
      m_doccupation = new double[m_nN][];
      m_dsum = new double[m_nN][][];
      m_dsquares = new double[m_nN][][];
      for (int j = 0; j < m_nN; j++)
      {
        int nM = mixtures[j].getNumberOfGaussians();
        m_doccupation[j] = new double[nM];
        m_dsum[j] = new double[nM][m_nD];
        m_dsquares[j] = new double[nM][m_nD];
      }
    }

    void add(float[][] x)
    {
      int nT = x.length;
      if (nT == 0)
        return;
      MixtureOfGaussianPDFs[] mixtures = m_hmm.getMixturesOfGaussianPDFs();
      double[][][] dcomponents = new double[nT][m_nN][];
      double[][] db = new double[nT][m_nN];
      for (int t = 0; t < nT; t++)
        for (int j = 0; j < m_nN; j++)
        {
          dcomponents[t][j] = new double[mixtures[j].getNumberOfGaussians()];
          mixtures[j].calculateComponentsLogProbabilities(x[t], dcomponents[t][j]);
          // db[t][j] is the log sum of the state's component values and serves as the state's
          // output score for the frame.
          db[t][j] = MixtureOfGaussianPDFs.logSum(dcomponents[t][j]);
        }
      double[][] dalpha = new double[nT][m_nN];
      double[][] dbeta = new double[nT][m_nN];
      // Forward start: frame 0 can only be reached by the entry transition from non-emitting state
      // 0.
      for (int j = 0; j < m_nN; j++)
        dalpha[0][j] = m_dlogA[0][j + 1] + db[0][j];
      for (int t = 1; t < nT; t++)
        for (int j = 0; j < m_nN; j++)
        {
          double d = Double.NEGATIVE_INFINITY;
          for (int i = 0; i < m_nN; i++)
            d = logAdd(d, dalpha[t - 1][i] + m_dlogA[i + 1][j + 1]);
          dalpha[t][j] = d + db[t][j];
        }
      double dP = Double.NEGATIVE_INFINITY;
      for (int j = 0; j < m_nN; j++)
      {
        // Backward start: after the last frame the only move is the exit to non-emitting state
        // N+1. dP, the log likelihood of the whole pattern, sums alpha times beta over the states
        // at that frame.
        dbeta[nT - 1][j] = m_dlogA[j + 1][m_nN + 1];
        dP = logAdd(dP, dalpha[nT - 1][j] + dbeta[nT - 1][j]);
      }
      // A pattern the model cannot produce is skipped entirely and adds neither likelihood nor
      // frames nor counts.
      if (dP == Double.NEGATIVE_INFINITY || Double.isNaN(dP))
        return;
      for (int t = nT - 2; t >= 0; t--)
        for (int i = 0; i < m_nN; i++)
        {
          double d = Double.NEGATIVE_INFINITY;
          for (int j = 0; j < m_nN; j++)
            d = logAdd(d, m_dlogA[i + 1][j + 1] + db[t + 1][j] + dbeta[t + 1][j]);
          dbeta[t][i] = d;
        }
      m_dtotalLogLikelihood += dP;
      m_nusedFrames += nT;
      m_nusedPatterns++;
      // transitions
      for (int j = 0; j < m_nN; j++)
      {
        // Entry counts are the state posteriors at frame 0. Exit counts are those at the last
        // frame times the exit probability.
        m_dtransitions[0][j + 1] += Math.exp(dalpha[0][j] + dbeta[0][j] - dP);
        m_dtransitions[j + 1][m_nN + 1] += Math.exp(dalpha[nT - 1][j] + m_dlogA[j + 1][m_nN + 1] - dP);
      }
      // Expected counts of moving from state i to state j between frames t and t+1. Forbidden
      // transitions are skipped, so their count stays zero and they remain zero after
      // normalization.
      for (int t = 0; t < nT - 1; t++)
        for (int i = 0; i < m_nN; i++)
          for (int j = 0; j < m_nN; j++)
            if (m_dlogA[i + 1][j + 1] != Double.NEGATIVE_INFINITY)
              m_dtransitions[i + 1][j + 1] += Math.exp(dalpha[t][i] + m_dlogA[i + 1][j + 1] +
                db[t + 1][j] + dbeta[t + 1][j] - dP);
      // outputs
      for (int t = 0; t < nT; t++)
        for (int j = 0; j < m_nN; j++)
        {
          // dgamma is the log posterior of being in state j at frame t.
          double dgamma = dalpha[t][j] + dbeta[t][j] - dP;
          if (dgamma == Double.NEGATIVE_INFINITY)
            continue;
          for (int m = 0; m < dcomponents[t][j].length; m++)
          {
            // The state posterior is shared among the components in proportion to exp(component
            // value - db).
            double dg = Math.exp(dgamma + dcomponents[t][j][m] - db[t][j]);
            if (dg == 0 || Double.isNaN(dg))
              continue;
            m_doccupation[j][m] += dg;
            for (int k = 0; k < m_nD; k++)
            {
              // These are the weighted first and second moments used for the mean and the
              // variance.
              m_dsum[j][m][k] += dg * x[t][k];
              m_dsquares[j][m][k] += dg * x[t][k] * x[t][k];
            }
          }
        }
    }

    ContinuousHMM getNewHMM()
    {
      float[][] fold = m_hmm.getTransitionMatrix();
      float[][] fA = new float[m_nN + 2][m_nN + 2];
      for (int i = 0; i < m_nN + 2; i++)
      {
        double drow = 0;
        for (int j = 0; j < m_nN + 2; j++)
          drow += m_dtransitions[i][j];
        // A row with no counts keeps its old probabilities. Row N+1 is never accumulated, so it
        // always keeps the old exit row.
        for (int j = 0; j < m_nN + 2; j++)
          fA[i][j] = (drow > 0) ? (float) (m_dtransitions[i][j] / drow) : fold[i][j];
      }
      MixtureOfGaussianPDFs[] oldMixtures = m_hmm.getMixturesOfGaussianPDFs();
      MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[m_nN];
      for (int j = 0; j < m_nN; j++)
      {
        GaussianPDF[] oldGaussians = oldMixtures[j].getGaussians();
        float[] foldWeights = oldMixtures[j].getComponentsWeights();
        int nM = oldGaussians.length;
        double dstate = 0;
        for (int m = 0; m < nM; m++)
          dstate += m_doccupation[j][m];
        GaussianPDF[] gaussians = new GaussianPDF[nM];
        float[] fweights = new float[nM];
        double dweightSum = 0;
        for (int m = 0; m < nM; m++)
        {
          double docc = m_doccupation[j][m];
          // A Gaussian with no occupancy is kept as a copy. It keeps its old weight if the whole
          // state was unused, otherwise it gets the minimum weight.
          if (docc <= 0 || dstate <= 0)
          {
            gaussians[m] = oldGaussians[m].getCopy();
            fweights[m] = (dstate <= 0) ? foldWeights[m] : (float) m_dMINIMUM_WEIGHT;
          }
          else
          {
            float[] fmean = new float[m_nD];
            float[] fvar = new float[m_nD];
            float[] foldVar = oldGaussians[m].getVariances();
            for (int k = 0; k < m_nD; k++)
            {
              double dmean = m_dsum[j][m][k] / docc;
              // Variance is E[x²] minus the squared mean. Example: sums 6 and 20 over occupancy 2
              // give mean 3 and variance 10 - 9 = 1.
              double dvar = m_dsquares[j][m][k] / docc - dmean * dmean;
              if (dvar < m_fcovarianceFloor)
                dvar = m_fcovarianceFloor;
              if (dvar < m_dMINIMUM_VARIANCE)
                dvar = foldVar[k];
              fmean[k] = (float) dmean;
              fvar[k] = (float) dvar;
            }
            gaussians[m] = new DiagonalCovarianceGaussianPDF(fmean, fvar);
            // The weight is the Gaussian's share of the state occupancy. Example: occupancies 3
            // and 1 give 0.75 and 0.25.
            fweights[m] = (float) Math.max(docc / dstate, m_dMINIMUM_WEIGHT);
          }
          dweightSum += fweights[m];
        }
        // Renormalizing makes the weights sum to 1 again after the floors raised some of them.
        for (int m = 0; m < nM; m++)
          fweights[m] /= dweightSum;
        mixtures[j] = new MixtureOfGaussianPDFs(gaussians, fweights, true);
      }
      // The new model keeps the old topology, so the next iteration trains the same structure.
      return new ContinuousHMM(fA, mixtures, m_hmm.getTopology());
    }
  }
}
