package edu.ucsd.asr;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * The files under a directory, found recursively and listed in a stable order (depth first,
 * entries of each directory sorted by name). Extensions are matched ignoring case.
 */
public class DirectoryTree {

  private Vector m_files = new Vector();
  private int m_nnextFile = 0;

  /** All files under the root. */
  public DirectoryTree(String root) {
    walk(new File(root), null, null);
  }

  /** Files under the root with the given extension ("WAV" or ".wav"; case ignored). */
  public DirectoryTree(String root, String extension) {
    walk(new File(root), getSuffix(extension), null);
  }

  /**
   * With oisFileName true, the files under the root with exactly the given name; otherwise as
   * DirectoryTree(root, extension).
   */
  public DirectoryTree(String root, String name, boolean oisFileName) {
    if (oisFileName) {
      walk(new File(root), null, name);
    } else {
      walk(new File(root), getSuffix(name), null);
    }
  }

  /**
   * With oonlyDirectories true, the directories right under the root (not recursive); otherwise
   * all files under the root.
   */
  public DirectoryTree(String root, boolean oonlyDirectories) {
    if (!oonlyDirectories) {
      walk(new File(root), null, null);
      return;
    }
    File[] entries = listSorted(new File(root));
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].isDirectory()) {
        m_files.addElement(entries[i].getPath());
      }
    }
  }

  private void walk(File directory, String lowerCaseSuffix, String exactName) {
    File[] entries = listSorted(directory);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].isDirectory()) {
        walk(entries[i], lowerCaseSuffix, exactName);
      } else if (exactName != null) {
        if (entries[i].getName().equals(exactName)) {
          m_files.addElement(entries[i].getPath());
        }
      } else if (lowerCaseSuffix == null
                 || entries[i].getName().toLowerCase().endsWith(lowerCaseSuffix)) {
        m_files.addElement(entries[i].getPath());
      }
    }
  }

  private static String getSuffix(String extension) {
    if (extension.startsWith(".")) {
      extension = extension.substring(1);
    }
    return "." + extension.toLowerCase();
  }

  private static File[] listSorted(File directory) {
    File[] entries = directory.listFiles();
    if (entries == null) {
      return new File[0];
    }
    Arrays.sort(entries);
    return entries;
  }

  /** Vector of String paths. */
  public Vector getFiles() {
    return m_files;
  }

  /** The paths, or null if no file was found. */
  public String[] getFilesAsStrings() {
    if (m_files.size() < 1) {
      return null;
    }
    String[] files = new String[m_files.size()];
    m_files.copyInto(files);
    return files;
  }

  /** The next file of the list, or null after the last one. */
  public String nextFile() {
    if (m_nnextFile >= m_files.size()) {
      return null;
    }
    return (String) m_files.elementAt(m_nnextFile++);
  }

  /** Writes the list, one path per line. */
  public void writeToFile(String fileName) {
    BufferedWriter bufferedWriter = IO.openBufferedWriter(fileName);
    for (int i = 0; i < m_files.size(); i++) {
      IO.writeLineToWriter(bufferedWriter, (String) m_files.elementAt(i));
    }
    IO.closeBufferedWriter(bufferedWriter);
  }
}
