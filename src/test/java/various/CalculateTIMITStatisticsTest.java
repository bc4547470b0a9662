/*
 * Builds a tiny TIMIT-like tree of empty WAV files with PHN transcriptions and turns it into
 * run/trainphones.DTL with TIMITDataLocatorsFileCreator. It then runs
 * various.CalculateTIMITStatistics in that folder and checks the rate written for each sentence
 * and the printed totals.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.ucsd.ProgramRunner;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.TIMITDataLocatorsFileCreator;

/** various.CalculateTIMITStatistics: phones per second of each sentence of trainphones.DTL. */
public class CalculateTIMITStatisticsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void utterance(String path, String phn) throws Exception {
    File wav = new File(tmp.getRoot(), "timit/" + path + ".WAV");
    wav.getParentFile().mkdirs();
    // An empty WAV is enough: the creator lists WAV files, and the labels and endpoints come from
    // the PHN file beside each one.
    wav.createNewFile();
    Files.write(new File(tmp.getRoot(), "timit/" + path + ".PHN").toPath(), phn.getBytes());
  }

  @Test
  public void ratesOfTheSentencesOfADTLMadeFromATIMITTree() throws Exception {
    utterance("TRAIN/DR1/FCJF0/SA1", "0 3000 h#\n3000 9000 iy\n9000 12000 h#\n");
    utterance("TRAIN/DR1/FCJF0/SX127",
              "0 2000 h#\n2000 6000 dh\n6000 10000 ax\n10000 18000 k\n18000 34000 ae\n34000 36000 h#\n");
    utterance("TRAIN/DR2/MABC0/SI1027",
              "0 1000 h#\n1000 5000 b\n5000 13000 iy\n13000 17000 pau\n17000 21000 s\n21000 22000 h#\n");
    TIMITDataLocatorsFileCreator creator = new TIMITDataLocatorsFileCreator();
    creator.getListOfFilesBelowGivenDirectory(new File(tmp.getRoot(), "timit/TRAIN").getPath(), "WAV");
    // Dropping the sa text type removes SA1, leaving SX127 and SI1027.
    creator.excludeTextTypeFromInitialList("sa");
    creator.copyInitialToFinalList();
    creator.compileTableAndAddAllLabelsAndEndpointsUsingPath("PHN", true);
    File run = tmp.newFolder("run");
    creator.writeDataLocatorsFile(new File(run, "trainphones.DTL").getPath(),
        "DataLocator.Type = LABELS_AND_ENDPOINTS" + IO.m_NEW_LINE + "END_OF_HEADER" + IO.m_NEW_LINE);

    ProgramRunner r = ProgramRunner.run(run, null, "various.CalculateTIMITStatistics");
    assertEquals(r.err, 0, r.exitCode);
    // 6 segments over 32000 samples (2 s), and over 20000 samples (1.25 s); sa1 is left out
    assertEquals(Arrays.asList("3.0", "4.8"), Files.readAllLines(new File(run, "phonesPerSecond.txt").toPath()));
    // The average of the two rates: (3.0 + 4.8) / 2 = 3.9.
    assertTrue(r.out, r.out.contains("dtotalAveragePhonesPerSecond = 3.9"));
    assertTrue(r.out, r.out.contains("lnumberOfSentences = 2"));
  }
}
