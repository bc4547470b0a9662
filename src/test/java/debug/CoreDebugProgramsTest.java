/*
 * Runs debug programs as separate processes, with a temporary folder as the working directory, and
 * checks their exit codes, printed output and files. The directory program runs twice, because the
 * second run meets what the first created. Two tests write a file named test.sop with a text
 * header and binary doubles in the layout the reader expects. One test checks that the
 * golden-section search reports a minimum of a known function.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debug programs that rest on the core classes only. */
public class CoreDebugProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void fileNamesAndDirectoriesTestMakesTheDirectoryAndFailsTheSecondTime()
      throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "debug.FileNamesAndDirectoriesTest");
    assertEquals(r.err, 0, r.exitCode);
    // Carriage returns are removed so the expected text matches whatever line separator the
    // platform prints.
    assertEquals("c:/temp/htk/pinto\nName: License\n", r.out.replace("\r", ""));
    assertTrue(new File(tmp.getRoot(), "c:/temp/htk/pinto/License").isDirectory());

    // The second run finds the directory left by the first and must exit with 1.
    r = ProgramRunner.run(tmp.getRoot(), null, "debug.FileNamesAndDirectoriesTest");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("It's directory"));
    assertTrue(r.err.contains("Writing subdirectories for path = c:/temp/htk/pinto/License"));
  }

  @Test
  public void fileWithHeaderReaderTestListsHeaderAndDoubles() throws Exception {
    DataOutputStream out = new DataOutputStream(
        new FileOutputStream(new File(tmp.getRoot(), "test.sop")));
    // Header lines end with CRLF and the header ends with END_OF_HEADER. Two 8-byte doubles
    // follow, so 16 bytes remain after the header.
    out.writeBytes("SetOfPatterns.nspaceDimension = 3\r\nPatternGenerator.Type = EMPTY\r\n"
        + "END_OF_HEADER\r\n");
    out.writeDouble(1.5);
    out.writeDouble(-2.25);
    out.close();
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "debug.FileWithHeaderReaderTest");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out.contains("SetOfPatterns.nspaceDimension=3"));
    assertTrue(r.out.contains("PatternGenerator.Type=EMPTY"));
    assertTrue(r.out.contains("nnumberOfBytesAvailable = 16\n1.5\n-2.25\n"
        + "nnumberOfBytesAvailable = 0"));
  }

  @Test
  public void fileWithHeaderReaderTestEndsWhenFewerThanEightBytesRemain() throws Exception {
    DataOutputStream out = new DataOutputStream(
        new FileOutputStream(new File(tmp.getRoot(), "test.sop")));
    out.writeBytes("PatternGenerator.Type = EMPTY\r\nEND_OF_HEADER\r\n");
    out.writeDouble(1.5);
    // Three trailing bytes are too few for another double: after 1.5 is read, 11 - 8 = 3 bytes
    // remain and no further value is printed.
    out.writeBytes("abc");
    out.close();
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, java.util.Collections.emptyMap(),
        new String[0], "nnumberOfBytesAvailable = 3\nnnumberOfBytesAvailable = 3",
        "debug.FileWithHeaderReaderTest");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.endsWith("nnumberOfBytesAvailable = 11\n1.5\nnnumberOfBytesAvailable = 3\n"));
  }

  @Test
  public void testGoldenSectionFindsALocalMinimumInsideTheBox() throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "debug.TestGoldenSection");
    assertEquals(r.err, 0, r.exitCode);
    Matcher m = Pattern.compile("minimum found at x = (\\S+)\\ty = (\\S+)\\twith score = (\\S+)")
        .matcher(r.out);
    assertTrue(r.out, m.find());
    double x = Double.parseDouble(m.group(1));
    double y = Double.parseDouble(m.group(2));
    double f = Double.parseDouble(m.group(3));
    // f = x y^2 e^(x-y) has its minima at x = -1: y = 2 inside the box, or y = -3 on its edge
    assertEquals(-1.0, x, 1e-2);
    // The reported score must equal the function at the reported point. At (-1, 2), f = -4e^-3 ≈
    // -0.199, so f < -0.19 accepts only points near that minimum.
    assertEquals(x * y * y * Math.exp(x - y), f, 1e-9);
    assertTrue(f < -0.19);
  }
}
