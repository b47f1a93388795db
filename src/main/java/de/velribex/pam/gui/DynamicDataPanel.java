/*
 * Builds one tab of a material data dialog as a scrollable GridBagLayout grid, where each row
 * holds a label, a symbol, an input component and a unit. The nested TabPrototype turns the
 * GuiLayout's attributes for the tab, filtered by material kind, into an ordered list of row
 * factories. It merges in hardcoded rows: melt flow fields, a fibre type choice and temperature
 * curve controls. Created components are registered by name in guiElements, and attribute rows are
 * also appended to attributes and labelNames in the same order. That shared order lets
 * showAttributes, noChanges and readAttributesFromGui copy values between the Material and the
 * fields. Listeners on choice boxes and regression-line controls enable or disable dependent
 * fields and update RegressionLines state.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Config;
import de.velribex.pam.Const;
import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.StabilityIndex;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Carreauart;
import de.velribex.pam.model.GuiLayout;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class DynamicDataPanel extends JPanel {
	private static final Logger LOGGER = Utils.getLogger(DynamicDataPanel.class);
	private static final long serialVersionUID = 8424259123007374442L;
	/**
	 * Owning dialog, used as the parent for the error dialogs in showContraintError and
	 * showContraintErrorRexPsi.
	 */
	private final MaterialDataDialog mdd;
	/**
	 * One flag per degradation field, in the order temperature, shear rate, dwell time;
	 * setDefaultParamsMattAb sets a flag to 1 when it writes a default so that mode 3 resets only
	 * the fields it filled itself.
	 */
	private final int[] matAbbauFields = new int[3];
	/**
	 * Row plan for this panel; it is built in the constructor before any Swing component exists.
	 */
	private final TabPrototype tab;
	/**
	 * Material shown and edited: showAttributes reads from it, readAttributesFromGui and
	 * updateMeltflowData write into it.
	 */
	final Material mat;
	/**
	 * Component lookup by attribute name or by fixed keys such as "messpunkte"; names never
	 * registered return null, which setStabilityIndex, clearEntry and setDefaultParamsMattAb check
	 * before use.
	 */
	private final HashMap<String, JComponent> guiElements = new HashMap<>(100);
	/**
	 * HTML label for each entry of attributes at the same position; noChanges calls next() on both
	 * iterators together, so addInfo must always append to both.
	 */
	private final LinkedList<String> labelNames = new LinkedList<>();
	/**
	 * Keys of the attribute rows created by addInfo, in row order; the melt flow fields and the
	 * fibre type choice are not in this list and are handled separately.
	 */
	private final List<MaterialAttributeKey> attributes = new LinkedList<>();
	// temperature law index selected before the Viskositaetsansatz was set to POLYNOM
	private static int oldIndex;
	/**
	 * True while fillMeasurementBox rebuilds the point box, whose removeAllItems, addItem and
	 * setSelectedIndex calls fire action events; messpunkte_actionPerformed checks it so it does
	 * not start a nested rebuild.
	 */
	private boolean fillingMeasurementBox;
	private final JScrollPane scrollPane = new JScrollPane();
	private final JPanel dataPanel = new JPanel();
	private Border border2;
	private final GridBagLayout gridBagLayout2 = new GridBagLayout();
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	/**
	 * The six melt flow fields exist on every panel, but only tab 7 for plastics and fillers
	 * places them on the grid; showAttributes and noChanges use them in either case.
	 */
	private final JTextField mfrTextField = new JTextField();
	private final JTextField mfrTestWeightTextField = new JTextField();
	private final JTextField mfrTestTemperatureTextField = new JTextField();
	private final JTextField mvrTextField = new JTextField();
	private final JTextField mvrTestWeightTextField = new JTextField();
	private final JTextField mvrTestTemperatureTextField = new JTextField();

	// ----------------

	public DynamicDataPanel(GuiLayout guiLayout, int tabNr, Material mat, MaterialDataDialog mdd) {
		// Build order matters: the prototype must exist before jbInit, and fillDynamicElements
		// then runs its row factories against this panel.
		this.mdd = mdd;
		this.mat = mat;
		tab = TabPrototype.withHardcodedSpecialCases(guiLayout, mat.materialAttributes(), tabNr, Kind.forValue(mat.typeRef.kind));
		// Any exception during construction is logged and dropped, so the constructor returns even
		// if the panel is only partly filled.
		try {
			jbInit();
			fillDynamicElements();
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}
	}

	// ----------------

	private void jbInit() {
		border2 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		this.setLayout(gridBagLayout1);
		dataPanel.setLayout(gridBagLayout2);
		dataPanel.setBorder(border2);
		// A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, and weights of 1.0
		// let the scroll pane take all space in this panel.
		this.add(scrollPane, new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// dataPanel becomes the viewport view; every row is added to dataPanel, never to this
		// panel directly.
		scrollPane.getViewport().add(dataPanel, null);
	}

	// ----------------

	@SuppressWarnings("unchecked")
	<E extends Enum<E>> JComboBox<Utils.NamedObject<E>> getElement(MaterialAttributeKey.ChoiceAttributeKey<E> key) {
		// Unchecked cast that holds because choice attributes are only ever registered as the
		// combo box returned by addChoice; returns null when the key has no row on this tab.
		return (JComboBox<Utils.NamedObject<E>>)getElement(key.name());
	}

	JComponent getElement(MaterialAttributeKey key) {
		return getElement(key.name());
	}

	JComponent getElement(String name) {
		return guiElements.get(name);
	}

	/**
	 * Simply add meltflowrate
	 */
	private void addMeltflowrate(int yPos) {
		addComponent(mat.materialAttributes().get(Attrs.MFR), yPos, mfrTextField);
	}

	/**
	 * Simply add mfrTestWeight
	 */
	private void addMfrTestWeight(int yPos) {
		addComponent(mat.materialAttributes().get(Attrs.MFR_TEST_WEIGHT), yPos, mfrTestWeightTextField);
	}

	/**
	 * Simply add mfrTestTemp
	 */
	private void addMfrTestTemp(int yPos) {
		addComponent(mat.materialAttributes().get(Attrs.MFR_TEST_TEMPERATURE), yPos, mfrTestTemperatureTextField);
	}

	private void addMeltvolumerate(int yPos) {
		addComponent(mat.materialAttributes().get(Attrs.MVR), yPos, mvrTextField);
	}

	private void addMvrTestWeight(int yPos) {
		addComponent(mat.materialAttributes().get(Attrs.MVR_TEST_WEIGHT), yPos, mvrTestWeightTextField);
	}

	private void addMvrTestTemp(int yPos) {
		addComponent(mat.materialAttributes().get(Attrs.MVR_TEST_TEMPERATURE), yPos, mvrTestTemperatureTextField);
	}

	/**
	 * Places one melt flow row in columns 0 to 3: label, symbol, right-aligned field, unit. It
	 * registers the field under the attribute name, but it does not append to attributes or
	 * labelNames, so the generic loops skip these rows.
	 */
	private void addComponent(MaterialAttribute info, int yPos, JTextField tf) {
		Translation translation = Translation.getDefault();
		JLabel text = new JLabel(translation.wrapHtml(translation.getLabelHtml(info)));
		JLabel symbol = new JLabel(translation.getSymbol(info));
		tf.setHorizontalAlignment(SwingConstants.RIGHT);
		// Tooltip shows the attribute's condition text, or none when the translation has no
		// condition.
		tf.setToolTipText(translation.getCondition(info).orElse(null));
		JLabel unit = new JLabel();
		// The unit label is only filled for a non-empty unit; the HTML prefix lets markup inside
		// the unit render, e.g. a unit s becomes "[s]".
		translation.getUnit(info).filter(s -> s.length() > 0).ifPresent(s -> unit.setText("<HTML>[" + s + "]"));
		dataPanel.add(text, new GridBagConstraints(0, yPos, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		dataPanel.add(symbol, new GridBagConstraints(1, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dataPanel.add(tf, new GridBagConstraints(2, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		dataPanel.add(unit, new GridBagConstraints(3, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		guiElements.put(info.name(), tf);
	}

	// ----------------
	// Internal classes
	// ----------------

	private static class TabPrototype {
		private final int tabId;
		/**
		 * Mutable list: withHardcodedSpecialCases appends the tab 3 controls after construction,
		 * so those factories run after the filler row is planned.
		 */
		private final ArrayList<Consumer<DynamicDataPanel>> elementFactories;
		/**
		 * First row after the attribute and reserved rows, where addElementsTo places the filler.
		 */
		private final int bottomPanelY;

		public TabPrototype(int tabId, ArrayList<Consumer<DynamicDataPanel>> elementFactories, int bottomPanelY) {
			this.tabId = tabId;
			this.elementFactories = Objects.requireNonNull(elementFactories);
			this.bottomPanelY = bottomPanelY;
		}

		public void addElementsTo(DynamicDataPanel panel) {
			// The filler factory is appended last, so all rows exist before it is added; for tab 3
			// the extra controls sit at bottomPanelY + 1 and below, under the filler row.
			Stream.concat(elementFactories.stream(), Stream.of(makeBottomPanel())).forEach(f -> f.accept(panel));
		}

		public boolean isMakroTab() {
			// Only tab 7 counts as the macro data tab; it drives setMakroTabValues and the melt
			// flow writes in readAttributesFromGui.
			return switch (tabId) {
				case 7 -> true;
				default -> false;
			};
		}

		/**
		 * Assigns rows from 0 upwards: a row reserved in nonAttributeElements always wins,
		 * otherwise the next attribute takes it. Measure parameter attributes take two rows
		 * because addData puts their text area one row below the label. The loop stops at the
		 * first row that is neither reserved nor filled, so a reserved row is only reached if
		 * every lower row is taken. Example: reserved row 7 and ten attributes give attributes at
		 * rows 0 to 6 and 8 to 10, and a bottom row of 11.
		 */
		private static ArrayList<Consumer<DynamicDataPanel>> addNonAttributeElements(Iterator<? extends MaterialAttribute> dynIt, Map<Integer, Consumer<DynamicDataPanel>> nonAttributeElements, AtomicInteger bottomPanelY) {
			ArrayList<Consumer<DynamicDataPanel>> elementFactories = new ArrayList<>();
			int yPos = 0;
			while (true) {
				if (nonAttributeElements.containsKey(yPos)) {
					elementFactories.add(nonAttributeElements.get(yPos));
				} else if (dynIt.hasNext()) {
					// Copied to an effectively final local because yPos keeps changing and the
					// lambda below must capture this row's value.
					int elementYPos = yPos;
					MaterialAttribute elementInfo = dynIt.next();
					// measure parameter text areas take an extra row
					var key = elementInfo.key();
					if (key == Attrs.DENSITY_MEASURE_PARAMS || key == Attrs.HEAT_CAP_MEASURE_PARAMS || key == Attrs.RHEO_MEASURE_PARAMS || key == Attrs.THERM_COND_MEASURE_PARAMS) {
						// Skips the row under a measure parameter label; e.g. such an attribute at
						// row 2 puts the next attribute at row 4.
						yPos++;
					}
					elementFactories.add(panel -> panel.addInfo(elementInfo, elementYPos));
				} else {
					// The AtomicInteger is used only as an out-parameter holder for the bottom
					// row; no threads are involved.
					bottomPanelY.setPlain(yPos);
					return elementFactories;
				}
				yPos++;
			}
		}

		private Consumer<DynamicDataPanel> makeBottomPanel() {
			return panel -> {
				// An empty panel with gridwidth and gridheight REMAINDER and weights 1.0 takes up
				// spare space, keeping the other rows packed together.
				panel.dataPanel.add(new JPanel(), new GridBagConstraints(0, bottomPanelY, 0, 0, 1.0, 1.0
						, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			};
		}

		/**
		 * Generate a Tab that accounts for special cases like Melt flow rate
		 */
		public static TabPrototype withHardcodedSpecialCases(GuiLayout guiLayout, MaterialAttributes materialAttributes, int tabId, Kind kind) {
			// Rows reserved for non-attribute elements, keyed by row number;
			// addNonAttributeElements inserts them between the attribute rows.
			Map<Integer, Consumer<DynamicDataPanel>> elems = new HashMap<>();
			switch (tabId) {
			// makrodaten
			case 7:
				// Reserved rows on tab 7 start at row 7. Plastics and fillers get six melt flow
				// rows 7 to 12, then spacer 13, heading 14 and spacer 15; other kinds get spacer
				// 7, heading 8 and spacer 9.
				int y = 7;
				if (kind==Kind.PLASTIC||kind==Kind.FILLER) {
					int yMeltflowRate = y++;
					elems.put(yMeltflowRate, panel -> panel.addMeltflowrate(yMeltflowRate));
					int yMfrWeight = y++;
					elems.put(yMfrWeight, panel -> panel.addMfrTestWeight(yMfrWeight));
					int yMfrTemp = y++;
					elems.put(yMfrTemp, panel -> panel.addMfrTestTemp(yMfrTemp));
					int yMeltvolumerate = y++;
					elems.put(yMeltvolumerate, panel -> panel.addMeltvolumerate(yMeltvolumerate));
					int yMvrWeight = y++;
					elems.put(yMvrWeight, panel -> panel.addMvrTestWeight(yMvrWeight));
					int yMvrTemp = y++;
					elems.put(yMvrTemp, panel -> panel.addMvrTestTemp(yMvrTemp));
				}
				int ySpacer1 = y++;
				// An empty label serves as a spacer row, and its 5-pixel top and bottom insets
				// give it height.
				elems.put(ySpacer1, panel -> panel.addTextField("", ySpacer1));
				int yMaterialabbau = y++;
				elems.put(yMaterialabbau, panel -> panel.addTextField(Translation.getDefault().getText("ParamMaterialabbau"), yMaterialabbau));
				int ySpacer2 = y++;
				elems.put(ySpacer2, panel -> panel.addTextField("", ySpacer2));
				break;

			case 8: // Faser
				if (kind==Kind.PLASTIC||kind==Kind.FILLER) {
					final Translation translation = Translation.getDefault();
					// Vector because this is the collection type that the JComboBox constructor
					// used in addChoice accepts.
					Vector<Utils.NamedObject<Integer>> choices = new Vector<>();
					choices.add(new Utils.NamedObject<>(translation.getText("ChoiceLabel_fasertypauswahl_UserDefined"), Const.FASERTYP_USERDEFINED));
					choices.add(new Utils.NamedObject<>(translation.getText("ChoiceLabel_fasertypauswahl_EGlas"), Const.FASERTYP_EGLAS));
					// The fibre type box is registered under the fixed key "fasertypauswahl"
					// instead of through addInfo, so it has no entry in attributes and the generic
					// read, show and compare loops skip it.
					elems.put(7, panel -> panel.guiElements.put("fasertypauswahl", panel.addChoice(translation.getText("fasertypauswahl"), 7, choices)));
				}
				break;
			}

			AtomicInteger bottomPanelY = new AtomicInteger(0);
			// Attribute keys come in the layout's order for this tab, are resolved to this
			// material's attribute objects, and attributes the kind does not apply to are dropped,
			// so they take no row at all.
			ArrayList<Consumer<DynamicDataPanel>> elementFactories = addNonAttributeElements(guiLayout.attributesInTab(tabId).stream().map(materialAttributes::get).filter(kind::isApplicable).iterator(), elems, bottomPanelY);

			TabPrototype tab = new TabPrototype(tabId, elementFactories, bottomPanelY.getPlain());

			switch (tabId) {
			case 3: // temperaturkurve
				// The tab 3 controls go one per row below the filler row, in a needed order:
				// addMesspunkte reads the "temperaturKurven" box that addTemperaturKurve creates.
				// addHinweisttext runs after all attribute rows, whose fields it looks up.
				int y = bottomPanelY.getPlain() + 1;
				int yTemperaturKurve = y++;
				tab.elementFactories.add(p -> p.addTemperaturKurve(yTemperaturKurve));
				int yMesspunkte = y++;
				tab.elementFactories.add(p -> p.addMesspunkte(yMesspunkte));
				int yStabilityIndex = y++;
				tab.elementFactories.add(p -> p.addStabilityIndex(yStabilityIndex));
				int yStabilityIndexActual = y++;
				tab.elementFactories.add(p -> p.addStabilityIndexActual(yStabilityIndexActual));
				// The hint text row exists only for mixture kinds.
				if (kind.isMixture()) {
					int yHinweis = y++;
					tab.elementFactories.add(p -> p.addHinweisttext(yHinweis));
				}
				break;
			}
			return tab;
		}
	}

	private void fillDynamicElements() {
		// Runs every row factory first; the listeners below are attached only after all components
		// exist, so building the rows fires none of them.
		tab.addElementsTo(this);

		if (tab.isMakroTab()) {
			// Loads the melt flow fields from the material once the rows exist.
			setMakroTabValues();
		}

		//carreauart
		JComboBox<Utils.NamedObject<Carreauart>> carreauart = getElement(Attrs.CARREAUART);
		if (carreauart != null) {
			carreauart.addActionListener(event -> enableOrDisableFieldsDependingOnCarreauart());
		}

		//viskositaetsansatz
		JComboBox<Utils.NamedObject<Viskositaetsansatz>> viskositaetsansatz = getElement(Attrs.VISKOSITAETSANSATZ);
		JComboBox<Utils.NamedObject<Temperaturansatz>> temperaturansatz = getElement(Attrs.TEMPERATURANSATZ);
		if (viskositaetsansatz != null) {// temperaturansatz is expected to be present whenever viskositaetsansatz is
			viskositaetsansatz.addActionListener(event -> enableOrDisableTemperatureLaw());
			// Switching the temperature law updates the WLF constant fields through
			// enableOrDisableC1C2Cons.
			temperaturansatz.addActionListener(event -> enableOrDisableC1C2Cons());
		}
	}

	// -----------------------------------------

	/**
	 * Adds the GUI element for an attribute
	 */
	private void addInfo(MaterialAttribute info, int yPos) {
		Translation translation = Translation.getDefault();
		// Dispatches on the attribute subtype: date and time attributes fall back to a plain text
		// field with a warning, strings and doubles get a text field or text area, and choices get
		// a combo box.
		JComponent component = switch (info) {
			case MaterialAttribute.DateTimeMaterialAttribute di -> {
				LOGGER.warning("DateTime-attributes are not yet implemented!");
				yield addData(info, yPos);
			}
			case MaterialAttribute.StringMaterialAttribute si -> addData(info, yPos);
			case MaterialAttribute.DoubleMaterialAttribute di -> addData(info, yPos);
			case MaterialAttribute.ChoiceMaterialAttribute<?> cInfo -> addChoice(cInfo, yPos);
		};
		// Appending to guiElements, labelNames and attributes together keeps the two lists aligned
		// position by position, which noChanges and readAttributesFromGui rely on.
		guiElements.put(info.name(), component);
		labelNames.add(translation.wrapHtml(translation.getLabelHtml(info)));
		attributes.add(info.key());
	}

	// todo: use a better type
	/**
	 * Sets Makrodata
	 */
	private void setMakroTabValues() {
		// An unset value arrives as NaN and is shown as formatDouble(NaN); noChanges accepts that
		// same text as matching an unset value.
		mfrTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MFR)));
		mfrTestWeightTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT)));
		mfrTestTemperatureTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE)));
		mvrTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MVR)));
		mvrTestWeightTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT)));
		mvrTestTemperatureTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE)));
	}

	private void fillMeasurementBox() {
		@SuppressWarnings("unchecked")
		JComboBox<String> tempBox = (JComboBox<String>)getElement("messpunkte");
		@SuppressWarnings("unchecked")
		JComboBox<String> measurBox = (JComboBox<String>)getElement("temperaturKurven");
		JCheckBox checkBox = (JCheckBox)getElement("messpunkteCheck");
		// The flag stays true for the whole rebuild, and the finally clears it even when the fill
		// throws, so later user selections still trigger rebuilds.
		fillingMeasurementBox = true;
		try {
			fillMeasurementBox(tempBox, measurBox, checkBox);
		} finally {
			fillingMeasurementBox = false;
		}
	}

	private void addHinweisttext(int yPos) {
		// Read-only hint area, three rows by 52 columns, spanning five grid columns.
		JTextArea hinweistext = new JTextArea(3, 52);
		dataPanel.add(hinweistext, new GridBagConstraints(0, yPos, 5, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
		guiElements.put("hinweistext", hinweistext);
		hinweistext.setVisible(true);
		hinweistext.setEditable(false);
		// Sets the initial enabled state and hint text at once. This requires the carreau box and
		// every parameter field that method reads, except beta, to be registered already.
		enableOrDisableFieldsDependingOnCarreauart();
	}

	// ----------------
	// Refactor?
	// ----------------

	private void addStabilityIndexActual(int yPos) {
		JLabel label4 = new JLabel();
		JTextField field = new JTextField();
		JCheckBox stabilityIndexCheck = new JCheckBox();
		field.setEditable(false);
		label4.setText(Translation.getDefault().getText("StabilityIndex2") + " (" + Translation.getDefault().getText("StabilityIndex") + ")");
		// The field is not yet registered under "bestimmtheitsmass" here, so this call finds no
		// element and the field stays empty; the value appears when showAttributes or
		// readAttributesFromGui calls setStabilityIndex.
		setStabilityIndex();
		// The checkbox mirrors the global Config flag, and stabilityIndexCheck_actionPerformed
		// writes each toggle back.
		if (Config.getStabilityIndex()) {
			stabilityIndexCheck.setSelected(true);
		} else {
			stabilityIndexCheck.setSelected(false);
		}
		stabilityIndexCheck.addActionListener(this::stabilityIndexCheck_actionPerformed);
		// Column 1, the symbol column, stays empty in this row; the field is in column 2 and the
		// checkbox in column 3 to match the attribute rows.
		dataPanel.add(label4, new GridBagConstraints(0, yPos, 1, 1, 1.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dataPanel.add(field, new GridBagConstraints(2, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		dataPanel.add(stabilityIndexCheck, new GridBagConstraints(3, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		guiElements.put("bestimmtheitsmass", field);
		guiElements.put("bestimmtheitsmassAnzeige", stabilityIndexCheck);
	}

	private void addStabilityIndex(int yPos) {
		JLabel stabilityIndexLabel = new JLabel();
		JComboBox<String> stabilityIndex = new JComboBox<>();
		stabilityIndexLabel.setText(Translation.getDefault().getText("CurveIntervall"));
		// The item order defines the index passed to RegressionLines.setCurveIntervall: 0 Normal,
		// 1 right aligned, 2 left aligned, 3 double sided.
		stabilityIndex.addItem("Normal");
		stabilityIndex.addItem(Translation.getDefault().getText("RightAligned"));
		stabilityIndex.addItem(Translation.getDefault().getText("LeftAligned"));
		stabilityIndex.addItem(Translation.getDefault().getText("DoubleSided"));
		stabilityIndex.addActionListener(this::kurvenintervall_actionPerformed);
		dataPanel.add(stabilityIndexLabel, new GridBagConstraints(0, yPos, 1, 1, 1.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dataPanel.add(stabilityIndex, new GridBagConstraints(2, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		// Registered before the selection below because the listener looks the box up by this key.
		guiElements.put("kurvenintervall", stabilityIndex);
		// The listener is already attached, so this initial selection fires
		// kurvenintervall_actionPerformed, which writes the same index back to RegressionLines.
		stabilityIndex.setSelectedIndex(RegressionLines.getCurveIntervall());
	}

	private void addMesspunkte(int yPos) {
		JLabel messpunkteLabel = new JLabel();
		JComboBox<String> messpunkte = new JComboBox<>();
		JCheckBox messpunkteCheck = new JCheckBox();
		messpunkte.addActionListener(this::messpunkte_actionPerformed);
		messpunkteCheck.addActionListener(this::messpunkteCheck_actionPerformed);
		messpunkteLabel.setText(Translation.getDefault().getText("MeasurementPoints"));
		dataPanel.add(messpunkteLabel, new GridBagConstraints(0, yPos, 1, 1, 1.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dataPanel.add(messpunkte, new GridBagConstraints(2, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		dataPanel.add(messpunkteCheck, new GridBagConstraints(3, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		guiElements.put("messpunkte", messpunkte);
		guiElements.put("messpunkteCheck", messpunkteCheck);
		// The point box is still empty here, so this returns at once; the fill below then loads
		// the points for the selected temperature.
		setMesspunkteCheckBox();
		fillMeasurementBox();
	}

	private void addTemperaturKurve(int yPos) {
		JLabel temperaturKurvenLabel = new JLabel();
		JComboBox<String> temperaturKurven = new JComboBox<>();
		JCheckBox temperaturKurvenCheck = new JCheckBox();
		temperaturKurvenLabel.setText(Translation.getDefault().getText("TemperatureCurves"));
		dataPanel.add(temperaturKurvenLabel, new GridBagConstraints(0, yPos, 1, 1, 1.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dataPanel.add(temperaturKurven, new GridBagConstraints(2, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		dataPanel.add(temperaturKurvenCheck, new GridBagConstraints(3, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		guiElements.put("temperaturKurven", temperaturKurven);
		guiElements.put("temperaturKurvenCheck", temperaturKurvenCheck);
		// Filled before the listeners are attached, so loading the temperatures does not run the
		// selection handlers.
		fillTemperatureBox(temperaturKurven, temperaturKurvenCheck);
		setTemperaturKurvenCheckBox();
		temperaturKurvenCheck.addActionListener(this::temperaturkurvenCheck_actionPerformed);
		temperaturKurven.addActionListener(this::temperaturkurven_actionPerformed);
	}

	/**
	 * updates the polydispersity field
	 */
	public void updatePDField() {
		// Polydispersity is Mw/Mn rounded to five decimals. For example, Mw 150000 and Mn 70000
		// give 2.142857…, which becomes 214285.7 after scaling, 214286 after rounding and 2.14286
		// at the end. An empty field, Mn equal to 0, or any parse or lookup failure shows 0.
		JTextComponent guiElement = (JTextComponent)getElement(Attrs.POLYDISPERISITAET);
		try {
			String textMw = ((JTextComponent)getElement(Attrs.GEWICHTSMITTELMOLEKUELMASSE)).getText();
			String textMn = ((JTextComponent)getElement(Attrs.ZAHLENMITTELMOLEKUELMASSE)).getText();
			if (textMw.isEmpty() || textMn.isEmpty()) {
				guiElement.setText(Formatting.formatDouble(0));
				return;
			}
			double valMw = Formatting.parseDouble(textMw);
			double valMn = Formatting.parseDouble(textMn);
			double val = 0.0;
			if (valMn != 0.0) {
				val = valMw / valMn;
				val *= 100000;
				val = Math.round(val);
				val /= 100000;
			}
			guiElement.setText(Formatting.formatDouble(val));
		} catch (Exception e) {
			guiElement.setText(Formatting.formatDouble(0));
		}
	}

	// ----------------

	private JTextComponent addData(MaterialAttribute attribute, int yPos) {
		Translation translation = Translation.getDefault();
		JLabel text = new JLabel(translation.wrapHtml(translation.getLabelHtml(attribute)));
		dataPanel.add(text, new GridBagConstraints(0, yPos, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		JLabel symbol = new JLabel(translation.getSymbol(attribute));
		dataPanel.add(symbol, new GridBagConstraints(1, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		MaterialAttributeKey key = attribute.key();
		if (key==Attrs.DENSITY_MEASURE_PARAMS||key==Attrs.HEAT_CAP_MEASURE_PARAMS||key==Attrs.RHEO_MEASURE_PARAMS||key==Attrs.THERM_COND_MEASURE_PARAMS) {
			// The 4 by 40 text area sits in its own scroll pane on the next row across three
			// columns. The text area itself, not the scroll pane, is returned, so later code reads
			// its text directly.
			final JTextArea ta = new JTextArea(4, 40);
			JScrollPane scrollPane = new JScrollPane(ta);
			dataPanel.add(scrollPane, new GridBagConstraints(0, yPos + 1, 3, 1, 0.0, 0.0
					, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
			return ta;
		} else {
			final JTextField tf = new JTextField(8);
			boolean isSpecialField = false;
			if (attribute.key() == Attrs.ZAHLENMITTELMOLEKUELMASSE || attribute.key() == Attrs.GEWICHTSMITTELMOLEKUELMASSE) {
				// Leaving either molecular mass field recalculates the derived polydispersity
				// field.
				tf.addFocusListener(new FocusListener() {
					@Override
					public void focusGained(FocusEvent e) {
						// nothing to do here
					}

					@Override
					public void focusLost(FocusEvent e) {
						updatePDField();
					}
				});
			}
			if (attribute.key() == Attrs.POLYDISPERISITAET) {
				// Polydispersity is derived only, so it can be neither edited nor focused;
				// doubleHasNoChanges ignores differences for it.
				tf.setEditable(false);
				tf.setEnabled(false);
				tf.setToolTipText("PD= Mw/Mn");
				isSpecialField = true;
			}
			if (attribute.key() == Attrs.TMPEMPFINDLICHKEIT) {
				// The three degradation fields start at 0, which setDefaultParamsMattAb treats as
				// "no value yet"; isSpecialField keeps their tooltips from being replaced by the
				// generic condition text.
				tf.setText(Formatting.formatDouble(0));
				tf.setToolTipText(translation.getText("ToolTipT_0"));
				isSpecialField = true;
			}
			if (attribute.key() == Attrs.SCHERGESCHWINDIGKEITEMPF) {
				tf.setText(Formatting.formatDouble(0));
				tf.setToolTipText(translation.getText("ToolTipGamma_0"));
				isSpecialField = true;
			}
			if (attribute.key() == Attrs.VERWEILZEITEMPF) {
				tf.setText(Formatting.formatDouble(0));
				tf.setToolTipText(translation.getText("ToolTipTv_0"));
				isSpecialField = true;
			}
			tf.setHorizontalAlignment(SwingConstants.RIGHT);
			if (!isSpecialField) {
				tf.setToolTipText(translation.getCondition(attribute).orElse(null));
			}
			dataPanel.add(tf, new GridBagConstraints(2, yPos, 1, 1, 0.0, 0.0
					, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

			JLabel unit = new JLabel();
			translation.getUnit(attribute).filter(s -> s.length() > 0).ifPresent(s -> unit.setText("<HTML>[" + s + "]"));

			dataPanel.add(unit, new GridBagConstraints(3, yPos, 1, 1, 0.0, 0.0
					, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			return tf;
		}
	}

	private void stabilityIndexCheck_actionPerformed(ActionEvent e) {
		JCheckBox stabilityIndexCheck = (JCheckBox)getElement("bestimmtheitsmassAnzeige");
		if (stabilityIndexCheck.isSelected()) {
			Config.setStabilityIndex(true);
		} else {
			Config.setStabilityIndex(false);
		}
	}

	private void setStabilityIndex() {
		// Only tab 3 registers this field; elsewhere the call does nothing. The index is computed
		// from the current material, so callers must update mat first.
		JComponent element = getElement("bestimmtheitsmass");
		if (element != null) {
			JTextField field = (JTextField)element;
			StabilityIndex stability = new StabilityIndex(mat);
			String bestimmtheit = Formatting.formatDouble(stability.calculate());
			field.setText(bestimmtheit);
		}
	}

	private void fillTemperatureBox(JComboBox<String> temperaturKurven, JCheckBox temperaturKurvenCheck) {
		// Remembers the selected index so that the same position can be selected again after the
		// rebuild; no selection counts as index 0.
		int lastSelected = temperaturKurven.getSelectedIndex();
		if (lastSelected < 0) {
			lastSelected = 0;
		}
		temperaturKurven.removeAllItems();
		try {
			// Any failure from here on, such as a missing measurement of this type, is swallowed,
			// and the box keeps whatever items were added before the failure.
			Measurement measurement = mat.getMeasurementOfType(101);
			double[] temperatures = measurement.getTemperatures();

			for (double temperature : temperatures) {
				String item = Formatting.formatDouble(temperature);
				// check if regressionLine is deleted
				if (!RegressionLines.isRegressionLineDeleted(temperature)) {
					// Active regression lines get padding and a check mark. For "230" the padding
					// is 12 spaces plus (7 − 3) × 2 = 8 spaces; a text of 7 or more characters
					// gets a negative count, so createSpaces adds nothing.
					item = item + "            " + createSpaces((7 - item.length()) * 2) + "\u2713";
				}
				temperaturKurven.addItem(item);
			}
			if (lastSelected < temperaturKurven.getItemCount()) {
				temperaturKurven.setSelectedIndex(lastSelected);
			}
		} catch (Exception e) { /* do nothing */ }
		// An empty box disables the box and its checkbox, so the check handlers are not used
		// without a selection.
		if (temperaturKurven.getItemCount() == 0) {
			temperaturKurven.setEnabled(false);
			temperaturKurvenCheck.setEnabled(false);
		} else {
			temperaturKurven.setEnabled(true);
			temperaturKurvenCheck.setEnabled(true);
		}
	}

	private String createSpaces(int length) {
		StringBuilder word = new StringBuilder();
		// For a length of 0 or less the loop does not run, and the result is the empty string.
		for (int i = 1; i <= length; i++) {
			word.append(" ");
		}
		return word.toString();
	}

	private void fillMeasurementBox(JComboBox<String> messpunkte, JComboBox<String> temperaturKurven, JCheckBox messpunkteCheck) {
		int lastSelected = messpunkte.getSelectedIndex();
		if (lastSelected < 0) {
			lastSelected = 0;
		}
		messpunkte.removeAllItems();
		// No temperature selected leaves the point box empty and disabled.
		if (temperaturKurven.getSelectedItem() == null) {
			messpunkte.setEnabled(false);
			messpunkteCheck.setEnabled(false);
			return;
		}
		String item = temperaturKurven.getSelectedItem().toString();
		item = deleteSpecialCharacter(item);
		if (item.equals("")) {
			messpunkte.setEnabled(false);
			messpunkteCheck.setEnabled(false);
			return;
		}
		// Parsed from the temperature box text after the check mark and padding are removed, then
		// compared exactly with each triple's input1 value.
		double selectedTemperature = Formatting.parseDouble(item);
		try {
			Measurement measurement = mat.getMeasurementOfType(101);
			// input1 of each result triple is its temperature and input2 is the measurement point
			// that is listed; only triples at the selected temperature are kept.
			for (ResultTripel resTripelRef : measurement.resTripelRefs) {
				double temperature = Double.parseDouble(resTripelRef.input1.toString());
				item = Formatting.formatDouble(Double.parseDouble(resTripelRef.input2.toString()));
				if (temperature == selectedTemperature) {
					// check if measurementPoint is deleted
					if (!RegressionLines.isMeasurementPointDeleted(Double.parseDouble(item))) {
						item = item + "            " + createSpaces((7 - item.length()) * 2) + "\u2713";
					}
					messpunkte.addItem(item);
				}
			}
			// If the old index is past the end of the new list, setSelectedIndex throws and the
			// catch leaves the selection that the first addItem set.
			messpunkte.setSelectedIndex(lastSelected);
		} catch (Exception e) { /* do nothing */ }
		if (messpunkte.getItemCount() == 0) {
			messpunkte.setEnabled(false);
			messpunkteCheck.setEnabled(false);
		} else {
			messpunkte.setEnabled(true);
			messpunkteCheck.setEnabled(true);
		}
	}

	private void setTemperaturKurvenCheckBox() {
		// Sets the checkbox to match whether the selected temperature's regression line is
		// deleted; with no selection it keeps its state.
		JComboBox<?> temperaturKurven = (JComboBox<?>)this.getElement("temperaturKurven");
		JCheckBox temperaturKurvenCheck = (JCheckBox)this.getElement("temperaturKurvenCheck");
		if (temperaturKurven.getSelectedItem() == null) {
			return;
		} else {
			String text = deleteSpecialCharacter(temperaturKurven.getSelectedItem().toString());
			double item = Formatting.parseDouble(text);
			if (RegressionLines.isRegressionLineDeleted(item)) {
				temperaturKurvenCheck.setSelected(false);
			} else {
				temperaturKurvenCheck.setSelected(true);
			}
		}
	}

	private String deleteSpecialCharacter(String text) {
		// Removes a trailing check mark and the padding before it, so "230", spaces and the mark
		// become "230"; text without the mark is returned unchanged, and null or empty gives "".
		if (text != null && !text.equals("")) {
			if (text.substring(text.length() - 1).equals("\u2713")) {
				text = text.substring(0, text.length() - 1).trim();
			}
			return text;
		}
		return "";
	}

	private void setMesspunkteCheckBox() {
		JComboBox<?> messpunkte = (JComboBox<?>)getElement("messpunkte");
		JCheckBox messpunkteCheck = (JCheckBox)getElement("messpunkteCheck");
		if (messpunkte.getSelectedItem() == null) {
			return;
		}
		String text = deleteSpecialCharacter(messpunkte.getSelectedItem().toString());
		double item = Formatting.parseDouble(text);
		if (RegressionLines.isMeasurementPointDeleted(item)) {
			messpunkteCheck.setSelected(false);
		} else {
			messpunkteCheck.setSelected(true);
		}
		// The box has a selection at this point, so the count is above 0 and the checkbox ends up
		// enabled.
		if (messpunkte.getItemCount() == 0) {
			messpunkteCheck.setEnabled(false);
		} else {
			messpunkteCheck.setEnabled(true);
		}
	}

	/**
	 * A new temperature first syncs its checkbox, then rebuilds the temperature list to refresh
	 * the marks and keep the selected index. Last, it reloads the points of that temperature.
	 */
	private void temperaturkurven_actionPerformed(ActionEvent e) {
		setTemperaturKurvenCheckBox();
		@SuppressWarnings("unchecked")
		JComboBox<String> temperaturKurven = (JComboBox<String>)getElement("temperaturKurven");
		JCheckBox temperaturKurvenCheck = (JCheckBox)getElement("temperaturKurvenCheck");
		fillTemperatureBox(temperaturKurven, temperaturKurvenCheck);
		fillMeasurementBox();
	}

	private void temperaturkurvenCheck_actionPerformed(ActionEvent e) {
		@SuppressWarnings("unchecked")
		JComboBox<String> temperaturKurven = (JComboBox<String>)getElement("temperaturKurven");
		JCheckBox temperaturKurvenCheck = (JCheckBox)getElement("temperaturKurvenCheck");
		if (temperaturKurven.getSelectedItem() == null) {
			return;
		}
		String text = deleteSpecialCharacter(temperaturKurven.getSelectedItem().toString());
		double item = Formatting.parseDouble(text);
		// Checked means the regression line is used: ticking undeletes it and unticking deletes
		// it, then the list is rebuilt so that the check mark matches.
		if (temperaturKurvenCheck.isSelected()) {
			RegressionLines.undeleteRegressionLine(item);
		} else {
			RegressionLines.deleteRegressionLine(item);
		}
		fillTemperatureBox(temperaturKurven, temperaturKurvenCheck);
	}

	private void messpunkte_actionPerformed(ActionEvent e) {
		setMesspunkteCheckBox();
		// Skipped while fillMeasurementBox is running, since that fill is what fired this event.
		if (!fillingMeasurementBox) {
			fillMeasurementBox();
		}
	}

	private void messpunkteCheck_actionPerformed(ActionEvent e) {
		JComboBox<?> messpunkte = (JComboBox<?>)getElement("messpunkte");
		JCheckBox messpunkteCheck = (JCheckBox)getElement("messpunkteCheck");
		if (messpunkte.getSelectedItem() == null) {
			return;
		}
		String text = deleteSpecialCharacter(messpunkte.getSelectedItem().toString());
		double item = Formatting.parseDouble(text);
		// Same pattern for a single measurement point: the tick state decides delete or undelete,
		// then the point list is rebuilt with updated marks.
		if (messpunkteCheck.isSelected()) {
			RegressionLines.undeleteMeasurementPoint(item);
		} else {
			RegressionLines.deleteMeasurementPoint(item);
		}
		fillMeasurementBox();
	}

	private void kurvenintervall_actionPerformed(ActionEvent e) {
		JComboBox<?> kurvenIntervall = (JComboBox<?>)getElement("kurvenintervall");
		int index = kurvenIntervall.getSelectedIndex();
		// The selected index is passed through unchanged; see the item order in addStabilityIndex.
		RegressionLines.setCurveIntervall(index);
	}

	private <E extends Enum<E>> JComboBox<Utils.NamedObject<E>> addChoice(MaterialAttribute.ChoiceMaterialAttribute<E> attr, int yPos) {
		Translation translation = Translation.getDefault();
		// The choice list comes from the attribute for this material's kind, so different kinds
		// can show different options.
		Vector<Utils.NamedObject<E>> items = attr.labeledVector(mat.kind(), translation);
		return addChoice(translation.wrapHtml(translation.getLabelHtml(attr)), yPos, items);
	}

	/**
	 * Places a label and combo box but does not register the box; callers put it into guiElements
	 * themselves.
	 */
	private <T> JComboBox<Utils.NamedObject<T>> addChoice(String label, int yPos, Vector<Utils.NamedObject<T>> items) {
		JLabel text = new JLabel(label);
		JComboBox<Utils.NamedObject<T>> box = new JComboBox<>(items);
		dataPanel.add(text, new GridBagConstraints(0, yPos, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		dataPanel.add(box, new GridBagConstraints(2, yPos, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		return box;
	}

	/**
	 * Enables or disables the Temperature law depending on the Viskositätsansatz
	 */
	private void enableOrDisableTemperatureLaw() {
		JComboBox<Utils.NamedObject<Viskositaetsansatz>> viskositaetsansatzBox = this.getElement(Attrs.VISKOSITAETSANSATZ);
		// The selected item's value is cast to the enum; a null selection would throw here.
		Viskositaetsansatz visko = (Viskositaetsansatz)((Utils.NamedObject<?>)viskositaetsansatzBox.getSelectedItem()).value;
		JComboBox<Utils.NamedObject<Temperaturansatz>> temperaturansatzBox = this.getElement(Attrs.TEMPERATURANSATZ);
		// For POLYNOM, a non-zero temperature law index is saved and item 0 is forced and locked,
		// and the standard temperature is overwritten with the reference temperature. Example:
		// index 2 is saved; switching back selects item 2 again and resets oldIndex to 0.
		if (visko==Viskositaetsansatz.POLYNOM) {
			int index = temperaturansatzBox.getSelectedIndex();
			if (index != 0)
				oldIndex = index;
			// Changing the temperature law selection fires its own listener, so the WLF constant
			// fields update as well.
			temperaturansatzBox.setSelectedItem(temperaturansatzBox.getItemAt(0));
			temperaturansatzBox.setEnabled(false);
			JTextField bezugstemp = (JTextField)this.getElement(Attrs.BEZUGSTEMP);
			JTextField standardtemperatur = (JTextField)this.getElement(Attrs.STANDARDTEMPERATUR);
			standardtemperatur.setText(bezugstemp.getText());
		} else {
			temperaturansatzBox.setEnabled(true);
			if (oldIndex != 0)
				temperaturansatzBox.setSelectedItem(temperaturansatzBox.getItemAt(oldIndex));
			oldIndex = 0;
		}
	}

	/**
	 * Enables or disables the Consts C1 and C2 depending on the temperature law
	 */
	private void enableOrDisableC1C2Cons() {
		JComboBox<Utils.NamedObject<Temperaturansatz>> temperaturansatzBox = this.getElement(Attrs.TEMPERATURANSATZ);
		Temperaturansatz index = (Temperaturansatz)((Utils.NamedObject<?>)temperaturansatzBox.getSelectedItem()).value;

		JTextField wlfkonstante1 = (JTextField)this.getElement(Attrs.WLFKONSTANTE1);
		JTextField wlfkonstante2 = (JTextField)this.getElement(Attrs.WLFKONSTANTE2);

		// C1_C2 unlocks both WLF fields and clears them for user input; TB_TS locks them with the
		// constants from Const; any other law locks them and keeps their text.
		if (index==Temperaturansatz.C1_C2) {// c1 c2
			wlfkonstante1.setEnabled(true);
			wlfkonstante1.setBackground(Color.WHITE);
			wlfkonstante2.setEnabled(true);
			wlfkonstante2.setBackground(Color.WHITE);
			wlfkonstante1.setText("");
			wlfkonstante2.setText("");
		} else if (index==Temperaturansatz.TB_TS)//tb ts
		{
			wlfkonstante1.setEnabled(false);
			wlfkonstante2.setEnabled(false);
			wlfkonstante1.setText(Double.toString(Const.WLF_KONSTANTE_C1));
			wlfkonstante2.setText(Double.toString(Const.WLF_KONSTANTE_C2));
		} else {
			wlfkonstante1.setEnabled(false);
			wlfkonstante2.setEnabled(false);
		}
	}

	/**
	 * Enables or disables the Fields depending on the Carreauart
	 */
	private void enableOrDisableFieldsDependingOnCarreauart() {
		JComboBox<Utils.NamedObject<Carreauart>> carreauartBox = this.getElement(Attrs.CARREAUART);
		// Every field looked up below, except beta, must be registered on this panel; that holds
		// on tab 3 for mixtures, where addHinweisttext runs this first.
		Carreauart carreauart = (Carreauart)((Utils.NamedObject<?>)carreauartBox.getSelectedItem()).value;
		Color backgroundcolor = new Color(238, 238, 238);

		JTextField bezugstemp = (JTextField)this.getElement(Attrs.BEZUGSTEMP);
		JTextField nullviskositaet = (JTextField)this.getElement(Attrs.NULLVISKOSITAET);
		JTextField rezuebergschergeschwindigkeit = (JTextField)this.getElement(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
		JTextField steigung = (JTextField)this.getElement(Attrs.STEIGUNG);
		JTextField eta_infinity = (JTextField)this.getElement(Attrs.ETA_INFINITY);
		JTextField exponent = (JTextField)this.getElement(Attrs.EXPONENT);
		JTextField K = (JTextField)this.getElement(Attrs.K);
		JTextField n = (JTextField)this.getElement(Attrs.N);
		JTextField a0 = (JTextField)this.getElement(Attrs.A0);
		JTextField a1 = (JTextField)this.getElement(Attrs.A1);
		JTextField a2 = (JTextField)this.getElement(Attrs.A2);
		JTextField a11 = (JTextField)this.getElement(Attrs.A11);
		JTextField a12 = (JTextField)this.getElement(Attrs.A12);
		JTextField a22 = (JTextField)this.getElement(Attrs.A22);
		JTextField standardtemperatur = (JTextField)this.getElement(Attrs.STANDARDTEMPERATUR);
		JTextField beta = (JTextField)this.getElement(Attrs.BETA);// may be absent from the map -> null
		JTextField wlfkonstante1 = (JTextField)this.getElement(Attrs.WLFKONSTANTE1);
		JTextField wlfkonstante2 = (JTextField)this.getElement(Attrs.WLFKONSTANTE2);
		JTextField aktivierungsenergie = (JTextField)this.getElement(Attrs.AKTIVIERUNGSENERGIE);
		JTextField grunbergkonstante = (JTextField)this.getElement(Attrs.GRUNBERGKONSTANTE);
		JTextArea hinweistext = (JTextArea)this.getElement("hinweistext");

		// DEFINIEREN makes all model parameters editable with white backgrounds and hides the
		// hint; any other carreau kind locks and greys them and shows the ToComputeText hint.
		if (carreauart==Carreauart.DEFINIEREN) {
			bezugstemp.setEnabled(true);
			bezugstemp.setBackground(Color.WHITE);
			nullviskositaet.setEnabled(true);
			nullviskositaet.setBackground(Color.WHITE);
			rezuebergschergeschwindigkeit.setEnabled(true);
			rezuebergschergeschwindigkeit.setBackground(Color.WHITE);
			steigung.setEnabled(true);
			steigung.setBackground(Color.WHITE);
			eta_infinity.setEnabled(true);
			eta_infinity.setBackground(Color.WHITE);
			exponent.setEnabled(true);
			exponent.setBackground(Color.WHITE);
			K.setEnabled(true);
			K.setBackground(Color.WHITE);
			n.setEnabled(true);
			n.setBackground(Color.WHITE);
			a0.setEnabled(true);
			a0.setBackground(Color.WHITE);
			a1.setEnabled(true);
			a1.setBackground(Color.WHITE);
			a2.setEnabled(true);
			a2.setBackground(Color.WHITE);
			a11.setEnabled(true);
			a11.setBackground(Color.WHITE);
			a12.setEnabled(true);
			a12.setBackground(Color.WHITE);
			a22.setEnabled(true);
			a22.setBackground(Color.WHITE);
			standardtemperatur.setEnabled(true);
			standardtemperatur.setBackground(Color.WHITE);
			if (beta != null) {
				beta.setEnabled(true);
				beta.setBackground(Color.WHITE);
			}
			wlfkonstante1.setEnabled(true);
			wlfkonstante1.setBackground(Color.WHITE);
			wlfkonstante2.setEnabled(true);
			wlfkonstante2.setBackground(Color.WHITE);
			aktivierungsenergie.setEnabled(true);
			aktivierungsenergie.setBackground(Color.WHITE);
			grunbergkonstante.setEnabled(true);
			grunbergkonstante.setBackground(Color.WHITE);

			hinweistext.setText("");
			hinweistext.setVisible(false);
		} else {
			bezugstemp.setEnabled(false);
			bezugstemp.setBackground(backgroundcolor);
			nullviskositaet.setEnabled(false);
			nullviskositaet.setBackground(backgroundcolor);
			rezuebergschergeschwindigkeit.setEnabled(false);
			rezuebergschergeschwindigkeit.setBackground(backgroundcolor);
			steigung.setEnabled(false);
			steigung.setBackground(backgroundcolor);
			eta_infinity.setEnabled(false);
			eta_infinity.setBackground(backgroundcolor);
			exponent.setEnabled(false);
			exponent.setBackground(backgroundcolor);
			K.setEnabled(false);
			K.setBackground(backgroundcolor);
			n.setEnabled(false);
			n.setBackground(backgroundcolor);
			a0.setEnabled(false);
			a0.setBackground(backgroundcolor);
			a1.setEnabled(false);
			a1.setBackground(backgroundcolor);
			a2.setEnabled(false);
			a2.setBackground(backgroundcolor);
			a11.setEnabled(false);
			a11.setBackground(backgroundcolor);
			a12.setEnabled(false);
			a12.setBackground(backgroundcolor);
			a22.setEnabled(false);
			a22.setBackground(backgroundcolor);
			standardtemperatur.setEnabled(false);
			standardtemperatur.setBackground(backgroundcolor);
			if (beta != null) {
				beta.setEnabled(false);
				beta.setBackground(backgroundcolor);
			}
			wlfkonstante1.setEnabled(false);
			wlfkonstante1.setBackground(backgroundcolor);
			wlfkonstante2.setEnabled(false);
			wlfkonstante2.setBackground(backgroundcolor);
			aktivierungsenergie.setEnabled(false);
			aktivierungsenergie.setBackground(backgroundcolor);
			grunbergkonstante.setEnabled(false);
			grunbergkonstante.setBackground(backgroundcolor);
			hinweistext.setText(Translation.getDefault().getText("ToComputeText"));
			hinweistext.setVisible(true);
		}
	}

	/**
	 * Adds only a label in column 0, with no input; it is used for spacer and heading rows.
	 */
	private void addTextField(String text, int yPos) {
		JLabel labelText = new JLabel(text);
		dataPanel.add(labelText, new GridBagConstraints(0, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
	}

	// ----------------

	public int getNrOfAttributes() {
		// Counts only rows created through addInfo, not melt flow, fibre or tab 3 controls.
		return attributes.size();
	}

	@SuppressWarnings("unchecked")
	public void showAttributes() {
		// Recomputes the stability index from the current material before the fields are filled.
		setStabilityIndex();

		for (MaterialAttributeKey attr : attributes) {
			switch (attr) {
			case MaterialAttributeKey.DoubleAttributeKey<?> a -> {
				// NaN means unset and is shown as an empty field, unlike the melt flow fields
				// below, which show formatDouble(NaN).
				double val = mat.getDoubleOrElseNaN(a);
				JTextComponent guiElement = (JTextComponent)getElement(a);
				guiElement.setText(!Double.isNaN(val) ? Formatting.formatDouble(val) : "");
			}
			case MaterialAttributeKey.ChoiceAttributeKey<?> a -> {
				Enum<?> value = mat.getEnum(a);
				JComboBox<? extends Utils.NamedObject<? extends Enum<?>>> box = (JComboBox<? extends Utils.NamedObject<? extends Enum<?>>>)getElement(a);
				// Selects the item whose enum value is identical to the stored one; if none
				// matches, the previous selection stays. A change fires the box's listeners, such
				// as the carreau logic.
				for (int i = 0; i < box.getItemCount(); i++) {
					var choice = box.getItemAt(i);
					if (choice.value == value) {
						box.setSelectedIndex(i);
					}
				}
			}
			case MaterialAttributeKey.StringAttributeKey a -> {
				// Stored strings are shown trimmed, so stringHasNoChanges compares against the
				// trimmed form.
				String val = mat.getString(a).trim();
				JTextComponent guiElement = (JTextComponent)getElement(a);
				guiElement.setText(val);
			}
			case MaterialAttributeKey.DateTimeAttributeKey a -> {
				throw new RuntimeException("Not implemented");
			}
			}
		}

		// melt flow data
		mfrTestTemperatureTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE)));
		mfrTestWeightTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT)));
		mfrTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MFR)));
		mvrTestTemperatureTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE)));
		mvrTestWeightTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT)));
		mvrTextField.setText(Formatting.formatDouble(mat.getDoubleOrElseNaN(Attrs.MVR)));
	}

	// ----------------

	private boolean doubleHasNoChanges(MaterialAttributeKey.DoubleAttributeKey<?> key) throws PAMException {
		final Object element = getElement(key);
		// These two keys always get a white background reset, even when not editable; other fields
		// are reset only when editable.
		if (key == Attrs.SPEZVOLUMEN || key == Attrs.SCHERSPANNUNG) {
			((JTextField)element).setBackground(Color.white);
			final String str = ((JTextField)element).getText().trim();
			if (!str.equals("")) {
				final double val = Formatting.parseDouble(str);
				if (!mat.isSet(key) || Math.abs(val - mat.getDoubleNonNull(key)) > 1E-8) {
					return false;
				}
			} else if (mat.isSet(key)) {
				return false;
			}
		} else {
			if (((JTextField)element).isEditable()) {
				((JTextField)element).setBackground(Color.WHITE);
			}
			String str = ((JTextField)element).getText().trim();
			if (!str.equals("")) {
				final double val = Formatting.parseDouble(str);
				// Differences in polydispersity and the three degradation fields are not counted,
				// since their values are derived or defaulted rather than typed.
				if ((!mat.isSet(key) || Math.abs(val - mat.getDoubleNonNull(key)) > 1E-8) && key != Attrs.POLYDISPERISITAET && key != Attrs.TMPEMPFINDLICHKEIT && key != Attrs.SCHERGESCHWINDIGKEITEMPF && key != Attrs.VERWEILZEITEMPF) {
					return false;
				}
			} else if (mat.isSet(key)) {
				return false;
			}
		}
		return true;
	}

	private <E extends Enum<E>> boolean choiceHasNoChanges(MaterialAttributeKey.ChoiceAttributeKey<E> key) {
		final JComboBox<Utils.NamedObject<E>> element = getElement(key);
		final Utils.NamedObject<?> item = (Utils.NamedObject<?>)element.getSelectedItem();
		// No selection counts as unchanged; a cast or lookup failure counts as changed.
		if (item != null) {
			final E value = key.castValue(item.value);
			try {
				if (!mat.isSet(key) || value != mat.getEnum(key)) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	private boolean stringHasNoChanges(MaterialAttributeKey.StringAttributeKey key) {
		final JComponent element = getElement(key);
		String str = ((JTextComponent)element).getText().trim();
		// Exact comparison of the trimmed text with the stored string, so a stored string with
		// extra spaces always counts as changed.
		return mat.getString(key).equals(str);
	}

	public boolean noChanges() {
		ListIterator<MaterialAttributeKey> li = attributes.listIterator();
		ListIterator<String> liLabel = labelNames.listIterator();
		// Cleared first so the flag reflects only this check; a parse error below sets it.
		MaterialDataDialog.setExceptionFlag(false);
		while (li.hasNext()) {
			MaterialAttributeKey attribute = li.next();
			// Called without hasNext because labelNames has the same length as attributes.
			String labelName = liLabel.next();
			try {
				boolean hasNoChanges = switch (attribute) {
					case MaterialAttributeKey.DoubleAttributeKey a -> {
						yield doubleHasNoChanges(a);
					}
					case MaterialAttributeKey.ChoiceAttributeKey a -> {
						yield choiceHasNoChanges(a);
					}
					case MaterialAttributeKey.StringAttributeKey a -> {
						yield stringHasNoChanges(a);
					}
					case MaterialAttributeKey.DateTimeAttributeKey a -> {
						LOGGER.warning("DateTime-attributes are not yet implemented!");
						yield true;
					}
				};
				if (!hasNoChanges) {
					return false;
				}
			} catch (NumberFormatException e) {
				// The red background marks the field with invalid input; the dialog names it by
				// its label text.
				JComponent guiElement = getElement(attribute);
				guiElement.setOpaque(true);
				guiElement.setBackground(new Color(255, 100, 100));
				MaterialDataDialog.setExceptionFlag(true);
				String msg = Translation.getDefault().generateText("NumberExpected", labelName);
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (PAMException e2) {
				return false;
			}
		}
		// melt flow data
		try {
			// The values and the six fields below must list the melt flow attributes in the same
			// order: rate, test temperature, test weight, first for MFR, then for MVR.
			var values = new Double[]{Double.valueOf(mat.getDoubleOrElseNaN(Attrs.MFR)),
				Double.valueOf(mat.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE)),
				Double.valueOf(mat.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT)),
				Double.valueOf(mat.getDoubleOrElseNaN(Attrs.MVR)),
				Double.valueOf(mat.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE)),
				Double.valueOf(mat.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT)),
			};
			JTextField[] textFields = new JTextField[]{mfrTextField, mfrTestTemperatureTextField, mfrTestWeightTextField,
				mvrTextField, mvrTestTemperatureTextField, mvrTestWeightTextField,
			};
			assert values.length == textFields.length;

			for (int i = 0; i < values.length; i++) {
				// This is an exact comparison. An unset melt flow value in the model matches an
				// empty field or the text shown for an unset value.
				String text = textFields[i].getText();
				if (Double.isNaN(values[i].doubleValue()) && (text.trim().isEmpty() || text.equals(Formatting.formatDouble(Double.NaN)))) {
					continue;
				}
				// A stored 12.0 against the text "12" parses to 12.0 and matches; text that cannot
				// be parsed counts as a change through the catch below.
				if (Formatting.parseDouble(text) != values[i].doubleValue()) {
					return false;
				}
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public void readAttributesFromGui() {
		// The exception flag is cleared here and set by any parse failure below or in
		// updateMeltflowData, which callers can check afterwards.
		MaterialDataDialog.setExceptionFlag(false);
		if (tab.isMakroTab()) {
			updateMeltflowData(); //Fehlerueberpruefung
		}

		ListIterator<MaterialAttributeKey> li = attributes.listIterator();
		ListIterator<String> liLabel = labelNames.listIterator();
		// Both lists have the same length, so labelNames only guards the loop.
		while (li.hasNext() && liLabel.hasNext()) {
			MaterialAttributeKey attribute = li.next();
			String attrName = attribute.name();
			try {
				JComponent element = getElement(attribute);
				switch (attribute) {
				case MaterialAttributeKey.DoubleAttributeKey<?> a -> {
					if (((JTextField)element).isEditable() || a == Attrs.SPEZVOLUMEN || a == Attrs.SCHERSPANNUNG) {
						element.setBackground(Color.WHITE);
					}
					String str = ((JTextField)element).getText().trim();
					// An empty field stores NaN, which the model treats as unset; compare
					// updateMeltflowData, which stores 0 for empty melt flow fields.
					double val = !str.isEmpty() ? Formatting.parseDouble(str) : Double.NaN;
					mat.setDouble(a, val);
				}
				case MaterialAttributeKey.ChoiceAttributeKey<?> a -> {
					readChoiceFromGui(element, a);
				}
				case MaterialAttributeKey.StringAttributeKey a -> {
					mat.setString(a, ((JTextComponent)element).getText().trim());
				}
				case MaterialAttributeKey.DateTimeAttributeKey a -> {
					throw new RuntimeException("not implemented");
				}
				}
			} catch (NumberFormatException e) {
				MaterialDataDialog.setExceptionFlag(true);
				JComponent guiElement = getElement(attrName);
				guiElement.setOpaque(true);
				guiElement.setBackground(new Color(255, 100, 100));
				String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getLabelHtml(attribute));
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
				// The loop stops at the first invalid number: earlier attributes have already been
				// written, later ones stay as they were in the material.
				break;
			}
		}
		// Recomputed last so the index uses the values just written.
		setStabilityIndex();
	}

	private <T extends Enum<T>> void readChoiceFromGui(JComponent element, MaterialAttributeKey.ChoiceAttributeKey<T> key) {
		Utils.NamedObject<?> item = (Utils.NamedObject<?>)((JComboBox<?>)element).getSelectedItem();
		// No selection gives an empty Optional, leaving the choice of value to setEnumOrDefault.
		Optional<T> value = Optional.ofNullable(item).map(i -> key.castValue(i.value));
		mat.setEnumOrDefault(key, value);
	}

	public void clearEntry(MaterialAttributeKey key) {
		// Works only for keys registered as text fields; an absent key gives null, which is
		// skipped.
		var field = (JTextField)getElement(key);
		if (field != null) {
			field.setText("");
		}
	}

	// ----------------
	// Error handling

	// ----------------

	public void showContraintError(MaterialAttributeKey key, boolean getFocus, boolean legacyShowDialog) {
		// Highlights the field red; the key must be registered on this panel.
		JComponent guiElement = getElement(key);
		guiElement.setOpaque(true);
		guiElement.setBackground(new Color(255, 100, 100));

		if (legacyShowDialog) {
			// The condition text is used only if the attribute exists for this material and
			// applies to its kind; otherwise the generic ConditionViolation text is shown.
			Optional<MaterialAttribute> attr = Optional.ofNullable(mat.materialAttributes().get(key))
				.filter(mat.kind()::isApplicable);

			if (attr.isPresent()) {
				MaterialAttribute attribute = attr.get();
				String msg = Translation.getDefault().getText("ItMustBe")+" "+Translation.getDefault().getCondition(attribute).orElse("");

				// Swing renders HTML only when the text starts with the tag, so every marker is
				// removed and one is put at the front; e.g. "X <HTML>≥ 0" becomes "<HTML>X ≥ 0".
				if (msg.contains("<HTML>") || msg.contains("<html>")) {
					msg = "<HTML>" + msg.replace("<HTML>", "").replace("<html>", "");
				}
				Utils.showErrorMessageDialog(mdd, msg);
			} else {
				Utils.showErrorMessageDialog(mdd, Translation.getDefault().getText("ConditionViolation"));
			}
		}
		// Focus moves only on request, so callers can mark several fields and focus just one.
		if (getFocus) {
			guiElement.requestFocus();
		}
	}

	public void showContraintErrorRexPsi(MaterialAttributeKey key, boolean getFocus) {
		JComponent guiElement = getElement(key);
		guiElement.setOpaque(true);
		guiElement.setBackground(new Color(255, 100, 100));
		// The attribute lookup only chooses between the fixed mixture message and the generic
		// ConditionViolation text; the condition itself is not shown.
		Optional<MaterialAttribute> attr = Optional.ofNullable(mat.materialAttributes().get(key))
			.filter(mat.kind()::isApplicable);

		if (attr.isPresent()) {
			//ToDO check if this is used at all
			String msg = Translation.getDefault().getText("RexPsiExportErrorMischung");
			Utils.showErrorMessageDialog(mdd, msg);
		} else {
			Utils.showErrorMessageDialog(mdd, Translation.getDefault().getText("ConditionViolation"));
		}
		if (getFocus) {
			guiElement.requestFocus();
		}
	}

	// ----------------

	public void setDefaultParamsMattAb(int isPS) {
		final JTextField tmpEmpfindlichkeit = (JTextField)getElement(Attrs.TMPEMPFINDLICHKEIT);
		final JTextField schergeschwindigkeitempf = (JTextField)getElement(Attrs.SCHERGESCHWINDIGKEITEMPF);
		final JTextField verweilzeitempf = (JTextField)getElement(Attrs.VERWEILZEITEMPF);

		// Does nothing unless all three degradation fields are on this panel.
		if (tmpEmpfindlichkeit == null || schergeschwindigkeitempf == null || verweilzeitempf == null) {
			return;
		}

		try {
			// Modes 0 and 1 each fill every field that currently parses as 0 with that mode's
			// default and set its flag. Mode 3 sets back to 0 only the fields a previous call
			// filled; any other mode does nothing. Example: mode 0 with fields "0", "12", "0"
			// fills the first and third, and a later mode 3 clears just those two.
			if (isPS == 0) {
				if (Formatting.parseDouble(tmpEmpfindlichkeit.getText()) == 0) {
					tmpEmpfindlichkeit.setText(Formatting.formatDouble(639.894));
					matAbbauFields[0] = 1;
				}
				if (Formatting.parseDouble(schergeschwindigkeitempf.getText()) == 0) {
					schergeschwindigkeitempf.setText(Formatting.formatDouble(5773.955));
					matAbbauFields[1] = 1;
				}
				if (Formatting.parseDouble(verweilzeitempf.getText()) == 0) {
					verweilzeitempf.setText(Formatting.formatDouble(187.739));
					matAbbauFields[2] = 1;
				}
			} else if (isPS == 1) {
				if (Formatting.parseDouble(tmpEmpfindlichkeit.getText()) == 0) {
					tmpEmpfindlichkeit.setText(Formatting.formatDouble(49747.645));
					matAbbauFields[0] = 1;
				}
				if (Formatting.parseDouble(schergeschwindigkeitempf.getText()) == 0) {
					schergeschwindigkeitempf.setText(Formatting.formatDouble(62208.988));
					matAbbauFields[1] = 1;
				}
				if (Formatting.parseDouble(verweilzeitempf.getText()) == 0) {
					verweilzeitempf.setText(Formatting.formatDouble(1.5494));
					matAbbauFields[2] = 1;
				}
			} else if (isPS == 3) {
				if (matAbbauFields[0] == 1) {
					tmpEmpfindlichkeit.setText(Formatting.formatDouble(0));
					matAbbauFields[0] = 0;
				}
				if (matAbbauFields[1] == 1) {
					schergeschwindigkeitempf.setText(Formatting.formatDouble(0));
					matAbbauFields[1] = 0;
				}
				if (matAbbauFields[2] == 1) {
					verweilzeitempf.setText(Formatting.formatDouble(0));
					matAbbauFields[2] = 0;
				}
			}
		} catch (java.lang.NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Failed to set default matabbau parameters", e);
		}
	}

	// ----------------
	// TODO refactor into its own class
	// ----------------

	private void updateMeltflowData() {
		// prueft ob angaben der charakterisierunsszeugs gueltig
		// sind und zeigt fehlermeldung ansonsten
		if (tab.isMakroTab()) {
			// Empty melt flow fields are first set to a formatted 0, so an empty field stores 0 in
			// the material rather than NaN.
			if (mfrTestTemperatureTextField.getText().isEmpty()) {
				mfrTestTemperatureTextField.setText(Formatting.formatDouble(0));
			}
			if (mfrTestWeightTextField.getText().isEmpty()) {
				mfrTestWeightTextField.setText(Formatting.formatDouble(0));
			}
			if (mfrTextField.getText().isEmpty()) {
				mfrTextField.setText(Formatting.formatDouble(0));
			}
			if (mvrTestTemperatureTextField.getText().isEmpty()) {
				mvrTestTemperatureTextField.setText(Formatting.formatDouble(0));
			}
			if (mvrTestWeightTextField.getText().isEmpty()) {
				mvrTestWeightTextField.setText(Formatting.formatDouble(0));
			}
			if (mvrTextField.getText().isEmpty()) {
				mvrTextField.setText(Formatting.formatDouble(0));
			}
			// Each field is parsed in its own try: a failure colours the field red, clears it,
			// sets the exception flag and shows a dialog naming the value, then the next field is
			// still processed.
			try {
				mat.setDouble(Attrs.MFR_TEST_TEMPERATURE, Formatting.parseDouble(mfrTestTemperatureTextField.getText()));
			} catch (java.lang.NumberFormatException e) {
				mfrTestTemperatureTextField.setBackground(new Color(255, 100, 100));
				mfrTestTemperatureTextField.setText("");
				MaterialDataDialog.setExceptionFlag(true);
				String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getText("TEST_TEMPERATURE"));
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
			}
			try {
				mat.setDouble(Attrs.MFR_TEST_WEIGHT, Formatting.parseDouble(mfrTestWeightTextField.getText()));
			} catch (java.lang.NumberFormatException e) {
				mfrTestWeightTextField.setBackground(new Color(255, 100, 100));
				mfrTestWeightTextField.setText("");
				MaterialDataDialog.setExceptionFlag(true);
				String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getText("TEST_WEIGHT"));
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
			}
			try {
				mat.setDouble(Attrs.MFR, Formatting.parseDouble(mfrTextField.getText()));
			} catch (java.lang.NumberFormatException e) {
				mfrTextField.setBackground(new Color(255, 100, 100));
				mfrTextField.setText("");
				MaterialDataDialog.setExceptionFlag(true);
				String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getText("meltflowrate"));
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
			}
			try {
				mat.setDouble(Attrs.MVR_TEST_TEMPERATURE, Formatting.parseDouble(mvrTestTemperatureTextField.getText()));
			} catch (java.lang.NumberFormatException e) {
				mvrTestTemperatureTextField.setBackground(new Color(255, 100, 100));
				mvrTestTemperatureTextField.setText("");
				MaterialDataDialog.setExceptionFlag(true);
				String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getText("TEST_TEMPERATURE"));
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
			}
			try {
				mat.setDouble(Attrs.MVR_TEST_WEIGHT, Formatting.parseDouble(mvrTestWeightTextField.getText()));
			} catch (java.lang.NumberFormatException e) {
				mvrTestWeightTextField.setBackground(new Color(255, 100, 100));
				mvrTestWeightTextField.setText("");
				MaterialDataDialog.setExceptionFlag(true);
				String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getText("TEST_WEIGHT"));
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
			}
			try {
				mat.setDouble(Attrs.MVR, Formatting.parseDouble(mvrTextField.getText()));
			} catch (java.lang.NumberFormatException e) {
				mvrTextField.setBackground(new Color(255, 100, 100));
				mvrTextField.setText("");
				MaterialDataDialog.setExceptionFlag(true);
				String msg = Translation.getDefault().generateText("NumberExpected", Translation.getDefault().getText("meltvolumrate"));
				JOptionPane.showMessageDialog(this, Translation.getDefault().wrapHtml(msg), Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
