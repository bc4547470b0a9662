package edu.ucsd.asr;

import java.util.LinkedHashSet;

/**
 * Prepares the initialization of a set of shared HMMs from a data locators (DTL) file. Only its
 * table of labels is implemented.
 */
public class SetOfSharedHMMsInitializer {

  private String m_dataLocatorsFileName;

  public SetOfSharedHMMsInitializer(String dataLocatorsFileName) {
    m_dataLocatorsFileName = dataLocatorsFileName;
  }

  /** A table with one entry per distinct label of the DTL file, in order of first appearance. */
  public TableOfLabels getTableWithAllLabelsInTranscription() {
    LinkedHashSet labels = new LinkedHashSet();
    DatabaseManager databaseManager = new DatabaseManager(m_dataLocatorsFileName);
    while (databaseManager.isThereDataToRead()) {
      String[] lallLabels = databaseManager.getNextDataLocator().getAllLabels();
      for (int i = 0; i < lallLabels.length; i++) {
        labels.add(lallLabels[i]);
      }
    }
    databaseManager.finalizeDataReading();
    return new TableOfLabels((String[]) labels.toArray(new String[labels.size()]));
  }
}
