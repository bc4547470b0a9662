package edu.ucsd.asr;

import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A set of ContinuousHMMs, HMM i modelling entry i of the table of labels.
 * It classifies patterns by Viterbi scores and can keep the N-best list of
 * the last classification: the HMMs sorted by score, with their best state
 * paths. A path string of the list is "hmmIndex:" followed by the
 * run-length encoding of ContinuousHMM (e.g. "7:1x4,2x6,3x3"); a whole list
 * is its path strings separated by blanks (see setPathsOfNBestList).
 */
public class SetOfPlainContinuousHMMs extends SetOfHMMs
{
  private ContinuousHMM[] m_hmms;

  private boolean m_oisNBestListEnabled = true;
  private int m_nbestModel = -1;
  private float m_fbestScore = HMM.m_fLOG_DOMAIN_ZERO;
  private int[] m_nhmmIndicesInNBestList = new int[0];
  private int[][] m_npathsOfNBestList = new int[0][];
  private float[] m_fscoresOfNBestList = new float[0];
  private int m_nnumberOfFramesOfLastPattern;

  public SetOfPlainContinuousHMMs(ContinuousHMM[] hmms, TableOfLabels tableOfLabels,
                                  PatternGenerator patternGenerator)
  {
    if (hmms.length != tableOfLabels.getNumberOfEntries())
      End.throwError(hmms.length + " HMMs but " + tableOfLabels.getNumberOfEntries() +
        " entries in the table of labels");
    m_hmms = hmms;
    m_tableOfLabels = tableOfLabels;
    m_patternGenerator = patternGenerator;
  }

  /** Reads a set written by writeToJARFile (hmms.zip). */
  public SetOfPlainContinuousHMMs(String fileName)
  {
    this(SetOfHMMsFile.getPlainHMMsFromFile(fileName));
  }

  private SetOfPlainContinuousHMMs(SetOfPlainContinuousHMMs set)
  {
    this(set.m_hmms, set.m_tableOfLabels, set.m_patternGenerator);
  }

  /** In table order. */
  public ContinuousHMM[] getHMMs()
  {
    return m_hmms;
  }

  public int getNumberOfHMMs()
  {
    return m_hmms.length;
  }

  public void enableNBestListGeneration(boolean oenable)
  {
    m_oisNBestListEnabled = oenable;
  }

