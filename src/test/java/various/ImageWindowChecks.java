package various;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;

/** What the image-window tests share: finding a component, comparing a written image. */
public class ImageWindowChecks {

  /** The first component of the type (and, for buttons, with the text) under container. */
  public static <T> T find(Container container, Class<T> type, String text) {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
        return type.cast(c);
      if (c instanceof Container) {
        T found = find((Container) c, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** Same size and the same colour at every pixel. */
  public static void assertSameImage(BufferedImage expected, BufferedImage read) {
    assertEquals(expected.getWidth(), read.getWidth());
    assertEquals(expected.getHeight(), read.getHeight());
    for (int y = 0; y < read.getHeight(); y++)
      for (int x = 0; x < read.getWidth(); x++)
        assertEquals(expected.getRGB(x, y), read.getRGB(x, y));
  }
}
