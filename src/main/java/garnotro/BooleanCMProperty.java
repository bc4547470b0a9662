package garnotro;

/** A property holding true, false or no value. */
public class BooleanCMProperty extends CMProperty {

  public Boolean value;

  public BooleanCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Boolean";
  }

  public String getValue() {
    return (value == null) ? null : value.toString();
  }
}
