package edu.ucsd.asr;

/**
 * Signal processing functions.
 */
public class DSP {

  /**
   * First difference y[i] = x[i] - x[i-1], taking x[-1] = initialValue, so the output has the
   * length of the input.
   */
  public static float[] firstDifference(float[] x, float initialValue) {
    float[] y = new float[x.length];
    float previous = initialValue;
    for (int i = 0; i < x.length; i++) {
      y[i] = x[i] - previous;
      previous = x[i];
    }
    return y;
  }

  /** See RealTimeDSP.readWaveletFile. */
  public static double[][] readWaveletFile(String coefficientsFileName, String lengthFileName,
                                           int nL) {
    return RealTimeDSP.readWaveletFile(coefficientsFileName, lengthFileName, nL);
  }
}
