package edu.ucsd.asr;

/**
 * A set of HMMs with the table of labels naming them (entry i is HMM i) and
 * the pattern generator of the features they score.
 */
public abstract class SetOfHMMs
{
  protected TableOfLabels m_tableOfLabels;
  protected PatternGenerator m_patternGenerator;

  public TableOfLabels getTableOfLabels()
  {
    return m_tableOfLabels;
  }

  public PatternGenerator getPatternGenerator()
  {
    return m_patternGenerator;
  }

  /** The models in HTK MMF text. */
  public abstract String toStringAsInHTK();

  /** Writes the set as a zip (or jar) file readable by SetOfHMMsFile.read. */
  public void writeToJARFile(String fileName)
  {
    SetOfHMMsFile.write(this, fileName);
  }

  /** Writes the models as an HTK MMF text file. */
  public void writeToHTKFile(String fileName)
  {
    FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(fileName);
    IO.writeStringToFile(fileName, toStringAsInHTK());
  }

  /** First label of each table entry: the model names. */
  protected String[] getModelNames()
  {
    String[] names = new String[m_tableOfLabels.getNumberOfEntries()];
    for (int i = 0; i < names.length; i++)
      names[i] = m_tableOfLabels.getFirstLabel(i);
    return names;
  }
}
