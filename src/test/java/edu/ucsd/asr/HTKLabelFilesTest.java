/*
 * Converts a DTL file with two entries into an HTK master label file at 16000 Hz, mapping labels
 * through the TIMIT39 table. It then converts that label file back to a DTL file for files with
 * the mfc extension in the temporary folder. Only entries whose feature file exists come back.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTKLabelFilesTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void dataLocatorsGoThroughAMasterLabelFileAndBack() throws Exception
  {
    File dtl = new File(folder.getRoot(), "in.DTL");
    Files.write(dtl.toPath(), ("DataLocator.Type = LABELS_AND_ENDPOINTS\nEND_OF_HEADER\n" +
      "/timit/dr1/sa1.wav h# 0 1599 ix 1600 3199\n/timit/dr1/sa2.wav pau 0 799\n").getBytes("UTF-8"));
    File mlf = new File(folder.getRoot(), "labels.mlf");
    HTKInterfacer.convertDataLocatorToMLFLabelFile(mlf.getPath(), dtl.getPath(), 16000,
      new TableOfLabels(TableOfLabels.Type.TIMIT39));
    List<String> lines = Files.readAllLines(mlf.toPath());
    assertEquals("#!MLF!#", lines.get(0));
    assertEquals("\"*/sa1.lab\"", lines.get(1));
    // At 16000 Hz, 1600 samples are 0.1 s, that is 1000000 HTK units of 100 ns; end sample 1599
    // becomes 1000000, and h# and ix are mapped to sil and ih.
    assertEquals("0 1000000 sil", lines.get(2));
    assertEquals("1000000 2000000 ih", lines.get(3));
    assertEquals(".", lines.get(4));

    File back = new File(folder.getRoot(), "out.DTL");
    // Only an empty sa1.mfc is created, so that only the first entry has a feature file when
    // converting back.
    Files.write(new File(folder.getRoot(), "sa1.mfc").toPath(), new byte[0]);
    HTKInterfacer.convertMLFLabelFileToDataLocatorFile(mlf.getPath(), "mfc", folder.getRoot().getPath(),
      back.getPath(), 16000, true);
    DatabaseManager manager = new DatabaseManager(back.getPath());
    DataLocator locator = manager.getNextDataLocator();
    assertEquals(new File(folder.getRoot(), "sa1.mfc").getPath(), locator.getFileName());
    assertEquals("ih", locator.getLabelFromGivenSegment(1));
    // The HTK end 2000000 converts back to 3200 samples and is stored as the last sample index,
    // 3199.
    assertEquals(3199, locator.getEndpointsFromGivenSegment(1)[1]);
    // sa2.mfc does not exist, so it is left out
    assertEquals(null, manager.getNextDataLocator());
  }
}
