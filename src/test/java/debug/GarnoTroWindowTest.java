/*
 * Checks end to end that the properties editor opened by GarnoTroTest validates, edits and saves a
 * classification.TST file. The test writes one parameter of each type, then runs the nested User
 * program in its own process. User starts the program and drives its Swing windows on the event
 * thread, finding labels and buttons by their text. The whole saved file is then compared: only
 * the edited values change, the Float's bounds are written back as 0.0 and 1.0, and the ComboBox
 * marks the new choice with an asterisk.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs debug.GarnoTroTest on a small classification.TST and edits it as a user would (needs a display). */
public class GarnoTroWindowTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void editsAndSavesTheConfiguration() throws Exception {
    // Skipped when no display is available, because the program opens real windows.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    File dir = tmp.getRoot();
    File tst = new File(dir, "classification.TST");
    Files.writeString(tst.toPath(),
        "NAME=numberOfGaussians TYPE=Integer VALUE=4 MIN=1 MAX=64 DESCRIPTION=Gaussians per state\n"
        + "NAME=randomSeed TYPE=Long VALUE=123456789012 DESCRIPTION=Random seed\n"
        + "NAME=learningRate TYPE=Float VALUE=0.05 MIN=0 MAX=1 DESCRIPTION=Learning rate\n"
        + "NAME=varianceFloor TYPE=Double VALUE=1.0E-4 DESCRIPTION=Variance floor\n"
        + "NAME=useDeltas TYPE=Boolean VALUE=true DESCRIPTION=Append deltas\n"
        + "NAME=corpusName TYPE=String VALUE=TIMIT test set DESCRIPTION=Corpus name\n"
        + "NAME=outputDirectory TYPE=PathString VALUE=/tmp/results DESCRIPTION=Output directory\n"
        + "NAME=features TYPE=ComboBox VALUE=MFCC|*PLP|LPC DESCRIPTION=Front end\n");
    // The $ form names the nested class. It runs in a separate process because User ends with
    // System.exit.
    ProgramRunner r = ProgramRunner.run(dir, null, "debug.GarnoTroWindowTest$User");
    assertEquals(r.err, 0, r.exitCode);
    // After the first Save, the field shows 2.5 behind an out-of-bounds marker, and that value is
    // not saved.
    assertTrue(r.out, r.out.contains("rejected: <OUT OF BOUNDS> 2.5"));
    assertTrue(r.out, r.out.contains("Properties editor was closed. Received 'wake up' message."));
    assertEquals("NAME=numberOfGaussians TYPE=Integer VALUE=4 MIN=1 MAX=64 DESCRIPTION=Gaussians per state\n"
        + "NAME=randomSeed TYPE=Long VALUE=123456789012 DESCRIPTION=Random seed\n"
        + "NAME=learningRate TYPE=Float VALUE=0.5 MIN=0.0 MAX=1.0 DESCRIPTION=Learning rate\n"
        + "NAME=varianceFloor TYPE=Double VALUE=1.0E-4 DESCRIPTION=Variance floor\n"
        + "NAME=useDeltas TYPE=Boolean VALUE=false DESCRIPTION=Append deltas\n"
        + "NAME=corpusName TYPE=String VALUE=TIMIT test set DESCRIPTION=Corpus name\n"
        + "NAME=outputDirectory TYPE=PathString VALUE=/tmp/results DESCRIPTION=Output directory\n"
        + "NAME=features TYPE=ComboBox VALUE=MFCC|PLP|*LPC DESCRIPTION=Front end\n",
        Files.readString(tst.toPath()));
    assertEquals(1, dir.list().length); // the .bak copy is gone
  }

  /** Starts GarnoTroTest and works its windows: a bad value, then good ones, Save, Close. */
  public static class User {
    public static void main(String[] args) throws Exception {
      GarnoTroTest.main(args);
      // Pauses give the windows time to appear; frame throws AssertionError if a window is not yet
      // showing.
      Thread.sleep(500);
      EventQueue.invokeAndWait(() -> click(frame("Main Program"), "Edit Properties"));
      Thread.sleep(500);
      // invokeAndWait runs the steps on the event dispatch thread and rethrows a failure wrapped
      // in InvocationTargetException, which makes the process exit nonzero.
      EventQueue.invokeAndWait(() -> {
        Container editor = frame("Properties - classification.TST");
        JTextField rate = (JTextField) fieldAfter(editor, "Learning rate");
        rate.setText("2.5");
        click(editor, "Save");
        // Printed so the test can see how the field was changed after 2.5 was refused.
        System.out.println("rejected: " + rate.getText());
        rate.setText("0.5");
        ((JRadioButton) find(fieldAfter(editor, "Append deltas"), JRadioButton.class).get(1)).doClick();
        ((JComboBox) fieldAfter(editor, "Front end")).setSelectedItem("LPC");
        // This Save stores 0.5, the second radio button of the Append deltas row (false) and LPC
        // together, and then Close shuts the editor.
        click(editor, "Save");
        click(editor, "Close");
      });
      Thread.sleep(500);
      // The exit is explicit because open windows would keep the process running.
      System.exit(0);
    }

    /**
     * Only frames that are showing count, matched by exact title.
     */
    private static Container frame(String title) {
      for (Frame f : Frame.getFrames()) {
        if (f.isShowing() && f.getTitle().equals(title)) {
          return f;
        }
      }
      throw new AssertionError("no window " + title);
    }

    private static void click(Container c, String text) {
      // Clicks the first button, in depth-first order, whose text matches exactly.
      for (Component b : find(c, AbstractButton.class)) {
        if (((AbstractButton) b).getText().equals(text)) {
          ((AbstractButton) b).doClick();
          return;
        }
      }
      throw new AssertionError("no button " + text);
    }

    /** The value field to the right of the label with this text. */
    private static Component fieldAfter(Container c, String label) {
      for (Component l : find(c, JLabel.class)) {
        if (((JLabel) l).getText().equals(label)) {
          // Each label is expected to share a parent with its value field, the field being that
          // parent's second child (index 1).
          return l.getParent().getComponent(1);
        }
      }
      throw new AssertionError("no label " + label);
    }

    /**
     * Depth-first search that includes c itself and returns matches in component order.
     */
    private static List<Component> find(Component c, Class<?> type) {
      List<Component> found = new ArrayList<>();
      if (type.isInstance(c)) {
        found.add(c);
      }
      if (c instanceof Container) {
        for (Component child : ((Container) c).getComponents()) {
          found.addAll(find(child, type));
        }
      }
      return found;
    }
  }
}
