package edu.ucsd.asr;

/**
 * Operations on matrices stored as arrays of rows.
 */
public class Matrix {

  public static double[][] transpose(double[][] x) {
    int nrows = x.length;
    int ncolumns = (nrows == 0) ? 0 : x[0].length;
    double[][] out = new double[ncolumns][nrows];
    for (int i = 0; i < nrows; i++) {
      for (int j = 0; j < ncolumns; j++) {
        out[j][i] = x[i][j];
      }
    }
    return out;
  }

  public static int[][] transpose(int[][] x) {
    int nrows = x.length;
    int ncolumns = (nrows == 0) ? 0 : x[0].length;
    int[][] out = new int[ncolumns][nrows];
    for (int i = 0; i < nrows; i++) {
      for (int j = 0; j < ncolumns; j++) {
        out[j][i] = x[i][j];
      }
    }
    return out;
  }

  /** a - b, entry by entry. */
  public static float[][] subtract(float[][] a, float[][] b) {
    float[][] out = new float[a.length][];
    for (int i = 0; i < a.length; i++) {
      out[i] = new float[a[i].length];
      for (int j = 0; j < a[i].length; j++) {
        out[i][j] = a[i][j] - b[i][j];
      }
    }
    return out;
  }

  public static double getMinimumValue(double[][] x) {
    double dmin = Double.POSITIVE_INFINITY;
    for (int i = 0; i < x.length; i++) {
      for (int j = 0; j < x[i].length; j++) {
        if (x[i][j] < dmin) {
          dmin = x[i][j];
        }
      }
    }
    return dmin;
  }

  /**
   * Reshapes a vector, row after row, into a matrix with the given number of columns. Samples
   * left over after the last complete row are dropped.
   */
  public static float[][] resize(float[] x, int ncolumns) {
    int nrows = x.length / ncolumns;
    float[][] out = new float[nrows][ncolumns];
    for (int i = 0; i < nrows; i++) {
      System.arraycopy(x, i * ncolumns, out[i], 0, ncolumns);
    }
    return out;
  }
}
