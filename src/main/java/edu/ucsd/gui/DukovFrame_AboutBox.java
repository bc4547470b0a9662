/*
 * Builds a fixed-size About dialog: three lines of text stacked in a bordered grid panel, above a
 * panel holding one OK button that disposes the dialog when pressed.
 */
package edu.ucsd.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * About dialog of DukovFrame: what the window does, and an OK button that closes it.
 */
public class DukovFrame_AboutBox extends JDialog {
    /**
     * Three rows and one column, so each of the three labels added in the constructor fills one
     * row.
     */
    JPanel textPanel = new JPanel(new GridLayout(3, 1));
    JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton("OK");

    public DukovFrame_AboutBox() {
      setTitle("About");
      textPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      textPanel.add(new JLabel("Isolated words recognizer"));
      textPanel.add(new JLabel("Recognizes one spoken word at a time with the HMMs of a zip file."));
      textPanel.add(new JLabel("edu.ucsd.gui.DukovFrame"));
      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });
      buttonPanel.add(okButton);
      getContentPane().add(textPanel, BorderLayout.CENTER);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      setResizable(false);
      // Sizes the dialog to its panels' preferred sizes; it comes after every component is added
      // so that the size includes them.
      pack();
    }
}
