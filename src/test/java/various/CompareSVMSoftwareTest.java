/*
 * Runs CompareSVMSoftware as a separate program in three modes over a temporary vowel/allpairs
 * tree and checks what each mode leaves on disk. With one argument it runs from the root and
 * writes the batch files and a default options file. With a list file and true or false it runs
 * inside train or test and writes that folder's script. With two arguments it reads the test
 * outputs and writes per-dataset result files, so each later run depends on the files the earlier
 * steps created.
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
import weka.classifiers.Classifier;
import weka.classifiers.SMO;

public class CompareSVMSoftwareTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheScriptsAndParsesTheTestOutputs() throws Exception {
    File root = tmp.getRoot();
    File train = new File(root, "vowel/allpairs/train");
    File test = new File(root, "vowel/allpairs/test");
    train.mkdirs();
    test.mkdirs();
    new File(root, "vowel/onevsrest/train").mkdirs();
    ArffFixtures.clouds(train, "a_vs_b.arff", 2, 20, 1.0, 1);
    ArffFixtures.clouds(test, "a_vs_b.arff", 2, 10, 1.0, 2);

    // A single argument from the root prints the command to run in each folder and writes
    // train.bat, test.bat and the options file checked below.
    ProgramRunner r = ProgramRunner.run(root, null, "various.CompareSVMSoftware", "x");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("java various.CompareSVMSoftware arff.list true smo_options.txt"));
    assertTrue(new File(root, "train.bat").exists() && new File(root, "test.bat").exists());
    assertEquals("-K 2 -G 10 -C 10", new String(Files.readAllBytes(new File(train, "smo_options.txt").toPath())).trim());

    ArffFixtures.text(train, "arff.list", "./a_vs_b.arff\n");
    r = ProgramRunner.run(train, null, "various.CompareSVMSoftware", "arff.list", "true", "smo_options.txt");
    assertEquals(r.err, 0, r.exitCode);
    String script = new String(Files.readAllBytes(new File(train, "script_train.bat").toPath()));
    // The SVMTorch width 0.316 matches 1/sqrt(10) for the -G 10 of the options file, while
    // svm_learn takes the gamma unchanged.
    assertTrue(script, script.contains("SVMTorch -c 10.0 -t 2 -std 0.316"));
    assertTrue(script, script.contains("svm_learn -c 10.0 -t 2 -g 10.0 a_vs_b.light a_vs_b.svml"));

    ArffFixtures.text(test, "arff.list", "./a_vs_b.arff\n");
    // Test mode takes no options file, and its script loads the model that the training script
    // saves in ../train.
    r = ProgramRunner.run(test, null, "various.CompareSVMSoftware", "arff.list", "false");
    assertEquals(r.err, 0, r.exitCode);
    script = new String(Files.readAllBytes(new File(test, "script_test.bat").toPath()));
    assertTrue(script, script.contains("weka.classifiers.SMO -o -l ../train/a_vs_b.svmj -T a_vs_b.arff"));

    // the Weka model as the training script builds it, and a test output as the test script leaves it
    r = ProgramRunner.run(train, null, "various.BuildAndSaveClassifier",
        "-W", "weka.classifiers.SMO", "-K", "2", "-C", "10.0", "-G", "10.0", "-t", "a_vs_b.arff", "-d", "a_vs_b.svmj");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Time taken to build model"));
    SMO smo = (SMO) Classifier.readClassifier(new File(train, "a_vs_b.svmj").getPath());
    // The output holds both result formats, and the collector keeps 9 from the Weka line and 8
    // from the accuracy line, in that order.
    ArffFixtures.text(test, "output.txt", "java -Xmx1024M weka.classifiers.SMO -o -l ../train/a_vs_b.svmj -T a_vs_b.arff\n"
        + "Correctly Classified Instances          9               90      %\n"
        + "Accuracy on test set: 80.00% (8 correct, 2 incorrect, 10 total)\n");
    // Two arguments switch to collecting results, and the result files are named after the data
    // folder and scheme, here vowel_allpairs.
    r = ProgramRunner.run(root, null, "various.CompareSVMSoftware", "x", "y");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("9\n8\n", new String(Files.readAllBytes(new File(root, "vowel_allpairs.cor").toPath())).replace("\r", ""));
    assertEquals(smo.getNumberOfSupportVectors() + "", new String(Files.readAllBytes(new File(root, "vowel_allpairs.svs").toPath())).trim());

    // a data folder that is not in the table
    new File(root, "zzz").mkdir();
    r = ProgramRunner.run(root, null, "various.CompareSVMSoftware", "x");
    assertTrue(r.err, r.err.contains("Could not find entry zzz_allpairs in table"));
  }
}
