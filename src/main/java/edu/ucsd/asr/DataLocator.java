package edu.ucsd.asr;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Locates labelled segments in one audio (or feature) file: the file name, a list of segments,
 * each with a label and its first and last sample, and an optional comment. One locator is one
 * line of a data locators (DTL) file:
 * <pre>
 * fileName label1 begin1 end1 label2 begin2 end2 ... [# comment]
 * </pre>
 * The comment starts at a token that is exactly "#" (labels such as "h#" are not comments) and
 * runs to the end of the line.
 */
public class DataLocator {

  public static final String m_COMMENT_MARKER = "#";

  private String m_fileName;
  private String[] m_labels;
  private int[][] m_nendpoints;
  private String m_comments;

  public DataLocator(String fileName, String[] labels, int[][] nendpoints, String comments) {
    if (labels.length != nendpoints.length) {
      End.throwError("DataLocator of " + fileName + ": " + labels.length + " labels but " +
                     nendpoints.length + " pairs of endpoints");
    }
    m_fileName = fileName;
    m_labels = labels;
    m_nendpoints = nendpoints;
    m_comments = comments;
  }

  public DataLocator(String fileName, String[] labels, int[][] nendpoints) {
    this(fileName, labels, nendpoints, null);
  }

  /** Parses one line of a DTL file. */
  public DataLocator(String line) {
    String comments = null;
    int ncomment = findCommentMarker(line);
    if (ncomment >= 0) {
      comments = line.substring(ncomment + 1).trim();
      line = line.substring(0, ncomment);
    }
    StringTokenizer stringTokenizer = new StringTokenizer(line);
    if (!stringTokenizer.hasMoreTokens()) {
      End.throwError("Empty data locator");
    }
    String fileName = stringTokenizer.nextToken();
    if (stringTokenizer.countTokens() % 3 != 0) {
      End.throwError("Data locator of " + fileName + " is not made of label, begin and end triples");
    }
    int nsegments = stringTokenizer.countTokens() / 3;
    String[] labels = new String[nsegments];
    int[][] nendpoints = new int[nsegments][2];
    for (int i = 0; i < nsegments; i++) {
      labels[i] = stringTokenizer.nextToken();
      try {
        nendpoints[i][0] = Integer.parseInt(stringTokenizer.nextToken());
        nendpoints[i][1] = Integer.parseInt(stringTokenizer.nextToken());
      } catch (NumberFormatException e) {
        End.throwError("Endpoints of segment " + labels[i] + " of " + fileName +
                       " are not integers");
      }
    }
    m_fileName = fileName;
    m_labels = labels;
    m_nendpoints = nendpoints;
    m_comments = comments;
  }

  /** Index of the first whitespace-delimited "#" token, or -1. */
  private static int findCommentMarker(String line) {
    for (int i = 0; i < line.length(); i++) {
      if (line.charAt(i) == '#' &&
          (i == 0 || Character.isWhitespace(line.charAt(i - 1))) &&
          (i == line.length() - 1 || Character.isWhitespace(line.charAt(i + 1)))) {
        return i;
      }
    }
    return -1;
  }

  public String getFileName() {
    return m_fileName;
  }

  public int getNumberOfSegments() {
    return m_labels.length;
  }

  public String[] getAllLabels() {
    return m_labels;
  }

  /** [segment]{begin, end} in samples. */
  public int[][] getAllEndpoints() {
    return m_nendpoints;
  }

  public String getLabelFromGivenSegment(int nsegment) {
    return m_labels[nsegment];
  }

  public int[] getEndpointsFromGivenSegment(int nsegment) {
    return m_nendpoints[nsegment];
  }

  /** The comment of this locator, null if none. */
  public String getComments() {
    return m_comments;
  }

  /** The locator as one DTL line. */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer(m_fileName);
    for (int i = 0; i < m_labels.length; i++) {
      stringBuffer.append(' ').append(m_labels[i]).append(' ').append(m_nendpoints[i][0])
          .append(' ').append(m_nendpoints[i][1]);
    }
    if (m_comments != null) {
      stringBuffer.append(' ').append(m_COMMENT_MARKER).append(' ').append(m_comments);
    }
    return stringBuffer.toString();
  }
}
