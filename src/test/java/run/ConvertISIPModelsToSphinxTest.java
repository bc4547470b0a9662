/*
 * Writes a small ISIP model directory (transitions, a binary state file, and text lists of models
 * and phones). It runs run.ConvertISIPModelsToSphinx on that directory and checks the Sphinx mdef
 * and the size of the means file.
 */
package run;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;

public class ConvertISIPModelsToSphinxTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private void write(String name, String text) throws Exception
  {
    Files.write(new File(folder.getRoot(), "isip/" + name).toPath(), text.getBytes("UTF-8"));
  }

  @Test
  public void writesASphinxModelDirectoryFromISIPFiles() throws Exception
  {
    new File(folder.getRoot(), "isip").mkdirs();
    write("transitions.txt", "num_transitions = 1\n\ntransition: 0\nnum_states: 5\n" +
      "0 1 0 0 0\n0 0.5 0.5 0 0\n0 0 0.5 0.5 0\n0 0 0 0.5 0.5\n0 0 0 0 0\n");
    // 7 states of dimension 1: one Gaussian each, the last state with two
    DataOutputStream states = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), "isip/states.bin")));
    // The binary file holds big-endian ints and floats: the state count 7 and the dimension 1,
    // then for each state its Gaussian count, and for each Gaussian its weight, mean and variance.
    states.writeInt(7);
    states.writeInt(1);
    for (int s = 0; s < 7; s++)
    {
      int n = (s == 6) ? 2 : 1;
      states.writeInt(n);
      for (int m = 0; m < n; m++)
      {
        // The weights 1/n sum to 1, and state s's Gaussians have means s and s+1, so state 6 has
        // means 6 and 7.
        states.writeFloat(1.0f / n);
        states.writeFloat(s + m);
        states.writeFloat(1.0f);
      }
    }
    states.close();
    StringBuilder models = new StringBuilder("num_models = 3\n");
    // Each model lists three state indices; m2 shares states 0 and 2 with m0 and has the
    // two-Gaussian state 6 in the middle.
    int[][] indices = {{0, 1, 2}, {3, 4, 5}, {0, 6, 2}};
    for (int i = 0; i < 3; i++)
      models.append("\nmodel: " + i + "\nname: m" + i + "\nnum_states: 5\nnum_emitting_states: 3\nstates: 3 " +
        indices[i][0] + " " + indices[i][1] + " " + indices[i][2] + " transition: 0\n");
    write("tied_models.txt", models.toString());
    write("tied_phones.txt", "num_phones = 3\n# name size indices count model\n" +
      "sil 1 0 1 0\naa 1 1 1 1\nsil-aa+sil 3 0 1 0 1 2\n");

    ProgramRunner r = ProgramRunner.run(folder.getRoot(), null, "run.ConvertISIPModelsToSphinx", "isip/", "sphinx");
    assertEquals(r.err, 0, r.exitCode);
    List<String> mdef = Files.readAllLines(new File(folder.getRoot(), "sphinx/mdef").toPath());
    assertEquals("2 n_base", mdef.get(1));
    assertEquals("7 n_tied_state", mdef.get(4));
    assertEquals("aa\t-\t-\t-\tn/a\t0\t3\t4\t5\tN", mdef.get(11));
    // The triphone row takes m2's state indices 0, 6 and 2, while aa's own row takes m1's 3, 4 and
    // 5.
    assertEquals("aa\tsil\tsil\ti\tn/a\t0\t0\t6\t2\tN", mdef.get(12));
    // 7 senones x 2 densities x 1 dimension, after a 22-byte header, the magic and 5 counts
    assertEquals(22 + 4 + 5 * 4 + 14 * 4, new File(folder.getRoot(), "sphinx/means").length());
  }
}
