/*
 * Builds a tiny isolated-word recognizer end to end from synthetic audio. word makes tokens of
 * three made-up words, and writeHMMs trains one left-right HMM per word and zips the set.
 * writeRecording surrounds the words with quiet noise in a wave file. main then runs the
 * recognizer on that file in a child JVM, whose capture is pointed at the file by a system
 * property, and the test parses the three lines main prints.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;

public class OnLineIsolatedWordsRecognizerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The order here is the label index in the table and in the HMM array.
   */
  static final String[] WORDS = {"up", "down", "hiss"};
  static final float RATE = 8000;

  /** A made-up word: a rising or falling sweep between 400 and 1600 Hz, or high-pass noise. */
  static int[] word(String word, Random random) {
    // Each token lasts 0.35 to 0.5 s, which is 2800 to 4000 samples at 8 kHz.
    int n = (int) (RATE * (0.35 + 0.15 * random.nextDouble()));
    // A frequency scaling of up to ±5 % makes each token differ.
    double dscale = 1 + 0.1 * (random.nextDouble() - 0.5);
    int[] x = new int[n];
    double dphase = 0;
    double dprevious = 0;
    for (int i = 0; i < n; i++) {
      double t = i / (double) n;
      double df = 400 + 1200 * (word.equals("up") ? t : 1 - t);
      // Accumulating the phase keeps the sweep continuous as the frequency moves.
      dphase += 2 * Math.PI * df * dscale / RATE;
      double dnoise = random.nextGaussian();
      // The first difference of white noise has most of its power at high frequencies. Every word
      // other than up uses the falling sweep.
      double v = word.equals("hiss") ? (dnoise - dprevious) / 2 : Math.sin(dphase);
      dprevious = dnoise;
      // Linear ramps over 0.02 × 8000 = 160 samples at each end avoid clicks.
      double denvelope = Math.min(1, Math.min(i, n - i) / (0.02 * RATE));
      x[i] = (int) (6000 * denvelope * v + 20 * random.nextGaussian());
    }
    return x;
  }

  /** Trains one 3-state HMM per word on 6 made-up tokens and writes the set to the zip. */
  static void writeHMMs(File zip) {
    // 200 and 80 samples at 8 kHz are 25 ms windows every 10 ms.
    PatternGenerator generator = new MFCCPatternGenerator(200, 80, RATE, 256);
    Random random = new Random(1);
    // Rows 0 and 4 are the non-emitting entry and exit. Each of the three emitting states stays
    // with probability 0.8 and moves on with 0.2.
    float[][] a = {{0, 1, 0, 0, 0}, {0, 0.8f, 0.2f, 0, 0}, {0, 0, 0.8f, 0.2f, 0}, {0, 0, 0, 0.8f, 0.2f}, {0, 0, 0, 0, 0}};
    ContinuousHMM[] hmms = new ContinuousHMM[WORDS.length];
    for (int w = 0; w < WORDS.length; w++) {
      SetOfPatterns patterns = new SetOfPatterns(generator);
      for (int k = 0; k < 6; k++) {
        patterns.addPattern(generator.getPattern(new Audio(word(WORDS[w], random), Audio.getDefaultAudioFormat(RATE))));
      }
      String fea = new File(zip.getParentFile(), WORDS[w] + ".FEA").getPath();
      // The initializer and the reestimator take the FEA path, so the patterns must be on disk
      // first.
      patterns.writeToFile(fea);
      MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[3];
      for (int j = 0; j < 3; j++) {
        float[] fones = new float[generator.getNumberOfParameters()];
        java.util.Arrays.fill(fones, 1);
        // Each state starts with one Gaussian of zero mean and unit variance, sized to the
        // generator's parameter count.
        mixtures[j] = new MixtureOfGaussianPDFs(new GaussianPDF[] {new DiagonalCovarianceGaussianPDF(new float[fones.length], fones)},
          new float[] {1}, true);
      }
      ContinuousHMM prototype = new ContinuousHMM(a, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
      ContinuousHMM initial = HMMInitializer.getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance(prototype, fea);
      hmms[w] = new ContinuousHMMReestimator(initial, patterns, fea, new HeaderProperties(), null).getReestimatedHMM();
    }
    // The table built from WORDS ties HMM w to the label WORDS[w].
    new SetOfPlainContinuousHMMs(hmms, new TableOfLabels(WORDS), generator).writeToJARFile(zip.getPath());
  }

  /** A wave file: 0.6 s of quiet noise (power 2500), then each word followed by 1 s of it. */
  static void writeRecording(File wav, long seed, String... words) {
    // A seed different from training keeps the test tokens unseen.
    Random random = new Random(seed);
    java.util.Vector<int[]> parts = new java.util.Vector<int[]>();
    int n = 0;
    // The loop runs words.length + 1 times: a 0.6 s lead-in, then 1 s after each word; the last
    // pass adds only silence.
    for (int i = 0; i <= words.length; i++) {
      int[] silence = new int[(int) (RATE * (i == 0 ? 0.6 : 1.0))];
      for (int k = 0; k < silence.length; k++) {
        silence[k] = (int) (50 * random.nextGaussian());
      }
      parts.add(silence);
      n += silence.length;
      if (i < words.length) {
        parts.add(word(words[i], random));
        n += parts.lastElement().length;
      }
    }
    int[] x = new int[n];
    int k = 0;
    for (int[] part : parts) {
      System.arraycopy(part, 0, x, k, part.length);
      k += part.length;
    }
    AudioFileWriter.writeAudioFile(new Audio(x, Audio.getDefaultAudioFormat(RATE)), wav.getPath());
  }

  /** Recognizes one word with the capture stand-in reading the file given as sounddevice.captureFile. */
  public static void main(String[] args) {
    // args[0] is the zip written by writeHMMs.
    OnLineIsolatedWordsRecognizer recognizer = new OnLineIsolatedWordsRecognizer(args[0], 3.0);
    System.out.println(recognizer.getWord());
    System.out.println(recognizer.getNBestList());
    System.out.println(recognizer.getDurationOfLastRecognizedWordInSeconds());
    recognizer.stop();
  }

  /** The word heard through the capture line is the best of the N-best list of all three models. */
  @Test
  public void recognizesTheRecordedWord() throws Exception {
    File zip = new File(tmp.getRoot(), "hmms.zip");
    writeHMMs(zip);
    File wav = new File(tmp.getRoot(), "down.wav");
    writeRecording(wav, 5, "down");
    // The child runs in the temporary folder and gets the zip path as args[0].
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, new String[] {"-Dsounddevice.captureFile=" + wav.getPath()},
      "edu.ucsd.asr.OnLineIsolatedWordsRecognizerTest", zip.getPath());
    // stderr becomes the failure message.
    assertEquals(r.err, 0, r.exitCode);
    String[] lines = r.out.split("\n");
    assertEquals(r.out, "down", lines[0].trim());
    assertTrue(r.out, lines[1].startsWith("1. down (") && lines[1].contains("up (") && lines[1].contains("hiss ("));
    double dduration = Double.parseDouble(lines[2]);
    // Tokens last 0.35 to 0.5 s, so the measured duration must fall near that range.
    assertTrue(r.out, dduration > 0.3 && dduration < 0.55);
  }
}
