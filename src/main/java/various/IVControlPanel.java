/*
 * Builds the three rows of controls for ImageViewer: display check boxes, size spinners with a
 * colour picker, and action buttons. Every check box and spinner calls applySettings, which copies
 * all control values into the ImageMaker and has the viewer redraw. Buttons dispatch on their text
 * through doAction. restoreDefaults resets the ImageMaker first and then moves the controls to
 * match, raising the updating flag so that the listeners the spinners fire meanwhile do not write
 * half-updated values back.
 */
package various;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls of ImageViewer: ImageMaker's display settings, the two demo matrices, and Save
 * GIF, Print, Defaults and Exit. Every change redraws the chart and refreshes the viewer.
 */
public class IVControlPanel extends JPanel {

    /**
     * The order must match chooseColor: the first six entries are the six fixed colours in the
     * order of its current array and switch cases, and the remaining five map to data sets 0 to 4.
     */
    private static final String[] COLOR_TARGETS = { "Background", "Label background",
        "Value background", "Border", "Label text", "Legend text", "Data set 1",
        "Data set 2", "Data set 3", "Data set 4", "Data set 5" };

    private ImageMaker imageMaker;
    private ImageViewer viewer;
    // true while restoreDefaults sets the controls, so their listeners stay quiet
    private boolean updating;

    private JCheckBox circles = new JCheckBox("Circles");
    private JCheckBox numbers = new JCheckBox("Numbers");
    private JCheckBox rowErrors = new JCheckBox("Row errors");
    private JCheckBox rowProportions = new JCheckBox("Row freq.");
    private JCheckBox columnErrors = new JCheckBox("Column errors");
    private JCheckBox columnProportions = new JCheckBox("Column freq.");
    private JCheckBox legend = new JCheckBox("Legend");
    private JCheckBox rowNormalization = new JCheckBox("Row normalization");
    private JCheckBox logNormalization = new JCheckBox("Log scale");
    /**
     * Cell size runs from 4 to 200 pixels in steps of 2; both pen widths below run from 1 to 10.
     */
    private JSpinner cellSize = new JSpinner(new SpinnerNumberModel(ImageMaker.DEFAULT_PIXELS_PER_CELL, 4, 200, 2));
    /**
     * The model is a double model, so values are read back as Number and restoreDefaults wraps the
     * default as a Double.
     */
    private JSpinner cellsPerRadius = new JSpinner(new SpinnerNumberModel(ImageMaker.DEFAULT_CELLS_PER_MAX_RADIUS, 0.0, 5.0, 0.1));
    private JSpinner borderPen = new JSpinner(new SpinnerNumberModel(ImageMaker.DEFAULT_BORDER_PEN_WIDTH, 1, 10, 1));
    private JSpinner circlePen = new JSpinner(new SpinnerNumberModel(ImageMaker.DEFAULT_CIRCLE_PEN_WIDTH, 1, 10, 1));
    private JComboBox<String> colorTarget = new JComboBox<String>(COLOR_TARGETS);

