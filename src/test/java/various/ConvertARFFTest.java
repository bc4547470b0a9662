/*
 * Converts synthetic ARFF files with ConvertARFF and spot-checks each output format. The first run
 * passes a training and a test file with all, and the second passes a single file with txt.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertARFFTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesEveryOutputKind() throws Exception {
    File dir = tmp.getRoot();
    ArffFixtures.clouds(dir, "tr.arff", 2, 10, 1.0, 1);
    ArffFixtures.clouds(dir, "te.arff", 2, 6, 1.0, 2);
    ProgramRunner r = ProgramRunner.run(dir, null, "various.ConvertARFF", "1", "tr.arff", "te.arff", "all");
    assertEquals(r.err, 0, r.exitCode);
    List<String> fu = Files.readAllLines(new File(dir, "tr.fu").toPath());
    assertEquals("10", fu.get(0).trim());
    assertEquals("2", fu.get(1).trim());
    assertTrue(fu.get(2), fu.get(2).trim().endsWith("-1")); // class index 0
    List<String> torch = Files.readAllLines(new File(dir, "te.torch").toPath());
    // The torch header gives rows and columns, 6 instances by 2 features plus the class, so the
    // file has 7 lines.
    assertEquals("6 3", torch.get(0).trim());
    assertEquals(7, torch.size());
    List<String> light = Files.readAllLines(new File(dir, "te.light").toPath());
    // The second instance is labelled 1 in SVM-light form, followed by index:value pairs for both
    // features.
    assertTrue(light.get(1), light.get(1).matches("1 1:\\S+ 2:\\S+"));
    r = ProgramRunner.run(dir, null, "various.ConvertARFF", "0", "tr.arff", "txt");
    assertEquals(r.err, 0, r.exitCode);
    List<String> txt = Files.readAllLines(new File(dir, "tr.txt").toPath());
    assertEquals(10, txt.size());
    assertTrue(txt.get(1), txt.get(1).trim().endsWith("1.0"));
  }
}
