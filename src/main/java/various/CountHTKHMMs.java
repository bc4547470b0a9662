/*
 * Counts the lines of a fixed-name list file by how many space-separated tokens they hold, one or
 * two, and prints the totals. main passes the name to countLines, which returns {one-token lines,
 * two-token lines}, or null when reading throws. Any other count, including an empty line with
 * zero tokens, prints the count and exits.
 */
package various;

import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Counts HMMs given a file, assumes one or two entries per line.
 *
 *
 */

public class CountHTKHMMs {

public static void main(String[] args) {
  int nlinesWithOneEntry = 0, nlinesWithTwoEntries = 0;
  String fileName;

  fileName = "FinalListOfTriphonesMappingUnseenIntoSeen.txt";
  int[] nnumberOfLines = countLines(fileName);
  // Null means an exception was already printed by countLines.
  if (nnumberOfLines == null) {
    System.exit(1);
  }
  nlinesWithOneEntry += nnumberOfLines[0];
  nlinesWithTwoEntries += nnumberOfLines[1];

  Print.dialog(new StringBuffer("Total lines = ").append(nlinesWithOneEntry + nlinesWithTwoEntries)
    .append(", lines with 1 entry = ").append(nlinesWithOneEntry)
    .append(", lines with 2 entries = ")
    .append(nlinesWithTwoEntries).toString());
}

public static int[] countLines(String fileName) {
  int nlinesWithOneEntry = 0, nlinesWithTwoEntries = 0;
  BufferedReader bufferedReader;

  try {
    bufferedReader = new BufferedReader(new FileReader(fileName));
    String s = null;

    StringTokenizer stringTokenizer = null;
    do {
      int nnumberOfTokens;

      s = bufferedReader.readLine();
      // continue jumps to the while test, which sees s as null and ends the loop.
      if (s == null)
        continue;

      stringTokenizer = new StringTokenizer(s, " ");

      nnumberOfTokens = stringTokenizer.countTokens();
      if (nnumberOfTokens == 1)
        nlinesWithOneEntry += 1;
      else if (nnumberOfTokens == 2)
        nlinesWithTwoEntries += 1;
      else {
        System.out.println(new StringBuffer("Error nnumberOfTokens = ").append(nnumberOfTokens).toString());
        System.exit(1);
      }

    } while (s != null);

  } catch (Exception e) {
    e.printStackTrace();
    // Counts gathered before the exception are dropped with this null.
    return null;
  }

  // ---- (b) Assign results ----
  {
    // Example: lines "a", "a b", "c" give {2, 1}.
    int[] out = new int[2];
    out[0] = nlinesWithOneEntry;
    out[1] = nlinesWithTwoEntries;
    return out;
  }
}

}
