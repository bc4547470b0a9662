package edu.ucsd.asr;

/**
 * Speech databases known by the programs (TIMIT, TIDIGITS and WSJ0).
 */
public class Database {

  /** Type of database, read from a header property such as Grammar.Database. */
  public static class Type extends SuperType {
    public static final Type TIMIT = new Type("TIMIT");
    public static final Type TIDIGITS = new Type("TIDIGITS");
    public static final Type WSJ0 = new Type("WSJ0");

    protected static Type[] m_types = {TIMIT, TIDIGITS, WSJ0};

    protected Type(String strName) {
      m_strName = strName;
    }

    public static boolean isValid(String typeIdentifierString) {
      return getType(typeIdentifierString) != null;
    }

    /** Returns null if the name is not a valid type. */
    public static Type getType(String typeIdentifierString) {
      for (int i = 0; i < m_types.length; i++) {
        if (m_types[i].toString().equals(typeIdentifierString)) {
          return m_types[i];
        }
      }
      return null;
    }

    public static Type getTypeAndExitOnError(String typeIdentifierString) {
      Type type = getType(typeIdentifierString);
      if (type == null) {
        Print.error(typeIdentifierString + " is not a valid Database.Type.");
        End.exit();
      }
      return type;
    }
  }
}
