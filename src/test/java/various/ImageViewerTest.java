/*
 * Drives the ImageViewer window through its buttons and file chooser on the Swing event thread.
 * The test checks that the saved GIF equals an ImageMaker chart built independently from demo set
 * 2 with numbers shown. Because the save click opens a modal chooser, the test polls for it from
 * the test thread and then flushes the event queue until the file appears. The viewer is closed in
 * a finally block so that a failed assertion still disposes of it.
 */
package various;

import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;
import static various.ImageWindowChecks.assertSameImage;
import static various.ImageWindowChecks.find;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** various.ImageViewer: switch to demo set 2, turn numbers on, save a GIF through the file chooser. */
public class ImageViewerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void switchesDemoSetChangesASettingAndSavesTheChart() throws Exception {
    // The test needs a real display, so it is skipped rather than failed when running headless.
    assumeFalse(GraphicsEnvironment.isHeadless());
    File gif = new File(tmp.getRoot(), "chart.gif");
    SwingUtilities.invokeAndWait(() -> ImageViewer.main(new String[0]));
    ImageViewer viewer = null;
    // main does not return the viewer, so it is found among the displayable frames.
    for (Frame f : Frame.getFrames())
      if (f instanceof ImageViewer && f.isDisplayable())
        viewer = (ImageViewer) f;
    try {
      AbstractButton demo2 = find(viewer, AbstractButton.class, "Demo set 2");
      AbstractButton numbers = find(viewer, AbstractButton.class, "Numbers");
      AbstractButton save = find(viewer, AbstractButton.class, "Save GIF...");
      SwingUtilities.invokeAndWait(() -> {
        demo2.doClick();
        numbers.doClick();
      });
      // invokeLater, because the click opens a modal dialog; invokeAndWait would block until that
      // dialog closed.
      SwingUtilities.invokeLater(save::doClick);
      JFileChooser chooser = null;
      // The test polls for up to 10 s (100 × 100 ms) for a showing window, other than the viewer,
      // that contains a JFileChooser.
      for (int i = 0; i < 100 && chooser == null; i++) {
        Thread.sleep(100);
        for (Window w : Window.getWindows())
          if (w.isShowing() && w != viewer)
            chooser = find(w, JFileChooser.class, null);
      }
      JFileChooser dialog = chooser;
      SwingUtilities.invokeAndWait(() -> {
        dialog.setSelectedFile(gif);
        dialog.approveSelection();
      });
      // the GIF is written on the event thread once the dialog has closed
      for (int i = 0; i < 100 && !gif.exists(); i++) {
        Thread.sleep(100);
        // An empty invokeAndWait waits for every event queued before it.
        SwingUtilities.invokeAndWait(() -> { });
      }
      // One more flush after the file appears, so the write has finished before the file is read.
      SwingUtilities.invokeAndWait(() -> { });

      ImageMaker expected = new ImageMaker();
      // The expected chart uses the same demo data and numbers setting, but none of the viewer's
      // widgets.
      expected.addMatrixData(viewer.getDefaultMatrixData(2));
      expected.setShowNumbers(true);
      BufferedImage chart = expected.getCurrentImage();
      BufferedImage read = ImageIO.read(gif);
      assertSameImage(chart, read);
    } finally {
      // closing ends a standalone viewer's JVM, which here is the test's, so only the disposal is checked
      ImageViewer v = viewer;
      v.setCallSystemExitAfterDisposing(false);
      SwingUtilities.invokeAndWait(() -> v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING)));
      // Disposal alone is checked, since exit after disposing was turned off.
      assertFalse(v.isDisplayable());
    }
  }
}
