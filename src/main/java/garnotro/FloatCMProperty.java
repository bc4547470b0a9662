package garnotro;

/** A property holding Float values, bounded by minValue and maxValue when these are set. */
public class FloatCMProperty extends CMProperty {

  public Float value;
  public Float minValue;
  public Float maxValue;

  public FloatCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Float";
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
