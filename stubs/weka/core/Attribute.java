/*
 * Replacement of weka.core.Attribute (Weka 3.2-era, as extended by the author), written from its
 * callers in this tree: numeric and nominal attributes only.
 */
package weka.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Attribute implements Serializable {

  public static final int NUMERIC = 0;
  public static final int NOMINAL = 1;

  private final String m_Name;
  private final int m_Type;
  private final ArrayList<String> m_Values;
  private int m_Index = -1;

  /** A numeric attribute. */
  public Attribute(String attributeName) {
    m_Name = attributeName;
    m_Type = NUMERIC;
    m_Values = null;
  }

  /** A nominal attribute with the given values (Strings), in declaration order. */
  public Attribute(String attributeName, FastVector attributeValues) {
    m_Name = attributeName;
    m_Type = NOMINAL;
    m_Values = new ArrayList<String>();
    for (int i = 0; i < attributeValues.size(); i++) {
      m_Values.add((String) attributeValues.elementAt(i));
    }
  }

  Attribute(String attributeName, List<String> values) {
    m_Name = attributeName;
    m_Type = values == null ? NUMERIC : NOMINAL;
    m_Values = values == null ? null : new ArrayList<String>(values);
  }

  /** A copy with another index. */
  Attribute copy(int index) {
    Attribute a = new Attribute(m_Name, m_Values);
    a.m_Index = index;
    return a;
  }

  void setIndex(int index) {
    m_Index = index;
  }

  public String name() {
    return m_Name;
  }

  public int index() {
    return m_Index;
  }

  public int type() {
    return m_Type;
  }

  public boolean isNumeric() {
    return m_Type == NUMERIC;
  }

  public boolean isNominal() {
    return m_Type == NOMINAL;
  }

  /** Number of nominal values (0 for a numeric attribute). */
  public int numValues() {
    return m_Values == null ? 0 : m_Values.size();
  }

  /** The nominal value with the given index ("" for a numeric attribute). */
  public String value(int valIndex) {
    return m_Values == null ? "" : m_Values.get(valIndex);
  }

  /** Index of a nominal value, -1 if it is not one of the values. */
  public int indexOfValue(String value) {
    return m_Values == null ? -1 : m_Values.indexOf(value);
  }

  /** The @attribute line of this attribute. */
  public String toString() {
    StringBuffer text = new StringBuffer("@attribute " + Utils.quote(m_Name) + " ");
    if (isNominal()) {
      text.append('{');
      for (int i = 0; i < m_Values.size(); i++) {
        if (i > 0) {
          text.append(',');
        }
        text.append(Utils.quote(m_Values.get(i)));
      }
      text.append('}');
    } else {
      text.append("numeric");
    }
    return text.toString();
  }
}
