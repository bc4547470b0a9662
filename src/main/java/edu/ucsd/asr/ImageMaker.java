package edu.ucsd.asr;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import various.GifEncoder;

/**
 * This class is used to generate an image to graphically indicate the
 * error matrix. The image produced by this class is a .gif file.
 */
public class ImageMaker {

  /* The default height and width for one cell in the output image. */
  public static final int PREFERRED_CELL_DIMENSION = 40;

  /* The default width for the thick division lines. */
  public static final int PREFERRED_BORDER_WIDTH = 1;

  /* The default width for the circle lines. */
  public static final int PREFERRED_CIRCLE_WIDTH = 1;

  /* The label for the error percentage column in the recognized label
  array. */
  public static final String ERROR_LABEL = "Error";

  /* The label for the proportion column in the recognized label array. */
  public static final String PROPORTION_LABEL = "Proportion";

  /* The maximum number of error matrices that can be graphed. */
  public static final int MAX_DATA_SETS = 5;

  /* Scale factor from the cell width to the maximum circle radius. */
  public static final float CELLS_PER_MAX_CIRCLE = 1.0f;

  /* Whether or not the color of the cells in the grid should
  correspond to the percent error for that cell. The higher the
  percentage, the darker the color. This has not been implemented, so
  this variable should always be false. */
  public static final boolean DEFAULT_SHOW_ERROR_PERCENTAGES = false;

  /* Whether or not the color of the cells in the grid should
  correspond to the proportion for that cell. The higher the
  percentage, the darker the color. This has not been implemented, so
  this variable should always be false. */
  public static final boolean DEFAULT_SHOW_PROPORTIONS = false;


  /* ---------------------------------------------------------------
     Color scheme
     --------------------------------------------------------------- */
  /* The background color for the entire image. */
  public static final Color BG_COLOR = new Color(220, 220, 220);

  /* The background color for the label cells. */
  public static final Color LABEL_BG_COLOR = Color.lightGray;

  /* The background color for the value cells. */
  public static final Color VALUE_BG_COLOR = new Color(235, 235, 235);

  /* The color for the border. */
  public static final Color BORDER_COLOR = Color.black;

  /* The color for the label text. */
  public static final Color TEXT_LABEL_COLOR = Color.darkGray;

  /* A list of unique colors for each data set. */
  public static final Color[] DATA_SET_COLORS = {
    Color.blue, Color.red, Color.orange, Color.green, Color.cyan
  };
  /* ---------------------------------------------------------------
     End color scheme
     --------------------------------------------------------------- */

  /* Indicates that the relative sizes of the circles should be
     scaled according to the maximum allowable value in the entire
     error matrix. */
  public static final int SCALE_BY_ENTIRE_MATRIX = 2;

  /* Indicates that the relative sizes of the circles should be
     scaled according to the maximum allowable value in the
     corresponding row of recognized segments. */
  public static final int SCALE_BY_LINE = 1;


  /* The list of labels for the labels of each row (expected
  segments). */
  private String[] expectedLabels;

  /* The list of labels for each column (recognized segments). */
  private String[] recognizedLabels;

  /* Indicates whether to scale by line or entire matrix. */
  private int scaleMode;

  /* Whether or not to show the error percentages in the grid . This
  will add another column to the grid. The color of the cells in the
  grid should correspond to the percentage. The higher the
  percentage, the darker the color. Currently this option is not
  available. */
  private boolean showErrorPercentages;

  /* Whether or not to show the proportion measurements in the
  grid. This will add another column to the grid. The color of the
  cells in the grid should correspond to the proportion. The higher
  the proportion, the darker the color. Currently this option is not
  available. */
  private boolean showProportions;

  /* The object used to generate the image. */
  private BufferedImage image;

  /* The number of data sets that will be graphed. */
  private int numDataSets;

  /* The multidimensional array holding the values for each data
     set. */
  private int[][][] dataSets;


  /* ---------------------------------------------------------------
     Variables used to indicate dimensions
     --------------------------------------------------------------- */
  /* The font being used for the text labels. */
  private Font textFont;

