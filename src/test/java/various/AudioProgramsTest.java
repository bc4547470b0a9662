/*
 * Runs two audio programs in child processes from a temporary folder. RunPLP_RASTA is run with and
 * without the external RASTA program at its fixed path, and RecorderPlayback with its sound device
 * redirected to a capture file and a playback file.
 */
package various;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.AudioTest;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioProgramsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** 2100 samples go through the RASTA stand-in: 25 frames of 9 numbers come back. */
  @Test
  public void runPLPRASTAReadsTheFramesOfTheProgram() throws Exception {
    // Where there are no drive letters, the fixed C:/Aksofts path is relative, so it is created
    // under the working directory the program runs in.
    File program = new File(tmp.getRoot(), "C:/Aksofts/rasta_v2_4_2/Debug/rasta_v2_4_2");
    program.getParentFile().mkdirs();
    Files.copy(new File("stubs/bin/rasta_v2_4_2").toPath(), program.toPath());
    program.setExecutable(true);
    File samples = new File(tmp.getRoot(), "C:/Aksofts/RASTA_~1/Debug/a19.txt");
    samples.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(samples)) {
      for (int i = 0; i < 2100; i++) {
        // Writes 2100 samples of a 440 Hz sine at 8000 samples per second with amplitude 3000, one
        // integer per line.
        w.write((int) (3000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)) + "\n");
      }
    }
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.RunPLP_RASTA");
    assertEquals(r.err, 0, r.exitCode);
    // Only output lines of exactly 9 numbers count as frames, so any other messages in the output
    // are ignored.
    long frames = Arrays.stream(r.out.split("\n")).filter(l -> l.trim().split("\\s+").length == 9).count();
    assertEquals(r.out, 25, frames);
  }

  /** A program that cannot be started is an error, not an empty set of frames. */
  @Test
  public void runPLPRASTAFailsWhenTheProgramCannotBeStarted() throws Exception {
    File samples = new File(tmp.getRoot(), "C:/Aksofts/RASTA_~1/Debug/a19.txt");
    samples.getParentFile().mkdirs();
    Files.write(samples.toPath(), "1\n2\n".getBytes("UTF-8"));
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.RunPLP_RASTA");
    // With no program copied in, starting it fails: the exit code must be 1, and the JDK's Cannot
    // run program message must reach stderr.
    assertEquals(r.out, 1, r.exitCode);
    assertTrue(r.err, r.err.contains("Cannot run program"));
  }

  /** One round records 5 s from the capture file and plays exactly that to the playback file. */
  @Test
  public void recorderPlaybackPlaysWhatItRecorded() throws Exception {
    File capture = tmp.newFile("capture.wav");
    AudioTest.writeSpeechAndSilence(capture, 8000f, 0.5, 1.0, 1.0, 1.5, 2.0);
    File played = new File(tmp.getRoot(), "played.raw");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, Collections.emptyMap(),
        new String[] {"-Dsounddevice.captureFile=" + capture, "-Dsounddevice.playbackFile=" + played},
        "End.", "various.RecorderPlayback");
    // 5 s at 8000 samples per second with 2-byte samples is 80000 bytes, or 40000 samples.
    assertTrue(r.out, r.out.contains("80000 bytes read.") && r.out.contains("80000 bytes wrote."));
    // the capture file is little-endian, the program's line big-endian
    short[] expected = new short[40000];
    ByteBuffer.wrap(AudioSystem.getAudioInputStream(capture).readNBytes(80000)).order(ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().get(expected);
    short[] got = new short[40000];
    ByteBuffer.wrap(Files.readAllBytes(played.toPath())).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(got);
    // Comparing samples rather than bytes lets the two files differ in byte order while holding
    // the same values.
    assertArrayEquals(expected, got);
  }
}
