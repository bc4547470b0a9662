/*
 * Checks that ReorganizeTIDigits, run in a temporary directory on the folder raw, walks nested
 * folders and prints each .raw file path with the spoken digit words read from its name.
 */
package various;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;

/** various.ReorganizeTIDigits: each raw file of unique name with its digit words. */
public class ReorganizeTIDigitsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsFilesWithTheirDigits() throws Exception {
    new File(tmp.getRoot(), "raw/test").mkdirs();
    new File(tmp.getRoot(), "raw/test/testwomancc192b.raw").createNewFile();
    new File(tmp.getRoot(), "raw/trainboyae1z6oa.raw").createNewFile();
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ReorganizeTIDigits", "raw");
    // Expected words follow the digit characters in each name: 192 gives one nine two, and 1z6o
    // gives one zero six oh.
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("raw/test/testwomancc192b.raw one nine two\n"
        + "raw/trainboyae1z6oa.raw one zero six oh\n", r.out);
  }
}
