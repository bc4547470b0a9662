/*
 * Reads a DTL file one locator at a time through a one-line lookahead. The constructor checks that
 * the header is closed and has the supported type, then reads ahead to the first non-blank line.
 * isThereDataToRead tests that line, and getNextDataLocator parses it and reads ahead again.
 * Callers loop while isThereDataToRead, then call finalizeDataReading.
 */
package edu.ucsd.asr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the data locators of a DTL file one by one. The file starts with a header holding
 * "DataLocator.Type = LABELS_AND_ENDPOINTS" closed by END_OF_HEADER, then one DataLocator per
 * line (blank lines are skipped).
 */
public class DatabaseManager {

  public static final String m_TYPE_KEY = "DataLocator.Type";
  public static final String m_LABELS_AND_ENDPOINTS = "LABELS_AND_ENDPOINTS";

  private String m_fileName;
  private FileWithHeaderReader m_fileWithHeaderReader;
  private BufferedReader m_bufferedReader;
  private String m_nextLine;

  public DatabaseManager(String dataLocatorsFileName) {
    m_fileName = dataLocatorsFileName;
    m_fileWithHeaderReader = new FileWithHeaderReader(dataLocatorsFileName);
    if (!m_fileWithHeaderReader.wasFileOpenedSuccessfully()) {
      End.throwError("Could not open data locators file " + dataLocatorsFileName);
    }
    // The file is closed before End.throwError because that call ends the program.
    if (!m_fileWithHeaderReader.wasEndOfHeaderIdentifierFound()) {
      m_fileWithHeaderReader.closeFile();
      End.throwError(dataLocatorsFileName + " has no " + FileWithHeaderReader.END_OF_HEADER);
    }
    String type = m_fileWithHeaderReader.getHeaderProperties().getProperty(m_TYPE_KEY);
    // The constant is the receiver, so a missing property (null) fails this check instead of
    // throwing.
    if (!m_LABELS_AND_ENDPOINTS.equals(type)) {
      m_fileWithHeaderReader.closeFile();
      End.throwError(dataLocatorsFileName + ": " + m_TYPE_KEY + " = " + type +
                     " is not supported, only " + m_LABELS_AND_ENDPOINTS);
    }
    m_bufferedReader = new BufferedReader(new InputStreamReader(
        m_fileWithHeaderReader.getDataWithoutHeader()));
    // Reading ahead here makes isThereDataToRead correct before the first read; a body with no
    // non-blank line leaves m_nextLine null.
    readNextLine();
  }

  private void readNextLine() {
    try {
      // Lines that are empty or only whitespace are skipped; m_nextLine becomes null at end of
      // stream.
      do {
        m_nextLine = m_bufferedReader.readLine();
      } while (m_nextLine != null && m_nextLine.trim().length() == 0);
    } catch (IOException e) {
      End.throwError("Error reading " + m_fileName + ": " + e.getMessage());
    }
  }

  public boolean isThereDataToRead() {
    return m_nextLine != null;
  }

  /** The next locator, null when the file is over. */
  public DataLocator getNextDataLocator() {
    if (m_nextLine == null) {
      return null;
    }
    // The buffered line is parsed before reading ahead; a malformed line ends the program inside
    // DataLocator.
    DataLocator dataLocator = new DataLocator(m_nextLine);
    readNextLine();
    return dataLocator;
  }

  /** Closes the file. */
  public void finalizeDataReading() {
    // With the lookahead cleared, isThereDataToRead is false and getNextDataLocator returns null
    // from now on.
    m_nextLine = null;
    m_fileWithHeaderReader.closeFile();
  }
}
