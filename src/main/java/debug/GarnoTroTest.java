/*
 * Opens a one-button Swing window that loads configuration properties from a fixed file and lets
 * the user edit them through a ConfigurationManipulator. The constructor reads and checks the
 * properties, sets flags on each one from its index, and builds the manipulator with this frame as
 * its CMListener. Pressing the button opens or re-enables the editor and disables the frame, and
 * updateConfiguration enables it again once it is told the editor window was closed. The
 * waitingForClose flag is the state shared by these two paths, and exitClean disposes both windows
 * before ending the process.
 */
package debug;

import garnotro.CMListener;
import garnotro.CMProperty;
import garnotro.CMUtilities;
import garnotro.CMWindow;
import garnotro.ConfigurationManipulator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;

public class GarnoTroTest extends JFrame implements CMListener
{
   public static final String INIT_FILENAME = "classification.TST";

   private CMWindow editWindow;
   
   private JButton editPropertiesButton;
   
   private ConfigurationManipulator manipulator;
   private String fileName;
   private CMProperty[] properties;
   /**
    * True between opening the editor and getting a close notice; while it is set, update messages
    * that do not report a close are ignored.
    */
   private boolean waitingForClose;
   

   public static void main(String[] args)
   {
      new GarnoTroTest();
   }
   
   
   public GarnoTroTest()
   {
      super("Main Program");
      
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            exitClean();
         }
      }
      );

      GridBagLayout gridBag = new GridBagLayout();
      getContentPane().setLayout(gridBag);

      editPropertiesButton = new JButton("Edit Properties");
      editPropertiesButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               editProperties();
            }
         }
         );
      
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(20, 100, 20, 100);
      gridBag.setConstraints(editPropertiesButton, c);
      getContentPane().add(editPropertiesButton);

      
      fileName = INIT_FILENAME;
      properties = CMUtilities.getAllCMPropertiesFromFile(fileName,
         ConfigurationManipulator.DELIMITER,
         ConfigurationManipulator.KEYWORDS);
      // Either failure ends the process through exitClean, so the loop below only sees a non-null
      // array with no null entries.
      if (properties == null)
      {
         System.err.println("No valid properties in '" + fileName + "'.");
         exitClean();
      }
      else if (CMUtilities.containsNullValue(properties))
      {
         System.err.println("The properties array contains a null value.");
         exitClean();
      }

      for (int i = 0; i < properties.length; i++)
      {
         CMProperty currentProperty = properties[i];
         
         // Even indexes are required, and indexes not divisible by five allow updates; for example
         // index 0 is required but locked, index 4 is required and updatable, and index 5 is
         // optional and locked.
         final boolean isRequired = i % 2 == 0,
                       allowUpdate = i % 5 != 0;
         
         currentProperty.isRequired = new Boolean(isRequired);
         currentProperty.display = new Boolean(true);
         currentProperty.save = new Boolean(true);
         currentProperty.allowUpdate = new Boolean(allowUpdate);
      }
      
      manipulator = new ConfigurationManipulator(fileName, properties, this);
      waitingForClose = false;
      
      pack();
      setVisible(true);
   }
   
   
   private void editProperties()
   {
      // The previous window, null on first use, is passed in and the returned window replaces it,
      // so exitClean disposes the last one opened.
      editWindow = CMUtilities.openOrEnableCMWindow(editWindow, manipulator);
      waitForClose();
   }

   
   private void waitForClose()
   {
      waitingForClose = true;
      // Through the setEnabled override this also disables the button, so no further clicks reach
      // editProperties while the editor is open.
      setEnabled(false);
   }
   
   
   public void updateConfiguration(boolean windowClosed)
   {
      // While waiting, only a close notice turns the frame back on; any other update returns
      // without printing.
      if (waitingForClose)
      {
         if (windowClosed)
         {
            System.out.println("Properties editor was closed. Received 'wake up' message.");
            waitingForClose = false;
            setEnabled(true);
         }
         return;
      }
      
      System.out.print("The Main Program got an 'update' message. The Properties Editor was ");
      if (!windowClosed)
         System.out.print("NOT ");
      System.out.println("closed.");
   }
   
   
   private void exitClean()
   {
      if (editWindow != null)
         editWindow.dispose();
      dispose();
      System.exit(0);
   }
   
   
   /**
    * Keeps the button's enabled state in step with the frame's, so one call turns both on or off.
    */
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      
      editPropertiesButton.setEnabled(enabled);
   }


   /**
    * The body is empty, so a save-as does not change the fileName field.
    */
   public void updateFileNameAfterUserSavedAs(String fileName)
   {
   }
}
