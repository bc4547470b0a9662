/*
 * Runs the MEHMMSupportVectors program on data whose expected per-instance score differences can
 * be derived by hand. The test writes three 3-state HMMs with one unit-variance Gaussian per
 * state, a 3 × 9 code matrix and a two-attribute ARFF drawn from a seeded random generator. It
 * then runs the program on the folders and files. The differences the program writes to the yes
 * and no files are pooled, sorted and compared with 2 − 2x computed for each instance.
 */
package various;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

public class MEHMMSupportVectorsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void splitsGaussianScoreDifferencesBySupportVectors() throws Exception
  {
    // three 3-state models of dimension 2: the 9 states are the classifiers of the code matrix
    ContinuousHMM[] hmms = new ContinuousHMM[3];
    // Model k, state j gets a single diagonal Gaussian with mean (k, j) and unit variances, so
    // every state differs only in its mean.
    for (int k = 0; k < 3; k++)
    {
      MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[3];
      for (int j = 0; j < 3; j++)
        mixtures[j] = new MixtureOfGaussianPDFs(new GaussianPDF[] {new DiagonalCovarianceGaussianPDF(
          new float[] {k, j}, new float[] {1, 1})}, new float[] {1}, true);
      // A 5 × 5 transition matrix: rows 0 and 4 are the non-emitting entry and exit states, and
      // each emitting state stays or moves on with probability 0.5 each.
      hmms[k] = new ContinuousHMM(new float[][] {{0, 1, 0, 0, 0}, {0, 0.5f, 0.5f, 0, 0}, {0, 0, 0.5f, 0.5f, 0},
        {0, 0, 0, 0.5f, 0.5f}, {0, 0, 0, 0, 0}}, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
    }
    // The models, the labels a, b, c and a 2-dimensional generator go into the hmms.zip file that
    // the program loads.
    new SetOfPlainContinuousHMMs(hmms, new TableOfLabels(new String[] {"a", "b", "c"}),
      new EmptyPatternGenerator(2)).writeToJARFile(new File(folder.getRoot(), "hmms.zip").getPath());
    Files.write(new File(folder.getRoot(), "code.txt").toPath(),
      ("1 -1 0 1 1 -1 1 0 0\n-1 1 1 0 -1 1 -1 0 1\n0 0 -1 -1 1 1 1 1 -1\n").getBytes("UTF-8"));

    StringBuilder arff = new StringBuilder("@relation two\n@attribute x numeric\n@attribute y numeric\n" +
      "@attribute class {no,yes}\n@data\n");
    // A fixed seed keeps the data and the expected values identical on every run.
    Random random = new Random(2);
    double[] expected = new double[40];
    for (int i = 0; i < 40; i++)
    {
      // Odd instances ("yes") are shifted by 2 along x, towards the mean of model c, state 0.
      double x = random.nextGaussian() + (i % 2) * 2;
      // classifier 0 is state 0 of model a (mean 0,0), classifier 6 state 0 of model c (mean 2,0)
      expected[i] = 2 - 2 * x;
      arff.append(x).append(',').append(random.nextGaussian())
        .append(',').append((i % 2 == 0) ? "no" : "yes").append('\n');
    }
    new File(folder.getRoot(), "data").mkdirs();
    Files.write(new File(folder.getRoot(), "data/two.arff").toPath(), arff.toString().getBytes("UTF-8"));

    ProgramRunner r = ProgramRunner.run(folder.getRoot(), null, "various.MEHMMSupportVectors",
      "data", "code.txt", "hmms.zip", "2", "2", "-C", "1.0");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("40 instances and"));
    List<String> yes = Files.readAllLines(new File(folder.getRoot(), "data/two_yes.txt").toPath());
    List<String> differences = new ArrayList<>(yes);
    // Only the pooled total is checked, so the split between the two files does not matter.
    differences.addAll(Files.readAllLines(new File(folder.getRoot(), "data/two_no.txt").toPath()));
    assertEquals(40, differences.size());
    assertTrue(yes.size() > 0);
    // the HMMs' mixtures score the instances: log p(x|a,0) - log p(x|c,0) = 2 - 2x
    double[] got = differences.stream().mapToDouble(Double::parseDouble).sorted().toArray();
    Arrays.sort(expected);
    assertArrayEquals(expected, got, 1e-4);
  }
}
