/*
 * Runs the command-line feature-file programs of the `various` package as separate processes
 * through ProgramRunner, each inside a JUnit temporary folder, and checks what they write. Each
 * test first builds its inputs with the static helpers: writeFea writes new-layout SetOfPatterns
 * files, writeOldFea writes old-layout files (a text header followed by raw data), writeFloats
 * writes bare float streams and writeMfc writes an HTK feature file. The test then runs one
 * program with the arguments it expects and asserts a zero exit code, with stderr as the failure
 * message. Finally it reads the results back through SetOfPatterns, TableOfLabels,
 * FileWithHeaderReader header properties or a Weka Instances parse.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.TableOfLabels;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureFileProgramsTest {

  /**
   * A fresh folder for each test, deleted afterwards. Each test gives its root to
   * ProgramRunner.run as the folder the program runs in, so relative arguments such as "in" and
   * "out" resolve inside it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes a one-pattern FEA file whose frame t holds t, t+1, ... */
  private static void writeFea(File file, int nframes, int ndim) {
    // Frame t, dimension j holds t + j. A 3-frame, 2-dimensional pattern is therefore (0,1),
    // (1,2), (2,3), and the Seneff test relies on its last frame starting with 2.
    float[][] x = new float[nframes][ndim];
    for (int t = 0; t < nframes; t++) {
      for (int j = 0; j < ndim; j++) {
        x[t][j] = t + j;
      }
    }
    // Callers pass nested paths such as "ab/sub/r2.FEA", so the parent folders must exist before
    // writing.
    file.getParentFile().mkdirs();
    SetOfPatterns sop = new SetOfPatterns(new EmptyPatternGenerator(ndim));
    sop.addPattern(new Pattern(x));
    sop.writeToFile(file.getPath(), "x.wav", "sentence");
  }

  /** A FEA file in the old layout (type EMPTY, no counts before the data): one 2-frame pattern. */
  private static void writeOldFea(File file, String type) throws Exception {
    // DataOutputStream writes big-endian. After the ASCII header comes the int 2 and then the
    // floats 1, 2, 3, 4, which read back as the two 2-dimensional frames (1,2) and (3,4). This is
    // why later tests expect 3 at [1][0] and 4 at [1][1].
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      // writeBytes keeps only the low byte of each char, which is enough for this ASCII header.
      // Every caller passes "EMPTY" as the type.
      out.writeBytes("PatternGenerator.Type = " + type + "\nEmptyPatternGenerator.nnumberOfParameters = 2\n"
          + "SetOfPatterns.nnumberOfPatterns = 1\nSetOfPatterns.nspaceDimension = 2\nEND_OF_HEADER\n");
      out.writeInt(2);
      for (int i = 1; i <= 4; i++) {
        out.writeFloat(i);
      }
    }
  }

  /**
   * Headerless raw big-endian floats; any framing comes from the program that reads them.
   */
  private static void writeFloats(File file, float[] x) throws Exception {
    file.getParentFile().mkdirs();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      for (float f : x) {
        out.writeFloat(f);
      }
    }
  }

  @Test
  public void convertAmazonTPToFEAMergesFirstPatternsPerFault() throws Exception {
    // Eleven fault folders. The output name "3_ab.FEA" and the table entry 10 for "abcg" both
    // match each fault's index in this array.
    String[] faults = {"ag", "bg", "cg", "ab", "ac", "bc", "abc", "abg", "acg", "bcg", "abcg"};
    File root = tmp.getRoot();
    for (String f : faults) {
      writeFea(new File(root, f + "/r1.FEA"), 3, 2);
    }
    // A second, 5-frame file in a subfolder of ab. The merged 3_ab set must then hold 2 patterns
    // with 3 + 5 = 8 frames, so the program has to descend into subfolders.
    writeFea(new File(root, "ab/sub/r2.FEA"), 5, 2);
    ProgramRunner r = ProgramRunner.run(root, null, "various.ConvertAmazonTPToFEA", root.getPath());
    assertEquals(r.err, 0, r.exitCode);
    SetOfPatterns ab = new SetOfPatterns(new File(root, "3_ab.FEA").getPath());
    assertEquals(2, ab.getNumberOfPatterns());
    assertEquals(8, ab.getPattern(0).getNumOfFrames() + ab.getPattern(1).getNumOfFrames());
    TableOfLabels table = new TableOfLabels(new File(root, "tableForScoring.TBL").getPath());
    assertEquals(11, table.getNumberOfEntries());
    assertEquals(10, table.getEntry("abcg"));
  }

  @Test
  public void convertFromKlattToFEAKeeps24Columns() throws Exception {
    File in = tmp.newFolder("in");
    File out = tmp.newFolder("out");
    // One header line, then 2 rows of 48 numbers where column k of row t is 100t + k, so every
    // value names its own position.
    StringBuilder s = new StringBuilder("header line\n");
    for (int t = 0; t < 2; t++) {
      for (int k = 0; k < 48; k++) {
        s.append(100 * t + k).append(k < 47 ? " " : "\n");
      }
    }
    // Files.writeString needs Java 11 or later.
    Files.writeString(new File(in, "a.klatt").toPath(), s.toString());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertFromKlattToFEA", "in", "out");
    assertEquals(r.err, 0, r.exitCode);
    SetOfPatterns sop = new SetOfPatterns(new File(out, "a.FEA").getPath());
    float[][] x = sop.getPattern(0).getParameters();
    assertEquals(2, x.length);
    assertEquals(24, x[1].length);
    assertEquals(104f, x[1][3], 0); // column 3 is skipped, so output 3 is column 4
    // 136 = 100 + 36, so output 23 comes from input column 36. With output 3 from column 4, only
    // 24 of the 48 columns are kept.
    assertEquals(136f, x[1][23], 0);
    // The data locator records the name of the source text file.
    assertEquals("a.klatt", sop.getDataLocatorFileName());
  }

  @Test
  public void convertToNewFeaturesFileFormatInBothModes() throws Exception {
    File dir = tmp.newFolder("f");
    // Both files are in the old layout; only the extension differs.
    writeOldFea(new File(dir, "x.FEA"), "EMPTY");
    writeOldFea(new File(dir, "y.SOP"), "EMPTY");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertToNewFeaturesFileFormat", "f", "SOP");
    assertEquals(r.err, 0, r.exitCode);
    // In SOP mode, y.SOP has to be turned into y.FEA; 4 is the second value of frame 1.
    assertEquals(4f, new SetOfPatterns(new File(dir, "y.FEA").getPath()).getPattern(0).getParameters()[1][1], 0);
    r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertToNewFeaturesFileFormat", "f", "FEA");
    assertEquals(r.err, 0, r.exitCode);
    // In FEA mode, the folder holds the old-layout x.FEA and the y.FEA that the first run wrote in
    // the new layout. The output must report both a skipped and a converted file.
    assertTrue(r.out, r.out.contains("Skipped") && r.out.contains("Converted"));
    // The old file is kept under the .OLD extension, and the converted header names the ALIEN
    // generator type.
    assertTrue(new File(dir, "x.OLD").exists());
    SetOfPatterns x = new SetOfPatterns(new File(dir, "x.FEA").getPath());
    assertEquals("ALIEN", FileWithHeaderReader.getHeaderProperties(new File(dir, "x.FEA").getPath()).getProperty("PatternGenerator.Type"));
    assertEquals(3f, x.getPattern(0).getParameters()[1][0], 0);
  }

  @Test
  public void fixFEAFilesHeaderRewritesTheFileOfEachTimit60Label() throws Exception {
    File dir = tmp.newFolder("d");
    TableOfLabels table = new TableOfLabels(TableOfLabels.Type.TIMIT60);
    for (int i = 0; i < 60; i++) {
      // One old-layout file per TIMIT60 label, named by the table. The checks below use the names
      // 27_h#.FEA and 59_zh.FEA.
      writeOldFea(new File(dir, table.getPrefferedName(i, "FEA")), "EMPTY");
    }
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.FixFEAFilesHeader", "d");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("ALIEN", FileWithHeaderReader.getHeaderProperties(new File(dir, "27_h#.FEA").getPath()).getProperty("PatternGenerator.Type"));
    assertEquals(3f, new SetOfPatterns(new File(dir, "59_zh.FEA").getPath()).getPattern(0).getParameters()[1][0], 0);
  }

  /** An HTK feature file feat/a.mfc of 15 frames (t, 1, 2), 10 ms apart. */
  private static void writeMfc(File feat) throws Exception {
    // HTK header: 15 frames, a sample period of 100000 in 100 ns units (10 ms), 12 bytes per frame
    // (three 4-byte floats), and parameter kind 9, which HTK defines as USER.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(feat, "a.mfc")))) {
      out.writeInt(15);
      out.writeInt(100000);
      out.writeShort(12);
      out.writeShort(9);
      // Frame t holds (t, 1, 2), so only the first parameter tells frames apart.
      for (int t = 0; t < 15; t++) {
        out.writeFloat(t);
        out.writeFloat(1);
        out.writeFloat(2);
      }
    }
  }

  @Test
  public void cutHTKFeaturesWritesOneArffRowPerLabel() throws Exception {
    writeMfc(tmp.newFolder("feat"));
    // The label times are in samples: 800 samples at 160 per frame span 5 frames per label.
    Files.writeString(new File(tmp.getRoot(), "a.phn").toPath(), "0 800 h#\n800 1600 ax-h\n1600 2400 q\n");
    Files.writeString(new File(tmp.getRoot(), "list.txt").toPath(), "a.phn\n");
    // The "160" here matches the 160 samples per 10 ms frame used in the label file.
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.CutHTKFeatures",
        "mfc", "2", "0", "160", "list.txt", "feat/", "-1", "zah", "3", "true", "-1");
    assertEquals(r.err, 0, r.exitCode);
    // 2 segments of 3 parameters and the duration: 7 attributes
    assertTrue(r.out, r.out.startsWith("@relation zah7"));
    String[] lines = r.out.split("\n");
    // The third-last line is the h# row. Its two segments read (1,1,2) and (4,1,2), followed by
    // the duration 6.0 and the class sil.
    assertEquals("1.0,1.0,2.0,4.0,1.0,2.0,6.0,sil", lines[lines.length - 3].trim());
    // ax-h is written under its TIMIT 39 class ah.
    assertTrue(lines[lines.length - 2].trim().endsWith(",6.0,ah"));
    // the glottal stop q is a silence in TIMIT 39, so the ARFF reads back
    assertEquals("sil", new weka.core.Instances(new java.io.StringReader(r.out)).lastInstance().stringValue(7));
  }

  @Test
  public void cutHTKFeaturesWithContextPutsEachValueUnderItsAttribute() throws Exception {
    writeMfc(tmp.newFolder("feat"));
    // A single ax-h label from sample 800 to 1600, the same span whose duration was 6.0 above.
    Files.writeString(new File(tmp.getRoot(), "a.phn").toPath(), "800 1600 ax-h\n");
    Files.writeString(new File(tmp.getRoot(), "list.txt").toPath(), "a.phn\n");
    // 2 segments, 1 frame of context on each side, only the first 2 of the 3 parameters, and the duration
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.CutHTKFeatures",
        "mfc", "2", "1", "160", "list.txt", "feat/", "2", "zah", "2", "true", "-1");
    assertEquals(r.err, 0, r.exitCode);
    weka.core.Instances arff = new weka.core.Instances(new java.io.StringReader(r.out));
    // Ten attributes in all. The duration is looked up by name rather than by position, and the
    // class is the last attribute.
    assertEquals(2 + 4 + 1 + 2 + 1, arff.numAttributes());
    assertEquals(6.0, arff.instance(0).value(arff.attribute("duration")), 0);
    assertEquals("ah", arff.instance(0).stringValue(arff.numAttributes() - 1));
  }

  @Test
  public void convertPLPToSOPWritesOneSetPerDigit() throws Exception {
    // On a system whose separator is '/', this backslashed string is a single file name inside the
    // working folder. The output is read back through the same string below.
    String dir = "C:\\Akworks\\Databases\\Digits\\WithoutSilenceBigEndian\\Train\\";
    String[] names = {"df", "dj", "ed", "ef", "et", "fa", "fg", "fh", "fm", "fp", "fr", "fs", "ft", "ga", "gp", "gs", "gw",
        "hc", "hj", "hm", "hr", "ia", "ib", "im", "ip", "ja", "jh", "ka", "ke", "kg", "le", "lg", "mi", "nl", "np", "nt",
        "pc", "pg", "ph", "pr", "rk", "sa", "sl", "sr", "sw", "tc"};
    String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "z"};
    // Sixteen floats that read as 2 frames of 8, so index 9 is frame 1, dimension 1; the check at
    // [1][1] below expects 9 there.
    float[] x = new float[16];
    x[9] = 9;
    for (String n : names) {
      for (String d : digits) {
        writeFloats(new File(tmp.getRoot(), dir + n + d + ".binrasta"), x);
      }
    }
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertPLPToSOP");
    assertEquals(r.err, 0, r.exitCode);
    SetOfPatterns sop = new SetOfPatterns(new File(tmp.getRoot(), dir + "200trrasta9.sop").getPath());
    // One set per digit holding one pattern per name: 46 patterns, with pattern 45 coming from
    // "tc".
    assertEquals(46, sop.getNumberOfPatterns());
    assertEquals(9f, sop.getPattern(45).getParameters()[1][1], 0);
  }

  @Test
  public void convertMatlabWaveletsFilesWritesOneSetPerDigit() throws Exception {
    String[] names = {"pc", "pg", "ph", "pr", "rk", "sa", "sl", "sr", "sw", "tc"};
    String digits = "z123456789";
    // Forward slashes make this a nested folder path under the working folder.
    File dir = new File(tmp.getRoot(), "C:/Akclass/ECE259");
    dir.mkdirs();
    StringBuilder c = new StringBuilder();
    for (int i = 0; i < 64; i++) {
      // The 64 coefficients are 0 to 63, so each coefficient's value is its own index.
      c.append(i).append('\n');
    }
    for (String n : names) {
      for (char d : digits.toCharArray()) {
        Files.writeString(new File(dir, n + d + "db7.coe").toPath(), c.toString());
        Files.writeString(new File(dir, n + d + "db7.len").toPath(), "2\n2\n4\n8\n16\n32\n64\n");
      }
    }
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertMatlabWaveletsFilesToSetOfPatterns");
    assertEquals(r.err, 0, r.exitCode);
    // As with the PLP paths, the backslashed name is a single file inside the working folder on
    // '/'-separated systems.
    SetOfPatterns sop = new SetOfPatterns(new File(tmp.getRoot(), "..\\..\\..\\Databases\\Digits\\Test\\db7test_L5_3.sop").getPath());
    // Ten names give ten patterns in this digit's set.
    assertEquals(10, sop.getNumberOfPatterns());
    float[][] p = sop.getPattern(0).getParameters();
    assertEquals(2, p.length);
    assertEquals(32, p[0].length);
    assertEquals(3f, p[1][1], 0); // level 1 coefficient of the second tree
  }

  @Test
  public void seneffPreparationAlignsFrameCountsWithoutAudio() throws Exception {
    writeFea(new File(tmp.getRoot(), "a/s.FEA"), 5, 2);
    writeFea(new File(tmp.getRoot(), "b/s.FEA"), 3, 2);
    // The last two arguments are two feature folders, so no wav files are involved.
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.SeneffPreparation", "-N", "8", "a", "b");
    assertEquals(r.err, 0, r.exitCode);
    // The shorter b/s.FEA (3 frames) is kept as .FEA.OLD and rewritten to the 5 frames of a/s.FEA.
    assertTrue(new File(tmp.getRoot(), "b/s.FEA.OLD").exists());
    Pattern p = new SetOfPatterns(new File(tmp.getRoot(), "b/s.FEA").getPath()).getPattern(0);
    assertEquals(5, p.getNumOfFrames());
    assertEquals(2f, p.getParameters()[4][0], 0); // copies of the last frame

    writeFea(new File(tmp.getRoot(), "c/s.FEA"), 4, 2);
    writeFea(new File(tmp.getRoot(), "d/s.FEA"), 3, 2);
    r = ProgramRunner.run(tmp.getRoot(), null, "various.SeneffPreparation", "-N", "1", "c", "d");
    assertEquals(r.err, 0, r.exitCode);
    // With -N 1, d/s.FEA is again stretched to match c/s.FEA, from 3 frames to 4.
    assertEquals(4, new SetOfPatterns(new File(tmp.getRoot(), "d/s.FEA").getPath()).getPattern(0).getNumOfFrames());
  }

  @Test
  public void seneffPreparationDeletesOrAddsTheFrameTheWavAsksFor() throws Exception {
    // 16000 samples give (16000 - 512) / 160 + 1 = 97 frames
    File wav = new File(tmp.newFolder("wav"), "s1.wav");
    // 16000 silent 16-bit mono samples take 2 bytes each; the AudioInputStream length of 16000 is
    // counted in frames.
    byte[] silence = new byte[2 * 16000];
    AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 16000), AudioFileFormat.Type.WAVE, wav);
    // Both wav files are identical, so both feature files should end up with 97 frames.
    Files.copy(wav.toPath(), new File(wav.getParentFile(), "s2.wav").toPath());
    // 98 frames is one too many and 96 is one too few, which should produce one DEL and one ADD.
    writeFea(new File(tmp.getRoot(), "fea/s1.FEA"), 98, 2);
    writeFea(new File(tmp.getRoot(), "fea/s2.FEA"), 96, 2);
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.SeneffPreparation", "-N", "7", "fea", "wav");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("DEL fea/s1.FEA") && r.out.contains("ADD fea/s2.FEA"));
    assertEquals(97, new SetOfPatterns(new File(tmp.getRoot(), "fea/s1.FEA").getPath()).getPattern(0).getNumOfFrames());
    assertEquals(97, new SetOfPatterns(new File(tmp.getRoot(), "fea/s2.FEA").getPath()).getPattern(0).getNumOfFrames());
  }
}
