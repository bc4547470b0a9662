/*
 * Checks the sorted token lists in two ways. The first three tests run the debug list programs as
 * separate processes through ProgramRunner. One must print an exact expected text, one must report
 * agreement with a TreeMap, and one must end with the same final list whichever structure is
 * chosen. The last test runs one script of walks, removals, inserts during a walk, and copies with
 * an offset, against both SortedSingleLinkedList and SortedList.
 */
package edu.ucsd.tree.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import debug.SortedListTest.SimpleToken;
import edu.ucsd.ProgramRunner;
import org.junit.Test;

/** The three list programs, and the list rules they rest on, for both list kinds. */
public class TokenListTest {

  /**
   * This is the complete standard output of SortedListTest, with a final newline. In the merged
   * block, when both lists hold a key the higher score stays. For example, with l1.addList(l4,
   * -0.2f), key 8 becomes 0.9766 - 0.2 = 0.7766. Key 7 keeps list 1's 0.2527 over 0.2528 - 0.2.
   */
  private static final String EXPECTED = String.join("\n",
      "(0)0.8314 (9)0.6063 (5)0.3090 (1)0.1170 (9)0.7815 (7)0.2527 (3)0.6130 (5)0.9828 (4)0.0230 (1)0.1759 ",
      "List 1:",
      "There are 2 lists.",
      "the sizes are: 7\t7\t",
      "0    0.8314\tlist 1\t|   0    0.8314\tDefault\t|   ",
      "1    0.1759\tlist 1\t|   1    0.1759\tDefault\t|   ",
      "3    0.6130\tlist 1\t|   3    0.6130\tDefault\t|   ",
      "4    0.0230\tlist 1\t|   4    0.0230\tDefault\t|   ",
      "5    0.9828\tlist 1\t|   5    0.9828\tDefault\t|   ",
      "7    0.2527\tlist 1\t|   7    0.2527\tDefault\t|   ",
      "9    0.7815\tlist 1\t|   9    0.7815\tDefault\t|   ",
      "******************************",
      "(3)0.3129 (4)0.3679 (2)0.7051 (3)0.0013 (2)0.0092 (5)0.5629 (7)0.2528 (2)0.2859 (5)0.0149 (8)0.9766 ",
      "List 2:",
      "There are 2 lists.",
      "the sizes are: 6\t6\t",
      "2    0.7051\tlist 2\t|   2    0.7051\tDefault\t|   ",
      "3    0.3129\tlist 2\t|   3    0.3129\tDefault\t|   ",
      "4    0.3679\tlist 2\t|   4    0.3679\tDefault\t|   ",
      "5    0.5629\tlist 2\t|   5    0.5629\tDefault\t|   ",
      "7    0.2528\tlist 2\t|   7    0.2528\tDefault\t|   ",
      "8    0.9766\tlist 2\t|   8    0.9766\tDefault\t|   ",
      "******************************",
      "l2.addList(l3)\t\tl1.addList(l4,-0.2f):",
      "There are 2 lists.",
      "the sizes are: 9\t9\t",
      "0    0.8314\tDefault\t|   0    0.8314\tlist 1\t|   ",
      "1    0.1759\tDefault\t|   1    0.1759\tlist 1\t|   ",
      "2    0.7051\tlist 2\t|   2    0.5051\tDefault\t|   ",
      "3    0.6130\tDefault\t|   3    0.6130\tlist 1\t|   ",
      "4    0.3679\tlist 2\t|   4    0.1679\tDefault\t|   ",
      "5    0.9828\tDefault\t|   5    0.9828\tlist 1\t|   ",
      "7    0.2528\tlist 2\t|   7    0.2527\tlist 1\t|   ",
      "8    0.9766\tlist 2\t|   8    0.7766\tDefault\t|   ",
      "9    0.7815\tDefault\t|   9    0.7815\tlist 1\t|   ") + "\n";

  @Test
  public void sortedListTestPrintsTheExpectedLists() throws Exception {
    ProgramRunner r = ProgramRunner.run(null, null, "debug.SortedListTest");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals(EXPECTED, r.out);
  }

