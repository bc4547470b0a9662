package garnotro;

/**
 * Holds a configuration being edited: the file it was read from, its
 * properties and the listener told of the user's changes. DELIMITER and
 * KEYWORDS define the record format of configuration files (see
 * <code>CMProperty</code> and <code>PairGenerator</code>): one record per
 * line, made of KEY=value fields.
 */
public class ConfigurationManipulator {

  public static final String DELIMITER = "\n";
  public static final String[] KEYWORDS = {"NAME", "TYPE", "DESCRIPTION", "VALUE", "MIN", "MAX", "COMMENT"};

  private String fileName;
  private CMProperty[] properties;
  private CMListener listener;

  public ConfigurationManipulator(String fileName, CMProperty[] properties, CMListener listener) {
    this.fileName = fileName;
    this.properties = properties;
    this.listener = listener;
  }

  public String getFileName() {
    return fileName;
  }

  public CMProperty[] getProperties() {
    return properties;
  }

  public CMListener getListener() {
    return listener;
  }

  /** Writes the properties to be saved into the current file, keeping its other records. */
  public void save() {
    CMUtilities.setFileFromCMProperties(fileName, properties, DELIMITER, KEYWORDS);
  }

  /**
   * Writes all properties to a new file (asking before overwriting one),
   * which then becomes the current file.
   *
   * @return false if nothing was written
   */
  public boolean saveAs(String newFileName) {
    if (!CMUtilities.saveCMPropertiesAs(newFileName, properties, DELIMITER)) {
      return false;
    }
    fileName = newFileName;
    return true;
  }
}