  private int maxValue;
  private int minValue;
  private int minError;
  private int maxError;
  private int cellWidth;
  private int cellHeight;
  private int borderWidth;
  private int circleWidth;
  private int leftWidth;
  private int topHeight;
  private int imageWidth;
  private int imageHeight;
  private int gridWidth;
  private int gridHeight;
  private int fontHeight;
  private int minRadius;
  private int maxRadius;

  /**
   * Creates a new ImageMaker object capable of generating gif images
   * with the specified expected and recognized labels.
   *
   * @param expectedLabels the labels of the expected segments (rows).
   * If null, an empty list is used.
   *
   *
   * @param recognizedLabels the labels for the recognized segments
   * (columns). If null, an empty list is used.
   */
  public ImageMaker(String[] expectedLabels,
                    String[] recognizedLabels) {
    this(expectedLabels, recognizedLabels, false, false);
  }



  /**
   * Creates a new ImageMaker object capable of generating gif images
   * with the specified expected and recognized labels.
   *
   * @param expectedLabels the labels of the expected segments (rows).
   * If null, an empty list is used.
   *
   *
   * @param recognizedLabels the labels for the recognized segments
   * (columns). If null, an empty list is used.
   *
   *
   * @param showErrorPercentages currently unsupported. Indicates whether
   * or not to show the error percentages in the grid . This will add
   * another column to the grid. The color of the cells in the grid
   * should correspond to the percentage. The higher the percentage,
   * the darker the color. Currently this option is not available.
   *
   *
   * @param showProportions currently unsupported. Indicates whether or
   * not to show the proportion measurements in the grid. This will add
   * another column to the grid. The color of the cells in the grid
   * should correspond to the proportion. The higher the proportion,
   * the darker the color. Currently this option is not available.
   */
  public ImageMaker(String[] expectedLabels,
                    String[] recognizedLabels,
                    boolean showErrorPercentages,
                    boolean showProportions) {
    this(expectedLabels, recognizedLabels, showErrorPercentages, showProportions, SCALE_BY_ENTIRE_MATRIX);
  }


  /**
   * Creates a new ImageMaker object capable of generating gif images
   * with the specified expected and recognized labels.
   *
   * @param expectedLabels the labels of the expected segments (rows).
   * If null, an empty list is used.
   *
   *
   * @param recognizedLabels the labels for the recognized segments
   * (columns). If null, an empty list is used.
   *
   *
   * @param showErrorPercentages currently unsupported. Indicates whether
   * or not to show the error percentages in the grid . This will add
   * another column to the grid. The color of the cells in the grid
   * should correspond to the percentage. The higher the percentage,
   * the darker the color. Currently this option is not available.
   *
   *
   * @param showProportions currently unsupported. Indicates whether or
   * not to show the proportion measurements in the grid. This will add
   * another column to the grid. The color of the cells in the grid
   * should correspond to the proportion. The higher the proportion,
   * the darker the color. Currently this option is not available.
   *
   * @param scaleMode indicates whether the circles should be scaled
   * relative to the maximum value in a row of recognized segments or
   * relative to the maximum value in the entire error matrix. This value
   * should be either <code>ImageMaker.SCALE_BY_LINE</code> or <code>
   * ImageMaker.SCALE_BY_ENTIRE_MATRIX</code>.
   */
  public ImageMaker(String[] expectedLabels,
                    String[] recognizedLabels,
                    boolean showErrorPercentages,
                    boolean showProportions,
                    int scaleMode) {

    /* The labels cannot be null. */
    if(expectedLabels == null) {
      // Null label lists become empty arrays so the length-based sizing and loops need no null
      // checks.
      expectedLabels = new String[0];
    }
    if(recognizedLabels == null) {
      recognizedLabels = new String[0];
    }
    this.expectedLabels = expectedLabels;
    this.recognizedLabels = recognizedLabels;


    this.showErrorPercentages = showErrorPercentages;
    this.showProportions = showProportions;

    // Any value other than SCALE_BY_LINE or SCALE_BY_ENTIRE_MATRIX falls back to
    // SCALE_BY_ENTIRE_MATRIX.
    switch(scaleMode) {
      case SCALE_BY_LINE:
        this.scaleMode = scaleMode;
        break;
      case SCALE_BY_ENTIRE_MATRIX:
        this.scaleMode = scaleMode;
        break;
      default:
        this.scaleMode = SCALE_BY_ENTIRE_MATRIX;
    }

    this.showErrorPercentages = false;
    this.showProportions = false;

    numDataSets = 0;
    dataSets = new int[MAX_DATA_SETS][][];

    // calculateDimensions sets imageWidth and imageHeight, so it has to run before the
    // BufferedImage is created. The image is then drawn once, so getCurrentImage returns an empty
    // labelled grid even before any addValues call.
    calculateDimensions();
    image = new BufferedImage(imageWidth, imageHeight,
                              BufferedImage.TYPE_3BYTE_BGR);
    writeBufferedImage();

    // These extremes let the first value seen replace both bounds. No circle is drawn before the
    // first addValues call, and that call runs setMinAndMaxSizes first.
    maxValue = Integer.MIN_VALUE;
    minValue = Integer.MAX_VALUE;
  }


