/*
 * Replacement of weka.core.OptionHandler (Weka 3.2-era), written from its callers.
 */
package weka.core;

import java.util.Enumeration;

public interface OptionHandler {

  /** An enumeration of Option objects. */
  Enumeration listOptions();

  /** Takes the options it knows; Utils.getOption/getFlag blank what they consume. */
  void setOptions(String[] options) throws Exception;

  String[] getOptions();
}