    public IVControlPanel(ImageMaker imageMaker, ImageViewer viewer) {
        this.imageMaker = imageMaker;
        this.viewer = viewer;
        // One column of three rows: check boxes, sizes and colour, then actions.
        setLayout(new GridLayout(3, 1));

        ActionListener settingsListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applySettings();
            }
        };
        JPanel showPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JCheckBox[] boxes = { circles, numbers, rowErrors, rowProportions, columnErrors,
            columnProportions, legend, rowNormalization, logNormalization };
        for (int i=0; i < boxes.length; i++) {
            boxes[i].addActionListener(settingsListener);
            showPanel.add(boxes[i]);
        }
        add(showPanel);

        ChangeListener sizeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                applySettings();
            }
        };
        JPanel sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] names = { "Cell size", "Max radius (cells)", "Border pen", "Circle pen" };
        JSpinner[] spinners = { cellSize, cellsPerRadius, borderPen, circlePen };
        for (int i=0; i < spinners.length; i++) {
            spinners[i].addChangeListener(sizeListener);
            sizePanel.add(new JLabel(names[i]));
            sizePanel.add(spinners[i]);
        }
        sizePanel.add(new JLabel("Color of"));
        sizePanel.add(colorTarget);
        sizePanel.add(button("Choose color..."));
        add(sizePanel);

        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] actions = { "Demo set 1", "Demo set 2", "Save GIF...", "Print...",
            "Defaults", "Exit" };
        // Each button's action command is its text, so doAction matches these exact strings;
        // renaming a button means changing doAction too.
        for (int i=0; i < actions.length; i++)
            actionPanel.add(button(actions[i]));
        add(actionPanel);
    }

    private JButton button(String name) {
        JButton button = new JButton(name);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAction(e.getActionCommand());
            }
        });
        return button;
    }

    private void doAction(String action) {
        if (action.startsWith("Demo set")) {
            // "Demo set 1" loads set 1; any other demo label, here only "Demo set 2", loads set 2.
            int set = action.endsWith("1") ? 1 : 2;
            imageMaker.addMatrixData(viewer.getDefaultMatrixData(set), true);
        } else if (action.equals("Choose color...")) {
            chooseColor();
        } else if (action.equals("Save GIF...")) {
            JFileChooser chooser = new JFileChooser(new File("."));
            // A cancelled dialog writes nothing; either way the method returns without a redraw.
            if (chooser.showSaveDialog(viewer) == JFileChooser.APPROVE_OPTION)
                imageMaker.writeGifFile(chooser.getSelectedFile().getPath(), true);
            return;
        } else if (action.equals("Print...")) {
            imageMaker.printData();
            return;
        } else if (action.equals("Defaults")) {
            restoreDefaults();
            return;
        } else if (action.equals("Exit")) {
            viewer.exitClean();
            return;
        }
        // Only the demo sets and Choose color reach this point, as every other action returns
        // above; Defaults redraws inside restoreDefaults.
        viewer.resetGUI();
    }

    private void chooseColor() {
        int target = colorTarget.getSelectedIndex();
        Color[] current = { imageMaker.getBGColor(), imageMaker.getLabelBGColor(),
            imageMaker.getValueBGColor(), imageMaker.getBorderColor(),
            imageMaker.getLabelTextColor(), imageMaker.getLegendTextColor() };
        // Indices past the six fixed colours select a data set: "Data set 3" is index 8, so 8 - 6
        // gives data set 2.
        Color old = target < current.length ? current[target]
                                            : imageMaker.getDataSetColor(target-current.length);
        Color color = JColorChooser.showDialog(viewer, COLOR_TARGETS[target], old);
        // A cancelled colour dialog returns null, so nothing changes; doAction still redraws
        // afterwards.
        if (color == null)
            return;
        switch (target) {
            case 0: imageMaker.changeBGColor(color); break;
            case 1: imageMaker.changeLabelBGColor(color); break;
            case 2: imageMaker.changeValueBGColor(color); break;
            case 3: imageMaker.changeBorderColor(color); break;
            case 4: imageMaker.changeLabelTextColor(color); break;
            case 5: imageMaker.changeLegendTextColor(color); break;
            default: imageMaker.changeDataSetColor(color, target-current.length);
        }
    }

    /** Passes every control's value to the ImageMaker and shows the result. */
    private void applySettings() {
        // Skipped while restoreDefaults moves the controls, whose spinners fire change events on
        // each setValue.
        if (updating)
            return;
        imageMaker.setShowCircles(circles.isSelected());
        imageMaker.setShowNumbers(numbers.isSelected());
        imageMaker.setShowExpectedErrors(rowErrors.isSelected());
        imageMaker.setShowExpectedProportions(rowProportions.isSelected());
        imageMaker.setShowRecognizedErrors(columnErrors.isSelected());
        imageMaker.setShowRecognizedProportions(columnProportions.isSelected());
        imageMaker.setShowLegend(legend.isSelected());
        imageMaker.setRowNormalization(rowNormalization.isSelected());
        imageMaker.setLogNormalization(logNormalization.isSelected());
        imageMaker.setPixelsPerCell(((Number)cellSize.getValue()).intValue());
        imageMaker.setCellsPerMaxRadius(((Number)cellsPerRadius.getValue()).floatValue());
        // Pen widths are passed on only when they differ from the ImageMaker's current width, so
        // other setting changes leave them untouched.
        if (imageMaker.getBorderPenWidth() != ((Number)borderPen.getValue()).intValue())
            imageMaker.setBorderPenWidth(((Number)borderPen.getValue()).intValue());
        if (imageMaker.getCirclePenWidth() != ((Number)circlePen.getValue()).intValue())
            imageMaker.setCirclePenWidth(((Number)circlePen.getValue()).intValue());
        viewer.resetGUI();
    }

    /** Restores ImageMaker's default settings and sets the controls to match. */
    public void restoreDefaults() {
        // The ImageMaker is reset before the controls are read, so the controls show the defaults
        // rather than the previous settings.
        imageMaker.restoreDefaults();
        // Without the flag, setting cellSize would fire applySettings while the later spinners
        // still held old values, writing those old values back over the defaults just restored.
        updating = true;
        circles.setSelected(imageMaker.getShowCircles());
        numbers.setSelected(imageMaker.getShowNumbers());
        rowErrors.setSelected(imageMaker.getShowExpectedErrors());
        rowProportions.setSelected(imageMaker.getShowExpectedProportions());
        columnErrors.setSelected(imageMaker.getShowRecognizedErrors());
        columnProportions.setSelected(imageMaker.getShowRecognizedProportions());
        legend.setSelected(imageMaker.getShowLegend());
        rowNormalization.setSelected(imageMaker.getRowNormalization());
        logNormalization.setSelected(imageMaker.getLogNormalization());
        cellSize.setValue(Integer.valueOf(imageMaker.getPixelsPerCell()));
        cellsPerRadius.setValue(Double.valueOf(imageMaker.getCellsPerMaxRadius()));
        borderPen.setValue(Integer.valueOf(imageMaker.getBorderPenWidth()));
        circlePen.setValue(Integer.valueOf(imageMaker.getCirclePenWidth()));
        updating = false;
        // One redraw once every control matches, since applySettings was suppressed throughout.
        viewer.resetGUI();
    }
}