  /**
   * Retrieves the current image being used. The returned image may or
   * may not have been drawn to yet.
   *
   * @return a buffered image object holding the current image being
   * used. The proper dimensions are always set.
   */
  public BufferedImage getCurrentImage() {
    // addValues redraws into this same object, so a caller holding it sees later drawing.
    return image;
  }


  /**
   * Draws the grid, the labels and the data circles onto the buffered
   * image.
   */
  private void writeBufferedImage() {

    // Each call repaints the whole image from scratch, starting with the full background fill
    // below. A redraw replaces the previous one instead of layering on top of it.
    Graphics2D g2 = (Graphics2D)image.getGraphics();
    BasicStroke borderStroke = new BasicStroke(borderWidth);
    BasicStroke circleStroke = new BasicStroke(circleWidth);

    g2.setColor(BG_COLOR);
    g2.fillRect(0, 0, imageWidth, imageHeight);

    /* Draw the background and horizontal and vertical lines for the
       label headings and background. */
    g2.setColor(LABEL_BG_COLOR);
    g2.fillRect(0, 0, leftWidth, topHeight);
    // The left header column and the top header row get the label colour, and the data area gets
    // the value colour. The maxRadius margin keeps BG_COLOR.
    g2.fillRect(0, topHeight, leftWidth, gridHeight-topHeight);
    g2.fillRect(leftWidth, 0, gridWidth-leftWidth, topHeight);
    g2.setColor(VALUE_BG_COLOR);
    g2.fillRect(leftWidth, topHeight, gridWidth-leftWidth, gridHeight-topHeight);

    if(showErrorPercentages && showProportions) {

      g2.fillRect(imageWidth-2*cellWidth, 0, 2*cellWidth, imageHeight-maxRadius);
      g2.setColor(LABEL_BG_COLOR);
      g2.fillRect(imageWidth-2*cellWidth, 0, 2*cellWidth, topHeight);

      g2.setColor(BORDER_COLOR);
      g2.setStroke(borderStroke);
      g2.drawRect(imageWidth-2*cellWidth, 0, cellWidth, imageHeight-maxRadius);
      g2.drawRect(imageWidth-cellWidth, 0, cellWidth, imageHeight-maxRadius);

      for(int i = 0 ; i < expectedLabels.length ; i++) {
        int y = topHeight + i*cellHeight;
        g2.drawLine(gridWidth + maxRadius, y, imageWidth, y);
      }

      int labelX = leftWidth + (recognizedLabels.length+1)*cellWidth + maxRadius - cellWidth/4;
      int labelY = topHeight - cellHeight/4;

      /* label the error column */
      g2.setFont(textFont);
      // Rotate, draw, then rotate back by the same angle about the same point, so the transform is
      // unchanged afterwards.
      g2.rotate(-(Math.PI)/2, labelX, labelY);
      g2.drawString(ERROR_LABEL, labelX, labelY);
      g2.rotate((Math.PI)/2, labelX, labelY);

      labelX += cellWidth;
      g2.rotate(-(Math.PI)/2, labelX, labelY);
      g2.drawString(PROPORTION_LABEL, labelX, labelY);
      g2.rotate((Math.PI)/2, labelX, labelY);

    } else if(showErrorPercentages) {

      g2.fillRect(imageWidth-cellWidth, 0, cellWidth, imageHeight-maxRadius);
      g2.setColor(LABEL_BG_COLOR);
      g2.fillRect(imageWidth-cellWidth, 0, 2*cellWidth, topHeight);

      g2.setColor(BORDER_COLOR);
      g2.setStroke(borderStroke);
      g2.drawRect(imageWidth-cellWidth, 0, cellWidth, imageHeight-maxRadius);

      for(int i = 0 ; i < expectedLabels.length ; i++) {
        int y = topHeight + i*cellHeight;
        g2.drawLine(gridWidth + maxRadius, y, imageWidth, y);
      }

    } else if(showProportions) {

      g2.fillRect(imageWidth-cellWidth, 0, cellWidth, imageHeight-maxRadius);
      g2.setColor(LABEL_BG_COLOR);
      g2.fillRect(imageWidth-cellWidth, 0, 2*cellWidth, topHeight);

      g2.setColor(BORDER_COLOR);
      g2.setStroke(borderStroke);
      g2.drawRect(imageWidth-cellWidth, 0, cellWidth, imageHeight-maxRadius);

      for(int i = 0 ; i < expectedLabels.length ; i++) {
        int y = topHeight + i*cellHeight;
        g2.drawLine(gridWidth + maxRadius, y, imageWidth, y);
      }
    }

    /* Now draw the horizontal and vertical lines. */
    g2.setColor(BORDER_COLOR);
    g2.setStroke(borderStroke);
    int numLines = 0;
    int lineLength = leftWidth + recognizedLabels.length*cellWidth;
    // This draws expectedLabels.length + 1 lines, from the top of the first row to the bottom of
    // the last. The break keeps lines out of the bottom margin. With no labels, only the header's
    // bottom line is drawn.
    for(int y = topHeight ; y < imageHeight ; y += cellHeight) {
      g2.drawLine(0, y, lineLength, y);
      numLines++;
      if(numLines == expectedLabels.length + 1) {
        break;
      }
    }

    numLines = 0;
    lineLength = topHeight + expectedLabels.length*cellHeight;
    // This draws recognizedLabels.length + 1 vertical lines, from the left edge of the first
    // column to the right edge of the last.
    for(int x = leftWidth ; x < imageWidth ; x += cellWidth) {
      g2.drawLine(x, 0, x, lineLength);
      numLines++;
      if(numLines == recognizedLabels.length + 1) {
        break;
      }
    }

    /* Now draw the text labels. */
    g2.setFont(textFont);
    // Row labels start 6 pixels from the left edge when the border is 1 pixel wide.
    int leftPadding = borderWidth + 5;

    /* First draw the row (horizontal) labels. */
    for(int i = 0 ; i < expectedLabels.length ; i++) {
      g2.drawString
        (expectedLabels[i], leftPadding,
         topHeight + (i + 1)*cellHeight - cellHeight/4);
    }

    /* Now draw the column (vertical) labels. Since they're vertical
       labels, they must be rotated.*/
    for(int i = 0 ; i < recognizedLabels.length ; i++) {
      int labelX = leftWidth + (i + 1)*cellWidth - cellWidth/4;
      int labelY = topHeight - maxRadius + cellHeight/4;
      // The string is drawn rotated about its own start point, so its baseline runs upward and the
      // glyphs sit to the left of labelX. labelX is a quarter cell in from the column's right
      // edge, 30 pixels into a 40-pixel cell. The opposite rotation afterwards restores the
      // transform so later drawing is not rotated.
      g2.rotate(-(Math.PI)/2, labelX, labelY);
      g2.drawString(recognizedLabels[i], labelX, labelY);
      g2.rotate((Math.PI)/2, labelX, labelY);
    }

    /* Time to draw the value circles. */
    g2.setStroke(circleStroke);

    // The normalizer is built from the current bounds on every redraw. Its result is used directly
    // as the circle radius, between minRadius and maxRadius.
    LinearNormalizer valueNormalizer =
      new LinearNormalizer
      (minValue, maxValue, minRadius, maxRadius);

    /* With SCALE_BY_LINE each row (expected label) has its own bounds,
       over all data sets. */
    int[] lineMinValues = new int[expectedLabels.length];
    int[] lineMaxValues = new int[expectedLabels.length];
    Arrays.fill(lineMinValues, Integer.MAX_VALUE);
    Arrays.fill(lineMaxValues, Integer.MIN_VALUE);
    if(scaleMode == SCALE_BY_LINE) {
      for(int set = 0 ; set < numDataSets ; set++) {
        for(int x = 0 ; x < dataSets[set].length ; x++) {
          for(int y = 0 ; y < dataSets[set][x].length ; y++) {
            lineMinValues[y] = Math.min(lineMinValues[y], dataSets[set][x][y]);
            lineMaxValues[y] = Math.max(lineMaxValues[y], dataSets[set][x][y]);
          }
        }
      }
    }

    /* For each data set and then each row, find the normalized radius
       and then draw the cell. */
    for(int set = 0 ; set < numDataSets ; set++) {
      // addValues never lets numDataSets exceed MAX_DATA_SETS, and there are exactly that many
      // colours, so this index stays in range.
      g2.setColor(DATA_SET_COLORS[set]);
      int[][] currentSet = dataSets[set];

      // Values are indexed [x][y]: x is the recognized column and y the expected row. Each circle
      // is centred in its cell, e.g. column 2 has its centre at leftWidth + 80 + 20.
      for(int x = 0 ; x < currentSet.length ; x++) {
        int[] column = currentSet[x];
        int desiredX = leftWidth + x*cellWidth + cellWidth/2;

        for(int y = 0 ; y < column.length ; y++) {
          int radius = (scaleMode == SCALE_BY_LINE ?
                        new LinearNormalizer(lineMinValues[y], lineMaxValues[y], minRadius, maxRadius) :
                        valueNormalizer).normalize(column[y]);
          int desiredY = topHeight + y*cellHeight + cellHeight/2;
          // drawOval takes the top-left corner of the bounding box, so the centre is shifted by
          // the radius on both axes.
          int actualX = desiredX - radius;
          int actualY = desiredY - radius;

          g2.drawOval(actualX,
                      actualY,
                      2*radius,
                      2*radius);
        }
      }
    }

    if(showErrorPercentages) {
      drawErrorCircles(g2);
    }
    if(showProportions) {
      drawProportionCircles(g2);
    }


    /* Now draw the border lines. */
    g2.setColor(BORDER_COLOR);
    g2.setStroke(borderStroke);
    g2.drawRect(0, 0, leftWidth, topHeight);
    g2.drawRect(0, 0, gridWidth, gridHeight);
    // The rectangle is offset by half the stroke width so the outer border stays inside the image.
    // With a width of 1, it covers the last pixel row and column.
    g2.drawRect(borderWidth/2, borderWidth/2,
                imageWidth - borderWidth, imageHeight - borderWidth);

    g2.dispose();
  }


