package edu.ucsd.asr;

import java.util.Random;

/**
 * Draws observation sequences from a known ContinuousHMM.
 */
public class HMMToy
{
  private final ContinuousHMM m_continuousHMM;
  private final Random m_random;

  public HMMToy(ContinuousHMM continuousHMM)
  {
    this(continuousHMM, new Random());
  }

  public HMMToy(ContinuousHMM continuousHMM, Random random)
  {
    m_continuousHMM = continuousHMM;
    m_random = random;
  }

  /**
   * Walks the chain from the entry state, drawing one frame from the mixture
   * of each emitting state visited, until the exit state is reached or
   * nmaximumNumberOfFrames frames were drawn.
   */
  public float[][] getSequence(int nmaximumNumberOfFrames)
  {
    float[][] fA = m_continuousHMM.getTransitionMatrix();
    MixtureOfGaussianPDFs[] mixtures = m_continuousHMM.getMixturesOfGaussianPDFs();
    int nexit = fA.length - 1;
    float[][] fframes = new float[nmaximumNumberOfFrames][];
    int nframes = 0;
    int nstate = nextState(fA[0]);
    while (nstate != nexit && nframes < nmaximumNumberOfFrames)
    {
      fframes[nframes++] = mixtures[nstate - 1].generateSample(m_random);
      nstate = nextState(fA[nstate]);
    }
    float[][] fout = new float[nframes][];
    System.arraycopy(fframes, 0, fout, 0, nframes);
    return fout;
  }

  private int nextState(float[] frow)
  {
    double du = m_random.nextDouble();
    double dcumulative = 0;
    int nlast = 0;
    for (int j = 0; j < frow.length; j++)
    {
      if (frow[j] <= 0)
        continue;
      dcumulative += frow[j];
      nlast = j;
      if (du < dcumulative)
        return j;
    }
    return nlast;
  }
}
