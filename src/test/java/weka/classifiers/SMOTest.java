/*
 * Tests SMO both from the command line (training, saving, reloading and predicting) and through
 * its API (pairwise three-class training, support vectors, kernel counts and raw scores). The arff
 * helper is also used by TestWekaNBestListTest.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import weka.core.Instances;

public class SMOTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** n instances of k classes, Gaussian clouds of deviation sd around centres 4 apart. */
  public static String arff(int n, int k, double sd, long seed) {
    Random random = new Random(seed);
    StringBuilder text = new StringBuilder("@relation clouds\n@attribute f1 numeric\n@attribute f2 numeric\n"
        + "@attribute class " + (k == 2 ? "{c0,c1}" : "{c0,c1,c2}") + "\n@data\n");
    for (int i = 0; i < n; i++) {
      // Class i % k, so the classes take turns: 60 instances of 3 classes give 20 each, centred at
      // (0, 0) for c0, (4, 0) for c1 and (0, 4) for c2.
      int c = i % k;
      text.append(4 * (c % 2) + sd * random.nextGaussian()).append(',')
          .append(4 * (c / 2) + sd * random.nextGaussian()).append(",c").append(c).append('\n');
    }
    return text.toString();
  }

  @Test
  public void trainsTestsSavesAndReloadsFromTheCommandLine() throws Exception {
    Files.write(new File(tmp.getRoot(), "train.arff").toPath(), arff(40, 2, 1, 1).getBytes());
    Files.write(new File(tmp.getRoot(), "test.arff").toPath(), arff(40, 2, 1, 2).getBytes());

    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "weka.classifiers.SMO", "-t", "train.arff",
        "-T", "test.arff", "-d", "smo.model.gz", "-C", "1");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Time taken to build model"));
    // The count must come directly after the test header, so training results are skipped.
    Matcher m = Pattern.compile("=== Error on test data ===\\s+Correctly Classified Instances\\s+(\\d+)")
        .matcher(r.out);
    assertTrue(r.out, m.find());
    assertTrue(r.out, Integer.parseInt(m.group(1)) >= 38);

    // Prints one prediction line per test instance, 40 here; the same options without -d give the
    // output to compare against.
    ProgramRunner trained = ProgramRunner.run(tmp.getRoot(), null, "weka.classifiers.SMO", "-t", "train.arff",
        "-T", "test.arff", "-p", "0", "-C", "1");
    ProgramRunner reloaded = ProgramRunner.run(tmp.getRoot(), null, "weka.classifiers.SMO", "-l", "smo.model.gz",
        "-T", "test.arff", "-p", "0");
    assertEquals(reloaded.err, 0, reloaded.exitCode);
    assertEquals(40, reloaded.out.trim().split("\n").length);
    // Identical output shows the reloaded model predicts exactly as the freshly trained one.
    assertEquals(trained.out, reloaded.out);
  }

  @Test
  public void pairwiseMachinesSeparateThreeClassesAndGiveSupportVectorsAndRawScores() throws Exception {
    Instances train = new Instances(new StringReader(arff(60, 3, 0.7, 3)));
    train.setLastAttributeAsClass();
    SMO smo = new SMO();
    smo.setOptions(new String[] {"-K", "2", "-G", "1", "-C", "10"});
    smo.buildClassifier(train);
    Instances test = new Instances(new StringReader(arff(60, 3, 0.7, 4)));
    test.setLastAttributeAsClass();
    Evaluation evaluation = new Evaluation(test);
    evaluation.evaluateModel(smo, test);
    assertTrue(evaluation.toSummaryString(), evaluation.errorRate() < 0.05);
    String[] indices = smo.getSupportVectorIndicesAsString().split(" ");
    assertEquals(smo.getNumberOfSupportVectors(), indices.length);
    // Indices point into the 60 training instances.
    assertTrue(Integer.parseInt(indices[indices.length - 1]) < 60);
    // 3 pairs of 40 instances: 3 * 40 * 41 / 2 kernel values
    assertEquals("Number of kernel evaluations: 2460", smo.getKernelEvaluations());

    // Default options this time; the 20 instances at deviation 0.5 are separated, with the
    // positive side on class c1.
    Instances binary = new Instances(new StringReader(arff(20, 2, 0.5, 5)));
    binary.setLastAttributeAsClass();
    smo = new SMO();
    smo.buildClassifier(binary);
    for (int i = 0; i < binary.numInstances(); i++) {
      assertEquals(binary.instance(i).classValue() == 1, smo.getRawScore(binary.instance(i)) > 0);
    }
  }
}
