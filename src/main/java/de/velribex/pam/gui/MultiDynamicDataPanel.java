/*
 * Builds a read-only grid that compares several materials side by side inside a scroll pane. The
 * constructor stores its inputs, then runs jbInit to wire the scroll pane around the inner grid
 * panel, then generateDynamicElements to fill that panel. An exception from either step is logged,
 * not thrown. Row 0 holds material names; each later row is one attribute with its label in column
 * 0, symbol in column 1, one cell per material from column 2, and a unit cell after the last
 * material column. Attributes come from the layout's tab and are filtered by kind, and each one is
 * sent to a row builder chosen by its subtype.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.GuiLayout;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributes;

import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class MultiDynamicDataPanel extends JPanel
{
  private static final long serialVersionUID = 790893383508593384L;
  private static final java.util.logging.Logger LOGGER = Utils.getLogger(MultiDynamicDataPanel.class);

  /**
   * Selects which tab of the layout supplies the attribute names.
   */
  private final int tabNr;
  /**
   * When present, only attributes applying to this kind get rows; when empty, every attribute of
   * the tab is shown.
   */
  private final Optional<Kind> kind;
  private Material[] materials = null;
  private final MaterialAttributes materialAttributes;

  /**
   * Names of attributes handled, in row order; getNrOfAttributes reports its size.
   */
  private final LinkedList<String> attributes = new LinkedList<String>();

  private final JScrollPane scrollPane = new JScrollPane();
  private final JPanel dataPanel = new JPanel();
  private Border border2;

  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * Always false, so every text field is read-only and every combo box disabled.
   */
  private final boolean editable = false;
  private final GuiLayout guiLayout;

  public MultiDynamicDataPanel(final GuiLayout guiLayout, final MaterialAttributes materialAttributes, final int tabNr, final Material[] materials,
                               final Optional<Kind> kind)
  {
    this.materials = materials;
    this.kind = kind;
    this.tabNr = tabNr;
    this.guiLayout = Objects.requireNonNull(guiLayout);
    this.materialAttributes = materialAttributes;
    // A failure in either step is logged at WARNING and leaves whatever widgets were already
    // added.
    try
    {
      this.jbInit();
      this.generateDynamicElements();
    }
    catch (final Exception ex)
    {
      LOGGER.log(Level.WARNING, "Encountered Exception", ex);
    }
  }

  private void jbInit()
      throws Exception
  {
    this.border2 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
    this.setLayout(this.gridBagLayout1);

    this.dataPanel.setLayout(this.gridBagLayout2);
    this.dataPanel.setBorder(this.border2);

    // Weights of 1.0 with BOTH fill let the scroll pane take all space the outer panel gets.
    this.add(this.scrollPane,
        new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.scrollPane.getViewport().add(this.dataPanel, null);
  }

  // creates all necessary elements.
  private void generateDynamicElements()
  {
    // With no materials the panel stays empty and getNrOfAttributes returns 0.
    if (this.materials == null)
    {
      return;
    }

    // Metrics of a default label font measure material names for truncation.
    final FontMetrics fm = new JLabel().getFontMetrics(new JLabel().getFont());
    // add material name row
    for (int i = 0; i < this.materials.length; i++)
    {
      // The placeholder is matched by name and skipped, but its column index is still used, so
      // columns stay aligned: for [A, placeholder, B], A is in column 2, B in column 4 and column
      // 3 stays empty.
      if (!this.materials[i].getName().equals(MultiMaterialDataDialog.noMaterialObj.getName()))
      {
        // The header shows at most 100 pixels of the name; the tooltip carries the full name.
        final JLabel l = new JLabel(this.cutStringToWidth(this.materials[i].getName(), 100, fm));
        l.setToolTipText(this.materials[i].getName());
        this.dataPanel.add(l, new GridBagConstraints(i + 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
      }
    }

    // Row 0 is the name header, so attribute rows start at 1.
    int yPos = 1;
    // Get filtered and (kind appropriate) attributes for this panel
    final var dynAttrs = this.guiLayout.attributesInTab(this.tabNr).stream()
        .map(this.materialAttributes::get)
        .filter(a -> this.kind.map(a::appliesToKind).orElse(true))
        .toArray(MaterialAttribute[]::new);
    // add one row per attribute

    for (final MaterialAttribute attr : dynAttrs)
    {
      final int thisYPos = yPos;
      // DateTime attributes only log a warning and get no widgets, yet below they are still
      // counted and still take a row.
      switch (attr)
      {
        case final MaterialAttribute.DoubleMaterialAttribute doubleMaterialAttribute -> this.addData(doubleMaterialAttribute, thisYPos);
        case final MaterialAttribute.ChoiceMaterialAttribute<?> choiceMaterialAttribute ->
          this.addChoice(choiceMaterialAttribute, thisYPos);
        case final MaterialAttribute.StringMaterialAttribute stringMaterialAttribute ->
          this.addData(stringMaterialAttribute, thisYPos);
        case MaterialAttribute.DateTimeMaterialAttribute _ ->
          LOGGER.warning("DateTime-attributes are not yet implemented!");
      }
      this.attributes.add(attr.name());
      yPos++;
    }

    // A filler spanning 10 columns with weight 1.0 takes the spare space and pushes all rows to
    // the top-left.
    this.dataPanel.add(new JPanel(), new GridBagConstraints(0, yPos, 10, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Builds a row for a double or string attribute, with label, symbol and one right-aligned text
   * field for each material other than the placeholder.
   */
  private Void addData(final MaterialAttribute info, final int yPos)
  {
    final Translation translation = Translation.getDefault();
    final JLabel text = new JLabel(translation.wrapHtml(translation.getLabelHtml(info)));
    final JLabel symbol = new JLabel(translation.getSymbol(info));
    final JLabel unit = new JLabel();
    // An empty unit leaves the unit label blank, but that label is still added so the column
    // exists.
    translation.getUnit(info)
        .filter(s -> s.length() > 0)
        .ifPresent(s -> unit.setText("<HTML>[" + s + "]"));
    this.dataPanel.add(text,
        new GridBagConstraints(0, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.dataPanel.add(symbol,
        new GridBagConstraints(1, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    for (int i = 0; i < this.materials.length; i++)
    {
      if (!this.materials[i].getName().equals(MultiMaterialDataDialog.noMaterialObj.getName()))
      {
        final JTextField tf = new JTextField(8);
        tf.setEditable(this.editable);
        tf.setHorizontalAlignment(SwingConstants.RIGHT);
        // The attribute's condition text, if any, becomes the tooltip of each value field.
        tf.setToolTipText(Translation.getDefault().getCondition(info).orElse(null));
        this.dataPanel.add(tf,
            new GridBagConstraints(2 + i, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        final MaterialAttributeKey key = info.key();
        // Only double and string keys fill the field; any other key type leaves it blank.
        if (key instanceof MaterialAttributeKey.DoubleAttributeKey<?> doubleKey)
        {
          // NaN marks a missing value, so such fields stay empty instead of showing NaN.
          Optional.of(this.materials[i].getDoubleOrElseNaN(doubleKey))
              .filter(attrVal -> !Double.isNaN(attrVal))
              .map(Formatting::formatDouble)
              .ifPresent(tf::setText);
        }
        else if (key instanceof MaterialAttributeKey.StringAttributeKey stringKey)
        {
          var attrVal = this.materials[i].getString(stringKey);
          tf.setText(attrVal);
        }
      }
    }
    this.dataPanel.add(unit,
        new GridBagConstraints(2 + this.materials.length, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    return null;
  }

  /**
   * Builds a choice row with a label and a combo box per material; unlike addData it adds no
   * symbol or unit cells.
   */
  private <E extends Enum<E>> void addChoice(final MaterialAttribute.ChoiceMaterialAttribute<E> attr, final int yPos)
  {
    final Translation translation = Translation.getDefault();
    final JLabel text = new JLabel(translation.wrapHtml(translation.getLabelHtml(attr)));
    this.dataPanel.add(text,
        new GridBagConstraints(0, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    for (int i = 0; i < this.materials.length; i++)
    {
      if (!this.materials[i].getName().equals(MultiMaterialDataDialog.noMaterialObj.getName()))
      {
        // Options are built from each material's own kind, so boxes in one row may list different
        // choices.
        final JComboBox<Utils.NamedObject<E>> box = new JComboBox<>(attr.labeledVector(this.materials[i].kind(), translation));
        box.setEnabled(this.editable);
        this.dataPanel.add(box,
            new GridBagConstraints(2 + i, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        final E attrVal = this.materials[i].getEnum(attr.key());
        for (int j = 0; j < box.getItemCount(); j++)
        {
          final Utils.NamedObject<E> choice = box.getItemAt(j);
          // Enum constants are compared by identity; if no option matches, the box keeps whatever
          // item it selected by default.
          if (choice.value == attrVal)
          {
            box.setSelectedIndex(j);
          }
        }
      }
    }
  }

  public int getNrOfAttributes()
  {
    return this.attributes.size();
  }


  /**
   * Returns str unchanged when it already fits. Otherwise it first tries the whole string plus "
   * ..." and then drops one trailing character per pass until the measured width is at most
   * maxWidth; e.g. a 20-character name too wide becomes the first 20 characters plus " ...", then
   * 19, and so on.
   */
  private String cutStringToWidth(final String str, final int maxWidth, final FontMetrics fm)
  {
    if (str == null)
    {
      return null;
    }

    // don't cut if string is shorter then max
    int cutMarker = str.length();
    String tmpStr = str;

    // shorten one char at a time and append an ellipsis until the text fits
    while (fm.stringWidth(tmpStr) > maxWidth || cutMarker < 0)
    {
      tmpStr = str.substring(0, cutMarker) + " ...";
      cutMarker--;
    }

    return tmpStr;
  }
}
