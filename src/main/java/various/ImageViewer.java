/*
 * Shows an image built by an ImageMaker from labelled 10x10 matrix data in a Swing window, with a
 * scroll pane above a control panel in one column. The constructor seeds the ImageMaker with
 * default set 1, sizes the visible area to fit the screen, and shows the frame. The control panel
 * receives both the ImageMaker and this frame. resetGUI reads the ImageMaker's current image again
 * and resizes the view to it. Closing the window disposes the frame and ends the JVM only when the
 * exit flag is set, as main does.
 */
package various;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * GUI interface for the ImageMaker class
 *
 */

public class ImageViewer extends JFrame
{
	/**
	 * When true, exitClean also ends the JVM after disposing the frame; it is false by default, so
	 * closing the window alone does not end the program.
	 */
	private boolean m_ocallSystemExitAfterDisposing = false;
	
	public static final String PROGRAM_TITLE = "Image Maker GUI Interface";
	/**
	 * Ten labels, one for each row and column of the 10x10 default matrices.
	 */
	public static final String [] DEFAULT_EXPECTED_LABELS =    
		{"correct iy", "ih", "eh", "ae", "ax", "uw", "uh", "aa", "ey", "ay"};
	public static final String [] DEFAULT_RECOGNIZED_LABELS =    
		{"recognized iy", "ih", "eh", "ae", "ax", "uw", "uh", "aa", "ey", "ay"};
	
	private ImageMaker imageMaker;
	private BufferedImage currentImage;
	private ImageLabel imageLabel;
	private JScrollPane scrollPane;
	private IVControlPanel controlPanel;
	
	public ImageViewer()
	{
		super(PROGRAM_TITLE);
		
		addWindowListener ( new WindowAdapter()
		{
			public void windowClosing( WindowEvent e )
			{
				exitClean();
			}
		}
		);
		
		GridBagLayout gridBag = new GridBagLayout();
		getContentPane().setLayout(gridBag);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10,10,10,10);
		// REMAINDER ends the row after each added component, so the scroll pane and the control
		// panel stack vertically.
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		imageMaker = new ImageMaker();
		// The ImageMaker must hold data before getCurrentImage is read just below, because the
		// window size depends on that image.
		imageMaker.addMatrixData(getDefaultMatrixData(1));
		
		currentImage = imageMaker.getCurrentImage();
		controlPanel = new IVControlPanel(imageMaker,this);
		
		//Calculate suitable size for image window
		Dimension screenDims = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = new Dimension();
		// Width is at most 90% of the screen; for example, a 1920-pixel screen and a 2500-pixel
		// image give min(1728, 2500) = 1728.
		labelSize.width = Math.min(Math.round(0.9f*screenDims.width), currentImage.getWidth());
		// Leaves room for the panel's preferred height plus 220 pixels, because the panel is not
		// laid out yet; for example, screen 1080 and panel 300 give min(560, image height).
		labelSize.height = Math.min(Math.round(screenDims.height-controlPanel.getPreferredSize().height-220), 
				currentImage.getHeight());
		
		imageLabel = new ImageLabel(currentImage,labelSize);
		scrollPane = new JScrollPane(imageLabel,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		gridBag.setConstraints(scrollPane,c);
		getContentPane().add(scrollPane);
		gridBag.setConstraints(controlPanel,c);
		getContentPane().add(controlPanel);
		controlPanel.restoreDefaults();
		
		pack();
		setVisible(true);
	}
	
	/**
	 * Starts the viewer as a standalone window; closing it ends the program.
	 */
	public static void main(String[] args)
	{
		// The flag is set only after the constructor returns, and the constructor has already
		// shown the window.
		new ImageViewer().setCallSystemExitAfterDisposing(true);
	}
	
	public void setCallSystemExitAfterDisposing(boolean ocallSystemExitAfterDisposing)
	{
		m_ocallSystemExitAfterDisposing = ocallSystemExitAfterDisposing;
	}
	
	/**
	 * Set 1 selects the first fixed matrix and any other value the second; the label embeds the
	 * number, so 2 gives "Testing Method 2"; both label arrays are the shared static ones.
	 */
	MatrixData getDefaultMatrixData(int set)
	{
		MatrixData matrixData = new MatrixData();
		matrixData.mainLabel = new StringBuffer("Testing Method ").append(set).toString();
		
		matrixData.expectedLabels = DEFAULT_EXPECTED_LABELS;
		matrixData.recognizedLabels = DEFAULT_RECOGNIZED_LABELS;
		int [][] values;
		if( set == 1 )
			values = new int [][] { {8,0,0,0,0,0,2,0,0,0}, {0,12,0,0,0,0,0,0,0,0}, {0,0,10,0,0,0,0,0,0,0},
			{0,0,0,9,0,0,0,0,0,0}, {0,0,0,0,10,0,0,0,0,0}, {0,0,0,0,0,8,0,0,0,0}, {0,0,0,0,0,0,8,
				0,0,0}, {0,0,0,0,0,0,0,6,0,0}, {4,0,0,0,0,0,0,0,8,0}, {0,0,0,0,0,0,0,0,0,10} };
		else
			values = new int [][] { {10,0,0,0,0,0,0,0,0,0}, {0,12,0,0,0,0,0,0,2,0}, {0,0,10,0,0,0,0,0,0,0},
			{0,0,0,9,0,0,0,0,0,0}, {2,0,0,0,10,0,0,0,0,0}, {0,0,0,0,0,8,0,0,0,0}, {0,0,0,0,0,0,10,
				0,0,0}, {0,0,0,0,0,0,0,6,0,0}, {0,0,0,0,0,0,0,0,6,0}, {0,0,0,0,0,0,0,0,0,10} };
		matrixData.values = values;
		return matrixData;
	}
	
	void resetGUI()
	{	
		currentImage = imageMaker.getCurrentImage();
		Dimension screenDims = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = new Dimension();
		labelSize.width = Math.min(Math.round(0.9f*screenDims.width), currentImage.getWidth());
		// Unlike the constructor, this uses the panel's actual laid-out height.
		labelSize.height = Math.min(Math.round(screenDims.height-controlPanel.getHeight()-220), 
				currentImage.getHeight());
		
		imageLabel.setImage(currentImage);
		imageLabel.setViewportSize(labelSize);
		// The label is set as the viewport view again so the scroll pane takes its new size; pack
		// then resizes the frame.
		scrollPane.setViewportView(imageLabel);
		pack();
	}
	
	void exitClean()
	{	
		dispose();
		//exit the program
		if( m_ocallSystemExitAfterDisposing ) System.exit(0);
	}		  	
}
