package edu.ucsd.asr;

/**
 * HMMs whose state distributions are the binary classifiers of a code
 * matrix (one column per classifier, e.g. stateEncodingMatrix.txt of
 * run.MarginPerFeature). The model of classifier k is the k-th emitting
 * state of the HMM set, counting the states of the HMMs in table order.
 */
public class SetOfMatrixEncodedHMMs
{
  private final SetOfPlainContinuousHMMs m_setOfHMMs;
  private final float[][] m_fcodeMatrix;

  /**
   * @param hmmFileName        an HMM file (hmms.zip)
   * @param codeMatrixFileName text file, one row per class, one column per classifier
   */
  public SetOfMatrixEncodedHMMs(String hmmFileName, String codeMatrixFileName)
  {
    m_setOfHMMs = new SetOfPlainContinuousHMMs(hmmFileName);
    m_fcodeMatrix = IO.readTextFiletoFloatMatrix(codeMatrixFileName);
    if (m_fcodeMatrix == null || m_fcodeMatrix.length == 0)
      End.throwError("Could not read code matrix " + codeMatrixFileName);
    int nstates = 0;
    ContinuousHMM[] hmms = m_setOfHMMs.getHMMs();
    for (int i = 0; i < hmms.length; i++)
      nstates += hmms[i].getNumberOfEmittingStates();
    if (getNumberOfClassifiers() > nstates)
      End.throwError(codeMatrixFileName + " has " + getNumberOfClassifiers() +
        " classifiers but " + hmmFileName + " only " + nstates + " states");
  }

  public int getNumberOfClassifiers()
  {
    return m_fcodeMatrix[0].length;
  }

  /** [class][classifier] */
  public float[][] getCodeMatrix()
  {
    return m_fcodeMatrix;
  }

  public SetOfPlainContinuousHMMs getSetOfHMMs()
  {
    return m_setOfHMMs;
  }

  /** {HMM index, 0-based emitting state (mixture) index} of classifier k. */
  public int[] convertClassifierIndexToHMMState(int nclassifier)
  {
    if (nclassifier < 0 || nclassifier >= getNumberOfClassifiers())
      End.throwError("Invalid classifier index " + nclassifier + ": there are " +
        getNumberOfClassifiers());
    ContinuousHMM[] hmms = m_setOfHMMs.getHMMs();
    int k = nclassifier;
    for (int i = 0; i < hmms.length; i++)
    {
      int n = hmms[i].getNumberOfEmittingStates();
      if (k < n)
        return new int[] {i, k};
      k -= n;
    }
    End.throwError("Invalid classifier index " + nclassifier);
    return null;
  }

  public ContinuousHMM getGivenHMMReference(int nhmm)
  {
    return m_setOfHMMs.getHMMs()[nhmm];
  }
}
