package various;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * The one printed page of an ImageMaker chart: the chart scaled to fit the imageable area.
 */
public class ImagePrinter implements Printable {

    private ImageMaker imageMaker;

    public ImagePrinter(ImageMaker imageMaker) {
        this.imageMaker = imageMaker;
    }

    public int print(Graphics g, PageFormat format, int pageIndex) {
        if (pageIndex > 0)
            return NO_SUCH_PAGE;
        BufferedImage image = imageMaker.getCurrentImage();
        // writeToGraphics disposes what it gets, so it draws on a copy of the printer's Graphics
        Graphics2D g2 = (Graphics2D)g.create();
        g2.translate(format.getImageableX(), format.getImageableY());
        double scale = Math.min(format.getImageableWidth() / image.getWidth(),
                                format.getImageableHeight() / image.getHeight());
        g2.scale(scale, scale);
        imageMaker.writeToGraphics(g2);
        return PAGE_EXISTS;
    }
}
