/*
 * Checks ImageMaker's GIF output and the Normalizer value mapping. The first test draws two data
 * sets with log normalization, writes a GIF and checks that the decoded file matches the in-memory
 * image pixel for pixel and contains pure red. The second test pins Normalizer's output for edge
 * values, for the linear and log scales, and for a degenerate range.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageMakerGifTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTwoDataSetsAsAGifThatDecodesToTheSameImage() throws Exception {
    String[] labels = {"p", "q", "r"};
    ImageMaker maker = new ImageMaker();
    // The first set carries its own row and column labels; the second set added below is drawn in
    // red.
    maker.addMatrixData(new MatrixData("set A", labels, labels, new int[][] {{6, 1, 0}, {2, 5, 0}, {0, 0, 0}}));
    maker.addValues(new int[][] {{3, 0, 1}, {1, 4, 0}, {0, 2, 6}}, "set B");
    maker.setLogNormalization(true);
    File gif = new File(tmp.getRoot(), "chart.gif");

    assertTrue(maker.writeGifFile(gif.getPath(), true));

    BufferedImage chart = maker.getCurrentImage();
    BufferedImage read = ImageIO.read(gif);
    assertEquals(chart.getWidth(), read.getWidth());
    assertEquals(chart.getHeight(), read.getHeight());
    boolean red = false;
    for (int y = 0; y < chart.getHeight(); y++)
      for (int x = 0; x < chart.getWidth(); x++) {
        assertEquals(chart.getRGB(x, y), read.getRGB(x, y));
        // The GIF palette must keep pure red exactly for the comparison to hold.
        red |= read.getRGB(x, y) == Color.red.getRGB();
      }
    assertTrue("second data set drawn in red", red);
  }

  @Test
  public void normalizerGivesZeroForNonPositiveValuesAndMapsLinearlyOrOnALogScale() {
    // The output range is 2 to 32, so 0.5 maps to 2 + 0.5 × 30 = 17. Values of zero or below, and
    // NaN, give 0 instead of the low end, 2.
    Normalizer linear = new Normalizer(0f, 1f, 2, 32);
    assertEquals(0, linear.normalize(0f));
    assertEquals(0, linear.normalize(-0.5f));
    assertEquals(0, linear.normalize(Float.NaN));
    assertEquals(17, linear.normalize(0.5f));
    assertEquals(32, linear.normalize(1f));
    // log10(1 + 9 * 0.5) = 0.74
    assertEquals(24, new Normalizer(0f, 1f, 2, 32, true).normalize(0.5f));
    // When the minimum equals the maximum, that value maps to the top of the range.
    assertEquals(32, new Normalizer(0.25f, 0.25f, 2, 32).normalize(0.25f));
  }
}
