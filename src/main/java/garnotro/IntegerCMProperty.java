package garnotro;

/** A property holding Integer values, bounded by minValue and maxValue when these are set. */
public class IntegerCMProperty extends NumberCMProperty<Integer> {

  public IntegerCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "Integer";
  }
}
