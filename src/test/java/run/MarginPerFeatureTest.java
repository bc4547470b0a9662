/*
 * The first test checks the class encoding that CreateEncodingMatrix builds from a matrix of
 * margins between models. The second builds three 39-dimensional left-right HMMs and samples a
 * three-segment sentence from them. It stores the models, a TRN file, the features, and a DTL
 * whose locators carry each segment's N-best paths. It then runs run.MarginPerFeature on the DTL
 * and checks the margin matrix, a per-frame histogram and the state margin file it writes.
 */
package run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DataLocator;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.HMMToy;
import edu.ucsd.asr.MFCCPatternGenerator;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

public class MarginPerFeatureTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static ContinuousHMM model(int k)
  {
    // Each emitting state stays with probability 0.8 and moves on with 0.2, with no skips.
    float[][] a = {{0, 1, 0, 0, 0}, {0, 0.8f, 0.2f, 0, 0}, {0, 0, 0.8f, 0.2f, 0}, {0, 0, 0, 0.8f, 0.2f}, {0, 0, 0, 0, 0}};
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[3];
    for (int j = 0; j < 3; j++)
    {
      float[] mean = new float[39];
      float[] var = new float[39];
      // State j of model k has mean 3k + j in every dimension, so model 0's states sit at 0, 1, 2,
      // model 1's at 3, 4, 5 and model 2's at 6, 7, 8, all with variance 1.
      java.util.Arrays.fill(mean, 3 * k + j);
      java.util.Arrays.fill(var, 1);
      mixtures[j] = new MixtureOfGaussianPDFs(new GaussianPDF[] {new DiagonalCovarianceGaussianPDF(mean, var)},
        new float[] {1}, true);
    }
    return new ContinuousHMM(a, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
  }

  private File file(String path)
  {
    File f = new File(folder.getRoot(), path);
    f.getParentFile().mkdirs();
    return f;
  }

  @Test
  public void aRivalSeenInOneDirectionKeepsItsWholeMargin()
  {
    // 1 was a rival of 0 only (margin 4); 0 and 2 were rivals both ways (margin 3): 2 is closer to 0
    double[][] dmargins = {{0, 4, 3}, {0, 0, 0}, {3, 0, 0}};
    // Pair 0–2 has margin 3, and pair 0–1 has margin 4, counted whole although only row 0 holds
    // it. The closer pair fills the first column (0 as 1, 2 as -1), and 0–1 fills the second.
    int[][] ncode = edu.ucsd.asr.CreateEncodingMatrix.getEncodingMatrix(dmargins, 1);
    assertEquals("[[1, -1], [0, 1], [-1, 0]]", java.util.Arrays.deepToString(ncode));
  }

  @Test
  public void marginsOfTheCorrectModelAgainstItsBestRival() throws Exception
  {
    PatternGenerator generator = new MFCCPatternGenerator(400, 160, 16000, 512);
    TableOfLabels table = new TableOfLabels(new String[] {"aa", "bb", "cc"});
    ContinuousHMM[] hmms = {model(0), model(1), model(2)};
    SetOfPlainContinuousHMMs set = new SetOfPlainContinuousHMMs(hmms, table, generator);
    // Only the DTL path is passed, and the program runs from the separate folder out, so the
    // models, the TRN and the features are placed in the tree around that DTL.
    String sim = "3models/mfcc39/lr/mono/iso/bw/1/";
    set.writeToJARFile(file(sim + "hmms.zip").getPath());
    StringBuilder trn = new StringBuilder(generator.toString()).append(table.toString());
    Files.write(file("3models/mfcc39/simulation.TRN").toPath(), trn.toString().getBytes("UTF-8"));

    // one sentence: aa, cc, bb; each segment's N-best paths go into its locator's comment
    int[] order = {0, 2, 1};
    float[][][] segments = new float[3][][];
    int ntotal = 0;
    // A fixed seed makes the sampled segments repeatable.
    Random random = new Random(7);
    for (int i = 0; i < 3; i++)
    {
      segments[i] = new HMMToy(hmms[order[i]], random).getSequence(40);
      ntotal += segments[i].length;
    }
    float[][] sentence = new float[ntotal][];
    StringBuilder dtl = new StringBuilder("DataLocator.Type = LABELS_AND_ENDPOINTS\nEND_OF_HEADER\n");
    int nfirst = 0;
    for (int i = 0; i < 3; i++)
    {
      System.arraycopy(segments[i], 0, sentence, nfirst, segments[i].length);
      // Scoring the segment has to come first: the N-best paths read two lines below come from
      // this call.
      set.findBestModelAndItsScore(new Pattern(segments[i]));
      int nlast = nfirst + segments[i].length - 1;
      // Endpoints are in samples, frame index × 160. A first segment of L frames spans 0 to (L-1)
      // × 160, and the next segment starts at frame L.
      dtl.append(new DataLocator("/corpus/s1.wav", new String[] {table.getFirstLabel(order[i])},
        new int[][] {{nfirst * 160, nlast * 160}},
        String.join(" ", set.getPathsOfNBestListUsingRunLengthEncodingAsStrings()))).append('\n');
      nfirst = nlast + 1;
    }
    SetOfPatterns features = new SetOfPatterns(generator);
    features.addPattern(new Pattern(sentence));
    features.writeToFile(file("features/mfcc39/test/s1.FEA").getPath());
    Files.write(file(sim + "classification/test/results.DTL").toPath(), dtl.toString().getBytes("UTF-8"));

    File out = folder.newFolder("out");
    ProgramRunner r = ProgramRunner.run(out, null, "run.MarginPerFeature",
      file(sim + "classification/test/results.DTL").getPath());
    assertEquals(r.err, 0, r.exitCode);
    List<String> margins = Files.readAllLines(new File(out, "margins.txt").toPath());
    assertEquals(3, margins.size());
    for (int i = 0; i < 3; i++)
    {
      String[] row = margins.get(i).trim().split("\\s+");
      for (int j = 0; j < 3; j++)
        assertTrue(margins.get(i), (i == j) ? Double.parseDouble(row[j]) == 0 : Double.parseDouble(row[j]) > 0);
    }
    // hist_0_aa holds one line per frame of segment 0, with 39 values on each line.
    assertEquals(segments[0].length, Files.readAllLines(new File(out, "hist_0_aa.txt").toPath()).size());
    assertEquals(39, Files.readAllLines(new File(out, "hist_0_aa.txt").toPath()).get(0).trim().split(" ").length);
    assertTrue(Files.readAllLines(new File(out, "stateMargins.CMF").toPath()).get(0).contains("aa0 aa1 aa2"));
  }
}
