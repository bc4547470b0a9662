/*
 * Converts a header file to SPK records and back with two separate programs and checks each step
 * byte for byte. Each key = value line becomes a NAME TYPE=String VALUE record and END_OF_HEADER
 * is dropped. The reverse writes the lines back in name order, which here matches the original
 * because its keys are already in string order.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ConvertTRN2SPK then ConvertSPK2TRN give back the header file they started from. */
public class ConvertSPK2TRNTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void convertsBothWaysAndBack() throws Exception {
    File dir = tmp.getRoot();
    String header = "Grammar.fileName = my grammar.WRD\nPatternGenerator.Type = MFCC\n"
        + "SpeechRecognizer.beamWidth = 1e-20\nempty = \nEND_OF_HEADER\n";
    Files.writeString(new File(dir, "original.TRN").toPath(), header);

    ProgramRunner toSpk = ProgramRunner.run(dir, null, "various.ConvertTRN2SPK", "original.TRN", "model.spk");
    assertEquals(toSpk.err, 0, toSpk.exitCode);
    assertEquals("NAME=Grammar.fileName TYPE=String VALUE=my grammar.WRD\n"
        + "NAME=PatternGenerator.Type TYPE=String VALUE=MFCC\n"
        + "NAME=SpeechRecognizer.beamWidth TYPE=String VALUE=1e-20\n"
        + "NAME=empty TYPE=String VALUE=\n",
        Files.readString(new File(dir, "model.spk").toPath()));

    ProgramRunner toTrn = ProgramRunner.run(dir, null, "various.ConvertSPK2TRN", "model.spk");
    assertEquals(toTrn.err, 0, toTrn.exitCode);
    // The output name is the input name with its extension swapped for .TRN.
    assertEquals("Wrote model.TRN\n", toTrn.out);
    assertEquals(header, Files.readString(new File(dir, "model.TRN").toPath()));

    // typed records keep only their values; a combo box gives its selected option
    Files.writeString(new File(dir, "typed.SPK").toPath(), "NAME=n TYPE=Integer VALUE=4 MIN=1 DESCRIPTION=Gaussians\n"
        + "NAME=features TYPE=ComboBox VALUE=MFCC|*PLP|LPC\nNAME=unset TYPE=Double\n");
    assertEquals(0, ProgramRunner.run(dir, null, "various.ConvertSPK2TRN", "typed.SPK").exitCode);
    // Lines come out in name order rather than file order, the starred option of the combo box
    // becomes the value, extra fields are dropped, and a record with no VALUE gives an empty one.
    assertEquals("features = PLP\nn = 4\nunset = \nEND_OF_HEADER\n",
        Files.readString(new File(dir, "typed.TRN").toPath()));

    ProgramRunner wrong = ProgramRunner.run(dir, null, "various.ConvertSPK2TRN", "model.TRN");
    // An input ending in .TRN is refused with status 1 and a message on standard output, while
    // both .spk and .SPK are accepted above.
    assertEquals(1, wrong.exitCode);
    assertTrue(wrong.out.contains("MUST have extension"));
  }
}
