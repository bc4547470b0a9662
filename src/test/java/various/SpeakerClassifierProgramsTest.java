/*
 * Builds small HTK feature files and runs three speaker programs on them. CreateSpeakerClassifier
 * trains and saves models/sp7.svm, and SVMVerification then scores it for an owner list line and
 * an impostor list line. CreateSpeakerSVM trains a sigmoid-scored SVM with separate -n/-N files.
 * Speaker files cluster at +1.5 on the first feature and background files at -1.5, so the two
 * classes separate clearly.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CreateSpeakerClassifier, CreateSpeakerSVM and SVMVerification on HTK files made here. */
public class SpeakerClassifierProgramsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Working directory of every run, set before each test by makeFiles.
   */
  private File dir;

  /** An HTK parameter file (USER kind) of n 2-dimensional frames round (mean, 0). */
  private void htk(String name, int n, double mean, long seed) throws Exception {
    Random random = new Random(seed);
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
      // The 12-byte HTK header holds the frame count, the sample period in 100 ns units (10 ms
      // here), the bytes per frame (two 4-byte floats) and parameter kind 9, and n big-endian
      // float pairs follow it.
      out.writeInt(n);
      out.writeInt(100000);
      out.writeShort(8);
      out.writeShort(9);
      for (int i = 0; i < n; i++) {
        out.writeFloat((float) (mean + random.nextGaussian()));
        out.writeFloat((float) random.nextGaussian());
      }
    }
  }

  @Before
  public void makeFiles() throws Exception {
    dir = tmp.getRoot();
    // The 460-frame pair trains the models; the 40-frame pair is the verification input for sp7
    // and the -n/-N input for sp8.
    htk("spk.htk", 460, 1.5, 1);
    htk("ubm.htk", 460, -1.5, 2);
    htk("spk2.htk", 40, 1.5, 3);
    htk("ubm2.htk", 40, -1.5, 4);
    new File(dir, "models").mkdirs();
  }

  @Test
  public void createSpeakerClassifierThenVerification() throws Exception {
    ProgramRunner r = ProgramRunner.run(dir, null, "various.CreateSpeakerClassifier",
        "-C", "1.0", "-G", "1.0", "-k", "0", "-D", "-t", "spk.htk", "-T", "ubm.htk", "-W", "weka.classifiers.SVM",
        "-Z", "true", "-a", "420", "-b", "40", "-o", "true", "-d", "models/sp7.svm");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Time taken to train model"));
    assertTrue("-o true: no model printout", !r.out.contains("ScoreMultiClassClassifier"));
    assertTrue(r.out, r.out.contains("Number of distinct support vectors: "));
    assertTrue(r.out, r.out.contains("Total Number of Instances               80"));

    // The speaker id 7, with the models folder and the extension svm, points back at
    // models/sp7.svm.
    ArffFixtures.text(dir, "list.txt", "7 owner spk2.htk\n7 impostor ubm2.htk\n");
    r = ProgramRunner.run(dir, null, "various.SVMVerification", "list.txt", "models", "svm", "0");
    assertEquals(r.err, 0, r.exitCode);
    String[] lines = r.out.trim().split("\n");
    assertEquals(r.out, 2, lines.length);
    // mean of +1/-1 frame votes, positive for the speaker
    assertTrue(r.out, Double.parseDouble(lines[0].split(" ")[2]) > 0.8);
    assertTrue(r.out, Double.parseDouble(lines[1].split(" ")[2]) < -0.8);
  }

  @Test
  public void createSpeakerSVMWithSigmoid() throws Exception {
    ProgramRunner r = ProgramRunner.run(dir, null, "various.CreateSpeakerSVM",
        "-C", "1.0", "-t", "spk.htk", "-T", "ubm.htk", "-n", "spk2.htk", "-N", "ubm2.htk",
        "-Z", "true", "-a", "-1", "-b", "-1", "-o", "false", "-q", "true", "-d", "models/sp8.svm");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue("-o false: the model is printed", r.out.contains("SVMWithSigmoid"));
    assertTrue(r.out, r.out.contains("Sigmoid P(positive | s) = 1 / (1 + exp(-"));
    // 80 matches the 40 + 40 frames of spk2.htk and ubm2.htk.
    assertTrue(r.out, r.out.contains("Total Number of Instances               80"));
    assertTrue(new File(dir, "models/sp8.svm").exists());
  }
}
