package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.IntFunction;

/**
 * Input and output helpers. Binary files are big-endian (as java.io.DataInputStream). A binary
 * matrix file holds int32 number of rows, int32 number of columns, then the float32 values row
 * by row.
 */
public class IO {

  public static final String m_NEW_LINE = System.getProperty("line.separator");

  private static final DecimalFormat m_decimalFormat =
      new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

  static {
    m_decimalFormat.setGroupingUsed(false);
  }

  // ------------------------------------------------------------------ text files

  /** The non-blank lines of a text file, or null if there are none (or it cannot be read). */
  public static String[] readArrayOfStringsFromFile(String fileName) {
    Vector lines = readVectorOfStringsFromFile(fileName);
    if (lines.size() < 1) {
      return null;
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  /**
   * The non-blank lines of a text file. If it cannot be read, the error is reported and the
   * lines read so far (none if it could not be opened) are returned.
   */
  public static Vector readVectorOfStringsFromFile(String fileName) {
    Vector lines = new Vector();
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName))) {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        if (!line.trim().equals("")) {
          lines.addElement(line);
        }
      }
    } catch (IOException e) {
      Print.error("Problem reading file " + fileName + ": " + e.getMessage());
    }
    return lines;
  }

  /** The whole text file, each line ended by m_NEW_LINE; null if it cannot be read. */
  public static String readTextFiletoString(String fileName) {
    Vector lines = readAllLines(fileName);
    if (lines == null) {
      return null;
    }
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      stringBuffer.append((String) lines.elementAt(i)).append(m_NEW_LINE);
    }
    return stringBuffer.toString();
  }

  /** All lines, blank ones included, or null if the file cannot be read. */
  private static Vector readAllLines(String fileName) {
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName))) {
      Vector lines = new Vector();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        lines.addElement(line);
      }
      return lines;
    } catch (IOException e) {
      Print.error("Problem reading file " + fileName + ": " + e.getMessage());
      return null;
    }
  }

  /** One row per non-blank line, the numbers separated by blanks, tabs or commas. */
  public static float[][] readTextFiletoFloatMatrix(String fileName) {
    Vector lines = readAllLines(fileName);
    if (lines == null) {
      End.throwError("Could not read " + fileName);
      return null;
    }
    Vector rows = new Vector();
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      if (line.trim().length() > 0) {
        rows.addElement(parseLineOfFloats(line));
      }
    }
    float[][] out = new float[rows.size()][];
    rows.copyInto(out);
    return out;
  }

  /** All integer numbers of a text file, in order. */
  public static short[] readTextFiletoShortVector(String fileName) {
    double[] x = ReadFiletoDoubleVector(fileName);
    short[] out = new short[x.length];
    for (int i = 0; i < x.length; i++) {
      out[i] = (short) Math.round(x[i]);
    }
    return out;
  }

  /** All numbers of a text file (for example a Matlab ASCII file), in order. */
  public static double[] ReadFiletoDoubleVector(String fileName) {
    Vector lines = readAllLines(fileName);
    if (lines == null) {
      End.throwError("Could not read " + fileName);
      return null;
    }
    Vector numbers = new Vector();
    for (int i = 0; i < lines.size(); i++) {
      StringTokenizer stringTokenizer = new StringTokenizer((String) lines.elementAt(i), " \t,");
      while (stringTokenizer.hasMoreTokens()) {
        numbers.addElement(Double.valueOf(stringTokenizer.nextToken()));
      }
    }
    double[] out = new double[numbers.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = ((Double) numbers.elementAt(i)).doubleValue();
    }
    return out;
  }

  /** The numbers of a line separated by blanks, tabs or commas. */
  public static float[] parseLineOfFloats(String line) {
    StringTokenizer stringTokenizer = new StringTokenizer(line, " \t,");
    float[] out = new float[stringTokenizer.countTokens()];
    for (int i = 0; i < out.length; i++) {
      out[i] = Float.parseFloat(stringTokenizer.nextToken());
    }
    return out;
  }

  /** Ends the program if the file cannot be opened. */
  public static BufferedReader openBufferedReader(String fileName) {
    try {
      return new BufferedReader(new FileReader(fileName));
    } catch (IOException e) {
      End.throwError("Could not open " + fileName + " for reading");
      return null;
    }
  }

  /** The next line, or null at the end of the file. */
  public static String readLine(BufferedReader bufferedReader) {
    try {
      return bufferedReader.readLine();
    } catch (IOException e) {
      Print.error("Error reading a line: " + e.getMessage());
      return null;
    }
  }

  public static void closeBufferedReader(BufferedReader bufferedReader) {
    try {
      bufferedReader.close();
    } catch (IOException e) {
      Print.error("Error closing a file: " + e.getMessage());
    }
  }

  /** Closes the stream if there is one; a close error is printed. */
  public static void close(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /** Ends the program if the file cannot be created. */
  public static BufferedWriter openBufferedWriter(String fileName) {
    try {
      return new BufferedWriter(new FileWriter(fileName));
    } catch (IOException e) {
      End.throwError("Could not open " + fileName + " for writing");
      return null;
    }
  }

  /** Writes the line and a line separator. */
  public static void writeLineToWriter(BufferedWriter bufferedWriter, String line) {
    try {
      bufferedWriter.write(line);
      bufferedWriter.write(m_NEW_LINE);
    } catch (IOException e) {
      End.throwError("Error writing: " + e.getMessage());
    }
  }

  public static void closeBufferedWriter(BufferedWriter bufferedWriter) {
    try {
      bufferedWriter.close();
    } catch (IOException e) {
      End.throwError("Error closing a file: " + e.getMessage());
    }
  }

  public static void writeStringToFile(String fileName, String text) {
    writeText(fileName, text, false);
  }

  public static void appendStringToEndOfTextFile(String fileName, String text) {
    writeText(fileName, text, true);
  }

  private static void writeText(String fileName, String text, boolean oappend) {
    try (FileWriter fileWriter = new FileWriter(fileName, oappend)) {
      fileWriter.write(text);
    } catch (IOException e) {
      End.throwError("Could not write " + fileName + ": " + e.getMessage());
    }
  }

  /** One element (its toString()) per line. */
  public static void writeVectorOfStringsToFile(String fileName, Vector lines) {
    writeLines(fileName, lines.size(), i -> String.valueOf(lines.elementAt(i)));
  }

  /** Writes line(0) to line(n - 1), one per line. */
  private static void writeLines(String fileName, int n, IntFunction<String> line) {
    BufferedWriter bufferedWriter = openBufferedWriter(fileName);
    for (int i = 0; i < n; i++) {
      writeLineToWriter(bufferedWriter, line.apply(i));
    }
    closeBufferedWriter(bufferedWriter);
  }

  /** Rewrites a text file with the line separator of this system. */
  public static void rewriteTextFileUsingSystemLineSeparator(String fileName) {
    Vector lines = readAllLines(fileName);
    if (lines == null) {
      End.throwError("Could not read " + fileName);
      return;
    }
    writeVectorOfStringsToFile(fileName, lines);
  }

  // one value per line

  public static void writeVectortoASCIIFile(String fileName, int[] x) {
    writeLines(fileName, x.length, i -> String.valueOf(x[i]));
  }

  public static void writeVectortoASCIIFile(String fileName, long[] x) {
    writeLines(fileName, x.length, i -> String.valueOf(x[i]));
  }

  public static void writeVectortoASCIIFile(String fileName, float[] x) {
    writeLines(fileName, x.length, i -> String.valueOf(x[i]));
  }

  public static void writeVectortoASCIIFile(String fileName, double[] x) {
    writeLines(fileName, x.length, i -> String.valueOf(x[i]));
  }

  public static void writeVectortoASCIIFile(String fileName, String[] x) {
    writeLines(fileName, x.length, i -> x[i]);
  }

  /** Lines "value separator label". */
  public static void writeVectorstoASCIIFile(String fileName, int[] x, String[] labels,
                                             String separator) {
    writeLines(fileName, x.length, i -> x[i] + separator + labels[i]);
  }

  public static void writeVectorstoASCIIFile(String fileName, long[] x, String[] labels,
                                             String separator) {
    writeLines(fileName, x.length, i -> x[i] + separator + labels[i]);
  }

  // one row per line, values separated by a blank

  public static void writeMatrixtoASCIIFile(String fileName, double[][] x) {
    writeLines(fileName, x.length, i -> joinWithBlanks(x[i].length, j -> x[i][j]));
  }

  public static void writeMatrixtoASCIIFile(String fileName, float[][] x) {
    writeLines(fileName, x.length, i -> joinWithBlanks(x[i].length, j -> x[i][j]));
  }

  public static void writeMatrixtoASCIIFile(String fileName, int[][] x) {
    writeLines(fileName, x.length, i -> joinWithBlanks(x[i].length, j -> x[i][j]));
  }

  // ------------------------------------------------------------------ binary files

  /** Matrix file (see class comment), or null if it cannot be read. */
  public static float[][] readFloatMatrixFromBinFile(String fileName) {
    try (DataInputStream dataInputStream = new DataInputStream(
          new BufferedInputStream(new FileInputStream(fileName)))) {
      int nrows = dataInputStream.readInt();
      int ncolumns = dataInputStream.readInt();
      float[][] out = new float[nrows][ncolumns];
      for (int i = 0; i < nrows; i++) {
        for (int j = 0; j < ncolumns; j++) {
          out[i][j] = dataInputStream.readFloat();
        }
      }
      return out;
    } catch (IOException e) {
      Print.error("Could not read matrix from " + fileName + ": " + e);
      return null;
    }
  }

  /** Matrix file (see class comment), or null if it cannot be read. */
  public static double[][] readMatrixFromBinFile(String fileName) {
    float[][] x = readFloatMatrixFromBinFile(fileName);
    if (x == null) {
      return null;
    }
    double[][] out = new double[x.length][];
    for (int i = 0; i < x.length; i++) {
      out[i] = new double[x[i].length];
      for (int j = 0; j < x[i].length; j++) {
        out[i][j] = x[i][j];
      }
    }
    return out;
  }

  /** Headerless float32 file read row by row with the given number of columns. */
  public static double[][] readMatrixFromBinFile(String fileName, int ncolumns) {
    float[] x = readFiletoFloatVector(fileName);
    if (x == null) {
      return null;
    }
    int nrows = x.length / ncolumns;
    double[][] out = new double[nrows][ncolumns];
    for (int i = 0; i < nrows; i++) {
      for (int j = 0; j < ncolumns; j++) {
        out[i][j] = x[i * ncolumns + j];
      }
    }
    return out;
  }

  /** All float32 values of a headerless file, or null if it cannot be read. */
  public static float[] readFiletoFloatVector(String fileName) {
    File file = new File(fileName);
    try (DataInputStream dataInputStream = new DataInputStream(
          new BufferedInputStream(new FileInputStream(file)))) {
      float[] out = new float[(int) (file.length() / 4)];
      for (int i = 0; i < out.length; i++) {
        out[i] = dataInputStream.readFloat();
      }
      return out;
    } catch (IOException e) {
      Print.error("Could not read " + fileName + ": " + e);
      return null;
    }
  }

  /** Reverses the byte order of each value. */
  public static float[] swapBytes(float[] x) {
    float[] out = new float[x.length];
    for (int i = 0; i < x.length; i++) {
      out[i] = Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(x[i])));
    }
    return out;
  }

  /** Copies the rest of the input to the output. */
  public static void copyStreams(InputStream inputStream, OutputStream outputStream)
      throws IOException {
    byte[] buffer = new byte[8192];
    int n;
    while ((n = inputStream.read(buffer)) > 0) {
      outputStream.write(buffer, 0, n);
    }
    outputStream.flush();
  }

  public static void copyFile(String inputFileName, String outputFileName) {
    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFileName));
      OutputStream outputStream =
          new BufferedOutputStream(new FileOutputStream(outputFileName))) {
      copyStreams(inputStream, outputStream);
    } catch (IOException e) {
      End.throwError("Could not copy " + inputFileName + " to " + outputFileName + ": " + e);
    }
  }

  /** True if both files exist and have the same bytes. */
  public static boolean areFilesTheSame(String fileName1, String fileName2) {
    File file1 = new File(fileName1);
    File file2 = new File(fileName2);
    if (!file1.isFile() || !file2.isFile() || file1.length() != file2.length()) {
      return false;
    }
    try (InputStream inputStream1 = new BufferedInputStream(new FileInputStream(file1));
      InputStream inputStream2 = new BufferedInputStream(new FileInputStream(file2))) {
      boolean osame = true;
      int b;
      while ((b = inputStream1.read()) != -1) {
        if (b != inputStream2.read()) {
          osame = false;
          break;
        }
      }
      return osame;
    } catch (IOException e) {
      return false;
    }
  }

  public static int unsignedByteToInt(byte b) {
    return b & 0xFF;
  }

  // ------------------------------------------------------------------ console

  public static void DisplayVector(double[] x) {
    Print.dialog(joinWithBlanks(x.length, i -> x[i]));
  }

  public static void DisplayVector(float[] x) {
    Print.dialog(joinWithBlanks(x.length, i -> x[i]));
  }

  public static void DisplayVector(int[] x) {
    Print.dialog(joinWithBlanks(x.length, i -> x[i]));
  }

  public static void DisplayVector(long[] x) {
    Print.dialog(joinWithBlanks(x.length, i -> x[i]));
  }

  /** value(0) to value(n - 1), separated by a blank. */
  private static String joinWithBlanks(int n, IntFunction<Object> value) {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < n; i++) {
      stringBuffer.append(i == 0 ? "" : " ").append(value.apply(i));
    }
    return stringBuffer.toString();
  }

  /** One row per line. */
  public static void DisplayMatrix(int[][] x) {
    for (int i = 0; i < x.length; i++) {
      DisplayVector(x[i]);
    }
  }

  public static void DisplayMatrix(float[][] x) {
    for (int i = 0; i < x.length; i++) {
      DisplayVector(x[i]);
    }
  }

  /** One line per entry: "[i][j] = value". */
  public static void DisplayEntriesofMatrix(int[][] x) {
    for (int i = 0; i < x.length; i++) {
      for (int j = 0; j < x[i].length; j++) {
        Print.dialog("[" + i + "][" + j + "] = " + x[i][j]);
      }
    }
  }

  /** The first nrows rows. */
  public static void displayPartOfMatrix(float[][] x, int nrows) {
    for (int i = 0; i < x.length && i < nrows; i++) {
      DisplayVector(x[i]);
    }
  }

  /** The number with at most the digits set by setMaximumFractionDigits (2 by default). */
  public static String format(double x) {
    synchronized (m_decimalFormat) {
      return m_decimalFormat.format(x);
    }
  }

  public static void setMaximumFractionDigits(int ndigits) {
    synchronized (m_decimalFormat) {
      m_decimalFormat.setMaximumFractionDigits(ndigits);
    }
  }

  /** Progress of a loop: prints the counter every 100 iterations. */
  public static void showCounter(int ncounter) {
    if (ncounter % 100 == 0) {
      Print.dialog(String.valueOf(ncounter));
    }
  }

  /** Waits until the user presses Enter. */
  public static void pause() {
    Print.dialog("Press Enter to continue...");
    try {
      int c;
      while ((c = System.in.read()) != -1 && c != '\n') {
      }
    } catch (IOException e) {
    }
  }
}