  /**
   * Scores the pattern with every HMM (Viterbi). The best model and score
   * are kept and, if enabled, the N-best list of all models sorted by
   * decreasing score with their state paths.
   */
  public void findBestModelAndItsScore(Pattern pattern)
  {
    int n = m_hmms.length;
    float[] fscores = new float[n];
    int[][] npaths = new int[n][];
    m_nbestModel = -1;
    m_fbestScore = HMM.m_fLOG_DOMAIN_ZERO;
    for (int i = 0; i < n; i++)
    {
      fscores[i] = m_hmms[i].getScoreUsingViterbi(pattern);
      npaths[i] = m_hmms[i].getLastPath();
      if (m_nbestModel == -1 || fscores[i] > m_fbestScore)
      {
        m_nbestModel = i;
        m_fbestScore = fscores[i];
      }
    }
    m_nnumberOfFramesOfLastPattern = pattern.getNumOfFrames();
    if (!m_oisNBestListEnabled)
      return;
    Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++)
      order[i] = Integer.valueOf(i);
    final float[] fs = fscores;
    java.util.Arrays.sort(order, (a, b) -> Float.compare(fs[b.intValue()], fs[a.intValue()]));
    m_nhmmIndicesInNBestList = new int[n];
    m_npathsOfNBestList = new int[n][];
    m_fscoresOfNBestList = new float[n];
    for (int i = 0; i < n; i++)
    {
      int k = order[i].intValue();
      m_nhmmIndicesInNBestList[i] = k;
      m_npathsOfNBestList[i] = npaths[k];
      m_fscoresOfNBestList[i] = fscores[k];
    }
  }

  /** Index of the best HMM of the last findBestModelAndItsScore. */
  public int getBestModel()
  {
    return m_nbestModel;
  }

  public float getBestScore()
  {
    return m_fbestScore;
  }

  public int[] getHMMIndicesInNBestList()
  {
    return m_nhmmIndicesInNBestList;
  }

  /** [entry][frame]: emitting states 1..N. */
  public int[][] getPathsOfNBestList()
  {
    return m_npathsOfNBestList;
  }

  /** Viterbi scores of the N-best list of the last findBestModelAndItsScore. */
  public float[] getScoresOfNBestList()
  {
    return m_fscoresOfNBestList;
  }

  /** "hmmIndex:runLength" per entry of the N-best list. */
  public String[] getPathsOfNBestListUsingRunLengthEncodingAsStrings()
  {
    String[] out = new String[m_npathsOfNBestList.length];
    for (int i = 0; i < out.length; i++)
      out[i] = m_nhmmIndicesInNBestList[i] + ":" +
        ContinuousHMM.encodeRunLength(m_npathsOfNBestList[i]);
    return out;
  }

  /**
   * Sets the N-best list from path strings ("hmmIndex:runLength") separated
   * by blanks or semicolons, keeping at most the first n entries.
   */
  public void setPathsOfNBestList(String paths, int n)
  {
    StringTokenizer st = new StringTokenizer(paths, " \t;");
    Vector entries = new Vector();
    while (st.hasMoreTokens() && entries.size() < n)
    {
      String entry = st.nextToken();
      if (entry.indexOf(':') < 0)
        End.throwError("N-best path without HMM index: " + entry);
      entries.addElement(entry);
    }
    m_nhmmIndicesInNBestList = new int[entries.size()];
    m_npathsOfNBestList = new int[entries.size()][];
    for (int i = 0; i < entries.size(); i++)
    {
      String entry = (String) entries.elementAt(i);
      m_nhmmIndicesInNBestList[i] = Integer.parseInt(entry.substring(0, entry.indexOf(':')).trim());
      m_npathsOfNBestList[i] = ContinuousHMM.decodeRunLength(entry);
    }
    m_fscoresOfNBestList = new float[entries.size()];
  }

  /** The score of the pattern along each path of the current N-best list. */
  public float[] getScoresOfLastNBestList(Pattern pattern)
  {
    float[] fscores = new float[m_npathsOfNBestList.length];
    for (int i = 0; i < fscores.length; i++)
      fscores[i] = m_hmms[m_nhmmIndicesInNBestList[i]].getScoreOfPath(pattern,
        m_npathsOfNBestList[i]);
    m_fscoresOfNBestList = fscores;
    m_nnumberOfFramesOfLastPattern = pattern.getNumOfFrames();
    return fscores;
  }

  public int getNumberOfFramesOfLastPattern()
  {
    return m_nnumberOfFramesOfLastPattern;
  }

  public String toStringAsInHTK()
  {
    int[][] nstateIndices = new int[m_hmms.length][];
    Vector states = new Vector();
    int[] ntransitionIndices = new int[m_hmms.length];
    float[][][] ftransitions = new float[m_hmms.length][][];
    for (int i = 0; i < m_hmms.length; i++)
    {
      MixtureOfGaussianPDFs[] mixtures = m_hmms[i].getMixturesOfGaussianPDFs();
      nstateIndices[i] = new int[mixtures.length];
      for (int j = 0; j < mixtures.length; j++)
      {
        nstateIndices[i][j] = states.size();
        states.addElement(mixtures[j]);
      }
      ntransitionIndices[i] = i;
      ftransitions[i] = m_hmms[i].getTransitionMatrix();
    }
    MixtureOfGaussianPDFs[] pool = new MixtureOfGaussianPDFs[states.size()];
    states.copyInto(pool);
    return HTKInterfacer.toMMF(getModelNames(), nstateIndices, pool, ntransitionIndices,
      ftransitions, false);
  }

  /**
   * The same models as a shared set: states that are the same object, and
   * transition matrices with equal values, are pooled.
   */
  public SetOfSharedContinuousHMMs convertToSharedHMMs()
  {
    IdentityHashMap stateIndex = new IdentityHashMap();
    Vector states = new Vector();
    Vector transitions = new Vector();
    int[][] nstateIndices = new int[m_hmms.length][];
    int[] ntransitionIndices = new int[m_hmms.length];
    for (int i = 0; i < m_hmms.length; i++)
    {
      MixtureOfGaussianPDFs[] mixtures = m_hmms[i].getMixturesOfGaussianPDFs();
      nstateIndices[i] = new int[mixtures.length];
      for (int j = 0; j < mixtures.length; j++)
      {
        Integer index = (Integer) stateIndex.get(mixtures[j]);
        if (index == null)
        {
          index = Integer.valueOf(states.size());
          stateIndex.put(mixtures[j], index);
          states.addElement(mixtures[j]);
        }
        nstateIndices[i][j] = index.intValue();
      }
      float[][] fA = m_hmms[i].getTransitionMatrix();
      int k = 0;
      while (k < transitions.size() && !java.util.Arrays.deepEquals((float[][]) transitions.elementAt(k), fA))
        k++;
      if (k == transitions.size())
        transitions.addElement(fA);
      ntransitionIndices[i] = k;
    }
    MixtureOfGaussianPDFs[] statePool = new MixtureOfGaussianPDFs[states.size()];
    states.copyInto(statePool);
    float[][][] transitionPool = new float[transitions.size()][][];
    transitions.copyInto(transitionPool);
    return new SetOfSharedContinuousHMMs(statePool, transitionPool, nstateIndices,
      ntransitionIndices, m_tableOfLabels, m_patternGenerator);
  }
}
