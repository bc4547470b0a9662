package edu.ucsd.asr;

import java.io.PrintStream;
import javax.swing.JLabel;

/**
 * Messages to the user. dialog(..) writes exactly the given text and a new line to the console
 * output (stdout by default), so programs can emit ARFF files and scripts through it; errors and
 * warnings go to stderr. After setGUIOutput(..) the messages are also shown in the given label.
 */
public class Print {

  private static PrintStream m_consoleOutput = System.out;
  private static JLabel m_guiOutput = null;

  public static void setConsoleOutput(PrintStream printStream) {
    m_consoleOutput = printStream;
  }

  public static void setGUIOutput(JLabel label) {
    m_guiOutput = label;
  }

  public static void dialog(String message) {
    m_consoleOutput.println(message);
    showInGUI(message);
  }

  public static void dialog(Object object) {
    dialog(String.valueOf(object));
  }

  /** Prints the elements separated by a blank, as option arrays are usually shown. */
  public static void dialog(String[] strings) {
    if (strings == null) {
      dialog("null");
      return;
    }
    dialog(String.join(" ", strings));
  }

  public static void dialogWithoutNewLineOnlyToConsole(String message) {
    m_consoleOutput.print(message);
    m_consoleOutput.flush();
  }

  public static void error(String message) {
    System.err.println("ERROR: " + message);
    showInGUI("ERROR: " + message);
  }

  public static void warning(String message) {
    System.err.println("WARNING: " + message);
    showInGUI("WARNING: " + message);
  }

  private static void showInGUI(String message) {
    if (m_guiOutput != null) {
      m_guiOutput.setText(message);
    }
  }
}
