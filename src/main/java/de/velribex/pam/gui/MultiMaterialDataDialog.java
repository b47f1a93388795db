/*
 * Shows a dialog that compares up to seven materials side by side. The Selection tab holds one
 * auto-complete combo box per slot. Choosing a material runs materialSelected, which keeps every
 * choice of the same kind, and then buildDynamicPanels, which rebuilds one tab per category from
 * guiFactory. The graphic button works only on the Thermodynamics, Density and Rheology tabs, and
 * only while something is selected. It gathers the selected materials, asks for a range through
 * GraphicParametersDialog and passes them to a diagram config's drawMultiple. The static
 * placeholder noMaterialObj, the remembered slot ids and the remembered tab index are shared by
 * every instance, so a new dialog reopens with the last choices.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamHelp;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.diagram.types.DensityDiagramConfig;
import de.velribex.pam.diagram.types.HeatCondDiagramConfig;
import de.velribex.pam.diagram.types.RheologyDiagramConfig;
import de.velribex.pam.diagram.types.SpecThermCapDiagramConfig;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Viskositaetsansatz;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

public class MultiMaterialDataDialog
		extends JDialog {
	private static final Logger LOGGER = Utils.getLogger(MultiMaterialDataDialog.class);

	private static final long serialVersionUID = -3301293791212425467L;

	/**
	 * Name given to the placeholder material; materialSelected and buildDynamicPanels compare
	 * names against it to recognise an empty slot.
	 */
	private static final String noMixMixtureName = Translation.getDefault().getText(
			"NoSelection");

	/**
	 * Placeholder that stands for an empty slot, with id -1 and type kind -1. Each constructor
	 * replaces it, so all instances share the newest one. checkForSelection and
	 * getSelectedMaterials find empty slots by equals against it, so it has to sit in the combo
	 * lists.
	 */
	public static Material noMaterialObj = null;

	/**
	 * Material id for each slot, written when the dialog closes and read by buildSelectionPanel;
	 * -1 means there is nothing to restore. It has one entry per slot, matching MAX_MATERIALS.
	 */
	private static int[] lastSelectedMaterials = {-1, -1, -1, -1, -1, -1, -1};
	/**
	 * Index of the tab selected when the dialog was last closed; buildSelectionPanel selects it
	 * again and ignores any failure.
	 */
	private static int lastTabId = 0;


	/**
	 * Number of material slots. The label, combo and listener arrays have this length, and
	 * paintRheologyDiagrams indexes parametersDialog.jLabels and referenceTextField up to it.
	 */
	public static final int MAX_MATERIALS = 7;

	public static final int TEMPERATURE_UNDEFINED = -1000;

	/**
	 * Each combo listener takes the next value in its field initializer, so listeners receive 0 to
	 * 6 in creation order, which matches their combo's slot because buildSelectionPanel runs once
	 * per instance.
	 */
	private int indexCounter = 0;


	private final boolean comboBoxesEnabled = false;

	/**
	 * Replaced on every press of the graphic button with a dialog built for the current tab title;
	 * getSelectedMaterials writes material names into its labels.
	 */
	private GraphicParametersDialog parametersDialog = null;
	private final GlassPane glasspane = new GlassPane();

	/**
	 * Offered from the Thermodynamics tab, it lets the user choose between a thermal capacity
	 * diagram and a heat conductivity diagram.
	 */
	private final JPopupMenu thermoPopup = new JPopupMenu();
	private final JMenuItem heatCondMenuItem = new JMenuItem(Translation.getDefault().getText(
			"HeatConductivityTT"));
	private final JMenuItem thermalCapMenuItem = new JMenuItem(Translation.getDefault().getText(
			"ThermalCapacityMenuItem"));

	/**
	 * Index 0 is the Selection tab and 1 to 6 are the category tabs; buildDynamicPanels passes
	 * this position to newMultiDynamicDataPanel. Several handlers pick behaviour by comparing tab
	 * titles with these translations.
	 */
	private static final String[] tabNames = {Translation.getDefault().getText("Selection"),
			Translation.getDefault().getText("Thermodynamics"),
			Translation.getDefault().getText("Density"), Translation.getDefault().getText("Rheology"),
			Translation.getDefault().getText("Technology"),
			Translation.getDefault().getText("Tribology"), Translation.getDefault().getText("Mixture")};

	private static final int nrOfTabs = tabNames.length;

	/**
	 * Slot 0 is never filled. Slots 1 to 6 are replaced on every rebuild, even for panels with no
	 * attributes that are not shown as tabs.
	 */
	private final MultiDynamicDataPanel[] panels = new MultiDynamicDataPanel[tabNames.length];

	private final JTabbedPane tabbedPane = new JTabbedPane();

	final private JPanel mainPanel = new JPanel();

	final private JPanel buttonPanel = new JPanel();

	private final JPanel selectionPanel = new JPanel();

	private final JButton closeButton = new JButton();

	private final JButton graphicButton = new JButton();

	final private JButton helpButton = new JButton();

	/**
	 * Null until buildSelectionPanel creates it, and the same holds for the combo and listener
	 * arrays below; methods that loop over the slots need it to have run first.
	 */
	private JLabel[] materialNumberLabel = null;

	private PamAutoCompleteCombo[] materialComboBox = null;

	private ItemListener[] materialComboBoxListener = null;

	final private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final GuiFactory guiFactory;

	private static void setNoMaterialObj(Material newMaterial) {
		noMaterialObj = newMaterial;
	}

	/**
	 * Sets both enabled and editable on all seven combos. buildSelectionPanel creates them
	 * disabled, so a caller has to enable them before the user can pick anything.
	 */
	public void setComboBoxesEnabled(boolean b) {

		for (int i = 0; i < MAX_MATERIALS; i++) {
			materialComboBox[i].setEnabled(b);
			materialComboBox[i].setEditable(b);
		}
	}

	/**
	 * Passes false to super and then applies modal through setModal. The placeholder is built
	 * before jbInit because buildSelectionPanel adds it to the name list and compares slots
	 * against it.
	 */
	public MultiMaterialDataDialog(GuiFactory guiFactory, Frame frame, String title, boolean modal) {
		super(frame, false);
		this.guiFactory = Objects.requireNonNull(guiFactory);
		this.setTitle(title);
		this.setModal(modal);
		this.setMinimumSize(new Dimension(200, 200));
		this.parametersDialog = new GraphicParametersDialog(this);
		setNoMaterialObj(new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes()));
		noMaterialObj.setName(noMixMixtureName);
		// Kind -1 and id -1 are the markers: materialSelected skips database lookups for id -1 and
		// treats kind -1 as an empty slot.
		noMaterialObj.typeRef = new MaterialType("NOKIND", -1, 0);
		noMaterialObj.id = -1;
		noMaterialObj.setString(Attrs.CHARGE_NUMBER, "k.A");
		noMaterialObj.setString(Attrs.EDITOR, "ACME-Messung");
		noMaterialObj.setString(Attrs.PRODUCER, "ACME");
		noMaterialObj.setString(Attrs.COMMENT, "interne Messung");

		// Any exception while building the components is only logged, so the dialog can still
		// appear with part of its layout missing.
		try {
			jbInit();
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}

		this.setGlassPane(this.glasspane);
		this.setIconImage(PamIcons.PAM_LOGO);
		this.setLocationRelativeTo(frame);
	}

	private void jbInit() throws Exception {
		// Connects the help button and the root pane to the help topics given by the two ids.
		PamHelp.enableHelp(this.helpButton, getRootPane(),
				"vergleichen_von_materialdaten_htm", "comparison_of_material_data_htm");

		this.mainPanel.setLayout(new BorderLayout());

		// The button stays disabled until tabbedPane_stateChanged finds a chart tab and a
		// selection.
		this.graphicButton.setEnabled(false);
		this.graphicButton.setToolTipText(Translation.getDefault().getText("NoGraphicButtonToolTip"));
		this.graphicButton.setText(Translation.getDefault().getText("GraphicButton"));
		this.graphicButton.addActionListener(this::graphicButton_actionPerformed);

		this.closeButton.setText(Translation.getDefault().getText("CloseButton"));
		this.closeButton.addActionListener(this::closeButton_actionPerformed);

		// The handler is hooked to both closing and closed. A close via closeButton disposes the
		// dialog, which fires windowClosed, so the state is saved again with the same values and
		// PAMFrame's reference is cleared.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				MultiMaterialDataDialog.this.this_windowClosing(e);
			}

			@Override
			public void windowClosed(WindowEvent e) {
				MultiMaterialDataDialog.this.this_windowClosing(e);
			}
		});

		this.selectionPanel.setLayout(this.gridBagLayout1);
		this.selectionPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		this.getContentPane().add(this.mainPanel);
		this.mainPanel.add(this.tabbedPane, BorderLayout.CENTER);
		this.mainPanel.add(this.buttonPanel, BorderLayout.SOUTH);

		this.buttonPanel.add(this.closeButton, null);
		this.buttonPanel.add(this.graphicButton, null);
		this.buttonPanel.add(this.helpButton, null);

		this.thermoPopup.add(this.thermalCapMenuItem);
		this.thermoPopup.add(this.heatCondMenuItem);

		this.heatCondMenuItem.addActionListener(this::heatCondMenuItem_actionPerformed);
		this.thermalCapMenuItem.addActionListener(this::thermalCapMenuItem_actionPerformed);

		// Adds the Selection tab and the combos, restores earlier choices and builds the category
		// tabs for them.
		buildSelectionPanel();
	}

	/**
	 * Rebuilds the category tabs from the current combo selections without touching the selections
	 * themselves.
	 */
	public void update() {
		buildDynamicPanels();
	}

	/**
	 * Re-reads the chosen material from DataAccess unless it is the placeholder (id -1). It then
	 * checks it against every slot: slots holding kind -1 or a material no longer found are reset
	 * to the first entry. A different kind resets the newly chosen slot, shows a message and
	 * returns without a rebuild; the same material in another slot only closes the popup, so
	 * duplicates are kept. For example, slot 0 holds kind A and the user picks kind B in slot 2:
	 * at i = 0 the kinds differ, slot 2 is reset and the method returns.
	 */
	private void materialSelected(int index) {
		Material selectedMaterial = (Material) this.materialComboBox[index].getSelectedItem();
		selectedMaterial = selectedMaterial.id != -1 ? DataAccess.getMaterial(selectedMaterial.id)
				: selectedMaterial;
		Material comboBoxMaterial;
		// all selected materials must be of the same kind
		for (int i = 0; i < this.materialComboBox.length; i++) {
			// An empty or placeholder choice needs no kind check, so the loop ends at once and
			// only the rebuild below runs.
			if (selectedMaterial == null || selectedMaterial.typeRef.kind == -1
					|| selectedMaterial.getName().equals(noMixMixtureName)) {
				break;
			}
			comboBoxMaterial = (Material) this.materialComboBox[i].getSelectedItem();
			comboBoxMaterial = comboBoxMaterial.id != -1 ? DataAccess.getMaterial(comboBoxMaterial.id)
					: comboBoxMaterial;
			if (comboBoxMaterial != null) {
				if (comboBoxMaterial.typeRef.kind == -1) {
					// Changing a combo's selection fires its item listener, so a reset can run
					// checkForSelection or materialSelected again for that slot.
					this.materialComboBox[i].setSelectedIndex(0);
				} else if (selectedMaterial.typeRef.kind != comboBoxMaterial.typeRef.kind) {
					this.materialComboBox[index].hidePopup();
					this.materialComboBox[index].setSelectedIndex(0);
					Utils.showMessageDialog(Translation.getDefault().getText(
							"MaterialTypeKindMatchError"), this);
					return;
				} else if ((index != i) && (comboBoxMaterial.equals(selectedMaterial))) {
					this.materialComboBox[index].hidePopup();
				}
			} else {
				this.materialComboBox[i].setSelectedIndex(0);
			}
		}

		// While something is selected, the rebuild is queued to run after the current item event.
		// With nothing selected, checkForSelection has already removed the tabs and disabled the
		// button, and the rebuild runs at once.
		if (checkForSelection()) {

			SwingUtilities.invokeLater(this::buildDynamicPanels);
		} else {
			buildDynamicPanels();
		}
	}

	/**
	 * Drops every tab after Selection and resolves each slot. Non-placeholder names are re-read by
	 * id, and the placeholder replaces them if the lookup returns null. The kind comes from the
	 * last slot whose kind value maps to a Kind, which is the shared kind because materialSelected
	 * keeps them equal. No category tab is added unless at least one real material was found, and
	 * the finally block always restores the default cursor.
	 */
	private void buildDynamicPanels() {
		try {
			boolean isSelected = false;
			removeMaterialTabs();
			Optional<Kind> kind = Optional.empty();
			Material[] mats = new Material[MAX_MATERIALS];
			for (int i = 0; i < mats.length; i++) {
				mats[i] = (Material) this.materialComboBox[i].getSelectedItem();
				if (mats[i] != null) {
					if (!mats[i].getName().equals(Translation.getDefault().getText("NoSelection"))) {
						// A material deleted meanwhile stands as the placeholder.
						mats[i] = Objects.requireNonNullElse(DataAccess.getMaterial(mats[i].id), noMaterialObj);
						isSelected = true;
					}
					var materialKind = Kind.forUnknownValue(mats[i].typeRef.kind);
					if (materialKind.isPresent()) {
						kind = materialKind;
					}
				}
			}
			if (isSelected) {
				// Tabs 1 to 6 follow tabNames. A panel with zero attributes is still stored in
				// panels but gets no tab, so the visible tab order is tabNames without the empty
				// categories.
				for (int tab = 1; tab < nrOfTabs; tab++) {
					MultiDynamicDataPanel dynPanel = this.guiFactory
							.newMultiDynamicDataPanel(tab, mats, kind);
					panels[tab] = dynPanel;
					if (dynPanel.getNrOfAttributes() > 0) {
						this.tabbedPane.add(tabNames[tab], dynPanel);
					}
				}
			}
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Lays out one label and one combo per row in a grid, with a stretching filler row below that
	 * pushes the rows to the top left. Every combo lists the database materials plus the
	 * placeholder.
	 */
	private void buildSelectionPanel() {
		this.tabbedPane.addChangeListener(this::tabbedPane_stateChanged);

		this.tabbedPane.add(Translation.getDefault().getText("Selection"), this.selectionPanel);
		this.materialNumberLabel = new JLabel[MAX_MATERIALS];

		this.materialComboBox = new PamAutoCompleteCombo[MAX_MATERIALS];

		this.materialComboBoxListener = new ItemListener[MAX_MATERIALS];

		this.selectionPanel.setAlignmentX(0.0F);
		this.selectionPanel.setAlignmentY(0.0F);
		this.selectionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));

		Material[] materials = new Material[0];

		try {
			materials = DataAccess.getMaterialNames();
		} catch (SQLException exc) {
			Utils.showMessageDialog(
					Translation.getDefault().getText("MaterialSelectQueryError"), this);
		}
		final ArrayList<Material> nameList = new ArrayList<>(Arrays.asList(materials));

		nameList.add(noMaterialObj);

		for (int i = 0; i < MAX_MATERIALS; i++) {

			this.materialNumberLabel[i] = new JLabel(Translation.getDefault().getText("Material") + " "
					+ (i + 1));
			Collections.sort(nameList);
			this.materialComboBox[i] = new PamAutoCompleteCombo(nameList, null);
			// Each slot starts on the first sorted entry. A remembered id replaces it when
			// DataAccess still returns that material; lookup errors are ignored and the first
			// entry stays.
			this.materialComboBox[i].setSelectedIndex(0);
			if (lastSelectedMaterials[i] != -1) {
				Material tempMat = null;
				try
 {
					tempMat = DataAccess.getMaterial(lastSelectedMaterials[i]);
				} catch (@SuppressWarnings("unused") Exception ignored) {
				}
				if (tempMat != null) {
					this.materialComboBox[i].setSelectedItem(tempMat);
				}
			}
			// Combos start disabled; setComboBoxesEnabled is the only place here that enables
			// them.
			this.materialComboBox[i].setEnabled(false);

			this.selectionPanel.add(this.materialNumberLabel[i], new GridBagConstraints(0, i, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			this.selectionPanel.add(this.materialComboBox[i], new GridBagConstraints(1, i, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

			// A DESELECTED event only rechecks whether anything is still selected, while a
			// SELECTED event runs the full kind check and rebuild. Swing sends the DESELECTED
			// event for the old item before the SELECTED event for the new one.
			this.materialComboBoxListener[i] = new ItemListener() {
				// each listener remembers the position of its combo box
				int index = MultiMaterialDataDialog.this.indexCounter++;

				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						checkForSelection();
					} else {
						materialSelected(this.index);
					}
				}
			};
			// The listener is added only after the initial and restored selections, so setting up
			// the combos does not run materialSelected.
			this.materialComboBox[i].addItemListener(this.materialComboBoxListener[i]);
		}
		this.selectionPanel.add(new JPanel(), new GridBagConstraints(0, MAX_MATERIALS, 2, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
		// Tabs are built before the saved tab index is applied. An index beyond the current tab
		// count makes setSelectedIndex throw, and the catch below ignores it.
		buildDynamicPanels();

		try {
			this.tabbedPane.setSelectedIndex(lastTabId);
		} catch (@SuppressWarnings("unused") Exception tabException) {
		}
	}

	/**
	 * Removes tabs from the last down to index 1, so the Selection tab at 0 stays and removals do
	 * not shift indices still to be visited.
	 */
	private void removeMaterialTabs() {
		for (int i = this.tabbedPane.getTabCount() - 1; i >= 1; i--) {
			this.tabbedPane.remove(i);
		}
	}

	/**
	 * Counts slots whose item does not equal the placeholder. With none, it removes the category
	 * tabs and disables the graphic button; it never enables the button, which is left to
	 * tabbedPane_stateChanged.
	 */
	private boolean checkForSelection() {
		int selected = 0;


		for (int i = 0; i < MAX_MATERIALS; i++) {
			Object obj = this.materialComboBox[i].getSelectedItem();
			if (!noMaterialObj.equals(obj)) {
				selected++;
			}
		}

		if (selected == 0) {
			removeMaterialTabs();
			this.graphicButton.setToolTipText(Translation.getDefault().getText("NoGraphicButtonToolTip"));
			this.graphicButton.setEnabled(false);
		}
		return selected != 0;
	}

	/**
	 * Needs an array with at least MAX_MATERIALS entries, since m[i] is read for every slot; null
	 * leaves the dialog unchanged. Listeners are detached during the change, so no kind check runs
	 * per slot and the tabs are rebuilt only once at the end.
	 */
	public void selectMaterials(Material[] m) {
		if (m == null) {
			return;
		}

		for (int i = 0; i < MAX_MATERIALS; i++) {
			this.materialComboBox[i].removeItemListener(this.materialComboBoxListener[i]);
			this.materialComboBox[i].setSelectedItem(m[i]);
			this.materialComboBox[i].addItemListener(this.materialComboBoxListener[i]);
		}
		buildDynamicPanels();
		this.closeButton.requestFocus();
	}

	/**
	 * Hides the dialog, records each slot's id and the tab index for the next dialog, and disposes
	 * it, which also fires windowClosed.
	 */
	private void closeButton_actionPerformed(ActionEvent e) {
		setVisible(false);
		for (int i = 0; i < MAX_MATERIALS; i++) {
			lastSelectedMaterials[i] = ((Material) this.materialComboBox[i].getSelectedItem()).id;
		}
		lastTabId = this.tabbedPane.getSelectedIndex();
		dispose();
	}

	/**
	 * Runs for both the closing and the closed window event; it saves the same state as
	 * closeButton and clears PAMFrame's reference to this dialog.
	 */
	private void this_windowClosing(WindowEvent e) {
		for (int i = 0; i < MAX_MATERIALS; i++) {
			lastSelectedMaterials[i] = ((Material) this.materialComboBox[i].getSelectedItem()).id;
		}

		lastTabId = this.tabbedPane.getSelectedIndex();

		PAMFrame.setMultiDynamicDataDialog(null);
	}

	/**
	 * Hiding just hides the window. Showing packs it, caps the preferred size at the screen size
	 * minus 20 and then raises it to at least 800 by 600. The minimum is applied last, so on a
	 * small screen it wins. For example, 1500 by 400 on a 1280 by 1024 screen becomes 1260 by 600.
	 */
	public void setVisible(boolean b, Component owner) {
		if (!b) {
			super.setVisible(false);
			return;
		}

		this.pack();

		Dimension dialogDim = this.getPreferredSize();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();

		if (dialogDim.width > screenDim.width - 20) {
			dialogDim.width = screenDim.width - 20;
		}

		if (dialogDim.width < 800) {
			dialogDim.width = 800;
		}

		if (dialogDim.height > screenDim.height - 20) {
			dialogDim.height = screenDim.height - 20;
		}

		if (dialogDim.height < 600) {
			dialogDim.height = 600;
		}

		this.setSize(dialogDim);


		super.setVisible(true);
	}

	/**
	 * Returns null when every slot holds the placeholder. Otherwise it returns one entry per
	 * filled slot in slot order, each re-read by name, so an entry is null when the lookup finds
	 * nothing; the callers filter these nulls out. Label n of parametersDialog gets the nth
	 * selected material's name: with slots 0 and 3 filled, the array has length 2 and labels 0 and
	 * 1 are set.
	 */
	public Material[] getSelectedMaterials() {
		int selected = 0;
		for (int i = 0; i < MAX_MATERIALS; i++) {
			if (!this.materialComboBox[i].getSelectedItem().equals(noMaterialObj)) {
				selected++;
			}
		}


		if (selected == 0) {
			return null;
		}

		Material[] materials = new Material[selected];
		int index = 0;
		Object obj = null;
		for (int i = 0; i < MAX_MATERIALS; i++) {
			obj = this.materialComboBox[i].getSelectedItem();
			String objName = ((Material) this.materialComboBox[i].getSelectedItem()).getName();

			if (!obj.equals(noMaterialObj)) {
				materials[index] = DataAccess.getMaterial(objName);
				index++;
			}
		}

		for (int n = 0; n < materials.length; n++) {
			if (materials[n] != null) {
				this.parametersDialog.jLabels[n].setText(materials[n].getName() + "[°C] ");
			}
		}

		return materials;
	}

	/**
	 * The parameters dialog is recreated before getSelectedMaterials runs, so the name labels go
	 * into this new dialog. Thermodynamics opens the popup centred over the button (half the
	 * button size minus half the popup size). Rheology gets the unfiltered array, Density gets it
	 * without nulls, and any other title does nothing.
	 */
	private void graphicButton_actionPerformed(ActionEvent e) {
		int selectedTabIndex = this.tabbedPane.getSelectedIndex();
		String selectedTabTitle = this.tabbedPane.getTitleAt(selectedTabIndex);

		this.parametersDialog = new GraphicParametersDialog(this, selectedTabTitle);

		Material[] materials = getSelectedMaterials();
		if (materials == null) {
			return;
		}


		if (selectedTabTitle.equals(Translation.getDefault().getText("Thermodynamics"))) {
			this.thermoPopup.show(this.graphicButton, (this.graphicButton.getWidth() / 2)
					- (this.thermoPopup.getPreferredSize().width / 2), (this.graphicButton.getHeight() / 2)
					- (this.thermoPopup.getPreferredSize().height / 2));
		} else if (selectedTabTitle.equals(Translation.getDefault().getText("Rheology"))) {
			paintRheologyDiagrams(materials);
		} else if (selectedTabTitle.equals(Translation.getDefault().getText("Density"))) {
			paintDensityDiagrams(Arrays.stream(materials).filter(Objects::nonNull).toList());
		}
	}

	/**
	 * Presets the range to 0 to 300 and hides the reference fields. If askParameters returns
	 * false, nothing is drawn; if no function can be drawn, the user gets a message.
	 */
	private void paintDensityDiagrams(List<Material> materials) {
		this.parametersDialog.startTextField.setText(Formatting.formatDouble(0.0D));
		this.parametersDialog.endTextField.setText(Formatting.formatDouble(300.0D));

		this.parametersDialog.setReferenceValueVisible(false);
		this.parametersDialog.setLocationRelativeTo(this);

		if (!this.parametersDialog.askParameters()) {
			return;
		}

		double startValue = this.parametersDialog.getStartValue();
		double endValue = this.parametersDialog.getEndValue();

		Translation translation = Translation.getDefault();

		try {
			DensityDiagramConfig.drawMultiple(
					materials,
					new Utils.Bounds(startValue, endValue),
					PAMFrame.pamFrame.pamGrphicDiagram,
					translation
			);
		} catch (DensityDiagramConfig.NoFunctionsException e) {
			Utils.showMessageDialog(translation.getText("NoDiagramCouldBePainted"), this);
		}
	}

	/**
	 * Uses the parameters dialog created when the graphic button was pressed, with the same 0 to
	 * 300 preset as the density diagram. It draws only when askParameters returns true.
	 */
	private void heatCondMenuItem_actionPerformed(ActionEvent e) {
		Material[] materials_ = getSelectedMaterials();
		if (materials_ == null) {
			return;
		}
		List<Material> materials = Arrays.stream(materials_).filter(Objects::nonNull).toList();

		this.parametersDialog.startTextField.setText(Formatting.formatDouble(0.0D));
		this.parametersDialog.endTextField.setText(Formatting.formatDouble(300.0D));

		this.parametersDialog.setReferenceValueVisible(false);
		this.parametersDialog.setLocationRelativeTo(this);

		if (!this.parametersDialog.askParameters()) {
			return;
		}

		double startValue = this.parametersDialog.getStartValue();
		double endValue = this.parametersDialog.getEndValue();

		HeatCondDiagramConfig.drawMultiple(materials, startValue, endValue, Translation.getDefault(), this, PAMFrame.pamFrame.pamGrphicDiagram);
	}

	/**
	 * Same flow as the heat conductivity item, but it draws specific thermal capacity through
	 * SpecThermCapDiagramConfig.
	 */
	private void thermalCapMenuItem_actionPerformed(ActionEvent e) {
		Material[] materials_ = getSelectedMaterials();
		if (materials_ == null) {
			return;
		}
		List<Material> materials = Arrays.stream(materials_).filter(Objects::nonNull).toList();

		this.parametersDialog.startTextField.setText(Formatting.formatDouble(0.0D));
		this.parametersDialog.endTextField.setText(Formatting.formatDouble(300.0D));

		this.parametersDialog.setReferenceValueVisible(false);
		this.parametersDialog.setLocationRelativeTo(this);

		if (!this.parametersDialog.askParameters()) {
			return;
		}

		double startValue = this.parametersDialog.getStartValue();
		double endValue = this.parametersDialog.getEndValue();

		Translation translation = Translation.getDefault();
		SpecThermCapDiagramConfig.drawMultiple(
				materials,
				startValue,
				endValue,
				translation,
				this,
				PAMFrame.pamFrame.pamGrphicDiagram
		);
	}

	/**
	 * Presets the range to 0.1 to 10000. For each material it fills that row's temperature list
	 * from its measurement of type 101, and it collects the temperatures shared by all materials
	 * into a help combo. For example, {200, 220, 240} and {220, 240, 260} share {220, 240}.
	 */
	private void paintRheologyDiagrams(Material[] materials) {


		this.parametersDialog.startTextField.setText(Formatting.formatDouble(0.1));
		this.parametersDialog.endTextField.setText(Formatting.formatDouble(10000.0));

		final ArrayList<Double> commonTempretures = new ArrayList<>();

		boolean flow;

		for (int ini = 0; ini < MAX_MATERIALS; ini++) {
			flow = false;
			if (materials.length > ini) {
				double[] temperatures;
				Measurement mesure = null;
				// A null entry or a failed lookup ends up here and yields an empty temperature
				// list for that row.
				try {
					mesure = materials[ini].getMeasurementOfType(101);
				} catch (Exception e) {
				}
				if (mesure != null) {
					temperatures = mesure.getTemperatures();
				} else {
					temperatures = new double[0];
				}
				this.parametersDialog.referenceTextField[ini].removeAllItems();
				for (double var : temperatures) {
					this.parametersDialog.referenceTextField[ini].addItem(Formatting.formatDouble(var));
				}
				// keep only the temperatures measured for every material
				if (ini == 0) {
					for (double var : temperatures) {
						commonTempretures.add(var);
					}
				} else {
					// Removes each shared candidate that this material lacks, comparing doubles
					// with ==. After a removal, i steps back because the next element has moved
					// into position i.
					for (int i = 0; i < commonTempretures.size(); i++) {
						boolean found = false;
						for (double var : temperatures) {
							if (var == commonTempretures.get(i)) {
								found = true;
								break;
							}
						}
						if (!found) {
							commonTempretures.remove(i);
							i--;
						}
					}
				}
			}
			// flow is never set to true here, so every row is hidden at this point; rows with no
			// temperatures are also disabled.
			this.parametersDialog.jLabels[ini].setVisible(flow);
			this.parametersDialog.referenceTextField[ini].setVisible(flow);
			if (this.parametersDialog.referenceTextField[ini].getItemCount() == 0) {
				this.parametersDialog.referenceTextField[ini].setEnabled(false);
			}
		}
		this.parametersDialog.selectionHelpComboBox.removeAllItems();
		this.parametersDialog.selectionHelpComboBox.addItem(Translation.getDefault().getText("NoSelection"));
		for (double commonTempreture : commonTempretures) {
			this.parametersDialog.selectionHelpComboBox.addItem(Formatting.formatDouble(commonTempreture));
		}
		// When shared temperatures exist, the help combo selects the first one and every
		// material's row is preset to that same value.
		if (commonTempretures.size() > 0) {
			this.parametersDialog.selectionHelpComboBox.setSelectedIndex(1);
			for (int i = 0; i < materials.length; i++) {
				this.parametersDialog.referenceTextField[i].setSelectedItem("" + this.parametersDialog.selectionHelpComboBox.getItemAt(1));
			}
		}

		this.parametersDialog.updateSelectedTemperature();
		this.parametersDialog.setReferenceValueVisible(true, materials);
		this.parametersDialog.setLocationRelativeTo(this);

		if (!this.parametersDialog.askParameters()) {
			return;
		}

		double startValue = this.parametersDialog.getStartValue();
		double endValue = this.parametersDialog.getEndValue();
		// One reference temperature per material, taken from the dialog after the user confirmed.
		double[] refTemperature = this.parametersDialog.getReferenceValue();
		RheologyDiagramConfig.drawMultiple(materials, startValue, endValue, refTemperature, this, PAMFrame.pamFrame.pamGrphicDiagram, this.parametersDialog);
	}

	/**
	 * The Selection, Mixture, Technology and Tribology tabs always disable the button. On the
	 * other tabs it is enabled only when checkForSelection finds at least one selected slot.
	 */
	private void tabbedPane_stateChanged(ChangeEvent e) {
		int index = this.tabbedPane.getSelectedIndex();
		String title = this.tabbedPane.getTitleAt(index);


		if ((index == 0) || title.equals(Translation.getDefault().getText("Mixture")) ||
				title.equals(Translation.getDefault().getText("Technology")) ||
				title.equals(Translation.getDefault().getText("Tribology"))) {
			this.graphicButton.setToolTipText(Translation.getDefault().getText("NoGraphicButtonToolTip"));
			this.graphicButton.setEnabled(false);
			return;
		}
		boolean materialsSelected = checkForSelection();


		if (materialsSelected) {
			this.graphicButton.setToolTipText(null);
			this.graphicButton.setEnabled(true);
		} else {
			this.graphicButton.setToolTipText(Translation.getDefault().getText("NoGraphicButtonToolTip"));
			this.graphicButton.setEnabled(false);
		}
	}


	/**
	 * Returns true when any attribute the stored approach needs is unset. POTENZ needs 2
	 * attributes, CARREAU 3, YASUDA 6 and POLYNOM 7. An approach with no case returns false, and a
	 * null approach makes the switch throw NullPointerException. For example, CARREAU with only
	 * NULLVISKOSITAET and STEIGUNG set returns true at the REZUEBERGSCHERGESCHWINDIGKEIT check.
	 */
	public static boolean regressionIsInvalid(Material material) {
		Viskositaetsansatz lastViscRegressionType = material.getEnum(Attrs.VISKOSITAETSANSATZ);
		switch (lastViscRegressionType) {
			case POTENZ:
				if (!material.isSet(Attrs.K)) {
					return true;
				}
				if (!material.isSet(Attrs.N)) {
					return true;
				}
				break;
			case CARREAU:
				if (!material.isSet(Attrs.NULLVISKOSITAET)) {
					return true;
				}
				if (!material.isSet(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT)) {
					return true;
				}
				if (!material.isSet(Attrs.STEIGUNG)) {
					return true;
				}
				break;
			case YASUDA:
				if (!material.isSet(Attrs.ETA_INFINITY)) {
					return true;
				}
				if (!material.isSet(Attrs.NULLVISKOSITAET)) {
					return true;
				}
				if (!material.isSet(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT)) {
					return true;
				}
				if (!material.isSet(Attrs.STEIGUNG)) {
					return true;
				}
				if (!material.isSet(Attrs.EXPONENT)) {
					return true;
				}
				if (!material.isSet(Attrs.N)) {
					return true;
				}
				break;
			case POLYNOM:
				if (!material.isSet(Attrs.A0)) {
					return true;
				}
				if (!material.isSet(Attrs.A1)) {
					return true;
				}
				if (!material.isSet(Attrs.A11)) {
					return true;
				}
				if (!material.isSet(Attrs.A12)) {
					return true;
				}
				if (!material.isSet(Attrs.A22)) {
					return true;
				}
				if (!material.isSet(Attrs.A2)) {
					return true;
				}
				if (!material.isSet(Attrs.N)) {
					return true;
				}
				break;
		}
		return false;
	}

}
