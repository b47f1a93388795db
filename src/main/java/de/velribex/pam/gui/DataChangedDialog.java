/*
 * Asks in a modal dialog whether unsaved changes to a Material should be saved, discarded or the
 * close cancelled, and reports the answer through two public flags. The caller shows the dialog,
 * waits for dispose to end the modal wait, then reads save and backToDialog. Save gives true and
 * false, Don't Save gives false and false, and Cancel or closing the window keeps the initial
 * false and true. Both the title and the label include the material's name when it is non-empty,
 * else a generic translated text.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.Material;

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
import java.io.Serial;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class DataChangedDialog extends JDialog {

    private static final Logger LOGGER = Utils.getLogger(DataChangedDialog.class);

    @Serial
    private static final long serialVersionUID = -5849662794311592588L;
    private final JPanel panel2 = new JPanel();
    private final BorderLayout borderLayout2 = new BorderLayout();
    private final JLabel label = new JLabel();
    /**
     * Must be non-null, since the public constructor calls mat.getName() while computing the title
     * before the superclass is built.
     */
    private final Material mat;
    private final JPanel buttonPanel = new JPanel();
    private final JButton saveButton = new JButton();
    private final JButton dontSaveButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JPanel mainPanel = new JPanel();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * Read by the caller after the dialog closes; the initial values are the cancel answer, so any
     * close path that leaves them untouched means cancel.
     */
    public boolean save = false;
    public boolean backToDialog = true;

    /**
     * Konstruktormethode: Initialisiert eine DataChangedDialog Instanz und
     * die Grafikelemente im Dialog.
     */
    private DataChangedDialog(Frame frame, String title, boolean modal, Material mat) {
        super(frame, title, modal);
        this.mat = mat;
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing disposes the dialog, which still ends the modal wait; the flags keep
                // their cancel values.
                dispose();
            }
        });
        // An exception from jbInit is only logged; the icon and pack are then skipped.
        try {
            jbInit();
            this.setIconImage(PamIcons.PAM_LOGO);
            pack();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
    }

    public DataChangedDialog(Material mat) {
        // Passes a null owner frame and modal true; the same name check is repeated in jbInit for
        // the label text.
        this(null, mat.getName() != null && !mat.getName().isEmpty() ? Translation.getDefault().generateText("DataChangedDialog", mat.getName())
            : Translation.getDefault().getText("DataChangedDialog"), true, mat);
    }

    private void jbInit() throws Exception {
        panel2.setLayout(borderLayout2);
        saveButton.setText(Translation.getDefault().getText("Save"));
        saveButton.addActionListener(this::saveButton_actionPerformed);
        dontSaveButton.setText(Translation.getDefault().getText("dontSaveButton"));
        dontSaveButton.addActionListener(this::dontSaveButton_actionPerformed);
        cancelButton.setText(Translation.getDefault().getText("OptionCancel"));
        cancelButton.addActionListener(this::cancleButton_actionPerformed);
        panel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        panel2.setMinimumSize(new Dimension(350, 107));
        panel2.setPreferredSize(new Dimension(350, 100));
        getContentPane().add(panel2);
        mainPanel.setBorder(BorderFactory.createCompoundBorder(new javax.swing.border.EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)),
                BorderFactory.createEmptyBorder(5, 5, 0, 5)));
        mainPanel.setLayout(gridBagLayout1);
        if (mat.getName() != null && !mat.getName().isEmpty())
            label.setText(Translation.getDefault().generateText("DataChangedDialog", mat.getName()));
        else
            label.setText(Translation.getDefault().getText("DataChangedDialog"));
        buttonPanel.add(saveButton, null);
        buttonPanel.add(dontSaveButton, null);
        buttonPanel.add(cancelButton, null);
        // The label is the only cell in the grid; with zero weights GridBagLayout centres it in
        // the panel, and the WEST anchor only matters inside its own cell.
        mainPanel.add(label, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        panel2.add(buttonPanel, BorderLayout.SOUTH);
        panel2.add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Each button handler sets the flags before dispose, so they are final by the time the
     * caller's modal wait returns.
     */
    private void saveButton_actionPerformed(ActionEvent e) {
        this.save = true;
        this.backToDialog = false;
        dispose();
    }

    private void dontSaveButton_actionPerformed(ActionEvent e) {
        this.backToDialog = false;
        dispose();
    }

    /**
     * Leaves both flags at their initial values, the same result as closing the window.
     */
    private void cancleButton_actionPerformed(ActionEvent e) {
        dispose();
    }
}
