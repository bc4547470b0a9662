/*
 * Presses the CHANGE button of a CMPropertyPanel built on a PathStringCMProperty and inspects the
 * modal JFileChooser it opens, so a real display is needed. openChooser schedules the click on the
 * event thread and polls the open windows from the test thread until the dialog's chooser appears.
 * The test then approves or cancels on the event thread, and applyCurrentValue, run on that thread
 * too, leaves either the chosen path or the old value in the property.
 */
package garnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.gui.FileAndDirectoryGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file dialogs a path property's CHANGE button opens (needs a display). */
public class CMPropertyPanelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changeButtonOpensTheRightChooser() throws Exception {
    // Headless runs skip the test through Assume instead of failing, since no dialog can be shown
    // there.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    File dir = tmp.getRoot();
    File tst = tmp.newFile("small.tst");

    // files with an extension, starting in the property's directory: the chosen file becomes the value
    PathStringCMProperty files = property("/old/path");
    files.initialDirectory = dir.getPath();
    files.fileExtension = "TST";
    files.descriptionOfFiles = "test sets";
    CMPropertyPanel panel = new CMPropertyPanel(files);
    JFileChooser chooser = openChooser(panel);
    assertEquals("*.TST - test sets", chooser.getFileFilter().getDescription());
    // Both sides are made canonical so that links or another spelling of the temporary directory
    // don't make the same directory compare unequal.
    assertEquals(dir.getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
    // The filter accepts small.tst although the extension was given as TST, and it rejects
    // small.txt.
    assertTrue(chooser.getFileFilter().accept(tst));
    assertFalse(chooser.getFileFilter().accept(tmp.newFile("small.txt")));
    EventQueue.invokeAndWait(() -> {
      chooser.setSelectedFile(tst);
      chooser.approveSelection();
    });
    // An assertion that fails inside invokeAndWait comes back as an InvocationTargetException,
    // which still fails the test.
    EventQueue.invokeAndWait(() -> assertTrue(panel.applyCurrentValue()));
    assertEquals(tst.getPath(), files.value);

    // directories only, starting in the default directory: cancelling keeps the value
    PathStringCMProperty directories = property("/old/dir");
    directories.odirectoriesOnly = true;
    CMPropertyPanel dirPanel = new CMPropertyPanel(directories);
    JFileChooser dirChooser = openChooser(dirPanel);
    assertEquals(JFileChooser.DIRECTORIES_ONLY, dirChooser.getFileSelectionMode());
    assertEquals("Choose directory", dirChooser.getDialogTitle());
    // With no initialDirectory set, the chooser starts in FileAndDirectoryGUI.m_defaultDirectory.
    assertEquals(new File(FileAndDirectoryGUI.m_defaultDirectory).getCanonicalFile(),
        dirChooser.getCurrentDirectory().getCanonicalFile());
    EventQueue.invokeAndWait(dirChooser::cancelSelection);
    EventQueue.invokeAndWait(() -> assertTrue(dirPanel.applyCurrentValue()));
    assertEquals("/old/dir", directories.value);
  }

  private static PathStringCMProperty property(String value) {
    PathStringCMProperty property = new PathStringCMProperty("path");
    CMUtilities.setCMPropertyBooleanFields(property, true, true, false, false, true);
    property.value = value;
    return property;
  }

  /** Presses CHANGE and returns the chooser of the modal dialog it shows. */
  private static JFileChooser openChooser(CMPropertyPanel panel) throws Exception {
    // invokeLater is used, not invokeAndWait: the click shows a modal dialog and doesn't return
    // until that dialog is closed, so waiting for it from the test thread would block before the
    // chooser could be found.
    EventQueue.invokeLater(() -> {
      for (Component c : panel.getComponents()) {
        if (c instanceof JButton) {
          ((JButton) c).doClick();
        }
      }
    });
    // Polls up to 100 times, 100 ms apart (about 10 s), before giving up. Only showing dialogs
    // count, so the closed dialog from an earlier call isn't picked up again.
    for (int i = 0; i < 100; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          JFileChooser chooser = find((Container) w);
          if (chooser != null) {
            return chooser;
          }
        }
      }
    }
    throw new AssertionError("no file chooser shown");
  }

  /**
   * Searches the component tree depth first and returns the first JFileChooser it meets, or null
   * when there is none.
   */
  private static JFileChooser find(Container c) {
    for (Component child : c.getComponents()) {
      if (child instanceof JFileChooser) {
        return (JFileChooser) child;
      }
      if (child instanceof Container && find((Container) child) != null) {
        return find((Container) child);
      }
    }
    return null;
  }
}
