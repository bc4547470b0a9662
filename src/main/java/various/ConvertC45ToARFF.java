/*
 * Prints ARFF text to standard output from C4.5-style files. Given a names file and a data file,
 * it builds the attribute header from the names file, puts the class attribute last, and then
 * prints the data lines trimmed and comma-joined. Given one data file, it reads space-separated
 * lines, drops the first token and moves the second token, the label, to the end. The spectrometer
 * helpers use the same reading and formatting methods on fixed file names.
 */
package various;

import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConvertC45ToARFF {

  public static void main(String[] args) {

    // The spectrometer records are printed first, and System.exit then ends the run.
    makeLRSpectrometer();
    System.exit(1);

    if (args.length != 2 && args.length != 1) {
      System.out.println("Usage: <header> <data>");
      System.out.println("Example: adult.names adult.data");
      System.out.println("or: <data>");
      System.out.println("Example: adult.data");
      System.exit(1);
    }

    String header = null;
    String data = null;
    if (args.length == 2) {
      header = args[0];
      data = args[1];
    }
    else {
      data = args[0];
    }

    String[] lines = (String[]) null;
    int nnumberOfAttributes = 0;
    if (args.length == 2) {

      lines = readArrayOfStringsFromFile(header);
      boolean ogotClass = false;
      String classLine = null;
      System.out.println("@relation '" + header + "_" + data + "'" + "\n");
      // The first line that is neither a comment nor blank lists the class values; it is held in
      // classLine and printed after all attributes, so the class becomes the last ARFF attribute,
      // matching C4.5 data rows.
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i].trim();
        // Lines starting with "|" are comments in C4.5 names files.
        if (line.startsWith("|") || line.equals("")) {
          continue;
        }

        if (!ogotClass) {
          classLine = toWekaFormat("class", nominalValues(line));
          ogotClass = true;
          nnumberOfAttributes++;
          continue;
        }

        // data is delimited by colons
        StringTokenizer stringTokenizer = new StringTokenizer(line, ":");
        // A line without exactly one colon is reported and skipped without being counted, so the
        // data-line check below will then report mismatches.
        if (stringTokenizer.countTokens() != 2) {
          System.err.println("Error parsing line:\n" + line);
          continue;
        }
        String attributeName = stringTokenizer.nextToken();
        String values = stringTokenizer.nextToken();
        // "age: continuous." becomes "@attribute age numeric", while "color: red, blue." becomes
        // "@attribute color {red,blue}".
        if (values.endsWith("continuous.")) {
          System.out.println("@attribute " + attributeName + " numeric");
          nnumberOfAttributes++;
        }
        else {
          System.out.println(toWekaFormat(attributeName, nominalValues(values)));
          nnumberOfAttributes++;
        }
      }
      System.out.println(classLine + "\n\n" + "@data\n");

    }

    // Each data line is checked against nnumberOfAttributes, which includes the class.
    if (args.length == 2) {
      lines = readArrayOfStringsFromFile(data);
      for (int i = 0; i < lines.length; i++) {
        if (lines[i].trim().startsWith("|")) {
          continue;
        }
        System.out.println(formatDataLine(lines[i], nnumberOfAttributes));
      }
      return;
    }
    lines = readArrayOfStringsFromFile(data);
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].trim().startsWith("|")) {
        continue;
      }
      System.out.println(formatDataLine(lines[i]));
    }

  }

  /**
   * Prints numeric attributes named feature_1 through feature_n; an n of 0 prints nothing.
   */
  private static void printHeader(int n) {
    for (int i = 1; i <= n; i++) {
      System.out.println("@attribute " + "feature_" + i + " numeric");
    }
  }

  /**
   * Same as above, but numbered from nbegin to nend inclusive.
   */
  private static void printHeader(int nbegin, int nend) {
    for (int i = nbegin; i <= nend; i++) {
      System.out.println("@attribute " + "feature_" + i + " numeric");
    }
  }

  /**
   * Splits on commas, trims each field and rejoins them; a count mismatch is only reported, and
   * the line is still returned. StringTokenizer skips empty fields, so "a,,b" counts as 2.
   */
  private static String formatDataLine(String line, int nnumberOfAttributes) {
    StringTokenizer stringTokenizer = new StringTokenizer(line, ",");
    int n = stringTokenizer.countTokens();
    if (n != nnumberOfAttributes) {
      System.err.println("# attributes should be " + nnumberOfAttributes + " but it's " + n
          + " in line " + line);
    }
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < n - 1; i++) {
      stringBuffer.append(stringTokenizer.nextToken().trim() + ",");
    }
    stringBuffer.append(stringTokenizer.nextToken().trim());

    return stringBuffer.toString();

  }

  /**
   * "1 3 0.5 0.7" becomes "0.5,0.7,3"; a line with fewer than two tokens makes nextToken throw
   * NoSuchElementException.
   */
  private static String formatDataLine(String line) {
    StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
    int n = stringTokenizer.countTokens();
    StringBuffer stringBuffer = new StringBuffer();
    String classString = stringTokenizer.nextToken(); // get rid of the time
    classString = stringTokenizer.nextToken(); // this is the class label
    for (int i = 2; i < n; i++) {
      stringBuffer.append(stringTokenizer.nextToken().trim() + ",");
    }
    stringBuffer.append(classString.trim());

    return stringBuffer.toString();

  }

  /**
   * Trims the value and removes its last character, turning the final "blue." into "blue".
   */
  private static String takeDot(String last) {
    last = last.trim();
    last = last.substring(0, last.length() - 1); // cut last dot
    return last;
  }

  /**
   * Every value except the last is trimmed; the last also loses its closing dot through takeDot.
   */
  private static String toWekaFormat(String attributeName, String[] nominalValues) {
    String out = "@attribute " + attributeName + " {";
    for (int i = 0; i < nominalValues.length - 1; i++) {
      out += nominalValues[i].trim() + ",";
    }
    out += takeDot(nominalValues[nominalValues.length - 1]) + "}";
    return out;
  }

  /**
   * Fewer than two comma-separated values are only reported; the tokens are returned untrimmed.
   */
  private static String[] nominalValues(String line) {
    StringTokenizer stringTokenizer = new StringTokenizer(line, ",");
    int n = stringTokenizer.countTokens();
    if (n < 2) {
      System.err.println("Problem parsing line:\n" + line);
    }
    String[] out = new String[n];
    for (int i = 0; i < n; i++) {
      out[i] = stringTokenizer.nextToken();
    }
    return out;
  }

  /**
   * Returns null when the file yields no non-blank lines, which includes a read failure, because
   * the reader then returns an empty vector.
   */
  public static String[] readArrayOfStringsFromFile(String fileName) {
    Vector v = readVectorOfStringsFromFile(fileName);
    if (v.size() < 1) {
      return null;
    }
    String[] out = new String[v.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = (String) v.elementAt(i);
    }

    return out;
  }

  /**
   * Lines that are blank or only whitespace are dropped; on an IOException the trace is printed
   * and the lines read so far are returned.
   */
  public static Vector readVectorOfStringsFromFile(String filename) {
    if (filename == null) {
      System.err.println("Passed a string that is null !");
    }
    Vector vectorOfStrings = new Vector();
    try {
      BufferedReader bufferedReader = new BufferedReader(new FileReader(filename));
      String s = null;
      while ((s = bufferedReader.readLine()) != null) {
        if (!s.trim().equals("")) {
          // add only if it is not blank
          vectorOfStrings.addElement(s);
        }
      }
      bufferedReader.close();
    }
    catch (IOException e) {
      e.printStackTrace();
      System.err.println("Problem reading file " + filename);
    }
    return vectorOfStrings;
  }

  /**
   * A record runs from a line starting with "(" to the next line ending with ")"; the pieces are
   * joined with spaces, the brackets are removed, and the result goes through formatDataLine, so
   * "(a 3 0.1" followed by "0.2)" prints "0.1,0.2,3". The inner loop moves the shared index i
   * forward, so scanning resumes after the closing line.
   */
  private static void makeLRSpectrometer() {
    // see spectrometer.arff
    String file = "lrs.data";
    String[] lines = readArrayOfStringsFromFile(file);
    int i = 0;
    for (i = 0; i < lines.length; i++) {
      String t = lines[i].trim();
      String line = "";
      if (t.startsWith("(")) {
        line = t.substring(1, t.length());
        for (i = i + 1; !lines[i].trim().endsWith(")"); i++) {
          line += " " + lines[i].trim();
        }
        t = lines[i].trim();
        line += " " + t.substring(0, t.length() - 1);
        System.out.println(formatDataLine(line));
      }
      else {
        continue;
      }
    }
  }

  /**
   * Collects the second comma field of each data line in spectrometer.arff, skipping blank and "@"
   * lines, and prints the distinct labels comma-separated in the order they first appear.
   */
  private static void detectLRSpectrometerHeader() {
    // see spectrometer.arff
    String file = "spectrometer.arff";
    String[] lines = readArrayOfStringsFromFile(file);
    TableOfLabels tableOfLabels = null;
    for (int i = 0; i < lines.length; i++) {
      String t = lines[i].trim();
      if (t.equals("") || t.startsWith("@")) {
        continue;
      }
      StringTokenizer stringTokenizer = new StringTokenizer(t, ",");
      stringTokenizer.nextToken(); // get rid of number
      String token = stringTokenizer.nextToken(); // first label
      // The first label creates the table, and later labels are added only if they are not already
      // in it, so duplicates appear once.
      if (tableOfLabels == null) {
        tableOfLabels = new TableOfLabels(token, true);
      }
      else {
        if (!tableOfLabels.isLabelInTable(token)) {
          tableOfLabels.addNewEntryToEndOfTable(token);
        }
      }
    }

    String[] x = tableOfLabels.getAllFirstLabels();
    System.out.print(x[0]);
    for (int i = 1; i < x.length; i++) {
      System.out.print("," + x[i]);
    }

  }

}
