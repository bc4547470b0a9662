/*
 * Checks that HMM sets score a pattern the same after being written and read back as plain zips,
 * shared-state zips and HTK text. It also checks that N-best paths survive their run-length
 * strings. twoModels builds a set with one tied state. scores runs recognition and orders the
 * N-best scores by model index, so results from different sets compare directly.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetOfHMMsFileTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Two 3-state models with two Gaussians per state, the second tied to the first's middle state. */
  static SetOfPlainContinuousHMMs twoModels()
  {
    ContinuousHMM a = ContinuousHMMTest.leftRight(new float[][] {{0, 0}, {5, -3}, {10, 2}},
      new float[][] {{1, 1}, {2, 0.5f}, {1, 3}});
    // Splitting gives each state two Gaussians.
    a.splitGaussianWithLargestWeightForAllMixtures();
    ContinuousHMM b = ContinuousHMMTest.leftRight(new float[][] {{1, 1}, {4, -2}, {8, 1}},
      new float[][] {{1, 2}, {2, 1}, {1, 1}});
    MixtureOfGaussianPDFs[] mb = b.getMixturesOfGaussianPDFs();
    // Model b's middle state becomes the same mixture object as a's.
    mb[1] = a.getMixturesOfGaussianPDFs()[1];
    // Rebuilding with mb makes b use the tied mixture whatever the getter returned.
    b = new ContinuousHMM(b.getTransitionMatrix(), mb, HMM.Topology.LEFTRIGHT_NO_SKIPS);
    return new SetOfPlainContinuousHMMs(new ContinuousHMM[] {a, b},
      new TableOfLabels(new String[] {"aa", "b-aa+c"}), new EmptyPatternGenerator(2));
  }

  private static float[] scores(SetOfPlainContinuousHMMs set, Pattern pattern)
  {
    set.findBestModelAndItsScore(pattern);
    int[] n = set.getHMMIndicesInNBestList();
    float[] f = set.getScoresOfNBestList();
    float[] out = new float[f.length];
    for (int i = 0; i < f.length; i++)
      out[n[i]] = f[i];
    return out;
  }

  @Test
  public void plainSharedAndHTKFilesScoreAPatternTheSame()
  {
    SetOfPlainContinuousHMMs set = twoModels();
    // 40 frames are drawn from model a with a fixed seed.
    Pattern pattern = new Pattern(new HMMToy(set.getHMMs()[0], new Random(3)).getSequence(40));
    float[] expected = scores(set, pattern);

    String zip = new File(folder.getRoot(), "hmms.zip").getPath();
    set.writeToJARFile(zip);
    // The reader picks the set class from the file; a plain set is expected here.
    SetOfHMMs read = SetOfHMMsFile.read(zip);
    assertTrue(read instanceof SetOfPlainContinuousHMMs);
    assertArrayEquals(expected, scores((SetOfPlainContinuousHMMs) read, pattern), 1e-4f);
    assertEquals(set.getPatternGenerator(), read.getPatternGenerator());
    assertEquals("b-aa+c", read.getTableOfLabels().getFirstLabel(1));

    SetOfSharedContinuousHMMs shared = set.convertToSharedHMMs();
    // a has three states and b two of its own besides the tied one, giving 5.
    assertEquals(5, shared.getNumberOfStates());
    // The two models' transition matrices collapse to one.
    assertEquals(1, shared.getNumberOfTransitionMatrices());
    String sharedZip = new File(folder.getRoot(), "shared.zip").getPath();
    shared.writeToJARFile(sharedZip);
    SetOfSharedContinuousHMMs sharedRead = (SetOfSharedContinuousHMMs) SetOfHMMsFile.read(sharedZip);
    // b's middle state is a's state 1; its other states are 3 and 4.
    assertArrayEquals(new int[] {3, 1, 4}, sharedRead.getStateIndices(1));
    assertArrayEquals(expected, scores(sharedRead.convertToPlainHMMs(), pattern), 1e-4f);

    String htk = new File(folder.getRoot(), "hmms.txt").getPath();
    set.writeToHTKFile(htk);
    SetOfPlainContinuousHMMs fromHTK = HTKInterfacer.getPlainHMMsFromFile(htk, new EmptyPatternGenerator(2));
    assertArrayEquals(expected, scores(fromHTK, pattern), 1e-4f);
  }

  @Test
  public void nBestPathsGoThroughTheirRunLengthStrings()
  {
    SetOfPlainContinuousHMMs set = twoModels();
    // This pattern comes from model b.
    Pattern pattern = new Pattern(new HMMToy(set.getHMMs()[1], new Random(5)).getSequence(40));
    set.findBestModelAndItsScore(pattern);
    // The array is cloned because later calls may reuse it.
    float[] fscores = set.getScoresOfNBestList().clone();
    String[] paths = set.getPathsOfNBestListUsingRunLengthEncodingAsStrings();
    assertTrue(paths[0].startsWith(set.getBestModel() + ":"));

    SetOfPlainContinuousHMMs other = twoModels();
    // A fresh set takes the two paths joined by a space.
    other.setPathsOfNBestList(paths[0] + " " + paths[1], 2);
    assertArrayEquals(set.getHMMIndicesInNBestList(), other.getHMMIndicesInNBestList());
    assertArrayEquals(set.getPathsOfNBestList()[1], other.getPathsOfNBestList()[1]);
    // Rescoring the pattern along the given paths reproduces the scores.
    assertArrayEquals(fscores, other.getScoresOfLastNBestList(pattern), 1e-3f);
    assertEquals(pattern.getNumOfFrames(), other.getNumberOfFramesOfLastPattern());
  }
}
