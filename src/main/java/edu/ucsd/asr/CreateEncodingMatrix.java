package edu.ucsd.asr;

/**
 * Designs error-correcting output codes from the margins among classes: a class gets one-vs-one
 * binary classifiers against the rivals it is most easily confused with.
 */
public class CreateEncodingMatrix {

  /**
   * The code matrix [class][binary classifier], entries +1, -1 or 0 (class not used by that
   * classifier). dmargins[i][j] is the average margin between class i, when it is the correct
   * one, and rival j (0 if j was never a rival of i). For each class, its nnumberOfRivals rivals
   * of smallest margin (mean of both directions, among the pairs that were rivals) each get a
   * classifier of the class (+1) against that rival (-1), once per pair.
   */
  public static int[][] getEncodingMatrix(double[][] dmargins, int nnumberOfRivals) {
    int nclasses = dmargins.length;
    boolean[][] opairs = new boolean[nclasses][nclasses];
    int nclassifiers = 0;
    for (int i = 0; i < nclasses; i++) {
      boolean[] otaken = new boolean[nclasses];
      for (int k = 0; k < nnumberOfRivals; k++) {
        int nbest = -1;
        double dbest = Double.MAX_VALUE;
        for (int j = 0; j < nclasses; j++) {
          if (j == i || otaken[j] || (dmargins[i][j] == 0 && dmargins[j][i] == 0)) {
            continue;
          }
          double dmargin = dmargins[i][j] == 0 ? dmargins[j][i]
              : dmargins[j][i] == 0 ? dmargins[i][j] : (dmargins[i][j] + dmargins[j][i]) / 2;
          if (dmargin < dbest) {
            dbest = dmargin;
            nbest = j;
          }
        }
        if (nbest < 0) {
          break;
        }
        otaken[nbest] = true;
        if (!opairs[i][nbest] && !opairs[nbest][i]) {
          opairs[i][nbest] = true;
          nclassifiers++;
        }
      }
    }
    int[][] ncode = new int[nclasses][nclassifiers];
    int nclassifier = 0;
    for (int i = 0; i < nclasses; i++) {
      for (int j = 0; j < nclasses; j++) {
        if (opairs[i][j]) {
          ncode[i][nclassifier] = 1;
          ncode[j][nclassifier] = -1;
          nclassifier++;
        }
      }
    }
    return ncode;
  }

  /**
   * A [class][class] matrix whose entry (i, j) is the number of binary classifiers of the code
   * matrix [class][classifier] that separate class i from class j (one at +1, the other at -1).
   */
  public static int[][] convertCodeToConfusionMatrix(int[][] ncode) {
    int nclasses = ncode.length;
    int[][] nseparations = new int[nclasses][nclasses];
    for (int i = 0; i < nclasses; i++) {
      for (int j = 0; j < nclasses; j++) {
        for (int b = 0; b < ncode[i].length; b++) {
          if (ncode[i][b] * ncode[j][b] < 0) {
            nseparations[i][j]++;
          }
        }
      }
    }
    return nseparations;
  }
}
