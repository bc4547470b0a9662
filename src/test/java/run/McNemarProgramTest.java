package run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import org.junit.Test;

public class McNemarProgramTest {

  @Test
  public void mainRunsBothTestsOnTheFixedTable() throws Exception {
    ProgramRunner r = ProgramRunner.run(null, null, "run.McNemarTest");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out.contains("x: 1005"));
    // (|1005 - 1000| - 1)^2 / 2005
    assertTrue(r.out, r.out.contains("Classifiers are equivalent. NOT significant (0.05).Result: "
        + (16.0 / 2005) + " <= 3.841459"));
  }
}
