/*
 * Static helpers that open Swing file choosers and return the chosen path, or an empty string when
 * the user cancels. Every chooser starts in one shared default directory, picked when the class
 * loads. It is /Spock if that directory exists, else a spock directory under the user's home, else
 * "./". Saving also asks before overwriting an existing file. Each overload without a component
 * passes null, so its dialog has no parent window.
 */
package edu.ucsd.gui;

import edu.ucsd.asr.FileNamesAndDirectories;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FileAndDirectoryGUI {
  /**
   * Public and mutable; assigning it changes where every later dialog opens.
   */
  public static String m_defaultDirectory;

  static {
    File file = new File("/Spock");
    if (file.exists() && file.isDirectory()) {
      // Forced to end with a slash so callers can append a file name directly.
      m_defaultDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash( file.getAbsolutePath());
    }
    else {
      String path = System.getProperties().getProperty("user.home");
      //Fall back to a "spock" directory under the user's home.
      path = FileNamesAndDirectories.concatenateTwoPaths(path, "spock");
      file = new File(path);
      if (file.exists() && file.isDirectory()) {
        m_defaultDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(path);
      }
      else {
        // Relative to the process's working directory when neither spock directory exists.
        m_defaultDirectory = "./";
      }
    }
  }
  public FileAndDirectoryGUI() {
  }

  public static String saveFile() {
    return saveFile(null);
  }

  //Get a filename from the user for saving
  //return "" if canceled
  public static String saveFile(Component c) {
    File file = new File(m_defaultDirectory);
    JFileChooser jFileChooser1 = new JFileChooser(file.getAbsolutePath());
    // Stays null only on paths that return before using it; every exit returns a path or "".
    String retorno = null;
    int returnVal = jFileChooser1.showSaveDialog(c);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      retorno = jFileChooser1.getSelectedFile().getPath();
      // A chosen file that already exists triggers a Yes/No confirmation before its path is
      // returned.
      file = new File(retorno); //overwrite warning
      if (file.exists()) {
        int n = JOptionPane.showOptionDialog(jFileChooser1,
            "'" + retorno +
            "' already exists. Overwrite?"
            , "Warning", JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
            , null, null, //no custom icon and no custom options
            null //no initial value
            );

        // Answering No or closing the dialog both give something other than YES, so either returns
        // "" as a cancel would.
        if (n == JOptionPane.YES_OPTION) {
          return retorno;
        }
        else {
          return "";
        }
      }
      return retorno;
    } //save?

    return "";
  } //saveFile

  public static String chooseFile() {
    return chooseFile(null);
  }

  //Get a filename from the user
  //return "" if canceled
  public static String chooseFile(Component c) {
    File file = new File(m_defaultDirectory);
    JFileChooser jFileChooser1 = new JFileChooser(file.getAbsolutePath());
    jFileChooser1.setApproveButtonText("Choose");
    int returnVal = jFileChooser1.showOpenDialog(c);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      return  jFileChooser1.getSelectedFile().getPath();
    }
    return "";
  }

  /**
   * @param fileExtension String
   * @param explanation String an explanation of the extension.
   *   Ex: fileExtension: "zip", explanation "HMM hierarchy."
   * @param c Component
   * @return String the file name with the full path.
   */
  public static String chooseFileBasedOnExtension(String fileExtension,
                                                String explanation,
                                                Component c) {
    // For example, "zip" and "HMM hierarchy." produce the description "*.zip - HMM hierarchy.".
    String explanationAndExtension = "*." + fileExtension + " - " + explanation;
    ExtensionFileFilter filter = new ExtensionFileFilter(fileExtension,
        explanationAndExtension);
    File file = new File(m_defaultDirectory);
    JFileChooser jFileChooser1 = new JFileChooser(file.getAbsolutePath());
    jFileChooser1.setApproveButtonText("Choose");
    // setFileFilter makes this filter the one already selected when the dialog opens.
    jFileChooser1.setFileFilter(filter);
    int returnVal = jFileChooser1.showOpenDialog(c);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      return  jFileChooser1.getSelectedFile().getPath();
    }
    return "";
  }

  public static String chooseFileBasedOnExtension(String fileExtension,
                                                String explanation) {
    return chooseFileBasedOnExtension(fileExtension, explanation, null);
  }

  public static String chooseDirectory(Component c) {
    File file = new File(m_defaultDirectory);
     JFileChooser jFileChooser1 = new JFileChooser(file.getAbsolutePath());
     // Only directories can be selected, so the returned path names a folder.
     jFileChooser1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
     jFileChooser1.setApproveButtonText("Choose");
     jFileChooser1.setDialogTitle("Choose directory");
     int returnVal = jFileChooser1.showOpenDialog(c);
     if (returnVal == JFileChooser.APPROVE_OPTION) {
       return  jFileChooser1.getSelectedFile().getPath();
     }
     return "";
  }

  public static String chooseDirectory() {
   return chooseDirectory(null);
  }
}
