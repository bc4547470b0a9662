/*
 * Writes property records to .TST files, reads them with CMUtilities.getAllCMPropertiesFromFile,
 * and compares each property's toString with the expected record; it then saves them and checks
 * the written text. The other two tests rewrite an existing file with setFileFromCMProperties.
 * They check which lines survive and that a .bak file that is already there is left alone.
 */
package garnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The record format: what CMProperty.toString writes, PairGenerator reads back. */
public class PairGeneratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void everyTypeRoundTrips() throws Exception {
    // Each expected record lists its keys in the order NAME, TYPE, VALUE, MIN, MAX, DESCRIPTION,
    // COMMENT and leaves out absent ones. Values may contain spaces, and the word NAME inside a
    // description stays part of it.
    String[] records = {
      "NAME=n TYPE=Integer VALUE=4 MIN=1 MAX=64 DESCRIPTION=Gaussians per state COMMENT=a power of 2",
      "NAME=seed TYPE=Long VALUE=123456789012",
      "NAME=rate TYPE=Float VALUE=0.05 MIN=0.0 MAX=1.0",
      "NAME=floor TYPE=Double VALUE=1.0E-4",
      "NAME=deltas TYPE=Boolean VALUE=false",
      "NAME=corpus TYPE=String VALUE=TIMIT test set MAX=20 DESCRIPTION=with NAME inside",
      "NAME=out TYPE=PathString VALUE=/tmp/my results",
      "NAME=features TYPE=ComboBox VALUE=MFCC|*PLP|LPC",
      "NAME=unset TYPE=Integer MIN=0"};
    // The first record is written with TYPE before NAME and spaces round the equals signs, yet it
    // reads back in the usual order; the last record ends without a newline.
    File in = tmp.newFile("in.TST");
    // loose spacing, CRLF, a blank line and text before the first key are accepted
    Files.writeString(in.toPath(), "# a comment line\r\n\r\n  TYPE = Integer  NAME = n VALUE=4 MIN=1 MAX=64 "
        + "DESCRIPTION=Gaussians per state COMMENT=a power of 2\r\n"
        + String.join("\n", Arrays.copyOfRange(records, 1, records.length)));
    CMProperty[] read = CMUtilities.getAllCMPropertiesFromFile(in.getPath());
    // The comment line and the blank line yield no property, so exactly 9 are read.
    assertEquals(records.length, read.length);
    for (int i = 0; i < records.length; i++) {
      assertEquals(records[i], read[i].toString());
    }
    assertEquals("TIMIT test set", read[5].getValue());
    // The asterisk before PLP marks the current selection, which is index 1 of MFCC, PLP, LPC.
    assertEquals(1, ((ComboBoxCMProperty) read[7]).getCurrentSelectionIndex());
    assertNull(read[8].getValue());

    File out = new File(tmp.getRoot(), "out.TST");
    assertTrue(CMUtilities.saveCMPropertiesAs(out.getPath(), read, ConfigurationManipulator.DELIMITER));
    // Saving writes one record per line, each ending in LF, even though the first lines of the
    // input used CRLF.
    assertEquals(String.join("\n", records) + "\n", Files.readString(out.toPath()));
  }

  @Test
  public void savingReplacesOnlyTheSavedRecords() throws Exception {
    File file = tmp.newFile("a.TST");
    Files.writeString(file.toPath(), "NAME=a TYPE=Integer VALUE=1\n# keep me\nNAME=b TYPE=String VALUE=x\n");
    CMProperty[] props = CMUtilities.getAllCMPropertiesFromFile(file.getPath());
    CMUtilities.setDefaultCMPropertyBooleanFields(props);
    // b is left out of saving, so its line keeps x although its value becomes y. The old line for
    // a is dropped, and its new record is appended after the remaining lines.
    props[1].save = Boolean.FALSE;
    CMUtilities.setValue(props[0], "7");
    CMUtilities.setValue(props[1], "y");
    CMUtilities.setFileFromCMProperties(file.getPath(), props, ConfigurationManipulator.DELIMITER,
        ConfigurationManipulator.KEYWORDS);
    assertEquals("# keep me\nNAME=b TYPE=String VALUE=x\nNAME=a TYPE=Integer VALUE=7\n",
        Files.readString(file.toPath()));
  }

  @Test
  public void savingKeepsABackupFileThatIsAlreadyThere() throws Exception {
    File file = tmp.newFile("c.TST");
    Files.writeString(file.toPath(), "NAME=a TYPE=Integer VALUE=1\n");
    File bak = tmp.newFile("c.TST.bak");
    Files.writeString(bak.toPath(), "old copy\n");
    CMProperty[] props = CMUtilities.getAllCMPropertiesFromFile(file.getPath());
    CMUtilities.setDefaultCMPropertyBooleanFields(props);
    CMUtilities.setValue(props[0], "2");
    CMUtilities.setFileFromCMProperties(file.getPath(), props, ConfigurationManipulator.DELIMITER,
        ConfigurationManipulator.KEYWORDS);
    assertEquals("NAME=a TYPE=Integer VALUE=2\n", Files.readString(file.toPath()));
    assertEquals("old copy\n", Files.readString(bak.toPath()));
  }
}
