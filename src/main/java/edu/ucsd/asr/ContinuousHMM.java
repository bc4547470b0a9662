package edu.ucsd.asr;

import java.util.StringTokenizer;

/**
 * HMM whose emitting states have mixtures of Gaussian PDFs as output
 * distributions. All scores are natural logarithms.
 * <p>
 * State paths are arrays with one entry per frame holding the emitting state
 * (1..N). Their run-length encoding is "state x count" pairs joined by
 * commas, e.g. "1x4,2x6,3x3"; a path of an N-best list is prefixed by the
 * index of its HMM and a colon, e.g. "7:1x4,2x6,3x3".
 */
public class ContinuousHMM extends HMM
{
  private MixtureOfGaussianPDFs[] m_mixtures;

  /** Path and score of the last Viterbi search. */
  private int[] m_nlastPath;
  private float m_flastScore = m_fLOG_DOMAIN_ZERO;

  /**
   * @param ftransitionMatrix (N+2) x (N+2) probabilities, HTK layout
   * @param mixtures          one mixture per emitting state (kept by reference)
   */
  public ContinuousHMM(float[][] ftransitionMatrix, MixtureOfGaussianPDFs[] mixtures,
                       HMM.Topology topology)
  {
    super(ftransitionMatrix, topology);
    if (mixtures.length != ftransitionMatrix.length - 2)
      throw new IllegalArgumentException(mixtures.length + " mixtures for a " +
        ftransitionMatrix.length + "x" + ftransitionMatrix.length + " transition matrix");
    m_mixtures = new MixtureOfGaussianPDFs[mixtures.length];
    System.arraycopy(mixtures, 0, m_mixtures, 0, mixtures.length);
  }

  /** One mixture per emitting state. */
  public MixtureOfGaussianPDFs[] getMixturesOfGaussianPDFs()
  {
    return m_mixtures;
  }

  /** The mixture of emitting state nstate+1 (0-based index among emitting states). */
  public MixtureOfGaussianPDFs getGivenMixtureOfGaussianPDFsReference(int nstate)
  {
    return m_mixtures[nstate];
  }

  public int getSpaceDimension()
  {
    return m_mixtures[0].getSpaceDimension();
  }

  /** A deep copy. */
  public ContinuousHMM getCopy()
  {
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[m_mixtures.length];
    for (int i = 0; i < mixtures.length; i++)
      mixtures[i] = m_mixtures[i].getCopy();
    return new ContinuousHMM(m_ftransitionMatrix, mixtures, m_topology);
  }

  /** Transition rows sum to 1, weights sum to 1 and variances are positive. */
  public boolean isModelOk()
  {
    if (!isTransitionMatrixOk())
      return false;
    for (int i = 0; i < m_mixtures.length; i++)
      if (!m_mixtures[i].isMixtureOk())
        return false;
    return true;
  }

  /** Splits the heaviest Gaussian of every state (see MixtureOfGaussianPDFs). */
  public void splitGaussianWithLargestWeightForAllMixtures()
  {
    for (int i = 0; i < m_mixtures.length; i++)
      m_mixtures[i].splitGaussianWithLargestWeight();
  }

  /** Output log probabilities of one frame, [t][emitting state - 1]. */
  private float[][] getOutputScores(float[][] fframes, int nstart)
  {
    float[][] fscores = new float[fframes.length - nstart][m_mixtures.length];
    for (int t = nstart; t < fframes.length; t++)
      getScoresForOneFrame(fframes[t], fscores[t - nstart]);
    return fscores;
  }

  /**
   * Log likelihood of the best state path through the model (Viterbi). The
   * path is kept: see getStateSequenceUsingRunLengthEncoding and getLastPath.
   * Returns m_fLOG_DOMAIN_ZERO when no path fits the pattern.
   */
  public float getScoreUsingViterbi(Pattern pattern)
  {
    float[][] fframes = pattern.getParameters();
    int nT = fframes.length;
    int nN = m_mixtures.length;
    if (nT == 0)
    {
      m_nlastPath = new int[0];
      m_flastScore = m_fLOG_DOMAIN_ZERO;
      return m_flastScore;
    }
    float[][] fb = getOutputScores(fframes, 0);
    double[][] ddelta = new double[nT][nN];
    int[][] npsi = new int[nT][nN];
    float[][] flogA = m_flogTransitionMatrix;
    for (int j = 0; j < nN; j++)
      ddelta[0][j] = flogA[0][j + 1] + fb[0][j];
    for (int t = 1; t < nT; t++)
    {
      for (int j = 0; j < nN; j++)
      {
        double dbest = Double.NEGATIVE_INFINITY;
        int nbest = 0;
        for (int i = 0; i < nN; i++)
        {
          double d = ddelta[t - 1][i] + flogA[i + 1][j + 1];
          if (d > dbest)
          {
            dbest = d;
            nbest = i;
          }
        }
        ddelta[t][j] = dbest + fb[t][j];
        npsi[t][j] = nbest;
      }
    }
    double dbest = Double.NEGATIVE_INFINITY;
    int nlast = 0;
    for (int j = 0; j < nN; j++)
    {
      double d = ddelta[nT - 1][j] + flogA[j + 1][nN + 1];
      if (d > dbest)
      {
        dbest = d;
        nlast = j;
      }
    }
    m_nlastPath = new int[nT];
    m_nlastPath[nT - 1] = nlast + 1;
    for (int t = nT - 1; t > 0; t--)
    {
      nlast = npsi[t][nlast];
      m_nlastPath[t - 1] = nlast + 1;
    }
    m_flastScore = (dbest < m_fLOG_DOMAIN_ZERO) ? m_fLOG_DOMAIN_ZERO : (float) dbest;
    return m_flastScore;
  }

