/*
 * Offers a small dialog that lists the material types from DataAccess in a combo box and deletes
 * the chosen one on OK. The public constructor builds a non-modal dialog with a translated title,
 * and jbInit lays out the selection row and the OK, Cancel and Help buttons. The OK handler checks
 * whether the type still has materials before deleting it, reports problems through Utils error
 * dialogs, and then disposes the dialog whichever branch ran.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamHelp;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.MaterialType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class DeleteMaterialTypeDialog
extends JDialog {
    private static final long serialVersionUID = 3106771044649280897L;

    private final JPanel panel1 = new JPanel();

    private final BorderLayout borderLayout1 = new BorderLayout();

    private final JPanel buttonPanel = new JPanel();

    private final JButton okButton = new JButton();

    private final JButton cancelButton = new JButton();

    private final JButton helpButton = new JButton();

    private final JPanel selectionPanel = new JPanel();

    private final GridBagLayout gridBagLayout1 = new GridBagLayout();

    private final JLabel nameLabel = new JLabel();

    private static final Logger LOGGER = Utils.getLogger(DeleteMaterialTypeDialog.class);

    /**
     * Filled once, when the dialog is constructed, from the list DataAccess returns at that
     * moment, so types added or removed later appear only in a newly created dialog. Because of
     * the wildcard element type, the OK handler casts the selection back to MaterialType.
     */
    private final JComboBox<?> materialTypeComboBox = new JComboBox<>(DataAccess.getAllMaterialTypes()
            .toArray());

    private Border border1;

    private Border border2;

    /**
     * Any exception from building or packing the layout is only logged at WARNING, so the dialog
     * is still centred on the frame and can be shown with a partial layout.
     */
    private DeleteMaterialTypeDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);

        setIconImage(PamIcons.PAM_LOGO);
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }

        setLocationRelativeTo(frame);
    }

    /**
     * Passes false for modal, so the owning frame stays usable while this dialog is open.
     */
    public DeleteMaterialTypeDialog(JFrame frame) {
        this(frame, Translation.getDefault().getText("DeleteTypeOfMeterial"), false);
    }

    private void jbInit()
    throws Exception {
        // Connects the Help button and the dialog's root pane to the two given help topic ids.
        PamHelp.enableHelp(this.helpButton, this.getRootPane(), "loeschen_von_daten_htm", "delete_material_data_htm");

        // The selection row gets a raised etched frame with 5 px of inner padding, and the outer
        // panel gets 5 px of padding on every side except the bottom, where the button row sits.
        border1 = BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED,
                Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5,
                        5, 5, 5));
        border2 = BorderFactory.createEmptyBorder(5, 5, 0, 5);
        panel1.setLayout(borderLayout1);

        this.okButton.setText(Translation.getDefault().getText("OkButton"));
        this.okButton.addActionListener(this::okButton_actionPerformed);
        this.cancelButton.setText(Translation.getDefault().getText("OptionCancel"));
        this.cancelButton.addActionListener(this::cancelButton_actionPerformed);
        // Runs after the Cancel text is set, so OK and Help take the preferred size computed for
        // the translated Cancel label and the three buttons match.
        this.okButton.setPreferredSize( cancelButton.getPreferredSize());
        this.helpButton.setPreferredSize(this.cancelButton.getPreferredSize());

        this.selectionPanel.setLayout(gridBagLayout1);
        this.nameLabel.setText(Translation.getDefault().getText("MaterialType"));
        this.selectionPanel.setBorder(border1);
        this.materialTypeComboBox.setPreferredSize(new Dimension(150, 24));
        // The drop-down shows at most three types at once and scrolls for the rest.
        this.materialTypeComboBox.setMaximumRowCount(3);
        panel1.setBorder(border2);
        this.getContentPane().add(panel1);

        panel1.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        panel1.add(selectionPanel, BorderLayout.CENTER);
        selectionPanel.add(
                           nameLabel,
                           new GridBagConstraints(0,
                                   0,
                                   1,
                                   1,
                                   0,
                                   0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0),
                                   0,
                                   0));
        // Column 1 with weightx 1 and horizontal fill lets the combo box take all extra width
        // while the label in column 0 keeps its natural size; the 5 px left inset separates the
        // two.
        selectionPanel.add(
                           materialTypeComboBox,
                           new GridBagConstraints(1,
                                   0,
                                   1,
                                   1,
                                   1,
                                   0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 5, 0, 0),
                                   0,
                                   0));
    }

    private void cancelButton_actionPerformed(ActionEvent e) {
        this.dispose();
    }

    private void okButton_actionPerformed(ActionEvent e) {
        // The combo box holds only the objects returned by getAllMaterialTypes, and this cast
        // relies on that.
        MaterialType mType = (MaterialType)this.materialTypeComboBox.getSelectedItem();

        try {
            // A type that still has materials is not deleted: the user gets an error message and
            // the dialog then closes with nothing changed.
            if (DataAccess.materialTypeHasMaterials(mType)) {
                Utils.showErrorMessageDialog(this,
                                             Translation.getDefault().getText("NoMaterialsOfThatType"));
            } else {
                DataAccess.deleteMaterialType(mType);
            }
        } catch (SQLException exc) {
            Utils.showErrorMessageDialog(this,
                                         Translation.getDefault().getText("MaterialDeleteError"));
        }

        this.dispose();
    }
}
