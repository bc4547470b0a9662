package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.SetOfPatterns;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EWDecoder on a tiny ISIP model folder made here: the monophones of three words, silence, and
 * the triphones k-ae+t, t-ae+g and the cross-word g-d+ao, each with its own states; features
 * made of the state means (three frames per state) of the models a sentence goes through.
 */
public class EWDecoderTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Logical models: name, ISIP41 indices (l c r, or c), physical model. */
  static final String[] MODELS = {"sil", "ae", "ao", "d", "g", "k", "t", "sp", "k-ae+t", "t-ae+g", "g-d+ao"};
  static final String[][] WORDS = {{"cat", "k ae t"}, {"tag", "t ae g"}, {"dog", "d ao g"}};
  static final int STATES = 3;
  static final int TRANSITIONS = 16;

  private static int isip(String phone) {
    return java.util.Arrays.asList("sil", "aa", "ae", "ah", "ao", "aw", "ay", "b", "ch", "d", "dh", "eh", "er", "ey",
        "f", "g", "hh", "ih", "iy", "jh", "k", "l", "m", "n", "ng", "ow", "oy", "p", "r", "s", "sh", "t", "th", "uh",
        "uw", "v", "w", "y", "z", "zh", "sp").indexOf(phone);
  }

  /** The 13 static features of tied state s (model m, state j = 3m+j), noise +-0.4 by frame. */
  private static float[] frame(int s, int f) {
    float[] x = new float[13];
    x[0] = 6 * s + ((f % 2 == 0) ? 0.4f : -0.4f);
    x[1] = 6 * (s % 3);
    return x;
  }

  /** Writes the ISIP folder: transitions.text, states.bin, state_tying/tied_models.text and tied_phones.text. */
  static void models(File dir) throws Exception {
    new File(dir, "state_tying").mkdirs();
    StringBuilder t = new StringBuilder("num_transitions = " + TRANSITIONS + "\n");
    for (int k = 0; k < TRANSITIONS; k++) {
      float stay = 0.5f + k * 0.02f;
      t.append("\ntransition: ").append(k).append("\nnum_states: 5\n0 1 0 0 0\n0 ").append(stay).append(' ')
          .append(1 - stay).append(" 0 0\n0 0 ").append(stay).append(' ').append(1 - stay).append(" 0\n0 0 0 ")
          .append(stay).append(' ').append(1 - stay).append("\n0 0 0 0 0\n");
    }
    Files.write(new File(dir, "transitions.text").toPath(), t.toString().getBytes());
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "states.bin")))) {
      out.writeInt(MODELS.length * STATES);
      out.writeInt(39);
      for (int s = 0; s < MODELS.length * STATES; s++) {
        out.writeInt(1);
        out.writeFloat(1);
        float[] mean = frame(s, 1);
        mean[0] += 0.4f;
        for (int k = 0; k < 39; k++) {
          out.writeFloat(k < 13 ? mean[k] : 0);
        }
        for (int k = 0; k < 39; k++) {
          out.writeFloat(k < 13 ? 1 : 1000);
        }
      }
    }
    StringBuilder m = new StringBuilder("num_models = " + MODELS.length + "\n");
    StringBuilder p = new StringBuilder("num_phones = " + MODELS.length + "\n# name size indices entries model\n");
    for (int i = 0; i < MODELS.length; i++) {
      m.append("\nmodel: ").append(i).append("\nname: ").append(MODELS[i]).append("\nnum_states: 5\nnum_emitting_states: 3\n")
          .append("states: 3 ").append(3 * i).append(' ').append(3 * i + 1).append(' ').append(3 * i + 2)
          .append(" transition: ").append(i).append('\n');
      String[] lcr = MODELS[i].split("[-+]");
      p.append(MODELS[i]).append(' ').append(lcr.length);
      for (String phone : lcr) {
        p.append(' ').append(isip(phone));
      }
      p.append(" 1 ").append(i).append('\n');
    }
    Files.write(new File(dir, "state_tying/tied_models.text").toPath(), m.toString().getBytes());
    Files.write(new File(dir, "state_tying/tied_phones.text").toPath(), p.toString().getBytes());
  }

  /** The words' dictionary on ISIP41 merged with a loop of 1 to 3 words, saved as file. */
  static void network(File file) {
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", "ISIP41");
    hp.setProperty("Network.OutputClass", Network.WORDS);
    Network dictionary = new Network(hp);
    String[] names = new String[WORDS.length];
    for (int i = 0; i < WORDS.length; i++) {
      dictionary.insertWord(WORDS[i][1], WORDS[i][0]);
      names[i] = WORDS[i][0];
    }
    dictionary.insertWord("sil", "<EOS>");
    dictionary.updateTableFromIOHashtable(false);
    dictionary.finalizeDictionary();
    Network merged = Network.merge(dictionary,
        Network.createDigitNetwork(names, new boolean[] {false, true, true, true}), "NONE");
    merged.changeToLogDomain();
    merged.saveNetwork(file.getPath());
  }

  /** 13-column ISIP binary features of a sentence: silence, the words' models (in context), silence. */
  static void features(File file, String sentence) throws Exception {
    List<String> models = new ArrayList<>();
    models.add("sil");
    String left = "sil";
    for (String word : sentence.split(" ")) {
      for (String[] w : WORDS) {
        if (w[0].equals(word)) {
          String[] phones = w[1].split(" ");
          for (int i = 0; i < phones.length; i++) {
            String right = (i + 1 < phones.length) ? phones[i + 1] : "?";
            String tri = left + "-" + phones[i] + "+" + right;
            models.add(java.util.Arrays.asList(MODELS).contains(tri) ? tri : phones[i]);
            left = phones[i];
          }
        }
      }
    }
    models.add("sil");
    // the cross-word triphone: d after g (the end of tag or dog)
    for (int i = 1; i < models.size(); i++) {
      if (models.get(i).equals("d") && models.get(i - 1).equals("g")) {
        models.set(i, "g-d+ao");
      }
    }
    ByteBuffer b = ByteBuffer.allocate(models.size() * STATES * 3 * 13 * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (String model : models) {
      int index = java.util.Arrays.asList(MODELS).indexOf(model);
      for (int s = 0; s < STATES; s++) {
        for (int f = 0; f < 3; f++) {
          for (float x : frame(STATES * index + s, f)) {
            b.putFloat(x);
          }
        }
      }
    }
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), b.array());
  }

  @Test
  public void testSentencesDecodeBackWithEveryPruningType() throws Exception {
    // "tag dog" needs the cross-word triphone g-d+ao, "cat" the word-internal k-ae+t
    File dir = tmp.newFolder("models");
    models(dir);
    network(new File(tmp.getRoot(), "wsj_merged.PND"));
    Network net = new Network(new File(tmp.getRoot(), "wsj_merged.PND").getPath(), true);
    EWDecoder decoder = new EWDecoder(STATES, 2, net, dir.getPath() + "/");
    String[] sentences = {"cat", "tag dog", "dog dog cat"};
    for (Decoder.PruningType type : new Decoder.PruningType[] {Decoder.PruningType.PROBABILITY,
        Decoder.PruningType.ERP_CONSERVATIVE, Decoder.PruningType.ERP_EFFICIENT, Decoder.PruningType.ERP_MINMAX,
        Decoder.PruningType.HISTOGRAM, Decoder.PruningType.CUSTOM}) {
      decoder.setThresholdMode(4, 2, type, 5000);
      decoder.setERPConstants(2, 10);
      for (String sentence : sentences) {
        File f = new File(tmp.getRoot(), "x.mfc");
        features(f, sentence);
        float[][] data = new SetOfPatterns(f.getPath(), 13, 39, 2, SetOfPatterns.ExternalFormatType.ISIP_BINARY)
            .getPattern(0).getParameters();
        String result = decoder.mostLikelySentence(data, null);
        assertTrue(type + " " + result, result.startsWith(sentence + ". -"));
      }
      // a wide beam keeps more than 4 tokens a frame; the histogram keeps at most 4
      double tokens = decoder.getAverageNumberOfTokens();
      assertTrue(type + " " + tokens, type == Decoder.PruningType.PROBABILITY ? tokens > 4
          : type != Decoder.PruningType.HISTOGRAM || tokens <= 4);
    }
  }
}
