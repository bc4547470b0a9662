package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.AudioTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioDebugProgramsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the audmod stand-in 9800 times; its frame counts are printed next to the program's formula. */
  @Test
  public void seneffPatternGeneratorTestComparesFrameCounts() throws Exception {
    String path = new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, Collections.singletonMap("PATH", path),
        new String[] {"-Djdk.lang.Process.launchMechanism=VFORK"}, null, "debug.SeneffPatternGeneratorTest");
    assertEquals(r.err, 1, r.exitCode); // it ends with System.exit(1)
    // (200 - 32) / 16 + 1 = 11 frames; the program's rounding gives 12
    assertTrue(r.out.contains("\n200 1.0 11 my = 12"));
    assertTrue(r.out.endsWith("9998 1.0 623 my = 624\n"));
  }

  /** Three words between silences in the capture file are found with about their length and played. */
  @Test
  public void detectorFindsTheWordsOfTheCaptureFile() throws Exception {
    File capture = tmp.newFile("capture.wav");
    double[] words = {0.4, 0.8, 0.6};
    AudioTest.writeSpeechAndSilence(capture, 8000f, 0.5, words[0], 0.7, words[1], 0.7, words[2], 1.0);
    File played = new File(tmp.getRoot(), "played.raw");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), "\n\n\n", Collections.emptyMap(),
        new String[] {"-Dsounddevice.captureFile=" + capture, "-Dsounddevice.playbackFile=" + played},
        "time number = 4", "debug.EnergyBasedVoiceActivityDetectorTest");
    List<Integer> lengths = new ArrayList<>();
    Matcher m = java.util.regex.Pattern.compile("nspeechWithoutSilence.length = (\\d+)").matcher(r.out);
    while (m.find()) {
      lengths.add(Integer.valueOf(m.group(1)));
    }
    assertEquals(r.out, 3, lengths.size());
    int total = 0;
    for (int i = 0; i < 3; i++) {
      // the word and 30 ms of silence on each side
      assertEquals(words[i] + 0.06, lengths.get(i) / 8000.0, 0.05);
      total += lengths.get(i);
    }
    assertEquals(2 * total, played.length());
  }
}
