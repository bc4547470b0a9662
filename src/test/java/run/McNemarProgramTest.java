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
    // exact test: P(X >= 1005 | Binomial(2005, 0.5)) = 0.46441, not above alpha 0.5
    String p = r.out.substring(r.out.indexOf("P: ") + 3, r.out.indexOf("The alternative results")).trim();
    assertEquals(0.46441, Double.parseDouble(p), 1e-5);
    assertTrue(r.out, r.out.contains("The alternative results significative."));
    // (|1005 - 1000| - 1)^2 / 2005
    assertTrue(r.out, r.out.contains("Classifiers are equivalent. NOT significant (0.05).Result: "
        + (16.0 / 2005) + " <= 3.841459"));
  }
}
