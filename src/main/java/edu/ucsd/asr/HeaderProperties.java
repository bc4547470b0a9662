package edu.ucsd.asr;

import java.util.Properties;

/**
 * Properties read from (and written to) the text header of a file: lines "key = value" ended by
 * a line END_OF_HEADER.
 */
public class HeaderProperties extends Properties {

  public HeaderProperties() {
  }

  /** The properties in the header of the given file; ends the program if it cannot be read. */
  public static HeaderProperties getPropertiesFromFile(String fileName) {
    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(fileName);
    if (!fileWithHeaderReader.wasFileOpenedSuccessfully()) {
      End.throwError("Could not open " + fileName);
    }
    fileWithHeaderReader.closeFile();
    return fileWithHeaderReader.getHeaderProperties();
  }

  /** Writes the properties as a header (no data after it). */
  public void writeToFileWithHeader(String fileName) {
    IO.writeStringToFile(fileName, FileWithHeaderWriter.formatHeader(this, 0));
  }

  public String getPropertyAndExitIfKeyNotFound(String key) {
    String value = getProperty(key);
    if (value == null) {
      End.throwError("Could not find key " + key + " in header properties");
    }
    return value;
  }

  public boolean getBooleanPropertyAndExitIfKeyNotFound(String key) {
    return parseBoolean(key, getPropertyAndExitIfKeyNotFound(key));
  }

  public boolean getBooleanProperty(String key, String defaultValue) {
    return parseBoolean(key, getProperty(key, defaultValue));
  }

  public int getIntegerPropertyAndExitIfKeyNotFound(String key) {
    String value = getPropertyAndExitIfKeyNotFound(key);
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      End.throwError("Key " + key + " has value " + value + ", which is not an integer");
      return 0;
    }
  }

  public float getFloatPropertyAndExitIfKeyNotFound(String key) {
    return (float) getDoublePropertyAndExitIfKeyNotFound(key);
  }

  public double getDoublePropertyAndExitIfKeyNotFound(String key) {
    String value = getPropertyAndExitIfKeyNotFound(key);
    try {
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      End.throwError("Key " + key + " has value " + value + ", which is not a number");
      return 0;
    }
  }

  private static boolean parseBoolean(String key, String value) {
    String trimmed = value.trim();
    if (trimmed.equalsIgnoreCase("true")) {
      return true;
    }
    if (!trimmed.equalsIgnoreCase("false")) {
      End.throwError("Key " + key + " has value " + value + ", which is not true or false");
    }
    return false;
  }
}
