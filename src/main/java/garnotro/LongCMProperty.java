package garnotro;

/** A property holding Long values, bounded by minValue and maxValue when these are set. */
public class LongCMProperty extends NumberCMProperty<Long> {

  public LongCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Long";
  }
}
