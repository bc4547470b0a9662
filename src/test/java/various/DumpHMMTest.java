/*
 * Builds a set of two one-state continuous HMMs and saves it to a zip twice, once plain and once
 * converted to shared form. DumpHMM is then run on each file, and its output must name the set's
 * class and print each model in HTK text form with its label, mean vector and transition matrix.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

public class DumpHMMTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static ContinuousHMM oneStateModel(float fmean)
  {
    // One diagonal Gaussian with mean (fmean, 0) and variances 1 and 2, weighted 1.
    MixtureOfGaussianPDFs mixture = new MixtureOfGaussianPDFs(new GaussianPDF[] {
      new DiagonalCovarianceGaussianPDF(new float[] {fmean, 0}, new float[] {1, 2})}, new float[] {1}, true);
    // Three states with the first and last non-emitting: entry goes straight to the one emitting
    // state, which loops or exits with probability 0.5 each.
    return new ContinuousHMM(new float[][] {{0, 1, 0}, {0, 0.5f, 0.5f}, {0, 0, 0}},
      new MixtureOfGaussianPDFs[] {mixture}, HMM.Topology.LEFTRIGHT_NO_SKIPS);
  }

  @Test
  public void printsPlainAndSharedSetsAsHTKText() throws Exception
  {
    // The models are labelled yes and no, with two-dimensional features to match the two-value
    // means.
    SetOfPlainContinuousHMMs set = new SetOfPlainContinuousHMMs(
      new ContinuousHMM[] {oneStateModel(1.5f), oneStateModel(-2f)},
      new TableOfLabels(new String[] {"yes", "no"}), new EmptyPatternGenerator(2));
    set.writeToJARFile(new File(folder.getRoot(), "hmms.zip").getPath());
    set.convertToSharedHMMs().writeToJARFile(new File(folder.getRoot(), "shared.zip").getPath());

    ProgramRunner plain = ProgramRunner.run(folder.getRoot(), null, "various.DumpHMM", "hmms.zip");
    assertEquals(plain.err, 0, plain.exitCode);
    assertTrue(plain.out.contains("SetOfPlainContinuousHMMs"));
    assertTrue(plain.out.contains("~h \"yes\""));
    // The mean vector of the first model, yes, printed after its length.
    assertTrue(plain.out.contains("<MEAN> 2\n 1.5 0.0"));
    assertTrue(plain.out.contains("~h \"no\""));

    ProgramRunner shared = ProgramRunner.run(folder.getRoot(), null, "various.DumpHMM", "shared.zip");
    assertEquals(shared.err, 0, shared.exitCode);
    assertTrue(shared.out.contains("SetOfSharedContinuousHMMs"));
    assertTrue(shared.out.contains("<MEAN> 2\n -2.0 0.0"));
    // The shared form also prints the transition matrix row by row after its size.
    assertTrue(shared.out.contains("<TRANSP> 3\n 0.0 1.0 0.0\n 0.0 0.5 0.5"));
  }
}
