/*
 * Builds a single-row panel with a label, an auto-completing material combo box and Edit, Copy and
 * Delete buttons. The combo holds name-and-id entries from DataAccess.getMaterialNames, with one
 * shared placeholder entry always at index 0. Picking an entry loads the full material by id,
 * hands it to the PAMFrame, and enables the buttons only when a real material was loaded. The
 * constructor must run setEntries before jbInit, because jbInit configures the combo that
 * setEntries creates. update() later rebuilds the list sorted, and tooltips are assembled from
 * Config.getMaterialPreview.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Config;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Panel vom MainFrame
 * Combobox um Material zu selecteiren
 * Buttons um Edit, Copy, Delete des Materials auszuwählen
 * Sollte Material mit Wert "keine Auswahl" ausgewählt werden, so deaktiviert das MaterialSelectPanel
 * die Edit, Copy und Delete Buttons und sorgt dafür, dass die Combobox auf "keine Auswahl" steht
 *
 */
public class MaterialSelectPanel extends JPanel {
    private static final Logger LOGGER = Utils.getLogger(MaterialSelectPanel.class);

    private static final long serialVersionUID = -8858963029128282679L;

    /**
     * Label MaterialMischung
     */
    private final JLabel MixMixtureNameLabel = new JLabel();

    /**
     * Combobox mit Materialien
     */
    private PamAutoCompleteCombo materialComboBox;

    private final PAMFrame frame;
    /**
     * Display name of the placeholder entry. Copy, delete and the tooltip builder recognise the
     * placeholder by comparing against this text rather than by identity.
     */
    private static final String noMaterial = Translation.getDefault().getText("NoSelection");
    /**
     * Comments of this length or longer are cut in the tooltip. A 45-character comment, for
     * example, shows its first 40 characters followed by "...".
     */
    private static final int MAX_LENGTH_OF_TEXT = 40;

    public JButton getEditButton() {
        return editButton;
    }

    public JButton getCopyButton() {
        return copyButton;
    }

    public JButton getDeleteButton() {
        return deleteButton;
    }

    public Material getNoMaterialObj() {
        return noMaterialObj;
    }

    private final JButton editButton = new JButton();
    private final JButton copyButton = new JButton();
    private final JButton deleteButton = new JButton();

