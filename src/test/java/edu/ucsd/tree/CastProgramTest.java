/*
 * Runs edu.ucsd.tree.Test as its own program and expects exit code 0 and the single line x = 1.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;

import edu.ucsd.ProgramRunner;
import org.junit.Test;

public class CastProgramTest {

  @Test
  public void testProgramPrintsTheTruncatedFloat() throws Exception {
    ProgramRunner r = ProgramRunner.run(null, null, "edu.ucsd.tree.Test");
    // stderr becomes the failure message.
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("x = 1", r.out.trim());
  }
}
