/*
 * Replacement of weka.core.Option (Weka 3.2-era), written from its callers: the description of
 * one command-line option, as returned by OptionHandler.listOptions.
 */
package weka.core;

public class Option {

  private final String m_Description;
  private final String m_Name;
  private final int m_NumArguments;
  private final String m_Synopsis;

  public Option(String description, String name, int numArguments, String synopsis) {
    m_Description = description;
    m_Name = name;
    m_NumArguments = numArguments;
    m_Synopsis = synopsis;
  }

  public String description() {
    return m_Description;
  }

  public String name() {
    return m_Name;
  }

  public int numArguments() {
    return m_NumArguments;
  }

  public String synopsis() {
    return m_Synopsis;
  }
}
