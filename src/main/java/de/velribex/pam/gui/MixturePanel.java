/*
 * Builds a Swing form for viewing and editing one Mixture: a name, a type, two materials chosen
 * from database lists, their relative weights, producer, charge number, editor, creation date and
 * comment. The constructor lays out the components, then fills both material combo boxes from
 * DataAccess. The host then drives the DynamicAttributeHandler calls: showAttributes copies the
 * mixture into the fields, getAttributes writes the fields back into the same Mixture object, and
 * noChanges compares the two. The view buttons open a separate read-only dialog for the material
 * chosen in their row.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Config;
import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Mixture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import org.jdesktop.swingx.JXDatePicker;

/**
 * The Mixture passed in is held for the panel's whole life, and getAttributes changes it in place
 * rather than building a new one.
 */
public class MixturePanel extends JPanel implements DynamicAttributeHandler {
  private static final long serialVersionUID = 4681571248011313169L;
  private static final Logger LOGGER = Utils.getLogger(MixturePanel.class);
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final JLabel nameLabel = new JLabel();
  private final JLabel typeLabel = new JLabel();
  private final JLabel matALabel = new JLabel();
  private final JLabel matBLabel = new JLabel();
  private final JLabel relativeWeightALabel = new JLabel();
  private final JLabel relativeWeightBLabel = new JLabel();
  private final JLabel producerLabel = new JLabel();
  private final JLabel chargeLabel = new JLabel();
  private final JLabel editorLabel = new JLabel();
  private final JLabel dateLabel = new JLabel();
  private final JLabel commentLabel = new JLabel();
  private final JTextField nameTextField = new JTextField();
  private final JTextField typeTextField = new JTextField();
  private final JTextField producerTextField = new JTextField();
  private final JTextField chargeNoTextField = new JTextField();
  private final JTextField editorTextField = new JTextField();
  private JXDatePicker picker;
  private final JTextField relWeightATextField = new JTextField();
  private final JTextField relWeightBTextField = new JTextField();
  private final JComboBox<Material> matAComboBox = new JComboBox<>();
  private final JComboBox<Material> matBComboBox = new JComboBox<>();
  private final JScrollPane commentScrollPane = new JScrollPane();
  private final JTextArea commentTextArea = new JTextArea();
  private final JButton editMatAButton = new JButton();
  private final JButton editMatBButton = new JButton();
  /**
   * Parent frame for the read-only material dialogs the view buttons open.
   */
  private PAMFrame pamFrame = null;
  private final Mixture mix;
  private final JPanel spacePanel = new JPanel();
  /**
   * Used as the parent window for the warning and error messages this panel shows.
   */
  private final MaterialDataDialog mdd;
  /**
   * Read only in jbInit, where it chooses whether the second material row is labelled as a filler
   * or as a material.
   */
  private boolean isMixFill = false;
  private final GuiFactory guiFactory;

  public MixturePanel(GuiFactory guiFactory, Mixture mix, PAMFrame frame, MaterialDataDialog mdd, boolean isPartFiller) {
    this.mix = mix;
    pamFrame = frame;
    isMixFill = isPartFiller;
    this.guiFactory = guiFactory;
    // An exception from either call is only logged, so the panel still exists but may lack the
    // components or the list entries added after the failing step.
    try {
      jbInit();
      setEntries();
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Encountered Exception", ex);
    }
    this.mdd = mdd;
  }

