/*
 * Modal dialog on the main frame that lets the user pick one of the given measurements from a
 * combo box. After the blocking setVisible call, the caller checks isOkSelected and then reads
 * getSelectedMeasurement. OK and Cancel each record their choice before disposing the dialog.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Const;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.Measurement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class SelectMeasurementDialog extends JDialog {
   private static final Logger LOGGER = Utils.getLogger(SelectMeasurementDialog.class);
   private static final long serialVersionUID = 8736450993826513295L;
   private final JPanel mainPanel = new JPanel();
   private final JPanel buttonPanel = new JPanel();
   private final JPanel selectPanel = new JPanel();
   private final GridBagLayout gridBagLayout1 = new GridBagLayout();
   private final BorderLayout borderLayout1 = new BorderLayout();
   private final JComboBox<Measurement> measurementComboBox = new JComboBox<>();
   private final JButton okButton = new JButton();
   private final JLabel nameLabel = new JLabel();
   private final JButton cancelButton = new JButton();
   /**
    * The caller's array itself; its elements are added to the combo box in array order.
    */
   private final Measurement[] measurements;
   /**
    * Holds Const.OK or Const.CANCEL once a button is pressed; closing the window sets neither, so
    * it keeps its initial value.
    */
   private int selectedAction;

   private SelectMeasurementDialog(final Frame frame, final String title, final boolean modal, final Measurement[] measurements) {
      super(frame, title, modal);
      setIconImage(PamIcons.PAM_LOGO);
      this.measurements = measurements;

      // A failure while building or filling the dialog is only logged; the dialog still opens,
      // possibly without entries.
      try {
         jbInit();
         setEntries();
         pack();
      } catch(final Exception ex) {
         LOGGER.log(Level.WARNING, "Encountered Exception", ex);
      }
      setLocationRelativeTo(frame);
   }

   public SelectMeasurementDialog(final Measurement[] measurements) {
      this(PAMFrame.pamFrame, Translation.getDefault().getText("SelectMeasurementDialogTitle"), true, measurements);
   }

   /**
    * The first measurement added becomes the combo box's initial selection, and each entry is
    * shown through its toString.
    */
   private void setEntries() {
      for(int i = 0; i < measurements.length; i++) {
         measurements[i].name = measurements[i].name;
         measurementComboBox.addItem(measurements[i]);
      }
   }

   private void jbInit() throws Exception {
      mainPanel.setLayout(borderLayout1);
      selectPanel.setLayout(gridBagLayout1);
      nameLabel.setText(Translation.getDefault().getText("SelectMeasurementName"));
      // At most three entries are visible in the open list before it scrolls.
      measurementComboBox.setMaximumRowCount(3);
      selectPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      okButton.setText(Translation.getDefault().getText("OkButton"));
      okButton.addActionListener(this::okButton_actionPerformed);
      cancelButton.setText(Translation.getDefault().getText("OptionCancel"));
      cancelButton.addActionListener(this::cancelButton_actionPerformed);
      // OK takes Cancel's preferred size, so both buttons match.
      okButton.setPreferredSize(cancelButton.getPreferredSize());
      mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      getContentPane().add(mainPanel);

      mainPanel.add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);

      mainPanel.add(selectPanel, BorderLayout.CENTER);
      selectPanel.add(nameLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      selectPanel.add(measurementComboBox,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
   }

   /**
    * Returns the selected Measurement object itself, or null when the array was empty.
    */
   Measurement getSelectedMeasurement() {
      return (Measurement)measurementComboBox.getSelectedItem();
   }

   /**
    * True only when selectedAction equals Const.OK, which the OK handler sets.
    */
   public boolean isOkSelected() {
      if(selectedAction == Const.OK) {
         return true;
      }
      return false;
   }

   private void okButton_actionPerformed(final ActionEvent e) {
      selectedAction = Const.OK;
      dispose();
   }

   private void cancelButton_actionPerformed(final ActionEvent e) {
      selectedAction = Const.CANCEL;
      dispose();
   }
}
