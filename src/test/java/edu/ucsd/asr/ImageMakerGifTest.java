/*
 * Checks ImageMaker's chart. writeGifFile must write a GIF that decodes to the same pixels as
 * getCurrentImage, and scaling by line must size each row on its own minimum and maximum.
 * LinearNormalizer must map a value range linearly onto a target range, even with equal or extreme
 * bounds. A chart with no labels and an empty matrix must still be written.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
  public void writesTheChartAsAGifThatDecodesToTheSameImage() throws Exception {
    ImageMaker maker = new ImageMaker(new String[] {"a", "b", "c", "d"}, new String[] {"a", "b", "c"});
    maker.addValues(new int[][] {{5, 1, 0, 2}, {0, 7, 1, 0}, {1, 0, 9, 3}}, "run 1");
    File gif = new File(tmp.getRoot(), "chart.gif");

    // writeGifFile reports success with true.
    assertTrue(maker.writeGifFile(gif.getPath()));

    BufferedImage chart = maker.getCurrentImage();
    BufferedImage read = ImageIO.read(gif);
    assertEquals(chart.getWidth(), read.getWidth());
    assertEquals(chart.getHeight(), read.getHeight());
    // three 40-pixel columns and four rows, plus the label areas
    assertTrue(read.getWidth() > 3 * 40 && read.getHeight() > 4 * 40);
    // Every pixel must survive the GIF round trip unchanged.
    for (int y = 0; y < chart.getHeight(); y++)
      for (int x = 0; x < chart.getWidth(); x++)
        assertEquals(chart.getRGB(x, y), read.getRGB(x, y));
  }

  @Test
  public void scalingByLineGivesEachRowItsOwnBounds() {
    String[] labels = {"a", "b"};
    // rows {1, 2} and {100, 50}: by line, each row runs from the smallest to the largest circle
    ImageMaker byLine = new ImageMaker(labels, labels, false, false, ImageMaker.SCALE_BY_LINE);
    byLine.addValues(new int[][] {{1, 100}, {2, 50}}, "run");
    // Scaled by line, row {1, 100} gives the same sizes as {1, 2} and row {2, 50} the same as {2,
    // 1}, so byLine must match this chart scaled over a matrix whose minimum and maximum are 1 and
    // 2.
    ImageMaker same = new ImageMaker(labels, labels, false, false, ImageMaker.SCALE_BY_ENTIRE_MATRIX);
    same.addValues(new int[][] {{1, 2}, {2, 1}}, "run");
    BufferedImage expected = same.getCurrentImage();
    BufferedImage chart = byLine.getCurrentImage();
    for (int y = 0; y < chart.getHeight(); y++)
      for (int x = 0; x < chart.getWidth(); x++)
        assertEquals(expected.getRGB(x, y), chart.getRGB(x, y));
  }

  @Test
  public void linearNormalizerMapsTheRangeAndCopesWithEqualBounds() {
    // Maps 0 to 10 onto 0 to 40, so 5 gives 20.
    LinearNormalizer normalizer = new LinearNormalizer(0, 10, 0, 40);
    assertEquals(0, normalizer.normalize(0));
    assertEquals(20, normalizer.normalize(5));
    assertEquals(40, normalizer.normalize(10));
    // With equal bounds there is no span to divide by; the test expects the top of the target, 40.
    assertEquals(40, new LinearNormalizer(4, 4, 0, 40).normalize(4));
    // Over the full int range the span does not fit in an int; the top value must still map to 40.
    assertEquals(40, new LinearNormalizer(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 40).normalize(Integer.MAX_VALUE));
  }

  @Test
  public void noLabelsAndAnEmptyMatrixStillGiveAGif() throws Exception {
    // Null label arrays and a matrix with no rows.
    ImageMaker maker = new ImageMaker(null, null);
    maker.addValues(new int[0][], "none");
    assertTrue(maker.writeGifFile(new File(tmp.getRoot(), "empty.gif").getPath()));
  }
}
