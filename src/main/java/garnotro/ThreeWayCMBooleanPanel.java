package garnotro;

/** A boolean panel offering "true", "false" and "unset". */
public class ThreeWayCMBooleanPanel extends CMBooleanPanel {

  public ThreeWayCMBooleanPanel() {
    super(true);
  }
}
