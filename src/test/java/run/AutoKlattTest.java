/*
 * Writes 30 frames of pitch-plus-voicing data and of formant data, then runs run.AutoKlatt in that
 * folder with stubs/bin first on PATH, so its external synthesizer is found there. It checks the
 * .par file, the .raw output and what was sent to the playback file.
 */
package run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.ucsd.ProgramRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutoKlattTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Tracks become a 40-column .par file, the ofs stand-in synthesizes it, and the .raw is played. */
  @Test
  public void synthesizesAndPlaysTheTracks() throws Exception {
    try (FileWriter f0 = new FileWriter(tmp.newFile("a.f0")); FileWriter frm = new FileWriter(tmp.newFile("a.frm"))) {
      for (int i = 0; i < 30; i++) {
        // F0 rises from 120 Hz; the first 20 frames have voicing 0.98 and the last 10 only 0.3.
        f0.write((120 + i) + " " + (i < 20 ? "0.98" : "0.3") + "\n");
        frm.write("700 1200 2500 3500 80 90 150 200\n");
      }
    }
    File played = new File(tmp.getRoot(), "played.raw");
    String path = new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, Collections.singletonMap("PATH", path),
        new String[] {"-Dsounddevice.playbackFile=" + played}, null, "run.AutoKlatt");
    assertEquals(r.err, 0, r.exitCode);
    List<String> par = Files.readAllLines(new File(tmp.getRoot(), "a.par").toPath());
    assertEquals(30, par.size());
    // F0 in tenths of Hz, AV = 40*0.98, F1, B1; unvoiced frames: AV 0, aspiration 60
    assertEquals("1200 39 700 80", String.join(" ", List.of(par.get(0).split(" ")).subList(0, 4)));
    // Frame 25 is one of the 0.3 frames, so column 1 holds AV 0 and column 18 holds aspiration 60.
    assertEquals("0 60", par.get(25).split(" ")[1] + " " + par.get(25).split(" ")[18]);
    assertEquals(40, par.get(0).split(" ").length);
    // 30 frames of 10 ms at 16 kHz, 16 bits
    byte[] raw = Files.readAllBytes(new File(tmp.getRoot(), "a.raw").toPath());
    // 30 frames × 160 samples × 2 bytes gives 9600 bytes, and the playback file must match them
    // byte for byte.
    assertEquals(30 * 160 * 2, raw.length);
    assertArrayEquals(raw, Files.readAllBytes(played.toPath()));
  }
}
