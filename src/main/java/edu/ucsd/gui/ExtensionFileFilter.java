/*
 * Filters a Swing file chooser down to directories and to files whose text after the last dot
 * equals the extension, case ignored.
 */
package edu.ucsd.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter showing directories and the files with a given
 * extension (case ignored).
 */
public class ExtensionFileFilter extends FileFilter {

  private String extension;
  private String description;

  public ExtensionFileFilter(String extension) {
    this(extension, "*." + extension);
  }

  public ExtensionFileFilter(String extension, String description) {
    this.extension = extension;
    this.description = description;
  }

  public boolean accept(File file) {
    if (file.isDirectory()) {
      return true;
    }
    String name = file.getName();
    // Only the text after the last dot counts: for "a.tar.gz" the compared part is "gz", and a
    // name with no dot is rejected.
    int dot = name.lastIndexOf('.');
    return (dot >= 0) && name.substring(dot + 1).equalsIgnoreCase(extension);
  }

  public String getDescription() {
    return description;
  }
}