  private void drawErrorCircles(Graphics2D g2) {

    /* Not yet implemented. */
    int minError = Integer.MAX_VALUE;
    int maxError = Integer.MIN_VALUE;
  }


  private void drawProportionCircles(Graphics2D g2) {
    /* Not yet implemented. */
  }


  /**
   * Sets the dimensions for the various features of the image (cell
   * dimensions, fonts, etc.).
   */
  private void calculateDimensions() {

    cellHeight = PREFERRED_CELL_DIMENSION;
    cellWidth = PREFERRED_CELL_DIMENSION;
    minRadius = 0;
    // The largest radius equals a full cell width: 40 * 1.0 = 40. A circle can then be 80 pixels
    // across and spill into neighbouring cells. That is why maxRadius is added as a margin to the
    // right and bottom of the grid.
    maxRadius = Math.round(cellWidth*CELLS_PER_MAX_CIRCLE);

    // The font size is half the cell height, 20 points with 40-pixel cells.
    fontHeight = cellHeight/2;
    textFont = new Font("SansSerif", Font.PLAIN, fontHeight);
    borderWidth = PREFERRED_BORDER_WIDTH;
    circleWidth = PREFERRED_CIRCLE_WIDTH;

    leftWidth = calculateExpectedWidth(expectedLabels);
    // Column labels are drawn rotated a quarter turn, so the width of their text becomes the
    // height of the top header row.
    topHeight = calculateRecognizedWidth(recognizedLabels);

    gridWidth = recognizedLabels.length * cellWidth + leftWidth;
    // For example, 3 recognized labels and a leftWidth of 100 give gridWidth = 3*40 + 100 = 220
    // and imageWidth = 220 + 40 = 260.
    imageWidth = gridWidth + maxRadius;
    gridHeight = expectedLabels.length * cellHeight + topHeight;
    imageHeight = gridHeight + maxRadius;

    if(showErrorPercentages) {
      imageWidth += cellWidth;
    }

    if(showProportions) {
      imageWidth += cellWidth;
    }
  }



