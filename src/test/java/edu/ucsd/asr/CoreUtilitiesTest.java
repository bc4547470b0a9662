/*
 * Checks core utilities against small hand-made files in a temporary folder. It covers the padded
 * header written by FileWithHeaderWriter and read by FileWithHeaderReader, and the recursive,
 * case-insensitive and sorted file search of DirectoryTree. It also covers log-domain arithmetic
 * with -1.0E10 as log zero, HeapSort, and the splitting of a wavelet decomposition file into
 * frames.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.ucsd.util.HeapSort;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the core classes that the programs rest on. */
public class CoreUtilitiesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates an empty file under the temporary folder, making its parent folders first, and returns
   * its path for comparison with DirectoryTree results.
   */
  private String touch(String name) throws Exception {
    File file = new File(tmp.getRoot(), name);
    file.getParentFile().mkdirs();
    file.createNewFile();
    return file.getPath();
  }

  @Test
  public void paddedHeaderIsReadBackAndTheDataStartsRightAfterIt() throws Exception {
    HeaderProperties headerProperties = new HeaderProperties();
    headerProperties.setProperty("SetOfPatterns.nspaceDimension", "39");
    headerProperties.setProperty("DataLocator.Type", "LABELS_AND_ENDPOINTS");
    // The header is padded to exactly 2048 characters, so the data after it starts at a fixed
    // offset.
    String header = FileWithHeaderWriter.formatHeader(headerProperties, 2048);
    assertEquals(2048, header.length());

    File file = tmp.newFile("a.FEA");
    // writeBytes writes one byte per character, so the 2048-character header becomes 2048 bytes in
    // front of the float.
    DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
    out.writeBytes(header);
    out.writeFloat(2.5f);
    out.close();
    FileWithHeaderReader reader = new FileWithHeaderReader(file.getPath());
    assertTrue(reader.wasFileOpenedSuccessfully());
    assertTrue(reader.wasEndOfHeaderIdentifierFound());
    assertEquals(39, reader.getHeaderProperties()
        .getIntegerPropertyAndExitIfKeyNotFound("SetOfPatterns.nspaceDimension"));
    assertEquals("LABELS_AND_ENDPOINTS",
        reader.getHeaderProperties().getProperty("DataLocator.Type"));
    // The stream must start right after the header: the first read gives 2.5 and the next gives -1
    // for end of file.
    DataInputStream data = reader.getDataWithoutHeader();
    assertEquals(2.5f, data.readFloat(), 0f);
    assertEquals(-1, data.read());
    reader.closeFile();

    // The file is overwritten with a line that has no end-of-header identifier; a path that does
    // not exist must fail to open.
    Files.write(file.toPath(), "a = 1\n".getBytes());
    assertFalse(new FileWithHeaderReader(file.getPath()).wasEndOfHeaderIdentifierFound());
    assertFalse(new FileWithHeaderReader(file.getPath() + ".none").wasFileOpenedSuccessfully());
  }

  @Test
  public void directoryTreeIsRecursiveIgnoresCaseAndIsSorted() throws Exception {
    // Mixed-case extensions, nested folders and one .txt file test case-insensitive matching,
    // recursion and filtering.
    String b = touch("r/b/x.WAV");
    String a = touch("r/a.wav");
    String c = touch("r/c/d/y.Wav");
    touch("r/c/z.txt");
    String root = new File(tmp.getRoot(), "r").getPath();

    DirectoryTree tree = new DirectoryTree(root, "wav");
    // Results are sorted by path (r/a.wav, r/b/x.WAV, r/c/d/y.Wav), and z.txt is left out.
    assertArrayEquals(new String[] {a, b, c}, tree.getFilesAsStrings());
    // nextFile walks the same order and returns null after the last file.
    assertEquals(a, tree.nextFile());
    assertEquals(b, tree.nextFile());
    assertEquals(c, tree.nextFile());
    assertNull(tree.nextFile());
    // Without a filter, all four files are found.
    assertEquals(4, new DirectoryTree(root).getFiles().size());
    assertArrayEquals(new String[] {b}, new DirectoryTree(root, "x.WAV", true).getFilesAsStrings());
    // With only the boolean argument, the result is the two subdirectories b and c rather than
    // files.
    assertArrayEquals(new String[] {new File(root, "b").getPath(), new File(root, "c").getPath()},
        new DirectoryTree(root, true).getFilesAsStrings());
    // When nothing matches, the result is null, not an empty array.
    assertNull(new DirectoryTree(root, "PHN").getFilesAsStrings());
  }

  @Test
  public void logDomainTreatsMinusTenToTheTenAsLogZeroAndHeapSortSorts() {
    // calculateLog(0) returns -1.0E10 in place of minus infinity, and calculateExp maps that value
    // back to exactly 0.
    assertEquals(-1.0E10, LogDomainCalculator.calculateLog(0.0), 0);
    assertEquals(0.0, LogDomainCalculator.calculateExp(-1.0E10), 0);
    // Adding log(0.25) and log(0.5) in the log domain gives log(0.75), the log of the summed
    // probabilities; adding log zero returns the other operand unchanged.
    assertEquals(Math.log(0.75),
        LogDomainCalculator.add(Math.log(0.25), (float) Math.log(0.5)), 1e-7);
    assertEquals(Math.log(0.25), LogDomainCalculator.add(-1.0E10, Math.log(0.25)), 0);

    // The duplicate 1 must be kept.
    Integer[] values = {5, 1, 4, 1, 3, 9, 2};
    HeapSort.sort(values);
    assertArrayEquals(new Integer[] {1, 1, 2, 3, 4, 5, 9}, values);
  }

  @Test
  public void waveletFileIsCutIntoFramesOfTheLevelsAsked() throws Exception {
    // Matlab wavedec of 8 samples at level 2: c = [cA2 cD2 cD1], l = [2 2 4 8]
    File c = tmp.newFile("c.dat");
    File l = tmp.newFile("l.dat");
    Files.write(c.toPath(), "1 2 3 4\n5 6 7 8\n".getBytes());
    Files.write(l.toPath(), "2\n2\n4\n8\n".getBytes());
    // With c = [1 2 | 3 4 | 5 6 7 8] split by the lengths in l, each frame takes one cA2 and one
    // cD2 value and two cD1 values, since cD1 is twice as long: frame 0 is 1 3 5 6 and frame 1 is
    // 2 4 7 8.
    double[][] frames = DSP.readWaveletFile(c.getPath(), l.getPath(), 2);
    assertArrayEquals(new double[] {1, 3, 5, 6}, frames[0], 0);
    assertArrayEquals(new double[] {2, 4, 7, 8}, frames[1], 0);
    assertEquals(2, frames.length);
  }
}
