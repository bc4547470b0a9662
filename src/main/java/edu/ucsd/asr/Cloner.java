package edu.ucsd.asr;

/**
 * Copies of arrays.
 */
public class Cloner {

  public static double[] clone(double[] x) {
    return (x == null) ? null : x.clone();
  }

  public static float[] clone(float[] x) {
    return (x == null) ? null : x.clone();
  }

  /** Copy of a matrix with each entry cast to int. */
  public static int[][] cloneAsInt(double[][] x) {
    int[][] out = new int[x.length][];
    for (int i = 0; i < x.length; i++) {
      out[i] = new int[x[i].length];
      for (int j = 0; j < x[i].length; j++) {
        out[i][j] = (int) x[i][j];
      }
    }
    return out;
  }
}
