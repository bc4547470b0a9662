/*
 * Checks two score-handling classifiers. A sigmoid fitted to labelled scores must turn them into
 * probabilities that rise with the score. A Gaussian-mixture classifier, used alone and as the
 * second stage of a two-stage multi-class classifier, must keep its error under 0.1 on held-out
 * three-class data.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import various.ArffFixtures;
import weka.core.Instances;

public class ScoreToProbabilityAndMixturesTest {
  /**
   * A fresh folder for each test holds the ARFF files the fixture writes, and JUnit deletes it
   * afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sigmoidFittingFollowsTheLabelledScores() {
    // positives mostly above 0, negatives mostly below, some overlap
    double[] scores = {-3, -2, -1.5, -1, -0.5, 0.5, -0.2, 0.3, 1, 1.5, 2, 3};
    // Labels pair with scores by index: 0.5 is negative and -0.2 is positive, so no single
    // threshold separates the classes.
    boolean[] positive = {false, false, false, false, false, false, true, true, true, true, true, true};
    SigmoidFitting sigmoid = new SigmoidFitting();
    sigmoid.buildConverter(scores, positive);
    assertTrue(sigmoid.getA() < 0);
    assertTrue(sigmoid.toProbability(-3) < 0.1);
    assertTrue(sigmoid.toProbability(3) > 0.9);
    // Six labels of each kind lie roughly symmetric around 0, so a score of 0 should come out near
    // even odds.
    assertEquals(0.5, sigmoid.toProbability(0), 0.1);
  }

  @Test
  public void gaussiansMixtureAndTwoStagesClassifyClouds() throws Exception {
    Instances train = new Instances(ArffFixtures.clouds(tmp.getRoot(), "tr.arff", 3, 90, 0.8, 4).getPath());
    Instances test = new Instances(ArffFixtures.clouds(tmp.getRoot(), "te.arff", 3, 60, 0.8, 5).getPath());
    train.setLastAttributeAsClass();
    test.setLastAttributeAsClass();

    GaussiansMixture gmm = new GaussiansMixture();
    gmm.setOptions(new String[] {"-I", "2", "-P", "false"});
    gmm.buildClassifier(train);
    assertEquals(3, gmm.getMixturesReference().length);
    // The -I value of 2 shows up as the Gaussian count of the first mixture, and there is one
    // mixture for each of the three classes.
    assertEquals(2, gmm.getMixturesReference()[0].getNumberOfGaussians());
    Evaluation evaluation = new Evaluation(train);
    evaluation.evaluateModel(gmm, test);
    assertTrue(evaluation.toSummaryString(), evaluation.errorRate() < 0.1);

    TwoStagesMultiClassClassifier twoStages = new TwoStagesMultiClassClassifier();
    // The whole -B value is a single array element, so the nested classifier's options, including
    // those after "--", travel together.
    twoStages.setOptions(new String[] {"-B", "weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -K 2 -G 1",
        "-X", "3", "-S", "1", "-M", "weka.classifiers.GaussiansMixture"});
    twoStages.buildClassifier(train);
    evaluation = new Evaluation(train);
    evaluation.evaluateModel(twoStages, test);
    assertTrue(evaluation.toSummaryString(), evaluation.errorRate() < 0.1);
  }
}
