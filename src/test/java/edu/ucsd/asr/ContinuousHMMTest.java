/*
 * Builds small left-right continuous HMMs with one diagonal Gaussian per state. The first test
 * samples data from a known model and checks that Baum-Welch training from a flat start recovers
 * that model's means, variances and self-loops. The second checks that the Viterbi score agrees
 * with the score evolution along the decoded path, the per-dimension scores,
 * calculateSequenceProbability and the decoder's frame-by-frame context update.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ContinuousHMMTest
{
  /** Left-right HMM, one Gaussian per state, self-loop probability 0.7. */
  static ContinuousHMM leftRight(float[][] means, float[][] variances)
  {
    int n = means.length;
    // For n emitting states the matrix is (n + 2) square, with non-emitting entry 0 and exit n +
    // 1; for n = 3 it is 5 by 5, and the last state's 0.3 leads to the exit.
    float[][] a = new float[n + 2][n + 2];
    a[0][1] = 1;
    for (int i = 1; i <= n; i++)
    {
      a[i][i] = 0.7f;
      a[i][i + 1] = 0.3f;
    }
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[n];
    for (int i = 0; i < n; i++)
      mixtures[i] = new MixtureOfGaussianPDFs(
        new GaussianPDF[] {new DiagonalCovarianceGaussianPDF(means[i], variances[i])}, new float[] {1f}, true);
    return new ContinuousHMM(a, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
  }

  @Test
  public void baumWelchFromFlatStartRecoversTheGeneratingModel() throws Exception
  {
    // Three states in two dimensions, with means and variances distinct enough for each trained
    // Gaussian to be matched to its state.
    float[][] means = {{0, 0}, {5, -3}, {10, 2}};
    float[][] variances = {{1, 1}, {2, 0.5f}, {1, 3}};
    ContinuousHMM generator = leftRight(means, variances);
    // The seeded generator gives 300 sequences of 100 frames each; they are written to a feature
    // file because the initializer and the reestimator read patterns from a file.
    HMMToy toy = new HMMToy(generator, new Random(1));
    SetOfPatterns patterns = new SetOfPatterns(new EmptyPatternGenerator(2));
    for (int i = 0; i < 300; i++)
      patterns.addPattern(new Pattern(toy.getSequence(100)));
    String file = java.io.File.createTempFile("toy", ".FEA").getPath();
    patterns.writeToFile(file);

    // The prototype supplies only the topology; the initializer fills the states from the global
    // mean and variance of the file, so training starts with all states alike.
    ContinuousHMM prototype = leftRight(new float[3][2], new float[][] {{1, 1}, {1, 1}, {1, 1}});
    ContinuousHMM start = HMMInitializer.getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance(prototype, file);
    ContinuousHMM trained = new ContinuousHMMReestimator(start, new SetOfPatterns(file), file,
      new HeaderProperties(), null).getReestimatedHMM();

    assertTrue(trained.isModelOk());
    // State j's self-loop is at row j + 1, since row 0 is the entry state; the tolerances are 0.25
    // for means, 0.35 for variances and 0.05 for the loop.
    for (int j = 0; j < 3; j++)
    {
      GaussianPDF g = trained.getMixturesOfGaussianPDFs()[j].getGaussians()[0];
      assertArrayEquals(means[j], g.getMean(), 0.25f);
      assertArrayEquals(variances[j], g.getVariances(), 0.35f);
      assertEquals(0.7f, trained.getTransitionMatrix()[j + 1][j + 1], 0.05f);
    }
  }

  @Test
  public void viterbiScoreAgreesWithPathScoresAndFrameByFrameDecoding()
  {
    ContinuousHMM hmm = leftRight(new float[][] {{0}, {4}, {8}}, new float[][] {{1}, {1}, {1}});
    // Frames lie near 0 twice, near 4 three times and near 8 once, so the best path is 2 frames in
    // state 1, 3 in state 2 and 1 in state 3.
    Pattern pattern = new Pattern(new float[][] {{0.1f}, {-0.3f}, {4.2f}, {3.9f}, {4.1f}, {7.7f}});
    float fscore = hmm.getScoreUsingViterbi(pattern);
    assertEquals("1x2,2x3,3x1", hmm.getStateSequenceUsingRunLengthEncoding());
    assertArrayEquals(new int[] {2, 3, 1}, ContinuousHMM.getDurationInEachState("5:1x2,2x3,3x1"));

    // The run-length string expands to a 6-frame state path; the score evolution along it must
    // end, at frame index 5, on the Viterbi score.
    int[] npath = ContinuousHMM.decodeRunLength("1x2,2x3,3x1");
    float[] fevolution = hmm.getScoreEvolution(pattern, npath);
    assertEquals(fscore, fevolution[5], 1e-3);
    // With one dimension, summing the per-dimension score of every frame must also give the total
    // path score.
    float fsum = 0;
    for (float[] frame : hmm.getScoreEvolutionPerDimension(pattern, npath))
      fsum += frame[0];
    assertEquals(fscore, fsum, 1e-3);

    float[] fout = new float[6];
    hmm.calculateSequenceProbability(pattern.getParameters(), fout, 0);
    assertEquals(fscore, fout[5], 1e-3);

    // the decoder's one-frame update, entering at frame 0 with a backpointer
    Object context = hmm.getDefaultContext();
    float[] fstateScores = hmm.getProperSizeVectorForOneFrameScore();
    float[] fresult = new float[2];
    Object bp = null;
    // Frame 0 enters with log probability 0 and later frames with log zero, so the model is
    // entered only once; the result must carry the Viterbi score in fresult[1] and return the
    // "start" token as backpointer.
    for (int t = 0; t < 6; t++)
    {
      hmm.getScoresForOneFrame(pattern.getParameters()[t], fstateScores);
      bp = hmm.updateContext(context, (t == 0) ? 0f : HMM.m_fLOG_DOMAIN_ZERO, "start", fstateScores, fresult);
    }
    assertEquals(fscore, fresult[1], 1e-3);
    assertEquals("start", bp);

    // too few frames for three states: no path
    assertEquals(HMM.m_fLOG_DOMAIN_ZERO, hmm.getScoreUsingViterbi(new Pattern(new float[][] {{0f}, {4f}})), 1f);
  }
}