  @Test
  public void sortedSingleLinkedListTestAgreesWithTreeMap() throws Exception {
    ProgramRunner r = ProgramRunner.run(null, null, "debug.SortedSingleLinkedListTest");
    assertEquals(r.err, 0, r.exitCode);
    // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the phrase
    // exactly. It must occur twice.
    assertEquals(r.out, 2, r.out.split("Everything seems to be OK", -1).length - 1);
    assertTrue(r.out, r.out.contains("Size of list is 201.\nSize of tree is 201."));
  }

  @Test
  public void runtimeTestEndsWithTheSameListForEveryStructure() throws Exception {
    String[] lists = new String[3];
    String[] kinds = {"single", "double", "rbt"};
    for (int i = 0; i < kinds.length; i++) {
      ProgramRunner r = ProgramRunner.run(null, null, "debug.SortedListRuntimeTest", kinds[i]);
      assertEquals(r.err, 0, r.exitCode);
      // Only the lines after the "Final " header are compared, because the earlier output varies
      // with the structure.
      lists[i] = r.out.substring(r.out.indexOf("Final "));
      lists[i] = lists[i].substring(lists[i].indexOf('\n') + 1);
    }
    // The rbt run's final list is pinned exactly, and the other two structures must match it.
    assertEquals("177345588    0.0   \tnada\n763087492    0.0   \tnada\n1399835595    0.0   \tnada\n",
        lists[2]);
    assertEquals(lists[2], lists[0]);
    assertEquals(lists[2], lists[1]);
  }

  /** Walks, removals, inserts in a walk and offsets behave alike in both kinds of list. */
  @Test
  public void bothListsFollowTheIteratorAndCopyRules() {
    for (TokenList list : new TokenList[] {new SortedSingleLinkedList(), new SortedList()}) {
      for (int i = 0; i < 6; i++) {
        // Six tokens with keys 0, 10, …, 50 and score i.
        list.insertObject(new SimpleToken(i * 10, i, "t"));
      }
      assertEquals(0, ((SimpleToken) list.getNext()).m_nmodelIndex);
      // removePrevious drops the token the last getNext returned, here key 0.
      list.removePrevious();
      SimpleToken t = (SimpleToken) list.getNext();
      assertEquals(10, t.m_nmodelIndex);
      // Key 5 lands behind the cursor and key 15 ahead of it. The next step reaches only 15.
      list.insertObject(new SimpleToken(5, 9f, "before the cursor"));
      list.insertObject(new SimpleToken(15, 9f, "after the cursor"));
      assertEquals(15, ((SimpleToken) list.getNext()).m_nmodelIndex);
      // This removes 15, then steps to 20 and removes it too, so 30 is next.
      list.removePrevious();
      list.getNext();
      list.removePrevious();
      assertEquals(30, ((SimpleToken) list.getNext()).m_nmodelIndex);
      while (list.getNext() != null) {
        // to the end
      }
      // Once the end is reached, further calls keep returning null.
      assertNull(list.getNext());
      // addOffset returns another list whose scores are each 1 higher. The original's scores are
      // compared against it unchanged.
      TokenList copy = list.addOffset(1f);
      list.resetIterator();
      copy.resetIterator();
      // Keys 0, 15 and 20 were removed, and 5, inserted behind the cursor, is still there.
      int[] keys = {5, 10, 30, 40, 50};
      for (int key : keys) {
        SimpleToken a = (SimpleToken) list.getNext();
        SimpleToken b = (SimpleToken) copy.getNext();
        assertEquals(key, a.m_nmodelIndex);
        assertEquals(key, b.m_nmodelIndex);
        assertEquals(a.m_fscore + 1f, b.m_fscore, 0f);
      }
      assertNull(list.getNext());
      assertEquals(5, list.size());
      assertEquals(5, copy.size());
      list.resetIterator();
      list.getNext();
      // The second entry is the very token object inserted with key 10, not an equal copy.
      assertSame(t, list.getNext());
    }
  }
}