  /**
   * Calculates the preferred width of the heading cells to the left of
   * the rows (horizontal labels).
   *
   * @param labels a list of the labels whose width is desired.
   *
   * @return an integer indicating the preferred width of the leftmost
   * header column for the labels.
   */
  private int calculateExpectedWidth(String[] labels) {
    return calculatePreferredWidth(labels);
  }



  /**
   * Calculates the preferred width of the heading cells to the top of
   * the columns (vertical labels), including the labels of any extra
   * columns.
   *
   * @param labels a list of the labels whose width is desired.
   *
   * @return an integer indicating the preferred height of the top
   * header row for the labels.
   */
  private int calculateRecognizedWidth(String[] labels) {

    // The extra column headings are measured too, so the header row is tall enough for rotated
    // "Error" and "Proportion".
    if(showErrorPercentages && showProportions) {
      String[] newLabels = new String[labels.length + 2];
      for(int i = 0 ; i < labels.length ; i++) {
        newLabels[i] = labels[i];
      }
      newLabels[newLabels.length - 2] = ERROR_LABEL;
      newLabels[newLabels.length - 1] = PROPORTION_LABEL;
      return calculatePreferredWidth(newLabels);
    } else if(showErrorPercentages) {
      String[] newLabels = new String[labels.length + 1];
      for(int i = 0 ; i < labels.length ; i++) {
        newLabels[i] = labels[i];
      }
      newLabels[newLabels.length - 1] = ERROR_LABEL;
      return calculatePreferredWidth(newLabels);
    } else if(showProportions) {
      String[] newLabels = new String[labels.length + 1];
      for(int i = 0 ; i < labels.length ; i++) {
        newLabels[i] = labels[i];
      }
      newLabels[newLabels.length - 1] = PROPORTION_LABEL;
      return calculatePreferredWidth(newLabels);
    }

    return calculatePreferredWidth(labels);
  }




