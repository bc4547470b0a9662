package garnotro;

/** A property holding Double values, bounded by minValue and maxValue when these are set. */
public class DoubleCMProperty extends NumberCMProperty<Double> {

  public DoubleCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Double";
  }
}
