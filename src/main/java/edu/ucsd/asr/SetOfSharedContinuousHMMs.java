package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * HMMs with tied states: a pool of state output distributions (mixtures)
 * and a pool of transition matrices, and for each logical model (entry i of
 * the table of labels, e.g. triphones l-c+r) the indices of its emitting
 * states and of its transition matrix.
 * <p>
 * ISIP models are read from four files:
 * <ul>
 * <li>transitions: first line "num_transitions = K"; then per matrix a
 *   blank line, "transition: k", "num_states: n" and n rows of n
 *   probabilities (HTK layout, with entry and exit states);</li>
 * <li>states (binary, big-endian): int number of states, int dimension;
 *   per state int number of Gaussians, then per Gaussian float weight,
 *   the mean and the variances (floats);</li>
 * <li>tied models: first line "num_models = M"; then per physical model
 *   a blank line, "model: i", "name: &lt;name&gt;", "num_states: N+2",
 *   "num_emitting_states: N" and "states: N s1 .. sN transition: k";</li>
 * <li>tied phones: first line "num_phones = P", one comment line, then one
 *   line per logical model: "name 1 m n p" (monophone with ISIP41 index m)
 *   or "l-c+r 3 l c r n p" (triphone with monophone indices); p, the last
 *   token, is the physical model.</li>
 * </ul>
 */
public class SetOfSharedContinuousHMMs extends SetOfHMMs
{
  /** Formats of model directories written by other tools. */
  public static class ExternalFormatType extends SuperType
  {
    public static final ExternalFormatType ISIP = new ExternalFormatType("ISIP");

    protected ExternalFormatType(String strName)
    {
      m_strName = strName;
    }
  }

  private MixtureOfGaussianPDFs[] m_states;
  /** Probabilities and their natural logs. */
  private float[][][] m_ftransitionMatrices;
  private float[][][] m_flogTransitionMatrices;
  private int[][] m_nstateIndices;
  private int[] m_ntransitionIndices;

  /** Sentence scoring (see setSentencePrecomputeMode). */
  private int m_nsentencePrecomputeMode;
  private float[][] m_fsentence;
  private int m_ncurrentFrame = -1;
  private float[][] m_fstateScoresOfSentence;
  private float[] m_fstateScoresOfFrame;

  public SetOfSharedContinuousHMMs(MixtureOfGaussianPDFs[] states, float[][][] ftransitionMatrices,
                                   int[][] nstateIndices, int[] ntransitionIndices,
                                   TableOfLabels tableOfLabels, PatternGenerator patternGenerator)
  {
    if (nstateIndices.length != tableOfLabels.getNumberOfEntries() ||
        ntransitionIndices.length != nstateIndices.length)
      End.throwError(nstateIndices.length + " logical models but " +
        tableOfLabels.getNumberOfEntries() + " entries in the table of labels");
    m_states = states;
    setTransitionMatrices(ftransitionMatrices);
    m_nstateIndices = nstateIndices;
    m_ntransitionIndices = ntransitionIndices;
    m_tableOfLabels = tableOfLabels;
    m_patternGenerator = patternGenerator;
  }

  /** Reads ISIP models from a directory: transitions.text, states.bin and state_tying/tied_models.text, tied_phones.text. */
  public SetOfSharedContinuousHMMs(String directory, ExternalFormatType externalFormatType)
  {
    this(FileNamesAndDirectories.forceEndingWithSlash(directory) + "transitions.text",
      FileNamesAndDirectories.forceEndingWithSlash(directory) + "states.bin",
      FileNamesAndDirectories.forceEndingWithSlash(directory) + "state_tying/tied_models.text",
      FileNamesAndDirectories.forceEndingWithSlash(directory) + "state_tying/tied_phones.text");
    if (externalFormatType != ExternalFormatType.ISIP)
      End.throwError("Unsupported format " + externalFormatType);
  }

  /** Reads ISIP models (see the class description for the layouts). */
  public SetOfSharedContinuousHMMs(String transitionsFileName, String statesFileName,
                                   String tiedModelsFileName, String tiedPhonesFileName)
  {
    setTransitionMatrices(readISIPTransitions(transitionsFileName));
    m_states = readISIPStates(statesFileName);
    int[][] nphysical = readISIPTiedModels(tiedModelsFileName);
    String[] lines = readISIPLines(tiedPhonesFileName, "num_phones");
    String[] names = new String[lines.length];
    m_nstateIndices = new int[lines.length][];
    m_ntransitionIndices = new int[lines.length];
    for (int i = 0; i < lines.length; i++)
    {
      StringTokenizer st = new StringTokenizer(lines[i]);
      names[i] = st.nextToken();
      String last = null;
      while (st.hasMoreTokens())
        last = st.nextToken();
      int nmodel = Integer.parseInt(last);
      if (nmodel < 0 || nmodel >= nphysical.length)
        End.throwError("Logical model " + names[i] + " uses physical model " + nmodel +
          " but " + tiedModelsFileName + " has " + nphysical.length);
      m_ntransitionIndices[i] = nphysical[nmodel][0];
      m_nstateIndices[i] = new int[nphysical[nmodel].length - 1];
      System.arraycopy(nphysical[nmodel], 1, m_nstateIndices[i], 0, m_nstateIndices[i].length);
    }
    m_tableOfLabels = new TableOfLabels(names);
    m_patternGenerator = new EmptyPatternGenerator(m_states[0].getSpaceDimension());
  }

