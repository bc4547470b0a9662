/*
 * Makes train and test vowel files with two formant-like features, ten vowels four times each, and
 * runs WriteARFF options 1 to 4 on them with the argument 3 and a score classifier. The last check
 * compares option 4's output with option 3's, so the runs stay in this order.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteARFFTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void options1To4() throws Exception {
    File dir = tmp.getRoot();
    String[] vowels = {"IY", "IH", "EH", "AE", "AH", "AA", "AO", "UH", "UW", "ER"};
    Random random = new Random(1);
    for (String name : new String[] {"tr.arff", "te.arff"}) {
      StringBuilder arff = new StringBuilder("@relation pb\n@attribute F1 real\n@attribute F2 real\n"
          + "@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}\n@data\n");
      for (int i = 0; i < 40; i++) {
        // Vowel i % 10 centres F1 at 150 + 120 * index and F2 at 900 + 250 * index, so IY sits
        // lowest and ER highest on both. Locale.ROOT keeps the decimal point a dot.
        arff.append(String.format(Locale.ROOT, "%.1f,%.1f,%s\n", 150 + 120 * (i % 10) + 30 * random.nextGaussian(),
            900 + 250 * (i % 10) + 60 * random.nextGaussian(), vowels[i % 10]));
      }
      ArffFixtures.text(dir, name, arff.toString());
    }
    // The classifier name and its options sit on separate lines.
    ArffFixtures.text(dir, "cls.txt", "weka.classifiers.ScoreMultiClassClassifier\n-D 4 -E 1 -W weka.classifiers.SMO -- -K 2 -G 10 -C 10\n");

    // every successful run ends with status 0
    assertEquals(0, ProgramRunner.run(dir, null, "various.WriteARFF", "1", "tr.arff", "te.arff", "3", "cls.txt").exitCode);
    List<String> grid = Files.readAllLines(new File(dir, "grid3.arff").toPath());
    // Five header lines come first, and the first grid point, F1 0 and F2 4000, carries the label
    // ER.
    assertEquals("0.0,4000.0,ER", grid.get(5));
    assertEquals(5 + 9, grid.size());

    assertEquals(0, ProgramRunner.run(dir, null, "various.WriteARFF", "2", "tr.arff", "te.arff", "3", "cls.txt").exitCode);
    List<String> txt = Files.readAllLines(new File(dir, "tr.txt").toPath());
    assertEquals(40, txt.size());
    // One space-separated line per instance: F1, F2 and the vowel.
    assertTrue(txt.get(0), txt.get(0).matches("\\S+ \\S+ IY"));
    assertEquals(40, Files.readAllLines(new File(dir, "te.txt").toPath()).size());

    // option 3 starts a child java, which finds the classes through CLASSPATH
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "various.WriteARFF", "3", "tr.arff", "te.arff", "3", "cls.txt");
    pb.directory(dir);
    pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    pb.environment().put("PATH", System.getProperty("java.home") + "/bin:" + System.getenv("PATH"));
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(dir, "run3.log"));
    // Output goes to run3.log, so no pipe to the child is left unread.
    assertEquals(0, pb.start().waitFor());
    List<String> outgrid = Files.readAllLines(new File(dir, "outgrid3.txt").toPath());
    assertEquals(9, outgrid.stream().filter(l -> !l.isEmpty()).count());
    // The first line starts with 0 and a two-letter label and ends with ER.
    assertTrue(outgrid.get(0), outgrid.get(0).matches("0 [A-Z]{2} \\S+ ER"));
    assertEquals(40, Files.readAllLines(new File(dir, "decoded.txt").toPath()).stream().filter(l -> !l.isEmpty()).count());

    assertEquals(0, ProgramRunner.run(dir, null, "various.WriteARFF", "4", "tr.arff", "te.arff", "3", "cls.txt").exitCode);
    List<String> matlab = Files.readAllLines(new File(dir, "matlabgrid3.txt").toPath());
    assertEquals(9, matlab.size());
    int index = Integer.parseInt(matlab.get(0).trim());
    // The 1-based number in the first line of matlabgrid3.txt names the same vowel as option 3's
    // first outgrid line.
    assertEquals(outgrid.get(0).split(" ")[1], vowels[index - 1]);
  }
}
