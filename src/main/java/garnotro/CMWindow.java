/*
 * Shows one editing panel per visible property of a ConfigurationManipulator and acts on them
 * through four buttons. Apply, Save and Save As all first commit every panel through applyAll and
 * go no further if any value is rejected; only then do they write through the manipulator and tell
 * its listener, passing false. Close, whether from the button or the title bar, disposes the
 * window without committing and passes true. The status label at the bottom reports the outcome of
 * the last action.
 */
package garnotro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A window editing the visible properties of a
 * <code>ConfigurationManipulator</code>, one <code>CMPropertyPanel</code>
 * per property. "Apply" commits the values shown into the properties,
 * "Save" also writes them into the current file, "Save As..." into another
 * file, "Close" closes the window without committing. The listener is told
 * after each of these.
 */
public class CMWindow extends JFrame {

  private ConfigurationManipulator manipulator;
  private CMPropertyPanel[] panels;
  /**
   * Starts as a single space rather than empty so the label keeps its text height before the first
   * message.
   */
  private JLabel statusLabel = new JLabel(" ");

  public CMWindow(ConfigurationManipulator manipulator) {
    super("Properties - " + manipulator.getFileName());
    this.manipulator = manipulator;
    // Closing from the title bar is routed through close(), so the listener is told exactly as for
    // the Close button.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          close();
        }
      } );

    // A null result is treated as no visible properties, which gives a window with buttons but no
    // panels.
    CMProperty[] visible = CMUtilities.getVisiblePropertiesFrom(manipulator.getProperties());
    if (visible == null) {
      visible = new CMProperty[0];
    }
    JPanel propertiesPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(2, 0, 2, 0);
    // Panels are kept in the same order as the visible properties; applyAll walks this array.
    panels = new CMPropertyPanel[visible.length];
    for (int i = 0; i < visible.length; i++) {
      panels[i] = new CMPropertyPanel(visible[i]);
      c.gridy = i;
      propertiesPanel.add(panels[i], c);
    }

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    addButton(buttons, "Apply", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          apply();
        }
      } );
    addButton(buttons, "Save", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          save();
        }
      } );
    addButton(buttons, "Save As...", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveAs();
        }
      } );
    addButton(buttons, "Close", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          close();
        }
      } );
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(statusLabel, BorderLayout.WEST);
    bottom.add(buttons, BorderLayout.EAST);

    getContentPane().add(new JScrollPane(propertiesPanel), BorderLayout.CENTER);
    getContentPane().add(bottom, BorderLayout.SOUTH);
    pack();
    // Taller windows are cut to 600 pixels and the pane scrolls; the extra 20 pixels of width
    // leave room for its vertical scroll bar.
    Dimension size = getSize();
    if (size.height > 600) {
      setSize(size.width + 20, 600);
    }
    setVisible(true);
  }

  private static void addButton(JPanel buttons, String text, ActionListener action) {
    JButton button = new JButton(text);
    button.addActionListener(action);
    buttons.add(button);
  }

  /** Commits every panel; false if a value was rejected (it is then shown in red). */
  private boolean applyAll() {
    boolean allAccepted = true;
    // The loop does not stop at the first rejection, so every panel is committed and every
    // rejected one is marked.
    for (int i = 0; i < panels.length; i++) {
      if (!panels[i].applyCurrentValue()) {
        allAccepted = false;
      }
    }
    if (!allAccepted) {
      statusLabel.setText("Rejected values are marked in red.");
    }
    return allAccepted;
  }

  private void apply() {
    if (applyAll()) {
      statusLabel.setText("Applied.");
      manipulator.getListener().updateConfiguration(false);
    }
  }

  private void save() {
    if (applyAll()) {
      manipulator.save();
      statusLabel.setText("Saved " + manipulator.getFileName());
      manipulator.getListener().updateConfiguration(false);
    }
  }

  private void saveAs() {
    // Values are committed before the file chooser opens, so rejected values stop Save As before
    // any dialog appears.
    if (!applyAll()) {
      return;
    }
    File current = new File(manipulator.getFileName()).getAbsoluteFile();
    JFileChooser fileChooser = new JFileChooser(current.getParentFile());
    if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    String newFileName = fileChooser.getSelectedFile().getPath();
    // If saveAs returns false, nothing was written, so the title, status and listener are left
    // unchanged.
    if (manipulator.saveAs(newFileName)) {
      setTitle("Properties - " + newFileName);
      statusLabel.setText("Saved " + newFileName);
      manipulator.getListener().updateFileNameAfterUserSavedAs(newFileName);
      manipulator.getListener().updateConfiguration(false);
    }
  }

  /**
   * Values typed since the last Apply are dropped here, since no panel is committed.
   */
  private void close() {
    dispose();
    manipulator.getListener().updateConfiguration(true);
  }
}