  private void setTransitionMatrices(float[][][] ftransitionMatrices)
  {
    m_ftransitionMatrices = ftransitionMatrices;
    m_flogTransitionMatrices = new float[ftransitionMatrices.length][][];
    for (int k = 0; k < ftransitionMatrices.length; k++)
    {
      float[][] f = ftransitionMatrices[k];
      m_flogTransitionMatrices[k] = new float[f.length][f.length];
      for (int i = 0; i < f.length; i++)
        for (int j = 0; j < f.length; j++)
          m_flogTransitionMatrices[k][i][j] = HMM.calculateLog(f[i][j]);
    }
  }

  /** Lines after the "key = count" first line (and a comment line for tied phones). */
  private static String[] readISIPLines(String fileName, String key)
  {
    BufferedReader reader = IO.openBufferedReader(fileName);
    int n = readCount(reader, fileName);
    // a comment line follows the count
    IO.readLine(reader);
    String[] lines = new String[n];
    int i = 0;
    String line;
    while (i < n && (line = IO.readLine(reader)) != null)
      if (line.trim().length() > 0)
        lines[i++] = line.trim();
    IO.closeBufferedReader(reader);
    if (i < n)
      End.throwError(fileName + " has " + i + " entries but " + key + " = " + n);
    return lines;
  }

  private static int readCount(BufferedReader reader, String fileName)
  {
    String line = IO.readLine(reader);
    if (line == null || line.indexOf('=') < 0)
      End.throwError(fileName + " must start with a line \"name = count\"");
    return Integer.parseInt(line.substring(line.indexOf('=') + 1).trim());
  }

  /** Next non-blank line's value after the colon. */
  private static String readValue(BufferedReader reader, String fileName, String key)
  {
    String line;
    do
    {
      line = IO.readLine(reader);
      if (line == null)
        End.throwError("Unexpected end of " + fileName + " (looking for " + key + ")");
    }
    while (line.trim().length() == 0);
    line = line.trim();
    if (!line.startsWith(key))
      End.throwError("Expected " + key + " in " + fileName + " but found: " + line);
    return line.substring(key.length()).trim();
  }

  private static float[][][] readISIPTransitions(String fileName)
  {
    BufferedReader reader = IO.openBufferedReader(fileName);
    if (reader == null)
      End.throwError("Could not open " + fileName);
    int n = readCount(reader, fileName);
    float[][][] f = new float[n][][];
    for (int k = 0; k < n; k++)
    {
      readValue(reader, fileName, "transition:");
      int nstates = Integer.parseInt(readValue(reader, fileName, "num_states:"));
      f[k] = new float[nstates][];
      for (int i = 0; i < nstates; i++)
      {
        f[k][i] = IO.parseLineOfFloats(IO.readLine(reader));
        if (f[k][i].length != nstates)
          End.throwError("Transition " + k + " of " + fileName + " has a row of " +
            f[k][i].length + " values instead of " + nstates);
      }
    }
    IO.closeBufferedReader(reader);
    return f;
  }

