package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a file that starts with a text header, lines "key = value" (ended by "\n" or "\r\n")
 * closed by a line END_OF_HEADER, and gives the data after that line as a stream. Blank lines and
 * lines starting with '#' in the header are skipped.
 */
public class FileWithHeaderReader {

  public static final String END_OF_HEADER = "END_OF_HEADER";

  private HeaderProperties m_headerProperties;
  private DataInputStream m_dataInputStream;
  private boolean m_ofileOpened;
  private boolean m_oendOfHeaderFound;

  public FileWithHeaderReader(String fileName) {
    try {
      m_dataInputStream = new DataInputStream(
          new BufferedInputStream(new FileInputStream(fileName)));
    } catch (IOException e) {
      Print.error("Could not open " + fileName);
      return;
    }
    m_ofileOpened = true;
    m_headerProperties = new HeaderProperties();
    try {
      String line;
      while ((line = readLine()) != null) {
        String trimmed = line.trim();
        if (trimmed.equals(END_OF_HEADER)) {
          m_oendOfHeaderFound = true;
          break;
        }
        int nequal = trimmed.indexOf('=');
        if (trimmed.length() == 0 || trimmed.startsWith("#") || nequal < 0) {
          continue;
        }
        m_headerProperties.setProperty(trimmed.substring(0, nequal).trim(),
                                       trimmed.substring(nequal + 1).trim());
      }
    } catch (IOException e) {
      Print.error("Error reading the header of " + fileName + ": " + e.getMessage());
    }
  }

  /** Reads one line byte by byte, so the stream stays right after it; null at end of file. */
  private String readLine() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int b = m_dataInputStream.read();
    if (b == -1) {
      return null;
    }
    while (b != -1 && b != '\n') {
      bytes.write(b);
      b = m_dataInputStream.read();
    }
    String line = bytes.toString("ISO-8859-1");
    if (line.endsWith("\r")) {
      line = line.substring(0, line.length() - 1);
    }
    return line;
  }

  /** The header properties of the given file (null if it cannot be opened). */
  public static HeaderProperties getHeaderProperties(String fileName) {
    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(fileName);
    fileWithHeaderReader.closeFile();
    return fileWithHeaderReader.getHeaderProperties();
  }

  public boolean wasFileOpenedSuccessfully() {
    return m_ofileOpened;
  }

  public boolean wasEndOfHeaderIdentifierFound() {
    return m_oendOfHeaderFound;
  }

  public HeaderProperties getHeaderProperties() {
    return m_headerProperties;
  }

  /** The data that follows the END_OF_HEADER line. */
  public DataInputStream getDataWithoutHeader() {
    return m_dataInputStream;
  }

  public void closeFile() {
    if (m_dataInputStream != null) {
      try {
        m_dataInputStream.close();
      } catch (IOException e) {
      }
    }
  }
}
