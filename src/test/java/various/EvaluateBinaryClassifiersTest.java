/*
 * Drives EvaluateBinaryClassifiers through its four argument forms, each run as a separate process
 * in the same temporary folder. The forms are: a one-line spec file and a flag; a classifier list,
 * a dataset list and a flag; two ARFF files and a classifier file; or a split file and a number.
 * Later forms reuse the ARFF files written at the start.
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

public class EvaluateBinaryClassifiersTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String ECOC =
      "weka.classifiers.ScoreMultiClassClassifier -E 1 -D 4 -W weka.classifiers.SMO -- -K 2 -G 1\n";

  @Test
  public void theFourForms() throws Exception {
    File dir = tmp.getRoot();
    ArffFixtures.clouds(dir, "d_train.arff", 3, 45, 0.8, 1);
    ArffFixtures.clouds(dir, "d_test.arff", 3, 30, 0.8, 2);

    // (1) train test prefix classifier, writing the scores of the binary classifiers
    ArffFixtures.text(dir, "one.txt", "d_train.arff d_test.arff p " + ECOC);
    ProgramRunner r = ProgramRunner.run(dir, null, "various.EvaluateBinaryClassifiers", "one.txt", "true");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Number of support vectors per binary classifier:"));
    assertTrue(r.out, r.out.contains("Average binary error for test set per binary classifier:"));
    // The prefix p goes inside the names, and metaptest.arff holds one score per binary classifier
    // plus the class for each of the 30 test instances.
    Instances meta = new Instances(new File(dir, "metaptest.arff").getPath());
    assertEquals(3 + 1, meta.numAttributes());
    assertEquals(30, meta.numInstances());
    assertTrue(new File(dir, "pmatches_winner.txt").exists());

    // (2) classifiers file and datasets file
    ArffFixtures.text(dir, "classifiers.txt", "# skipped\nweka.classifiers.SMO -K 2 -G 1\n");
    ArffFixtures.text(dir, "datasets.txt", "d_train.arff\n");
    // The line starting with # is skipped, so one classifier on one dataset gives two summaries.
    r = ProgramRunner.run(dir, null, "various.EvaluateBinaryClassifiers", "classifiers.txt", "datasets.txt", "false");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals(r.out, 2, r.out.split("Correctly Classified Instances").length - 1);

    // (3) alpha vs. beta codes: 10 classes, alpha 1..5
    ArffFixtures.clouds(dir, "ten.arff", 10, 100, 0.3, 3);
    ArffFixtures.text(dir, "smo.txt", "weka.classifiers.SMO -K 2 -G 10 -C 10\n");
    r = ProgramRunner.run(dir, null, "various.EvaluateBinaryClassifiers", "ten.arff", "ten.arff", "smo.txt");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Alpha = 1 => "));
    // every one of the 40 builds per alpha gets the RBF options (with SMO's default linear
    // kernel, 5 classes against 5 round a circle are not separable)
    assertTrue(r.out, r.out.contains("Alpha = 5 => 0, standard deviation = 0"));

    // (4) decomposition into binary ARFF files, standardized
    ArffFixtures.text(dir, "split.txt", "d_train.arff d_test.arff d\n");
    r = ProgramRunner.run(dir, null, "various.EvaluateBinaryClassifiers", "split.txt", "2");
    assertEquals(r.err, 0, r.exitCode);
    // Three classes give three pair files per folder, and c0_vs_c2 keeps the 10 test instances of
    // each of its two classes, 20 in all.
    assertEquals(3, new File(dir, "binarff/d/allpairs/train").list().length);
    Instances pair = new Instances(new File(dir, "binarff/d/allpairs/test/c0_vs_c2.arff").getPath());
    assertEquals(20, pair.numInstances());
  }
}
