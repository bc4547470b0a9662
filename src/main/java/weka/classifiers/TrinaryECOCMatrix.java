package weka.classifiers;

import java.io.Serializable;
import java.util.Random;
import java.util.Vector;

/**
 * Error-correcting output code with entries -1, 0 and +1: one column (code) per binary
 * classifier, one entry per class. In code j, the classes with +1 are the positive class of
 * binary classifier j (a positive score votes for them), those with -1 the negative class and
 * those with 0 are left out of its training.
 *
 * Layouts: one-vs-rest (code j has +1 for class j, -1 for the others), all-pairs (one code per
 * pair (a,b), a < b, in the order (0,1),(0,2)...(0,K-1),(1,2)..., with +1 for a and -1 for b),
 * alpha-vs-beta (every code with alpha classes at +1 and beta classes at -1) and explicit codes.
 */
public class TrinaryECOCMatrix implements Serializable
{
  /** m_nmatrix[j][c]: entry of class c in the code of binary classifier j. */
  private int[][] m_nmatrix;
  private boolean m_oisAllPairs;

  /**
   * @param nmode  0: one-vs-rest, 1: all-pairs
   * @param nnumberOfClasses  K
   * @param random  for randomly drawn codes; modes 0 and 1 do not use it (null is fine)
   */
  public TrinaryECOCMatrix(int nmode, int nnumberOfClasses, Random random)
  {
    int K = nnumberOfClasses;
    if (K < 2)
      throw new IllegalArgumentException("Need at least 2 classes, not " + K);
    if (nmode == 0)
    {
      m_nmatrix = new int[K][K];
      for (int j = 0; j < K; j++)
        for (int c = 0; c < K; c++)
          m_nmatrix[j][c] = (c == j) ? 1 : -1;
    }
    else if (nmode == 1)
    {
      m_oisAllPairs = true;
      m_nmatrix = new int[K * (K - 1) / 2][K];
      int j = 0;
      for (int a = 0; a < K; a++)
        for (int b = a + 1; b < K; b++, j++)
        {
          m_nmatrix[j][a] = 1;
          m_nmatrix[j][b] = -1;
        }
    }
    else
      throw new IllegalArgumentException("Unknown ECOC matrix mode " + nmode +
          " (0: one-vs-rest, 1: all-pairs)");
  }

  /**
   * Every code with nalpha classes at +1 and nbeta classes at -1 (the rest 0). When alpha =
   * beta a code and its negation are the same binary problem, so only the one whose lowest
   * involved class is at +1 is kept.
   */
  public TrinaryECOCMatrix(int nnumberOfClasses, int nalpha, int nbeta)
  {
    int K = nnumberOfClasses;
    if (nalpha < 1 || nbeta < 1 || nalpha + nbeta > K)
      throw new IllegalArgumentException("Need alpha >= 1, beta >= 1 and alpha + beta <= " + K);
    Vector codes = new Vector();
    int[] code = new int[K];
    addAlphaVsBetaCodes(code, 0, nalpha, nbeta, codes);
    m_nmatrix = new int[codes.size()][];
    for (int j = 0; j < m_nmatrix.length; j++)
      m_nmatrix[j] = (int[]) codes.elementAt(j);
  }

  /** Explicit codes, indexed [binary classifier][class], entries -1, 0 or 1. */
  public TrinaryECOCMatrix(int[][] nmatrix)
  {
    m_nmatrix = new int[nmatrix.length][];
    for (int j = 0; j < nmatrix.length; j++)
    {
      m_nmatrix[j] = nmatrix[j].clone();
      for (int c = 0; c < m_nmatrix[j].length; c++)
        if (m_nmatrix[j][c] < -1 || m_nmatrix[j][c] > 1)
          throw new IllegalArgumentException("Entry " + m_nmatrix[j][c] + " is not -1, 0 or 1");
    }
  }

  private static void addAlphaVsBetaCodes(int[] code, int c, int nalpha, int nbeta, Vector codes)
  {
    if (nalpha == 0 && nbeta == 0)
    {
      int[] copy = code.clone();
      int first = 0;
      while (copy[first] == 0)
        first++;
      int npositives = 0, nnegatives = 0;
      for (int i = 0; i < copy.length; i++)
        if (copy[i] == 1) npositives++; else if (copy[i] == -1) nnegatives++;
      if (npositives != nnegatives || copy[first] == 1)
        codes.addElement(copy);
      return;
    }
    if (c == code.length || code.length - c < nalpha + nbeta)
      return;
    if (nalpha > 0)
    {
      code[c] = 1;
      addAlphaVsBetaCodes(code, c + 1, nalpha - 1, nbeta, codes);
    }
    if (nbeta > 0)
    {
      code[c] = -1;
      addAlphaVsBetaCodes(code, c + 1, nalpha, nbeta - 1, codes);
    }
    code[c] = 0;
    addAlphaVsBetaCodes(code, c + 1, nalpha, nbeta, codes);
  }

  public int getNumberOfBinaryClassifiers()
  {
    return m_nmatrix.length;
  }

  public int getNumberOfClasses()
  {
    return m_nmatrix[0].length;
  }

  public boolean isAllPairs()
  {
    return m_oisAllPairs;
  }

  /** Entry of class nclass in the code of binary classifier j. */
  public int getEntry(int j, int nclass)
  {
    return m_nmatrix[j][nclass];
  }

  /** 1-based, comma-separated indices (a Weka range) of the classes with +1 in code j; "" if none. */
  public String getIndicesOfPositiveEntries(int j)
  {
    return getIndicesOfEntries(j, 1);
  }

