/*
 * Runs the HTK conversion debug program on a tiny one-model HTK file. It then checks that the zip
 * and the text file the program writes both describe the same models as a direct parse of the
 * input.
 */
package debug;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.SetOfHMMsFile;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;

public class HTKInterfacerConversionTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void convertsHTKModelsToZipAndBack() throws Exception
  {
    // Paths beginning with G: then resolve to a folder inside the temporary directory where G: is
    // not a drive.
    new File(folder.getRoot(), "G:").mkdirs();
    String mmf = "~o <VECSIZE> 2<NULLD><USER><DIAGC>\n~h \"one\"\n<BEGINHMM>\n<NUMSTATES> 3\n<STATE> 2\n" +
      "<NUMMIXES> 2\n<MIXTURE> 1 0.25\n<MEAN> 2\n 1.0 2.0\n<VARIANCE> 2\n 0.5 0.5\n" +
      "<MIXTURE> 2 0.75\n<MEAN> 2\n -1.0 0.0\n<VARIANCE> 2\n 1.0 1.0\n" +
      "<TRANSP> 3\n 0 1 0\n 0 0.9 0.1\n 0 0 0\n<ENDHMM>\n";
    Files.write(new File(folder.getRoot(), "G:/hmms.txt").toPath(), mmf.getBytes("UTF-8"));

    ProgramRunner r = ProgramRunner.run(folder.getRoot(), null, "debug.HTKInterfacerTest");
    // The expected exit code is 1; the written files are what the test checks.
    assertEquals(r.err, 1, r.exitCode);

    String original = HTKInterfacer.getPlainHMMsFromFile(new File(folder.getRoot(), "G:/hmms.txt").getPath(),
      new EmptyPatternGenerator(2)).toStringAsInHTK();
    SetOfPlainContinuousHMMs zip = SetOfHMMsFile.getPlainHMMsFromFile(
      new File(folder.getRoot(), "g:/hmms_digits.zip").getPath());
    assertEquals(original, zip.toStringAsInHTK());
    // The zip must also carry a speech sampling rate of 20000 Hz.
    assertEquals(20000.0, zip.getPatternGenerator().getSpeechSamplingRate(), 0);
    assertEquals(original, new String(Files.readAllBytes(new File(folder.getRoot(), "g:/hmms_v2.txt").toPath()), "UTF-8"));
  }
}
