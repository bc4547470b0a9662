/*
 * Replacement of weka.core.Utils (Weka 3.2-era, as extended by the author), written from its
 * callers: option handling, formatting and small array helpers.
 */
package weka.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class Utils {

  /** The natural logarithm of 2. */
  public static final double log2 = Math.log(2);

  /** Tolerance of eq/gr/sm. */
  public static final double SMALL = 1e-6;

  private Utils() {
  }

  /** Position of the option "-flag", or -1. Scanning stops at "--"; negative numbers are values. */
  private static int findOption(char flag, String[] options) {
    if (options == null) {
      return -1;
    }
    for (int i = 0; i < options.length; i++) {
      String o = options[i];
      if (o == null || o.length() != 2 || o.charAt(0) != '-' || Character.isDigit(o.charAt(1))
          || o.charAt(1) == '.') {
        continue;
      }
      if (o.charAt(1) == flag) {
        return i;
      }
      if (o.charAt(1) == '-') {
        return -1;
      }
    }
    return -1;
  }

  /**
   * The value of option -flag, or "" if it is absent. The option and its value are blanked in
   * the array.
   */
  public static String getOption(char flag, String[] options) throws Exception {
    int i = findOption(flag, options);
    if (i < 0) {
      return "";
    }
    if (i + 1 == options.length) {
      throw new Exception("No value given for -" + flag + " option.");
    }
    options[i] = "";
    String value = options[i + 1];
    options[i + 1] = "";
    return value;
  }

  /** True if the flag -flag is there; it is blanked in the array. */
  public static boolean getFlag(char flag, String[] options) {
    int i = findOption(flag, options);
    if (i < 0) {
      return false;
    }
    options[i] = "";
    return true;
  }

  /** The options after "--" (blanked in the array), or an empty array. */
  public static String[] partitionOptions(String[] options) {
    for (int i = 0; i < options.length; i++) {
      if (options[i].equals("--")) {
        options[i] = "";
        String[] rest = new String[options.length - i - 1];
        for (int j = i + 1; j < options.length; j++) {
          rest[j - i - 1] = options[j];
          options[j] = "";
        }
        return rest;
      }
    }
    return new String[0];
  }

  /** Throws if an option was not consumed (is not blank). */
  public static void checkForRemainingOptions(String[] options) throws Exception {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < options.length; i++) {
      if (options[i].length() > 0) {
        text.append(options[i]).append(' ');
      }
    }
    if (text.length() > 0) {
      throw new Exception("Illegal options: " + text);
    }
  }

  /** Joins the options with blanks, skipping blank entries and quoting those with blanks. */
  public static String joinOptions(String[] options) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < options.length; i++) {
      if (options[i] == null || options[i].length() == 0) {
        continue;
      }
      if (text.length() > 0) {
        text.append(' ');
      }
      if (options[i].indexOf(' ') >= 0 || options[i].indexOf('\t') >= 0) {
        text.append('"').append(options[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
      } else {
        text.append(options[i]);
      }
    }
    return text.toString();
  }

  /**
   * Splits a string into options at white space; "double quoted" parts stay one option (an
   * unclosed quote runs to the end).
   */
  public static String[] splitOptions(String quotedOptionString) {
    ArrayList<String> list = new ArrayList<String>();
    String s = quotedOptionString == null ? "" : quotedOptionString;
    int i = 0;
    while (i < s.length()) {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      if (i >= s.length()) {
        break;
      }
      StringBuffer token = new StringBuffer();
      if (s.charAt(i) == '"') {
        i++;
        while (i < s.length() && s.charAt(i) != '"') {
          if (s.charAt(i) == '\\' && i + 1 < s.length()) {
            i++;
          }
          token.append(s.charAt(i++));
        }
        i++;
      } else {
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
          token.append(s.charAt(i++));
        }
      }
      list.add(token.toString());
    }
    return list.toArray(new String[0]);
  }

  /**
   * Merges one run of entries from one starting with a double quote to one ending with it into
   * the first entry of the run, without the quotes and with blanks between the parts; the other
   * entries of the run become "". Returns true if it merged something, so callers loop until
   * false.
   */
  public static boolean concatenateOptionsBetweenQuotes(String[] options) {
    for (int i = 0; i < options.length; i++) {
      if (options[i] == null || !options[i].startsWith("\"")) {
        continue;
      }
      StringBuffer merged = new StringBuffer(options[i].substring(1));
      if (merged.length() > 0 && merged.charAt(merged.length() - 1) == '"') {
        merged.setLength(merged.length() - 1);
        options[i] = merged.toString();
        return true;
      }
      for (int j = i + 1; j < options.length; j++) {
        if (options[j].length() == 0) {
          continue;
        }
        boolean last = options[j].endsWith("\"");
        merged.append(' ').append(last ? options[j].substring(0, options[j].length() - 1) : options[j]);
        options[j] = "";
        if (last) {
          break;
        }
      }
      options[i] = merged.toString();
      return true;
    }
    return false;
  }

  /** Puts single quotes round a string with blanks or ARFF special characters. */
  public static String quote(String string) {
    boolean quote = string.length() == 0 || string.equals("?");
    for (int i = 0; i < string.length() && !quote; i++) {
      quote = " \t\n\r,{}'\"%".indexOf(string.charAt(i)) >= 0;
    }
    if (!quote) {
      return string;
    }
    return "'" + string.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  /** The value rounded to the given number of decimals, without trailing zeros. */
  public static String doubleToString(double value, int afterDecimalPoint) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return String.valueOf(value);
    }
    BigDecimal d = new BigDecimal(value).setScale(afterDecimalPoint, RoundingMode.HALF_UP).stripTrailingZeros();
    String s = d.toPlainString();
    return s.equals("-0") ? "0" : s;
  }

  /**
   * The value rounded to the given decimals, right-aligned in the given width; trailing zeros
   * become blanks so that decimal points line up.
   */
  public static String doubleToString(double value, int width, int afterDecimalPoint) {
    String s = doubleToString(value, afterDecimalPoint);
    int point = s.indexOf('.');
    int decimals = point < 0 ? 0 : s.length() - point - 1;
    StringBuffer text = new StringBuffer(s);
    if (afterDecimalPoint > 0) {
      if (point < 0) {
        text.append(' ');
      }
      for (int i = decimals; i < afterDecimalPoint; i++) {
        text.append(' ');
      }
    }
    while (text.length() < width) {
      text.insert(0, ' ');
    }
    return text.toString();
  }

  public static String padLeft(String s, int length) {
    StringBuffer text = new StringBuffer(s);
    while (text.length() < length) {
      text.insert(0, ' ');
    }
    return text.toString();
  }

  public static String padRight(String s, int length) {
    StringBuffer text = new StringBuffer(s);
    while (text.length() < length) {
      text.append(' ');
    }
    return text.toString();
  }

  /** Index of the first largest entry. */
  public static int maxIndex(double[] doubles) {
    int index = 0;
    for (int i = 1; i < doubles.length; i++) {
      if (doubles[i] > doubles[index]) {
        index = i;
      }
    }
    return index;
  }

  public static int maxIndex(int[] ints) {
    int index = 0;
    for (int i = 1; i < ints.length; i++) {
      if (ints[i] > ints[index]) {
        index = i;
      }
    }
    return index;
  }

  /** Index of the first smallest entry. */
  public static int minIndex(double[] doubles) {
    int index = 0;
    for (int i = 1; i < doubles.length; i++) {
      if (doubles[i] < doubles[index]) {
        index = i;
      }
    }
    return index;
  }

  public static int minIndex(int[] ints) {
    int index = 0;
    for (int i = 1; i < ints.length; i++) {
      if (ints[i] < ints[index]) {
        index = i;
      }
    }
    return index;
  }

  /** The indices of the entries in ascending order of value (stable). */
  public static int[] sort(final double[] array) {
    Integer[] index = new Integer[array.length];
    for (int i = 0; i < index.length; i++) {
      index[i] = i;
    }
    Arrays.sort(index, new Comparator<Integer>() {
      public int compare(Integer a, Integer b) {
        return Double.compare(array[a], array[b]);
      }
    });
    int[] result = new int[index.length];
    for (int i = 0; i < index.length; i++) {
      result[i] = index[i];
    }
    return result;
  }

  public static int[] sort(int[] array) {
    double[] d = new double[array.length];
    for (int i = 0; i < d.length; i++) {
      d[i] = array[i];
    }
    return sort(d);
  }

  public static double sum(double[] doubles) {
    double sum = 0;
    for (int i = 0; i < doubles.length; i++) {
      sum += doubles[i];
    }
    return sum;
  }

  public static double mean(double[] vector) {
    if (vector.length == 0) {
      return 0;
    }
    return sum(vector) / vector.length;
  }

  /** Sample variance (divides by n-1). */
  public static double variance(double[] vector) {
    if (vector.length <= 1) {
      return 0;
    }
    double mean = mean(vector);
    double sum = 0;
    for (int i = 0; i < vector.length; i++) {
      sum += (vector[i] - mean) * (vector[i] - mean);
    }
    return sum / (vector.length - 1);
  }

  /** Divides the entries by their sum (left unchanged if the sum is 0 or NaN). */
  public static void normalize(double[] doubles) {
    double sum = sum(doubles);
    if (sum > 0) {
      for (int i = 0; i < doubles.length; i++) {
        doubles[i] /= sum;
      }
    }
  }

  public static double log2(double a) {
    return Math.log(a) / log2;
  }

  public static boolean eq(double a, double b) {
    return a - b < SMALL && b - a < SMALL;
  }

  public static boolean gr(double a, double b) {
    return a - b > SMALL;
  }

  public static boolean sm(double a, double b) {
    return b - a > SMALL;
  }

  public static double missingValue() {
    return Double.NaN;
  }

  public static boolean isMissingValue(double val) {
    return Double.isNaN(val);
  }
}
