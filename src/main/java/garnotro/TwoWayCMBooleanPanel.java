package garnotro;

/** A boolean panel offering only "true" and "false". */
public class TwoWayCMBooleanPanel extends CMBooleanPanel {

  public TwoWayCMBooleanPanel() {
    super(false);
  }
}
