/*
 * Edits the general fields of one Material in a Swing grid: name, material type, producer, charge
 * number, editor, creation date and comment. The constructor loads every material type and builds
 * the widgets in jbInit. It then lists in the combo box only the types of the material's own kind.
 * showAttributes copies the material into the widgets, getAttributes writes them back into the
 * same Material object, and noChanges compares the two without writing. A type change handled by
 * materialTypeComboBox_actionPerformed calls back into the owning MaterialDataDialog, sets the
 * material's structure value and rewrites the name prefix.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Molekuelstruktur;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;

import org.jdesktop.swingx.JXDatePicker;

public class GeneralDataPanel extends JPanel implements DynamicAttributeHandler {

    private static final long serialVersionUID = -4945052756503093787L;

    private static final Logger LOGGER = Utils.getLogger(GeneralDataPanel.class);

    private final GridBagLayout gridBagLayout1 = new GridBagLayout();

    private Border border1;

    private final JLabel nameLabel = new JLabel();
    private final JLabel typeLabel = new JLabel();
    private final JLabel editorLabel = new JLabel();
    private final JLabel dateLabel = new JLabel();
    private final JLabel commentLabel = new JLabel();
    private final JLabel chargeLabel = new JLabel();
    private final JLabel producerLabel = new JLabel();

    /**
     * Holds the material name; changeNameByMaterialType rewrites its leading type name when the
     * type changes.
     */
    private final JTextField MixMixtureNameTextField = new JTextField();
    private final JTextField materialEditorTextField = new JTextField();
    private final JTextField chargeTextField = new JTextField();
    private final JTextField producerTextField = new JTextField();
    /**
     * Created in jbInit and preset to the current date, which stays shown when the material has no
     * stored creation date.
     */
    private JXDatePicker picker;

    private final JScrollPane scrollPane = new JScrollPane();
    private final JComboBox<MaterialType> materialTypeComboBox = new JComboBox<>();
    private final JTextArea commentTextArea = new JTextArea();
    private final JPanel scacePanel = new JPanel();

    /**
     * The material being edited; getAttributes writes into this object, so the caller sees the
     * changes without a return value.
     */
    private final Material mat;
    /**
     * Every known type, of any kind. showAttributes searches it for the current selection, and
     * changeNameByMaterialType tries every name as a prefix. The combo box holds only the
     * same-kind subset.
     */
    private final MaterialType[] materialTypes;
    private final MaterialDataDialog mdd;

    public GeneralDataPanel(Material mat, MaterialDataDialog mdd) {
        this.materialTypes = DataAccess.getAllMaterialTypes().toArray(new MaterialType[0]);

        this.mat = mat;
        this.mdd = mdd;

        try {
            jbInit();
            fillMaterialTypes();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
    }

    /**
     * Keeps the order delivered by DataAccess and compares kinds with ==.
     */
    private void fillMaterialTypes() {
        for (MaterialType mt : materialTypes) {
            if (mt.kind == mat.typeRef.kind){
                this.materialTypeComboBox.addItem(mt);
            }            
        }
    }

    /**
     * Replaces the longest material-type name that starts the current name with the selected
     * type's name, keeping the rest. With types "PP" and "PP-H", name "PP-H 123" and selection
     * "PS", "PP" matches first and gives "PS-H 123"; then the longer "PP-H" gives "PS 123", which
     * is kept. A name with no type prefix stays as it is, and an empty name becomes the selected
     * type name.
     */
    private void changeNameByMaterialType(){
        int maxLength = 0;
        String changeName = "";
        String materialType = materialTypeComboBox.getSelectedItem().toString();
        String MixMixtureName = MixMixtureNameTextField.getText();

        if (!MixMixtureName.equals("")){
            for(MaterialType entry : materialTypes){
                MaterialType mt = entry;
                String mtName = mt.toString();
                int nameLength = mtName.length();
                if(MixMixtureName.length() >= nameLength && MixMixtureName.substring(0,nameLength).equals(mtName)){
                    if(nameLength > maxLength){
                        changeName = materialType + MixMixtureName.substring(nameLength);
                        maxLength = nameLength;
                    }
                }
                // Runs inside the loop once a match exists; changeName only moves to longer
                // matches, so the text left after the last pass is the longest-prefix result.
                if (!changeName.equals(""))
                    MixMixtureNameTextField.setText(changeName);
            }
        }else{
            MixMixtureNameTextField.setText(materialType);
        }
    }

    /**
     * Lays out a label column at x 0 and a field column at x 1. Rows 0 to 3 hold name, type,
     * producer and charge number, rows 7 to 9 hold editor, date and comment, and rows 4 to 6 stay
     * empty. The adding order differs from the row order; only the GridBagConstraints decide
     * positions.
     */
    private void jbInit() throws Exception {
        this.border1 = BorderFactory.createEmptyBorder(5,5,5,5);
        this.nameLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.nameLabel.setText(Translation.getDefault().getText("MaterialName") + ":");
        setLayout(this.gridBagLayout1);
        this.typeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.typeLabel.setText(Translation.getDefault().getText("MaterialType") + ":");
        this.typeLabel.setVerticalAlignment(SwingConstants.TOP);
        this.typeLabel.setVerticalTextPosition(SwingConstants.TOP);

        picker = new JXDatePicker();
        picker.setFormats(DateFormat.getDateInstance(DateFormat.SHORT));
        Date d = new Date();
        picker.setDate(d);

        this.editorLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.editorLabel.setText(Translation.getDefault().getText("Editor") + ":");
        this.dateLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.dateLabel.setText(Translation.getDefault().getText("Date") + ":");
        this.commentLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.commentLabel.setText(Translation.getDefault().getText("Comment") + ":");
        setBorder(this.border1);
        this.MixMixtureNameTextField.setColumns(40);
        this.chargeLabel.setText(Translation.getDefault().getText("LoadNr") + ":");
        this.commentTextArea.setLineWrap(true);
        this.commentTextArea.setRows(4);
        // Uses the size of a default JLabel font so the comment text matches the labels.
        this.commentTextArea.setFont(new Font("SansSerif", Font.PLAIN, (new JLabel()).getFont().getSize()));
        ((AbstractDocument)commentTextArea.getDocument()).setDocumentFilter(new LengthDocumentFilter(1500));
        this.producerLabel.setText(Translation.getDefault().getText("Producer") + ":");
        this.materialTypeComboBox.setMinimumSize(new Dimension(124, 21));
        this.materialTypeComboBox.setPreferredSize(new Dimension(128, 21));
        add(this.nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(this.MixMixtureNameTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        add(this.typeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        add(this.editorLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        add(this.materialEditorTextField, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        add(this.dateLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 20, 0), 0, 0));
        add(this.picker, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 20, 0), 0, 0));
        add(this.commentLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(this.chargeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 20, 0), 0, 0));
        add(this.chargeTextField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 20, 0), 0, 0));
        add(this.scrollPane, new GridBagConstraints(1, 9, 1, 2, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 100, 0), 0, 0));
        // Rows 10 to 12 get empty panels with weight 1.0 that absorb spare height, so the fields
        // above keep their preferred size at the top.
        add(new JPanel(), new GridBagConstraints(1, 10, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(new JPanel(), new GridBagConstraints(1, 11, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(new JPanel(), new GridBagConstraints(1, 12, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so this filler runs to the end of
        // its row.
        add(this.scacePanel, new GridBagConstraints(1, 13, 0, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(this.producerLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(this.producerTextField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        add(this.materialTypeComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // The text area goes into the viewport of the scroll pane added at row 9, which lets it
        // scroll once its text outgrows the shown area.
        this.scrollPane.getViewport().add(this.commentTextArea, null);
    }

    /**
     * The name is set before the type is selected. setSelectedItem notifies the combo box's action
     * listeners, so a listener added through setMaterialTypeComboBoxListener runs with the loaded
     * name already in place.
     */
    @Override
    public void showAttributes() {
        this.MixMixtureNameTextField.setText(mat.getName());
        // Matches on the type field, not on identity, and if several entries match, the last one
        // wins. A null typeRef leaves the selection unchanged, and JComboBox ignores an entry that
        // is not in its list, such as a type of another kind.
        for (int i = 0; mat.typeRef != null && i < materialTypes.length; i++) {
            if (materialTypes[i].type == mat.typeRef.type)
                materialTypeComboBox.setSelectedItem(materialTypes[i]);
        }
        producerTextField.setText(mat.getString(Attrs.PRODUCER));
        chargeTextField.setText(mat.getString(Attrs.CHARGE_NUMBER));
        materialEditorTextField.setText(mat.getString(Attrs.EDITOR));
        commentTextArea.setText(mat.getString(Attrs.COMMENT));
        // Timestamp.valueOf converts the stored LocalDateTime in the default time zone into a Date
        // for the picker.
        if (mat.isSet((Attrs.DATE_CREATED)))
        picker.setDate(Timestamp.valueOf(mat.getDateTime(Attrs.DATE_CREATED)));
    }

    /**
     * Text fields are trimmed. The comment is not trimmed, but each single quote in it becomes a
     * double quote, so It's is stored as It"s. The type name is also stored as TYPE_NAME next to
     * typeRef.
     */
    @Override
    public void getAttributes() throws PAMException {
        mat.setName(MixMixtureNameTextField.getText().trim());
        mat.typeRef = (MaterialType) materialTypeComboBox.getSelectedItem();
        mat.setString(Attrs.TYPE_NAME, mat.typeRef.name);
        mat.setString(Attrs.PRODUCER, producerTextField.getText().trim());
        mat.setString(Attrs.CHARGE_NUMBER, chargeTextField.getText().trim());
        mat.setString(Attrs.EDITOR, materialEditorTextField.getText().trim());
        // A cleared picker keeps the stored date, or takes now, the picker's own default.
        if (picker.getDate() != null)
            mat.setDateTime(Attrs.DATE_CREATED, 
                picker.getDate().toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime());
        else if (!mat.isSet(Attrs.DATE_CREATED))
            mat.setDateTime(Attrs.DATE_CREATED, LocalDateTime.now());
        mat.setString(Attrs.COMMENT, commentTextArea.getText().replace('\'', '"'));
    }

    /**
     * Each call adds one more listener; they also fire for the selection made in showAttributes.
     */
    public void setMaterialTypeComboBoxListener(ActionListener al) {
        materialTypeComboBox.addActionListener(al);
    }

    /**
     * The dialog loads parameter set 0 for the type name PS, 1 for PP and 3 for every other name.
     * Then the structure is written to mat before mdd.updateDynAttrValues is called, and the name
     * prefix is replaced last.
     */
    public void materialTypeComboBox_actionPerformed(ActionEvent e) {
        MaterialType mt = (MaterialType)materialTypeComboBox.getSelectedItem();
        if (mt.name.equals("PS")) {
            this.mdd.loadParamsMatabbau(0);
        } else if (mt.name.equals("PP")) {
            this.mdd.loadParamsMatabbau(1);
        } else {
           this.mdd.loadParamsMatabbau(3);
        }
        if (mat.isApplicable(Attrs.MOLEKUELSTRUKTUR)) {
            // orElseThrow throws NoSuchElementException when the type's structure value matches no
            // Molekuelstruktur, which skips the refresh and the rename below.
            mat.setEnum(Attrs.MOLEKUELSTRUKTUR, Molekuelstruktur.forValue(mt.structure).orElseThrow());
        }
        this.mdd.updateDynAttrValues();
        changeNameByMaterialType();
    }

    /**
     * Returns false at the first field whose widget differs from the stored value, and true when
     * none does; the creation date is not compared. Widget text is trimmed before the comparison.
     * A stored null equals a blank widget, so a null producer with a field holding only spaces
     * counts as unchanged.
     */
    @Override
    public boolean noChanges() throws PAMException {
        if(!mat.getName().isEmpty()) {
            if(!mat.getName().equals(MixMixtureNameTextField.getText().trim())) return false;
        } else {
            if(MixMixtureNameTextField.getText() != null && !MixMixtureNameTextField.getText().trim().equals("")) return false;
        }
        if(mat.typeRef != null) {
            // Compares with MaterialType.equals, while showAttributes matches on the type field.
            if(!mat.typeRef.equals(materialTypeComboBox.getSelectedItem())) return false;
        } else {
            if((MaterialType)materialTypeComboBox.getSelectedItem() != null) return false;
        }
        if(mat.getString(Attrs.PRODUCER) != null) {
            if(!mat.getString(Attrs.PRODUCER).equals(producerTextField.getText().trim())) return false;
        } else {
            if(producerTextField.getText() != null && !producerTextField.getText().trim().equals("")) return false;
        }
        if(mat.getString(Attrs.CHARGE_NUMBER) != null) {
            if(!mat.getString(Attrs.CHARGE_NUMBER).equals(chargeTextField.getText().trim())) return false;
        } else {
            if(chargeTextField.getText() != null && !chargeTextField.getText().trim().equals("")) return false;
        }
        if(mat.getString(Attrs.EDITOR) != null) {
            if(!mat.getString(Attrs.EDITOR).equals(materialEditorTextField.getText().trim())) return false;
        } else {
            if(materialEditorTextField.getText() != null && !materialEditorTextField.getText().trim().equals("")) return false;
        }
        if(mat.getString(Attrs.COMMENT) != null) {
            // Only here is the stored value trimmed too, so leading or trailing blanks in a stored
            // comment do not count as a change.
            if(!mat.getString(Attrs.COMMENT).trim().equals(commentTextArea.getText().trim())) return false;
        } else {
            if(commentTextArea.getText() != null && !commentTextArea.getText().trim().equals("")) return false;
        }
        return true;
    }
}
