/*
 * Builds a small results tree of CMF confusion files and checks the summary file line by line.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ResultsSummarizer: one line per CMF file of a results tree, settings from its path. */
public class ResultsSummarizerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void cmf(String path, String text) throws Exception {
    File file = new File(tmp.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
  }

  @Test
  public void summarizesValidPathsAndSkipsOthers() throws Exception {
    // The path segments give the table, features, topology and algorithm. The number after them is
    // the Gaussians column, and the segment after that is test or train.
    String sim = "9models/mfccedac39w400s160/lr55/monophones/isolated/baumwelch/";
    // aa has 1 of 4 wrong, 25 %; iy has none. Overall that is 1 of 8, 12.5 %.
    cmf(sim + "1/test/confusion9.CMF", "Title aa iy\naa 3 1\niy 0 4\n");
    cmf(sim + "3/train/confusion9.CMF", "Title aa iy\naa 5 0\niy 0 5\n");
    // other labels: reported and left out; not a simulation path: skipped
    cmf(sim + "5/train/confusion9.CMF", "Title aa uw\naa 5 0\nuw 0 5\n");
    cmf("notes/confusion9.CMF", "Title aa iy\naa 1 1\niy 1 1\n");
    File out = new File(tmp.getRoot(), "summary.txt");
    // The constructor writes the summary; its second argument is left null.
    new ResultsSummarizer(tmp.getRoot().getPath(), null, out.getPath());
    assertArrayEquals(new String[] {
        "table features topology algorithm Gaussians test/train error aa iy",
        "9models mfccedac39w400s160 lr55 baumwelch 1 test 12.5 25 0",
        "9models mfccedac39w400s160 lr55 baumwelch 3 train 0 0 0"},
        Files.readAllLines(out.toPath()).toArray());
  }
}
