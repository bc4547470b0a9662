package garnotro;

import java.util.Vector;

/**
 * A property whose value is one of a list of options, shown in a combo box.
 * Its VALUE text lists the options separated by '|', the selected one marked
 * with a leading '*', e.g. <code>MFCC|*PLP|LPC</code>. Without a mark the
 * first option is selected.
 */
public class ComboBoxCMProperty extends CMProperty {

  public static final String SEPARATOR = "|";
  public static final String SELECTION_MARK = "*";

  private String[] options;
  private int selectedIndex = -1;

  public ComboBoxCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "ComboBox";
  }

  /**
   * Sets the options from a list as in a VALUE field. A text without '|' and
   * without the mark selects that option if it is one of the options already
   * held, or else becomes the only option. An empty text removes the options.
   */
  public void setValue(String value) {
    if ((value == null) || value.equals("")) {
      options = null;
      selectedIndex = -1;
    }
    else if ((value.indexOf(SEPARATOR) < 0) && !value.startsWith(SELECTION_MARK) &&
             (indexOf(value) >= 0)) {
      selectedIndex = indexOf(value);
    }
    else {
      Vector list = new Vector();
      selectedIndex = 0;
      int start = 0;
      while (start <= value.length()) {
        int end = value.indexOf(SEPARATOR, start);
        if (end < 0) {
          end = value.length();
        }
        String option = value.substring(start, end).trim();
        if (option.startsWith(SELECTION_MARK)) {
          option = option.substring(SELECTION_MARK.length()).trim();
          selectedIndex = list.size();
        }
        list.addElement(option);
        start = end + SEPARATOR.length();
      }
      options = new String[list.size()];
      list.copyInto(options);
    }
  }

  public String getValue() {
    if (options == null) {
      return null;
    }
    StringBuffer value = new StringBuffer();
    for (int i = 0; i < options.length; i++) {
      if (i > 0) {
        value.append(SEPARATOR);
      }
      if (i == selectedIndex) {
        value.append(SELECTION_MARK);
      }
      value.append(options[i]);
    }
    return value.toString();
  }

  /** The options, or null if there are none. */
  public Object[] getAllOptions() {
    return options;
  }

  public int getCurrentSelectionIndex() {
    return selectedIndex;
  }

  /** Selects the option equal to item; an item that is not an option is ignored. */
  public void selectNewItem(String item) {
    if (indexOf(item) >= 0) {
      selectedIndex = indexOf(item);
    }
  }

  private int indexOf(String item) {
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        if (options[i].equals(item)) {
          return i;
        }
      }
    }
    return -1;
  }
}
