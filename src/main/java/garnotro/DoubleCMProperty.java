package garnotro;

/** A property holding Double values, bounded by minValue and maxValue when these are set. */
public class DoubleCMProperty extends CMProperty {

  public Double value;
  public Double minValue;
  public Double maxValue;

  public DoubleCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Double";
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
