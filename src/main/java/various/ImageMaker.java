/*
 * Renders one or more integer count matrices into a BufferedImage. Each matrix is indexed
 * [recognized column][expected row], and the image shows a labelled grid with a circle per cell
 * whose radius is scaled from the cell's share of the counts. Optional error and proportion grids
 * sit to the right and below the main grid, and an optional legend sits at the bottom. The image
 * can also be printed or written as a GIF. The constructor and every setter that alters layout
 * call resetImage, which runs calculateDimensions, allocates a new image of the computed size and
 * repaints it through writeBufferedImage and writeToGraphics. Color and pen-width changes only
 * repaint the existing image. Data sets are held by reference in fixed slots of size
 * MAX_DATA_SETS, and numDataSets marks the filled prefix.
 */
package various;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Keeps all layout, color and data state in mutable fields. The calculated fields are only
 * meaningful after calculateDimensions has run, which resetImage ensures at construction and after
 * every layout change, so drawing code can rely on them matching the current flags and labels.
 */
public class ImageMaker {

//********************************************************************
//  Constants
//********************************************************************

    public static final int DEFAULT_PIXELS_PER_CELL = 32;
    public static final int DEFAULT_BORDER_PEN_WIDTH = 1;
    public static final int DEFAULT_CIRCLE_PEN_WIDTH = 1;
    public static final boolean DEFAULT_SHOW_CIRCLES = true;
    public static final boolean DEFAULT_SHOW_NUMBERS = false;
    public static final boolean DEFAULT_SHOW_EXPECTED_ERRORS = true;
    public static final boolean DEFAULT_SHOW_EXPECTED_PROPORTIONS = true;
    public static final boolean DEFAULT_SHOW_RECOGNIZED_ERRORS = false;
    public static final boolean DEFAULT_SHOW_RECOGNIZED_PROPORTIONS = false;
    public static final boolean DEFAULT_SHOW_LEGEND = true;
    public static final boolean DEFAULT_ROW_NORMALIZATION = false;
    public static final boolean DEFAULT_LOG_NORMALIZATION = false;
    public static final String DEFAULT_ERROR_LABEL = "Error";
    public static final String DEFAULT_PROPORTION_LABEL = "Freq.";
    /**
     * Sizes the dataSets and dataSetLabels slot arrays. DEFAULT_DATA_SET_COLORS holds the same
     * number of colors (five), so every slot index also has a color.
     */
    public static final int MAX_DATA_SETS = 5;
    /**
     * maxRadius is cellWidth times this factor, so the default of 1 gives a largest radius equal
     * to a full cell width, for example 32 pixels for 32-pixel cells, letting big circles spill
     * into neighbouring cells.
     */
    public static final float DEFAULT_CELLS_PER_MAX_RADIUS = 1;

    public static final Color DEFAULT_BG_COLOR = new Color(220, 220, 220);
    public static final Color DEFAULT_LABEL_BG_COLOR = Color.lightGray;
    public static final Color DEFAULT_VALUE_BG_COLOR = 
                                  new Color(235, 235, 235);
    public static final Color DEFAULT_BORDER_COLOR = Color.black;
    public static final Color DEFAULT_LABEL_TEXT_COLOR = Color.black;
    public static final Color DEFAULT_LEGEND_TEXT_COLOR = Color.black;
    public static final Color[] DEFAULT_DATA_SET_COLORS = { Color.blue,
        Color.red, Color.orange, Color.green, Color.cyan };

    public static final int SCALE_BY_LINE = 1;
    public static final int SCALE_BY_ENTIRE_MATRIX = 2;

//********************************************************************
//  Dealing with labels
//********************************************************************
    // the labels for the expected values
    private String[] expectedLabels;

    // the labels for the recognized values
    private String[] recognizedLabels;

//********************************************************************
//  Display parameters
//********************************************************************

    // size of each cell in the grid
    private int pixelsPerCell;

    // number of cells, on average, the max radius should be
    private float cellsPerMaxRadius;

    // width of the pen used to draw the table
    private int borderPenWidth;

    // width of the pen used to draw the circles
    private int circlePenWidth;

    // should we display circles for the data?
    private boolean showCircles;

    // should we display the numbers from a single matrix in the grid?
    private boolean showNumbers;

    // should we display the errors for each expected value
    private boolean showExpectedErrors;

    // should we display the proportion of recognized label per 
    // expected object?
    private boolean showExpectedProportions;

    // should we display the errors for each recognized label
    private boolean showRecognizedErrors;

    // should we display the proportion of recognized label per 
    // expected object?
    private boolean showRecognizedProportions;

    // should we display the legend for the data sets?
    private boolean showLegend;

    // the color of the background
    private Color bgColor;

    // the color of the background of the labels (i.e. the area above the
    // row labels and to the left of the column labels)
    private Color labelBGColor;

    // the color of the background of the non-labels cells
    private Color valueBGColor;

    // the color of the lines of the table
    private Color borderColor;

    // the color of the text in the labels
    private Color labelTextColor;

    // the color of the text in the legend
    private Color legendTextColor;

    // the color to use for each set of data
    private Color[] dataSetColors;

    // should the values in each row be normalized?
    private boolean rowNormalization;

    // should the values be normalized using a logarithmic equation?
    private boolean logNormalization;

//********************************************************************
//  Image 
//********************************************************************

    // the resulting image of the chart
    private BufferedImage image;

//********************************************************************
//  Data Sets
//********************************************************************
    
    // the number of data sets
    private int numDataSets;

    // the data sets
    private int[][][] dataSets;

    // the labels of the data sets
    private String[] dataSetLabels;

//********************************************************************
//  Calculated Fields
//********************************************************************

    // the font to use for the text
    private Font textFont;

    // size of each cell in the grid
    private int cellWidth;
    /**
     * Both are always set to pixelsPerCell, so cells are square.
     */
    private int cellHeight;

    // size of the label sections in the table
    private int leftWidth;
    /**
     * topHeight is measured from the widest column label, because column labels are drawn rotated
     * upright, so their string width becomes vertical extent.
     */
    private int topHeight;

    // size of each rect in the legend
    private int legendRectWidth;
    private int legendRectHeight;

    // padding between the legend rect and the next legend rect
    private int legendPadding;

    // dimensions of the image
    private int imageWidth;
    /**
     * imageHeight is the grid plus radius padding, plus the legend strip and any recognized error
     * or proportion rows, each added in calculateDimensions.
     */
    private int imageHeight;

    // dimensions of the grid of values
    private int gridWidth;
    /**
     * gridWidth and gridHeight cover the label bands plus the value cells, but not the radius
     * padding or side grids, which are laid out relative to them.
     */
    private int gridHeight;

    // height of the font used
    private int fontHeight;

    // min/max radii values for the rings
    private int minRadius;
    /**
     * maxRadius is clamped so it is never below minRadius (2), even when cellsPerMaxRadius is
     * zero.
     */
    private int maxRadius;

    // size of the padding on the right of the table for the possible
    // biggest circle
    private int radiusPadding;

    // minimum separation between distinct sections of the table
    private int minSeparator;

//********************************************************************
//  Constructors
//********************************************************************

    public ImageMaker() {
        // The full constructor turns these nulls into empty label arrays, so a default chart
        // starts with a grid of zero cells until data is added.
        this(null, null);
    }

    public ImageMaker(String[] expectedLabels, String[] recognizedLabels) {
        // Falls back to the default pixel size and legend setting while letting the caller choose
        // whether the expected-side Error and Freq columns appear.
        this(expectedLabels, recognizedLabels, DEFAULT_SHOW_EXPECTED_ERRORS,
             DEFAULT_SHOW_EXPECTED_PROPORTIONS);
    }

    public ImageMaker(String[] expectedLabels, String[] recognizedLabels,
                      boolean showExpectedErrors,
                      boolean showExpectedProportions)
    {
        this(expectedLabels, recognizedLabels, showExpectedErrors, 
             showExpectedProportions, DEFAULT_PIXELS_PER_CELL, DEFAULT_SHOW_LEGEND);
    }

