/*
 * Checks that FilterExamplesForSVM's main runs without arguments. It then sets the filter's fields
 * directly and filters a two-class set with Gaussian mixture methods 2 and 3, expecting about 20
 * examples kept per class.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import various.ArffFixtures;
import weka.core.Instances;

public class FilterExamplesForSVMTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mainStartsAndGaussianMixtureFilteringKeepsAboutTheTargetPerClass() throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "weka.classifiers.FilterExamplesForSVM");
    // r.err is the assertion message, so a failed start shows the program's error output.
    assertEquals(r.err, 0, r.exitCode);

    File file = ArffFixtures.clouds(tmp.getRoot(), "d.arff", 2, 120, 1.0, 3);
    Instances data = new Instances(file.getPath());
    data.setLastAttributeAsClass();
    FilterExamplesForSVM filter = new FilterExamplesForSVM();
    filter.m_nfinalNumberOfExamplesPerClass = 20;
    filter.m_optionsForGMM = "weka.classifiers.GaussiansMixture -I 2";
    for (int method = 2; method <= 3; method++) {
      // The same filter object serves both passes; only m_nfilteringMethod changes between them.
      filter.m_nfilteringMethod = method;
      Instances kept = filter.filterExamples(data);
      int[] counts = new int[2];
      for (int i = 0; i < kept.numInstances(); i++) {
        counts[(int) kept.instance(i).classValue()]++;
      }
      // 60 per class, 40 discarded from each (rounded per Gaussian for method 2)
      assertTrue("method " + method + ": " + counts[0], Math.abs(counts[0] - 20) <= 1);
      assertTrue("method " + method + ": " + counts[1], Math.abs(counts[1] - 20) <= 1);
    }
  }
}
