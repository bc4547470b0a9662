package edu.ucsd.asr;

import java.io.Serializable;

/**
 * Base of the name-typed enumerations (e.g. TableOfLabels.Type, Grammar.VocabularyType). Each
 * subclass sets m_strName in its constructor and keeps its own static list of instances.
 */
public abstract class SuperType implements Serializable {

  protected String m_strName;

  protected SuperType() {
  }

  public String toString() {
    return m_strName;
  }

  /** Two types are equal when they are of the same class and have the same name. */
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || object.getClass() != getClass()) {
      return false;
    }
    String otherName = ((SuperType) object).m_strName;
    return m_strName == null ? otherName == null : m_strName.equals(otherName);
  }

  public int hashCode() {
    return m_strName == null ? 0 : m_strName.hashCode();
  }
}
