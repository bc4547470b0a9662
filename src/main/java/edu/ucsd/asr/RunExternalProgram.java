package edu.ucsd.asr;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs an outside program (looked up on the PATH; the command is split at blanks, no shell) and
 * waits for it to end.
 */
public class RunExternalProgram {

  private int m_nexitValue = -1;

  /** Runs the command, showing its output and error messages. */
  public RunExternalProgram(String command) {
    this(command, true);
  }

  /** Runs the command, showing its output and error messages if oshowOutput. */
  public RunExternalProgram(String command, boolean oshowOutput) {
    this(command, oshowOutput, oshowOutput, false, null, false, false, false);
  }

  /**
   * @param oshowOutput echo the program's standard output
   * @param oshowErrors echo the program's error output
   * @param osaveOutput write the program's standard output to outputFileName
   * @param oappend append to outputFileName instead of overwriting it
   * @param oexitOnError end this program if the outside one fails
   * @param orunInBackground return without waiting for the program (nothing is shown or saved)
   */
  public RunExternalProgram(String command, boolean oshowOutput, boolean oshowErrors,
                            boolean osaveOutput, String outputFileName, boolean oappend,
                            boolean oexitOnError, boolean orunInBackground) {
    StringTokenizer stringTokenizer = new StringTokenizer(command);
    Vector arguments = new Vector();
    while (stringTokenizer.hasMoreTokens()) {
      arguments.addElement(stringTokenizer.nextToken());
    }
    String[] commandArray = new String[arguments.size()];
    arguments.copyInto(commandArray);
    ProcessBuilder processBuilder = new ProcessBuilder(commandArray);
    processBuilder.redirectError(oshowErrors ? ProcessBuilder.Redirect.INHERIT
                                             : ProcessBuilder.Redirect.DISCARD);
    if (orunInBackground) {
      processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    }
    try {
      Process process = processBuilder.start();
      process.getOutputStream().close();
      if (orunInBackground) {
        return;
      }
      Writer writer = null;
      if (osaveOutput) {
        try {
          writer = new FileWriter(outputFileName, oappend);
        } catch (IOException e) {
          process.getInputStream().close();
          throw e;
        }
      }
      BufferedReader bufferedReader =
          new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        if (oshowOutput) {
          Print.dialog(line);
        }
        if (writer != null) {
          writer.write(line);
          writer.write(IO.m_NEW_LINE);
        }
      }
      bufferedReader.close();
      if (writer != null) {
        writer.close();
      }
      m_nexitValue = process.waitFor();
    } catch (IOException e) {
      Print.error("Could not run " + command + ": " + e.getMessage());
    } catch (InterruptedException e) {
      Print.error("Interrupted while running " + command);
    }
    if (m_nexitValue != 0) {
      Print.warning(command + " ended with exit value " + m_nexitValue);
      if (oexitOnError) {
        End.exit(1);
      }
    }
  }
}
