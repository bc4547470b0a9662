package edu.ucsd.asr;

import java.util.StringTokenizer;

/**
 * A confusion matrix read from a CMF text file (see
 * ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile): first line the title and
 * the K labels, then K lines, each a label and the counts of that true class recognized as each
 * of the K labels.
 */
public class ConfusionMatrix {

  private String m_title;
  private String[] m_labels;
  private double[][] m_dcounts;

  public ConfusionMatrix(String cmfFileName) {
    String[] lines = IO.readArrayOfStringsFromFile(cmfFileName);
    if (lines == null) {
      End.throwError("Could not read " + cmfFileName);
    }
    int nfirst = 0;
    while (nfirst < lines.length && lines[nfirst].trim().length() == 0) {
      nfirst++;
    }
    if (nfirst == lines.length) {
      End.throwError(cmfFileName + " is empty");
    }
    StringTokenizer stringTokenizer = new StringTokenizer(lines[nfirst]);
    m_title = stringTokenizer.nextToken();
    int nlabels = stringTokenizer.countTokens();
    m_labels = new String[nlabels];
    for (int i = 0; i < nlabels; i++) {
      m_labels[i] = stringTokenizer.nextToken();
    }
    m_dcounts = new double[nlabels][nlabels];
    int nrow = 0;
    for (int i = nfirst + 1; i < lines.length; i++) {
      stringTokenizer = new StringTokenizer(lines[i]);
      if (!stringTokenizer.hasMoreTokens()) {
        continue;
      }
      if (nrow == nlabels || stringTokenizer.countTokens() != nlabels + 1) {
        End.throwError(cmfFileName + ": line " + (i + 1) + " does not fit a " + nlabels + " x " +
                       nlabels + " confusion matrix");
      }
      stringTokenizer.nextToken();
      for (int j = 0; j < nlabels; j++) {
        try {
          m_dcounts[nrow][j] = Double.parseDouble(stringTokenizer.nextToken());
        } catch (NumberFormatException e) {
          End.throwError(cmfFileName + ": line " + (i + 1) + " has a value that is not a number");
        }
      }
      nrow++;
    }
    if (nrow != nlabels) {
      End.throwError(cmfFileName + " has " + nrow + " rows for " + nlabels + " labels");
    }
  }

  /** The labels separated by a blank. */
  public String getLabels() {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < m_labels.length; i++) {
      stringBuffer.append(i == 0 ? "" : " ").append(m_labels[i]);
    }
    return stringBuffer.toString();
  }

  /** Error rate in percent over all examples (0 if there are none). */
  public double getErrorRate() {
    double dtotal = 0, dcorrect = 0;
    for (int i = 0; i < m_dcounts.length; i++) {
      for (int j = 0; j < m_dcounts.length; j++) {
        dtotal += m_dcounts[i][j];
      }
      dcorrect += m_dcounts[i][i];
    }
    return dtotal == 0 ? 0 : 100.0 * (dtotal - dcorrect) / dtotal;
  }

  /** Error rate in percent of the examples of the given true class (0 if there are none). */
  public double getErrorRate(int nlabel) {
    double dtotal = 0;
    for (int j = 0; j < m_dcounts.length; j++) {
      dtotal += m_dcounts[nlabel][j];
    }
    return dtotal == 0 ? 0 : 100.0 * (dtotal - m_dcounts[nlabel][nlabel]) / dtotal;
  }

  /** The error rate then the error rate of each label, in percent, separated by a blank. */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer(IO.format(getErrorRate()));
    for (int i = 0; i < m_labels.length; i++) {
      stringBuffer.append(' ').append(IO.format(getErrorRate(i)));
    }
    return stringBuffer.toString();
  }
}
