package garnotro;

/** A property holding Float values, bounded by minValue and maxValue when these are set. */
public class FloatCMProperty extends NumberCMProperty<Float> {

  public FloatCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Float";
  }
}
