/*
 * Runs the programs that compute or plot through MatlabInterfacer and checks their printed output,
 * written files or engine variables against values worked out by hand. Most programs run in a
 * separate process through ProgramRunner. DecodeMetaFeatures runs in the test's own JVM so that
 * its engine variables can be read afterwards with MatlabInterfacer.getVector. Two tests compare a
 * Java computation with the engine's: isotonic regression through its main method and JMATTest
 * through its printed maximum error. The pool-adjacent-violators test calls IsotonicRegression
 * directly without the engine.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.MatlabInterfacer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.Classifier;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.core.Instances;
import weka.core.Utils;

/** The programs that compute or plot through edu.ucsd.asr.MatlabInterfacer (GNU Octave). */
public class MatlabProgramsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes text in the platform's default charset under the temporary root and returns the file.
   */
  private File write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  @Test
  public void studyMetaFeaturesShowsTheFirst55Columns() throws Exception {
    StringBuilder arff = new StringBuilder("@relation meta\n");
    StringBuilder row = new StringBuilder();
    // Only column 55 (7.25) and column 56 (99) are non-zero. Octave prints 7.25 as 7.2500, and the
    // absence of "99" shows that column 56 was cut.
    for (int i = 1; i <= 56; i++) {
      arff.append("@attribute s").append(i).append(" real\n");
      row.append(i == 55 ? "7.25," : i == 56 ? "99," : "0,");
    }
    arff.append("@attribute class {a,b}\n@data\n").append(row).append("a\n").append(row).append("b\n");
    write("metavowel_test.arff", arff.toString());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.StudyMetaFeatures");
    assertEquals(r.err, 0, r.exitCode);
    // y = x(:,1:55) is printed: column 55 but not column 56; the histogram draws without errors
    assertTrue(r.out, r.out.contains("y =") && r.out.contains("7.2500") && !r.out.contains("99"));
    assertFalse(r.out, r.out.contains("error:"));
  }

  @Test
  public void readMNISTFilesResizesTo16x16InRowOrder() throws Exception {
    // IDX files: magic 2049 for labels and 2051 for images, then the counts, big-endian as
    // DataOutputStream writes them. The labels are 8 and 3.
    try (DataOutputStream labels = new DataOutputStream(new FileOutputStream(new File(tmp.getRoot(), "t10k-labels.idx1-ubyte")));
        DataOutputStream images = new DataOutputStream(new FileOutputStream(new File(tmp.getRoot(), "t10k-images.idx3-ubyte")))) {
      labels.writeInt(2049);
      labels.writeInt(2);
      labels.write(new byte[] {8, 3});
      images.writeInt(2051);
      images.writeInt(2);
      images.writeInt(28);
      images.writeInt(28);
      // every pixel of image row r is 9r
      for (int n = 0; n < 2; n++) {
        for (int i = 0; i < 784; i++) {
          // The largest value is 9 × 27 = 243, which fits in the one byte that write(int) keeps.
          images.write(9 * (i / 28));
        }
      }
    }
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ReadMNISTFiles");
    // The ARFF is read from stderr, and the checks rely only on its last five lines.
    String[] lines = r.err.split("\n");
    assertEquals("@attribute 8-vs-rest {0,1}", lines[lines.length - 5]);
    // nearest neighbours of 16 rows out of 28, each row constant, then the 8-vs-rest label
    String row = "";
    // These source rows equal round(1.75r + 0.375), the row whose centre lies nearest the centre
    // of output row r. For example, r = 3 gives 5.625, which rounds to 6.
    int[] sourceRows = {0, 2, 4, 6, 7, 9, 11, 13, 14, 16, 18, 20, 21, 23, 25, 27};
    for (int i = 0; i < 256; i++) {
      row += (9.0 * sourceRows[i / 16]) + ",";
    }
    // The digit 8 gets label 1 and the digit 3 gets label 0.
    assertEquals(row + "1", lines[lines.length - 2]);
    assertEquals(row + "0", lines[lines.length - 1]);
  }

  @Test
  public void transformVowelDatabaseGivesCepstraOfTheLogAreaRatios() throws Exception {
    new File(tmp.getRoot(), "d:").mkdir();
    // log area ratios of the reflection coefficients 0.5 and -0.4 (the first one stands for 1)
    write("lar.arff", "@relation v\n@attribute l0 real\n@attribute l1 real\n@attribute l2 real\n"
        + "@attribute vowel {IY,AA}\n@data\n0," + Math.log(1 / 3.0) + "," + Math.log(7 / 3.0) + ",AA\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), "\n\n", "various.TransformVowelDatabase", "lar.arff", "cc.txt", "2");
    assertTrue(r.out, r.out.contains("1 instances processed."));
    // A(z) = 1 + 0.3/z - 0.4/z^2 has the cepstrum c1 = -0.3, c2 = 0.4 + 0.3^2/2
    List<String> out = Files.readAllLines(new File(tmp.getRoot(), "cc.txt").toPath());
    String[] c = out.get(0).split(",");
    assertEquals(-0.3, Double.parseDouble(c[0]), 1e-7);
    // 0.445 = 0.4 + 0.09 / 2.
    assertEquals(0.445, Double.parseDouble(c[1]), 1e-7);
    assertEquals("AA", c[2]);
  }

  @Test
  public void writeARFFOption0DrawsTheDecisionRegionsOfItsGrid() throws Exception {
    String header = "@relation f1f2\n@attribute F1 real\n@attribute F2 real\n"
        + "@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}\n@data\n";
    // Two tight clusters, IY at low F1 and high F2 and AA at high F1 and low F2, so a linear SMO
    // separates them.
    write("tr.arff", header + "300,2300,IY\n280,2200,IY\n320,2400,IY\n700,1200,AA\n750,1100,AA\n680,1250,AA\n");
    write("te.arff", header + "310,2250,IY\n720,1150,AA\n");
    // the classifier runs in another "java", which is given the class path in front of the class
    write("smo.txt", "-cp " + System.getProperty("java.class.path") + " weka.classifiers.SMO\n-E 1\n");
    // the engine changes to the folder of the .m scripts, g:/f1f2simuls: here the working folder
    new File(tmp.getRoot(), "g:").mkdir();
    Files.createSymbolicLink(new File(tmp.getRoot(), "g:/f1f2simuls").toPath(), new File("..").toPath());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.WriteARFF", "0", "tr.arff", "te.arff", "5", "smo.txt");
    assertFalse(r.out, r.out.contains("error:"));
    // one vowel number per grid point: IY (1) at F1 = 0, F2 = 4000; AA (6) at F1 = 1400, F2 = 500
    List<String> grid = Files.readAllLines(new File(tmp.getRoot(), "matlabgrid5.txt").toPath());
    // Argument 5 gives a 5 × 5 grid, and each of its 25 lines holds one class number.
    assertEquals(25, grid.size());
    assertEquals("1", grid.get(0));
    assertEquals("6", grid.get(24));
    assertTrue(grid.toString(), grid.stream().allMatch(v -> v.equals("1") || v.equals("6")));
  }

  @Test
  public void isotonicRegressionFitsTheSameInJavaAndInTheEngine() throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "weka.classifiers.IsotonicRegression");
    // Exact equality with the printed text, so the Java and engine fits must agree to the last
    // digit; stderr is part of the message.
    assertEquals(r.out + r.err, "\nMax diff = 0.0\n", r.out);
  }

  @Test
  public void isotonicRegressionPoolsWithEachNewBlocksOwnWeight() {
    weka.classifiers.IsotonicRegression converter = new weka.classifiers.IsotonicRegression();
    double[] scores = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    // Pool-adjacent-violators: the 3rd and 4th values pool to 1/2, the 5th and 6th also pool to
    // 1/2, and the 7th to 9th pool to (1 + 1 + 0)/3 = 2/3. Since 2/3 is above 1/2, no further
    // pooling happens.
    int[] y = {0, 0, 1, 0, 1, 0, 1, 1, 0, 1};
    boolean[] target = new boolean[y.length];
    for (int i = 0; i < y.length; i++) target[i] = y[i] == 1;
    converter.buildConverter(scores, target);
    // the 7th to 9th values pool to 2/3, as pool-adjacent-violators gives
    assertEquals(2.0 / 3, converter.toProbability(7), 1e-12);
  }

  @Test
  public void jmatTestSolvesTheSameSystemInJavaAndInTheEngine() throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.JMATTest", "30");
    // 14 is the length of "Maximum error ", so the parse starts at the number.
    String error = r.out.substring(r.out.indexOf("Maximum error ") + 14).trim();
    assertTrue(r.out, r.out.contains("Ratio Matlab / Java") && Double.parseDouble(error) < 1e-6);
  }

  /**
   * Three score attributes and three classes in five rows; the meta-feature tests and the
   * TestSavedClassifiers input share these rows.
   */
  private static final String META = "@relation meta\n@attribute s1 real\n@attribute s2 real\n@attribute s3 real\n"
      + "@attribute class {a,b,c}\n@data\n1,1,0.5,a\n-1,0.8,1,b\n0.9,-1,-1,c\n-0.7,-0.6,0.9,c\n0.4,0.3,-0.2,a\n";

  @Test
  public void decodeMetaFeaturesID2HistogramsTheDistancesOfMatchesAndErrors() throws Exception {
    // Called in this JVM, so the engine session still holds its variables when the vectors are
    // read below.
    DecodeMetaFeatures.main(new String[] {"2", write("meta.arff", META).getPath(), "3", "allpairs"});
    // one distance per instance in each list, and both histograms drawn in two panels
    double[] matches = MatlabInterfacer.getVector("matches");
    double[] errors = MatlabInterfacer.getVector("errors");
    assertEquals(5, matches.length);
    assertEquals(5, errors.length);
    // The histogram counts in nm add up to the 5 instances.
    assertEquals(5, Utils.sum(MatlabInterfacer.getVector("nm")), 0);
    // Two axes in the current figure mean two panels were drawn.
    assertEquals(2, MatlabInterfacer.getVector("findobj(gcf,'type','axes')").length);
    // the first instance is recognized: its class is nearer than the runner-up
    assertTrue(matches[0] < errors[0]);
  }

  @Test
  public void testSavedClassifiersTask3ShowsAHistogramPerClassifier() throws Exception {
    // Three well-separated clusters, one per class.
    File train = write("v_train.arff", "@relation v\n@attribute x real\n@attribute y real\n@attribute class {a,b,c}\n"
        + "@data\n0,0,a\n0.2,0.1,a\n3,0,b\n3.2,0.2,b\n0,3,c\n0.2,3.1,c\n");
    Instances instances = new Instances(train.getPath());
    instances.setLastAttributeAsClass();
    ScoreMultiClassClassifier classifier = new ScoreMultiClassClassifier();
    classifier.setOptions(Utils.splitOptions("-E 1 -W weka.classifiers.SMO -- -E 1"));
    classifier.buildClassifier(instances);
    new File(tmp.getRoot(), "root/v").mkdirs();
    // The classifier is saved gzipped under root/v, and task 3 finds it by walking the root folder
    // named on the command line.
    Classifier.saveClassifier(new File(tmp.getRoot(), "root/v/1classifier.gz").getPath(), classifier);
    // the scores that task 1 writes next to the classifier
    write("root/v/1classifier.arff", META);
    write("classifiers.txt", "weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -E 1\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), "\n", "various.TestSavedClassifiers", "3", "classifiers.txt", "root");
    assertEquals(r.err, 0, r.exitCode);
    // Five instances, the rows of META in the .arff written next to the classifier.
    assertTrue(r.out, r.out.contains("File: root/v/1classifier.gz") && r.out.contains("# instances = 5"));
    assertFalse(r.out, r.out.contains("error:"));
  }
}
