/*
 * Turns each pitch track (.f0) and its matching formant track (.frm) found under the working
 * directory into a Klatt parameter file (.par), runs the external ofs program on it to make a .raw
 * file, and plays that audio. Each formant line becomes one parameter line: voicing is set from
 * the pitch line's second column, and formant frequencies and bandwidths come from the formant
 * line. A single KlattParameters instance is reused across every frame of every file, so any field
 * main does not assign keeps its declared default.
 */
package run;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioPlayer;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;

import java.util.Vector;

import weka.core.Utils;

/**
 * Builds Klatt parameter files from .f0 and .frm files, synthesizes them with
 * ofs and plays the result.
 */
public class AutoKlatt
{
  /**
   * Chooses between two field sets and command forms: when true, voicing goes to AVdb and ASP,
   * bandwidths go to B1hz..B4hz, and ofs gets -c; when false, voicing goes to AVpdb, bandwidths go
   * to B1phz..B4phz, and ofs gets -p.
   */
  private static boolean m_ouseCascade = true;
  
  public static void main(String [] args)
  {
    String dir = ".";
    KlattParameters klattParameters = new KlattParameters();

    // Get the names of the files that contain the .f0 informatino
    DirectoryTree directoryTree = new DirectoryTree(dir,"f0");
    String [] files = directoryTree.getFilesAsStrings(); 
    // An empty or null listing stops the run here, before any file is touched.
    if (files == null || files.length < 1)
      End.throwError("No files with extension f0 found under directory " + dir);

    for (int i=0; i<files.length; i++) {
      Print.dialog("Processing "+files[i]);
      String [] f0 = IO.readArrayOfStringsFromFile(files[i]);
      Vector vector = new Vector(f0.length);
      // Get the formant file
      String formantFile = FileNamesAndDirectories.substituteExtension(files[i],"frm");
      String [] formants = IO.readArrayOfStringsFromFile(formantFile);
      // The loop is driven by the formant file's length, so the .f0 file needs at least as many
      // lines as the .frm file. Each .f0 line needs two numeric columns and each .frm line needs
      // eight.
      for (int j=0; j<formants.length; j++) {
        String [] f0Results = Utils.splitOptions(f0[j]);
        String [] formantResults = Utils.splitOptions(formants[j]);
        double df0 = Double.parseDouble(f0Results[0]);
        double dprobabilityOfVoicing = Double.parseDouble(f0Results[1]);
        // Frames above 0.95 voicing probability are voiced with amplitude (int)(40*p): for
        // example, p=0.98 gives (int)39.2=39. Any other frame gets zero voicing, and in cascade
        // mode it gets aspiration 60 instead of 3.
        if (dprobabilityOfVoicing > 0.95) {
          if (m_ouseCascade) {
            klattParameters.m_AVdb = (int)(40 * dprobabilityOfVoicing);
            klattParameters.m_ASP = 3;
          } else {
            klattParameters.m_AVpdb = (int)(40 * dprobabilityOfVoicing);
          }
        } else {
          if (m_ouseCascade) {
            klattParameters.m_AVdb = 0;
            klattParameters.m_ASP = 60;
          } else {
            klattParameters.m_AVpdb = 0;
          }
        }
        // F0 is stored in tenths of a hertz and truncated, so 123.47 Hz becomes 1234.
        klattParameters.m_F0hz10 = (int)(10*df0);
        klattParameters.m_F1hz = quantize(formantResults[0]);
        klattParameters.m_F2hz = quantize(formantResults[1]);
        klattParameters.m_F3hz = quantize(formantResults[2]);
        klattParameters.m_F4hz = quantize(formantResults[3]);
        if (m_ouseCascade) {
          klattParameters.m_B1hz = quantize(formantResults[4]);
          klattParameters.m_B2hz = quantize(formantResults[5]);
          klattParameters.m_B3hz = quantize(formantResults[6]);
          klattParameters.m_B4hz = quantize(formantResults[7]);
        } else {
          klattParameters.m_B1phz = quantize(formantResults[4]);
          klattParameters.m_B2phz = quantize(formantResults[5]);
          klattParameters.m_B3phz = quantize(formantResults[6]);
          klattParameters.m_B4phz = quantize(formantResults[7]);
        }
        // Add the formants to the formant list.
        vector.add(klattParameters.toString());
      }

      // Write it out to a file.
      String outputFile = FileNamesAndDirectories.substituteExtension(files[i],"par");
      IO.writeVectorOfStringsToFile(outputFile,vector);

      // Write the parameter text
      IO.writeVectorOfStringsToFile(outputFile,vector);

      // Use ofs to get the raw file
      String rawFile = FileNamesAndDirectories.substituteExtension(files[i],"raw");
      String command = null;
      if (m_ouseCascade) {
        command = 
          "ofs -q -c -s 16000 -r 2 -n 4 -v 1 -i " + outputFile + " -o " + rawFile;
      } else {
        command = 
          "ofs -q -p -s 16000 -r 2 -i " + outputFile + " -o " + rawFile;
      }
      // The command goes to RunExternalProgram as a single string, so a path containing spaces
      // would split into separate arguments.
      new RunExternalProgram(command);

      AudioPlayer.play(new Audio(rawFile));
    }
    // Ends the JVM explicitly after the last file, even if other non-daemon threads are still
    // running.
    System.exit(0);
  }

