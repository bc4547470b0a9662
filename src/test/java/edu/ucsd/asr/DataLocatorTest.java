/*
 * Parses a DataLocator line made of a file name, label-start-end triples and an optional comment
 * after "#". It then converts a monophone DTL file into cross-word triphones with h# and sil kept
 * as they are. The result is read back through DatabaseManager, and the set of labels in its
 * transcription is collected.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DTL lines and files, and the cross-word triphone rewriting of them. */
public class DataLocatorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aLineHoldsFileSegmentsAndAnOptionalComment() {
    // Segment 1 is k from 10 to 25, the comment is everything after "#", and toString rebuilds the
    // same line.
    DataLocator dataLocator = new DataLocator("a/b.wav h# 0 10 k 10 25 h# 25 30 # 1 3x2 2x5");
    assertEquals("a/b.wav", dataLocator.getFileName());
    assertArrayEquals(new String[] {"h#", "k", "h#"}, dataLocator.getAllLabels());
    assertArrayEquals(new int[] {10, 25}, dataLocator.getEndpointsFromGivenSegment(1));
    assertEquals("1 3x2 2x5", dataLocator.getComments());
    assertEquals("a/b.wav h# 0 10 k 10 25 h# 25 30 # 1 3x2 2x5", dataLocator.toString());
    // Without "#", the comment is null, not an empty string.
    assertNull(new DataLocator("c.wav iy 0 5").getComments());
  }

  @Test
  public void crossWordTriphonesKeepContextIndependentLabelsAndEndpoints() throws Exception {
    File in = tmp.newFile("mono.DTL");
    File out = new File(tmp.getRoot(), "tri.DTL");
    Files.write(in.toPath(), ("DataLocator.Type = LABELS_AND_ENDPOINTS\nEND_OF_HEADER\n"
        + "u.wav h# 0 5 k 5 9 ae 9 20 t 20 30 h# 30 32 # best\n\nv.wav sil 0 3 iy 3 8\n").getBytes());
    // The labels given first are treated as context-independent: they keep their names and are not
    // used as context for their neighbours.
    new CrossWordTriphoneDataLocatorsFileCreator(new String[] {"sil", "h#"}, null)
        .convertMonophoneInCrossWordTriphoneTranscriptionKeepingOriginaLabels(in.getPath(), out.getPath());
    DatabaseManager databaseManager = new DatabaseManager(out.getPath());
    // k gets only the right context k+ae, ae gets k-ae+t and t gets ae-t, because the h# on either
    // side is not context; endpoints and the comment are unchanged.
    assertEquals("u.wav h# 0 5 k+ae 5 9 k-ae+t 9 20 ae-t 20 30 h# 30 32 # best",
                 databaseManager.getNextDataLocator().toString());
    // iy lies between sil and the end of the line, so it keeps its plain name.
    assertEquals("v.wav sil 0 3 iy 3 8", databaseManager.getNextDataLocator().toString());
    assertFalse(databaseManager.isThereDataToRead());
    databaseManager.finalizeDataReading();
    TableOfLabels table = new SetOfSharedHMMsInitializer(out.getPath()).getTableWithAllLabelsInTranscription();
    // The six labels are h#, k+ae, k-ae+t, ae-t, sil and iy.
    assertEquals(6, table.getNumberOfEntries());
    assertTrue(table.getEntry("k-ae+t") >= 0);
  }
}
