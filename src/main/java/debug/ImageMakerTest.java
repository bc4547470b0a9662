/*
 * Shows a Swing window with an image that ImageMaker builds from two value sets over 10 expected
 * and 7 recognized labels, and writes that image to a GIF file when asked. The labels and values
 * are fixed in main. The frame, image maker, button and text field are static fields so that the
 * static writeFile and exitClean helpers called from the listeners can reach them. Pressing the
 * button or pressing Enter in the text field writes the file under the typed name and clears the
 * field, and closing the window disposes the frame and exits.
 */
package debug;

import edu.ucsd.asr.ImageMaker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class ImageMakerTest
{
   private static JFrame frame;
   private static ImageMaker imageMaker;
   private static JButton writeFileButton;
   private static JTextField fileNameTextField;
   
   
   /**
    *  Main method of this class.
    */
   public static void main(String[] args)
   {
      // There are 10 expected labels and 7 recognized ones, matching the 7 rows of 10 values in
      // each matrix below.
      String[] expectedLabels = { "iy", "ih", "eh", "ae", "ax", "uw", "uh",
         "aa", "ey", "ay" },
               recognizedLabels = { "iy", "ih", "eh", "ae", "ax", "uw", "uh" };
      int[][] values1 = {
       { 8, 6, 7, 3, 4, 5, 1, 6, 9, 8, },
       { 20, 4, 5, 12, 25, 3, 4, 12, 4, 5, },
       { 6, 6, 6, 10, 3, 0, 5, 4, 14, 3, },
       { 10, 0, 5, 2, 5, 21, 18, 4, 4, 9, },
       { 0, 14, 2, 6, 3, 4, 23, 12, 19, 10, },
       { 3, 0, 4, 0, 5, 6, 2, 0, 2, 7, },
       { 1, 15, 0, 2, 0, 8, 9, 4, 8, 0, } },
                values2 = {
       { 3, 2, 10, 4, 11, 5, 7, 5, 0, 9, },
       { 10, 12, 17, 8, 1, 4, 7, 11, 2, 0, },
       { 3, 10, 12, 19, 8, 5, 0, 9, 5, 4, },
       { 0, 0, 9, 2, 5, 2, 5, 0, 0, 7, },
       { 10, 2, 13, 6, 2, 10, 10, 11, 5, 0, },
       { 5, 19, 21, 16, 4, 1, 18, 24, 19, 4, },
       { 2, 8, 5, 9, 15, 6, 2, 4, 9, 10, } };
      imageMaker = new ImageMaker(expectedLabels, recognizedLabels);
      imageMaker.addValues(values1, "Values Set 1");
      imageMaker.addValues(values2, "Values Set 2");
      // The image is fetched once, after both addValues calls, and the label below is built from
      // it and never replaced.
      BufferedImage currentImage = imageMaker.getCurrentImage();
      
      frame = new JFrame("Image Maker Demo");
      frame.addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent e)
            {
               exitClean();
            }
         }
         );
      
      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();

      // REMAINDER makes each component end its row, so the scroll pane and the action panel stack
      // vertically with a 10-pixel margin.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(10, 10, 10, 10);

      frame.getContentPane().setLayout(gridBag);

      JLabel imageLabel = new JLabel(new ImageIcon(currentImage));
      // Scrollbars appear only when the image is larger than the space the pane gets.
      JScrollPane scrollPane = new JScrollPane(imageLabel,
                  ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      gridBag.setConstraints(scrollPane, c);
      frame.getContentPane().add(scrollPane);
      
      writeFileButton = new JButton("WRITE FILE");
      writeFileButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               writeFile();
            }
         }
         );
      
      fileNameTextField = new JTextField(20);
      // An action event fires when Enter is pressed in the field, so typing a name and pressing
      // Enter writes the file just as the button does.
      fileNameTextField.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               writeFile();
            }
         }
         );
      
      JPanel actionPanel = new JPanel();
      actionPanel.add(fileNameTextField);
      actionPanel.add(writeFileButton);
      gridBag.setConstraints(actionPanel, c);
      frame.getContentPane().add(actionPanel);
      
      frame.pack();
      frame.setVisible(true);
   }
   
   
   static void writeFile()
   {
      // The typed text goes straight to writeGifFile as the file name along with true, and the
      // field is cleared afterwards for the next name.
      imageMaker.writeGifFile(fileNameTextField.getText(), true);
      
      fileNameTextField.setText("");
   }
   
   
   static void exitClean()
   {
      // Disposes the window, if one was created, before ending the process with status 0.
      if (frame != null)
         frame.dispose();
      
      System.exit(0);   
   }
}
