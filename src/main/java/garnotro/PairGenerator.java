package garnotro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Reads the records of a configuration file and splits each into
 * key/value pairs. Records end with the end-of-line symbol (a final record
 * may lack it). A key is one of the keywords followed by '=', at the start
 * of the record or after white space; its value is the text up to the next
 * key, trimmed. So in
 * <pre>
 * NAME=outputDirectory TYPE=PathString VALUE=/tmp/my results DESCRIPTION=Where results go
 * </pre>
 * VALUE is "/tmp/my results". Text before the first key is ignored.
 *
 * <p>Use: <code>while (getNextLine() != null) { while ((pair =
 * getNextKeyValuePair()) != null) ... }</code>.
 */
public class PairGenerator {

  private BufferedReader reader;
  private String EOLsymbol;
  private Pattern keyPattern;
  private Vector pairs = new Vector();
  private int nextPair;

  public PairGenerator(Reader fileReader, String EOLsymbol, String[] keywords) {
    reader = new BufferedReader(fileReader);
    this.EOLsymbol = EOLsymbol;
    StringBuffer alternatives = new StringBuffer();
    for (int i = 0; i < keywords.length; i++) {
      if (i > 0) {
        alternatives.append('|');
      }
      alternatives.append(Pattern.quote(keywords[i]));
    }
    keyPattern = Pattern.compile("(?:^|(?<=\\s))(" + alternatives + ")\\s*=");
  }

  /**
   * Reads the next record and makes its pairs the current ones.
   *
   * @return the record as read, without the end-of-line symbol (and a
   *         trailing carriage return), or null at the end of the file
   */
  public String getNextLine() {
    pairs.setSize(0);
    nextPair = 0;
    StringBuffer record = new StringBuffer();
    boolean endOfFile = false;
    try {
      while (!endsWithEOLsymbol(record)) {
        int c = reader.read();
        if (c < 0) {
          endOfFile = true;
          break;
        }
        record.append((char) c);
      }
    }
    catch (IOException e) {
      System.err.println("Error reading configuration file: " + e.getMessage());
      endOfFile = true;
    }
    if (endOfFile && (record.length() == 0)) {
      return null;
    }
    String line = record.toString();
    if (!endOfFile) {
      line = line.substring(0, line.length() - EOLsymbol.length());
    }
    if (line.endsWith("\r")) {
      line = line.substring(0, line.length() - 1);
    }
    split(line);
    return line;
  }

  private boolean endsWithEOLsymbol(StringBuffer record) {
    int start = record.length() - EOLsymbol.length();
    return (start >= 0) && record.substring(start).equals(EOLsymbol);
  }

  private void split(String line) {
    Matcher matcher = keyPattern.matcher(line);
    String key = null;
    int valueStart = 0;
    while (matcher.find()) {
      if (key != null) {
        pairs.addElement(new KeyValuePair(key, line.substring(valueStart, matcher.start()).trim()));
      }
      key = matcher.group(1);
      valueStart = matcher.end();
    }
    if (key != null) {
      pairs.addElement(new KeyValuePair(key, line.substring(valueStart).trim()));
    }
  }

  /** The next pair of the current record, or null when there are no more. */
  public KeyValuePair getNextKeyValuePair() {
    if (nextPair < pairs.size()) {
      return (KeyValuePair) pairs.elementAt(nextPair++);
    }
    return null;
  }

  public void close() {
    try {
      reader.close();
    }
    catch (IOException e) {
      ;
    }
  }
}
