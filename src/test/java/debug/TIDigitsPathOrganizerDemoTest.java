package debug;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;

/** debug.TIDigitsPathOrganizerTest: prints the relative path and unique name of each TIDIGITS file. */
public class TIDigitsPathOrganizerDemoTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsPathAndUniqueNameOfEachFile() throws Exception {
    // the program reads the directory "g:\tidigits\", which on this system is a name in the working directory
    File root = new File(tmp.getRoot(), "g:\\tidigits\\");
    new File(root, "train/man/ae").mkdirs();
    new File(root, "TEST/WOMAN/CC").mkdirs();
    new File(root, "train/man/ae/z6o9b.wav").createNewFile();
    new File(root, "TEST/WOMAN/CC/192A.WAV").createNewFile();
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "debug.TIDigitsPathOrganizerTest");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("testwomancc192b.wav\n"
        + "g:\\tidigits\\/TEST/WOMAN/CC/192A.WAV\nTEST/WOMAN/CC/192A.WAV\nTESTWOMANCC192A.WAV\n"
        + "g:\\tidigits\\/train/man/ae/z6o9b.wav\ntrain/man/ae/z6o9b.wav\ntrainmanaez6o9b.wav\n"
        + "2 files.\n", r.out);
  }
}
