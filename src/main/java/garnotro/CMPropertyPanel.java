package garnotro;

import edu.ucsd.gui.ExtensionFileFilter;
import edu.ucsd.gui.FileAndDirectoryGUI;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * <p><code>CMPropertyPanel</code> manages an interface 
 * in which a user
 * can select or type the value for a single-valued property. The property 
 * being shown is specified as the argument to the constructor. There is
 * a label in front of the value field, which displays the description
 * of the property, or its name if it has no description. There is a label
 * to the right of the value field, which displays the range of values
 * and/or a comment. Not all properties have such ranges and/or comments,
 * so the right label may be empty. A 
 * property may be allowed to be updated, or not be updated. If not to be 
 * updated, the 
 * entire panel will be disabled. Otherwise, the components will be enabled
 * and allow the user to change the value.
 * 
 * <p>The user's change is committed to the in-memory property by invoking
 * <code>applyCurrentValue</code>. If the value entered is rejected by the
 * property, the error is shown in the value field and the property is
 * left unchanged.
 * 
 * <p>In this implementation, there is no button in the panel to commit the
 * user's change. Such a button can be placed, instead, in the frame which
 * holds all of the property panels, and invoke
 * <code>applyCurrentValue</code> on each of them.
 */
class CMPropertyPanel extends JPanel {

  private CMProperty property;
  private JLabel leftLabel;
  private JComponent valueField;
  private JLabel rightLabel;
  private JButton choosePathButton;


