package edu.ucsd.asr;

import java.util.StringTokenizer;

/**
 * The settings of a simulation, read from the directories above one of its result files. The
 * results are organized as
 * <pre>
 * [&lt;table&gt;/]&lt;features&gt;/&lt;topology&gt;/&lt;units&gt;/&lt;segmentation&gt;/&lt;algorithm&gt;/&lt;Gaussians&gt;/&lt;test|train&gt;/&lt;file&gt;
 * e.g. .../9models/mfccedac39w400s160/lr55/monophones/isolated/baumwelch/3/train/confusion9.CMF
 * </pre>
 * where the table directory, named &lt;number of entries&gt;models, may be missing. The path is
 * valid when the usage directory is test or train and the Gaussians directory is a number.
 */
public class SimulationPath {

  /** True if the path has the form above. */
  public boolean m_oisValid;

  private String m_table;
  private String m_features;
  private String m_topology;
  private String m_algorithm;
  private String m_gaussians;
  private String m_usage;

  public SimulationPath(String path) {
    StringTokenizer stringTokenizer =
        new StringTokenizer(FileNamesAndDirectories.replaceBackSlashByForward(path), "/");
    String[] parts = new String[stringTokenizer.countTokens()];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = stringTokenizer.nextToken();
    }
    int n = parts.length;
    if (n < 8) {
      return;
    }
    m_usage = parts[n - 2];
    m_gaussians = parts[n - 3];
    m_algorithm = parts[n - 4];
    m_topology = parts[n - 7];
    m_features = parts[n - 8];
    if (n > 8 && parts[n - 9].matches("\\d+models")) {
      m_table = parts[n - 9];
    }
    m_oisValid = (m_usage.equals("test") || m_usage.equals("train")) &&
        m_gaussians.matches("\\d+");
  }

  /** True if the path is valid and has the table directory. */
  public boolean isComplete() {
    return m_oisValid && m_table != null;
  }

  /** "[table ]features topology algorithm Gaussians test/train". */
  public String toString() {
    String out = m_features + " " + m_topology + " " + m_algorithm + " " + m_gaussians + " " +
        m_usage;
    return m_table == null ? out : m_table + " " + out;
  }
}
