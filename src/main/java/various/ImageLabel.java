/*
 * Displays a BufferedImage in a JLabel whose scroll pane is sized by the viewport size given here
 * rather than by the image. Because it never tracks the viewport's width or height, the label
 * keeps the image's own size and the scroll pane scrolls over it.
 */
package various;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Shows an image in a scroll pane whose visible part is the given viewport size.
 */
public class ImageLabel extends JLabel implements Scrollable {

    private Dimension viewportSize;

    public ImageLabel(BufferedImage image, Dimension viewportSize) {
        super(new ImageIcon(image));
        this.viewportSize = viewportSize;
    }

    public void setImage(BufferedImage image) {
        setIcon(new ImageIcon(image));
    }

    public void setViewportSize(Dimension viewportSize) {
        this.viewportSize = viewportSize;
        // Revalidating makes the enclosing layout ask again for the preferred viewport size, so a
        // new size takes effect.
        revalidate();
    }

    public Dimension getPreferredScrollableViewportSize() {
        return viewportSize;
    }

    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
        return 10;
    }

    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        // A block scroll moves by one whole visible width or height, that is, one page.
        return orientation == SwingConstants.HORIZONTAL ? visible.width : visible.height;
    }

    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
