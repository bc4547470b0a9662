/*
 * Checks the option helpers: taking options out of an array, joining what is left, and merging
 * quoted runs.
 */
package weka.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

  @Test
  public void optionsAreBlankedWhenTakenScanningStopsAtDoubleDashAndNegativeNumbersAreValues()
      throws Exception {
    String[] options = Utils.splitOptions(" -x -3 -o \"a b\" -- -C 2");
    assertEquals("-3", Utils.getOption('x', options));
    assertTrue(Utils.getFlag('o', options));
    // Scanning stops at "--", so -C after it is not found and gives the empty string.
    assertEquals("", Utils.getOption('C', options));
    assertFalse(Utils.getFlag('o', options));
    assertArrayEquals(new String[] {"", "", "", "a b", "--", "-C", "2"}, options);
    assertEquals("\"a b\" -- -C 2", Utils.joinOptions(options));
  }

  @Test
  public void quotedRunsAreMergedOneAtATime() {
    String[] options = {"-B", "\"weka.classifiers.SMO", "-E", "1\"", "-X", "\"x\"", "2"};
    assertTrue(Utils.concatenateOptionsBetweenQuotes(options));
    assertTrue(Utils.concatenateOptionsBetweenQuotes(options));
    assertFalse(Utils.concatenateOptionsBetweenQuotes(options));
    // The first call merges the quoted SMO run and blanks the two slots it used. The second strips
    // the quotes from "x", and the third finds no run.
    assertArrayEquals(new String[] {"-B", "weka.classifiers.SMO -E 1", "", "", "-X", "x", "2"}, options);
  }
}
