/*
 * Runs GeneralMath's main on 12 and checks what it prints, and checks that
 * solveSecondOrderEquation gives NaN for both roots when there is no real solution.
 */
package edu.ucsd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import org.junit.Test;

public class GeneralMathTest {

  @Test
  public void mainTellsPrimalityAndTheNextPrimeAfterTwiceTheNumber() throws Exception {
    ProgramRunner r = ProgramRunner.run(null, null, "edu.ucsd.util.GeneralMath", "12");
    assertEquals(r.err, 0, r.exitCode);
    // Twice 12 is 24, and 25 to 28 are all composite, so 29 comes next; carriage returns are
    // stripped so the check also holds with Windows line endings.
    assertEquals("12 is not prime\nNext prime is 29\n", r.out.replace("\r", ""));
  }

  @Test
  public void anEquationWithoutRealRootsGivesNaNNotZero() {
    // x^2 + 1 = 0 has no real root
    double[] roots = GeneralMath.solveSecondOrderEquation(1, 0, 1);
    assertTrue(Double.isNaN(roots[0]));
    assertTrue(Double.isNaN(roots[1]));
  }
}
