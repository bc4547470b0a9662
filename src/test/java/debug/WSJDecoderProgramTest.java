package debug;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import edu.ucsd.ProgramRunner;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * debug.WSJDecoderTest reads its models, lists and network from fixed absolute folders, which a
 * test cannot fill; the decoding it runs is tested in edu.ucsd.tree.EWDecoderTest. Here: the
 * usage, and the end when the file list is missing.
 */
public class WSJDecoderProgramTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testUsageAndMissingFileList() throws Exception {
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "debug.WSJDecoderTest");
    assertTrue(r.out, r.out.contains("Specify one option for testing: models mfcc decoder"));
    assumeFalse(new File("/software/isip/srstw02_session_11/data_srstw02_session_11/lists").exists());
    r = ProgramRunner.run(tmp.getRoot(), "n\n", "debug.WSJDecoderTest", "decoder", "170");
    assertTrue(r.out + r.err, (r.out + r.err).contains("Can not read file: /software/isip/srstw02_session_11/"
        + "data_srstw02_session_11/lists/devtest_0006_v1.4.1.clean_mfcc.list"));
  }
}
