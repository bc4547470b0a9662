package edu.ucsd.asr;

/**
 * Hidden Markov model with the HTK layout of states: state 0 is a
 * non-emitting entry state, states 1..N emit, and state N+1 is a
 * non-emitting exit state. The transition matrix is (N+2) x (N+2).
 */
public abstract class HMM
{
  /** Natural log of zero probability, as a finite number. */
  public static final float m_fLOG_DOMAIN_ZERO = -1e10f;

  /** Shape of the transition matrix. */
  public static class Topology extends SuperType
  {
    public static final Topology LEFTRIGHT_NO_SKIPS = new Topology("LEFTRIGHT_NO_SKIPS");
    /** Any other transition matrix. */
    public static final Topology GENERIC = new Topology("GENERIC");

    private static final Topology[] m_types = {LEFTRIGHT_NO_SKIPS, GENERIC};

    protected Topology(String strName)
    {
      m_strName = strName;
    }

    /** The topology with this name; GENERIC when unknown. */
    public static Topology getType(String strName)
    {
      for (int i = 0; i < m_types.length; i++)
        if (m_types[i].m_strName.equals(strName))
          return m_types[i];
      return GENERIC;
    }

    /** LEFTRIGHT_NO_SKIPS if the matrix only has self-loops and next-state moves. */
    public static Topology getTopologyOfMatrix(float[][] ftransitionMatrix)
    {
      for (int i = 0; i < ftransitionMatrix.length - 1; i++)
        for (int j = 0; j < ftransitionMatrix[i].length; j++)
          if (ftransitionMatrix[i][j] != 0 && j != i + 1 && !(j == i && i > 0))
            return GENERIC;
      return LEFTRIGHT_NO_SKIPS;
    }
  }

  protected float[][] m_ftransitionMatrix;
  protected float[][] m_flogTransitionMatrix;
  protected Topology m_topology;

  protected HMM(float[][] ftransitionMatrix, Topology topology)
  {
    setTransitionMatrix(ftransitionMatrix);
    m_topology = topology;
  }

  protected void setTransitionMatrix(float[][] ftransitionMatrix)
  {
    int n = ftransitionMatrix.length;
    m_ftransitionMatrix = new float[n][];
    m_flogTransitionMatrix = new float[n][n];
    for (int i = 0; i < n; i++)
    {
      if (ftransitionMatrix[i].length != n)
        throw new IllegalArgumentException("Transition matrix must be square");
      m_ftransitionMatrix[i] = ftransitionMatrix[i].clone();
      for (int j = 0; j < n; j++)
        m_flogTransitionMatrix[i][j] = calculateLog(ftransitionMatrix[i][j]);
    }
  }

  /** Natural log, with m_fLOG_DOMAIN_ZERO for 0. */
  public static float calculateLog(double d)
  {
    if (d <= 0)
      return m_fLOG_DOMAIN_ZERO;
    float f = (float) Math.log(d);
    return (f < m_fLOG_DOMAIN_ZERO) ? m_fLOG_DOMAIN_ZERO : f;
  }

  /** The transition probabilities, (N+2) x (N+2). */
  public float[][] getTransitionMatrix()
  {
    return m_ftransitionMatrix;
  }

  /** Natural logs of the transition probabilities. */
  public float[][] getLogTransitionMatrix()
  {
    return m_flogTransitionMatrix;
  }

  /** Number of states including the entry and exit states. */
  public int getNumberOfStates()
  {
    return m_ftransitionMatrix.length;
  }

  public int getNumberOfEmittingStates()
  {
    return m_ftransitionMatrix.length - 2;
  }

  public Topology getTopology()
  {
    return m_topology;
  }

  /** Rows 0..N sum to 1 and the exit row sums to 0 or 1. */
  public boolean isTransitionMatrixOk()
  {
    int n = m_ftransitionMatrix.length;
    for (int i = 0; i < n; i++)
    {
      double dsum = 0;
      for (int j = 0; j < n; j++)
      {
        if (m_ftransitionMatrix[i][j] < 0 || Float.isNaN(m_ftransitionMatrix[i][j]))
          return false;
        dsum += m_ftransitionMatrix[i][j];
      }
      boolean ook = Math.abs(dsum - 1.0) < 1e-3 || (i == n - 1 && dsum == 0);
      if (!ook)
        return false;
    }
    return true;
  }
}
