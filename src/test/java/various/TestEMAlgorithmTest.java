/*
 * Starts TestEMAlgorithm as a separate JVM because it never exits by itself, reads its merged
 * output up to the end of the first estimated mixture block, then kills it. The parsed components
 * are checked only through their combined weight, mean and variance, so the test does not depend
 * on the order of the components.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestEMAlgorithmTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Runs the endless program until it printed its first estimated mixture, then stops it. */
  @Test
  public void reestimatedMixtureApproachesTheGeneratingOne() throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
      "-cp", System.getProperty("java.class.path"), "various.TestEMAlgorithm");
    pb.directory(folder.getRoot());
    pb.redirectErrorStream(true);
    // Any read from standard input gets end of file at once, and stderr is merged so all output
    // reaches the failure message.
    pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
    Process p = pb.start();
    List<float[]> components = new ArrayList<>();
    StringBuilder all = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())))
    {
      boolean oinMixture = false;
      String line;
      while ((line = reader.readLine()) != null)
      {
        all.append(line).append('\n');
        if (line.startsWith("####### Estimated mixture"))
          oinMixture = true;
        else if (oinMixture && line.startsWith("#######"))
          break;
        else if (oinMixture)
        {
          // "w, m = mean, var = variance"
          String[] parts = line.split(",|=");
          // Splitting on commas and equals signs puts the weight at index 0, the mean at 2 and the
          // variance at 4.
          components.add(new float[] {Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[2].trim()),
            Float.parseFloat(parts[4].trim())});
        }
      }
    }
    finally
    {
      p.destroyForcibly();
      p.waitFor(10, TimeUnit.SECONDS);
    }
    assertTrue(all.toString(), components.size() == 3);
    // generating mixture: mean 3 with variances 4 and 20, equal weights: mean 3, total variance 12
    double dweight = 0, dmean = 0, dsecond = 0;
    for (float[] c : components)
    {
      dweight += c[0];
      dmean += c[0] * c[1];
      dsecond += c[0] * (c[2] + c[1] * c[1]);
    }
    assertEquals(1.0, dweight, 0.02);
    assertEquals(3.0, dmean, 0.2);
    // Mixture variance is the second moment minus the squared mean: with both components at mean
    // 3, this gives (4 + 20) / 2 = 12.
    assertEquals(12.0, dsecond - dmean * dmean, 1.0);
    assertTrue(new File(folder.getRoot(), "besta.txt").length() > 0);
  }
}
