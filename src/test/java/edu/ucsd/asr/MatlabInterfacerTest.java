/*
 * Exercises the bridge to the numerical engine. It checks that arrays are sent and read back
 * exactly, that errors are printed while the engine keeps its variables, that project functions
 * are on the engine's path, that plots draw, and that the engine process outlives the Java
 * program. The printed helper swaps System.out for a byte buffer so a test can check what the
 * bridge printed. The main method is started as a separate program by the last test.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Optional;

import org.junit.Test;

public class MatlabInterfacerTest {

  /** Runs r and returns what it printed on stdout. */
  private static String printed(Runnable r) {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush pushes each print into the buffer. The finally block restores the real stdout even
    // when r throws, so a failed assertion does not leave output captured.
    System.setOut(new PrintStream(bytes, true));
    try {
      r.run();
    } finally {
      System.setOut(old);
    }
    return bytes.toString();
  }

  @Test
  public void arraysGoAndComeBackExactlyRowByRow() {
    // A 3x2 array holding NaN, a tiny negative value and -Infinity. After the transpose B is 2x3,
    // so getMatrix gives two rows and row 0 holds A's first column. Zero tolerance demands that
    // these values arrive exactly.
    MatlabInterfacer.sendArray(new double[][] {{1, 0.1}, {Double.NaN, -1e-300}, {Double.NEGATIVE_INFINITY, 3}}, "A");
    MatlabInterfacer.sendCommand("B=A';");
    double[][] b = MatlabInterfacer.getMatrix("B");
    assertEquals(2, b.length);
    assertArrayEquals(new double[] {1, Double.NaN, Double.NEGATIVE_INFINITY}, b[0], 0);
    assertArrayEquals(new double[] {0.1, -1e-300, 3}, b[1], 0);
    MatlabInterfacer.sendArray(new float[] {0.1f, 2f}, "v");
    // a float vector is a row, and its values are the floats' exact values
    assertArrayEquals(new double[] {1, 2}, MatlabInterfacer.getVector("size(v)"), 0);
    // 0.1f widened to double is not 0.1, so this checks that no decimal rounding happens on the
    // way.
    assertArrayEquals(new double[] {0.1f, 2f}, MatlabInterfacer.getVector("v"), 0);
  }

  @Test
  public void errorsArePrintedAndTheEngineGoesOn() {
    String out = printed(() -> {
      // With no semicolon the engine echoes k = 5, yet sendCommand prints none of it.
      MatlabInterfacer.sendCommand("k = 5");
      MatlabInterfacer.sendCommand("w = undefinedFunction(2);");
      assertNull(MatlabInterfacer.getVector("notThere"));
      // The quote is doubled inside the engine string. k + 1 = 6 shows that k survived the earlier
      // error.
      MatlabInterfacer.sendCommandAndPrint("s = ['it''s ' num2str(k + 1)]");
    });
    assertTrue(out, out.contains("error: 'undefinedFunction' undefined"));
    assertTrue(out, out.contains("error: 'notThere' undefined"));
    // only sendCommandAndPrint shows the engine's output
    assertTrue(out, !out.contains("k = 5") && out.contains("s = it's 6"));
  }

  @Test
  public void projectFunctionsAndStandInsAreOnThePathAndPlotsDraw() {
    String out = printed(() -> {
      // Pooling the out-of-order 1, 0, 0 gives their mean 1/3, so g is 0 1/3 1/3 1/3 1 1.
      MatlabInterfacer.sendCommand("g = isotonicRegression([0 1 0 0 1 1]);");
      MatlabInterfacer.sendCommand("cc = lpcar2cc(lpcrf2ar([1 0.5]), 2);");
      MatlabInterfacer.sendArray(new float[] {1, 2, 2, 3, 3, 3, 4, 4, 5}, "examples");
      // Nine values in five bins spanning 1 to 5 give bins 0.8 wide. Dividing the counts by 9 ×
      // 0.8 = 7.2 makes the area 1. normpdf(3, 3, 2) is 1 / (2√(2π)) = 1/√(8π).
      MatlabInterfacer.sendCommand("[n,x]=normhist(examples,5); area=sum(n)*(x(2)-x(1)); p=normpdf(3,3,2);");
      MatlabInterfacer.plotArray(new int[] {3, -2, 7}, "speech", 1);
    });
    // a density: counts 1 2 3 2 1 over bins 0.8 wide; normpdf comes from the statistics package
    assertArrayEquals(new double[] {1 / 7.2, 2 / 7.2, 3 / 7.2, 2 / 7.2, 1 / 7.2}, MatlabInterfacer.getVector("n"), 1e-12);
    assertArrayEquals(new double[] {1}, MatlabInterfacer.getVector("area"), 1e-12);
    assertArrayEquals(new double[] {1 / Math.sqrt(8 * Math.PI)}, MatlabInterfacer.getVector("p"), 1e-15);
    assertArrayEquals(new double[] {0, 1 / 3.0, 1 / 3.0, 1 / 3.0, 1, 1}, MatlabInterfacer.getVector("g"), 1e-15);
    // 1/(1 + 0.5/z) has the cepstrum -0.5, 0.125
    assertArrayEquals(new double[] {-0.5, 0.125}, MatlabInterfacer.getVector("cc"), 1e-15);
    // figure 1 shows the samples
    assertArrayEquals(new double[] {3, -2, 7}, MatlabInterfacer.getVector("get(findobj(1,'type','line'),'ydata')"), 0);
    // Nothing in this block may print, not even the plot.
    assertEquals("", out);
  }

  /**
   * The timeout turns a call that waits forever for a line end into a failure.
   */
  @Test(timeout = 60000)
  public void outputWithoutANewLineIsPrintedAndTheCallReturns() {
    String out = printed(() -> MatlabInterfacer.sendCommandAndPrint("printf('abc')"));
    assertEquals("abc" + System.lineSeparator(), out);
  }

  /** A program that plots and ends; prints the engine's process number. */
  public static void main(String[] args) {
    MatlabInterfacer.plotArray(new int[] {1, 2}, "x", 1);
    // The engine's process id comes back as a double and is printed as a whole number so the test
    // can parse it.
    System.out.println((long) MatlabInterfacer.getVector("getpid()")[0]);
  }

  @Test
  public void theEngineKeepsItsFigureAfterTheProgramEnds() throws Exception {
    ProgramRunner r = ProgramRunner.run(null, null, "edu.ucsd.asr.MatlabInterfacerTest");
    // ProcessHandle.of is empty when no process with that id exists.
    Optional<ProcessHandle> engine = ProcessHandle.of(Long.parseLong(r.out.trim()));
    try {
      Thread.sleep(2000);
      // the engine still runs (one that ended but is not yet reaped has no command)
      assertTrue(engine.flatMap(e -> e.info().command()).isPresent());
    } finally {
      // nobody closes the figure here
      engine.ifPresent(ProcessHandle::destroyForcibly);
    }
  }
}
