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
 * A simple dialog to select an interval in which there are 2 double-fields to choose a min and a max
 */
public class IntervalSelectionDialog extends JDialog {
    private static final Logger LOGGER = Utils.getLogger(IntervalSelectionDialog.class);

    /**
     * Serialization version id for this dialog class.
     */
    private static final long serialVersionUID = 5453525031366462410L;

    private final JPanel panel1 = new JPanel();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private double min;
    private double max;
    private final JPanel buttonPanel = new JPanel();
    private final JButton okButton = new JButton();
    private final JPanel mainPanel = new JPanel();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final JLabel minLabel = new JLabel();
    private final JTextField minTextField = new JTextField();
    private final JLabel maxLabel = new JLabel();
    private final JTextField maxTextField = new JTextField();
    /**
     * True only after the window's close button was used. OK never sets it, so callers use it to
     * tell a cancel from a confirm.
     */
    private boolean close = false;

    /**
     * Constructs an IntervalSelectionDialog with the standard title
     * localized using the default translation resource
     * @param frame Parent frame
     * @param min initial value for min
     * @param max initial value for max
     */
    public IntervalSelectionDialog(final Frame frame, double min, double max) {
        // Always modal, titled from the default translation.
        this(frame, Translation.getDefault().getText("IntervalSelectionDialogTitle"), true, min, max);
    }

    /**
     * Constructs an IntervalSelectionDialog
     * @param frame Parent frame
     * @param title Dialog title
     * @param modal True if the dialog is a modal dialog
     * @param min initial value for min
     * @param max initial value for max
     */
    private IntervalSelectionDialog(final Frame frame, final String title, final boolean modal, double min, double max) {
        super(frame, title, modal);
        // Dispose the dialog and remember that it was closed via the window's close button
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                IntervalSelectionDialog.this.dispose();
                IntervalSelectionDialog.this.close = true;
            }
        });
        this.min = min;
        this.max = max;
        // Any setup failure is only logged. The dialog is still placed and can be shown partly
        // built.
        try {
            jbInit();
            setIconImage(PamIcons.PAM_LOGO);
            minTextField.setText(Formatting.formatDouble(min));
            maxTextField.setText(Formatting.formatDouble(max));
            pack();

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }

        // Runs after pack(), so centring uses the packed size.
        setLocationRelativeTo(frame);

    }

    /**
     * Returns the bounds last parsed, or the constructor values if OK was never pressed.
     */
    public double getMin() { return min; }

    public double getMax() { return max; }

    private void jbInit() throws Exception {
        panel1.setLayout(borderLayout1);
        okButton.setText(Translation.getDefault().getText("OkButton"));
        okButton.addActionListener(this::okButton_actionPerformed);
        panel1.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        panel1.setMinimumSize(new Dimension(150, 87));
        panel1.setPreferredSize(new Dimension(200, 100));
        mainPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 0, 5)));
        mainPanel.setLayout(gridBagLayout1);
        minLabel.setText(Translation.getDefault().getText("IntervalSelectionStart"));
        minTextField.setColumns(8);
        maxLabel.setText(Translation.getDefault().getText("OptionEnd"));
        maxTextField.setColumns(8);
        getContentPane().add(panel1);
        panel1.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(okButton, null);
        panel1.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(minLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        mainPanel.add(minTextField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(maxLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        mainPanel.add(maxTextField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        // Enter triggers OK. getRootPane() only works once mainPanel is inside the content pane,
        // so this must stay after the add calls above.
        mainPanel.getRootPane().setDefaultButton(okButton);
    }

    /**
     * Called when the OK button is clicked. close dialog
     * @param e Definition of the action
     */
    private void okButton_actionPerformed(final ActionEvent e) {
        try {
            final String minStr = minTextField.getText();
            final String maxStr = maxTextField.getText();
            // The fields are assigned before validation. After a rejected attempt, getMin/getMax
            // hold the rejected values, and if only max failed to parse, min is already updated.
            min = Formatting.parseDouble(minStr);
            max = Formatting.parseDouble(maxStr);
            // Equal bounds are rejected too; for example, min 5 and max 5 shows the interval
            // error.
            if (min >= max) {
                Utils.showErrorMessageDialog(this, Translation.getDefault().getText("IntervalSelectionIntervalError"));
            } else {
                // The dialog closes only on a valid interval, with close left false.
                dispose();
            }
        } catch (NumberFormatException nfe) {
            Utils.showErrorMessageDialog(this, Translation.getDefault().getText("IntervalSelectionParseError"));

        }
    }

    /**
     * Return the close state
     * @return the close state
     */
    public boolean isClose() {
        // Stays false after a confirm through OK.
        return close;
    }
}
