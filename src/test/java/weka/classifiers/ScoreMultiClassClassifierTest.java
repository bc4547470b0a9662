/*
 * Tests ScoreMultiClassClassifier: option parsing, raw binary scores, three ways of decoding them
 * into a class, support vector counts, and writing one two-class ARFF file per code of a
 * one-vs-rest decomposition.
 */
package weka.classifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import various.ArffFixtures;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public class ScoreMultiClassClassifierTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Instances data(String name, int K, int n, long seed) throws Exception {
    // Clouds with deviation 0.7, using the last attribute as the class.
    Instances data = new Instances(ArffFixtures.clouds(tmp.getRoot(), name, K, n, 0.7, seed).getPath());
    data.setLastAttributeAsClass();
    return data;
  }

  @Test
  public void optionsScoreSignsAndDecodingChosenAtPredictionTime() throws Exception {
    Instances train = data("tr.arff", 3, 60, 1);
    ScoreMultiClassClassifier c = new ScoreMultiClassClassifier();
    String[] options = Utils.splitOptions("-t x.arff -o -E 1 -D 4 -W weka.classifiers.SMO -- -K 2 -G 1");
    c.setOptions(options);
    // setOptions clears the options it takes, so only the unknown -t x.arff -o remain in the
    // array.
    assertEquals("unknown options are left alone", "-t x.arff -o", Utils.joinOptions(options));
    assertTrue(Utils.joinOptions(c.getOptions()).endsWith("-W weka.classifiers.SMO -- -K 2 -G 1"));
    c.buildClassifier(train);

    Instance first = train.instance(0); // class c0: +1 in codes (0,1) and (0,2), 0 in (1,2)
    double[] scores = c.getRawScoresFromBinaryClassifiers(first);
    // Positive in the first two codes, where c0 is the +1 class.
    assertTrue(Arrays.toString(scores), scores[0] > 0 && scores[1] > 0);

    double[] byVictories = c.distributionForInstance(first);
    // The method is read at each call, so the same trained model is decoded three ways without
    // retraining.
    c.setClassificationMethod(1);
    double[] byHingeLoss = c.distributionForInstance(first);
    assertEquals(0, Utils.maxIndex(byVictories));
    assertEquals(0, Utils.maxIndex(byHingeLoss));
    assertFalse(Arrays.equals(byVictories, byHingeLoss));
    c.setClassificationMethod(5); // DDAG
    assertEquals(0, Utils.maxIndex(c.distributionForInstance(first)));

    String[] counts = Utils.splitOptions(c.numberOfSupportVectorsToString());
    // One count per binary classifier, which makes three for the pairwise codes.
    assertEquals(3, counts.length);
    int sum = 0;
    int max = 0;
    for (String s : counts) {
      sum += Integer.parseInt(s);
      max = Math.max(max, Integer.parseInt(s));
    }
    int distinct = c.getNumberOfDistinctSupportVectors();
    // Machines can share training instances, so the union of their support vectors is at least the
    // largest single set and at most the sum.
    assertTrue(distinct + " of " + sum, distinct >= max && distinct <= sum);
  }

  @Test
  public void decompositionWritesOneTwoClassFilePerCode() throws Exception {
    Instances train = data("tr.arff", 3, 30, 2);
    ScoreMultiClassClassifier c = new ScoreMultiClassClassifier();
    c.setECOCMatrix(0);
    File out = new File(tmp.getRoot(), "binarff/onevsrest");
    c.decomposeAndWriteARFF(train, out.getPath());
    String[] names = out.list();
    // File.list gives no fixed order, so the names are sorted before comparing.
    Arrays.sort(names);
    assertArrayEquals(new String[] {"c0_vs_rest.arff", "c1_vs_rest.arff", "c2_vs_rest.arff"}, names);
    Instances c1 = new Instances(new File(out, "c1_vs_rest.arff").getPath());
    c1.setLastAttributeAsClass();
    // Each file keeps all 30 instances, only relabelled positive or negative.
    assertEquals(30, c1.numInstances());
    assertEquals(2, c1.numClasses());
    // Index 2 is the class, after the two features.
    assertEquals("positive", c1.instance(1).stringValue(2)); // instance 1 is of class c1
    assertEquals("negative", c1.instance(0).stringValue(2));
  }
}
