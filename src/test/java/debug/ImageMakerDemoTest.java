/*
 * Starts the chart demo window on the event thread and finds its frame by title. It then types a
 * GIF path into the window's text field and clicks WRITE FILE in one event-thread task. The test
 * checks that the field is cleared and that the written GIF decodes to the same pixels as the
 * image shown in the window's label. The frame is disposed in a finally block, so a failed check
 * does not leave the window open.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static various.ImageWindowChecks.assertSameImage;
import static various.ImageWindowChecks.find;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** debug.ImageMakerTest: the window shows the chart; a typed name and WRITE FILE write it as a GIF. */
public class ImageMakerDemoTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheShownChartUnderTheTypedName() throws Exception {
    // A window cannot be opened without a display, so in headless runs the test is skipped rather
    // than failed.
    assumeFalse(GraphicsEnvironment.isHeadless());
    File gif = new File(tmp.getRoot(), "bubbles.gif");
    // invokeAndWait blocks until main has run on the event thread; the frame search below relies
    // on main having built its window by then.
    SwingUtilities.invokeAndWait(() -> ImageMakerTest.main(new String[0]));
    Frame frame = null;
    // Frame.getFrames also returns disposed frames, so both displayability and the exact title are
    // checked; if several match, the last one wins.
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && f.getTitle().equals("Image Maker Demo"))
        frame = f;
    try {
      JTextField field = find(frame, JTextField.class, null);
      JButton button = find(frame, JButton.class, "WRITE FILE");
      // Typing and clicking in the same event-thread task means the click sees the typed name;
      // doClick fires the button's listeners synchronously, so they have run when invokeAndWait
      // returns.
      SwingUtilities.invokeAndWait(() -> {
        field.setText(gif.getPath());
        button.doClick();
      });
      assertEquals("", field.getText());
      // The image compared is the one in the label's icon, that is, what the window actually
      // shows, cast to BufferedImage.
      BufferedImage shown = (BufferedImage) ((ImageIcon) find(frame, JLabel.class, null).getIcon()).getImage();
      BufferedImage read = ImageIO.read(gif);
      assertSameImage(shown, read);
    } finally {
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }
}