  /**
   * Rounds by adding 0.5 and truncating toward zero: "512.5" gives 513 and "512.4" gives 512, but
   * "-2.7" gives -2 because of the truncation.
   */
  private static int quantize(String number) 
  {
    double x = Double.parseDouble(number);
    return (int)(0.5 + x);
  }

  private static void callTcl()
  {
    // Runs the Tcl analysis script
    String dir = 
      "E:/AKPROJ~1/Snack/ak/";
    String tclAnalysis = dir + "analysis.tcl";
    new RunExternalProgram(tclAnalysis);
  }

  /**
   * Parameters for the Klatt parameter file.
   */
  private static class KlattParameters
  {
    /**
     * Fields are in the same order as the columns that toString writes. Fields that main never
     * assigns, such as F5hz=3750 or Gain0=70, are written with the same value on every line.
     */
    int m_F0hz10 = 0;
    int m_AVdb = 0;
    int m_F1hz = 0;
    int m_B1hz = 0;
    int m_F2hz = 0;
    int m_B2hz = 0;
    int m_F3hz = 0;
    int m_B3hz = 0;
    int m_F4hz = 0;
    int m_B4hz = 0;
    int m_F5hz = 3750;
    int m_B5hz = 200;
    int m_F6hz = 4900;
    int m_B6hz = 1000;
    int m_FNZhz = 250;
    int m_BNZhz = 100;
    int m_FNPhz = 200;
    int m_BNPhz = 30;
    int m_ASP = 0;
    int m_Kopen = 30;
    int m_Aturb = 40;
    int m_TLTdb = 0;
    int m_AF = 0;
    int m_Kskew = 0;
    int m_A1 = 44;
    int m_B1phz = 0;
    int m_A2 = 59;
    int m_B2phz = 0;
    int m_A3 = 57;
    int m_B3phz = 0;
    int m_A4 = 50;
    int m_B4phz = 0;
    int m_A5 = 44;
    int m_B5phz = 80;
    int m_A6 = 39;
    int m_B6phz = 80;
    int m_ANP = 0;
    int m_AB = 0;
    int m_AVpdb = 60;
    int m_Gain0 = 70;

    // Make a string buffer with the items separated by white spaces.
    public String toString()
    {
      // Builds one space-separated line of 40 integers, starting with F0 and ending with Gain0.
      // Changing the order here changes which column ofs reads for each parameter.
      StringBuffer stringBuffer = new StringBuffer(""+m_F0hz10);
      stringBuffer.append(" "+m_AVdb);
      stringBuffer.append(" "+m_F1hz);
      stringBuffer.append(" "+m_B1hz);
      stringBuffer.append(" "+m_F2hz);
      stringBuffer.append(" "+m_B2hz);
      stringBuffer.append(" "+m_F3hz);
      stringBuffer.append(" "+m_B3hz);
      stringBuffer.append(" "+m_F4hz);
      stringBuffer.append(" "+m_B4hz);
      stringBuffer.append(" "+m_F5hz);
      stringBuffer.append(" "+m_B5hz);
      stringBuffer.append(" "+m_F6hz);
      stringBuffer.append(" "+m_B6hz);
      stringBuffer.append(" "+m_FNZhz);   
      stringBuffer.append(" "+m_BNZhz);
      stringBuffer.append(" "+m_FNPhz);
      stringBuffer.append(" "+m_BNPhz );
      stringBuffer.append(" "+m_ASP );
      stringBuffer.append(" "+m_Kopen );
      stringBuffer.append(" "+m_Aturb );
      stringBuffer.append(" "+m_TLTdb );
      stringBuffer.append(" "+m_AF); 
      stringBuffer.append(" "+m_Kskew );
      stringBuffer.append(" "+m_A1 );
      stringBuffer.append(" "+m_B1phz );
      stringBuffer.append(" "+m_A2 );
      stringBuffer.append(" "+m_B2phz );
      stringBuffer.append(" "+m_A3 );
      stringBuffer.append(" "+m_B3phz );
      stringBuffer.append(" "+m_A4 );
      stringBuffer.append(" "+m_B4phz );
      stringBuffer.append(" "+m_A5 );
      stringBuffer.append(" "+m_B5phz );
      stringBuffer.append(" "+m_A6 );
      stringBuffer.append(" "+m_B6phz );
      stringBuffer.append(" "+m_ANP); 
      stringBuffer.append(" "+m_AB );
      stringBuffer.append(" "+m_AVpdb );
      stringBuffer.append(" "+m_Gain0);
      return stringBuffer.toString();
    }
  }
}