  /** 1-based, comma-separated indices of the classes with 0 in code j; "" if none. */
  public String getIndicesOfZeroEntries(int j)
  {
    return getIndicesOfEntries(j, 0);
  }

  private String getIndicesOfEntries(int j, int nvalue)
  {
    StringBuffer stringBuffer = new StringBuffer();
    for (int c = 0; c < m_nmatrix[j].length; c++)
    {
      if (m_nmatrix[j][c] == nvalue)
      {
        if (stringBuffer.length() > 0)
          stringBuffer.append(",");
        stringBuffer.append(c + 1);
      }
    }
    return stringBuffer.toString();
  }

  /**
   * Per binary classifier: 0 if the true class has code 0, +1 if the sign of the score agrees
   * with the code of the true class, -1 otherwise.
   */
  public int[] getBinaryResultsGivenRawScores(double[] dscores, int ntrueClass)
  {
    int[] nresults = new int[m_nmatrix.length];
    for (int j = 0; j < nresults.length; j++)
    {
      int ncode = m_nmatrix[j][ntrueClass];
      if (ncode != 0)
        nresults[j] = (ncode * dscores[j] > 0) ? 1 : -1;
    }
    return nresults;
  }

  /** Per class: the number of binary classifiers with a nonzero code whose score sign agrees. */
  public int[] getNumberOfVictoriesPerClassGivenRawScores(double[] dscores)
  {
    int[] nvictories = new int[getNumberOfClasses()];
    for (int j = 0; j < m_nmatrix.length; j++)
      for (int c = 0; c < nvictories.length; c++)
        if (m_nmatrix[j][c] * dscores[j] > 0)
          nvictories[c]++;
    return nvictories;
  }

  /**
   * Per class, from the probabilities p_j of the positive side of each binary classifier: +1
   * entries add p_j, -1 entries add 1 - p_j.
   */
  public double[] getNumberOfVictoriesPerClassGivenProbabilities(double[] dprobabilities)
  {
    double[] dvictories = new double[getNumberOfClasses()];
    for (int j = 0; j < m_nmatrix.length; j++)
      for (int c = 0; c < dvictories.length; c++)
      {
        if (m_nmatrix[j][c] == 1)
          dvictories[c] += dprobabilities[j];
        else if (m_nmatrix[j][c] == -1)
          dvictories[c] += 1.0 - dprobabilities[j];
      }
    return dvictories;
  }

  /**
   * Per class, the Hamming distance between its code and the outputs 2p_j - 1: sum over j of
   * (1 - M[j][c] (2 p_j - 1)) / 2, so a 0 entry counts 1/2. The winner has the smallest.
   */
  public double[] getHammingDistances(double[] dprobabilities)
  {
    double[] ddistances = new double[getNumberOfClasses()];
    for (int j = 0; j < m_nmatrix.length; j++)
      for (int c = 0; c < ddistances.length; c++)
        ddistances[c] += 0.5 * (1.0 - m_nmatrix[j][c] * (2.0 * dprobabilities[j] - 1.0));
    return ddistances;
  }

  /** Loss-based decoding: per class, sum over j of L(M[j][c] * score_j). The winner has the smallest. */
  public double[] getLossBasedDistancePerClass(double[] dscores, LossDistortion lossDistortion)
  {
    double[] ddistances = new double[getNumberOfClasses()];
    for (int j = 0; j < m_nmatrix.length; j++)
      for (int c = 0; c < ddistances.length; c++)
        ddistances[c] += lossDistortion.loss(m_nmatrix[j][c] * dscores[j]);
    return ddistances;
  }

  /**
   * Decision directed acyclic graph over the all-pairs classifiers: starting with all classes,
   * the classifier of the first and last remaining classes (a,b) removes b if p > 0.5 (a wins),
   * else a, until one class is left. Returns that class, or -1 if the matrix is not all-pairs.
   */
  public int oldgetDDAGDecision(double[] dprobabilities)
  {
    if (!m_oisAllPairs)
      return -1;
    int K = getNumberOfClasses();
    int nfirst = 0, nlast = K - 1;
    while (nfirst < nlast)
    {
      int j = nfirst * K - nfirst * (nfirst + 1) / 2 + (nlast - nfirst - 1);
      if (dprobabilities[j] > 0.5)
        nlast--;
      else
        nfirst++;
    }
    return nfirst;
  }

  /** K rows (classes) by B columns (binary classifiers). */
  public String toString()
  {
    StringBuffer stringBuffer = new StringBuffer();
    for (int c = 0; c < getNumberOfClasses(); c++)
    {
      for (int j = 0; j < m_nmatrix.length; j++)
      {
        if (j > 0)
          stringBuffer.append(" ");
        stringBuffer.append(m_nmatrix[j][c]);
      }
      stringBuffer.append("\n");
    }
    return stringBuffer.toString();
  }

  /** Prints B rows (binary classifiers) by K columns (classes), starting with a new line. */
  public void printTranspose()
  {
    StringBuffer stringBuffer = new StringBuffer();
    for (int j = 0; j < m_nmatrix.length; j++)
    {
      stringBuffer.append("\n");
      for (int c = 0; c < m_nmatrix[j].length; c++)
      {
        if (c > 0)
          stringBuffer.append(" ");
        stringBuffer.append(m_nmatrix[j][c]);
      }
    }
    System.out.println(stringBuffer.toString());
  }
}
