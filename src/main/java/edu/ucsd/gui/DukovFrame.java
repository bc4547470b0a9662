/*
 * Runs an online isolated-word recognizer from a Swing panel. Open picks an HMM zip file, and
 * Start launches one worker thread that executes run(). That thread builds the recognizer from the
 * chosen file if none exists yet, then fetches words and fills the result, N-best, timing and
 * duration fields. The worker and the event handlers share the recognizer, the file name, the
 * thread slot and two check-box flags. Those flags are exclusive: either loop continuously or
 * recognize one word and plot it in Matlab. stop() ends the recognizer, clears both flags and
 * frees the thread slot so Start works again.
 */
package edu.ucsd.gui;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.OnLineIsolatedWordsRecognizer;
import edu.ucsd.asr.Print;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class DukovFrame extends JPanel implements Runnable{
    /**
     * Worker running run(); while it is non-null, Start only prints a warning instead of launching
     * another thread.
     */
    Thread m_runThread;
    /**
     * Path chosen through openFile; it stays null until a file is approved, and run() refuses to
     * start without it.
     */
    String m_jarFileName;
    String m_defaultDirectory = "./";
    String m_defaultFile = "hmms.zip";
    /**
     * Longest word the recognizer is built to accept, passed to its constructor in both run() and
     * Estimate noise.
     */
    double m_dmaximumWordDurationInSeconds = 3.0;
    /**
     * Volatile because the worker loop reads it while the event thread writes it from the check
     * box and from stop().
     */
    volatile boolean m_oshouldRunContinuously;
    /**
     * Read only once, after the recognition loop ends, to decide whether to plot the last word's
     * samples.
     */
    boolean m_oshouldPlotInMatlab;

    /**
     * Created lazily by run() or by Estimate noise; stop() sets it to null so the next Start
     * builds a fresh one.
     */
    OnLineIsolatedWordsRecognizer m_onLineIsolatedWordsRecognizer;

    JMenuBar menuBar1 = new JMenuBar();
    JMenu menuFile = new JMenu();
    JMenuItem menuFileExit = new JMenuItem();
    JMenu menuHelp = new JMenu();
    JMenuItem menuHelpAbout = new JMenuItem();
    JToolBar toolBar = new JToolBar();
    JButton jButton1 = new JButton();
    JButton jButton3 = new JButton();
    ImageIcon image1;
    ImageIcon image3;
    JLabel statusBar = new JLabel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel mainPanel = new JPanel();
    JFileChooser jFileChooser1 = new JFileChooser();
    JMenuItem menuFileOpen = new JMenuItem();
    JPanel leftPanel = new JPanel();
    JPanel rightPanel = new JPanel();
    JButton restartButton = new JButton();
    JPanel resultsPanel = new JPanel();
    JTextField recognizedWordTextField = new JTextField();
    JTextField bestListTextField = new JTextField();
    GridLayout gridLayout1 = new GridLayout();
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    GridLayout gridLayout2 = new GridLayout();
    JLabel wordDurationLabel = new JLabel();
    JLabel processingTimeLabel = new JLabel();
    JLabel jLabel3 = new JLabel();
    JLabel jLabel4 = new JLabel();
    JTextField wordDurationTextField = new JTextField();
    JTextField processingTimeTextField = new JTextField();
    JTextField jTextField3 = new JTextField();
    JTextField jTextField4 = new JTextField();
    GridLayout gridLayout3 = new GridLayout();
    GridLayout gridLayout4 = new GridLayout();
    JTextField jTextField5 = new JTextField();
    JTextField silenceThresholdTextField = new JTextField();
    JTextField jTextField7 = new JTextField();
    JTextField jTextField8 = new JTextField();
    JLabel jLabel5 = new JLabel();
    JLabel jLabel6 = new JLabel();
    JLabel jLabel7 = new JLabel();
    JLabel jLabel8 = new JLabel();
    JPanel jPanel3 = new JPanel();
    GridLayout gridLayout5 = new GridLayout();

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JButton stopButton = new JButton();
    JPanel jPanel4 = new JPanel();
    JCheckBox plotInMatlabCheckBox = new JCheckBox();
    JCheckBox runContinuouslyCheckBox = new JCheckBox();
    JTextField hmmFileNameTextField = new JTextField();
    JPanel jPanel5 = new JPanel();
    JButton estimateNoiseButton = new JButton();

    //Construct the panel
    public DukovFrame() {
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      // Exceptions from layout setup are printed rather than rethrown, so construction still
      // returns a panel.
      try {
        jbInit();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    /** Shows the panel with its menu bar in a window; closing the window ends the program. */
    public static void main(String[] args) {
      javax.swing.JFrame frame = new javax.swing.JFrame("Isolated words recognizer");
      DukovFrame panel = new DukovFrame();
      // The menu bar is built by the panel but never added to it, so the enclosing frame must
      // install it.
      frame.setJMenuBar(panel.menuBar1);
      frame.getContentPane().add(panel);
      frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
      frame.pack();
      frame.setVisible(true);
    }
    //Component initialization
    private void jbInit() throws Exception  {
      // Print messages go to both the console and the status bar, so warnings such as a refused
      // Start become visible to the user.
      Print.setConsoleOutput(System.out);
      Print.setGUIOutput(statusBar);
      File file = new File(this.m_defaultDirectory + this.m_defaultFile);
      // JFileChooser uses the parent directory when given a non-directory file, so dialogs open in
      // the folder that holds the default hmms.zip.
      this.jFileChooser1.setCurrentDirectory(file);
      ExtensionFileFilter filter2 = new ExtensionFileFilter("zip", "*.zip - HMM files");
      this.jFileChooser1.addChoosableFileFilter(filter2);
      //open gif files
      image1 = new ImageIcon(DukovFrame.class.getResource("openfile.gif"));
      image3 = new ImageIcon(DukovFrame.class.getResource("help.gif"));

      this.setLayout(borderLayout1);
      statusBar.setText("Hint: open a zip file with the HMM's");
      menuFile.setText("File");
      menuFileExit.setText("Exit");
      menuFileExit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          fileExit_actionPerformed(e);
        }
      });
      menuHelp.setText("Help");
      menuHelpAbout.setText("About");
      menuHelpAbout.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          helpAbout_actionPerformed(e);
        }
      });
      jButton1.setIcon(image1);
      jButton1.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButton1_actionPerformed(e);
        }
      });
      // Minimum, maximum and preferred sizes are all set to 51x27 so the toolbar cannot stretch or
      // shrink the icon button.
      jButton1.setMaximumSize(new Dimension(51, 27));
      jButton1.setMinimumSize(new Dimension(51, 27));
      jButton1.setPreferredSize(new Dimension(51, 27));
      jButton1.setToolTipText("Open File");

      jButton3.setIcon(image3);
      jButton3.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButton3_actionPerformed(e);
        }
      });
      jButton3.setMaximumSize(new Dimension(51, 27));
      jButton3.setMinimumSize(new Dimension(51, 27));
      jButton3.setPreferredSize(new Dimension(51, 27));
      jButton3.setToolTipText("Help");
      mainPanel.setBackground(Color.white);
      mainPanel.setBorder(BorderFactory.createEtchedBorder());
      mainPanel.setLayout(this.gridBagLayout1);
      menuFileOpen.setText("Open");
      menuFileOpen.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          menuFileOpen_actionPerformed(e);
        }
      });
      leftPanel.setBorder(BorderFactory.createEtchedBorder());
      leftPanel.setLayout(gridLayout5);
      rightPanel.setBorder(BorderFactory.createEtchedBorder());
      rightPanel.setLayout(this.gridLayout2);
      restartButton.setText("Start");
      restartButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          restartButton_actionPerformed(e);
        }
      });
      resultsPanel.setBorder(BorderFactory.createEtchedBorder());
      resultsPanel.setLayout(this.gridLayout1);
      recognizedWordTextField.setText("Recognized word");
      bestListTextField.setText("N-best list");
      gridLayout1.setRows(2);
      gridLayout1.setColumns(1);
      jPanel1.setBorder(BorderFactory.createEtchedBorder());
      jPanel1.setLayout(gridLayout3);
      jPanel2.setBorder(BorderFactory.createEtchedBorder());
      jPanel2.setLayout(gridLayout4);
      gridLayout2.setColumns(2);
      wordDurationLabel.setText("Word duration");
      processingTimeLabel.setText("Processing time");
      jLabel3.setText("Silence glitches");
      jLabel4.setText("Speech gliches");
      // All three side panels use 8 rows by 1 column, so each label in jPanel1 sits on the same
      // row as its field in jPanel2.
      gridLayout3.setRows(8);
      gridLayout3.setColumns(1);
      gridLayout4.setRows(8);
      gridLayout4.setColumns(1);
      jLabel5.setText("Margin");
      jLabel6.setText("Silence power threshold");
      jLabel7.setText("SNR");
      jLabel8.setText("Frame duration");
      gridLayout5.setRows(8);
      gridLayout5.setColumns(1);
      stopButton.setText("Stop");
      stopButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          stopButton_actionPerformed(e);
        }
      });
      plotInMatlabCheckBox.setText("Plot in Matlab");
      plotInMatlabCheckBox.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          plotInMatlabCheckBox_actionPerformed(e);
        }
      });
      runContinuouslyCheckBox.setText("Run continuously");
      runContinuouslyCheckBox.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          runContinuouslyCheckBox_actionPerformed(e);
        }
      });
      // Read-only; its text changes only when openFile stores a new path.
      hmmFileNameTextField.setEditable(false);
      hmmFileNameTextField.setText("HMM file name");
      // A text field fires its action event when Enter is pressed, which is when a typed threshold
      // gets applied.
      silenceThresholdTextField.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          silenceThresholdTextField_actionPerformed(e);
        }
      });
      estimateNoiseButton.setText("Estimate noise");
      estimateNoiseButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          estimateNoiseButton_actionPerformed(e);
        }
      });
      toolBar.add(jButton1);
      toolBar.add(jButton3);
      menuFile.add(menuFileOpen);
      menuFile.add(menuFileExit);
      menuHelp.add(menuHelpAbout);
      menuBar1.add(menuFile);
      menuBar1.add(menuHelp);
      this.add(toolBar, BorderLayout.NORTH);
      this.add(statusBar, BorderLayout.SOUTH);
      this.add(mainPanel, BorderLayout.CENTER);
      // Grid cell (1,1) with ipadx 167 and ipady 146 of internal padding; the results panel spans
      // both columns of row 0 above it.
      mainPanel.add(rightPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 167, 146));
      rightPanel.add(jPanel1, null);
      // Labels are added in the same order as the fields added to jPanel2, so row i pairs label i
      // with field i; reordering one list without the other mislabels values.
      jPanel1.add(wordDurationLabel, null);
      jPanel1.add(processingTimeLabel, null);
      jPanel1.add(jLabel5, null);
      jPanel1.add(jLabel3, null);
      jPanel1.add(jLabel4, null);

      jPanel1.add(jLabel6, null);
      jPanel1.add(jLabel7, null);
      jPanel1.add(jLabel8, null);
      rightPanel.add(jPanel2, null);
      jPanel2.add(wordDurationTextField, null);
      jPanel2.add(processingTimeTextField, null);
      jPanel2.add(jTextField5, null);
      jPanel2.add(jTextField3, null);
      jPanel2.add(jTextField4, null);
      jPanel2.add(silenceThresholdTextField, null);
      jPanel2.add(jTextField7, null);
      jPanel2.add(jTextField8, null);

      mainPanel.add(resultsPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 408, 0));

      resultsPanel.add(recognizedWordTextField, null);
      resultsPanel.add(bestListTextField, null);
      // Grid cell (0,1), left of rightPanel and beneath the results row.
      mainPanel.add(leftPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 23, 22));
      leftPanel.add(hmmFileNameTextField, null);
      leftPanel.add(runContinuouslyCheckBox, null);
      leftPanel.add(plotInMatlabCheckBox, null);
      // Each button sits in its own JPanel, whose default FlowLayout keeps it at preferred size
      // instead of filling a grid cell.
      leftPanel.add(jPanel3, null);
      jPanel3.add(restartButton, null);
      leftPanel.add(jPanel4, null);
      jPanel4.add(stopButton, null);
      leftPanel.add(jPanel5, null);
      jPanel5.add(estimateNoiseButton, null);
}
    //File | Exit action performed
    public void fileExit_actionPerformed(ActionEvent e) {
      System.exit(0);
    }
    //Help | About action performed
    public void helpAbout_actionPerformed(ActionEvent e) {
        showAboutDialog();
    }

    //Help toolbar button
    void jButton3_actionPerformed(ActionEvent e) {
       showAboutDialog();
    }

    void jButton1_actionPerformed(ActionEvent e) {
      openFile();
    }

    void menuFileOpen_actionPerformed(ActionEvent e) {
      openFile();
    }

    /**
     * Only records the chosen path; the file itself is read later, when run() builds a recognizer
     * from it.
     */
    void openFile() {
      int returnVal = jFileChooser1.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        String fileName = jFileChooser1.getSelectedFile().getPath();
        try {
          statusBar.setText("Using file " + fileName + "...");
        }
        catch (Exception e) {
          statusBar.setText("Error reading file " + fileName + ".");
          e.printStackTrace();

        }

        // A recognizer that already exists, for example from Estimate noise, keeps using its
        // earlier file until stop() clears it.
        this.m_jarFileName = fileName;
        this.hmmFileNameTextField.setText(this.m_jarFileName);
  }
    }

    /**
     * Worker body launched by Start. It ends by calling stop(), which clears the thread slot
     * because the caller is the worker itself.
     */
    public void run() {
      if (this.m_jarFileName == null) {
        statusBar.setText("Use the button in menu to open a file with the HMM's.");
        // Clearing the slot lets Start be pressed again once a file has been opened.
        this.m_runThread = null;
        return;
      }

      // Reuses a recognizer made by Estimate noise; otherwise builds one and shows its silence
      // threshold.
      OnLineIsolatedWordsRecognizer recognizer = this.m_onLineIsolatedWordsRecognizer;
      if (recognizer == null) {
        recognizer = new OnLineIsolatedWordsRecognizer(this.m_jarFileName, this.m_dmaximumWordDurationInSeconds);
        this.m_onLineIsolatedWordsRecognizer = recognizer;
        this.silenceThresholdTextField.setText(IO.format(recognizer.getSilencePowerThreshold()));
      }

      // At least one word is always recognized; the flag is checked after each word, so unchecking
      // Run continuously ends the loop after the current word.
      while (true) {
        String bestLabel = recognizer.getWord();
        this.recognizedWordTextField.setText(bestLabel);
        this.bestListTextField.setText(recognizer.getNBestList());
        // The time arrives in milliseconds; for example 1250 ms is divided to 1.25 before
        // formatting and " sec." is appended.
        this.processingTimeTextField.setText(IO.format(recognizer.getTimeSpentToRecognizeLastWordInMilliseconds() / 1000.0) + " sec.");
        this.wordDurationTextField.setText(IO.format(recognizer.getDurationOfLastRecognizedWordInSeconds()) + " sec.");
        if (this.m_oshouldRunContinuously == false) {
          break;
        }
      }

      // The check boxes are exclusive, so plotting follows only a single-word run; nothing is
      // plotted when the speech without silence is null.
      if (this.m_oshouldPlotInMatlab) {
        int[] speechWithoutSilence = recognizer.getSpeechWithoutSilenceOfLastWord();
        int[] allSpeech = recognizer.getAllSpeechSamples();
        if (speechWithoutSilence != null) {
          // Speech without silence goes to plot number 1 and all samples to plot number 2.
          MatlabInterfacer.plotArray(speechWithoutSilence, "speech",1);
          MatlabInterfacer.plotArray(allSpeech, "speechandsilence",2);
        }
      }

      stop();
    } //run

    /**
     * Called both from the worker at the end of run() and from the Stop button on the event
     * thread.
     */
    private void stop() {
      // Clearing the flag makes a running loop exit after its current word.
      this.m_oshouldRunContinuously = false;
      this.runContinuouslyCheckBox.setSelected(false);
      this.m_oshouldPlotInMatlab = false;
      this.plotInMatlabCheckBox.setSelected(false);
      if (this.m_onLineIsolatedWordsRecognizer != null) {
        this.m_onLineIsolatedWordsRecognizer.stop();
      }
      // Nulled so the next run constructs a new recognizer instead of reusing this one.
      this.m_onLineIsolatedWordsRecognizer = null;

      if (this.m_runThread != null) {
        try {
          // Waits at most 300 ms for the worker to finish before deciding whether to free the
          // slot.
          this.m_runThread.join(300);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Clearing the thread lets Start launch a new one; a worker still running clears it itself
      // when it ends.
      if (this.m_runThread == null || this.m_runThread == Thread.currentThread() || !this.m_runThread.isAlive()) {
        this.m_runThread = null;
      }
    }

    /**
     * Opens a modal About box centred on screen; for example a 400x300 dialog on a 1920x1080
     * screen is placed at (760, 390).
     */
    public void showAboutDialog() {
      DukovFrame_AboutBox dlg = new DukovFrame_AboutBox();
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      int w = (int) dlgSize.getWidth();
      int h = (int) dlgSize.getHeight();
      dlg.setLocation((screenSize.width) / 2 - w / 2, (screenSize.height) / 2 - h /
                      2);

      // Modal, so the call returns only after the dialog is closed.
      dlg.setModal(true);
      dlg.show();
    }

    /**
     * Launches at most one worker at a time, guarded by m_runThread, which only stop() or run()
     * itself set back to null.
     */
    void restartButton_actionPerformed(ActionEvent e) {
      if (this.m_runThread == null) {
        this.m_runThread = new Thread(this,"Dukov");
        this.m_runThread.start();
      }
      else {
        Print.warning("Can't init. thread already running.");
      }
    }

    /**
     * Checking Run continuously clears Plot in Matlab, keeping the two modes exclusive.
     */
    void runContinuouslyCheckBox_actionPerformed(ActionEvent e) {
      this.m_oshouldRunContinuously = this.runContinuouslyCheckBox.isSelected();
      if (this.m_oshouldPlotInMatlab) {
        this.m_oshouldPlotInMatlab = false;
        this.plotInMatlabCheckBox.setSelected(false);
      }
    }

    /**
     * The reverse of the check box above: checking Plot in Matlab clears Run continuously.
     */
    void plotInMatlabCheckBox_actionPerformed(ActionEvent e) {
      this.m_oshouldPlotInMatlab = this.plotInMatlabCheckBox.isSelected();
      if (this.m_oshouldRunContinuously) {
        this.m_oshouldRunContinuously = false;
        this.runContinuouslyCheckBox.setSelected(false);
      }
    }

    /**
     * Runs on the event thread, so stop()'s join can hold the interface for up to 300 ms.
     */
    void stopButton_actionPerformed(ActionEvent e) {
      this.runContinuouslyCheckBox.setSelected(false);
      stop();
    }

    /**
     * Applies a typed silence power threshold to the live recognizer and does nothing until one
     * exists.
     */
    void silenceThresholdTextField_actionPerformed(ActionEvent e) {
      String value = this.silenceThresholdTextField.getText();
      OnLineIsolatedWordsRecognizer recognizer = this.m_onLineIsolatedWordsRecognizer;
      if (recognizer == null) {
        return;
      }
      double newThreshold = recognizer.getSilencePowerThreshold();
      try {
        // A value that does not parse skips the setter, leaves the recognizer unchanged and
        // reports the bad text in the status bar.
        newThreshold = Double.parseDouble(value);
        recognizer.setSilencePowerThreshold(newThreshold);
        // Rewrites the field with IO.format so it shows the value actually applied.
        this.silenceThresholdTextField.setText(IO.format(newThreshold));
      }
      catch (Exception ex) {
        this.statusBar.setText(value + " is not a valid 'double'");
      }

    }

    /**
     * Builds a new recognizer immediately and shows its silence threshold; the next Start reuses
     * it instead of creating another.
     */
    void estimateNoiseButton_actionPerformed(ActionEvent e) {
      this.m_onLineIsolatedWordsRecognizer = new OnLineIsolatedWordsRecognizer(this.m_jarFileName,this.m_dmaximumWordDurationInSeconds);
      this.silenceThresholdTextField.setText(IO.format(this.m_onLineIsolatedWordsRecognizer.getSilencePowerThreshold()));
    }

    /**
     * Stops only the recognizer, leaving the flags, check boxes, reference and thread slot as they
     * are, unlike stop().
     */
    public void die() {
      if (this.m_onLineIsolatedWordsRecognizer != null) {
        this.m_onLineIsolatedWordsRecognizer.stop();
      }
    }
}
