/*
 * Runs TestWekaNBestList with one SMO classifier on three-class train and test files, checking the
 * layout of its report and that the N-best error falls as N grows, then checks the usage message
 * for too few arguments.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import weka.classifiers.SMOTest;

public class TestWekaNBestListTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsFallingNBestErrorsOfSMOForTrainAndTest() throws Exception {
    Files.write(new File(tmp.getRoot(), "train.arff").toPath(), SMOTest.arff(90, 3, 1.8, 7).getBytes());
    Files.write(new File(tmp.getRoot(), "test.arff").toPath(), SMOTest.arff(60, 3, 1.8, 8).getBytes());
    Files.write(new File(tmp.getRoot(), "classifiers.txt").toPath(),
        "weka.classifiers.SMO -K 2 -G 1 -C 10\n".getBytes());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.TestWekaNBestList", "train.arff",
        "test.arff", "classifiers.txt");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.startsWith("1 => weka.classifiers.SMO   -K 2 -G 1 -C 10\nFor train data\n"));
    assertTrue(r.out, r.out.endsWith("Happy end!\n"));
    String[] lines = r.out.split("\n");
    String[] test = lines[5].trim().split(" ");
    assertEquals("For test data", lines[4]);
    assertEquals(3, test.length);
    double first = Double.parseDouble(test[0]);
    double second = Double.parseDouble(test[1]);
    // With three classes the true one is always among the top three, so the 3-best error must be
    // exactly 0.
    assertTrue(r.out, first > second && second >= 0 && Double.parseDouble(test[2]) == 0);
    // Matched as a string, so the ratio must be printed with Java's default double formatting.
    assertEquals("Error of N=1-best / N=2-best = " + first / second, lines[6]);
  }

  @Test
  public void wrongArgumentCountPrintsTheUsage() throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.TestWekaNBestList", "train.arff", "test.arff");
    assertEquals(1, r.exitCode);
    assertEquals("Example of usage: train.arff test.arff <file_with_classifiers.txt>\n", r.out);
  }
}
