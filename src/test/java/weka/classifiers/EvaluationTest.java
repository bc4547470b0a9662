/*
 * Checks Evaluation with a classifier whose ranking ignores the input: the N-best error list, and
 * the summary and confusion matrix on four instances.
 */
package weka.classifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import org.junit.Test;
import weka.core.Instance;
import weka.core.Instances;

public class EvaluationTest {

  /** Ranks the classes c, b, a whatever the instance. */
  public static class FixedRanking extends DistributionClassifier {
    public void buildClassifier(Instances data) {
    }

    public double[] distributionForInstance(Instance instance) {
      // Probabilities for a, b and c: c gets the most, then b.
      return new double[] {0.1, 0.3, 0.6};
    }
  }

  @Test
  public void nBestErrorsCountTheClassesRankedAboveTheTrueOneAndTheMatrixFollowsThePredictions()
      throws Exception {
    Instances data = new Instances(new StringReader(
        "@relation r\n@attribute x numeric\n@attribute c {a,b,c}\n@data\n1,a\n2,b\n3,c\n4,c\n"));
    data.setLastAttributeAsClass();
    // True classes are a, b, c, c. For N=1, a and b miss (2/4); for N=2 the top pair c, b misses
    // only a (1/4); N=3 covers all.
    assertArrayEquals(new double[] {0.5, 0.25, 0}, Evaluation.evaluateNBestList(new FixedRanking(), data), 1e-12);

    Evaluation evaluation = new Evaluation(data);
    evaluation.evaluateModel(new FixedRanking(), data);
    String text = evaluation.toSummaryString() + evaluation.toMatrixString();
    assertTrue(text, text.contains("Correctly Classified Instances           2               50      %"));
    assertTrue(text, text.contains(" a b c   <-- classified as\n 0 0 1 | a = a\n 0 0 1 | b = b\n 0 0 2 | c = c\n"));
  }
}
