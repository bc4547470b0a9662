/*
 * Tests five command-line programs that read from and write to their working directory:
 * DeleteAttributes, FormatUSFSData, USFSHistogram, USFSExtendedConfusionMatrix and
 * ConvertC45ToARFF. Helpers write input text under the temporary root, creating parent folders,
 * and read output files back. The USFS programs and ConvertC45ToARFF take no arguments, so their
 * input is placed where they open it.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsfsAndArffProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    // Needed for the nested paths of the USFS feature files.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  private String read(String name) throws Exception {
    return Files.readString(new File(tmp.getRoot(), name).toPath());
  }

  /** Photograph lines: path, score and 65 features; plots 2, 7, 12 are test data. */
  private void writeUsfsFeatures(String name) throws Exception {
    // Names give the plot and a date: p002 and p012 fall in month 07 and p007 in month 10, while
    // p001 is the only training photograph.
    String[][] rows = {{"F:/a/p002_071599.jpg", "2.5"}, {"F:/a/p001_041599.jpg", "-1.0"},
        {"F:/a/p007_101599.jpg", "0.5"}, {"F:/a/p012_071699.jpg", "1.07"}};
    StringBuilder s = new StringBuilder();
    for (String[] r : rows) {
      s.append(r[0]).append("  ").append(r[1]);
      for (int i = 0; i < 65; i++) {
        // A tab separates the score from the features, which cycle through 0 to 6.
        s.append(i == 0 ? "\t" : " ").append(i % 7);
      }
      s.append('\n');
    }
    write(name, s.toString());
  }

  @Test
  public void deleteAttributesKeepsTheReferenceAttributes() throws Exception {
    write("ref.arff", "@relation ref\n@attribute a1 numeric\n@attribute a3 numeric\n@attribute class {x,y}\n@data\n1,3,x\n");
    write("in.arff", "@relation in\n@attribute a1 numeric\n@attribute a2 numeric\n@attribute a3 numeric\n"
        + "@attribute a4 numeric\n@attribute class {x,y}\n@data\n1,2,3,4,x\n5,6,?,8,y\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.DeleteAttributes", "ref.arff", "in.arff");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("@attribute a1 numeric\n@attribute a3 numeric\n@attribute class {x,y}\n"));
    // Values of a2 and a4 are dropped, and the missing a3 stays as ?.
    assertTrue(r.out, r.out.endsWith("\n1,3,x\n5,?,y\n"));
  }

  @Test
  public void formatUSFSDataPrintsTheTestPhotographsWithMonth() throws Exception {
    writeUsfsFeatures("G:/USFS/usfs_features/sbe_features/pre_phase_01.txt");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.FormatUSFSData");
    assertEquals(r.err, 0, r.exitCode);
    String[] lines = r.out.trim().split("\n");
    assertTrue(r.out, r.out.startsWith("@relation USFS_Forestry_Scenic_Beauty\n@attribute month {1,4,7,9,10,11}\n"));
    assertEquals(68 + 2 + 3, lines.length); // relation, 67 attributes, blank, @data and the 3 test rows
    // p002, with month 7 and score 2.5, comes out true; p007, with month 10 and score 0.5, comes
    // out false.
    assertTrue(lines[lines.length - 3].startsWith("7,0,1,2,") && lines[lines.length - 3].endsWith(",true"));
    assertTrue(lines[lines.length - 2].startsWith("10,") && lines[lines.length - 2].endsWith(",false"));
  }

  @Test
  public void usfsHistogramSplitsScoresPerMonth() throws Exception {
    writeUsfsFeatures("g:/usfs/usfs_features/sbe_features/pre_phase_01.txt");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.USFSHistogram");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("# training set = 1\n# test set = 3\n"));
    // 1.785 is the mean of the two July test scores, (2.5 + 1.07) / 2.
    assertTrue(r.out, r.out.contains("0.0 0.0 0.0 0.0 0.0 0.0 1.785"));
    assertEquals("2.5\n1.07\n", read("month_test7.txt"));
  }

  @Test
  public void usfsExtendedConfusionMatrixCountsErrorsPerMonth() throws Exception {
    write("months.txt", "7\n10\n7\n");
    // Month 7 has rows 0 and 2 with one mismatch, giving 0.5; month 10 has only row 1, a mismatch,
    // giving 1.0.
    write("dec.txt", "0 true 0.9 true\n1 true 0.8 false\n2 false 0.6 true\n");
    write("names.txt", "a.jpg 2.5\nb.jpg 0.5\nc.jpg 1.2\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.USFSExtendedConfusionMatrix",
        "months.txt", "dec.txt", "names.txt", "err");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("\n7 0.5\n") && r.out.contains("\n10 1.0\n"));
    // Row 1, true then false, is listed in err_f_to_t with the second name line, and row 2 goes to
    // err_t_to_f.
    assertEquals("b.jpg 0.5\n", read("err_f_to_t.txt"));
    assertEquals("c.jpg 1.2\n", read("err_t_to_f.txt"));
  }

  @Test
  public void convertC45ToARFFFormatsTheSpectrometerRecords() throws Exception {
    write("lrs.data", "( LRS-01 22 1.5 2.3\n 4.5 )\n( LRS-02 31 7 8\n 9 )\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertC45ToARFF");
    // main stops with System.exit(1) after this conversion, by design
    assertEquals(r.err, 1, r.exitCode);
    // In each record the second field moves to the end, after the remaining values.
    assertEquals("1.5,2.3,4.5,22\n7,8,9,31\n", r.out);
  }
}