  /**
   * Calculates the preferred width of the heading cells.
   *
   * @param labels a list of the labels whose width is desired.
   *
   * @return an integer indicating the preferred width of the heading
   * cells for these labels.
   */
  private int calculatePreferredWidth(String[] labels) {

    /* The temporary buffered image is never used. It is just to get a
       graphics2D object to get font metrics. */
    BufferedImage image = new BufferedImage
      (1, 1, BufferedImage.TYPE_3BYTE_BGR);

    // Each header is at least maxRadius plus a quarter cell wide: 40 + 10 = 50. A label whose text
    // is 30 pixels wide gives 80. Null labels are skipped, and an empty list yields the padding
    // alone.
    int padding = maxRadius + cellWidth/4;
    int maxWidth = padding;
    // This graphics context exists only to obtain font metrics and is disposed before returning.
    Graphics2D g2 = (Graphics2D)image.getGraphics();
    FontMetrics metrics = g2.getFontMetrics(textFont);

    for(int i = 0 ; i < labels.length ; i++) {

      if(labels[i] == null) {
        continue;
      }
      int width = padding + metrics.stringWidth(labels[i]);
      if(width > maxWidth) {
        maxWidth = width;
      }
    }
    g2.dispose();
    return maxWidth;
  }


  /**
   * Ensures that a matrix passed in to <code>addValues</code> is of the
   * proper dimensions.
   *
   * @return <code>true</code> if the values matrix is fit for
   * processing and <code>false</code> otherwise.
   */
  private boolean correctValuesSize(int[][] values) {

    if(values == null) {
      return false;
    }

    if(values.length != recognizedLabels.length) {
      return false;
    }

    if(values.length > 0 && values[0].length != expectedLabels.length) {
      return false;
    }
    return true;
  }


