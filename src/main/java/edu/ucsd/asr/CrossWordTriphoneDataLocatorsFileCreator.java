package edu.ucsd.asr;

import java.io.BufferedWriter;

/**
 * Rewrites a DTL file of monophone transcriptions as cross-word triphones "l-c+r" (HTK
 * notation): the contexts are the neighbouring segments of the whole utterance, across word
 * boundaries. Context-independent labels (e.g. "sil", "h#") are kept as they are and are not
 * used as context, so a phone beside one of them, or at an end of the utterance, has no context
 * on that side ("c+r", "l-c" or "c").
 */
public class CrossWordTriphoneDataLocatorsFileCreator {

  private String[] m_contextIndependentLabels;

  /**
   * @param contextIndependentLabels labels kept as they are.
   * @param tableOfLabels            table of the monophones; not used by the conversion that keeps
   *                                 the original labels (null is fine).
   */
  public CrossWordTriphoneDataLocatorsFileCreator(String[] contextIndependentLabels,
                                                  TableOfLabels tableOfLabels) {
    m_contextIndependentLabels = contextIndependentLabels;
  }

  private boolean isContextIndependent(String label) {
    for (int i = 0; i < m_contextIndependentLabels.length; i++) {
      if (m_contextIndependentLabels[i].equals(label)) {
        return true;
      }
    }
    return false;
  }

  /** The labels of one utterance as cross-word triphones of its original monophone labels. */
  public String[] convertToCrossWordTriphones(String[] labels) {
    String[] triphones = new String[labels.length];
    for (int i = 0; i < labels.length; i++) {
      if (isContextIndependent(labels[i])) {
        triphones[i] = labels[i];
        continue;
      }
      StringBuffer stringBuffer = new StringBuffer();
      if (i > 0 && !isContextIndependent(labels[i - 1])) {
        stringBuffer.append(labels[i - 1]).append('-');
      }
      stringBuffer.append(labels[i]);
      if (i < labels.length - 1 && !isContextIndependent(labels[i + 1])) {
        stringBuffer.append('+').append(labels[i + 1]);
      }
      triphones[i] = stringBuffer.toString();
    }
    return triphones;
  }

  /**
   * Writes outputDTL with the locators of inputDTL, the same files, endpoints and comments, and the
   * labels converted to cross-word triphones.
   */
  public void convertMonophoneInCrossWordTriphoneTranscriptionKeepingOriginaLabels(
      String inputDataLocatorsFileName, String outputDataLocatorsFileName) {
    DatabaseManager databaseManager = new DatabaseManager(inputDataLocatorsFileName);
    BufferedWriter bufferedWriter = IO.openBufferedWriter(outputDataLocatorsFileName);
    IO.writeLineToWriter(bufferedWriter,
                         DatabaseManager.m_TYPE_KEY + " = " + DatabaseManager.m_LABELS_AND_ENDPOINTS);
    IO.writeLineToWriter(bufferedWriter, FileWithHeaderReader.END_OF_HEADER);
    while (databaseManager.isThereDataToRead()) {
      DataLocator dataLocator = databaseManager.getNextDataLocator();
      DataLocator triphoneLocator = new DataLocator(dataLocator.getFileName(),
          convertToCrossWordTriphones(dataLocator.getAllLabels()),
          dataLocator.getAllEndpoints(), dataLocator.getComments());
      IO.writeLineToWriter(bufferedWriter, triphoneLocator.toString());
    }
    databaseManager.finalizeDataReading();
    IO.closeBufferedWriter(bufferedWriter);
  }
}
