/*
 * Runs run.McNemarTest's main on its built-in table and checks both printed test results. It then
 * calls mcNemarTest directly, once with a two-tailed exact test and once with a table that has no
 * discordant counts, capturing the console output.
 */
package run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.Print;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

  /** What the two tests print for a table with b = 8, c = 1 (two-tailed exact test) and with b = c = 0. */
  @Test
  public void twoTailedExactTestAndNoDiscordantLines() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream two = new ByteArrayOutputStream();
    ByteArrayOutputStream none = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(two, true));
      // P = 2 * (9 + 1) / 512 = 0.039, not above alpha 0.05
      McNemarTest.mcNemarTest(new int[][] {{3, 8}, {1, 20}}, 2, 0.05);
      // The no-discordant case writes through Print, so Print's console is redirected to none,
      // while the first call's output stays in two.
      Print.setConsoleOutput(new PrintStream(none, true));
      // two classifiers that agree on every line
      McNemarTest.mcNemarTest(new int[][] {{3, 0}, {0, 20}});
    } finally {
      // Both streams are restored even if a call throws, so later tests print to the real console.
      System.setOut(stdout);
      Print.setConsoleOutput(stdout);
    }
    assertTrue(two.toString(), two.toString().contains("The alternative results significative."));
    assertTrue(none.toString(), none.toString().contains("Classifiers are equivalent."));
  }
}
