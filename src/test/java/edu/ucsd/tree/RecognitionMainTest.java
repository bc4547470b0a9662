/*
 * Runs the recognizer end to end on corpora made inside each test. The helpers build every piece
 * it needs. network writes a PND from a dictionary and a word loop. trainModels writes one
 * reestimated HMM per input label into a zip. fea writes feature files whose frames come from
 * utterance. config writes config/Recognition.REC under the temporary root. Each test then starts
 * RecognitionMain through ProgramRunner, with or without six command-line arguments, and searches
 * its output for hypotheses and error summaries. Two tests instead call PhoneDecoder and
 * RBTDecoder directly on utterances too short for any word.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.ContinuousHMMReestimator;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfHMMsFile;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RecognitionMain on tiny corpora made here: 2-dimensional features in which every state of
 * every phone has its own mean, three frames per state, HMMs trained on such frames, and a
 * network merged from a dictionary and a word loop.
 */
public class RecognitionMainTest {

  /**
   * This temporary root holds the models, the network, the config directory and the TIDIGITS or
   * TIMIT trees.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * With one self-loop and one forward step per state (see the matrix in trainModels), a phone
   * lasts at least 3 frames. Here each phone lasts exactly 9.
   */
  private static final int FRAMES_PER_STATE = 3;

  /** The frames of a phone: each state's mean, +-0.9 alternately. */
  static List<float[]> frames(int phone) {
    // Frame f of state s of phone k is (6k ± 0.9, 6s ∓ 0.9), with the signs alternating. For phone
    // 2, state 1: frame 0 is (12.9, 5.1) and frame 1 is (11.1, 6.9). Means 6 apart stay well
    // separated from noise of 0.9.
    List<float[]> list = new ArrayList<>();
    for (int s = 0; s < 3; s++) {
      for (int f = 0; f < FRAMES_PER_STATE; f++) {
        float noise = (f % 2 == 0) ? 0.9f : -0.9f;
        list.add(new float[] {6 * phone + noise, 6 * s - noise});
      }
    }
    return list;
  }

  /** Frames of the phones (indices of the network's input table) one after another. */
  static float[][] utterance(Network net, String... phones) {
    List<float[]> list = new ArrayList<>();
    for (String p : phones) {
      // The phone's index in the network's input table selects its means, matching model k in
      // trainModels.
      list.addAll(frames(net.getInput(p)));
    }
    return list.toArray(new float[0][]);
  }

  /** One HMM per input label of the network, trained from a rough start on that phone's frames. */
  static void trainModels(Network net, File zip) throws Exception {
    // The HMM array is indexed like the input table, so model k is trained on frames(k).
    String[] labels = net.m_shortToInput;
    ContinuousHMM[] hmms = new ContinuousHMM[labels.length];
    // This is a 5×5 matrix with non-emitting entry and exit states. Entry goes to state 1 with
    // probability 1, and each emitting state stays with 0.6 and moves on with 0.4. No state can be
    // skipped.
    float[][] a = {{0, 1, 0, 0, 0}, {0, .6f, .4f, 0, 0}, {0, 0, .6f, .4f, 0}, {0, 0, 0, .6f, .4f}, {0, 0, 0, 0, 0}};
    for (int k = 0; k < labels.length; k++) {
      MixtureOfGaussianPDFs[] states = new MixtureOfGaussianPDFs[3];
      for (int s = 0; s < 3; s++) {
        // The starting means are off by +1 and -1 from the true (6k, 6s), with variance 2, so
        // reestimation has to move them.
        GaussianPDF g = new DiagonalCovarianceGaussianPDF(new float[] {6 * k + 1, 6 * s - 1}, new float[] {2, 2});
        states[s] = new MixtureOfGaussianPDFs(new GaussianPDF[] {g}, new float[] {1}, true);
      }
      SetOfPatterns data = new SetOfPatterns(new EmptyPatternGenerator(2));
      // Each model trains on one pattern: the 9 frames of its own phone.
      data.addPattern(new Pattern(frames(k).toArray(new float[0][])));
      ContinuousHMM start = new ContinuousHMM(a, states, HMM.Topology.getTopologyOfMatrix(a));
      hmms[k] = new ContinuousHMMReestimator(start, data, null, new HeaderProperties(), null).getReestimatedHMM();
    }
    // The models are saved with the network's label table from getTableOfLabels(true), so the
    // recognizer can pair labels with models.
    SetOfHMMsFile.write(new SetOfPlainContinuousHMMs(hmms, net.getTableOfLabels(true), new EmptyPatternGenerator(2)),
        zip.getPath());
  }

