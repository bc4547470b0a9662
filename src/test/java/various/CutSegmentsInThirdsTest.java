/*
 * Runs CutSegmentsInThirds, whose input and output folders are fixed absolute paths, on a feature
 * file of two patterns and checks the segment means and duration it writes. The test runs only
 * where /data2008 is absent and can be created, and it deletes that whole tree afterwards.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfPatterns;

public class CutSegmentsInThirdsTest
{
  private static final String m_INPUT = "/data2008/Works/output_dectalk/56models/mfccedac39w256s71/features/train/";
  private static final String m_OUTPUT = "/data2008/Works/output_segmental/features/mfccedac39w256s71/train/";

  private static float[][] frames(int n)
  {
    // Frame t has all 39 values equal to t, so a segment's mean is the mean of its frame indexes.
    float[][] f = new float[n][39];
    for (int t = 0; t < n; t++)
      java.util.Arrays.fill(f[t], t);
    return f;
  }

  @Test
  public void writesThreeSegmentMeansAndTheDuration() throws Exception
  {
    // the program's folders are absolute; the test only runs where it may create them
    File root = new File("/data2008");
    // The assumption sits before the try, so a skipped run never walks or deletes a folder that
    // already existed.
    assumeTrue(!root.exists() && new File(m_INPUT).mkdirs());
    try
    {
      SetOfPatterns input = new SetOfPatterns(new EmptyPatternGenerator(39));
      input.addPattern(new Pattern(frames(12)));
      input.addPattern(new Pattern(frames(1)));
      input.writeToFile(m_INPUT + "aa.FEA", "train.DTL", "aa");

      ProgramRunner r = ProgramRunner.run(null, null, "various.CutSegmentsInThirds");
      assertEquals(r.err, 0, r.exitCode);

      SetOfPatterns output = new SetOfPatterns(m_OUTPUT + "aa.FEA");
      // Three segment means of 39 values plus one duration value give 118.
      assertEquals(118, output.getSpaceDimension());
      assertEquals("aa", output.getLabels().trim());
      float[] f = output.getPattern(0).getParameters()[0];
      // 12 frames split 3:5:4 (3:4:3 plus the remainder from the middle)
      assertEquals(1.0f, f[0], 1e-5);
      // Frames 0 to 2 average 1.0, frames 3 to 7 average 5.0 and frames 8 to 11 average 9.5, and
      // the last value is the frame count.
      assertEquals(5.0f, f[39], 1e-5);
      assertEquals(9.5f, f[78], 1e-5);
      assertEquals(12f, f[117], 0);
      f = output.getPattern(1).getParameters()[0];
      // A single frame of zeros gives zero means and a duration of 1.
      assertEquals(0f, f[80], 0);
      assertEquals(1f, f[117], 0);
    }
    finally
    {
      try (Stream<Path> paths = Files.walk(root.toPath()))
      {
        // Reverse order deletes the children before their folders.
        paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }
}
