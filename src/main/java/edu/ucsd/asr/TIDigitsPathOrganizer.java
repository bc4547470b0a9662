package edu.ucsd.asr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interprets the path of a TIDIGITS file, either as in the TIDIGITS tree,
 * <pre>  .../&lt;train|test&gt;/&lt;man|woman|boy|girl&gt;/&lt;speaker ID&gt;/&lt;digits&gt;&lt;a|b&gt;.&lt;ext&gt;  (e.g. .../test/woman/cc/192b.wav)</pre>
 * or as the flat unique name this class makes of it,
 * <pre>  &lt;usage&gt;&lt;speaker type&gt;&lt;speaker ID&gt;&lt;digits&gt;&lt;a|b&gt;.&lt;ext&gt;  (e.g. testwomancc192b.wav)</pre>
 * The digits are "1" to "9", "z" (zero) and "o" (oh); the speaker ID has two letters. Case is
 * ignored when parsing; the getters return lower case and the names keep the original case.
 */
public class TIDigitsPathOrganizer {

  private static final Pattern m_TREE_PATTERN = Pattern.compile(
      "(?:^|.*/)(train|test)/(man|woman|boy|girl)/([a-z]{2})/([1-9zo]+)([ab])\\.(\\w+)$",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern m_UNIQUE_PATTERN = Pattern.compile(
      "(?:^|.*/)(train|test)(man|woman|boy|girl)([a-z]{2})([1-9zo]+)([ab])\\.(\\w+)$",
      Pattern.CASE_INSENSITIVE);

  private static final String[] m_DIGIT_WORDS = {
    "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};

  private String m_usage;
  private String m_speakerType;
  private String m_speakerID;
  private String m_digits;
  private String m_production;
  private String m_extension;

  /** Exits with an error if the path is neither form. */
  public TIDigitsPathOrganizer(String path) {
    String forwardPath = FileNamesAndDirectories.replaceBackSlashByForward(path);
    Matcher matcher = m_TREE_PATTERN.matcher(forwardPath);
    if (!matcher.matches()) {
      matcher = m_UNIQUE_PATTERN.matcher(forwardPath);
      if (!matcher.matches()) {
        End.throwError(path + " is not a valid TIDIGITS path");
      }
    }
    m_usage = matcher.group(1);
    m_speakerType = matcher.group(2);
    m_speakerID = matcher.group(3);
    m_digits = matcher.group(4);
    m_production = matcher.group(5);
    m_extension = matcher.group(6);
  }

  /** "train" or "test". */
  public String getUsage() {
    return m_usage.toLowerCase();
  }

  /** "man", "woman", "boy" or "girl". */
  public String getSpeakerType() {
    return m_speakerType.toLowerCase();
  }

  public String getSpeakerID() {
    return m_speakerID.toLowerCase();
  }

  /** "a" or "b" (first or second production of the same digits). */
  public String getProduction() {
    return m_production.toLowerCase();
  }

  public int getNumberOfDigits() {
    return m_digits.length();
  }

  /** "1" to "9", "z" or "o". */
  public String getFirstDigit() {
    return m_digits.substring(0, 1).toLowerCase();
  }

  /** The digits as words: "one" to "nine", "zero" and "oh". */
  public String[] getDigitsAsInTableOfLabels() {
    String digits = m_digits.toLowerCase();
    String[] words = new String[digits.length()];
    for (int i = 0; i < words.length; i++) {
      char c = digits.charAt(i);
      if (c == 'z') {
        words[i] = "zero";
      } else if (c == 'o') {
        words[i] = "oh";
      } else {
        words[i] = m_DIGIT_WORDS[c - '0'];
      }
    }
    return words;
  }

  /** Flat name, unique in the whole corpus, e.g. testwomancc192b.wav. */
  public String getUniqueName() {
    return m_usage + m_speakerType + m_speakerID + m_digits + m_production + "." + m_extension;
  }

  /** The path relative to the TIDIGITS root, e.g. test/woman/cc/192b.wav. */
  public String toString() {
    return m_usage + "/" + m_speakerType + "/" + m_speakerID + "/" + m_digits + m_production +
        "." + m_extension;
  }
}
