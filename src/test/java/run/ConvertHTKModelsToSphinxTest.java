/*
 * Builds an HTK text model file with three 5-state HMMs: sil, aa and the triphone sil-aa+sil. It
 * runs run.ConvertHTKModelsToSphinx on that file and checks the mdef, the binary means and the
 * transition matrices written to the sphinx directory. It then reads the mdef back with
 * various.ConvertSphinx.
 */
package run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;

public class ConvertHTKModelsToSphinxTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A state with one Gaussian of dimension 2. */
  static String state(int n, float mean)
  {
    // State n gets one Gaussian with mean (mean, 0), variances 1 and 2, and a fixed GCONST.
    return "<STATE> " + n + "\n<MEAN> 2\n " + mean + " 0.0\n<VARIANCE> 2\n 1.0 2.0\n<GCONST> 5.0\n";
  }

  static String model(String name, float mean)
  {
    // States 2 to 4 are the emitting ones, with means mean, mean+1 and mean+2, and the transition
    // matrix goes left to right with no skips.
    return "~h \"" + name + "\"\n<BEGINHMM>\n<NUMSTATES> 5\n" + state(2, mean) + state(3, mean + 1) +
      state(4, mean + 2) + "<TRANSP> 5\n 0 1 0 0 0\n 0 0.6 0.4 0 0\n 0 0 0.6 0.4 0\n 0 0 0 0.7 0.3\n" +
      " 0 0 0 0 0\n<ENDHMM>\n";
  }

  @Test
  public void writesASphinxModelDirectoryFromHTKText() throws Exception
  {
    String mmf = "~o\n<STREAMINFO> 1 2\n<VECSIZE> 2<NULLD><USER><DIAGC>\n" + model("sil", 0) +
      model("aa", 5) + model("sil-aa+sil", 6);
    Files.write(new File(folder.getRoot(), "hmms.txt").toPath(), mmf.getBytes("UTF-8"));

    ProgramRunner r = ProgramRunner.run(folder.getRoot(), null, "run.ConvertHTKModelsToSphinx", "hmms.txt", "sphinx");
    assertEquals(r.err, 0, r.exitCode);
    List<String> mdef = Files.readAllLines(new File(folder.getRoot(), "sphinx/mdef").toPath());
    assertEquals("2 n_base", mdef.get(1));
    assertEquals("1 n_tri", mdef.get(2));
    // Three models of three states each give 9 tied states, 6 of which come from the
    // context-independent sil and aa.
    assertEquals("9 n_tied_state", mdef.get(4));
    assertEquals("6 n_tied_ci_state", mdef.get(5));
    assertEquals("sil\t-\t-\t-\tfiller\t0\t0\t1\t2\tN", mdef.get(10));
    // The triphone's states are numbered after those of the two base phones: 6, 7 and 8.
    assertEquals("aa\tsil\tsil\ti\tn/a\t0\t6\t7\t8\tN", mdef.get(12));

    DataInputStream means = new DataInputStream(new FileInputStream(new File(folder.getRoot(), "sphinx/means")));
    byte[] header = new byte["s3\nversion 1.0\nendhdr\n".length()];
    means.readFully(header);
    assertEquals("s3\nversion 1.0\nendhdr\n", new String(header, "US-ASCII"));
    // After the 22-byte header come this int and then the counts 9, 1, 1, 2 and 18, where 18 = 9
    // states × 1 Gaussian × 2 dimensions. The first float is sil's first mean, 0.
    assertEquals(0x11223344, means.readInt());
    assertArrayEquals(new int[] {9, 1, 1, 2, 18}, new int[] {means.readInt(), means.readInt(),
      means.readInt(), means.readInt(), means.readInt()});
    assertEquals(0f, means.readFloat(), 0f);
    means.close();
    assertTrue(new File(folder.getRoot(), "sphinx/transition_matrices").length() > 0);

    ProgramRunner count = ProgramRunner.run(folder.getRoot(), null, "various.ConvertSphinx", "sphinx/mdef");
    assertTrue(count.out, count.out.contains("3 triphones"));
  }
}