  /** Dictionary of the given words ({word, phones}) merged with a loop of 1 to 3 words, saved as PND. */
  static Network network(File pnd, String[][] words) {
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", "GENERIC");
    hp.setProperty("Network.OutputClass", Network.WORDS);
    Network dictionary = new Network(hp);
    String[] names = new String[words.length];
    for (int i = 0; i < words.length; i++) {
      dictionary.insertWord(words[i][1], words[i][0]);
      names[i] = words[i][0];
    }
    // "pau" stands for the sentence end <EOS>, which every utterance ends with.
    dictionary.insertWord("pau", "<EOS>");
    dictionary.updateTableFromIOHashtable(false);
    dictionary.finalizeDictionary();
    // The loop is built over the words only. <EOS> reaches it through the merge.
    Network grammar = Network.createDigitNetwork(names, new boolean[] {false, true, true, true});
    Network merged = Network.merge(dictionary, grammar, "NONE");
    merged.changeToLogDomain();
    merged.saveNetwork(pnd.getPath());
    // The network is saved, then returned as read back from the file, so its input table is the
    // one the recognizer loads.
    return new Network(pnd.getPath(), false);
  }

  private void fea(String path, float[][] data) {
    // Feature files sit deep under the corpus tree, so their directories are created first.
    new File(path).getParentFile().mkdirs();
    SetOfPatterns sop = new SetOfPatterns(new EmptyPatternGenerator(2));
    sop.addPattern(new Pattern(data));
    sop.writeToFile(path);
  }

  private String root() {
    // The trailing slash lets later paths be appended directly.
    return tmp.getRoot().getPath() + "/";
  }

  private void config(String text) throws Exception {
    // The base keys come first and the test's text follows, before END_OF_HEADER. A repeated key,
    // such as Threshold in the narrow-beam test, therefore appears after the base value.
    new File(root() + "config").mkdirs();
    Files.write(new File(root() + "config/Recognition.REC").toPath(), ("SpeechRecognizer.ModelsDirectory = " + root()
        + "\nSpeechRecognizer.NetworkFile = " + root() + "net.PND\nSpeechRecognizer.Spread = 10\n"
        + "SpeechRecognizer.Compensation = 2\nSpeechRecognizer.Threshold = 400\n" + text + "END_OF_HEADER\n").getBytes());
  }

  @Test
  public void testTidigitsWithEveryDecoder() throws Exception {
    // Each word is its own single phone, so a phone label equals its word.
    Network net = network(new File(root() + "net.PND"),
        new String[][] {{"one", "one"}, {"two", "two"}, {"three", "three"}});
    trainModels(net, new File(root() + "hmms.zip"));
    // Under TIDIGITS the reference comes from the file name: "12a" is "one two" and "3a" is
    // "three".
    fea(root() + "tidigits/test/man/ab/12a.FEA", utterance(net, "one", "two", "pau"));
    fea(root() + "tidigits/test/man/ab/3a.FEA", utterance(net, "three", "pau"));
    // the name says "one three one", the data "one two one": one substitution in 6 words
    fea(root() + "tidigits/test/man/ab/131a.FEA", utterance(net, "one", "two", "one", "pau"));
    String tidigits = "SpeechRecognizer.Database = TIDIGITS\nSpeechRecognizer.RootDir = " + root() + "tidigits\n";
    // The same corpus and config are decoded by each of the three decoder types in turn.
    for (String type : new String[] {"RBT", "Frame", "Phone"}) {
      config(tidigits + "SpeechRecognizer.Type = " + type + "\n");
      // r holds the exit code and the captured standard output and error. Both texts are added to
      // failure messages.
      ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain");
      assertEquals(r.out + r.err, 0, r.exitCode);
      assertTrue(type + r.out, r.out.contains("REC: one two. "));
      assertTrue(type + r.out, r.out.contains("REC: three. "));
      assertTrue(type + r.out, r.out.contains("REC: one two one. "));
      // The reference has 2 + 1 + 3 = 6 words. One substitution gives 1/6 = 16.666666%.
      assertTrue(type + r.out, r.out.contains("words: 6, INS: 0, DEL: 0, SUB: 1, WER: 16.666666% error"));
    }
  }

