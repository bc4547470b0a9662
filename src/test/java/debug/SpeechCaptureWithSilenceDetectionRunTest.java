/*
 * Builds two continuous HMMs with one emitting state and a single 39-dimensional diagonal Gaussian
 * each. It writes them, with their labels and an MFCC pattern generator, into a zip file in a
 * temporary folder. It then runs debug.SpeechCaptureWithSilenceDetectionTest in a child JVM on
 * that file and expects exit code 0. A second run without arguments must exit with 1 and print a
 * usage text.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.MFCCPatternGenerator;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

public class SpeechCaptureWithSilenceDetectionRunTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void setsUpCaptureWithTheRateOfTheModels() throws Exception
  {
    ContinuousHMM[] hmms = new ContinuousHMM[2];
    for (int k = 0; k < 2; k++)
    {
      // Variances of 1 for the first model and 2 for the second keep the two models apart, while
      // all means stay zero.
      float[] fvariances = new float[39];
      java.util.Arrays.fill(fvariances, 1 + k);
      MixtureOfGaussianPDFs mixture = new MixtureOfGaussianPDFs(new GaussianPDF[] {
        new DiagonalCovarianceGaussianPDF(new float[39], fvariances)}, new float[] {1}, true);
      // The three-by-three matrix has non-emitting entry and exit states around one emitting
      // state; entry always moves to it, and it stays or exits with 0.5 each.
      hmms[k] = new ContinuousHMM(new float[][] {{0, 1, 0}, {0, 0.5f, 0.5f}, {0, 0, 0}},
        new MixtureOfGaussianPDFs[] {mixture}, HMM.Topology.LEFTRIGHT_NO_SKIPS);
    }
    // The zip is written into the folder that becomes the child JVM's working directory, so the
    // program can open it by the bare name hmms.zip.
    new SetOfPlainContinuousHMMs(hmms, new TableOfLabels(new String[] {"zero", "one"}),
      new MFCCPatternGenerator(200, 80, 8000, 256)).writeToJARFile(new File(folder.getRoot(), "hmms.zip").getPath());

    ProgramRunner r = ProgramRunner.run(folder.getRoot(), null, "debug.SpeechCaptureWithSilenceDetectionTest", "hmms.zip");
    // Passing r.err as the message shows the child's error output whenever the exit code is not 0.
    assertEquals(r.err, 0, r.exitCode);
    ProgramRunner usage = ProgramRunner.run(folder.getRoot(), null, "debug.SpeechCaptureWithSilenceDetectionTest");
    assertEquals(1, usage.exitCode);
    assertTrue(usage.out.contains("Usage"));
  }
}
