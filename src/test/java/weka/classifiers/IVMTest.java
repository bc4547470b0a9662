/*
 * Trains IVM from the command line on a two-class train file, tests it on a second file, and
 * checks the printed weights block and the test accuracy.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import various.ArffFixtures;

public class IVMTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void trainsOnTwoCloudsAndClassifiesTheTestSet() throws Exception {
    File dir = tmp.getRoot();
    ArffFixtures.clouds(dir, "tr.arff", 2, 40, 1.0, 1);
    ArffFixtures.clouds(dir, "te.arff", 2, 40, 1.0, 2);
    ProgramRunner r = ProgramRunner.run(dir, null, "weka.classifiers.IVM",
        "-t", "tr.arff", "-T", "te.arff", "-I", "6", "-K", "2", "-G", "1");
    assertEquals(r.err, 0, r.exitCode);
    // -I 6 matches six instances, numbered 0 to 5 in the weights header.
    assertTrue(r.out, r.out.contains("Weights for instance # 0 to 5"));
    // Cut at the test section so the training counts are not matched; if that header is absent,
    // indexOf returns -1 and substring throws.
    String test = r.out.substring(r.out.indexOf("=== Error on test data ==="));
    Matcher m = Pattern.compile("Correctly Classified Instances\\s+(\\d+)").matcher(test);
    assertTrue(test, m.find());
    assertTrue(test, Integer.parseInt(m.group(1)) >= 36);
  }
}