  /**
   * Adds and draws another error matrix to the existing image. The
   * value <code>values[x][y]</code> belongs to the recognized label
   * <code>x</code> and the expected label <code>y</code>. The maximum
   * number of error matrices which may be drawn to the same image is
   * limited to the value of <code>MAX_DATA_SETS</code>.
   *
   * @param values a two-dimensional array of values for this error
   * matrix dataset. This matrix must be of the same width as specified
   * by the length of <code>recognizedLabels</code> and of the same
   * height as specified by the length of <code>expectedLabels</code>.
   *
   * @param label a label for this specific set of data. Currently
   * unsupported.
   */
  public void addValues(int[][] values,
                        String label) {

    // Calls past the limit print a message and leave the image unchanged.
    if(numDataSets >= MAX_DATA_SETS) {
      System.err.println("Maximum number of data sets reached.");
      return;
    }

    if(!correctValuesSize(values)) {
      System.err.println("Values passed in to 'addValues' are not of the " +
                         "correct dimension.");
      return;
    }

    // The caller's array is stored, not copied, so later changes to it appear at the next redraw.
    dataSets[numDataSets] = values;
    numDataSets++;
    // The bounds must be widened before the redraw, because with SCALE_BY_ENTIRE_MATRIX every
    // circle of every set is scaled against the same minimum and maximum. Adding a set can
    // therefore shrink or grow the circles of sets added earlier.
    setMinAndMaxSizes();
    writeBufferedImage();
  }

  /**
   * Updates the minimum and maximum values over all data sets added so
   * far. These bound the radii of the circles to be drawn.
   */
  private void setMinAndMaxSizes() {

    // All stored sets are rescanned, but the bounds are never reset, so they only ever widen.
    for(int set = 0 ; set < numDataSets ; set++) {
      int[][] currentSet = dataSets[set];

      for(int x = 0 ; x < currentSet.length ; x++) {
        int[] column = currentSet[x];

        for(int y = 0 ; y < column.length ; y++) {
          int value = column[y];

          if(value < minValue) {
            minValue = value;
          }
          if(value > maxValue) {
            maxValue = value;
          }
        }
      }
    }
  }


  /**
   * Writes the image to a .gif file. An existing file is not
   * overwritten.
   *
   * @param fileName the name of the file to which the gif image should
   * be written.
   *
   * @return <code>true</code> if the image is successfully written to
   * the file and <code>false</code> otherwise.
   */
  public boolean writeGifFile(String fileName) {
    return writeGifFile(fileName, false);
  }


  /**
   * Writes the image to a .gif file.
   *
   * @param fileName the name of the file to which the gif image should
   * be written.
   *
   * @param overWrite when set to <code>true</code> forces a gif file
   * to be written even if another file exists with the same name. If
   * set to <code>false</code>, does not write the gif file if one
   * already exists with the same name.
   *
   * @return <code>true</code> if the image is successfully written to
   * the file and <code>false</code> otherwise.
   */
  public boolean writeGifFile(String fileName,
                              boolean overWrite) {

    File file = new File(fileName);
    if(file.exists()) {
      if(!overWrite) {
        System.err.println("'" + fileName +
                           "' already exists. Will not overwrite.");
        return false;
      } else {
        // When overwriting, the existing file is deleted first. If that fails, nothing is written
        // and false is returned.
        if(!file.delete()) {
          System.err.println("Unable to delete '" + fileName + "'.");
          return false;
        }
      }
    }

    FileOutputStream output = null;
    // If this fails after an overwrite, the deleted file stays removed.
    try {
      output = new FileOutputStream(file);
    } catch(Exception e) {
      System.err.println("Unable to create output stream for '" +
                         fileName + "'.");
      return false;
    }

    GifEncoder encoder = null;
    try {
      encoder = new GifEncoder(image, output);
    } catch(IOException e) {
      System.err.println("Unable to create gif encoder for '" +
                         fileName + "'.");
      try { output.close(); } catch(IOException ce) { }
      file.delete();
      return false;
    }
    try {
      encoder.encode();
    } catch(IOException e) {
      System.err.println("Unable to encode gif for '" +
                         fileName + "'.");
      try { output.close(); } catch(IOException ce) { }
      file.delete();
      return false;
    }

    try {
      output.close();
    } catch(IOException e) {
      /* Ignore exception here; the image has already been encoded. */
    }
    return true;
  }

}
