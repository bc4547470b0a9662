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

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final int FRAMES_PER_STATE = 3;

  /** The frames of a phone: each state's mean, +-0.9 alternately. */
  static List<float[]> frames(int phone) {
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
      list.addAll(frames(net.getInput(p)));
    }
    return list.toArray(new float[0][]);
  }

  /** One HMM per input label of the network, trained from a rough start on that phone's frames. */
  static void trainModels(Network net, File zip) throws Exception {
    String[] labels = net.m_shortToInput;
    ContinuousHMM[] hmms = new ContinuousHMM[labels.length];
    float[][] a = {{0, 1, 0, 0, 0}, {0, .6f, .4f, 0, 0}, {0, 0, .6f, .4f, 0}, {0, 0, 0, .6f, .4f}, {0, 0, 0, 0, 0}};
    for (int k = 0; k < labels.length; k++) {
      MixtureOfGaussianPDFs[] states = new MixtureOfGaussianPDFs[3];
      for (int s = 0; s < 3; s++) {
        GaussianPDF g = new DiagonalCovarianceGaussianPDF(new float[] {6 * k + 1, 6 * s - 1}, new float[] {2, 2});
        states[s] = new MixtureOfGaussianPDFs(new GaussianPDF[] {g}, new float[] {1}, true);
      }
      SetOfPatterns data = new SetOfPatterns(new EmptyPatternGenerator(2));
      data.addPattern(new Pattern(frames(k).toArray(new float[0][])));
      ContinuousHMM start = new ContinuousHMM(a, states, HMM.Topology.getTopologyOfMatrix(a));
      hmms[k] = new ContinuousHMMReestimator(start, data, null, new HeaderProperties(), null).getReestimatedHMM();
    }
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
    dictionary.insertWord("pau", "<EOS>");
    dictionary.updateTableFromIOHashtable(false);
    dictionary.finalizeDictionary();
    Network grammar = Network.createDigitNetwork(names, new boolean[] {false, true, true, true});
    Network merged = Network.merge(dictionary, grammar, "NONE");
    merged.changeToLogDomain();
    merged.saveNetwork(pnd.getPath());
    return new Network(pnd.getPath(), false);
  }

  private void fea(String path, float[][] data) {
    new File(path).getParentFile().mkdirs();
    SetOfPatterns sop = new SetOfPatterns(new EmptyPatternGenerator(2));
    sop.addPattern(new Pattern(data));
    sop.writeToFile(path);
  }

  private String root() {
    return tmp.getRoot().getPath() + "/";
  }

  private void config(String text) throws Exception {
    new File(root() + "config").mkdirs();
    Files.write(new File(root() + "config/Recognition.REC").toPath(), ("SpeechRecognizer.ModelsDirectory = " + root()
        + "\nSpeechRecognizer.NetworkFile = " + root() + "net.PND\nSpeechRecognizer.Spread = 10\n"
        + "SpeechRecognizer.Compensation = 2\nSpeechRecognizer.Threshold = 400\n" + text + "END_OF_HEADER\n").getBytes());
  }

  @Test
  public void testTidigitsWithEveryDecoderAndTheSixArgumentForm() throws Exception {
    Network net = network(new File(root() + "net.PND"),
        new String[][] {{"one", "one"}, {"two", "two"}, {"three", "three"}});
    trainModels(net, new File(root() + "hmms.zip"));
    fea(root() + "tidigits/test/man/ab/12a.FEA", utterance(net, "one", "two", "pau"));
    fea(root() + "tidigits/test/man/ab/3a.FEA", utterance(net, "three", "pau"));
    // the name says "one three one", the data "one two one": one substitution in 6 words
    fea(root() + "tidigits/test/man/ab/131a.FEA", utterance(net, "one", "two", "one", "pau"));
    String tidigits = "SpeechRecognizer.Database = TIDIGITS\nSpeechRecognizer.RootDir = " + root() + "tidigits\n";
    for (String type : new String[] {"RBT", "Frame", "Phone"}) {
      config(tidigits + "SpeechRecognizer.Type = " + type + "\n");
      ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain");
      assertEquals(r.out + r.err, 0, r.exitCode);
      assertTrue(type + r.out, r.out.contains("REC: one two. "));
      assertTrue(type + r.out, r.out.contains("REC: three. "));
      assertTrue(type + r.out, r.out.contains("REC: one two one. "));
      assertTrue(type + r.out, r.out.contains("words: 6, INS: 0, DEL: 0, SUB: 1, WER: 16.666666% error"));
    }
    // decoder, ThresholdMode (4 = HISTOGRAM), threshold, max and min table size, output file
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "edu.ucsd.tree.RecognitionMain",
        "Frame", "4", "300", "20", "1", "rows.txt");
    assertTrue(r.out, r.out.contains("Decoder type: Frame, mode: HISTOGRAM"));
    assertTrue(r.out, r.out.contains("words: 6, INS: 0, DEL: 0, SUB: 1, WER: 16.666666% error"));
    assertTrue(r.out, r.out.contains("threshold: 300.0, Nmax: 20, Nmin: 1"));
  }
}
