package garnotro;

/** A property holding Long values, bounded by minValue and maxValue when these are set. */
public class LongCMProperty extends CMProperty {

  public Long value;
  public Long minValue;
  public Long maxValue;

  public LongCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Long";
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
