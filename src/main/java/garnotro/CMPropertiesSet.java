package garnotro;

import edu.ucsd.asr.End;
import edu.ucsd.asr.HeaderProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The properties of a configuration file, converted to and from
 * <code>HeaderProperties</code> (<code>key = value</code> headers). A
 * property becomes the header key of its name with its value as text (""
 * when it has none; the selected option of a combo box). Header keys
 * become String properties, in sorted order.
 */
public class CMPropertiesSet {

  private CMProperty[] properties;

  /** Reads the properties of a configuration file. */
  public CMPropertiesSet(String fileName) {
    if (!new File(fileName).isFile()) {
      End.throwError("Cannot find configuration file " + fileName);
    }
    properties = CMUtilities.getAllCMPropertiesFromFile(fileName);
    if (properties == null) {
      properties = new CMProperty[0];
    }
  }

  /** Makes one String property per header key. */
  public CMPropertiesSet(HeaderProperties headerProperties) {
    Vector keys = new Vector();
    for (Enumeration e = headerProperties.propertyNames(); e.hasMoreElements(); ) {
      keys.addElement(e.nextElement());
    }
    String[] names = new String[keys.size()];
    keys.copyInto(names);
    Arrays.sort(names);
    properties = new CMProperty[names.length];
    for (int i = 0; i < names.length; i++) {
      StringCMProperty property = new StringCMProperty(names[i]);
      property.value = headerProperties.getProperty(names[i]);
      properties[i] = property;
    }
  }

  public CMProperty[] getCMProperties() {
    return properties;
  }

  public HeaderProperties getHeaderProperties() {
    HeaderProperties headerProperties = new HeaderProperties();
    for (int i = 0; i < properties.length; i++) {
      String value = properties[i].getValue();
      if (properties[i] instanceof ComboBoxCMProperty) {
        ComboBoxCMProperty comboBox = (ComboBoxCMProperty) properties[i];
        value = (comboBox.getCurrentSelectionIndex() < 0) ? null
            : comboBox.getAllOptions()[comboBox.getCurrentSelectionIndex()].toString();
      }
      headerProperties.setProperty(properties[i].getName(), (value == null) ? "" : value);
    }
    return headerProperties;
  }

  /** Writes the properties as a configuration file, one record each, replacing any old file. */
  public void writeToFile(String fileName) {
    try {
      FileWriter fileWriter = new FileWriter(fileName);
      for (int i = 0; i < properties.length; i++) {
        fileWriter.write(properties[i].toString());
        fileWriter.write(ConfigurationManipulator.DELIMITER);
      }
      fileWriter.close();
    }
    catch (IOException e) {
      End.throwError("Cannot write " + fileName + ": " + e.getMessage());
    }
  }
}