    /**
     * Every other constructor ends here. All fields that calculateDimensions and writeToGraphics
     * read must be assigned before the final resetImage call.
     */
    public ImageMaker(String[] expectedLabels, String[] recognizedLabels,
                      boolean showExpectedErrors,
                      boolean showExpectedProportions,
                      int pixelsPerCell, boolean showLegend)
    {
        // Null label arrays become empty arrays so the layout and drawing loops can take their
        // length without null checks.
        if (expectedLabels == null)
            expectedLabels = new String[0];
        if (recognizedLabels == null)
            recognizedLabels = new String[0];

        this.expectedLabels = expectedLabels;
        this.recognizedLabels = recognizedLabels;

        showCircles = DEFAULT_SHOW_CIRCLES;
        showNumbers = DEFAULT_SHOW_NUMBERS;
        this.showExpectedErrors = showExpectedErrors; 
        this.showExpectedProportions = showExpectedProportions;

        bgColor = DEFAULT_BG_COLOR;
        labelBGColor = DEFAULT_LABEL_BG_COLOR;
        valueBGColor = DEFAULT_VALUE_BG_COLOR;
        borderColor = DEFAULT_BORDER_COLOR;
        labelTextColor = DEFAULT_LABEL_TEXT_COLOR;
        legendTextColor = DEFAULT_LEGEND_TEXT_COLOR;
        // Copies the default colors into a per-instance array, so changeDataSetColor edits this
        // chart's colors and never the shared static constant.
        dataSetColors = new Color[DEFAULT_DATA_SET_COLORS.length];
        for (int i=0; i < dataSetColors.length; i++)
            dataSetColors[i] = DEFAULT_DATA_SET_COLORS[i];

        showRecognizedErrors = DEFAULT_SHOW_RECOGNIZED_ERRORS; 
        showRecognizedProportions = 
            DEFAULT_SHOW_RECOGNIZED_PROPORTIONS;

        rowNormalization = DEFAULT_ROW_NORMALIZATION;
        logNormalization = DEFAULT_LOG_NORMALIZATION;

        borderPenWidth = DEFAULT_BORDER_PEN_WIDTH;
        circlePenWidth = DEFAULT_CIRCLE_PEN_WIDTH;
        this.pixelsPerCell = pixelsPerCell;
        cellsPerMaxRadius = DEFAULT_CELLS_PER_MAX_RADIUS;
        this.showLegend = showLegend;

        numDataSets = 0;
        // Slots are preallocated to the maximum. numDataSets tells how many leading slots hold
        // live data.
        dataSets = new int[MAX_DATA_SETS][][];
        dataSetLabels = new String[MAX_DATA_SETS];

        // Runs last because it computes every calculated dimension from the fields set above, then
        // allocates and paints the image, so getCurrentImage is usable right after construction.
        resetImage();
    }

//********************************************************************
//  Altering parameters after construction
//********************************************************************

