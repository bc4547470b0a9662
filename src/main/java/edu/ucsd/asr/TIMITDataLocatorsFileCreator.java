package edu.ucsd.asr;

import java.io.BufferedWriter;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Writes a data locators (DTL) file for TIMIT: each audio file gets one DataLocator with the
 * segments of its companion TIMIT transcription (PHN or WRD file, lines "begin end label" in
 * samples). The files are first listed in an initial list, which can be filtered, then copied to
 * the final list that is used.
 */
public class TIMITDataLocatorsFileCreator {

  private Vector m_initialList = new Vector();
  private Vector m_finalList = new Vector();
  private Vector m_dataLocators = new Vector();

  public TIMITDataLocatorsFileCreator() {
  }

  /** The initial list: all files with the extension (case ignored) under the directory. */
  public void getListOfFilesBelowGivenDirectory(String directory, String extension) {
    m_initialList = new DirectoryTree(directory, extension).getFiles();
    Print.dialog(m_initialList.size() + " files with extension " + extension + " under " +
                 directory);
  }

  /** Removes from the initial list the files of the given text type ("sa", "si" or "sx"). */
  public void excludeTextTypeFromInitialList(String textType) {
    Vector kept = new Vector();
    for (int i = 0; i < m_initialList.size(); i++) {
      String file = (String) m_initialList.elementAt(i);
      TIMITPathOrganizer tIMITPathOrganizer = new TIMITPathOrganizer(file);
      if (!tIMITPathOrganizer.isPathOk() ||
          !tIMITPathOrganizer.getTextType().equalsIgnoreCase(textType)) {
        kept.addElement(file);
      }
    }
    m_initialList = kept;
  }

  public void copyInitialToFinalList() {
    m_finalList = (Vector) m_initialList.clone();
  }

  /**
   * Makes one DataLocator per file of the final list, from the transcription file with the given
   * extension ("PHN" or "WRD") beside it. With olowerCaseLabels the labels are put in lower case.
   */
  public void compileTableAndAddAllLabelsAndEndpointsUsingPath(String extension,
                                                               boolean olowerCaseLabels) {
    m_dataLocators = new Vector();
    for (int i = 0; i < m_finalList.size(); i++) {
      String file = (String) m_finalList.elementAt(i);
      String transcriptionFile = findTranscriptionFile(file, extension);
      String[] lines = IO.readArrayOfStringsFromFile(transcriptionFile);
      if (lines == null) {
        End.throwError("Could not read " + transcriptionFile);
      }
      Vector labels = new Vector();
      Vector endpoints = new Vector();
      for (int j = 0; j < lines.length; j++) {
        StringTokenizer stringTokenizer = new StringTokenizer(lines[j]);
        if (!stringTokenizer.hasMoreTokens()) {
          continue;
        }
        if (stringTokenizer.countTokens() != 3) {
          End.throwError(transcriptionFile + ": line " + (j + 1) + " is not 'begin end label'");
        }
        int[] nendpoints = new int[2];
        try {
          nendpoints[0] = Integer.parseInt(stringTokenizer.nextToken());
          nendpoints[1] = Integer.parseInt(stringTokenizer.nextToken());
        } catch (NumberFormatException e) {
          End.throwError(transcriptionFile + ": line " + (j + 1) + " is not 'begin end label'");
        }
        String label = stringTokenizer.nextToken();
        labels.addElement(olowerCaseLabels ? label.toLowerCase() : label);
        endpoints.addElement(nendpoints);
      }
      String[] llabels = new String[labels.size()];
      labels.copyInto(llabels);
      int[][] nendpoints = new int[endpoints.size()][];
      endpoints.copyInto(nendpoints);
      m_dataLocators.addElement(new DataLocator(file, llabels, nendpoints));
    }
  }

  /** The file with the other extension, tried as given, then in lower and upper case. */
  private static String findTranscriptionFile(String file, String extension) {
    String[] extensions = {extension, extension.toLowerCase(), extension.toUpperCase()};
    for (int i = 0; i < extensions.length; i++) {
      String candidate = FileNamesAndDirectories.substituteExtension(file, extensions[i]);
      if (new File(candidate).exists()) {
        return candidate;
      }
    }
    return FileNamesAndDirectories.substituteExtension(file, extension);
  }

  /** Writes the header text (which ends with END_OF_HEADER), then one locator per line. */
  public void writeDataLocatorsFile(String fileName, String header) {
    BufferedWriter bufferedWriter = IO.openBufferedWriter(fileName);
    try {
      bufferedWriter.write(header);
    } catch (java.io.IOException e) {
      End.throwError("Could not write " + fileName);
    }
    for (int i = 0; i < m_dataLocators.size(); i++) {
      IO.writeLineToWriter(bufferedWriter, m_dataLocators.elementAt(i).toString());
    }
    IO.closeBufferedWriter(bufferedWriter);
    Print.dialog("Wrote " + m_dataLocators.size() + " data locators to " + fileName);
  }
}
