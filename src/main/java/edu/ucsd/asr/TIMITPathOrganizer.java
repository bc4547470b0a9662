package edu.ucsd.asr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interprets the path of a TIMIT file, either as in the TIMIT tree,
 * <pre>  &lt;root&gt;/&lt;train|test&gt;/&lt;drN&gt;/&lt;speaker&gt;/&lt;sentence&gt;.&lt;ext&gt;  (e.g. .../TRAIN/DR1/FCJF0/SX127.WAV)</pre>
 * or as the flat unique name this class makes of it,
 * <pre>  &lt;train|test&gt;&lt;drN&gt;&lt;speaker&gt;&lt;sentence&gt;.&lt;ext&gt;  (e.g. TRAINDR1FCJF0SX127.WAV)</pre>
 * Case is ignored when parsing and kept in the names made.
 */
public class TIMITPathOrganizer {

  private static final Pattern m_TREE_PATTERN = Pattern.compile(
      "(?:^|.*/)(train|test)/(dr\\d)/([a-z]{4}\\d)/(s[aix]\\d+)\\.(\\w+)$",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern m_UNIQUE_PATTERN = Pattern.compile(
      "(?:^|.*/)(train|test)(dr\\d)([a-z]{4}\\d)(s[aix]\\d+)\\.(\\w+)$", Pattern.CASE_INSENSITIVE);

  /** Speakers of the TIMIT core test set (24 speakers, 3 per dialect region). */
  private static final String[] m_CORE_TEST_SPEAKERS = {
    "mdab0", "mwbt0", "felc0", "mtas1", "mwew0", "fpas0", "mjmp0", "mlnt0", "fpkt0",
    "mlll0", "mtls0", "fjlm0", "mbpm0", "mklt0", "fnlp0", "mcmj0", "mjdh0", "fmgd0",
    "mgrt0", "mnjm0", "fdhc0", "mjln0", "mpam0", "fmld0"};

  private String m_path;
  private boolean m_oisPathOk;
  private String m_usage;
  private String m_dialectRegion;
  private String m_speaker;
  private String m_sentence;
  private String m_extension;

  public TIMITPathOrganizer() {
  }

  public TIMITPathOrganizer(String path) {
    interpretTIMITFilePath(path);
  }

  /** Parses a path in the TIMIT tree form or in the unique form; see isPathOk(). */
  public void interpretTIMITFilePath(String path) {
    m_path = path;
    String forwardPath = FileNamesAndDirectories.replaceBackSlashByForward(path);
    Matcher matcher = m_TREE_PATTERN.matcher(forwardPath);
    if (!matcher.matches()) {
      matcher = m_UNIQUE_PATTERN.matcher(forwardPath);
    }
    m_oisPathOk = matcher.matches();
    if (m_oisPathOk) {
      m_usage = matcher.group(1);
      m_dialectRegion = matcher.group(2);
      m_speaker = matcher.group(3);
      m_sentence = matcher.group(4);
      m_extension = matcher.group(5);
    } else {
      m_usage = m_dialectRegion = m_speaker = m_sentence = m_extension = null;
    }
  }

  public boolean isPathOk() {
    return m_oisPathOk;
  }

  /** "sa", "si" or "sx" (null if the path is not a TIMIT path). */
  public String getTextType() {
    return m_oisPathOk ? m_sentence.substring(0, 2).toLowerCase() : null;
  }

  /** True for si and sx sentences of the 24 speakers of the core test set. */
  public boolean isTIMITCoreTestFile() {
    if (!m_oisPathOk || !m_usage.equalsIgnoreCase("test") || getTextType().equals("sa")) {
      return false;
    }
    for (int i = 0; i < m_CORE_TEST_SPEAKERS.length; i++) {
      if (m_CORE_TEST_SPEAKERS[i].equalsIgnoreCase(m_speaker)) {
        return true;
      }
    }
    return false;
  }

  /** Flat name, unique in the whole corpus, e.g. TRAINDR1FCJF0SX127.WAV. */
  public String getUniqueName() {
    if (!m_oisPathOk) {
      return null;
    }
    return m_usage + m_dialectRegion + m_speaker + m_sentence + "." + m_extension;
  }

  /** The path relative to the TIMIT root, e.g. TRAIN/DR1/FCJF0/SX127.WAV. */
  public String toString() {
    if (!m_oisPathOk) {
      return m_path;
    }
    return m_usage + "/" + m_dialectRegion + "/" + m_speaker + "/" + m_sentence + "." + m_extension;
  }
}