  /**
   * Creates a new <code>CMPropertyPanel</code> instance. The input
   * property is used to initialize the GUI representation and is kept
   * so that later changes can be applied to it.
   *
   * @param cmProperty a <code>CMProperty</code> value
   */
  CMPropertyPanel(CMProperty cmProperty) {
    property = cmProperty;
    leftLabel = new JLabel("", SwingConstants.LEFT);
    if (property instanceof BooleanCMProperty) {
      // a required boolean offers no "unset" choice
      if ((property.isRequired == null) ||
	  !property.isRequired.booleanValue()) {
	// A three-way panel is used when isRequired is null or false, so a boolean can stay unset.
	valueField = new ThreeWayCMBooleanPanel();
      }
      else {
	valueField = new TwoWayCMBooleanPanel();
      }
    }
    else if (property instanceof PathStringCMProperty) {
      valueField = new JTextField("", 30);
    }
    else if ((property instanceof ComboBoxCMProperty) &&
	     (((ComboBoxCMProperty) property).getAllOptions() != null)) {
      // cannot import null CMOption List into the constructor
      valueField =
	new JComboBox(((ComboBoxCMProperty) property).getAllOptions());
      ((JComboBox) valueField).setSelectedIndex(((ComboBoxCMProperty) property).getCurrentSelectionIndex());
    } 
    else { // by default, make a text field
      valueField = new JTextField("", 15);
    }
    if (property instanceof PathStringCMProperty) {
      choosePathButton = new JButton("CHANGE");
      choosePathButton.addActionListener( new ActionListener() {
	  public void actionPerformed (ActionEvent e) {
	    choosePath();
	  }
	} );
    }
    else {
      // A null button means there is no path chooser, and every later use checks for null.
      choosePathButton = null;
    }
    rightLabel = new JLabel("", SwingConstants.LEFT);
    GridBagLayout gridBag = new GridBagLayout();
    setLayout(gridBag);
    GridBagConstraints c = new GridBagConstraints();
    if (choosePathButton == null) {
      // All components share these constraints, and the width grows by one when the path button is
      // present.
      c.gridwidth = 3;
    }
    else {
      c.gridwidth = 4;
    }
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 5, 0, 5);
    setAll();
    // A property whose allowUpdate is null or false is disabled once here, and setEnabled never
    // re-enables it, so the panel stays read-only.
    if ((property.allowUpdate == null) || (property.allowUpdate != true)) {
      leftLabel.setEnabled(false);
      valueField.setEnabled(false);
      if (choosePathButton != null) {
	choosePathButton.setEnabled(false);
      }
      rightLabel.setEnabled(false);
    }
    gridBag.setConstraints(leftLabel, c);
    add(leftLabel);
    gridBag.setConstraints(valueField, c);
    add(valueField);
    if (choosePathButton != null) {
      gridBag.setConstraints(choosePathButton, c);
      add(choosePathButton);
    }
    gridBag.setConstraints(rightLabel, c); 
    add(rightLabel);
  }

  private void choosePath() {
    PathStringCMProperty pathProperty = (PathStringCMProperty) property;
    JFileChooser fileChooser = null;
    if (pathProperty.initialDirectory != null) {
      fileChooser = new JFileChooser(pathProperty.initialDirectory);
    }
    else {
      File file = new File(FileAndDirectoryGUI.m_defaultDirectory);
      fileChooser = new JFileChooser(file.getAbsolutePath());
    }
    ExtensionFileFilter extensionFileFilter = null;
    // A file extension takes priority over directoriesOnly, and in that case the chooser keeps its
    // default file-only mode.
    if (pathProperty.fileExtension != null) {
      if (pathProperty.descriptionOfFiles != null) {
	String description =
	  new StringBuffer("*.").append(pathProperty.fileExtension)
	                        .append(" - ")
	                        .append(pathProperty.descriptionOfFiles)
	                        .toString();
	extensionFileFilter =
	  new ExtensionFileFilter(pathProperty.fileExtension,
				  description);
      }
      else {
	extensionFileFilter = 
	  new ExtensionFileFilter(pathProperty.fileExtension);
      }
      fileChooser.setFileFilter(extensionFileFilter);
    }
    else if (pathProperty.odirectoriesOnly) {
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fileChooser.setDialogTitle("Choose directory");
    }
    else {
      fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    }
    fileChooser.setApproveButtonText("Choose");
    // Cancelling leaves the text unchanged, and a chosen path only reaches the property on the
    // next applyCurrentValue.
    if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {   
      ((JTextField) valueField).setText(fileChooser.getSelectedFile().getPath());
    }
  }

  /**
   * Commit the value currently shown into the in-memory property, if the
   * property may be updated. For a text field, a rejected value leaves the
   * property unchanged and the error is shown in red in front of the
   * entered text.
   *
   * @return false if the entered value was rejected, true otherwise
   */
  boolean applyCurrentValue() {
    // A property that may not be updated is left untouched and still reports success, so callers
    // looping over panels see no rejection.
    if ((property.allowUpdate != null) && (property.allowUpdate == true)) {
      if (valueField instanceof JTextField) {
	JTextField textField = (JTextField) valueField;
	String oldText = textField.getText();
	String error = CMUtilities.setValue(property, oldText);
	if (error != null) {
	  error = new StringBuffer("<").append(error).append(">").toString();
	  textField.setForeground(Color.red);
	  // prefix the error only if the text does not already start with it
	  if ((oldText.length() < error.length()) ||
	      !oldText.substring(0, error.length()).equals(error)) {
	    textField.setText(new StringBuffer(String.valueOf(error)).append(' ').append(oldText).toString());
	  }
	  return false;
	}
	else {
	  // Clears the red colour left by an earlier rejected value.
	  textField.setForeground(Color.black);
	  // Reloads the field from the property so that it shows the value as the property stored it.
	  setValueField();
	  return true;
	}
      }
      else if (valueField instanceof JComboBox) {
	JComboBox jComboBox = (JComboBox) valueField;
	((ComboBoxCMProperty) property).selectNewItem(jComboBox.getSelectedItem().toString());
	return true;
      }
      else if (valueField instanceof CMBooleanPanel) {
	CMBooleanPanel booleanPanel = (CMBooleanPanel) valueField;
	Boolean value = booleanPanel.getValue();
	// The unset choice of a three-way panel is stored as an empty string.
	if (value == null) {
	  CMUtilities.setValue(property, "");
	}
	else if (value.booleanValue()) {
	  CMUtilities.setValue(property, "true");
	}
	else {
	  CMUtilities.setValue(property, "false");
	}
	return true;
      }
      else {
	return true;
      }
    }
    else {
      return true;
    }
  }

  private void setAll() {
    setLeftLabel();
    setValueField();
    setRightLabel();
    return;
  }

  private void setLeftLabel() {
    String name = property.getName();
    String description = property.getDescription();
    // The description is expected to be non-null, and an empty one falls back to the property
    // name.
    if (description.equals("")) {
      leftLabel.setText(name);
    }
    else {
      leftLabel.setText(description);
    }
    return;
  }

  private void setValueField() {
    if (valueField instanceof JTextField) {
      String value = property.getValue();
      ((JTextField) valueField).setText(value);
    }
    else if (valueField instanceof CMBooleanPanel) {
      ((CMBooleanPanel) valueField).setValue(((BooleanCMProperty) property).value);
    }
    return;
  }

  private void setRightLabel() {
    String type = property.getType();
    String min = property.getMin();
    String max = property.getMax();
    String comment = property.getComment();
    StringBuffer labelText = new StringBuffer();
    // A range is shown only for non-string types with at least one bound, and a missing bound
    // appears as "~". For example, min "0" and max "" give "(0,~) ".
    if (!type.equals("PathString") && !type.equals("String") && 
	(!min.equals("") || !max.equals(""))) {
      labelText.append('(');
      if (min.equals("")) {
	labelText.append("~");
      }
      else {
	labelText.append(min);
      }
      labelText.append(',');
      if (max.equals("")) {
	labelText.append("~");
      }
      else {
	labelText.append(max);
      }
      labelText.append(") ");
    }
    if (!comment.equals("")) {
      labelText.append(comment);
    }
    rightLabel.setText(labelText.toString());
    return;
  }

  /**
   * Enables or disables the components in the property
   * panel, <b>if</b> the property can be updated. If the
   * property cannot be updated, all components remain disabled.
   *
   * @param newValue the new enabled/disabled status
   */
  public void setEnabled(boolean newValue) {
    // This only acts on updatable properties, so enabling a panel cannot undo the permanent
    // disabling done in the constructor.
    if ((property.allowUpdate != null) && (property.allowUpdate == true)) {
      leftLabel.setEnabled(newValue);
      valueField.setEnabled(newValue);
      if (choosePathButton != null) {
	choosePathButton.setEnabled(newValue);
      }
      rightLabel.setEnabled(newValue);
    }
    return;
  }

  void dumpContents() {
    System.out.println(new StringBuffer("LEFT LABEL: '").append(leftLabel.getText()).append("'").toString());
    // Only text-field values are printed, so combo box and boolean values do not appear.
    if (valueField instanceof JTextField) {
      System.out.println(new StringBuffer("VALUE FIELD: '").append(((JTextField) valueField).getText()).append("'").toString());
    }
    System.out.println(new StringBuffer("RIGHT LABEL: '").append(rightLabel.getText()).append("'").toString());
    return;
  }

}
