/*
 * Checks that LMContext.getNewContext returns the class that fits the finality flag: LMContextGC
 * for non-final and LMContextGF for final. It also checks that each context keeps its keys sorted.
 * addEntry leaves the context it is called on unchanged. It returns a Bundle holding a new context
 * with the key inserted in order, plus that key's index, and extension contexts shift along with
 * their keys.
 */
package edu.ucsd.tree.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Contexts of any size keep their keys sorted; adding a key gives a new, longer context. */
public class LMContextTest {

  @Test
  public void generalContextsInsertInOrderAndShiftTheirExtensions() {
    // This single-key final context serves only as an extension target.
    LMContext leaf = LMContext.getNewContext(7, 1f, null, true);
    // Extensions are parallel to the keys, so leaf belongs to key 4.
    LMContext[] next = {null, leaf, null, null, null};
    LMContext c = LMContext.getNewContext(new int[] {2, 4, 6, 8, 10}, new float[] {1, 2, 3, 4, 5},
        next, false);
    assertTrue(c instanceof LMContextGC);
    assertEquals(2, c.getKeyIndex(6));
    // 7 falls between 6 and 8 and is absent, so the index is -1.
    assertEquals(-1, c.getKeyIndex(7));
    // Key 5 goes between 4 and 6 at index 2. Keys, scores and extensions from there on move one
    // place right.
    LMContext.Bundle b = c.addEntry(5, 9f);
    assertEquals(2, b.m_nindex);
    LMContext d = b.m_context;
    assertFalse(d.isFinal());
    assertEquals(6, d.getNumberOfEntries());
    assertEquals(5, c.getNumberOfEntries());
    int[] keys = {2, 4, 5, 6, 8, 10};
    float[] scores = {1, 2, 9, 3, 4, 5};
    for (int i = 0; i < keys.length; i++) {
      assertEquals(keys[i], d.getEntryKey(i));
      assertEquals(scores[i], d.getEntryScore(i), 0f);
    }
    // leaf stays with key 4 at index 1. The new key's slot has no extension.
    assertSame(leaf, d.getExtensionContext(1));
    assertNull(d.getExtensionContext(2));
    // Index 5 now holds key 10, so its score rises by one, from 5 to 6.
    d.incrementEntryScore(5);
    assertEquals(6f, d.getEntryScore(5), 0f);

    // Inserts are chained. 9 goes after 7 at index 4, then 0 goes in front, which moves 9 to index
    // 5. Every context in the chain is final.
    LMContext f = LMContext.getNewContext(new int[] {1, 3, 5, 7}, new float[4], null, true)
        .addEntry(9, 1f).m_context.addEntry(0, 2f).m_context;
    assertTrue(f instanceof LMContextGF && f.isFinal());
    assertEquals(0, f.getKeyIndex(0));
    assertEquals(5, f.getKeyIndex(9));
  }
}
