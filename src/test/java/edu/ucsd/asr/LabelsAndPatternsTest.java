/*
 * Checks label tables, pattern files and the feature and codebook designers against small
 * hand-built inputs with known answers. The label tests cover the built-in TIMIT foldings, round
 * trips through a .TBL.txt file and a header, and triphone name parsing. The pattern tests write
 * and reread FEA files in the current and an older layout, plus an HTK parameter file. The signal
 * tests feed pure tones to the MFCC and PLP-RASTA generators, and the LBG tests use two
 * well-separated clusters.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LabelsAndPatternsTest {

  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so files written by
   * one test never reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void builtInTablesFoldTimitPhones() {
    assertEquals(61, new TableOfLabels(TableOfLabels.Type.TIMIT61).getNumberOfEntries());
    assertEquals(60, new TableOfLabels(TableOfLabels.Type.TIMIT60).getNumberOfEntries());
    assertEquals(48, new TableOfLabels(TableOfLabels.Type.TIMIT48).getNumberOfEntries());
    assertEquals(41, new TableOfLabels(TableOfLabels.Type.ISIP41).getNumberOfEntries());
    TableOfLabels t39 = new TableOfLabels(TableOfLabels.Type.TIMIT39);
    assertEquals(39, t39.getNumberOfEntries());
    assertEquals("ah", t39.getFirstLabel("axh"));
    assertEquals("sil", t39.getFirstLabel("h#"));
    // pau and bcl fold into the same class, so their entries are equal.
    assertEquals(t39.getEntry("pau"), t39.getEntry("bcl"));
    // every TIMIT61 phone but the glottal stop folds into a class of 39
    String[] all = new TableOfLabels(TableOfLabels.Type.TIMIT61).getAllLabels();
    for (int i = 0; i < all.length; i++) {
      // The label is the failure message, so a failure names the phone that did not fold.
      assertTrue(all[i], all[i].equals("q") || t39.isLabelInTable(all[i]));
    }
    // A label absent from the table gives -1 rather than an exception.
    assertEquals(-1, t39.getEntry("uw-x"));
    // An unrecognized type name falls back to GENERIC.
    assertEquals(TableOfLabels.Type.GENERIC, TableOfLabels.Type.getType("unknown"));
    assertEquals(TableOfLabels.Type.TIMIT48, TableOfLabels.Type.getType("TIMIT48"));
  }

  @Test
  public void tableRoundTripsThroughTblFileAndHeader() throws Exception {
    // Three entries, the first holding three labels; an entry's index is its row, so z maps to 2.
    String[][] entries = {{"ah", "ay", "az"}, {"b"}, {"s", "z"}};
    TableOfLabels table = new TableOfLabels(entries);
    String base = new File(tmp.getRoot(), "t").getPath();
    // writeToFile takes a base name and adds .TBL.txt, which is the name read back on the next
    // line.
    table.writeToFile(base);
    TableOfLabels back = new TableOfLabels(base + ".TBL.txt");
    assertEquals(3, back.getNumberOfEntries());
    assertArrayEquals(new String[] {"s", "z"}, back.getLabels(2));
    assertEquals(2, back.getEntry("z"));
    HeaderProperties h = new HeaderProperties();
    h.setProperty("TableOfLabels.Type", "TIMIT39");
    // A header that names a built-in type builds the same 39-entry table as the enum constructor.
    assertEquals(39, new TableOfLabels(h).getNumberOfEntries());
    assertEquals("c", TableOfLabels.getCentralPhoneIfTriphone("l-c+r"));
    assertEquals("l", TableOfLabels.getLeftContextPhone("l-c+r"));
    // Without a +r part there is no right context, so the result is null.
    assertNull(TableOfLabels.getRightContextPhone("l-c"));
    // triphone index on the ISIP41 monophone indices (sil 0, aa 1, b 7, ch 8)
    TableOfLabels triphones = new TableOfLabels(new String[] {"sil", "aa-b+ch", "b"});
    assertEquals(1, triphones.getTriphoneEntry((short) 1, (short) 7, (short) 8));
    // A single monophone index finds the entry holding plain b.
    assertEquals(2, triphones.getTriphoneEntry((short) 7));
    assertEquals(1, triphones.m_physicalIndex[0].length);
  }

  @Test
  public void setOfPatternsRoundTripsAndReadsOldLayout() throws Exception {
    File fea = tmp.newFile("a.FEA");
    SetOfPatterns sop = new SetOfPatterns(new MFCCPatternGenerator(400, 160, 16000, 512));
    // A zero-frame pattern is stored next to a three-frame one, so reading and writing must cope
    // with an empty pattern.
    sop.addPattern(new Pattern(new float[39 * 0][]));
    float[][] x = new float[3][39];
    x[2][5] = 7.5f;
    sop.addPattern(new Pattern(x));
    sop.writeToFile(fea.getPath(), "a.wav", "sentence");
    SetOfPatterns back = new SetOfPatterns(fea.getPath());
    assertEquals(2, back.getNumberOfPatterns());
    assertEquals(7.5f, back.getPattern(1).getParameters()[2][5], 0);
    assertEquals("a.wav", back.getDataLocatorFileName());
    assertEquals(sop.getPatternGenerator(), back.getPatternGenerator());
    // The header keeps the mean frame count: (0 + 3) / 2 = 1.5.
    assertEquals("1.5", FileWithHeaderReader.getHeaderProperties(fea.getPath()).getProperty("SetOfPatterns.daverageNumberOfFrames"));

    // old layout: type EMPTY, no counts before the patterns
    File old = tmp.newFile("old.FEA");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(old))) {
      out.writeBytes("PatternGenerator.Type = EMPTY\nEmptyPatternGenerator.nnumberOfParameters = 2\n"
          + "SetOfPatterns.nnumberOfPatterns = 1\nSetOfPatterns.nspaceDimension = 2\nEND_OF_HEADER\n");
      // One frame of two floats follows this int, so element [0][1] of the first pattern must be
      // 4.
      out.writeInt(1);
      out.writeFloat(3);
      out.writeFloat(4);
    }
    assertEquals(4f, new SetOfPatterns(old.getPath()).getPattern(0).getParameters()[0][1], 0);
  }

  @Test
  public void htkParameterFileIsReadAndBadFileGivesNull() throws Exception {
    File htk = tmp.newFile("x.mfc");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(htk))) {
      // The HTK header gives 2 frames, the sample period, 8 bytes per frame (two floats) and the
      // parameter-kind code; the four floats are frames {1, 2} and {3, 4}.
      out.writeInt(2);
      out.writeInt(100000);
      out.writeShort(8);
      out.writeShort(6);
      out.writeFloat(1);
      out.writeFloat(2);
      out.writeFloat(3);
      out.writeFloat(4);
    }
    Pattern p = HTKInterfacer.getPatternFromFile(htk.getPath());
    assertEquals(2, p.getNumOfFrames());
    assertEquals(3f, p.getParameters()[1][0], 0);
    // A file that does not exist gives null instead of an exception.
    assertNull(HTKInterfacer.getPatternFromFile(new File(tmp.getRoot(), "none.mfc").getPath()));
  }

  @Test
  public void mfccOfToneHasExpectedFramesAndFlatStatics() {
    MFCCPatternGenerator g = new MFCCPatternGenerator(400, 160, 16000, 512);
    int[] s = new int[16000];
    for (int i = 0; i < s.length; i++) {
      s[i] = (int) (1000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
    }
    Pattern p = g.getPattern(s);
    // 16000 samples with window 400 and shift 160 give (16000 - 400) / 160 + 1 = 98 frames.
    assertEquals((16000 - 400) / 160 + 1, p.getNumOfFrames());
    assertEquals(39, p.getNumOfParametersPerFrame());
    float[] a = p.getParametersOfGivenFrame(10);
    float[] b = p.getParametersOfGivenFrame(50);
    // a steady tone: same static features, null deltas in the middle
    assertEquals(a[12], b[12], 1e-3);
    assertEquals(a[3], b[3], 1e-2);
    // Element 25 is the delta of element 12, and it is zero while the tone is steady.
    assertEquals(0, b[13 + 12], 1e-3);
    // Element 12 is compared with the natural log of one frame's energy: 400 samples of a sine
    // with amplitude 1000 sum to 400 × 1000² / 2 = 2e8, whose log is about 19.1.
    assertEquals(Math.log(400 * 1000 * 1000 / 2.0), a[12], 0.05);
  }

  @Test
  public void plpOfASignalAsLongAsTheWindowHasOneFrame() {
    HeaderProperties h = new HeaderProperties();
    h.setProperty("PLPRASTAPatternGenerator.nwindowLength", "200");
    h.setProperty("PLPRASTAPatternGenerator.nwindowShift", "80");
    h.setProperty("PLPRASTAPatternGenerator.dsamplingFrequency", "8000");
    h.setProperty("PLPRASTAPatternGenerator.nFFTLength", "256");
    int[] s = new int[200];
    for (int i = 0; i < s.length; i++) {
      s[i] = (int) (1000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
    }
    // With the window as long as the signal, (200 - 200) / 80 + 1 gives exactly one frame.
    assertEquals(1, new PLPRASTAPatternGenerator(h).getPattern(s).getNumOfFrames());
  }

  @Test
  public void lbgDesignsOneCodewordPerCluster() {
    float[][] x = new float[40][2];
    for (int i = 0; i < 40; i++) {
      // Vectors 0 to 19 sit near (0, 0) and vectors 20 to 39 near (10, -10). The x offsets (i % 5)
      // × 0.1 cycle from 0 to 0.4 and average 0.2, which gives the codeword value 10.2 checked
      // below.
      x[i][0] = (i < 20 ? 0 : 10) + (i % 5) * 0.1f;
      x[i][1] = (i < 20 ? 0 : -10) + (i % 3) * 0.1f;
    }
    VectorQuantizer vq = new VectorQuantizerDesigner(2, 2, 20, 1e-2, 1e-3, 0).designUsingLBG(new Pattern(x), null);
    assertEquals(2, vq.getCodebookSize());
    int c0 = vq.findBestCodeword(new float[] {0, 0});
    int c1 = vq.findBestCodeword(new float[] {10, -10});
    // The two cluster centres must land on different codewords.
    assertTrue(c0 != c1);
    assertEquals(10.2f, vq.getCodeword(c1)[0], 0.01);
  }

  @Test
  public void lbgWithRandomStartAndOneCodewordGivesTheCentroid() {
    VectorQuantizer vq = new VectorQuantizerDesigner(1, 2).designUsingLBG(new Pattern(new float[][] {{1, 2}, {3, 4}}), null);
    assertEquals(1, vq.getCodebookSize());
    // With a single codeword the result is the centroid of (1, 2) and (3, 4), which is (2, 3).
    assertArrayEquals(new float[] {2, 3}, vq.getCodeword(0), 1e-6f);
  }
}
