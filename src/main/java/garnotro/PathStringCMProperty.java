package garnotro;

/**
 * A string property holding a file or directory path. Its panel has a button
 * that opens a file chooser at initialDirectory (or at the default directory
 * of <code>FileAndDirectoryGUI</code>), showing files with fileExtension, or
 * only directories if odirectoriesOnly is set.
 */
public class PathStringCMProperty extends StringCMProperty {

  public String initialDirectory;
  public String fileExtension;
  public String descriptionOfFiles;
  public boolean odirectoriesOnly;

  public PathStringCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "PathString";
  }
}
