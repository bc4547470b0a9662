/*
 * Each assertion checks one parsing result of a single path string.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** TIMIT paths in the tree form and the unique form, and the core test set. */
public class TIMITPathOrganizerTest {
  @Test
  public void bothFormsParseToTheSameUtterance() {
    // Backslashes and upper case are accepted.
    TIMITPathOrganizer tree = new TIMITPathOrganizer("d:\\timit\\TEST\\DR1\\MDAB0\\SX139.WAV");
    assertTrue(tree.isPathOk());
    assertEquals("sx", tree.getTextType());
    assertEquals("TESTDR1MDAB0SX139.WAV", tree.getUniqueName());
    assertTrue(tree.isTIMITCoreTestFile());
    // A unique name alone, placed after any folder, parses back to the tree form.
    TIMITPathOrganizer unique = new TIMITPathOrganizer("/out/" + tree.getUniqueName());
    assertEquals("TEST/DR1/MDAB0/SX139.WAV", unique.toString());
    // Reinterpreting replaces the parsed fields, and lower case works too.
    unique.interpretTIMITFilePath("/timit/test/dr1/mdab0/sa1.wrd");
    assertEquals("sa", unique.getTextType());
    assertFalse(unique.isTIMITCoreTestFile());
    // Files under train are never in the core test set.
    assertFalse(new TIMITPathOrganizer("/timit/train/dr1/fcjf0/sx127.wav").isTIMITCoreTestFile());
    // A path without the TIMIT structure fails.
    assertFalse(new TIMITPathOrganizer("/data/x.wav").isPathOk());
  }
}
