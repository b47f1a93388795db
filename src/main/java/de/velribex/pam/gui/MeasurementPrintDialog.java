package de.velribex.pam.gui;

import de.velribex.pam.PAMException;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.export.Exporter;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * File > Print > measurement series: picks one measurement series of the material and prints it
 * the way the material data are printed, as an HTML page from the exporter's Messreihe scheme that
 * is handed to the system's viewer.
 */
public class MeasurementPrintDialog extends JDialog {
    private static final Logger LOGGER = Utils.getLogger(MeasurementPrintDialog.class);

    private final JComboBox<Measurement> measurementComboBox = new JComboBox<>();
    private final Exporter exporter;
    private final PAMFrame pamFrame;
    private final Material mat;

    /**
     * The factory is taken like in the other print and export dialogs; printing opens no further
     * dialog, so it is not kept.
     */
    public MeasurementPrintDialog(GuiFactory guiFactory, Exporter exporter, PAMFrame frame, String title, boolean modal, Material mat) {
        super(frame, title, modal);
        Objects.requireNonNull(guiFactory);
        this.exporter = Objects.requireNonNull(exporter);
        this.pamFrame = frame;
        this.mat = mat;
        setIconImage(PamIcons.PAM_LOGO);

        // The box follows the order of mat.measurementRefs, so its index is the measurement index.
        if (mat.measurementRefs != null) {
            for (Measurement measurementRef : mat.measurementRefs) {
                measurementComboBox.addItem(measurementRef);
            }
        }

        JLabel nameLabel = new JLabel(Translation.getDefault().getText("SelectMeasurementName"));
        JButton okButton = new JButton(Translation.getDefault().getText("OkButton"));
        okButton.addActionListener(this::okButton_actionPerformed);
        okButton.setEnabled(measurementComboBox.getItemCount() > 0);
        JButton cancelButton = new JButton(Translation.getDefault().getText("OptionCancel"));
        cancelButton.addActionListener(event -> dispose());
        okButton.setPreferredSize(cancelButton.getPreferredSize());

        JPanel selectPanel = new JPanel(new GridBagLayout());
        selectPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        selectPanel.add(nameLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        selectPanel.add(measurementComboBox,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.add(selectPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * Writes the selected series to a temporary HTML file and opens it like the material data
     * print does. The dialog closes in any case; a failure is reported on the main frame.
     */
    private void okButton_actionPerformed(ActionEvent e) {
        int measurementIndex = measurementComboBox.getSelectedIndex();
        dispose();
        try {
            File tmpFile = File.createTempFile("pamMeasurement", ".html");
            // Removed only when this JVM ends, so the viewer can still read it meanwhile.
            tmpFile.deleteOnExit();
            String fileName = tmpFile.getAbsolutePath();
            // A file that could not be written has already been reported by the export; nothing
            // is opened then.
            if (exporter.exportMeasurement(Exporter.ExportFormat.HTML_MEASUREMENT.key(), mat, measurementIndex, tmpFile.toPath())) {
                // Opened through the configured shell's start command, which passes the file to
                // the system's default viewer.
                String[] args = new String[] {Utils.getShellName(), "/c", "start", "", fileName};
                Runtime.getRuntime().exec(args);
            }
        } catch (IOException | PAMException ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
            Utils.showMessageDialog(Translation.getDefault().getText("PrintFailedError"), pamFrame);
        }
    }
}
