/*
 * Runs TrainAndSaveClassifiers and then three tasks of TestSavedClassifiers on the same models
 * directory, so the later runs read what the first one wrote. Both programs read the same
 * classifiers.txt, and the saved file names follow its line numbers.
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

public class SavedClassifiersTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void trainAndSaveThenTasks124OfTestSavedClassifiers() throws Exception {
    File dir = tmp.getRoot();
    ArffFixtures.clouds(dir, "d_train.arff", 3, 45, 0.8, 1);
    ArffFixtures.clouds(dir, "d_test.arff", 3, 30, 0.8, 2);
    ArffFixtures.text(dir, "classifiers.txt",
        "weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -K 2 -G 1\n"
        + "## silently skipped\n"
        + "weka.classifiers.ScoreMultiClassClassifier -E 0 -W weka.classifiers.SMO -- -K 2 -G 1\n");
    ArffFixtures.text(dir, "datasets.txt", "d_train.arff\n");
    ProgramRunner r = ProgramRunner.run(dir, null, "various.TrainAndSaveClassifiers",
        "classifiers.txt", "datasets.txt", "models");
    assertEquals(r.err, 0, r.exitCode);
    // The folder d comes from the dataset file d_train.arff.
    assertTrue(new File(dir, "models/d/1classifier.gz").exists());
    assertTrue(new File(dir, "models/d/3classifier.gz").exists());

    r = ProgramRunner.run(dir, null, "various.TestSavedClassifiers", "1", "classifiers.txt", "models");
    assertEquals(r.err, 0, r.exitCode);
    // Task 1 writes the binary scores of the -E 0 classifier, one row per instance of the 30 made
    // for d_test.arff.
    Instances scores = new Instances(new File(dir, "models/d/3classifier.arff").getPath());
    assertEquals(3 + 1, scores.numAttributes()); // one-vs-rest: 3 binary classifiers
    assertEquals(30, scores.numInstances());

    r = ProgramRunner.run(dir, null, "various.TestSavedClassifiers", "2", "classifiers.txt", "models");
    assertEquals(r.err, 0, r.exitCode);
    // Task 2 prints one consistency line per saved classifier, which is two here.
    assertEquals(r.out, 2, r.out.split("Average coefficient of consistency").length - 1);

    r = ProgramRunner.run(dir, null, "various.TestSavedClassifiers", "4", "classifiers.txt", "models");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Number of distinct support vectors: "));
  }
}
