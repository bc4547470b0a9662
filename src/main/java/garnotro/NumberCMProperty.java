package garnotro;

/** A property holding numbers of type T, bounded by minValue and maxValue when these are set. */
public abstract class NumberCMProperty<T extends Number> extends CMProperty {

  public T value;
  public T minValue;
  public T maxValue;

  public NumberCMProperty(String name) {
    super(name);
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