  @Test
  public void testRbtUnderANarrowBeamAndAFullTableDecodesAsFrameDoes() throws Exception {
    String[] digits = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "zero", "oh"};
    String[][] words = new String[digits.length][];
    for (int i = 0; i < digits.length; i++) words[i] = new String[] {digits[i], digits[i]};
    // The eleven digits become eleven one-phone words plus pau, so the loop offers many edges
    // after each word.
    Network net = network(new File(root() + "net.PND"), words);
    trainModels(net, new File(root() + "hmms.zip"));
    File fea = new File(root() + "tidigits/test/man/ab/231a.FEA");
    // The name "231a" gives the reference "two three one", which is also what the frames say.
    fea(fea.getPath(), utterance(net, "two", "three", "one", "pau"));
    String tidigits = "SpeechRecognizer.Database = TIDIGITS\nSpeechRecognizer.RootDir = " + root() + "tidigits\n";
    // after the last digit only the sentence end survives the beam
    config(tidigits + "SpeechRecognizer.Type = RBT\nSpeechRecognizer.Threshold = 300\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain");
    assertTrue(r.out + r.err, r.out.contains("REC: two three one. "));
    // the 12 edges entered after "one" fill the table and evict the best edge
    fea.delete();
    fea(root() + "tidigits/test/man/ab/1a.FEA", utterance(net, "one", "pau"));
    config(tidigits);
    // The six arguments follow the order named in the TIMIT test below: decoder RBT, mode 0,
    // threshold 5000, table at most 12 and at least 1, rows written to rows.txt.
    r = ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain", "RBT", "0", "5000", "12", "1", "rows.txt");
    assertTrue(r.out + r.err, r.out.contains("REC: one. "));
  }

  /** "start end label" lines of a TIMIT PHN or WRD file for the frames [a, b] of each label. */
  private static String timitLabels(Object... frameLabel) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < frameLabel.length; i += 3) {
      int a = (Integer) frameLabel[i];
      // Frame a starts at sample 40 + 160a (0 for frame 0), and frame b ends at sample 200 + 160b.
      // For frames 9 to 17 that gives "1480 2920".
      sb.append(a == 0 ? 0 : 40 + 160 * a).append(' ').append(200 + 160 * (Integer) frameLabel[i + 1]).append(' ')
          .append(frameLabel[i + 2]).append('\n');
    }
    return sb.toString();
  }

  @Test
  public void testTimitWithRbtAndThePhoneDecoderInTheSixArgumentForm() throws Exception {
    Network net = network(new File(root() + "net.PND"),
        new String[][] {{"she", "sh iy"}, {"he", "hh iy"}, {"had", "hh ae d"}});
    trainModels(net, new File(root() + "hmms.zip"));
    // Each phone spans 9 frames, in the order the utterance is built: h# over the leading pause,
    // then sh iy hh ae d, then h#.
    String phn = timitLabels(0, 8, "h#", 9, 17, "sh", 18, 26, "iy", 27, 35, "hh", 36, 44, "ae", 45, 53, "d", 54, 62, "h#");
    // The word labels cover the same frames: she spans sh iy, and had spans hh ae d.
    String wrd = timitLabels(9, 26, "she", 27, 53, "had");
    String locators = "DataLocator.Type = TIMIT\nEND_OF_HEADER\n";
    // SX10 says and is "she had"; SX11 says "she had" but is "he had"
    String[][] files = {{"SX10", "sh"}, {"SX11", "hh"}};
    for (String[] f : files) {
      String dir = "TEST/DR1/MABC0/";
      new File(root() + "timit/" + dir).mkdirs();
      Files.write(new File(root() + "timit/" + dir + f[0] + ".PHN").toPath(), phn.getBytes());
      Files.write(new File(root() + "timit/" + dir + f[0] + ".WRD").toPath(), wrd.getBytes());
      fea(root() + "fea/" + dir + f[0] + ".FEA", utterance(net, "pau", f[1], "iy", "hh", "ae", "d", "pau"));
      // Each locator line gives the feature file and its first and last frame, 9 and 62. This
      // drops the 9 leading pause frames and ends with d.
      locators += root() + "fea/" + dir + f[0] + ".FEA 9 62\n";
    }
    Files.write(new File(root() + "timit.DTL").toPath(), locators.getBytes());
    String timit = "SpeechRecognizer.Database = TIMIT\nSpeechRecognizer.CoreTestSetOnly = false\n"
        + "SpeechRecognizer.orecognizeSA = false\nSpeechRecognizer.ShouldSaveHypotheses = false\n"
        + "SpeechRecognizer.DataLocatorFile = " + root() + "timit.DTL\nSpeechRecognizer.RecognitionRootDir = " + root()
        + "fea\nSpeechRecognizer.RootDir = " + root() + "fea\nSpeechRecognizer.RootTIMIT = " + root() + "timit\n";
    config(timit + "SpeechRecognizer.Type = RBT\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain");
    assertEquals(r.out + r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("he had. "));
    // Two utterances of two words give 4 words. SX11's "he" for "she" is the one substitution,
    // giving 25%.
    assertTrue(r.out, r.out.contains("words: 4, INS: 0, DEL: 0, SUB: 1, WER: 25.0% error"));
    // decoder, ThresholdMode (4 = HISTOGRAM), threshold, max and min table size, output file
    r = ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain", "Phone", "4", "300", "20", "1", "rows.txt");
    assertEquals(r.out + r.err, 0, r.exitCode);
    // The mode given as 4 is reported by name.
    assertTrue(r.out, r.out.contains("Decoder type: Phone, mode: HISTOGRAM"));
    // the alignment of SX11: "he" is hh iy in frames 0-17 (of the data from frame 9), "had" frames 18-44
    assertTrue(r.out, r.out.contains("| 0 hh 8 9 iy 17 | 18 hh 26 27 ae 35 36 d 44 |"));
    assertTrue(r.out, r.out.contains(" 0 he 17 18 had 44"));
    // Five phones per utterance give 10. The single hh in place of sh gives 10%.
    assertTrue(r.out, r.out.contains("phones: 10, INS: 0, DEL: 0, SUB: 1, PER: 10% error"));
    assertTrue(r.out, r.out.contains("words: 4, INS: 0, DEL: 0, SUB: 1, WER: 25.0% error"));
    // The first fields of rows.txt echo the threshold, mode, maximum and minimum table size given
    // on the command line.
    assertTrue(new String(Files.readAllBytes(new File(root() + "rows.txt").toPath())).startsWith("300.0\t4\t20\t1\t"));
  }

  @Test
  public void testThePhoneDecoderAlignsAPauseBetweenWordsAsSilence() throws Exception {
    Network net = network(new File(root() + "net.PND"), new String[][] {{"she", "sh iy"}, {"had", "hh ae d"}});
    trainModels(net, new File(root() + "hmms.zip"));
    String dir = root() + "timit/TEST/DR1/MABC0/";
    new File(dir).mkdirs();
    // Here a 9-frame pause lies between the words. Between the h# ends the reference holds six
    // labels: sh iy pau hh ae d.
    Files.write(new File(dir + "SX10.PHN").toPath(), timitLabels(0, 8, "h#", 9, 17, "sh", 18, 26, "iy", 27, 35, "pau",
        36, 44, "hh", 45, 53, "ae", 54, 62, "d", 63, 71, "h#").getBytes());
    Files.write(new File(dir + "SX10.WRD").toPath(), timitLabels(9, 26, "she", 36, 62, "had").getBytes());
    fea(root() + "fea/TEST/DR1/MABC0/SX10.FEA", utterance(net, "pau", "sh", "iy", "pau", "hh", "ae", "d", "pau"));
    // The data run through frame 71, the trailing pause, matching the last h# label.
    ProgramRunner r = runPhoneDecoderOnTimit(71);
    assertEquals(r.out + r.err, 0, r.exitCode);
    // The pause between the words adds no word, so both words are right.
    assertTrue(r.out, r.out.contains("words: 2, INS: 0, DEL: 0, SUB: 0, WER: 0.0% error"));
    assertTrue(r.out, r.out.contains("phones: 6, INS: 0, DEL: 0, SUB: 0, PER: 0% error"));
  }

  @Test
  public void testThePhoneDecoderShowsAWordInsertedBeforeATrailingPause() throws Exception {
    Network net = network(new File(root() + "net.PND"), new String[][] {{"she", "sh iy"}, {"he", "hh iy"}, {"had", "hh ae d"}});
    trainModels(net, new File(root() + "hmms.zip"));
    String dir = root() + "timit/TEST/DR1/MABC0/";
    new File(dir).mkdirs();
    Files.write(new File(dir + "SX10.PHN").toPath(), timitLabels(0, 8, "h#", 9, 17, "sh", 18, 26, "iy", 27, 35, "hh",
        36, 44, "ae", 45, 53, "d", 54, 62, "pau", 63, 71, "h#").getBytes());
    Files.write(new File(dir + "SX10.WRD").toPath(), timitLabels(9, 26, "she", 27, 53, "had").getBytes());
    // the speaker says "she he had": one word more than the reference
    fea(root() + "fea/TEST/DR1/MABC0/SX10.FEA", utterance(net, "pau", "sh", "iy", "hh", "iy", "hh", "ae", "d", "pau"));
    // Nine 9-frame phones make frames 0 to 80, so reading up to 80 includes the trailing pause.
    ProgramRunner r = runPhoneDecoderOnTimit(80);
    assertEquals(r.out + r.err, 0, r.exitCode);
    // Only "she had" are reference words, so the extra "he" is counted as one insertion.
    assertTrue(r.out, r.out.contains("words: 2, INS: 1, DEL: 0, SUB: 0"));
  }

  /** The six-argument Phone run on the TIMIT utterance SX10 of MABC0, read from frame 9 to lastFrame. */
  private ProgramRunner runPhoneDecoderOnTimit(int lastFrame) throws Exception {
    // A single locator line reads SX10 from frame 9 up to lastFrame.
    Files.write(new File(root() + "timit.DTL").toPath(),
        ("DataLocator.Type = TIMIT\nEND_OF_HEADER\n" + root() + "fea/TEST/DR1/MABC0/SX10.FEA 9 " + lastFrame + "\n").getBytes());
    config("SpeechRecognizer.Database = TIMIT\nSpeechRecognizer.CoreTestSetOnly = false\n"
        + "SpeechRecognizer.orecognizeSA = false\nSpeechRecognizer.ShouldSaveHypotheses = false\n"
        + "SpeechRecognizer.DataLocatorFile = " + root() + "timit.DTL\nSpeechRecognizer.RecognitionRootDir = " + root()
        + "fea\nSpeechRecognizer.RootDir = " + root() + "fea\nSpeechRecognizer.RootTIMIT = " + root() + "timit\n");
    return ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain", "Phone", "4", "300", "20", "1", "rows.txt");
  }

  @Test
  public void testAnUtteranceTooShortForAnySentenceIsEmpty() throws Exception {
    Network net = network(new File(root() + "net.PND"), new String[][] {{"one", "one"}});
    trainModels(net, new File(root() + "hmms.zip"));
    // The decoder is built directly from the model root and the loaded network, bypassing
    // RecognitionMain and its config.
    PhoneDecoder decoder = new PhoneDecoder(root(), net);
    decoder.setThresholdMode(1000, 1000, Decoder.PruningType.PROBABILITY, 400);
    Decoder.AlignedSentence alignment = new Decoder.AlignedSentence();
    // "one" and the sentence end need 6 frames (3 states each)
    assertEquals(". -1.0E10", decoder.mostLikelySentence(Arrays.copyOf(utterance(net, "one"), 5), alignment));
    assertEquals(0, alignment.m_phones.length);
    assertEquals(0, alignment.m_words.length);
  }

  @Test
  public void testRbtDecodesAOneFrameUtterance() throws Exception {
    Network net = network(new File(root() + "net.PND"), new String[][] {{"one", "one"}});
    trainModels(net, new File(root() + "hmms.zip"));
    RBTDecoder decoder = new RBTDecoder(root(), net);
    decoder.setThresholdMode(1000, 1000, Decoder.PruningType.PROBABILITY, 400);
    // no word can end after one frame (3 states each)
    assertEquals("", decoder.mostLikelySentence(Arrays.copyOf(utterance(net, "one"), 1), null));
  }
}
