/*
 * Runs the FastStandardizeFilter program on ARFF files in a temporary folder and checks its text
 * output. Numeric attributes are standardized and the nominal one passes through. With -b, a
 * second file is scaled with the first file's statistics.
 */
package weka.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastStandardizeFilterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String HEADER =
      "@relation t\n@attribute a numeric\n@attribute b numeric\n@attribute c {x,y}\n@data\n";

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
  }

  @Test
  public void standardizesOneFileAndASecondWithTheFirstFilesStatistics() throws Exception {
    Files.write(new File(tmp.getRoot(), "tr.arff").toPath(), (HEADER + "1,10,x\n2,20,y\n3,30,x\n").getBytes());
    Files.write(new File(tmp.getRoot(), "te.arff").toPath(), (HEADER + "4,40,y\n2,10,x\n").getBytes());

    // Without -o the result goes to standard output; the error stream serves as the failure
    // message when the exit code is not 0.
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "weka.filters.FastStandardizeFilter", "-i", "tr.arff");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("@attribute c {x,y}"));
    // This needs mean 2 and 20 with standard deviations 1 and 10, i.e. the n-1 divisor. Dividing
    // by 3 would give 0.816 and rows near -1.22.
    assertTrue(r.out, r.out.contains("-1,-1,x\n0,0,y\n1,1,x\n"));

    r = ProgramRunner.run(tmp.getRoot(), null, "weka.filters.FastStandardizeFilter", "-b", "-i", "tr.arff",
        "-o", "tr.out", "-r", "te.arff", "-s", "te.out");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(read("tr.out").endsWith("-1,-1,x\n0,0,y\n1,1,x\n"));
    // mean 2 and 20, standard deviation 1 and 10, from the first file
    assertTrue(read("te.out"), read("te.out").endsWith("@data\n\n2,2,y\n0,-1,x\n"));
  }

  @Test
  public void standardizesLargeValuesWithASmallSpread() throws Exception {
    // The values are near 10000 and differ by 0.1 (mean 10000.2, standard deviation 0.1), so the
    // small spread must survive next to a large mean.
    Files.write(new File(tmp.getRoot(), "big.arff").toPath(), (HEADER + "10000.1,1,x\n10000.2,2,y\n10000.3,3,x\n").getBytes());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "weka.filters.FastStandardizeFilter", "-i", "big.arff");
    assertEquals(r.err, 0, r.exitCode);
    // standard deviation 0.1: about -1, 0 and 1
    String[] rows = r.out.substring(r.out.indexOf("@data") + 5).trim().split("\n");
    assertEquals(r.out, 3, rows.length);
    for (int i = 0; i < 3; i++) {
      assertEquals(r.out, i - 1, Double.parseDouble(rows[i].split(",")[0]), 0.01);
    }
  }
}