  private static MixtureOfGaussianPDFs[] readISIPStates(String fileName)
  {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName))))
    {
      int n = in.readInt();
      int nD = in.readInt();
      MixtureOfGaussianPDFs[] states = new MixtureOfGaussianPDFs[n];
      for (int s = 0; s < n; s++)
      {
        int nM = in.readInt();
        GaussianPDF[] gaussians = new GaussianPDF[nM];
        float[] fweights = new float[nM];
        for (int m = 0; m < nM; m++)
        {
          fweights[m] = in.readFloat();
          float[] fmean = new float[nD];
          float[] fvar = new float[nD];
          for (int k = 0; k < nD; k++)
            fmean[k] = in.readFloat();
          for (int k = 0; k < nD; k++)
            fvar[k] = in.readFloat();
          gaussians[m] = new DiagonalCovarianceGaussianPDF(fmean, fvar);
        }
        states[s] = new MixtureOfGaussianPDFs(gaussians, fweights, true);
      }
      return states;
    }
    catch (IOException e)
    {
      End.throwError("Error reading states file " + fileName + ": " + e);
      return null;
    }
  }

  /** Per physical model: the transition index, then the state indices. */
  private static int[][] readISIPTiedModels(String fileName)
  {
    BufferedReader reader = IO.openBufferedReader(fileName);
    if (reader == null)
      End.throwError("Could not open " + fileName);
    int n = readCount(reader, fileName);
    int[][] nmodels = new int[n][];
    for (int i = 0; i < n; i++)
    {
      readValue(reader, fileName, "model:");
      readValue(reader, fileName, "name:");
      readValue(reader, fileName, "num_states:");
      readValue(reader, fileName, "num_emitting_states:");
      StringTokenizer st = new StringTokenizer(readValue(reader, fileName, "states:"));
      int nstates = Integer.parseInt(st.nextToken());
      nmodels[i] = new int[nstates + 1];
      for (int j = 0; j < nstates; j++)
        nmodels[i][j + 1] = Integer.parseInt(st.nextToken());
      st.nextToken(); // "transition:"
      nmodels[i][0] = Integer.parseInt(st.nextToken());
    }
    IO.closeBufferedReader(reader);
    return nmodels;
  }

  public int getNumberOfLogicalModels()
  {
    return m_nstateIndices.length;
  }

  /** Number of tied states in the pool. */
  public int getNumberOfStates()
  {
    return m_states.length;
  }

  public MixtureOfGaussianPDFs[] getStates()
  {
    return m_states;
  }

  /** Pool indices of the emitting states of a logical model. */
  public int[] getStateIndices(int nlogicalModel)
  {
    return m_nstateIndices[nlogicalModel];
  }

  public int getTransitionMatrixIndex(int nlogicalModel)
  {
    return m_ntransitionIndices[nlogicalModel];
  }

  public int getNumberOfTransitionMatrices()
  {
    return m_ftransitionMatrices.length;
  }

  /** Natural logs of the transition probabilities of pool matrix k. */
  public float[][] getTransitionMatrix(int k)
  {
    return m_flogTransitionMatrices[k];
  }

  /** The transition probabilities of pool matrix k. */
  public float[][] getTransitionMatrixProbabilities(int k)
  {
    return m_ftransitionMatrices[k];
  }

  /** One ContinuousHMM per logical model; tied models share their mixture objects. */
  public SetOfPlainContinuousHMMs convertToPlainHMMs()
  {
    ContinuousHMM[] hmms = new ContinuousHMM[m_nstateIndices.length];
    for (int i = 0; i < hmms.length; i++)
    {
      MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[m_nstateIndices[i].length];
      for (int j = 0; j < mixtures.length; j++)
        mixtures[j] = m_states[m_nstateIndices[i][j]];
      float[][] fA = m_ftransitionMatrices[m_ntransitionIndices[i]];
      hmms[i] = new ContinuousHMM(fA, mixtures, HMM.Topology.getTopologyOfMatrix(fA));
    }
    return new SetOfPlainContinuousHMMs(hmms, m_tableOfLabels, m_patternGenerator);
  }

  /** MMF text with one ~s macro per tied state and one ~t macro per transition matrix. */
  public String toStringAsInHTK()
  {
    return HTKInterfacer.toMMF(getModelNames(), m_nstateIndices, m_states,
      m_ntransitionIndices, m_ftransitionMatrices, true);
  }

  /**
   * How state scores are computed for a sentence: 0 (default) computes a
   * state when it is asked for; 1 computes all states of a frame in
   * initializeFrame; 2 and 3 compute all states of all frames in
   * initializeSentence.
   */
  public void setSentencePrecomputeMode(int nmode)
  {
    if (nmode < 0 || nmode > 3)
      End.throwError("Invalid sentence precompute mode " + nmode);
    m_nsentencePrecomputeMode = nmode;
  }

  public void initializeSentence(float[][] fsentence)
  {
    m_fsentence = fsentence;
    m_ncurrentFrame = -1;
    m_fstateScoresOfSentence = null;
    if (m_nsentencePrecomputeMode >= 2)
    {
      m_fstateScoresOfSentence = new float[fsentence.length][m_states.length];
      for (int t = 0; t < fsentence.length; t++)
        for (int s = 0; s < m_states.length; s++)
          m_fstateScoresOfSentence[t][s] = m_states[s].calculateLogProbability(fsentence[t]);
    }
  }

  public void initializeFrame(int nframe)
  {
    if (m_fsentence == null)
      End.throwError("initializeSentence must be called before initializeFrame");
    m_ncurrentFrame = nframe;
    if (m_fstateScoresOfSentence != null)
      m_fstateScoresOfFrame = m_fstateScoresOfSentence[nframe];
    else
    {
      m_fstateScoresOfFrame = new float[m_states.length];
      java.util.Arrays.fill(m_fstateScoresOfFrame, Float.NaN);
      if (m_nsentencePrecomputeMode == 1)
        for (int s = 0; s < m_states.length; s++)
          m_fstateScoresOfFrame[s] = m_states[s].calculateLogProbability(m_fsentence[nframe]);
    }
  }

  /** Log output probability of tied state s for the current frame. */
  public float getStateScore(int nstate)
  {
    if (Float.isNaN(m_fstateScoresOfFrame[nstate]))
      m_fstateScoresOfFrame[nstate] =
        m_states[nstate].calculateLogProbability(m_fsentence[m_ncurrentFrame]);
    return m_fstateScoresOfFrame[nstate];
  }

  /** Prints the score of every tied state for the current frame. */
  public void dumpMixtures()
  {
    Print.dialog("State scores of frame " + m_ncurrentFrame + ":");
    for (int s = 0; s < m_states.length; s++)
      Print.dialog(s + "\t" + getStateScore(s));
  }
}
