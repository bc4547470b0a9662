/*
 * Walks a directory tree for files with the given extension, counts blank and non-blank lines in
 * each, and prints totals. main sums the two-element arrays from countLines and skips files it
 * returns null for, so nfiles counts only files read without error. A line counts as blank when it
 * is empty after trim, so lines of only whitespace are blank.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

/**
 * Counts lines.
 *
 *
 */

public class CountLines {

public static void main(String[] args) {
  if (args.length != 2) {
    Print.dialog("Usage: java CountLines <root directory> < file extension>");
    System.exit(1);
  }
  String rootDirectory = args[0];
  String extension = args[1];
  DirectoryTree directoryTree = new DirectoryTree(rootDirectory, extension);
  int nblankLines = 0, nnonBlankLines = 0, nfiles = 0;
  Vector files = directoryTree.getFiles();

  for (int i = 0; i < files.size(); i++) {
    String fileName = (String) files.elementAt(i);
    int[] nnumberOfLines = countLines(fileName);
    // A read failure part-way through a file also yields null, so none of that file's lines are
    // added.
    if (nnumberOfLines == null)
      continue;
    nblankLines += nnumberOfLines[0];
    nnonBlankLines += nnumberOfLines[1];
    nfiles++;
  }

  Print.dialog(new StringBuffer("Total files = ").append(nfiles)
    .append(", total lines = ").append(nblankLines + nnonBlankLines)
    .append(", blank lines = ").append(nblankLines)
    .append(", non-blanck lines = ")
    .append(nnonBlankLines).toString());
}

public static int[] countLines(String fileName) {
  int nblankLines = 0, nnonBlankLines = 0;
  BufferedReader bufferedReader = null;

  try {
    bufferedReader = new BufferedReader(new FileReader(fileName));
    String s = null;

    do {
      s = bufferedReader.readLine();
      if (s != null) {
        s = s.trim();
        if (s.equals(""))
          nblankLines += 1;
        else
          nnonBlankLines += 1;
      }
    } while (s != null);
  } catch (Exception e) {
    e.printStackTrace();
    return null;
  } finally {
    // Runs on success and on failure, even when opening failed and bufferedReader is still null.
    IO.close(bufferedReader);
  }

  // ---- (b) Assign results ----
  {
    // Example: lines "x", "   ", "y" give {1, 2}, blank count first.
    int[] out = new int[2];
    out[0] = nblankLines;
    out[1] = nnonBlankLines;
    return out;
  }
}

}