  /** The best path of the last getScoreUsingViterbi: emitting states 1..N per frame. */
  public int[] getLastPath()
  {
    return m_nlastPath;
  }

  /** Run-length encoding of the best path of the last getScoreUsingViterbi. */
  public String getStateSequenceUsingRunLengthEncoding()
  {
    return encodeRunLength(m_nlastPath);
  }

  /** "1x4,2x6,3x3" for the path 1 1 1 1 2 2 2 2 2 2 3 3 3. */
  public static String encodeRunLength(int[] npath)
  {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    while (i < npath.length)
    {
      int j = i;
      while (j < npath.length && npath[j] == npath[i])
        j++;
      if (sb.length() > 0)
        sb.append(',');
      sb.append(npath[i]).append('x').append(j - i);
      i = j;
    }
    return sb.toString();
  }

  /** The path of a run-length string; an "index:" prefix is skipped. */
  public static int[] decodeRunLength(String rle)
  {
    rle = rle.trim();
    int ncolon = rle.indexOf(':');
    if (ncolon >= 0)
      rle = rle.substring(ncolon + 1);
    StringTokenizer st = new StringTokenizer(rle, ",");
    int[][] nruns = new int[st.countTokens()][2];
    int ntotal = 0;
    for (int i = 0; i < nruns.length; i++)
    {
      String run = st.nextToken().trim();
      int nx = run.indexOf('x');
      if (nx < 0)
        throw new IllegalArgumentException("Invalid run-length path: " + rle);
      nruns[i][0] = Integer.parseInt(run.substring(0, nx));
      nruns[i][1] = Integer.parseInt(run.substring(nx + 1));
      ntotal += nruns[i][1];
    }
    int[] npath = new int[ntotal];
    int k = 0;
    for (int i = 0; i < nruns.length; i++)
      for (int j = 0; j < nruns[i][1]; j++)
        npath[k++] = nruns[i][0];
    return npath;
  }

  /**
   * Frames spent in each emitting state of a run-length path; the array has
   * one entry per state up to the highest state in the path.
   */
  public static int[] getDurationInEachState(String rle)
  {
    int[] npath = decodeRunLength(rle);
    int nmax = 0;
    for (int i = 0; i < npath.length; i++)
      if (npath[i] > nmax)
        nmax = npath[i];
    int[] ndurations = new int[nmax];
    for (int i = 0; i < npath.length; i++)
      ndurations[npath[i] - 1]++;
    return ndurations;
  }

  /**
   * Cumulative log score along the given path: entry t is the score of frames
   * 0..t (transitions plus outputs); the last entry also has the exit
   * transition, so it is the total score of the path. The length is the
   * smaller of the path length and the number of frames.
   */
  public float[] getScoreEvolution(Pattern pattern, int[] npath)
  {
    float[][] fframes = pattern.getParameters();
    int nT = Math.min(fframes.length, npath.length);
    float[] fout = new float[nT];
    double dsum = 0;
    int nprevious = 0;
    for (int t = 0; t < nT; t++)
    {
      int nstate = npath[t];
      dsum += m_flogTransitionMatrix[nprevious][nstate] +
        m_mixtures[nstate - 1].calculateLogProbabilityAsDouble(fframes[t]);
      if (t == nT - 1)
        dsum += m_flogTransitionMatrix[nstate][m_mixtures.length + 1];
      fout[t] = (float) dsum;
      nprevious = nstate;
    }
    return fout;
  }

