/*
 * Runs TrainAndTestClassifiers on a three-class dataset with a pairwise score classifier and third
 * argument true, then checks that two evaluation reports are printed and reads the score file
 * written for the test set.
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

public class TrainAndTestClassifiersTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void evaluatesAndWritesTheBinaryScores() throws Exception {
    File dir = tmp.getRoot();
    ArffFixtures.clouds(dir, "d_train.arff", 3, 45, 0.8, 1);
    ArffFixtures.clouds(dir, "d_test.arff", 3, 30, 0.8, 2);
    ArffFixtures.text(dir, "classifiers.txt",
        "weka.classifiers.ScoreMultiClassClassifier -E 1 -D 1 -W weka.classifiers.SMO -- -K 2 -G 1\n");
    ArffFixtures.text(dir, "datasets.txt", "d_train.arff\n");
    ProgramRunner r = ProgramRunner.run(dir, null, "various.TrainAndTestClassifiers",
        "classifiers.txt", "datasets.txt", "true");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals(r.out, 2, r.out.split("Correctly Classified Instances").length - 1);
    // prefix = the dataset line without "train"
    Instances meta = new Instances(new File(dir, "metad_.arfftest0.arff").getPath());
    // One row per test instance, the 30 made for d_test.arff.
    assertEquals(30, meta.numInstances());
  }
}
