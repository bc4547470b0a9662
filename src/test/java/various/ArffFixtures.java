package various;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

/** Small ARFF files for the classifier tests: K classes of Gaussian clouds round a circle. */
public class ArffFixtures {

  /**
   * Writes n instances (class i % K) with attributes x0, x1 near centre k of K on a circle of
   * radius 3, noise sigma, and the class last with values c0..c(K-1).
   */
  public static File clouds(File dir, String name, int K, int n, double sigma, long seed) throws IOException {
    File file = new File(dir, name);
    Random random = new Random(seed);
    try (PrintWriter out = new PrintWriter(file)) {
      out.println("@relation " + name.replace(".arff", ""));
      out.println("@attribute x0 numeric");
      out.println("@attribute x1 numeric");
      StringBuilder values = new StringBuilder();
      for (int k = 0; k < K; k++) {
        values.append(k == 0 ? "" : ",").append("c").append(k);
      }
      out.println("@attribute class {" + values + "}");
      out.println("@data");
      for (int i = 0; i < n; i++) {
        int k = i % K;
        double angle = 2 * Math.PI * k / K;
        out.printf(java.util.Locale.ROOT, "%.4f,%.4f,c%d%n", 3 * Math.cos(angle) + sigma * random.nextGaussian(),
            3 * Math.sin(angle) + sigma * random.nextGaussian(), k);
      }
    }
    return file;
  }

  /** Writes a text file. */
  public static File text(File dir, String name, String content) throws IOException {
    File file = new File(dir, name);
    try (PrintWriter out = new PrintWriter(file)) {
      out.print(content);
    }
    return file;
  }
}
