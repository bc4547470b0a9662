package garnotro;

/** A property holding Integer values, bounded by minValue and maxValue when these are set. */
public class IntegerCMProperty extends CMProperty {

  public Integer value;
  public Integer minValue;
  public Integer maxValue;

  public IntegerCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Integer";
  }

  public String getValue() {
    return (value == null) ? null : value.toString();
  }

  public String getMin() {
    return toText(minValue);
  }

  public String getMax() {
    return toText(maxValue);
  }
}
