/*
 * Cross-validates with CrossValidateRipper, using a shell script from the test resources as the
 * learner, named in commandFile.txt. The program writes each fold's training rows in C4.5 style
 * and runs the learner on them. It then gathers the predicted label of every held-out instance
 * into one file, and the fold's own label file is gone afterwards.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrossValidateRipperTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void runsTheLearnerOnEveryFoldAndCollectsItsLabels() throws Exception {
    File dir = tmp.getRoot();
    File learner = new File(getClass().getResource("/ripper/ripper_standin.sh").toURI());
    ArffFixtures.text(dir, "commandFile.txt", "bash " + learner.getPath() + "\n");
    StringBuilder arff = new StringBuilder("@relation car\n@attribute 'buying price' {low,high}\n"
        + "@attribute doors numeric\n@attribute class {acc,unacc}\n@data\n");
    for (int i = 0; i < 12; i++) {
      // Classes follow i%4, so i = 0, 4 and 8 are acc and the other 9 are unacc; car.names spells
      // the attribute with a space as buying_price.
      arff.append(i % 2 == 0 ? "low," : "high,").append(2 + i % 4).append(i % 4 == 0 ? ",acc\n" : ",unacc\n");
    }
    ArffFixtures.text(dir, "car.arff", arff.toString());
    ArffFixtures.text(dir, "car.names", "acc, unacc.\nbuying_price: low, high.\ndoors: continuous.\n");
    ProgramRunner r = ProgramRunner.run(dir, null, "various.CrossValidateRipper", "car.arff", "3", "1");
    assertEquals(r.err, 0, r.exitCode);
    List<String> data = Files.readAllLines(new File(dir, "crossVal222_tempcarfold1.data").toPath());
    // Three folds of 12 instances leave 8 training rows, each written as comma-separated values
    // ending in a period.
    assertEquals(8, data.size());
    assertEquals(data.get(0), true, data.get(0).matches("(low|high),\\d,(acc|unacc)\\."));
    List<String> labels = Files.readAllLines(new File(dir, "car.r3labs.ripper").toPath());
    assertEquals(12, labels.size()); // every instance held out once; the majority class predicted
    for (String line : labels) {
      assertEquals(line, "unacc", line.split(" ")[0]);
    }
    assertFalse(new File(dir, "crossVal222_tempcarfold1.r3labs.ripper").exists());
  }
}
