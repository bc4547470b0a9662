/*
 * Runs TestFeatureSelection on a synthetic two-class set where only x1 carries the class, once
 * with 4-fold cross-validation and once with a separate test file. The shared run helper writes
 * the inputs, checks the exit status and checks that the 3-attribute results print before the
 * 1-attribute ones. The counts helper pulls the correct-instance counts out of the report, so each
 * test can check the 1-attribute result.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestFeatureSelectionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Five attributes: only the first tells the two classes apart, the other four are noise. */
  private void write(String name, int n, long seed) throws Exception {
    Random random = new Random(seed);
    StringBuilder text = new StringBuilder("@relation fs\n");
    for (int k = 1; k <= 5; k++) {
      text.append("@attribute x").append(k).append(" numeric\n");
    }
    text.append("@attribute class {no,yes}\n@data\n");
    for (int i = 0; i < n; i++) {
      // Class no (even i) centres x1 at 0 and class yes (odd i) at 4, against unit noise, so x1
      // alone separates them.
      text.append(4 * (i % 2) + random.nextGaussian());
      for (int k = 2; k <= 5; k++) {
        text.append(',').append(random.nextGaussian());
      }
      text.append(i % 2 == 0 ? ",no\n" : ",yes\n");
    }
    Files.write(new File(tmp.getRoot(), name).toPath(), text.toString().getBytes());
  }

  private ProgramRunner run(String last) throws Exception {
    write("train.arff", 40, 1);
    write("test.arff", 20, 2);
    // Attribute counts to try, listed ascending, though the report must show 3 before 1.
    Files.write(new File(tmp.getRoot(), "numbers.txt").toPath(), "1\n3\n".getBytes());
    Files.write(new File(tmp.getRoot(), "classifiers.txt").toPath(), "weka.classifiers.SMO -C 1\n".getBytes());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.TestFeatureSelection", "train.arff",
        "numbers.txt", "classifiers.txt", last);
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.indexOf("Results when using 3 attributes") < r.out.indexOf("Results when using 1 attributes"));
    return r;
  }

  /** The correct counts after each title, in order. */
  private static String counts(String out, String title) {
    // Only whitespace, = and letters may lie between the title and the count, so each match takes
    // the first count after a title. With no match the result is empty, and split then gives a
    // single empty element.
    Matcher m = Pattern.compile(Pattern.quote(title) + "[\\s=A-Za-z]*Correctly Classified Instances\\s+(\\d+)").matcher(out);
    StringBuilder counts = new StringBuilder();
    while (m.find()) {
      counts.append(m.group(1)).append(' ');
    }
    return counts.toString().trim();
  }

  @Test
  public void crossValidatesOnFewerAndFewerAttributes() throws Exception {
    ProgramRunner r = run("4");
    assertTrue(r.out, r.out.contains("Time taken to cross validate (4-folds) model"));
    // The classifier header repeats for each attribute count, giving the 3-attribute count first
    // and the 1-attribute count second.
    String[] correct = counts(r.out, "1 => weka.classifiers.SMO   -C 1").split(" ");
    assertEquals(r.out, 2, correct.length);
    // with the first attribute alone, 40 instances are nearly all right
    assertTrue(r.out, Integer.parseInt(correct[1]) >= 37);
  }

  @Test
  public void evaluatesOnTrainAndTestFilesOnFewerAndFewerAttributes() throws Exception {
    ProgramRunner r = run("test.arff");
    assertTrue(r.out, r.out.contains("Time taken to build model"));
    String[] correct = counts(r.out, "Test data").split(" ");
    assertEquals(r.out, 2, correct.length);
    assertTrue(r.out, Integer.parseInt(correct[1]) >= 18);
    assertTrue(r.out, r.out.contains("Total Number of Instances               20"));
  }
}
