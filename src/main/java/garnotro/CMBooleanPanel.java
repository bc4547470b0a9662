/*
 * Shows radio buttons in one button group, so at most one is selected, and keeps value in step
 * with that choice. A user click sets value through the button's listener, while setValue sets
 * both the value and the selection. The two-button form has no unset button, so a null value
 * clears the group instead.
 */
package garnotro;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JPanel;

/**
 * A row of radio buttons for the value of a boolean property: "true",
 * "false" and, in the three-way panel, "unset". getValue returns null when
 * the property is unset (or nothing is selected).
 */
public abstract class CMBooleanPanel extends JPanel {

  private ButtonGroup group = new ButtonGroup();
  private JRadioButton trueButton;
  private JRadioButton falseButton;
  private JRadioButton unsetButton;
  private Boolean value;

  /**
   * Subclasses choose whether the unset button exists. Without it unsetButton stays null, which
   * setValue and setEnabled check.
   */
  CMBooleanPanel(boolean withUnsetChoice) {
    super(new FlowLayout(FlowLayout.LEFT, 5, 0));
    trueButton = addButton("true", Boolean.TRUE);
    falseButton = addButton("false", Boolean.FALSE);
    if (withUnsetChoice) {
      unsetButton = addButton("unset", null);
    }
  }

  private JRadioButton addButton(String text, final Boolean buttonValue) {
    JRadioButton button = new JRadioButton(text);
    button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Runs on user clicks only. setSelected fires no action event, which is why setValue
          // assigns value itself.
          value = buttonValue;
        }
      } );
    group.add(button);
    add(button);
    return button;
  }

  public Boolean getValue() {
    return value;
  }

  public void setValue(Boolean newValue) {
    value = newValue;
    if (newValue == null) {
      if (unsetButton != null) {
        unsetButton.setSelected(true);
      }
      else {
        group.clearSelection();
      }
    }
    else if (newValue.booleanValue()) {
      trueButton.setSelected(true);
    }
    else {
      falseButton.setSelected(true);
    }
  }

  public void setEnabled(boolean enabled) {
    // The buttons are separate child components, so disabling only the panel would leave them
    // clickable.
    super.setEnabled(enabled);
    trueButton.setEnabled(enabled);
    falseButton.setEnabled(enabled);
    if (unsetButton != null) {
      unsetButton.setEnabled(enabled);
    }
  }
}
