package edu.ucsd.asr;

/**
 * Names of the files and directories of a simulation.
 */
public class SimulationFilesAndDirectories {

  /** The file name of entry nentry of the table, with the extension (see TableOfLabels). */
  public static String getPrefferedName(TableOfLabels tableOfLabels, int nentry, String extension) {
    return tableOfLabels.getPrefferedName(nentry, extension);
  }
}
