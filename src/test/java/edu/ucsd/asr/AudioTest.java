package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final int[] SAMPLES = {0, 1, -1, 300, -300, 32767, -32768};

  private File sphere(String byteFormat) throws Exception {
    StringBuilder h = new StringBuilder("NIST_1A\n   1024\n");
    h.append("sample_count -i ").append(SAMPLES.length).append('\n');
    h.append("sample_rate -i 20000\nchannel_count -i 1\nsample_n_bytes -i 2\n");
    h.append("sample_byte_format -s2 ").append(byteFormat).append("\nend_head\n");
    byte[] header = new byte[1024];
    java.util.Arrays.fill(header, (byte) ' ');
    byte[] text = h.toString().getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(text, 0, header, 0, text.length);
    File f = tmp.newFile("s" + byteFormat + ".wav");
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(header);
      for (int s : SAMPLES) {
        if (byteFormat.equals("10")) {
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
    for (String order : new String[] {"01", "10"}) {
      Audio audio = new Audio(sphere(order).getPath());
      assertArrayEquals(SAMPLES, audio.getAudioDataAsIntegers());
      File wav = new File(tmp.getRoot(), "copy" + order + ".wav");
      AudioFileWriter.writeAudioFile(audio, wav.getPath());
      Audio copy = new Audio(AudioFileReader.getAudioInputStream(wav.getPath()));
      assertEquals(20000f, copy.getAudioFormat().getSampleRate(), 0);
      assertArrayEquals(SAMPLES, copy.getAudioDataAsIntegers());
    }
    File raw = tmp.newFile("a.raw");
    try (FileOutputStream out = new FileOutputStream(raw)) {
      out.write(new byte[] {1, 0, (byte) 0xff, (byte) 0xff, 0, 1});
    }
    Audio audio = new Audio(raw.getPath());
    assertEquals(16000f, audio.getAudioFormat().getSampleRate(), 0);
    assertArrayEquals(new int[] {1, -1, 256}, audio.getAudioDataAsIntegers());
  }
}
