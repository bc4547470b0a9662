/*
 * Builds small TIMIT-like trees of NIST SPHERE files with their phn, wrd and txt companions and
 * runs CopyTIMITToUniqueDirectory on them. The program must skip the sa sentences and copy at most
 * 50 utterances into one flat folder. Each wav must become a file that javax.sound can read, and
 * each copy is named by joining its path parts.
 */
package various;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;

/** various.CopyTIMITToUniqueDirectory: 50 non-sa utterances, wav as RIFF, under flat unique names. */
public class CopyTIMITToUniqueDirectoryTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A NIST SPHERE file of 16-bit samples, as TIMIT's. */
  private static byte[] sphere(short... samples) {
    // The header is padded with spaces to exactly 1024 bytes, the size named on its second line,
    // and byte format 01 marks the samples as little-endian to match the buffer order.
    String header = "NIST_1A\n   1024\nsample_count -i " + samples.length + "\nsample_rate -i 16000\n"
        + "channel_count -i 1\nsample_n_bytes -i 2\nsample_byte_format -s2 01\nsample_coding -s3 pcm\nend_head\n";
    ByteBuffer buffer = ByteBuffer.allocate(1024 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(String.format("%-1024s", header).getBytes());
    for (short s : samples)
      buffer.putShort(s);
    return buffer.array();
  }

  @Test
  public void copiesFiftyUtterancesUnderUniqueNames() throws Exception {
    File root = new File(tmp.getRoot(), "timit");
    // Sixty utterances spread over four speaker folders: n%4 picks the speaker and with it the dr
    // folder, and every eighth n (0, 8, ..., 56) is an sa sentence, which leaves 52 sx ones to
    // draw 50 from.
    for (int n = 0; n < 60; n++) {
      File dir = new File(root, "train/dr" + (1 + n % 2) + "/mabc" + (n % 4));
      dir.mkdirs();
      String sentence = (n % 8 == 0 ? "sa" : "sx") + n;
      Files.write(new File(dir, sentence + ".wav").toPath(), sphere((short) n, (short) -n, (short) 1000));
      for (String ext : new String[] {"phn", "wrd", "txt"})
        Files.write(new File(dir, sentence + "." + ext).toPath(), ("0 3 " + ext + n + "\n").getBytes());
    }
    File out = new File(tmp.getRoot(), "out");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.CopyTIMITToUniqueDirectory", "timit", "out");
    assertEquals(r.err, 0, r.exitCode);
    String[] wavs = out.list((d, name) -> name.endsWith(".wav"));
    assertEquals(50, wavs.length);
    for (String wav : wavs)
      assertFalse(wav, wav.contains("sa"));
    // the utterances are drawn at random: check the samples and the word file of one that was copied
    String wav = wavs[0];
    // For example, n = 13 gives dr2 and mabc1, so that copy must be named traindr2mabc1sx13.wav.
    int n = Integer.parseInt(wav.substring(wav.indexOf("sx") + 2, wav.length() - 4));
    assertEquals("traindr" + (1 + n % 2) + "mabc" + (n % 4) + "sx" + n + ".wav", wav);
    AudioInputStream audio = AudioSystem.getAudioInputStream(new File(out, wav));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    audio.transferTo(bytes);
    ByteBuffer samples = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    // Only the three 16-bit samples remain once the audio header is read, so the sample data came
    // through unchanged.
    assertEquals(6, samples.remaining());
    assertArrayEquals(new short[] {(short) n, (short) -n, 1000},
                      new short[] {samples.getShort(), samples.getShort(), samples.getShort()});
    assertEquals("0 3 wrd" + n, Files.readAllLines(new File(out, wav.replace(".wav", ".wrd")).toPath()).get(0));
  }

  @Test
  public void copiesEveryUtteranceOfATreeWithFewerThanFifty() throws Exception {
    File dir = new File(tmp.getRoot(), "timit/test/dr1/mabc0");
    dir.mkdirs();
    for (int n = 0; n < 6; n++) {
      // Two sa and four si sentences: with fewer than 50 left, every non-sa one is copied.
      String sentence = (n < 2 ? "sa" : "si") + n;
      Files.write(new File(dir, sentence + ".wav").toPath(), sphere((short) n));
      for (String ext : new String[] {"phn", "wrd", "txt"})
        Files.write(new File(dir, sentence + "." + ext).toPath(), ("0 1 " + ext + n + "\n").getBytes());
    }
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.CopyTIMITToUniqueDirectory", "timit", "out");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals(4, new File(tmp.getRoot(), "out").list((d, name) -> name.endsWith(".wav")).length);
  }
}
