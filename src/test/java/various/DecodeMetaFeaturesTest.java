/*
 * Runs DecodeMetaFeatures on four instances holding the scores of three all-pairs classifiers and
 * checks the reported error rates and triad count.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecodeMetaFeaturesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void errorRatesOfTheDecodingMethods() throws Exception {
    // scores of the all-pairs classifiers (a,b) (a,c) (b,c); the last instance is a 'a' that
    // every method decodes as 'b'
    ArffFixtures.text(tmp.getRoot(), "meta.arff", "@relation meta\n@attribute s1 numeric\n"
        + "@attribute s2 numeric\n@attribute s3 numeric\n@attribute class {a,b,c}\n@data\n"
        + "1,1,0.5,a\n-1,0.2,1,b\n0.1,-0.1,-2,c\n-0.1,0.1,3,a\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.DecodeMetaFeatures",
        "1", "meta.arff", "3", "allpairs");
    assertEquals(r.err, 0, r.exitCode);
    // One wrong instance out of four gives 25, and both Hamming and DDAG are marked best at that
    // rate.
    assertTrue(r.out, r.out.contains("$$$_BEST_$$$ Hamming. Error rate = 25"));
    assertTrue(r.out, r.out.contains("$$$_BEST_$$$ DDAG. Error rate = 25"));
    // None of the four instances has pairwise decisions that form a cycle such as a over b, b over
    // c, c over a.
    assertTrue(r.out, r.out.contains("Average # circular Triads per instance = 0"));
  }
}