  /**
   * Sets label texts and component sizes, then places everything on an eleven-row GridBag grid
   * with one spacer row below it; showAttributes fills in the values later.
   */
  private void jbInit() throws Exception {
    Translation translation = Translation.getDefault();
    nameLabel.setText(translation.getText("MixMixtureName"));
    typeLabel.setText(translation.getLabelHtml(Attrs.TYPE_NAME));
    this.setLayout(gridBagLayout1);
    nameTextField.setColumns(25);
    typeTextField.setColumns(25);
    this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    producerLabel.setText(translation.getText("Producer"));
    chargeLabel.setText(translation.getText("LoadNr"));
    editorLabel.setText(translation.getText("Editor"));
    dateLabel.setText(translation.getText("Date"));
    picker = new JXDatePicker();

    // For any other configured language the picker keeps its default locale; the display pattern
    // below is fixed either way.
    if (Config.getLanguage().equals("en"))
      picker.setLocale(Locale.US);

    picker.setFormats(new String[]{"dd-MM-yyyy"});
    // The picker starts at the current date, and showAttributes replaces it only when the mixture
    // has a stored creation date.
    Date d = new Date();
    picker.setDate(d);
    matALabel.setText(translation.getText("Material") + " A");
    // The flag changes only this label text; the list that feeds the second combo box is chosen in
    // setEntries by the mixture's type kind.
    if (getIsMixFiller())
      matBLabel.setText(translation.getText("Filler") + " B");
    else
      matBLabel.setText(translation.getText("Material") + " B");

    relativeWeightALabel.setText(translation.getLabelHtml(Attrs.WEIGHT_PROP_A) +
      " [" + translation.getUnit(Attrs.WEIGHT_PROP_A).get() + "]");    
    relativeWeightBLabel.setText(translation.getLabelHtml(Attrs.WEIGHT_PROP_B) +
      " [" + translation.getUnit(Attrs.WEIGHT_PROP_B).get() + "]");

    // A condition text, when present, becomes the tooltip; an empty result gives null, which turns
    // the tooltip off.
    relWeightATextField.setToolTipText(translation.getCondition(mix.materialAttributes().get(Attrs.WEIGHT_PROP_A)).orElse(null));
    relWeightBTextField.setToolTipText(translation.getCondition(mix.materialAttributes().get(Attrs.WEIGHT_PROP_B)).orElse(null));

    commentLabel.setText(translation.getText("Comment"));
    commentTextArea.setRows(4);
    // Uses the default JLabel font size, so the comment text matches the size of the labels around
    // it.
    commentTextArea.setFont(new Font("SansSerif", Font.PLAIN, new JLabel().getFont().getSize()));
    ((AbstractDocument) commentTextArea.getDocument()).setDocumentFilter(new LengthDocumentFilter(1500));
    editMatAButton.setMaximumSize(new Dimension(60, 21));
    editMatAButton.setMinimumSize(new Dimension(60, 21));
    editMatAButton.setPreferredSize(new Dimension(60, 21));
    editMatAButton.setMargin(new Insets(2, 6, 2, 6));
    editMatAButton.setText(translation.getText("View"));
    editMatAButton.addActionListener(this::editMatAButton_actionPerformed);
    editMatBButton.setMaximumSize(new Dimension(60, 21));
    editMatBButton.setMinimumSize(new Dimension(60, 21));
    editMatBButton.setPreferredSize(new Dimension(60, 21));
    editMatBButton.setMargin(new Insets(2, 6, 2, 6));
    editMatBButton.setText(translation.getText("View"));
    editMatBButton.addActionListener(this::editMatBButton_actionPerformed);
    // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so each field placed at column 1 with
    // width 0 stretches to the last column, level with the combo box and view button rows.
    this.add(nameLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(nameTextField, new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.add(typeLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(typeTextField, new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.add(matALabel,
       new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(matAComboBox,
         new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    this.add(editMatAButton,
         new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

    this.add(matBLabel,
     new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(matBComboBox,
         new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    this.add(editMatBButton,
         new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

    this.add(relativeWeightALabel,
         new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(relWeightATextField,
         new GridBagConstraints(1, 4, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    this.add(relativeWeightBLabel,
         new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 20, 5), 0,  0));
    this.add(relWeightBTextField,
         new GridBagConstraints(1, 5, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 20, 0), 0,  0));

    this.add(producerLabel,
         new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(producerTextField,
         new GridBagConstraints(1, 6, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.add(chargeLabel,
         new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 20, 5), 0, 0));
    this.add(chargeNoTextField,
         new GridBagConstraints(1, 7, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 20, 0), 0, 0));

    this.add(editorLabel,
     new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(editorTextField,
         new GridBagConstraints(1, 8, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.add(dateLabel,
     new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    this.add(picker,
         new GridBagConstraints(1, 9, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.add(commentLabel,
         new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    this.add(commentScrollPane,
         new GridBagConstraints(1, 10, 0, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

    // Width and height both REMAINDER with weight 1.0 let this empty panel take all extra space,
    // which keeps the rows packed at the top-left.
    this.add(spacePanel,
         new GridBagConstraints(0, 11, 0, 0, 1.0, 1.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // The text area becomes the scroll pane's view, so the comment scrolls instead of growing past
    // its four rows.
    commentScrollPane.getViewport().add(commentTextArea, null);
  }

   /**
    * Loads material lists for the two combo boxes: list 1 always feeds box A, and box B gets list
    * 1 too when the mixture's type kind is 3, otherwise list 2.
    */
   private void setEntries() {
    int kind1 = 1;
    int kind2;
    if (mix.typeRef.kind == 3)
      kind2 = 1;
    else kind2 = 2;

    // If the second query fails, box A is already filled and box B stays empty; if the first
    // fails, both stay empty, and only the error dialog reports it.
    try {
      Material[] materials1 = DataAccess.getMaterialNames(kind1);
      Material[] materials2 = DataAccess.getMaterialNames(kind2);

        // Items are added in the order the query returns them; the first item added becomes the
        // selection until selectMaterials picks another.
        for (Material element : materials1) {
          matAComboBox.addItem(element);
        }
        for (Material element : materials2) {
          matBComboBox.addItem(element);
        }
    } catch (SQLException exc) {
      Utils.showErrorMessageDialog(this.mdd, Translation.getDefault().getText("MixError"));
    }
   }

  /**
   * Matches by material id, not by object identity; when no entry matches, the combo box keeps its
   * earlier selection, and with duplicate ids the last match wins.
   */
  private void selectMaterials() {
    if (mix.matARef != null) {
      for (int i = 0; i < matAComboBox.getItemCount(); i++) {
        Material compMat = matAComboBox.getItemAt(i);
        if (mix.matARef.id == compMat.id)
          matAComboBox.setSelectedIndex(i);
      }
    }
    if (mix.matBRef != null) {
      for (int i = 0; i < matBComboBox.getItemCount(); i++) {
        Material compMat = matBComboBox.getItemAt(i);
        if (mix.matBRef.id == compMat.id)
          matBComboBox.setSelectedIndex(i);
      }
    }
  }

  /**
   * Copies the mixture's values into the fields, formatting the two weights with
   * Formatting.formatDouble, and reselects the two stored materials.
   */
  @Override
  public void showAttributes() {
    nameTextField.setText(mix.getName());
    typeTextField.setText(mix.getString(Attrs.TYPE_NAME));
    relWeightATextField.setText(Formatting.formatDouble(mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A)));
    relWeightBTextField.setText(Formatting.formatDouble(mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B)));
    producerTextField.setText(mix.getString(Attrs.PRODUCER));
    chargeNoTextField.setText(mix.getString(Attrs.CHARGE_NUMBER));
    editorTextField.setText(mix.getString(Attrs.EDITOR));
    if(mix.isSet(Attrs.DATE_CREATED))
      picker.setDate(Timestamp.valueOf(mix.getDateTime(Attrs.DATE_CREATED)));
    commentTextArea.setText(mix.getString(Attrs.COMMENT));
    selectMaterials();
  }

  /**
   * Writes the fields back into the mixture in order and stops at the first unparsable weight, so
   * a failure on weight A leaves name, type and materials already updated while weight B and every
   * later value keep their old state.
   */
  @Override
  public void getAttributes() throws PAMException {
    mix.setName(nameTextField.getText().trim());
    mix.setString(Attrs.TYPE_NAME, typeTextField.getText().trim());

    // The combo entries come from the name lists, so the full material is fetched again from
    // DataAccess by id; an empty combo box sets the reference to null.
    Material selMatA = (Material) matAComboBox.getSelectedItem();
    Material selMatB = (Material) matBComboBox.getSelectedItem();
    mix.matARef = (selMatA != null ? DataAccess.getMaterial(selMatA.id) : null);
    mix.matBRef = (selMatB != null ? DataAccess.getMaterial(selMatB.id) : null);

    try {
      mix.setDouble(Attrs.WEIGHT_PROP_A, Formatting.parseDouble(relWeightATextField.getText()));
    } catch(NumberFormatException e) {
      throwNumberFormatError(relWeightATextField, Attrs.WEIGHT_PROP_A);
    }

    try {
      mix.setDouble(Attrs.WEIGHT_PROP_B, Formatting.parseDouble(relWeightBTextField.getText()));
    } catch(NumberFormatException e) {
      throwNumberFormatError(relWeightBTextField, Attrs.WEIGHT_PROP_B);
    }

    mix.setString(Attrs.PRODUCER, producerTextField.getText().trim());
    mix.setString(Attrs.CHARGE_NUMBER, chargeNoTextField.getText().trim());
    mix.setString(Attrs.EDITOR, editorTextField.getText().trim());
    // Each single quote in the comment is stored as a double quote, and the text is trimmed after
    // the replacement.
    mix.setString(Attrs.COMMENT, commentTextArea.getText().replace('\'', '"').trim());
    // The change time is set to now on each call, whether or not any field differs.
    mix.setDateTime(Attrs.DATE_CHANGED, LocalDateTime.now());
    // Converts the picker date using the system default time zone.
    // A cleared picker keeps the stored date, or takes now, the picker's own default.
    if (picker.getDate() != null)
      mix.setDateTime(Attrs.DATE_CREATED, picker.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
    else if (!mix.isSet(Attrs.DATE_CREATED))
      mix.setDateTime(Attrs.DATE_CREATED, LocalDateTime.now());
  }

  /**
   * Always ends by throwing: it first paints the offending field light red, with opacity turned on
   * so the colour shows, then throws a PAMException whose translated message names the attribute's
   * label.
   */
  private void throwNumberFormatError(JComponent guiElement, MaterialAttributeKey.DoubleAttributeKey<?> key) throws PAMException {
    guiElement.setOpaque(true);
    guiElement.setBackground(new Color(255, 100, 100));
    String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getLabelHtml(key));
    throw new PAMException(msg);
  }

  /**
   * True for any selected material, false when the combo box has no selection.
   */
  private boolean matExist(Material m) {
    if (m != null) return true;
    return false;
  }

  /**
   * Loads the selected material in full by id and shows it in a new read-only dialog centred on
   * the frame; with no selection it only shows a warning.
   */
  private void editMatAButton_actionPerformed(ActionEvent e) {
    if (matExist((Material) matAComboBox.getSelectedItem())) {
      Material selMat = (Material) matAComboBox.getSelectedItem();
      MaterialDataDialog mdd = guiFactory.newReadonlyMaterialDataDialog(pamFrame, DataAccess.getMaterial(selMat.id));
      mdd.setLocationRelativeTo(pamFrame);
      // Ausgabe in der konkreten Instanz des MaterialDataDialogs
      mdd.setVisible(true);
    } else
      Utils.showWarningMessage(this.mdd, Translation.getDefault().getText("NoSelection"));
  }

  private void editMatBButton_actionPerformed(ActionEvent e) {
    if (matExist((Material) matBComboBox.getSelectedItem())) {
      Material selMat = (Material) matBComboBox.getSelectedItem();
      MaterialDataDialog mdd = guiFactory.newReadonlyMaterialDataDialog(pamFrame, DataAccess.getMaterial(selMat.id));
      mdd.setLocationRelativeTo(pamFrame);
      // Ausgabe in der konkreten Instanz des MaterialDataDialogs
      mdd.setVisible(true);
    } else
      Utils.showWarningMessage(this.mdd, Translation.getDefault().getText("NoSelection"));
  }

  public boolean getIsMixFiller() {
    return isMixFill;
  }

  /**
   * Returns true only when every checked value equals the stored one and both stored materials
   * have the same names as the two selected entries; the date picker takes no part in the
   * comparison.
   */
  @Override
  public boolean noChanges() {
    // Text fields are compared after trimming, so text that differs only in leading or trailing
    // blanks counts as unchanged.
    if (!nameTextField.getText().trim().equals(mix.getName())) return false;
    if (!typeTextField.getText().trim().equals(mix.getString(Attrs.TYPE_NAME))) return false;
    if (!producerTextField.getText().trim().equals(mix.getString(Attrs.PRODUCER))) return false;
    if (!chargeNoTextField.getText().trim().equals(mix.getString(Attrs.CHARGE_NUMBER))) return false;
    if (!editorTextField.getText().trim().equals(mix.getString(Attrs.EDITOR))) return false;
    try {
      // If the stored weight is NaN, this returns false in both branches, since NaN is unequal to
      // any parsed number and also to 0 in the catch.
      if (Formatting.parseDouble(relWeightATextField.getText()) != mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A)) return false;
    } catch (Exception e) {
      // When the field cannot be parsed, a stored weight of exactly 0 counts as unchanged; for
      // example an empty field with a stored 0.0 passes, while a stored 2.5 returns false.
      if (mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A) != 0) return false;
    }
    try {
      if (Formatting.parseDouble(relWeightBTextField.getText().trim()) != mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B)) return false;
    } catch (Exception e) {
      if (mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B) != 0) return false;
    }
    try {
      // A null stored comment makes trim throw; the catch then treats the value as unchanged only
      // when the field is also empty after trimming.
      if (!commentTextArea.getText().trim().equals(mix.getString(Attrs.COMMENT).trim())) return false;
    } catch (Exception e) {
      if (mix.getString(Attrs.COMMENT) != null || !commentTextArea.getText().trim().equals("")) return false;
    }
    // Materials are compared by name here, while selectMaterials matches by id; a null stored
    // reference or an empty selection on either side returns false.
    if (mix.matARef != null && matAComboBox.getSelectedItem() != null)
      if (mix.matARef.getName().equals( ((Material) matAComboBox.getSelectedItem()).getName() )) {
        if (mix.matBRef != null && matBComboBox.getSelectedItem() != null)
          if (mix.matBRef.getName().equals( ((Material) matBComboBox.getSelectedItem()).getName() )) {
            return true;
          }
      }

    return false;
  }
}
