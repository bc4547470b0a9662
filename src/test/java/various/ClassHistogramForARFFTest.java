/*
 * Runs various.ClassHistogramForARFF on a list file in a temporary folder. It checks that the
 * commented entry is skipped and that one count per class is printed for each listed ARFF file.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassHistogramForARFFTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsEachListedFilesClassesInDeclarationOrder() throws Exception {
    Files.write(new File(tmp.getRoot(), "a.arff").toPath(), ("@relation a\n@attribute x numeric\n"
        + "@attribute class {yes,maybe,no}\n@data\n1,no\n2,yes\n3,no\n4,no\n5,yes\n").getBytes());
    Files.write(new File(tmp.getRoot(), "list.txt").toPath(), "# old.arff\na.arff\n".getBytes());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ClassHistogramForARFF", "list.txt");
    assertEquals(r.err, 0, r.exitCode);
    // Counts follow the declared class order yes, maybe, no: 2, 0, 3, with 0 for the unused class
    // maybe.
    assertEquals("Skipping # old.arff\nReading a.arff\n2\n0\n3\n", r.out);
  }
}
