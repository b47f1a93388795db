/*
 * Modal dialog on the main frame that shows one calculated beta value, read-only and labelled with
 * the unit 1/MPa. OK only disposes the dialog, while closing it through the window also sets the
 * close flag. After the blocking setVisible call, a caller can use isClose to tell the two cases
 * apart.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Display for calculated values
 *
 */

public class SedlackOutput extends JDialog {

   private static final Logger LOGGER = Utils.getLogger(SedlackOutput.class);
   private static final long serialVersionUID = 12346478L;
   private final JPanel panel2 = new JPanel();
   private final BorderLayout borderLayout2 = new BorderLayout();
   private final JPanel buttonPanel = new JPanel();
   private final JButton okButton = new JButton();
   private final JPanel mainPanel = new JPanel();
   private final GridBagLayout gridBagLayout1 = new GridBagLayout();
   private final JLabel betaLabel = new JLabel();
   private final JTextField betaTextField = new JTextField();
   private final JLabel unitLabel = new JLabel();
   /**
    * Set only by the window-close handler; the OK button leaves it unchanged, and setClose lets a
    * caller reset it.
    */
   private boolean close = false;

   /**
    * If building the components fails, the exception is only logged, and the dialog is still
    * centred on frame.
    */
   private SedlackOutput(final Frame frame, final String title, final boolean modal, final double beta) {
      super(frame, title, modal);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(final WindowEvent e) {
            dispose();
            close = true;
         }
      });

      try {
         jbInit();
         setIconImage(PamIcons.PAM_LOGO);
         // Double.toString is used as is, so small values appear in exponent form: for example,
         // 0.0001 shows as 1.0E-4, while 0.00125 shows as 0.00125.
         betaTextField.setText(Double.toString(beta));
         pack();
      } catch(final Exception ex) {
         LOGGER.log(Level.WARNING, "Encountered Exception", ex);
      }
      setLocationRelativeTo(frame);
   }

   /**
    * Opens modally on the main application frame with the translated title.
    */
   public SedlackOutput(final double beta) {
      this(PAMFrame.pamFrame, Translation.getDefault().getText("SedlackOutputDialog"), true, beta);
   }

   private void jbInit() throws Exception {
      panel2.setLayout(borderLayout2);
      okButton.setText(Translation.getDefault().getText("OkButton"));
      okButton.addActionListener(this::okButton_actionPerformed);
      panel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
      panel2.setMinimumSize(new Dimension(170, 107));
      panel2.setPreferredSize(new Dimension(250, 100));
      mainPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)),
            BorderFactory.createEmptyBorder(5, 5, 0, 5)));
      mainPanel.setLayout(gridBagLayout1);
      betaLabel.setText(Translation.getDefault().getText("Beta"));
      unitLabel.setText("1/MPa");
      betaTextField.setColumns(8);
      // Display only; the value cannot be edited here.
      betaTextField.setEditable(false);
      getContentPane().add(panel2);

      panel2.add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.add(okButton, null);

      panel2.add(mainPanel, BorderLayout.CENTER);
      // Label, value and unit share grid row 2; the value and unit columns take the extra width.
      mainPanel.add(betaLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
      mainPanel.add(betaTextField,
            new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
      mainPanel.add(unitLabel,
            new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
   }

   private void okButton_actionPerformed(final ActionEvent e) {
      dispose();
   }

   public boolean isClose() {
      return close;
   }

   public void setClose(final boolean close) {
      this.close = close;
   }
}
