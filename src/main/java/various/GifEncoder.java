package various;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream in GIF format, with the JDK's image I/O (which builds the 256-colour
 * palette itself).
 */
public class GifEncoder {

    private BufferedImage image;
    private OutputStream output;

    public GifEncoder(BufferedImage image, OutputStream output) throws IOException {
        if (image == null || output == null)
            throw new IOException("No image or no output stream to encode to.");
        this.image = image;
        this.output = output;
    }

    public void encode() throws IOException {
        if (!ImageIO.write(image, "gif", output))
            throw new IOException("No GIF writer available.");
        output.flush();
    }
}
