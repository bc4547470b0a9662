package edu.ucsd.asr;

import java.util.Arrays;

/**
 * Formats the text header of a file (read back by FileWithHeaderReader).
 */
public class FileWithHeaderWriter {

  public FileWithHeaderWriter() {
  }

  /**
   * The header text: one line "key = value" per property (sorted by key), then the line
   * END_OF_HEADER. When the text is shorter than nminimumNumberOfBytes, a comment line of blanks
   * is inserted before END_OF_HEADER so that the header takes exactly that many bytes (one byte
   * per character).
   */
  public static String formatHeader(HeaderProperties headerProperties,
                                    int nminimumNumberOfBytes) {
    Object[] keys = headerProperties.keySet().toArray();
    String[] sortedKeys = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      sortedKeys[i] = String.valueOf(keys[i]);
    }
    Arrays.sort(sortedKeys);
    StringBuffer header = new StringBuffer();
    for (int i = 0; i < sortedKeys.length; i++) {
      header.append(sortedKeys[i]).append(" = ")
          .append(headerProperties.getProperty(sortedKeys[i])).append('\n');
    }
    String end = FileWithHeaderReader.END_OF_HEADER + "\n";
    // a padding line is "#", the blanks and "\n"
    int npadding = nminimumNumberOfBytes - header.length() - end.length();
    if (npadding >= 2) {
      header.append('#');
      for (int i = 0; i < npadding - 2; i++) {
        header.append(' ');
      }
      header.append('\n');
    }
    header.append(end);
    return header.toString();
  }
}
