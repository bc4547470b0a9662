package garnotro;

/** A property holding text, whose length is bounded by minLength and maxLength when these are set. */
public class StringCMProperty extends CMProperty {

  public String value;
  public Integer minLength;
  public Integer maxLength;

  public StringCMProperty(String name) {
    super(name);
  }

  public String getType() {
    return "String";
  }

  public String getValue() {
    return value;
  }

  public String getMin() {
    return toText(minLength);
  }

  public String getMax() {
    return toText(maxLength);
  }
}
