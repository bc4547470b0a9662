package edu.ucsd.asr;

import java.io.BufferedWriter;

/**
 * Statistics of classification results.
 */
public class ClassificationStatisticsCalculator {

  /**
   * Writes a confusion matrix as a CMF text file: a first line with the title and the labels,
   * then one line per row, its label followed by its values:
   * <pre>
   * title l1 l2 ... lK
   * l1 v11 v12 ... v1K
   * ...
   * </pre>
   */
  public static void writeConfusionMatrixAsTextFile(String fileName, int[][] nconfusionMatrix,
                                                    String[] labels, String title) {
    if (nconfusionMatrix.length != labels.length) {
      End.throwError("Confusion matrix has " + nconfusionMatrix.length + " rows but there are " +
                     labels.length + " labels");
    }
    BufferedWriter bufferedWriter = IO.openBufferedWriter(fileName);
    StringBuffer stringBuffer = new StringBuffer(title);
    for (int i = 0; i < labels.length; i++) {
      stringBuffer.append(' ').append(labels[i]);
    }
    IO.writeLineToWriter(bufferedWriter, stringBuffer.toString());
    for (int i = 0; i < nconfusionMatrix.length; i++) {
      stringBuffer = new StringBuffer(labels[i]);
      for (int j = 0; j < nconfusionMatrix[i].length; j++) {
        stringBuffer.append(' ').append(nconfusionMatrix[i][j]);
      }
      IO.writeLineToWriter(bufferedWriter, stringBuffer.toString());
    }
    IO.closeBufferedWriter(bufferedWriter);
  }
}
