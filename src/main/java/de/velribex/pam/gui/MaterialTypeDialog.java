/*
 * Builds a dialog for creating a new material type, with a name field, a kind radio pair, a
 * structure radio pair and OK, Cancel and Help buttons. OK trims the name, rejects empty input,
 * checks the database for a case-insensitive duplicate, then inserts a MaterialType and closes.
 * The structure choice is enabled only while the plastic kind is selected, driven by a change
 * listener on the plastic button. The constructor builds the components, groups the radios, packs,
 * and centers the dialog on its owner.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamHelp;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;

public class MaterialTypeDialog extends JDialog {
    private static final Logger LOGGER = Utils.getLogger(MaterialTypeDialog.class);

    private static final long serialVersionUID = -689042110947889665L;
    private final JPanel panel1 = new JPanel();
    private final JPanel structurePanel = new JPanel();
    private final JPanel mainPanel = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    private final JPanel kindPanel = new JPanel();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final JTextField nameTextField = new JTextField();
    private final JLabel nameLabel = new JLabel();
    private final JLabel kindLabel = new JLabel();
    private final JLabel structureLabel = new JLabel();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JButton helpButton = new JButton();
    private final JRadioButton plasticRadioButton = new JRadioButton();
    private final JRadioButton fillerRadioButton = new JRadioButton();
    private final JRadioButton amorphRadioButton = new JRadioButton();
    private final JRadioButton crystalRadioButton = new JRadioButton();
    /**
     * Each ButtonGroup makes its pair of radio buttons mutually exclusive. Kind and structure are
     * chosen independently.
     */
    private final ButtonGroup kindGroup = new ButtonGroup();
    private final ButtonGroup structureGroup = new ButtonGroup();

    /**
     * Dialog zum hinzufuegen eines neuen Materialtyps
     * Macht die Eingaben über das GUI
     * Scheibt in die DB und speichert diese
     *
     * @param guiFactory Fabrik die Dialoge erzeugt
     * @param frame Aufrufendes Frame, damit der Dialog zentriert werden kann
     * @param title Titel des Dialogs
     * @param modal Modale ausführung?
     */
    public MaterialTypeDialog(GuiFactory guiFactory, Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            // The radio buttons are grouped after jbInit, once they are configured and placed.
            jbInit();
            kindGroup.add(plasticRadioButton);
            kindGroup.add(fillerRadioButton);
            structureGroup.add(amorphRadioButton);
            structureGroup.add(crystalRadioButton);
            pack();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
        // Centering happens after pack so the final size is used. It runs outside the try, so it
        // also happens when initialisation failed.
        setLocationRelativeTo(frame);
    }

    public MaterialTypeDialog(GuiFactory guiFactory, JFrame frame) {
        // Opens a non-modal dialog with the translated default title.
        this(guiFactory, frame, Translation.getDefault().getText("MaterialTypeDialogTitle"), false);
    }

    /**
     * GUI Aufbau
     * @throws Exception
     */
    private void jbInit() throws Exception {
        PamHelp.enableHelp(helpButton, getRootPane(), "materialtyp_anlegen_htm", "definition_of_material_types_htm");

        this.panel1.setLayout(this.borderLayout1);
        this.mainPanel.setLayout(this.gridBagLayout1);
        this.nameLabel.setText(Translation.getDefault().getText("MaterialTypeName"));
        this.nameTextField.setColumns(20);
        this.kindLabel.setText(Translation.getDefault().getText("MaterialTypeKind"));
        this.structureLabel.setText(Translation.getDefault().getText("MaterialTypeStructure"));
        this.okButton.setText(Translation.getDefault().getText("OkButton"));
        this.okButton.addActionListener(this::okButton_actionPerformed);
        this.cancelButton.setText(Translation.getDefault().getText("OptionCancel"));
        this.cancelButton.addActionListener(this::cancelButton_actionPerformed);
        // The Cancel text is set before this line, so its preferred size already reflects the
        // text. OK and Help copy that size, which gives all three buttons the same dimensions.
        this.okButton.setPreferredSize(this.cancelButton.getPreferredSize());
        this.helpButton.setPreferredSize(this.cancelButton.getPreferredSize());
        // Fixed radio sizes keep both pairs aligned in the same column width.
        this.plasticRadioButton.setPreferredSize(new Dimension(100, 18));
        // Plastic and amorphous are the defaults, matching the structure controls being enabled
        // when the dialog opens.
        this.plasticRadioButton.setSelected(true);
        this.plasticRadioButton.setText(Translation.getDefault().getText("Plastics"));
        this.fillerRadioButton.setPreferredSize(new Dimension(100, 18));
        this.fillerRadioButton.setText(Translation.getDefault().getText("Filler"));
        this.amorphRadioButton.setPreferredSize(new Dimension(100, 18));
        this.amorphRadioButton.setSelected(true);
        this.amorphRadioButton.setText(Translation.getDefault().getText("MaterialTypeAmorphous"));
        this.crystalRadioButton.setPreferredSize(new Dimension(100, 18));
        this.crystalRadioButton.setText(Translation.getDefault().getText("SemiCristalline"));
        this.mainPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder
                (EtchedBorder.RAISED, Color.white,
                        new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 0, 5)));
        this.panel1.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        this.getContentPane().add(panel1);
        this.panel1.add(mainPanel, BorderLayout.CENTER);
        this.mainPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.mainPanel.add(nameTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        this.mainPanel.add(kindLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.mainPanel.add(kindPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.kindPanel.add(plasticRadioButton, null);
        this.kindPanel.add(fillerRadioButton, null);
        this.mainPanel.add(structureLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.mainPanel.add(structurePanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.structurePanel.add(amorphRadioButton, null);
        this.structurePanel.add(crystalRadioButton, null);
        this.panel1.add(buttonPanel, BorderLayout.SOUTH);
        this.buttonPanel.add(okButton, null);
        this.buttonPanel.add(cancelButton, null);
        this.buttonPanel.add(helpButton, null);
        // Only the plastic button is watched. Choosing filler deselects plastic through the group,
        // which fires this listener too. ChangeEvents also arrive for rollover and pressed states,
        // but the handler just reapplies the enabled state, so repeated calls are harmless.
        this.plasticRadioButton.addChangeListener(this::kindSelected_actionPerformed);
    }

    private void cancelButton_actionPerformed(ActionEvent e) {
        this.dispose();
    }

    private void kindSelected_actionPerformed(ChangeEvent e) {
        if (this.plasticRadioButton.isSelected()) {
            this.amorphRadioButton.setEnabled(true);
            this.crystalRadioButton.setEnabled(true);
            this.structureLabel.setEnabled(true);
        } else {
            // Disabling the structure controls keeps their selection. okButton_actionPerformed
            // still reads amorphRadioButton, so a filler type stores 30 or 31 from the last
            // structure choice.
            this.amorphRadioButton.setEnabled(false);
            this.crystalRadioButton.setEnabled(false);
            this.structureLabel.setEnabled(false);
        }
    }

    /**
     * Speichert die MaterialTyp-Eingaben, wenn noch kein Materialtyp mit diesem Namen existiert
     *
     * @param e ActionEvent
     */
    private void okButton_actionPerformed(ActionEvent e) {
        // The name is trimmed; an empty name keeps the dialog open without saving.
        String name = nameTextField.getText().trim();
        // Returns without any message, so the dialog stays open. A name of only spaces counts as
        // empty.
        if (name.isEmpty()) {
            return;
        }
        // Art: 1 = Kunststoff, 2 = Füllstoff; Struktur: 30 = amorph, 31 = teilkristallin
        int kind = plasticRadioButton.isSelected() ? 1 : 2;
        int structure = amorphRadioButton.isSelected() ? 30 : 31;
        MaterialType mType = new MaterialType(name, kind, structure);
        try {
            // The check ignores case, so "pp" is refused when "PP" exists. The error returns early
            // and leaves the dialog open for another name.
            if (DataAccess.materialTypeWithNameExistsCaseInsensitive(name)){
                Utils.showErrorMessageDialog(this, Translation.getDefault().getText("MaterialTypExistsError"));
                return;
            }
            DataAccess.insertMaterialType(mType);
        } catch (SQLException exc) {
            // After a database error the method falls through to dispose, so the dialog closes
            // without having saved.
            Utils.showErrorMessageDialog(this, Translation.getDefault().getText("MaterialTypeCreatingError"));
        }
        this.dispose();
    }

    /**
     * Setzt den Namen des Materialtyps
     * @param materialType
     */
    public void setMaterialTypeName(String materialType) {
        // Prefills the name field. The value is trimmed only when OK is pressed.
        nameTextField.setText(materialType);
    }
}