    public boolean setShowCircles(boolean showCircles) {
        // Returns true only when the flag actually changes. An unchanged value skips the full
        // relayout and repaint.
        if (this.showCircles != showCircles) {
            this.showCircles = showCircles;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setShowNumbers(boolean showNumbers) {
        if (this.showNumbers != showNumbers) {
            this.showNumbers = showNumbers;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setRowNormalization(boolean rowNormalization) {
        // Row normalization only changes circle radii, yet the change still goes through
        // resetImage, which reallocates the image at the same size.
        if (this.rowNormalization != rowNormalization) {
            this.rowNormalization = rowNormalization;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setLogNormalization(boolean logNormalization) {
        if (this.logNormalization != logNormalization) {
            this.logNormalization = logNormalization;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setShowExpectedErrors(boolean showExpectedErrors) {
        // Turning Error columns on or off changes both imageWidth and topHeight, because the
        // rotated Error header is included in the top label measurement, so a full relayout is
        // needed.
        if (this.showExpectedErrors != showExpectedErrors) {
            this.showExpectedErrors = showExpectedErrors;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setShowExpectedProportions(
                                        boolean showExpectedProportions) 
    {
        // Like the Error column, the Freq column adds a cell of width and a header label that can
        // raise topHeight.
        if (this.showExpectedProportions != showExpectedProportions) {
            this.showExpectedProportions = showExpectedProportions;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setShowRecognizedErrors(boolean showRecognizedErrors) {
        // The recognized Error row adds height below the grid, and its "Error" label is included
        // in the left label width, so leftWidth can grow.
        if (this.showRecognizedErrors != showRecognizedErrors) {
            this.showRecognizedErrors = showRecognizedErrors;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setShowRecognizedProportions(
                                  boolean showRecognizedProportions) 
    {
        // The Freq row adds a cell of height below the grid and may widen the left label column
        // through calculateExpectedWidth.
        if (this.showRecognizedProportions != showRecognizedProportions)
        {
            this.showRecognizedProportions = showRecognizedProportions;
            resetImage();
            return true;
        }
        return false;
    }

    public boolean setShowLegend(boolean showLegend) {
        // The legend adds one strip per data set to imageHeight and may widen the image for long
        // data set labels.
        if (this.showLegend != showLegend) {
            this.showLegend = showLegend;
            resetImage();
            return true;
        }
        return false;
    }

//********************************************************************
//  Printing
//********************************************************************

    public void printData() {
        // Printing happens only if the page dialog yields a different PageFormat object. Per the
        // comment below, a cancelled dialog hands back the one passed in.
        boolean doPrint = false;
        PrinterJob job = PrinterJob.getPrinterJob();
        Book book = new Book();
        PageFormat format = new PageFormat();

        // Landscape is preset, so the dialog opens with that orientation selected.
        format.setOrientation(PageFormat.LANDSCAPE);
        // Keeps the original reference so the identity comparison below can tell a confirmed
        // dialog from a cancelled one.
        PageFormat oldFormat = format;

        // show the user a page dialog box; only print if a new
        // PageFormat was chosen (the dialog returns the original one
        // when cancelled)
        format = job.pageDialog(format);
        if (format != oldFormat)
            doPrint = true;

        // The Book holds a single page drawn by an ImagePrinter given this maker. The pageable is
        // assigned even when the dialog was cancelled, but print is only called when doPrint is
        // set.
        book.append(new ImagePrinter(this), format);
        job.setPageable(book);

        if (doPrint) {
            try {
                job.print();
            } catch (PrinterException pe) {
                // A printing failure is only reported on standard error, and the method returns
                // normally.
                System.err.println("Error trying to print data.");
            }
        }

        format = null;
        job = null;
        System.gc();
    }

//********************************************************************
//  Getters/Setters
//********************************************************************

    public String[] getDataSetLabels() {
        // Returns the internal array of length MAX_DATA_SETS itself. Entries past numDataSets may
        // be null or hold labels left from data sets cleared by resetData or a reset add, which
        // only zero the count.
        return dataSetLabels;
    }

    public boolean getShowCircles() {
        return showCircles;
    }

    public boolean getShowNumbers() {
        return showNumbers;
    }

    public boolean getShowExpectedErrors() {
        return showExpectedErrors;
    }

    public boolean getShowExpectedProportions() {
        return showExpectedProportions;
    }

    public boolean getShowRecognizedErrors() {
        return showRecognizedErrors;
    }

    public boolean getShowRecognizedProportions() {
        return showRecognizedProportions;
    }

    public boolean getRowNormalization() {
        return rowNormalization;
    }

    public boolean getLogNormalization() {
        return logNormalization;
    }

    public boolean getShowLegend() {
        return showLegend;
    }

    public boolean setPixelsPerCell(int pixelsPerCell) {
        // Zero and negative sizes are rejected with false, the same value returned when the size
        // is unchanged, so false does not distinguish the two cases.
        if (pixelsPerCell <= 0)
            return false;
        if (this.pixelsPerCell != pixelsPerCell) {
            this.pixelsPerCell = pixelsPerCell;
            resetImage();
            return true;
        }
        return false;
    }

    public int getPixelsPerCell() {
        return pixelsPerCell;
    }

    public int getNumDataSets() {
        return numDataSets;
    }

    public boolean setCellsPerMaxRadius(float cellsPerMaxRadius) {
        // Negative factors are rejected. Zero is accepted: maxRadius then rounds to 0 and is
        // clamped to minRadius, giving 2-pixel circles everywhere.
        if (cellsPerMaxRadius < 0)
            return false;
        if (this.cellsPerMaxRadius != cellsPerMaxRadius) {
            this.cellsPerMaxRadius = cellsPerMaxRadius;
            resetImage();
            return true;
        }
        return false;
    }

    public float getCellsPerMaxRadius() {
        return cellsPerMaxRadius;
    }

    public void setBorderPenWidth(int borderPenWidth) {
        // No dimension depends on the pen widths, so the existing image is repainted in place
        // rather than reallocated.
        this.borderPenWidth = borderPenWidth;
        writeBufferedImage();
    }

    public int getBorderPenWidth() {
        return borderPenWidth;
    }

    public void setCirclePenWidth(int circlePenWidth) {
        // Only affects the stroke of circles in the main grid and side grids, so a repaint
        // suffices.
        this.circlePenWidth = circlePenWidth;
        writeBufferedImage();
    }

    public int getCirclePenWidth() {
        return circlePenWidth;
    }

    public Color getBGColor() {
        return bgColor;
    }

    public Color getLabelBGColor() {
        return labelBGColor;
    }

    public Color getValueBGColor() {
        return valueBGColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color getLabelTextColor() {
        return labelTextColor;
    }

    public Color getLegendTextColor() {
        return legendTextColor;
    }

    public void changeBGColor(Color bgColor) {
        // Color changes repaint the current image without recomputing layout.
        this.bgColor = bgColor;
        writeBufferedImage();
    }

    public void changeLabelBGColor(Color labelBGColor) {
        this.labelBGColor = labelBGColor;
        writeBufferedImage();
    }

    public void changeValueBGColor(Color valueBGColor) {
        this.valueBGColor = valueBGColor;
        writeBufferedImage();
    }

    public void changeBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        writeBufferedImage();
    }

    public void changeLabelTextColor(Color labelTextColor) {
        this.labelTextColor = labelTextColor;
        writeBufferedImage();
    }

    public void changeLegendTextColor(Color legendTextColor) {
        this.legendTextColor = legendTextColor;
        writeBufferedImage();
    }

    public void changeDataSetColor(Color dataSetColor, int index) {
        // An out-of-range index is ignored without notice, but the image is still repainted.
        if (index >= 0 && index < MAX_DATA_SETS)
            dataSetColors[index] = dataSetColor;
        writeBufferedImage();
    }

    public Color getDataSetColor(int index) {
        // Returns null for an index outside 0 to MAX_DATA_SETS - 1. Slots at or past numDataSets
        // still return their configured color.
        if (index >= 0 && index < MAX_DATA_SETS)
            return dataSetColors[index];
        return null;
    }

    /*
     * creates a new MatrixData object from the first data set currently 
     * on the Chart.
     */
    public MatrixData getCurrentMatrixData() {
        // Returns null when no data is loaded. Otherwise only slot 0 and the chart's current
        // labels are wrapped, and the other data sets are not included.
        if (numDataSets == 0)
            return null;
        MatrixData data = new MatrixData(dataSetLabels[0],
                                        expectedLabels, recognizedLabels,
                                        dataSets[0]);
        return data;
    }

    public void addMatrixData(MatrixData matrixData, boolean reset) {
        // reset only zeroes the count. The stored arrays stay in their slots until overwritten by
        // the new additions.
        if (reset)
            numDataSets = 0;

        addMatrixData(matrixData);
    }
        
    /*
     * adds the given matrixData as another data set shown by the Chart;
     * if it is the first data set, its labels become the chart's labels
     */
    public void addMatrixData(MatrixData matrixData) {
        // Only the first data set supplies the labels. Later ones must match those label counts,
        // or addValues rejects them through correctValuesSize.
        if (numDataSets == 0) {
            expectedLabels = matrixData.expectedLabels;
            recognizedLabels = matrixData.recognizedLabels;
        }
        // When all slots are full, nothing is added and, unlike a direct addValues call, no
        // message is printed.
        if (numDataSets >= 0 && numDataSets < MAX_DATA_SETS)
            addValues(matrixData.values, matrixData.mainLabel);
        // Relays out with the possibly new labels. If the first data set's values were rejected,
        // the chart still shows that set's labels with an empty grid.
        resetImage();
    }

    public void restoreDefaults() {
        // restoreDefaultColors does not repaint, so the single resetImage at the end covers both
        // the color reset and the layout fields reset here.
        restoreDefaultColors();
        pixelsPerCell = DEFAULT_PIXELS_PER_CELL;
        cellsPerMaxRadius = DEFAULT_CELLS_PER_MAX_RADIUS;
        showCircles = DEFAULT_SHOW_CIRCLES;
        showNumbers = DEFAULT_SHOW_NUMBERS;
        showExpectedErrors = DEFAULT_SHOW_EXPECTED_ERRORS;
        showExpectedProportions = DEFAULT_SHOW_EXPECTED_PROPORTIONS;
        showRecognizedErrors = DEFAULT_SHOW_RECOGNIZED_ERRORS;
        showRecognizedProportions = 
            DEFAULT_SHOW_RECOGNIZED_PROPORTIONS;
        showLegend = DEFAULT_SHOW_LEGEND;
        rowNormalization = DEFAULT_ROW_NORMALIZATION;
        logNormalization = DEFAULT_LOG_NORMALIZATION;

        resetImage();
    }

    /**
     * Also resets both pen widths. Called on its own, it leaves the current image showing the old
     * colors until something else calls resetImage or a repainting setter.
     */
    public void restoreDefaultColors() {
        bgColor = DEFAULT_BG_COLOR;
        labelBGColor = DEFAULT_LABEL_BG_COLOR;
        valueBGColor = DEFAULT_VALUE_BG_COLOR;
        borderColor = DEFAULT_BORDER_COLOR;
        labelTextColor = DEFAULT_LABEL_TEXT_COLOR;
        legendTextColor = DEFAULT_LEGEND_TEXT_COLOR;

        borderPenWidth = DEFAULT_BORDER_PEN_WIDTH;
        circlePenWidth = DEFAULT_CIRCLE_PEN_WIDTH;

        for (int i=0; i < dataSetColors.length; i++)
            dataSetColors[i] = DEFAULT_DATA_SET_COLORS[i];
    }

//********************************************************************
//  Others
//********************************************************************
    /*
     * removes all data sets from the chart
     */
    void resetData() {
        // Only the count is cleared. The arrays and labels stay in their slots but are ignored by
        // all drawing and sizing code, which loops to numDataSets.
        numDataSets = 0;
        resetImage();
    }

    private void resetImage() {
        // Dimensions must come first because the new image is sized from imageWidth and
        // imageHeight.
        calculateDimensions();
        // A new image is allocated each time because its size can change. TYPE_INT_RGB has no
        // alpha, and writeToGraphics paints every pixel with the background first.
        image = new BufferedImage(imageWidth, imageHeight,
                                  BufferedImage.TYPE_INT_RGB);
        writeBufferedImage();
    }

    private void calculateDimensions() {
        // calculate the dimensions of each cell
        cellWidth = cellHeight = pixelsPerCell;

        // calculate the minimum and maximum radii that will be used to
        // show the circles for each cell
        minRadius = 2;
        // With the defaults, 32 times 1 rounds to 32. That gives minSeparator max(32, 10) = 32 and
        // radiusPadding 32 - 16 = 16, so the largest circle centered in an edge cell reaches 16
        // pixels past the grid.
        maxRadius = Math.round(cellWidth * cellsPerMaxRadius);
        if (maxRadius < minRadius)
            maxRadius = minRadius;

        // make the minimum separator large enough so that circles won't
        // overlap the grid region if there is an additional grid added 
        // when errors are shown
        minSeparator = Math.max(maxRadius, 10);

        // the padding on the right of the table will be large enough to 
        // assure that the biggest radius will stay within the bounds of 
        // the image
        radiusPadding = maxRadius - cellWidth/2;
        if (radiusPadding < 0)
            radiusPadding = 0;

        // the font height is half the size of a cell
        fontHeight = cellHeight/2;
        // fontHeight is used as the point size, for example 16 for 32-pixel cells. textFont must
        // be set before the label widths are measured below, because calculatePreferredWidth
        // measures with it.
        textFont = new Font("SansSerif", Font.PLAIN, fontHeight);

        // determine the size of each rectangle in the legend
        legendPadding = cellHeight/4;
        // For 32-pixel cells, each legend swatch is 48 by 16 pixels, with 8 pixels of padding.
        legendRectWidth = cellWidth + cellWidth/2;
        legendRectHeight = cellHeight/2;

        // the height and width of the area used for the row and column 
        // labels
        leftWidth = calculateExpectedWidth(expectedLabels);
        topHeight = calculateRecognizedWidth(recognizedLabels);

        // the total width and height of the grid (includes labels)
        gridWidth = recognizedLabels.length * cellWidth +
            leftWidth;
        // Radius padding is added on the right and bottom so edge circles stay inside the image.
        // The 5 extra pixels below are added only when that padding is nonzero.
        imageWidth = gridWidth + radiusPadding;

        gridHeight = expectedLabels.length * cellHeight +
            topHeight;
        imageHeight = gridHeight + radiusPadding;

        // if there will be a radius padding, add a little bit of extra
        // space to the right and bottom as well
        if (radiusPadding > 0) {
            imageWidth += 5;
            imageHeight += 5;
        } 

        // The side grids start minSeparator to the right of gridWidth. For example, both shown
        // with 32-pixel cells adds 32 + 32 + 32 = 96 pixels.
        if (showExpectedErrors || showExpectedProportions)
            imageWidth += minSeparator;
        if (showExpectedErrors)
            imageWidth += cellWidth;
        if (showExpectedProportions)
            imageWidth += cellWidth;

        // calculate the space needed for the legend
        if (showLegend) {
            // Each data set takes a swatch height plus padding, plus a quarter-cell margin. Two
            // sets with 32-pixel cells add 2 × (16 + 8) + 8 = 56 pixels. drawLegend subtracts the
            // same amount from the final imageHeight, so the legend always occupies the bottom
            // strip whatever order the heights are added in.
            imageHeight += numDataSets * (legendRectHeight +
                    legendPadding) + cellHeight/4;

            // Must run after leftWidth is known, because getRequiredWidthForLegend starts from it.
            // The image only widens, never shrinks, for the legend.
            imageWidth = Math.max(imageWidth, getRequiredWidthForLegend());
        }

        // add to the widths and heights of the grid the space needed 
        // for the error and proportions grids
        if (showRecognizedErrors || showRecognizedProportions)
            imageHeight += minSeparator;
        // The recognized rows start minSeparator below gridHeight, matching
        // drawRecognizedBackground and the recognized drawing methods.
        if (showRecognizedErrors)
            imageHeight += cellHeight;
        if (showRecognizedProportions)
            imageHeight += cellHeight;
    }

    private int calculateExpectedWidth(String[] labels) {
        // drawRecognizedBackground writes "Error" and "Freq." in the left label column, so they
        // are appended to the row labels before measuring. Copying into a new array leaves the
        // caller's label array unchanged.
        if (showRecognizedErrors) {
            String[] newLabels = new String[labels.length+1];
            for (int i=0; i < labels.length; i++)
                newLabels[i] = labels[i];
            newLabels[labels.length] = DEFAULT_ERROR_LABEL;
            labels = newLabels;
        }
        if (showRecognizedProportions) {
            String[] newLabels = new String[labels.length+1];
            for (int i=0; i < labels.length; i++)
                newLabels[i] = labels[i];
            newLabels[labels.length] = DEFAULT_PROPORTION_LABEL;
            labels = newLabels;
        }

        return calculatePreferredWidth(labels);
    }

    private int calculateRecognizedWidth(String[] labels) {
        // The three branches give the same result as appending "Error" then "Freq." as needed.
        // These headers are drawn rotated in the top band, so they count toward topHeight.
        if (showExpectedErrors && showExpectedProportions) {
            String[] newLabels = new String[labels.length+2];
            for (int i=0; i < labels.length; i++)
                newLabels[i] = labels[i];
            newLabels[newLabels.length-2] = DEFAULT_ERROR_LABEL;
            newLabels[newLabels.length-1] = DEFAULT_PROPORTION_LABEL;
            return calculatePreferredWidth(newLabels);
        } else if (showExpectedErrors) {
            String[] newLabels = new String[labels.length+1];
            for (int i=0; i < labels.length; i++)
                newLabels[i] = labels[i];
            newLabels[newLabels.length-1] = DEFAULT_ERROR_LABEL;
            return calculatePreferredWidth(newLabels);
        } else if (showExpectedProportions) {
            String[] newLabels = new String[labels.length+1];
            for (int i=0; i < labels.length; i++)
                newLabels[i] = labels[i];
            newLabels[newLabels.length-1] = DEFAULT_PROPORTION_LABEL;
            return calculatePreferredWidth(newLabels);
        }
        return calculatePreferredWidth(labels);
    }

    /**
     * A 1x1 scratch image supplies a Graphics2D only to obtain FontMetrics for textFont. The
     * result is at least the padding (maxRadius + cellWidth/4) even for empty or all-null label
     * arrays. With maxRadius 32 and 32-pixel cells, the padding is 40, so a 60-pixel label gives
     * 100.
     */
    private int calculatePreferredWidth(String[] labels) {
        BufferedImage image = new BufferedImage(1, 1, 
                                BufferedImage.TYPE_INT_RGB);
        int padding = maxRadius + cellWidth/4;
        int maxWidth = padding;
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        FontMetrics metrics = g2.getFontMetrics(textFont);

        for (int i=0; i < labels.length; i++) {
            // Null labels are skipped here, but writeToGraphics still passes every expected and
            // recognized label to drawString.
            if (labels[i] == null)
                continue;
            int width = padding + metrics.stringWidth(labels[i]);
            if (width > maxWidth)
                maxWidth = width;
        }

        g2.dispose();
        return maxWidth;
    }

    private int calculateWidth(int num) {
        // Measures the decimal text of the number in textFont.
        return calculateWidth(String.valueOf(num));
    }

    /**
     * Returns the pixel width of the string in textFont. Callers center text in a cell as cellLeft
     * + (cellWidth - width)/2, so a 20-pixel string in a 32-pixel cell starts 6 pixels in.
     */
    private int calculateWidth(String string) {
        BufferedImage image = new BufferedImage(1, 1, 
                                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        FontMetrics metrics = g2.getFontMetrics(textFont);

        int width = metrics.stringWidth(string);
        g2.dispose();
        return width;
    }

    /*
     * returns the current image being shown by the chart.  This image 
     * should not be changed
     */
    public BufferedImage getCurrentImage() {
        // Returns the live image. Repaints from color or pen changes draw into this same object,
        // while layout changes replace it with a new one.
        return image;
    }

    /*
     * rewrites the bufferedImage.  Should be used after changing the 
     * parameters of this image maker
     */
    private void writeBufferedImage() {
        // A fresh Graphics is obtained on each call because writeToGraphics disposes the one it is
        // given.
        writeToGraphics(image.getGraphics());
    }

    /**
     * Draws the Error and Freq columns to the right of the grid at x = gridWidth + minSeparator,
     * spanning the top band and all expected rows. When both are shown, Error is the left column
     * and Freq the right, matching the circle positions in drawExpectedErrors and
     * drawExpectedProportions.
     */
    private void drawExpectedBackground(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        BasicStroke borderStroke = new BasicStroke(
                                      (float)borderPenWidth);
        g2.setColor(valueBGColor);
        if (showExpectedErrors && showExpectedProportions) {
            g2.fillRect(gridWidth+minSeparator, 0, 2*cellWidth, 
                    topHeight+cellHeight*expectedLabels.length);
            g2.setColor(labelBGColor);
            g2.fillRect(gridWidth+minSeparator, 0, 2*cellWidth, 
                    topHeight);
            g2.setColor(borderColor);
            g2.setStroke(borderStroke);
            g2.drawRect(gridWidth+minSeparator, 0, cellWidth, 
                    topHeight+cellHeight*expectedLabels.length);
            g2.drawRect(gridWidth+minSeparator+cellWidth, 0, cellWidth, 
                    topHeight+cellHeight*expectedLabels.length);
            for (int i=0; i < expectedLabels.length; i++) {
                int y = topHeight+i*cellHeight;
                g2.drawLine(gridWidth+minSeparator, y,
                            gridWidth+minSeparator+2*cellWidth, y);
            }
            // Like the column labels in writeToGraphics, each header is rotated a quarter turn
            // counter-clockwise about its start point, so it reads upward from three quarters
            // across the column. It starts radiusPadding + 5 above topHeight, which leaves room
            // for first-row circles that overflow the grid top by up to radiusPadding.
            int labelX = gridWidth+minSeparator+cellWidth-cellWidth/4;
            int labelY = topHeight-radiusPadding-5;
            g2.setFont(textFont);
            g2.setColor(labelTextColor);
            g2.rotate(-Math.PI/2, labelX, labelY);
            g2.drawString(DEFAULT_ERROR_LABEL, labelX, labelY);
            // Rotating back by the opposite angle about the same point undoes the transform, so
            // later drawing on this Graphics2D is not rotated.
            g2.rotate(Math.PI/2, labelX, labelY);
            labelX += cellWidth;
            g2.rotate(-Math.PI/2, labelX, labelY);
            g2.drawString(DEFAULT_PROPORTION_LABEL, labelX, labelY);
            g2.rotate(Math.PI/2, labelX, labelY);
        } else if (showExpectedErrors) {
            g2.fillRect(gridWidth+minSeparator, 0, cellWidth, 
                    topHeight+cellHeight*expectedLabels.length);
            g2.setColor(labelBGColor);
            g2.fillRect(gridWidth+minSeparator, 0, cellWidth, 
                    topHeight);
            g2.setColor(borderColor);
            g2.setStroke(borderStroke);
            g2.drawRect(gridWidth+minSeparator, 0, cellWidth, 
                    topHeight+cellHeight*expectedLabels.length);
            for (int i=0; i < expectedLabels.length; i++) {
                int y = topHeight+i*cellHeight;
                g2.drawLine(gridWidth+minSeparator, y,
                            gridWidth+minSeparator+cellWidth, y);
            }
            int labelX = gridWidth+minSeparator+cellWidth-cellWidth/4;
            int labelY = topHeight-radiusPadding-5;
            g2.setFont(textFont);
            g2.setColor(labelTextColor);
            g2.rotate(-Math.PI/2, labelX, labelY);
            g2.drawString(DEFAULT_ERROR_LABEL, labelX, labelY);
            g2.rotate(Math.PI/2, labelX, labelY);
        } else if (showExpectedProportions) {
            g2.fillRect(gridWidth+minSeparator, 0, cellWidth, 
                    topHeight+cellHeight*expectedLabels.length);
            g2.setColor(labelBGColor);
            g2.fillRect(gridWidth+minSeparator, 0, cellWidth, 
                    topHeight);
            g2.setColor(borderColor);
            g2.setStroke(borderStroke);
            g2.drawRect(gridWidth+minSeparator, 0, cellWidth, 
                    topHeight+cellHeight*expectedLabels.length);
            for (int i=0; i < expectedLabels.length; i++) {
                int y = topHeight+i*cellHeight;
                g2.drawLine(gridWidth+minSeparator, y,
                            gridWidth+minSeparator+cellWidth, y);
            }
            int labelX = gridWidth+minSeparator+cellWidth-cellWidth/4;
            int labelY = topHeight-radiusPadding-5;
            g2.setFont(textFont);
            g2.setColor(labelTextColor);
            g2.rotate(-Math.PI/2, labelX, labelY);
            g2.drawString(DEFAULT_PROPORTION_LABEL, labelX, labelY);
            g2.rotate(Math.PI/2, labelX, labelY);
        }
    }

    private void drawRecognizedBackground(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        BasicStroke borderStroke = new BasicStroke(
                                      (float)borderPenWidth);
        g2.setColor(valueBGColor);
        // Uses the same indent as the row labels in writeToGraphics, so "Error" and "Freq." line
        // up with the expected labels above.
        int leftPadding = borderPenWidth+5;

        // Draws the Error and Freq rows under the grid at y = gridHeight + minSeparator, spanning
        // the full grid width, with the left label part in the label background. The vertical
        // lines reuse the grid's column positions so the circles line up with their columns.
        if (showRecognizedErrors && showRecognizedProportions) {
            g2.fillRect(0, gridHeight+minSeparator, gridWidth, 
                    2*cellHeight);
            g2.setColor(labelBGColor);
            g2.fillRect(0, gridHeight+minSeparator, leftWidth,
                    2*cellHeight);
            g2.setColor(borderColor);
            g2.drawRect(0, gridHeight+minSeparator, gridWidth, cellHeight);
            g2.drawRect(0, gridHeight+minSeparator+cellHeight, 
                    gridWidth, cellHeight);
            for (int i=0; i < recognizedLabels.length; i++) {
                int x = leftWidth+i*cellWidth;
                g2.drawLine(x, gridHeight+minSeparator, x,
                            gridHeight+minSeparator+2*cellHeight);
            }
            g2.setFont(textFont);
            g2.drawString(DEFAULT_ERROR_LABEL, leftPadding,
                          gridHeight+minSeparator+cellHeight-cellHeight/4);
            g2.drawString(DEFAULT_PROPORTION_LABEL, leftPadding,
                          gridHeight+minSeparator+2*cellHeight-cellHeight/4);
        } else if (showRecognizedErrors) {
            g2.fillRect(0, gridHeight+minSeparator, gridWidth, 
                    cellHeight);
            g2.setColor(labelBGColor);
            g2.fillRect(0, gridHeight+minSeparator, leftWidth,
                    cellHeight);
            g2.setColor(borderColor);
            g2.drawRect(0, gridHeight+minSeparator, gridWidth, cellHeight);
            for (int i=0; i < recognizedLabels.length; i++) {
                int x = leftWidth+i*cellWidth;
                g2.drawLine(x, gridHeight+minSeparator, x,
                            gridHeight+minSeparator+cellHeight);
            }
            g2.setFont(textFont);
            g2.drawString(DEFAULT_ERROR_LABEL, leftPadding,
                          gridHeight+minSeparator+cellHeight-cellHeight/4);
        } else if (showRecognizedProportions) {
            g2.fillRect(0, gridHeight+minSeparator, gridWidth, 
                    cellHeight);
            g2.setColor(labelBGColor);
            g2.fillRect(0, gridHeight+minSeparator, leftWidth,
                    cellHeight);
            g2.setColor(borderColor);
            g2.drawRect(0, gridHeight+minSeparator, gridWidth, cellHeight);
            for (int i=0; i < recognizedLabels.length; i++) {
                int x = leftWidth+i*cellWidth;
                g2.drawLine(x, gridHeight+minSeparator, x,
                            gridHeight+minSeparator+cellHeight);
            }
            g2.setFont(textFont);
            g2.drawString(DEFAULT_PROPORTION_LABEL, leftPadding,
                          gridHeight+minSeparator+cellHeight-cellHeight/4);
        }

    }

    /**
     * Paints the whole chart onto any Graphics, including one not from this image, using the
     * layout last computed by calculateDimensions. Painting order matters: backgrounds first, then
     * grid lines, labels, data circles and numbers, then side grids and the legend, and outer
     * borders last so they sit on top. The given Graphics is disposed at the end.
     */
    public void writeToGraphics(Graphics g) {
        // get the graphics object, and cast it as a Graphics2D
        Graphics2D g2 = (Graphics2D)g;

        // create the strokes for borders and circles
        BasicStroke borderStroke = new BasicStroke((float)borderPenWidth);
        BasicStroke circleStroke = new BasicStroke((float)circlePenWidth);

        g2.setColor(bgColor);
        // Covers the whole image so nothing from an earlier paint shows through, since a repaint
        // reuses the same image.
        g2.fillRect(0, 0, imageWidth, imageHeight);

        // fill in the label backgrounds
        g2.setColor(labelBGColor);
        // Three label regions: the top-left corner, the row-label column under it, and the
        // column-label band to its right.
        g2.fillRect(0, 0, leftWidth, topHeight);
        g2.fillRect(0, topHeight, leftWidth, gridHeight-topHeight);
        g2.fillRect(leftWidth, 0, gridWidth-leftWidth, topHeight);

        // fill in the value area background
        g2.setColor(valueBGColor);
        g2.fillRect(leftWidth, topHeight, gridWidth-leftWidth,
                    gridHeight-topHeight);

        // draw the background of any grids used for errors or 
        // proportions
        drawExpectedBackground(g);
        drawRecognizedBackground(g);

        // draw the table
        g2.setColor(borderColor);
        g2.setStroke(borderStroke);

        // draw the horizontal lines
        int numLines = 0;
        int lineLength = leftWidth + recognizedLabels.length * cellWidth;
        for (int y=topHeight; y < imageHeight; y += cellHeight) {
            g2.drawLine(0, y, lineLength, y);
            numLines++;
            if (numLines == expectedLabels.length+1)
                break;
        }
        // draw the vertical lines
        numLines = 0;
        // Same rule for columns: recognizedLabels.length + 1 vertical lines from leftWidth, each
        // reaching the bottom of the last row.
        lineLength = topHeight + expectedLabels.length * cellHeight;
        for (int x=leftWidth; x < imageWidth; x += cellWidth) {
            g2.drawLine(x, 0, x, lineLength);
            numLines++;
            if (numLines == recognizedLabels.length+1)
                break;
        }

        // draw the text for the labels
        g2.setColor(labelTextColor);
        g2.setFont(textFont);
        int leftPadding = borderPenWidth+5;
        // Row label baselines sit a quarter cell above each row's bottom. For example, row 0 with
        // topHeight 100 and 32-pixel cells is drawn at y = 100 + 32 - 8 = 124.
        for (int i=0; i < expectedLabels.length; i++) 
            g2.drawString(expectedLabels[i], leftPadding,
                          topHeight+(i+1)*cellHeight-cellHeight/4);
        for (int i=0; i < recognizedLabels.length; i++) {
            // Column labels use the same rotated placement as the side-grid headers: three
            // quarters across the column, starting radiusPadding + 5 above the grid.
            int labelX = leftWidth+(i+1)*cellWidth-cellWidth/4;
            int labelY = topHeight-radiusPadding-5;
            g2.rotate(-Math.PI/2, labelX, labelY);
            g2.drawString(recognizedLabels[i], labelX, labelY);
            g2.rotate(Math.PI/2, labelX, labelY);
        }

        g2.setStroke(circleStroke);
        // Numbers are drawn only when exactly one data set is loaded. With circles off and several
        // sets, this whole block is skipped.
        if (showCircles || (showNumbers && numDataSets == 1)) {
            /*
             * for each data set
             * 
             * get the maximum and minimum values out of the matrix
             * while making each value the percentage of the recognized
             * label out of the total for the row 
             */
            for (int set=0; set < numDataSets; set++) {

                // Counts are indexed [recognized x][expected y], so x walks columns and y walks
                // rows throughout.
                int[][] currentSet = dataSets[set];
                float minMatrixValue = Float.MAX_VALUE;
                // Float.MIN_VALUE is the smallest positive float, not the most negative one.
                // Because these fractions are never negative, a row or matrix of all zeros leaves
                // its maximum at that tiny positive value while its minimum is 0.
                float maxMatrixValue = Float.MIN_VALUE;
                float[] minRowValues = new float[expectedLabels.length];
                float[] maxRowValues = new float[expectedLabels.length];
                for (int i=0; i < minRowValues.length; i++) {
                    minRowValues[i] = Float.MAX_VALUE;
                    maxRowValues[i] = Float.MIN_VALUE;
                }
                int totalTrials = 0;
                // Shaped [recognized][expected] to match currentSet, so values[x][y] below reads
                // the same cell.
                float[][] matrixValues = new float[recognizedLabels.length][];
                float[][] rowValues = new float[recognizedLabels.length][];
                for (int i=0; i < matrixValues.length; i++) {
                    matrixValues[i] = new float[expectedLabels.length];
                    rowValues[i] = new float[expectedLabels.length];
                }

                // rowValues holds each count divided by its row total. For example, row counts 6,
                // 2, 0 give 0.75, 0.25, 0. A row with no counts gets all zeros instead of dividing
                // by zero.
                for (int y=0; y < expectedLabels.length; y++)  {
                    int numTrials = 0;
                    for (int x=0; x < recognizedLabels.length; x++) {
                        totalTrials += currentSet[x][y];
                        numTrials += currentSet[x][y];
                    }

                    for (int x=0; x < recognizedLabels.length; x++) {
                        float value = 0;
                        if (numTrials != 0)
                            value = (float)currentSet[x][y]/numTrials;
                        if (value < minRowValues[y])
                            minRowValues[y] = value;
                        if (value > maxRowValues[y])
                            maxRowValues[y] = value;
                        rowValues[x][y] = value;
                    } 
                }

                // matrixValues divides by the grand total over all rows, so cells compare across
                // the whole matrix. With no counts at all, every value is 0.
                for (int y=0; y < expectedLabels.length; y++) {
                    for (int x=0; x < recognizedLabels.length; x++) {
                        float value = 0;
                        if (totalTrials != 0)
                            value = (float)currentSet[x][y]/totalTrials;
                        if (value < minMatrixValue)
                            minMatrixValue = value;
                        if (value > maxMatrixValue)
                            maxMatrixValue = value;
                        matrixValues[x][y] = value;
                    }
                }

                if (showCircles) {
                    float[][] values = (float[][])null;
                    // Chooses which fractions drive the radii. Row fractions make each row's
                    // largest share reach the same size regardless of how many counts the row has.
                    if (rowNormalization)
                        values = rowValues;
                    else
                        values = matrixValues;

                    // set up colors
                    g2.setColor(dataSetColors[set]);

                    // determine the radius for each circle based on the 
                    // percentage of recognition err

                    Normalizer normalizer = null;
                    // Whole-matrix scaling uses a single Normalizer built from the matrix-wide min
                    // and max. Row scaling rebuilds it for each row from that row's min and max,
                    // so the normalizer is non-null whenever normalize is called.
                    if (!rowNormalization)
                        normalizer = new Normalizer(minMatrixValue, maxMatrixValue, 
                            minRadius, maxRadius, logNormalization);

                    for (int y=0; y < expectedLabels.length; y++) {
                        if (rowNormalization)
                            normalizer = new Normalizer(minRowValues[y], maxRowValues[y], 
                                minRadius, maxRadius, logNormalization);
                        for (int x=0; x < values.length; x++) {
                            int radius = normalizer.normalize(values[x][y]);
                            // this is where we want the center of the
                            // circle drawn
                            int desiredX = leftWidth+
                                x*cellWidth+cellWidth/2;
                            int desiredY = topHeight+
                                y*cellHeight+cellHeight/2;
                            // but this is where the x,y coord 
                            // should actually be
                            int actualX = desiredX-radius;
                            int actualY = desiredY-radius;
                            // A zero radius draws nothing rather than a dot.
                            if (radius != 0)
                                g2.drawOval(actualX, actualY, 
                                        2*radius, 2*radius);
                        }
                    }
                }
                if (showNumbers && numDataSets == 1) {
                    g2.setColor(labelTextColor);
                    // The numbers always show row fractions, whichever normalization mode the
                    // circles use.
                    String[][] stringValues = floatToStringArray(rowValues);
                    for (int y=0; y < expectedLabels.length; y++) 
                        for (int x=0; x < stringValues.length; x++) {
                            String value = stringValues[x][y];
                            int textX = leftWidth+x*cellWidth+
                                         (cellWidth-calculateWidth(value))/2;
                            int textY = topHeight+(y+1)*cellHeight-
                                    cellHeight/4;
                            g2.drawString(value, textX, textY);
                        }
                }
            }
        }

        // The side grids are painted after the main circles. Each loops over all data sets in its
        // own pass.
        if (showExpectedErrors)
            drawExpectedErrors(g2);
        if (showExpectedProportions)
            drawExpectedProportions(g2);
        if (showRecognizedErrors)
            drawRecognizedErrors(g2);
        if (showRecognizedProportions)
            drawRecognizedProportions(g2);
        if (showLegend)
            drawLegend(g2);

        // draw the borders of the various sections
        g2.setColor(borderColor);
        g2.setStroke(borderStroke);
        // Outlines the corner label box and the whole grid, then the image edge. The edge
        // rectangle is inset by half the pen width so the full stroke stays inside the image, for
        // example offset 1 with size W - 3 for a 3-pixel pen.
        g2.drawRect(0, 0, leftWidth, topHeight);
        g2.drawRect(0, 0, gridWidth, gridHeight);
        g2.drawRect(borderPenWidth/2, borderPenWidth/2, 
                    imageWidth-borderPenWidth, 
                    imageHeight-borderPenWidth);

        // Disposes the Graphics it was handed, including one passed in by an outside caller.
        g2.dispose();
    }

    /**
     * Draws, for each data set, one circle per expected row in the Error column. The radii are
     * scaled between that set's smallest and largest row error rates with the four-argument
     * Normalizer, which takes no log flag.
     */
    private void drawExpectedErrors(Graphics2D g2) {
        g2.setStroke(new BasicStroke(circlePenWidth));
        for (int set=0; set < numDataSets; set++) {
            float[] floatErrors = getExpectedErrors(set);

            float minValue = Float.MAX_VALUE;
            float maxValue = Float.MIN_VALUE;
            for (int i=0; i < floatErrors.length; i++) {
                float error = floatErrors[i];
                if (error < minValue)
                    minValue = error;
                if (error > maxValue)
                    maxValue = error;
            }

            Normalizer normalizer =
                new Normalizer(minValue, maxValue, minRadius, maxRadius);
            for (int i=0; i < floatErrors.length; i++) {
                if (showCircles) {
                    g2.setColor(dataSetColors[set]);
                    // calculate where the original coord would be
                    int desiredX = gridWidth+minSeparator+cellWidth/2;
                    int desiredY = topHeight+i*cellHeight+cellHeight/2;
                    // determine radius and coords based on the 
                    // original values
                    int radius = normalizer.normalize(floatErrors[i]);
                    int actualX = desiredX-radius;
                    int actualY = desiredY-radius;
                    if (radius != 0)
                        g2.drawOval(actualX, actualY, 2*radius, 2*radius);
                }
                // Numbers appear only with a single data set, centered in the Error cell on the
                // same baseline as the row label.
                if (set == 0 && numDataSets == 1 && showNumbers) {
                    g2.setColor(labelTextColor);
                    String[] errors = floatToStringArray(floatErrors);
                    String text = String.valueOf(errors[i]);
                    int width = calculateWidth(text);
                    int textX = gridWidth+minSeparator+
                                 (cellWidth-width)/2;
                    int textY = topHeight+
                                 (i+1)*cellHeight-cellHeight/4;
                    g2.drawString(text, textX, textY);
                }
            }
        }
    }

    private void drawRecognizedErrors(Graphics2D g2) {
        // for each data set
        // calculate the error for each column
        for (int set=0; set < numDataSets; set++) {
            // One error rate per recognized column. The circles go in the Error row under the
            // grid, centered on each column.
            float[] floatErrors = getRecognizedErrors(set);

            float minValue = Float.MAX_VALUE;
            float maxValue = Float.MIN_VALUE;
            for (int i=0; i < floatErrors.length; i++) {
                float error = floatErrors[i];
                if (error < minValue)
                    minValue = error;
                if (error > maxValue)
                    maxValue = error;
            }

            Normalizer normalizer =
                new Normalizer(minValue, maxValue, minRadius, maxRadius);
            for (int i=0; i < floatErrors.length; i++) {
                if (showCircles) {
                    g2.setColor(dataSetColors[set]);
                    // calculate where the original coord would be
                    int desiredX = leftWidth+i*cellWidth+cellWidth/2;
                    // The Error row is always the first row under the grid, so its center is half
                    // a cell below gridHeight + minSeparator.
                    int desiredY = gridHeight+minSeparator+
                        cellHeight/2;
                    // determine radius and coords based on the 
                    // original values
                    int radius = normalizer.normalize(floatErrors[i]);
                    int actualX = desiredX-radius;
                    int actualY = desiredY-radius;
                    if (radius != 0)
                        g2.drawOval(actualX, actualY, 2*radius, 2*radius);
                }
                if (set == 0 && numDataSets == 1 && showNumbers) {
                    g2.setColor(labelTextColor);
                    String[] errors = floatToStringArray(floatErrors);
                    String text = String.valueOf(errors[i]);
                    int width = calculateWidth(text);
                    int textX = leftWidth+i*cellWidth+
                                 (cellWidth-width)/2;
                    int textY = gridHeight+minSeparator+
                                 cellHeight-cellHeight/4;
                    g2.drawString(text, textX, textY);
                }
            }
        }
    }

    /**
     * For each recognized column, returns the fraction of its counts whose expected label differs
     * from the column's label. Labels are matched by string equality, not by index, so the correct
     * cell is found by name. Returns null for a slot outside the array.
     */
    private float[] getRecognizedErrors(int set) {
        if (set < 0 || set >= MAX_DATA_SETS)
            return null;

        float[] errorPercentages = new float[recognizedLabels.length];
        int[][] currentSet = dataSets[set];

        for (int x=0; x < errorPercentages.length; x++) {
            int numErrors = 0;
            int numTrials = 0;
            String recognizedLabel = recognizedLabels[x];
            for (int y=0; y < expectedLabels.length; y++) {
                String expectedLabel = expectedLabels[y];
                int num = currentSet[x][y];
                numTrials += num;
                // Calls equals on the expected label, so expected labels must be non-null here.
                if (!expectedLabel.equals(recognizedLabel) ) 
                    numErrors += num;
            }
            // Float division means a column with no counts gives 0/0, which is NaN, rather than
            // throwing.
            errorPercentages[x] = (float)numErrors/numTrials;
        }
        return errorPercentages;
    }

    /**
     * Row-wise counterpart of getRecognizedErrors. For example, a row labelled "a" with counts
     * a:6, b:2 gives 2/8 = 0.25. A row with no counts gives NaN.
     */
    private float[] getExpectedErrors(int set) {
        if (set < 0 || set >= MAX_DATA_SETS)
            return null;

        float[] errorPercentages = new float[expectedLabels.length];
        int[][] currentSet = dataSets[set];

        for (int y=0; y < errorPercentages.length; y++) {
            int numErrors = 0;
            int numTrials = 0;
            String expectedLabel = expectedLabels[y];
            for (int x=0; x < recognizedLabels.length; x++) {
                String recognizedLabel = recognizedLabels[x];
                int num = currentSet[x][y];
                numTrials += num;
                if (!expectedLabel.equals(recognizedLabel) ) 
                    numErrors += num;
            }
            errorPercentages[y] = (float)numErrors/numTrials;
        }
        return errorPercentages;
    }

    private String[] getExpectedErrors() {
        // Formats data set 0's per-row error rates with the same rules used for on-chart numbers.
        float[] floatErrors = getExpectedErrors(0);
        return floatToStringArray(floatErrors);
    }
            
    private String[][] floatToStringArray(float[][] floatArray) {
        // Maps each inner array with the one-dimensional version. A null input gives null.
        String[][] stringArray = (String[][])null;
        if (floatArray != null) {
            stringArray = new String[floatArray.length][];
            for (int i=0; i < floatArray.length; i++)
                stringArray[i] = floatToStringArray(floatArray[i]);
            return stringArray;
        }
        return stringArray;
    }

    private String[] floatToStringArray(float[] floatArray) {
        String[] stringArray = (String[])null;
        if (floatArray != null) {
            String s;
            DecimalFormat format = new DecimalFormat();
            stringArray = new String[floatArray.length];
            for (int i=0; i < stringArray.length; i++) {
                // Values of at least 1 get one integer digit and one decimal, so 1 prints as
                // "1.0". Smaller values get no integer digit and two decimals, so 0.25 prints as
                // ".25" to fit a cell.
                if (floatArray[i] >= 1) {
                    format.setMaximumIntegerDigits(1);
                    format.setMaximumIntegerDigits(1);
                    format.setMinimumFractionDigits(1);
                    format.setMaximumFractionDigits(1);
                } else {
                    format.setMaximumIntegerDigits(0);
                    format.setMaximumIntegerDigits(0);
                    format.setMinimumFractionDigits(2);
                    format.setMaximumFractionDigits(2);
                }
                s = format.format(floatArray[i]);
                // A value such as 0.996 rounds to 1.00, and with no integer digits that prints as
                // ".00". The check turns that case back into "1.0".
                if (s.equals(".00") && floatArray[i] > .9)
                    s = "1.0";
                stringArray[i] = s;
            }
            return stringArray;
        }
        return stringArray;
    }

    /**
     * Draws, for each data set, each expected row's share of all counts in the Freq column, scaled
     * between the set's smallest and largest shares.
     */
    private void drawExpectedProportions(Graphics2D g2) {
        g2.setStroke(new BasicStroke(circlePenWidth));
        for (int set=0; set < numDataSets; set++) {
            // calculate the proportion for each row
            float[] floatProportions = getExpectedProportions(set);

            float minValue = Float.MAX_VALUE;
            float maxValue = Float.MIN_VALUE;
            for (int i=0; i < floatProportions.length; i++) {
                float proportion = floatProportions[i];
                if (proportion < minValue)
                    minValue = proportion;
                if (proportion > maxValue)
                    maxValue = proportion;
            }

            Normalizer normalizer =
                new Normalizer(minValue, maxValue, minRadius, maxRadius);
            for (int i=0; i < floatProportions.length; i++) {
                if (showCircles) {
                    g2.setColor(dataSetColors[set]);
                    // calculate where the original coord would be
                    int desiredX = gridWidth+minSeparator+cellWidth/2;
                    // The Freq column moves one cell right when the Error column is present,
                    // matching drawExpectedBackground.
                    if (showExpectedErrors)
                        desiredX += cellWidth;
                    int desiredY = topHeight+i*cellHeight+cellHeight/2;
                    // determine radius and coords based on the original 
                    // values
                    int radius = normalizer.normalize(floatProportions[i]);
                    int actualX = desiredX-radius;
                    int actualY = desiredY-radius;
                    if (radius != 0)
                        g2.drawOval(actualX, actualY, 2*radius, 2*radius);
                }
                if (set == 0 && numDataSets == 1 && showNumbers) {
                    g2.setColor(labelTextColor);
                    String[] proportions = floatToStringArray(floatProportions);
                    String text = String.valueOf(proportions[i]);
                    int width = calculateWidth(text);
                    int textX = gridWidth+minSeparator+
                                 (cellWidth-width)/2;
                    // The number text shifts by the same cell so it stays in the Freq column.
                    if (showExpectedErrors)
                        textX += cellWidth;
                    int textY = topHeight+(i+1)*cellHeight-cellHeight/4;
                    g2.drawString(text, textX, textY);
                }
            }
        }
    }

    /**
     * Draws, for each data set, each recognized column's share of all counts in the Freq row under
     * the grid.
     */
    private void drawRecognizedProportions(Graphics2D g2) {
        g2.setStroke(new BasicStroke((float)circlePenWidth));
        for (int set=0; set < numDataSets; set++) {
            // calculate the proportion for each column
            float[] floatProportions = getRecognizedProportions(set);

            float minValue = Float.MAX_VALUE;
            float maxValue = Float.MIN_VALUE;
            for (int i=0; i < floatProportions.length; i++) {
                float proportion = floatProportions[i];
                if (proportion < minValue)
                    minValue = proportion;
                if (proportion > maxValue)
                    maxValue = proportion;
            }

            Normalizer normalizer =
                new Normalizer(minValue, maxValue, minRadius, maxRadius);
            for (int i=0; i < floatProportions.length; i++) {
                if (showCircles) {
                    g2.setColor(dataSetColors[set]);
                    // calculate where the original coord would be
                    int desiredX = leftWidth+i*cellWidth+cellWidth/2;
                    int desiredY = gridHeight+minSeparator+cellHeight/2;
                    // The Freq row moves one cell down when the Error row is present, matching
                    // drawRecognizedBackground.
                    if (showRecognizedErrors)
                        desiredY += cellHeight;
                    // determine radius and coords based on the 
                    // original values
                    int radius = normalizer.normalize(floatProportions[i]);
                    int actualX = desiredX-radius;
                    int actualY = desiredY-radius;
                    if (radius != 0)
                        g2.drawOval(actualX, actualY, 2*radius, 2*radius);
                }
                if (set == 0 && numDataSets == 1 && showNumbers) {
                    g2.setColor(labelTextColor);
                    String[] errors = floatToStringArray(floatProportions);
                    String text = String.valueOf(errors[i]);
                    int width = calculateWidth(text);
                    int textX = leftWidth+i*cellWidth+
                                 (cellWidth-width)/2;
                    int textY = gridHeight+minSeparator+
                                 cellHeight-cellHeight/4;
                    if (showRecognizedErrors)
                        textY += cellHeight;
                    g2.drawString(text, textX, textY);
                }
            }
        }
    }

    /**
     * Returns each column total divided by the grand total. For example, column totals 5 and 3
     * give 0.625 and 0.375, which sum to 1. With no counts at all, every entry is 0/0, which is
     * NaN.
     */
    private float[] getRecognizedProportions(int set) {
        if (set < 0 || set >= MAX_DATA_SETS)
            return null;

        float[] proportions = new float[recognizedLabels.length];
        int numTrials = 0;
        int[][] currentSet = dataSets[set];

        for (int x=0; x < recognizedLabels.length; x++) 
            for (int y=0; y < expectedLabels.length; y++) 
                numTrials += currentSet[x][y];

        for (int x=0; x < recognizedLabels.length; x++) {
            int columnTrials = 0;
            for (int y=0; y < expectedLabels.length; y++) 
                columnTrials += currentSet[x][y];
            proportions[x] = 
                (float)columnTrials/numTrials;
        }
        return proportions;
    }

    /**
     * Row counterpart. For example, row totals 6, 2 and 0 give 0.75, 0.25 and 0. Returns null for
     * a slot index outside the array.
     */
    private float[] getExpectedProportions(int set) {
        if (set < 0 || set >= MAX_DATA_SETS)
            return null;

        float[] proportions = new float[expectedLabels.length];
        int numTrials = 0;
        int[][] currentSet = dataSets[set];

        for (int y=0; y < expectedLabels.length; y++) 
            for (int x=0; x < recognizedLabels.length; x++) 
                numTrials += currentSet[x][y];

        for (int y=0; y < proportions.length; y++) {
            int rowTrials = 0;
            for (int x=0; x < recognizedLabels.length; x++) 
                rowTrials += currentSet[x][y];
            proportions[y] = (float)rowTrials/numTrials;
        }
        return proportions;
    }

    private String[] getExpectedProportions() {
        // Formats data set 0's row proportions with the same rules used for on-chart numbers.
        float[] floatProportions = getExpectedProportions(0);
        return floatToStringArray(floatProportions);
    }
            
    private String[] getValuesAtRow(int row) {
        return null;
    }

    private void drawLegend(Graphics2D g2) {
        // Measures up from the final imageHeight by the same strip height that calculateDimensions
        // added, so the legend fills the bottom of the image below any recognized rows.
        int topLimit = imageHeight - numDataSets*(legendRectHeight+legendPadding)-cellHeight/4;
        BasicStroke borderStroke = new BasicStroke((float)borderPenWidth);

        g2.setFont(textFont);

        for (int set=0; set < numDataSets; set++) {
            int[][] currentSet = dataSets[set];
            // Each swatch is left-aligned with the grid's value columns at leftWidth. For 32-pixel
            // cells, set 1's swatch starts at topLimit + 24 + 8.
            Rectangle rect = new Rectangle(leftWidth, topLimit+set*(legendRectHeight+legendPadding)+legendPadding, 
                                           legendRectWidth, legendRectHeight);
            g2.setColor(dataSetColors[set]);
            g2.fill(rect);
            g2.setColor(borderColor);
            g2.setStroke(borderStroke);
            g2.draw(rect);
            g2.setColor(legendTextColor);
            // The label starts one padding right of the swatch, with its baseline on the swatch
            // bottom. drawString needs a non-null string, so every loaded data set must have a
            // label when the legend is shown.
            g2.drawString(dataSetLabels[set], rect.x+rect.width+legendPadding,
                          rect.y+rect.height);
        }
    }

    /**
     * The width is leftWidth plus swatch, padding and a half-cell margin, plus the widest data set
     * label. For example, 100 + 48 + 8 + 16 = 172, plus an 80-pixel label gives 252. Returns 0
     * with no data, so the legend never widens an empty chart.
     */
    private int getRequiredWidthForLegend() {
        if (numDataSets == 0)
            return 0;

        int baseWidth = leftWidth+legendRectWidth+legendPadding+cellWidth/2;
        int maxWidth = baseWidth;
        for (int i=0; i < numDataSets; i++) {
            int width = baseWidth+calculateWidth(dataSetLabels[i]);
            if (width > maxWidth)
                maxWidth = width;
        }

        return maxWidth;
    }

    /*
     * This method returns true if the given two-dimensional integer 
     * array is correct based on the number of labels for the rows and 
     * columns
     */
    private boolean correctValuesSize(int[][] values) {
        if (values == null)
            return false;
        // The outer length must equal the recognized label count, and the first inner array the
        // expected label count. Only values[0] is checked, and an empty outer array passes when
        // there are no recognized labels.
        if (values.length != recognizedLabels.length)
            return false;
        if (values.length > 0 && values[0].length != expectedLabels.length)
            return false;
        return true;
    }

    public void addValues(int[][] values, String label) {
        // A full chart and a wrongly sized matrix are both reported on standard error and return
        // without throwing or changing state.
        if (numDataSets >= MAX_DATA_SETS) {
            System.err.println("Maximum number of data sets reached.");
            return;
        }
        if (!correctValuesSize(values)) {
            System.err.println("Values passed in to 'addValues' are not"+
                               " of the correct dimension.");
            return;
        }
        // The array is stored by reference, so later edits by the caller appear at the next
        // repaint.
        dataSets[numDataSets] = values;
        dataSetLabels[numDataSets] = label;
        numDataSets++;
        // A full relayout, because the legend strip and its width depend on the number of data
        // sets and their labels.
        resetImage();
    }

    public boolean writeGifFile(String fileName) {
        // Never overwrites an existing file.
        return writeGifFile(fileName, false);
    }

    public boolean writeGifFile(String fileName, boolean overWrite) {
        GifEncoder encoder;

        // A null or empty file name returns false before touching the file system.
        if (fileName == null)
            return false;

        if (fileName.equals(""))
            return false;

        File file = new File(fileName);
        // An existing file is refused unless overWrite is set, and is then deleted before a new
        // one is created.
        if (file.exists()) {
            if (!overWrite) {
                System.err.println("'" + fileName +
                                   "' already exists. Will not overwrite.");
                return false;
            }
            if (!file.delete()) {
                System.err.println("Unable to delete '" + fileName + "'.");
                return false;
            }
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
        } catch (Exception e) {
            System.err.println("Unable to create output stream for '" +
                               fileName + "'.");
            return false;
        }

        try {
            // The encoder is given the current image and the open stream. Each failure below
            // closes the stream and returns false, leaving any partly written file in place.
            encoder = new GifEncoder(image, output);
        } catch (IOException e) {
            System.err.println("Unable to create gif encoder for '" +
                               fileName + "'.");
            try { output.close(); } catch (IOException ce) { }
            return false;
        }

        try {
            encoder.encode();
        } catch (IOException e) {
            System.err.println("Unable to encode gif for '" +
                               fileName + "'.");
            try { output.close(); } catch (IOException ce) { }
            return false;
        }

        // Errors on the final close are ignored, and the method still reports success.
        try {
            output.close();
        } catch (IOException e) { }

        return true;
    }

}
