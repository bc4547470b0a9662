/*
 * Runs three ECOC programs as separate processes on ARFF files from ArffFixtures.clouds and checks
 * their printed output or written files. Each test builds its own data in a fresh temporary
 * folder, so the tests share no state.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import weka.core.Instances;

/** TestECOCDecoding, TestTwoStagesDecoding and WriteECOCMatrix. */
public class ECOCProgramsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testECOCDecodingEvaluatesEveryMethodOnTrainAndTest() throws Exception {
    File dir = tmp.getRoot();
    ArffFixtures.clouds(dir, "tr.arff", 4, 60, 1.2, 1);
    ArffFixtures.clouds(dir, "te.arff", 4, 40, 1.2, 2);
    ArffFixtures.text(dir, "c.txt", "weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -K 2 -G 1\n");
    ProgramRunner r = ProgramRunner.run(dir, null, "various.TestECOCDecoding", "tr.arff", "te.arff", "c.txt");
    assertEquals(r.err, 0, r.exitCode);
    // Counts the summary lines as one fewer than the split pieces. Split drops trailing empty
    // pieces, so a phrase at the very end of the output would go uncounted; here the run prints 14
    // of them.
    assertEquals(r.out, 14, r.out.split("Correctly Classified Instances").length - 1);
    assertTrue(r.out, r.out.contains("Decoding test set with method 8"));
  }

  @Test
  public void testTwoStagesDecodingWritesTheMetaData() throws Exception {
    File dir = tmp.getRoot();
    ArffFixtures.clouds(dir, "tr.arff", 3, 30, 1.0, 1);
    ArffFixtures.clouds(dir, "te.arff", 3, 21, 1.0, 2);
    // One line holds the train file, test file, output prefix and classifier spec, and the prefix
    // out_ gives out_train.arff and out_test.arff.
    ArffFixtures.text(dir, "lines.txt", "tr.arff te.arff out_ weka.classifiers.TwoStagesMultiClassClassifier"
        + " -B \"weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -K 2 -G 1\""
        + " -X 3 -S 1 -M \"weka.classifiers.GaussiansMixture -I 1\"\n");
    ProgramRunner r = ProgramRunner.run(dir, null, "various.TestTwoStagesDecoding", "lines.txt", "true");
    assertEquals(r.err, 0, r.exitCode);
    Instances train = new Instances(new File(dir, "out_train.arff").getPath());
    Instances test = new Instances(new File(dir, "out_test.arff").getPath());
    assertEquals(3 + 1, train.numAttributes()); // scores of the 3 all-pairs classifiers, class
    assertEquals(30, train.numInstances());
    assertEquals(21, test.numInstances());
  }

  @Test
  public void writeECOCMatrixNormalAndTransposed() throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.WriteECOCMatrix", "1", "1", "3");
    assertEquals(r.err, 0, r.exitCode);
    // For 3 classes all-pairs gives 3 columns. Each row is a class, with 1 where it is first in
    // the pair (0,1), (0,2) or (1,2) and -1 where it is second.
    assertEquals("3 3\n1 -1 0\n1 0 -1\n0 1 -1\n", r.out.replace("\r", ""));
    r = ProgramRunner.run(tmp.getRoot(), null, "various.WriteECOCMatrix", "0", "5", "3", "1", "1");
    assertEquals(r.err, 0, r.exitCode);
    // The second call prints the transpose, one row per pair, with no size line before it.
    assertTrue(r.out, r.out.startsWith("1 1 0\n-1 0 1\n0 -1 -1\n"));
  }
}
