/*
 * Tests how Audio reads NIST SPHERE and headerless files, and how AudioFileWriter writes them back
 * as RIFF wave. It also tests the two capture classes that cut words out of a recording by their
 * energy. Each capture test first writes a synthetic recording with writeSpeechAndSilence and
 * points the system property sounddevice.captureFile at it, then builds its capture object. The
 * sphere helper writes SPHERE files by hand in either byte order.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Zero, plus and minus one, small values and both 16-bit extremes make any error in sign
   * extension or byte order show up in the values read back.
   */
  private static final int[] SAMPLES = {0, 1, -1, 300, -300, 32767, -32768};

  /**
   * A byteFormat of "01" writes the low byte first and "10" the high byte first; the header text
   * is padded with spaces to the 1024 bytes its second line declares.
   */
  private File sphere(String byteFormat) throws Exception {
    StringBuilder h = new StringBuilder("NIST_1A\n   1024\n");
    h.append("sample_count -i ").append(SAMPLES.length).append('\n');
    h.append("sample_rate -i 20000\nchannel_count -i 1\nsample_n_bytes -i 2\n");
    h.append("sample_byte_format -s2 ").append(byteFormat).append("\nend_head\n");
    // The padding fills the header to exactly 1024 bytes, so the samples start at that offset.
    byte[] header = new byte[1024];
    java.util.Arrays.fill(header, (byte) ' ');
    byte[] text = h.toString().getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(text, 0, header, 0, text.length);
    File f = tmp.newFile("s" + byteFormat + ".wav");
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(header);
      for (int s : SAMPLES) {
        if (byteFormat.equals("10")) {
          // write(int) keeps only the low 8 bits, so s >> 8 gives the high byte; for -300, that is
          // 0xFED4, this writes 0xFE and then 0xD4.
          out.write(s >> 8);
          out.write(s);
        } else {
          out.write(s);
          out.write(s >> 8);
        }
      }
    }
    return f;
  }

  /** SPHERE in both byte orders and headerless files are read; the RIFF copy keeps rate and samples. */
  @Test
  public void readsSphereAndRawAndWritesWave() throws Exception {
    // Both byte orders must yield the same samples, and the wave copy must keep the 20000 Hz rate
    // taken from the SPHERE header.
    for (String order : new String[] {"01", "10"}) {
      Audio audio = new Audio(sphere(order).getPath());
      assertArrayEquals(SAMPLES, audio.getAudioDataAsIntegers());
      File wav = new File(tmp.getRoot(), "copy" + order + ".wav");
      AudioFileWriter.writeAudioFile(audio, wav.getPath());
      Audio copy = new Audio(AudioFileReader.getAudioInputStream(wav.getPath()));
      assertEquals(20000f, copy.getAudioFormat().getSampleRate(), 0);
      assertArrayEquals(SAMPLES, copy.getAudioDataAsIntegers());
    }
    // A file without any header is expected to be read as 16000 Hz, little-endian: bytes 1 0 give
    // 1, ff ff give -1, and 0 1 give 256.
    File raw = tmp.newFile("a.raw");
    try (FileOutputStream out = new FileOutputStream(raw)) {
      out.write(new byte[] {1, 0, (byte) 0xff, (byte) 0xff, 0, 1});
    }
    Audio audio = new Audio(raw.getPath());
    assertEquals(16000f, audio.getAudioFormat().getSampleRate(), 0);
    assertArrayEquals(new int[] {1, -1, 256}, audio.getAudioDataAsIntegers());
  }

  /**
   * Writes a 16-bit mono wave file of alternating stretches of low noise and speech-like sound
   * (harmonics of 150 Hz under a smooth envelope), starting with noise; durations in seconds.
   */
  public static void writeSpeechAndSilence(File wav, float rate, double... seconds) throws Exception {
    // A fixed seed gives the same noise on every run, so the detector results are repeatable.
    Random random = new Random(1);
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    for (int k = 0; k < seconds.length; k++) {
      // Segment k holds seconds[k] * rate samples, for example 0.05 s at 8000 Hz gives 400; even
      // segments are noise only and odd ones add the tones.
      int n = (int) (seconds[k] * rate);
      for (int i = 0; i < n; i++) {
        double t = i / rate;
        double v = random.nextGaussian() * 30;
        if (k % 2 == 1) {
          // The square root of a half sine rises from 0 to 1 at mid-segment and falls back to 0,
          // so each speech stretch fades in and out without a jump.
          double envelope = Math.sqrt(Math.sin(Math.PI * i / n));
          v += envelope * (6000 * Math.sin(2 * Math.PI * 150 * t) + 3000 * Math.sin(2 * Math.PI * 450 * t)
              + 1500 * Math.sin(2 * Math.PI * 1200 * t));
        }
        // Each value is clamped to the 16-bit range and written low byte first, which matches the
        // little-endian format built below.
        int s = (int) Math.max(-32768, Math.min(32767, v));
        bytes.write(s);
        bytes.write(s >> 8);
      }
    }
    byte[] b = bytes.toByteArray();
    AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
    // The length is given in frames, and each mono 16-bit frame is two bytes.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / 2),
        AudioFileFormat.Type.WAVE, wav);
  }

  /** A click shorter than the minimum is dropped; the utterance after it is found whole. */
  @Test
  public void detectorDropsGlitches() throws Exception {
    File wav = tmp.newFile("click.wav");
    // Noise 0.4 s, a 0.05 s click, noise 0.4 s, a 0.3 s word, then noise 0.5 s, all at 8000 Hz.
    writeSpeechAndSilence(wav, 8000f, 0.4, 0.05, 0.4, 0.3, 0.5);
    System.setProperty("sounddevice.captureFile", wav.getPath());
    EnergyBasedVoiceActivityDetector detector =
        new EnergyBasedVoiceActivityDetector(5000, 100, 10, Audio.getDefaultAudioFormat(8000f));
    detector.initSearchForWord();
    detector.waitForHavingEndOfWordDetected();
    detector.stopSearchingForWord();
    int[] samples = detector.getSamplesOfDetectedUtterance();
    detector.closeCaptureLine();
    // 0.3 s of speech and 30 ms of silence on each side
    assertEquals(0.36, samples.length / 8000.0, 0.05);
  }

  /** At 20 kHz a 12-chunk buffer is shorter than 0.1 s; a word still ends the wait, cut to the buffer. */
  @Test(timeout = 10000)
  public void speechCaptureFindsAWordWhenTheBufferIsShorterThanTheShortestWord() throws Exception {
    File wav = tmp.newFile("short.wav");
    // The 0.3 s word is 6000 samples at 20000 Hz, far more than the 1000-sample buffer below can
    // hold.
    writeSpeechAndSilence(wav, 20000f, 0.4, 0.3, 0.5);
    System.setProperty("sounddevice.captureFile", wav.getPath());
    // With 80-sample chunks, the 1000-sample buffer holds 12 whole chunks (960 samples), which is
    // 0.048 s at 20000 Hz.
    SpeechCaptureWithSilenceDetection capture =
        new SpeechCaptureWithSilenceDetection(new int[1000], 80, Audio.getDefaultAudioFormat(20000f), new EngineStates());
    capture.initCapture();
    capture.waitForHavingEndOfWordDetected();
    capture.stopCapture();
    capture.closeCapture();
    // The word is cut to the buffer, so the count of valid chunks equals the buffer's capacity of
    // 12.
    assertEquals(12, capture.getNumberOfCurrentlyValidChunks());
  }

  /** The caller's buffer gets the word without silence, cut when the word is longer than the buffer. */
  @Test
  public void speechCaptureFillsTheBufferWithTheWord() throws Exception {
    File wav = tmp.newFile("words.wav");
    // The words last 0.2 s (1600 samples, 20 chunks of 80) and 0.8 s (6400 samples, 80 chunks);
    // the 4000-sample buffer holds only 50 chunks, so the second word is cut to 50.
    writeSpeechAndSilence(wav, 8000f, 0.4, 0.2, 0.5, 0.8, 0.5);
    System.setProperty("sounddevice.captureFile", wav.getPath());
    int[] buffer = new int[4000];
    SpeechCaptureWithSilenceDetection capture =
        new SpeechCaptureWithSilenceDetection(buffer, 80, Audio.getDefaultAudioFormat(8000f), new EngineStates());
    // 4000 samples divided by 80 per chunk gives 50 chunks.
    assertEquals(50, capture.getMaximumWordDurationInChunks());
    int[] expectedChunks = {20, 50};
    for (int expected : expectedChunks) {
      // Clearing the buffer before each capture keeps the first word's samples from passing the
      // checks made on the second.
      java.util.Arrays.fill(buffer, 0);
      capture.initCapture();
      capture.waitForHavingEndOfWordDetected();
      capture.stopCapture();
      int n = capture.getNumberOfCurrentlyValidChunks();
      // A tolerance of two chunks allows for where the detector places the word's boundaries.
      assertEquals(expected, n, 2);
      // no silence around the word: its first and last chunks are over the threshold
      assertTrue(power(buffer, 0) > capture.getSilencePowerThreshold());
      assertTrue(power(buffer, 80 * (n - 1)) > capture.getSilencePowerThreshold());
    }
  }

  /**
   * Mean square of the 80 samples from start, that is one chunk, which the test compares with the
   * capture's silence threshold.
   */
  private static double power(int[] x, int start) {
    double sum = 0;
    for (int i = start; i < start + 80; i++) {
      sum += (double) x[i] * x[i];
    }
    return sum / 80;
  }
}
