/*
 * Replacement of weka.core.Range (Weka 3.2-era), written from the filters' callers: a Weka range
 * string such as "1,3-5,last" (1-based, comma-separated) over the indices 0..upper.
 */
package weka.core;

import java.io.Serializable;

public class Range implements Serializable {

  private String m_Ranges;
  private boolean[] m_Selected;

  public Range(String rangeList) {
    m_Ranges = rangeList;
  }

  /** Fixes the largest index (0-based) and works out the selection. */
  public void setUpper(int newUpper) {
    m_Selected = new boolean[newUpper + 1];
    for (String part : m_Ranges.split(",")) {
      part = part.trim();
      if (part.length() == 0) {
        continue;
      }
      int dash = part.indexOf('-');
      int from = dash < 0 ? index(part, newUpper) : index(part.substring(0, dash), newUpper);
      int to = dash < 0 ? from : index(part.substring(dash + 1), newUpper);
      for (int i = Math.max(from, 0); i <= Math.min(to, newUpper); i++) {
        m_Selected[i] = true;
      }
    }
  }

  private static int index(String s, int upper) {
    s = s.trim();
    if (s.equalsIgnoreCase("first")) {
      return 0;
    }
    if (s.equalsIgnoreCase("last")) {
      return upper;
    }
    int i = Integer.parseInt(s) - 1;
    if (i < 0 || i > upper) {
      throw new IllegalArgumentException("Index " + s + " out of range 1-" + (upper + 1) + " in " + s);
    }
    return i;
  }

  /** True if the 0-based index is in the range (setUpper must have been called). */
  public boolean isInRange(int index) {
    return index >= 0 && index < m_Selected.length && m_Selected[index];
  }

  public String getRanges() {
    return m_Ranges;
  }
}
