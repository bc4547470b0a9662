/*
 * Runs debug.TableOfLabelsTest in a child JVM in the current directory. It checks that the
 * printout starts with the ISIP41 header lines and that it lists entry 40 as "sp", the last of the
 * 41 entries.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;

import org.junit.Test;

public class TableOfLabelsRunTest {

  @Test
  public void printsTheIsip41Table() throws Exception {
    ProgramRunner r = ProgramRunner.run(null, null, "debug.TableOfLabelsTest");
    // the program ends with System.exit(1) by design, after the first section
    assertEquals(r.err, 1, r.exitCode);
    assertTrue(r.out, r.out.startsWith("ISIP41\nTableOfLabels.Type = ISIP41\nTableOfLabels.nnumberOfEntries = 41\n"));
    assertTrue(r.out, r.out.contains("TableOfLabels.Entry_40 = sp\n"));
  }
}
