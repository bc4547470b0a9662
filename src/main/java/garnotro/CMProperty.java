package garnotro;

/**
 * <p>A named, typed configuration property, as read from and written to a
 * configuration file by <code>CMUtilities</code> and edited in a
 * <code>CMWindow</code>. The typed subclasses hold the value and its bounds;
 * this class holds what all properties share.
 *
 * <p>A property is written as one record, see <code>toString</code>:
 * <pre>
 * NAME=numberOfGaussians TYPE=Integer VALUE=4 MIN=1 MAX=64 DESCRIPTION=Gaussians per state COMMENT=a power of 2
 * </pre>
 * Keys that have no value are left out. <code>PairGenerator</code> splits
 * a record at the keys, so values may contain spaces.
 */
public class CMProperty {

  public String name;
  public String description;
  public String comment;
  public Boolean display;
  public Boolean allowUpdate;
  public Boolean isRequired;
  public Boolean fileOverridesProperty;
  public Boolean save;

  public CMProperty(String name) {
    this.name = name;
  }

  public String getName() {
    return (name == null) ? "" : name;
  }

  public String getDescription() {
    return (description == null) ? "" : description;
  }

  public String getComment() {
    return (comment == null) ? "" : comment;
  }

  /** The type name as in a TYPE field, "" for a property of no type. */
  public String getType() {
    return "";
  }

  /** The value as text, or null if the property has no value. */
  public String getValue() {
    return null;
  }

  /** The lower bound as text, "" if none. */
  public String getMin() {
    return "";
  }

  /** The upper bound as text, "" if none. */
  public String getMax() {
    return "";
  }

  /** The record of this property, without the record delimiter. */
  public String toString() {
    StringBuffer record = new StringBuffer();
    append(record, "NAME", name);
    if (!getType().equals("")) {
      append(record, "TYPE", getType());
    }
    append(record, "VALUE", getValue());
    if (!getMin().equals("")) {
      append(record, "MIN", getMin());
    }
    if (!getMax().equals("")) {
      append(record, "MAX", getMax());
    }
    append(record, "DESCRIPTION", description);
    append(record, "COMMENT", comment);
    return record.toString();
  }

  private static void append(StringBuffer record, String key, String value) {
    if (value != null) {
      if (record.length() > 0) {
        record.append(' ');
      }
      record.append(key).append('=').append(value);
    }
  }

  static String toText(Object object) {
    return (object == null) ? "" : object.toString();
  }
}