    /**
     * A single placeholder instance is reused by setEntries and update, so the equals checks in
     * materialComboBox_actionPerformed and isMaterialSelected always compare against the same
     * object that sits at index 0.
     */
    private final Material noMaterialObj = new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes());

    private final GuiFactory guiFactory;

    /**
     * Erzeugt ein MaterialSelectPanel
     * Lädt alle Materialien aus der Datenbank
     * Selektiert "keine Auswahl" Eintrag und deaktiviet die Edittter Buttons
     *
     * @param guiFactory
     * @param frame
     */
    MaterialSelectPanel(GuiFactory guiFactory, PAMFrame frame) {
        this.frame = frame;
        this.guiFactory = guiFactory;
        try {
            // setEntries creates materialComboBox, and jbInit dereferences it, so this order is
            // required. If either call throws, the exception is only logged and the panel is left
            // partly built.
            setEntries();
            jbInit();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
    }

    /**
    * GUI Aufbau
    * @throws Exception
    */
    private void jbInit() throws Exception {

        // The placeholder is already in the combo, added by setEntries. Because the combo holds
        // this same instance, the name, type and id set here show up there without re-adding it.
        noMaterialObj.setName (noMaterial);
        noMaterialObj.typeRef = new MaterialType("NOKIND",-1, 0);
        noMaterialObj.id = -1;
        noMaterialObj.setString(Attrs.CHARGE_NUMBER, "k.A");
        noMaterialObj.setString(Attrs.EDITOR, "XYZ-Messung");
        noMaterialObj.setString(Attrs.PRODUCER, "XYZ");
        noMaterialObj.setString(Attrs.COMMENT, "interne Messung");

        this.MixMixtureNameLabel.setText(Translation.getDefault().getText("Material"));
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        this.setLayout(gridBagLayout1);
        // A one-character prototype keeps the combo from sizing itself to the widest material
        // name. Its width then comes from the horizontal fill and weightx 1 in the layout below.
        materialComboBox.setPrototypeDisplayValue("_");
        updateToolTip();

        this.editButton.setMargin(new Insets(2, 8, 2, 8));
        this.editButton.setText(Translation.getDefault().getText("Edit"));
        this.editButton.addActionListener(this::edit_actionPerformed);

        this.copyButton.setMargin(new Insets(2, 8, 2, 8));
        this.copyButton.setText(Translation.getDefault().getText("MaterialSelectCopyButton"));
        this.copyButton.addActionListener(this::copyButton_actionPerformed);

        this.deleteButton.setMargin(new Insets(2, 8, 2, 8));
        this.deleteButton.setText(Translation.getDefault().getText("OptionDelete"));
        this.deleteButton.addActionListener(this::deleteButton_actionPerformed);

        materialComboBox.addActionListener(this::materialComboBox_actionPerformed);

        // Reaches into the basic look-and-feel popup to obtain its JList. This relies on the UI
        // being a BasicComboBoxUI and on accessible child 0 being the ComboPopup.
        BasicComboBoxUI u = (BasicComboBoxUI) materialComboBox.getUI();
        ComboPopup p = (ComboPopup) u.getAccessibleChild(materialComboBox, 0);
        JList<?> filteredList = p.getList();

        // After a mouse click in the popup list, the selected item is written into both the editor
        // text and the selection. The autocomplete filter is then cleared so the next popup shows
        // the full list again.
        filteredList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                Object obj = materialComboBox.getSelectedItem();
                materialComboBox.getEditor().setItem(obj);
                materialComboBox.setSelectedItem(obj);
                materialComboBox.clearFilter();
            }
        });
        // Every component goes in row 0, and RELATIVE places each one to the right of the previous
        // in add order. Only the combo has weightx 1, so it alone takes any extra width.
        Insets insets = new Insets(0, 3, 0, 3);
        this.add(MixMixtureNameLabel, new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        this.add(materialComboBox, new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        this.add(editButton, new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        this.add(copyButton, new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        this.add(deleteButton, new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

    }

    /**
     * Alle Materialnamen und Id's aus der Datanbank werden in eine
     * MaterialBox geladen.
     * Als Hilfe wird zunächst "keine Auswahl" angezeigt und editButton,
     * copyButton und deleButton sind deaktiviert.
     */
    @SuppressWarnings ("unchecked")
    private void setEntries() {

        // Stays null when the query fails. The combo is then built with only the placeholder.
        Material[] materials = null;

        try {
            materials = DataAccess.getMaterialNames();
        } catch (SQLException exc) {
            // Only an error whose message contains both "Column unknown" and "MFI" marks the frame
            // as having no database connection. Any other SQL error shows a generic dialog and
            // nothing more.
            if (exc.getMessage().contains("Column unknown") &&
                    exc.getMessage().contains("MFI")) {
                Utils.showErrorMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("NoMfiMvrDatabase"));
                frame.setNoDBConnection();
            } else {
                Utils.showErrorMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("MaterialSelectQueryError"));
            }
        }

        ArrayList<Material> matList = new ArrayList<>(materials != null ? materials.length : 0);

        if (materials != null) {
            Collections.addAll(matList, materials);
        }
        noMaterialObj.setName(noMaterial);
        // Unlike update(), the entries are not sorted here and keep the order returned by the
        // query.
        materialComboBox = new PamAutoCompleteCombo(matList, frame);
        // Inserting the placeholder at index 0 and selecting it means the panel starts with no
        // material. The frame gets null, and all three buttons are disabled.
        materialComboBox.addItemAt(noMaterialObj, 0);
        materialComboBox.setSelectedItem(noMaterialObj);
        frame.setMaterial(null, null);
        editButton.setEnabled(false);
        copyButton.setEnabled(false);
        deleteButton.setEnabled(false);

    }

    /**  Methode zum Auswaehlen eines Materials.
     * Moeglich zwei Faelle:
     * a) keinMaterial gewählt ==> alles auf Default und null-ed
     * b) echtes Material gewählt -->alles ok
     *
     * @param e ActionEvent
     */
    private void materialComboBox_actionPerformed(ActionEvent e) {
        // Combo entries carry only a name and an id. The full material is loaded below via
        // DataAccess.getMaterial using that id.
        Material matName = (Material) materialComboBox.getSelectedItem();
        DataAccess.NameAndId nameAndId = new DataAccess.NameAndId(matName.id, matName.getName());
        materialComboBox.setSelectedItem(matName);
        materialComboBox.getEditor().setItem(matName);
        // Graphics are cleared before switching material, whichever entry was picked.
        frame.clearGraphicMenuItem_actionPerformed(e);
        Material mat;
        if (matName.equals(noMaterialObj)) {
            mat = null;
            nameAndId = null;
        } else {
            // A real entry can still yield a null material. In that case Edit and Copy stay
            // disabled, but Delete is enabled because nameAndId is non-null, and the frame
            // receives a null material together with the name and id.
            mat = DataAccess.getMaterial(matName.id);
        }

        //Wenn kein Material gewählt ist - Buttons deaktiviert
        this.editButton.setEnabled(mat != null);
        this.copyButton.setEnabled(mat != null);
        this.deleteButton.setEnabled(nameAndId != null);

        // A null nameAndId occurs only for the placeholder. The selection is then forced back to
        // it and the frame is cleared.
        if (nameAndId == null) {
            materialComboBox.setSelectedItem(noMaterialObj);
            frame.setMaterial(null, null);
        } else {
            frame.setMaterial(mat, nameAndId);
        }
        // Regression lines are reset on every selection change unless the protectRegressionLines
        // flag is set.
        if (!RegressionLines.protectRegressionLines) {
            RegressionLines.newRegressionLines();
            RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.NONE);
        }

        materialComboBox.setToolTipText(getToolTipText(mat));
    }

    /**
     * Wählt das übergebene Material in der Combobox aus
     *
     * @param mat ausgewählte Material
     */
    public void selectMaterial(Material mat) {

        // Starts at 1 to skip the placeholder and matches on id. There is no break, so with
        // duplicate ids the last match wins; with no match the selection is unchanged.
        for (int i = 1; i < materialComboBox.getItemCount(); i++) {
            Material compMat = (Material) materialComboBox.getItemAt(i);

            if (compMat.id == mat.id) {
                materialComboBox.setSelectedItem(compMat);
            }
        }
    }

    private void edit_actionPerformed(ActionEvent e) {
        frame.editMaterial();
    }

    /**
     * Erzeugt einen Dialog in der CopyMaterialDialog Klasse
     *
     * @param e ActionEvent
     */
    private void copyButton_actionPerformed(ActionEvent e) {

        // The placeholder is detected by its display name. A null selection and the placeholder
        // both lead to no dialog.
        Material matName = (Material) materialComboBox.getSelectedItem();
        Material mat;

        if (matName != null) {
            if (matName.getName().equals(noMaterial)) {
                mat = null;
            } else {
                mat = DataAccess.getMaterial(matName.id);
            }
        } else {
            mat = null;
        }

        // The copy dialog opens only when the full material could be loaded from the database.
        if (mat != null) {
            guiFactory.newMaterialCopyDialog(frame, mat);
        }
    }

    /**
     * Löscht das selectierte Objekt
     *
     * @param e ActionEvent
     */
    private void deleteButton_actionPerformed(ActionEvent e) {
        Material matName = (Material) materialComboBox.getSelectedItem();
        Material mat;

        if (matName != null) {
            if (matName.getName().equals(noMaterial)) {
                mat = null;
            } else {
                mat = DataAccess.getMaterial(matName.id);
                // If the full record cannot be loaded, the name-only entry stands in. Delete
                // therefore still proceeds for any non-placeholder selection, and the frame's
                // handler receives only the event.
                if (mat == null) {
                    mat = matName;
                }
            }
        } else {
            mat = null;
        }

        if (mat != null) {
            frame.deleteMaterialMenuItem_actionPerformed(e);
        }

    }

    /**
     * Aktualisiert die Materialbox auf Basis der in der Datenbank befindlichen
     * Materialien.
     * @return alles OK?
     *
     */
    public boolean update() {
        Material[] materials = null;
        try {
            materials = DataAccess.getMaterialNames();
            // A successful query marks the frame as connected again.
            frame.setDBConnection();
        } catch (SQLException exc) {
            if (exc.getMessage().contains("Column unknown") &&
                    exc.getMessage().contains("MFI")) {
                Utils.showErrorMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("NoMfiMvrDatabase"));
                frame.setNoDBConnection();
                // For the MFI error, selection returns to index 0, which is the placeholder.
                materialComboBox.setSelectedIndex(0);
            } else {
                Utils.showErrorMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("MaterialSelectQueryError"));
            }
        }
        ArrayList<Object> matList = null;
        if (materials != null) {
            // Materialien sortieren
            Arrays.sort(materials);
            matList = new ArrayList<>(materials.length);
            Collections.addAll(matList, materials);

        } else {
            // On any query failure the list stays empty apart from the placeholder added below.
            matList = new ArrayList<>(0);
        }

        // Standard-Option 'kein Material'
        matList.add(0, noMaterialObj);
        // updateModel replaces the combo's entries with this list, placeholder first.
        materialComboBox.updateModel (matList);
        // Returns true on every path, including after a query error.
        return true;
    }

    /**
     * Setzt einen ToolTipp für die materialComboBox
     * @param mat Material
     * @return Text für ToolTipp
     */
    private static String getToolTipText(Material mat) {
        String toolTipText;
        // A preview setting of "no", a null material or the placeholder each yield an empty
        // tooltip. Any other setting gives the short form with name and type. HTML markup lets
        // Swing render the tooltip on several lines.
        if(!Config.getMaterialPreview().equals("no") && mat != null && !mat.getName().equals(noMaterial)) {
            toolTipText = "<html><body><b>" + mat.getName() + "</b>";
            toolTipText += "<br>";
            toolTipText += Translation.getDefault().getText("MaterialType") + ":";
            if (mat.typeRef != null && mat.typeRef.name != null) {
                toolTipText += " " + mat.typeRef.name;
            }
            // Only the "long" setting adds producer, charge number, editor, creation date and
            // comment. The date is appended only when that attribute is set.
            if(Config.getMaterialPreview().equals("long")) {
                toolTipText += "<br>";
                toolTipText += Translation.getDefault().getText("Producer") + ":";
                toolTipText += " " + mat.getString(Attrs.PRODUCER);
                toolTipText += "<br>";
                toolTipText += Translation.getDefault().getText("LoadNr") + ":";
                toolTipText += " " + mat.getString(Attrs.CHARGE_NUMBER);
                toolTipText += "<br>";
                toolTipText += Translation.getDefault().getText("Editor") + ":";
                toolTipText += " " + mat.getString(Attrs.EDITOR);
                toolTipText += "<br>";
                toolTipText += Translation.getDefault().getText("Date") + ":";
                if(mat.isSet(Attrs.DATE_CREATED)) {
                    toolTipText += " " + mat.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT);
                }
                toolTipText += "<br>";
                toolTipText += Translation.getDefault().getText("Comment") + ":";
                if (mat.getString(Attrs.COMMENT) != null) {
                    String comment = mat.getString(Attrs.COMMENT);
                    if (comment.length() >= MAX_LENGTH_OF_TEXT) {
                        comment = comment.substring(0, MAX_LENGTH_OF_TEXT) + "...";
                    }
                    toolTipText += " " + comment;
                }
            }
            toolTipText += "</body></html>";
        } else {
            toolTipText = "";
        }
        return toolTipText;
    }

    /**
     * Aktualisiert den ToolTipp für die materialComboBox
     */
    public void updateToolTip() {

        // The box holds name-only entries, so the tooltip is built from the frame's loaded
        // material, as on selection. No material yields an empty tooltip.
        materialComboBox.setToolTipText(getToolTipText(frame.getMaterial()));
    }

    /**
     * Easy Getter
     * @return MaterialCombobox
     */
    public PamAutoCompleteCombo getMaterialComboBox() {
        return materialComboBox;
    }

    /**
     * Easy Setter
     * @param materialComboBox
     */
    public void setMaterialComboBox(PamAutoCompleteCombo materialComboBox) {
        // Only the field changes. The component added to the layout in jbInit and the listeners
        // registered there stay with the previously created box.
        this.materialComboBox = materialComboBox;
    }

    /**
     * Returns false only while the placeholder is selected.
     */
    public boolean isMaterialSelected(){
        Material selectedMat = (Material)this.materialComboBox.getSelectedItem();
        if (selectedMat.equals(noMaterialObj)) return false;
        return true;

    }

    public void setMaterialBoxEnable(boolean enable) {
        materialComboBox.setEnabled(enable);
    }

    /**
     * Index 0 is the placeholder, so passing 0 returns the panel to "no selection".
     */
    public void setSelectedMaterialIndex(int i) {
        materialComboBox.setSelectedIndex(i);
    }

    public int getSelectedMaterialIndex() {
        return materialComboBox.getSelectedIndex();
    }
}