  /**
   * Per-frame, per-dimension contributions along the given path,
   * [frame][dimension]: the output score of the dominant Gaussian split by
   * dimension, plus the frame's transition score spread evenly.
   */
  public float[][] getScoreEvolutionPerDimension(Pattern pattern, int[] npath)
  {
    float[][] fframes = pattern.getParameters();
    int nT = Math.min(fframes.length, npath.length);
    float[][] fout = new float[nT][];
    int nprevious = 0;
    for (int t = 0; t < nT; t++)
    {
      int nstate = npath[t];
      float ftransition = m_flogTransitionMatrix[nprevious][nstate];
      if (t == nT - 1)
        ftransition += m_flogTransitionMatrix[nstate][m_mixtures.length + 1];
      fout[t] = m_mixtures[nstate - 1].calculateLogProbabilityPerDimension(fframes[t]);
      for (int i = 0; i < fout[t].length; i++)
        fout[t][i] += ftransition / fout[t].length;
      nprevious = nstate;
    }
    return fout;
  }

  /** Total log score of the pattern along the given path. */
  public float getScoreOfPath(Pattern pattern, int[] npath)
  {
    float[] f = getScoreEvolution(pattern, npath);
    return (f.length == 0) ? m_fLOG_DOMAIN_ZERO : f[f.length - 1];
  }

  /**
   * Viterbi over data[nstart..]: fout[t] is the best score of leaving the
   * model right after frame t, so the last entry scores the whole sequence.
   */
  public void calculateSequenceProbability(float[][] fdata, float[] fout, int nstart)
  {
    Object context = getDefaultContext();
    float[] fscores = getProperSizeVectorForOneFrameScore();
    float[] fresult = new float[2];
    for (int t = nstart; t < fdata.length; t++)
    {
      getScoresForOneFrame(fdata[t], fscores);
      // Entry is only allowed at the first frame.
      updateContext(context, (t == nstart) ? 0.0f : m_fLOG_DOMAIN_ZERO, null, fscores, fresult);
      fout[t] = fresult[1];
    }
  }

  /** An array for getScoresForOneFrame: one entry per emitting state. */
  public float[] getProperSizeVectorForOneFrameScore()
  {
    return new float[m_mixtures.length];
  }

  /** fscores[i] = log output probability of the frame in emitting state i+1. */
  public void getScoresForOneFrame(float[] fframe, float[] fscores)
  {
    for (int i = 0; i < m_mixtures.length; i++)
      fscores[i] = m_mixtures[i].calculateLogProbability(fframe);
  }

  /** Per-token Viterbi state of a decoder: the score and backpointer of each emitting state. */
  private static final class ViterbiContext
  {
    float[] m_fscores;
    Object[] m_backpointers;
  }

  /** A fresh context: every state at log zero. */
  public Object getDefaultContext()
  {
    ViterbiContext context = new ViterbiContext();
    context.m_fscores = new float[m_mixtures.length];
    context.m_backpointers = new Object[m_mixtures.length];
    java.util.Arrays.fill(context.m_fscores, m_fLOG_DOMAIN_ZERO);
    return context;
  }

  /**
   * One Viterbi frame inside the model, updating context in place. The model
   * may be entered at this frame with finputScore (and inputBackpointer).
   * fout[0] gets the best state score after the frame, fout[1] the score of
   * leaving the model after it. Returns the backpointer of the leaving path.
   *
   * @param fstateScores output scores of the frame (getScoresForOneFrame)
   */
  public Object updateContext(Object context, float finputScore, Object inputBackpointer,
                              float[] fstateScores, float[] fout)
  {
    ViterbiContext c = (ViterbiContext) context;
    int nN = m_mixtures.length;
    float[][] flogA = m_flogTransitionMatrix;
    float[] fprevious = c.m_fscores.clone();
    Object[] previousBackpointers = c.m_backpointers.clone();
    float fbestState = m_fLOG_DOMAIN_ZERO;
    float fbestExit = m_fLOG_DOMAIN_ZERO;
    Object exitBackpointer = null;
    for (int j = 0; j < nN; j++)
    {
      float fbest = finputScore + flogA[0][j + 1];
      Object bp = inputBackpointer;
      for (int i = 0; i < nN; i++)
      {
        float f = fprevious[i] + flogA[i + 1][j + 1];
        if (f > fbest)
        {
          fbest = f;
          bp = previousBackpointers[i];
        }
      }
      fbest += fstateScores[j];
      if (fbest < m_fLOG_DOMAIN_ZERO)
        fbest = m_fLOG_DOMAIN_ZERO;
      c.m_fscores[j] = fbest;
      c.m_backpointers[j] = bp;
      if (fbest > fbestState)
        fbestState = fbest;
      float fexit = fbest + flogA[j + 1][nN + 1];
      if (fexit > fbestExit || exitBackpointer == null && fexit >= fbestExit)
      {
        fbestExit = (fexit < m_fLOG_DOMAIN_ZERO) ? m_fLOG_DOMAIN_ZERO : fexit;
        exitBackpointer = bp;
      }
    }
    fout[0] = fbestState;
    fout[1] = fbestExit;
    return exitBackpointer;
  }
}
