package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
    for (int k = 0; k < 3; k++)
    {
      MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[3];
      for (int j = 0; j < 3; j++)
        mixtures[j] = new MixtureOfGaussianPDFs(new GaussianPDF[] {new DiagonalCovarianceGaussianPDF(
          new float[] {k, j}, new float[] {1, 1})}, new float[] {1}, true);
      hmms[k] = new ContinuousHMM(new float[][] {{0, 1, 0, 0, 0}, {0, 0.5f, 0.5f, 0, 0}, {0, 0, 0.5f, 0.5f, 0},
        {0, 0, 0, 0.5f, 0.5f}, {0, 0, 0, 0, 0}}, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
    }
    new SetOfPlainContinuousHMMs(hmms, new TableOfLabels(new String[] {"a", "b", "c"}),
      new EmptyPatternGenerator(2)).writeToJARFile(new File(folder.getRoot(), "hmms.zip").getPath());
    Files.write(new File(folder.getRoot(), "code.txt").toPath(),
      ("1 -1 0 1 1 -1 1 0 0\n-1 1 1 0 -1 1 -1 0 1\n0 0 -1 -1 1 1 1 1 -1\n").getBytes("UTF-8"));

    StringBuilder arff = new StringBuilder("@relation two\n@attribute x numeric\n@attribute y numeric\n" +
      "@attribute class {no,yes}\n@data\n");
    Random random = new Random(2);
    for (int i = 0; i < 40; i++)
      arff.append(random.nextGaussian() + (i % 2) * 2).append(',').append(random.nextGaussian())
        .append(',').append((i % 2 == 0) ? "no" : "yes").append('\n');
    new File(folder.getRoot(), "data").mkdirs();
    Files.write(new File(folder.getRoot(), "data/two.arff").toPath(), arff.toString().getBytes("UTF-8"));

    ProgramRunner r = ProgramRunner.run(folder.getRoot(), null, "various.MEHMMSupportVectors",
      "data", "code.txt", "hmms.zip", "2", "2", "-C", "1.0");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("40 instances and"));
    int nyes = Files.readAllLines(new File(folder.getRoot(), "data/two_yes.txt").toPath()).size();
    int nno = Files.readAllLines(new File(folder.getRoot(), "data/two_no.txt").toPath()).size();
    assertEquals(40, nyes + nno);
    assertTrue(nyes > 0);
  }
}
