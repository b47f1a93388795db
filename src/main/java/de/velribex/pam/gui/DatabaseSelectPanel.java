package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseConnection;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.gui.viewmodels.ViewModelFactory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * JPanel containing a combo box with a list of databases.
 * It is for the selection of a materials database.
 */
public class DatabaseSelectPanel extends JPanel {
	private static final long serialVersionUID = 5836689550955437960L;
	/**
	 * Pairs the list id with its entry, so a selection can be connected and then marked most
	 * recent.
	 */
	private record ComboEntry(UUID id, DatabaseList.DatabaseEntry entry) {
	}
	private static final Logger LOGGER = Utils.getLogger(DatabaseSelectPanel.class);
	/*
	 * The label in front of the combo box.
	 */
	private final JLabel databaseNameLabel = new JLabel();
	/*
	 * The combo box containing  a list of databases.
	 */
	JComboBox<Utils.NamedObject<ComboEntry>> databaseComboBox = new JComboBox<>();
	/*
	 * Spacer in front of the label.
	 */
	private final JPanel frontPanel = new JPanel();
	private final PAMFrame pamframe;
	private boolean stateSetEntries = false;
	private final GuiFactory guiFactory;

	/**
	 * Creates an instance of the database select panel.
	 * @param guiFactory - Creates the dialogs opened by this panel.
	 * @param frame - The PAMFrame calling this instance.
	 */
	public DatabaseSelectPanel(GuiFactory guiFactory, PAMFrame frame) {
		this.guiFactory = guiFactory;
		pamframe = frame;
		// Any exception while building or filling the panel is only logged. The panel is still
		// created, possibly with an empty combo box.
		try {
			jbInit();
			setEntries();
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}
	}

	/**
	 * Adds the components to the JPanel, defines the dimensions and populated it
	 * with entries.
	 * 
	 * @throws Exception
	 */
	private void jbInit() throws Exception {
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		databaseNameLabel.setText(Translation.getDefault().getText("Database"));
		this.setLayout(gridBagLayout1);
		this.setMinimumSize(new Dimension(136, 18));
		this.setPreferredSize(new Dimension(140, 18));
		this.setSize(140, 20);
		frontPanel.setMinimumSize(new Dimension(30, 10));
		frontPanel.setPreferredSize(new Dimension(30, 10));
		databaseComboBox.addActionListener(this::databaseComboBox_actionPerformed);
		databaseComboBox.setMinimumSize(new Dimension(124, 20));
		databaseComboBox.setPreferredSize(new Dimension(200, 20));
		this.add(frontPanel, new GridBagConstraints(0, 0, 1, 0, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(databaseNameLabel, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		this.add(databaseComboBox, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		databaseComboBox.setRenderer(new TooltipRenderer());
		// populate the combo box with entries of the database list
		setEntries();
	}

	/**
	 * Used to render tooltips for the items in the list. The database name of a
	 * combo entry is shown in the tooltip.
	 */
	private static class TooltipRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -2955879526061508638L;

		/*
		 * Renders a tooltip of the current list element.
		 */
		@Override
		public Component getListCellRendererComponent(JList<? extends Object> list, final Object value,
				final int index, final boolean isSelected, final boolean cellHasFocus) {
			final JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// Index -1 is the closed combo's own display, so only popup rows set a tooltip. The
			// tooltip is set on the whole list, not on the cell.
			if (index >= 0 && value instanceof Utils.NamedObject<?> && list != null) {
				list.setToolTipText(Utils.NamedObject.fromObj(value, ComboEntry.class).value().entry().name());
			}
			return comp;
		}
	}

	/**
	 * Sets the entries for the combo box and selects the current database.
	 */
	public void setEntries() {
		/*
		 * Suppress the action listener while the entries are being changed.
		 */
		stateSetEntries = true;
		// removeAllItems, addItem and setSelectedIndex all fire action events; without
		// stateSetEntries, each rebuild would start a connection. lauf is the combo index of the
		// entry being added. If no entry matches DataAccess.databaseId, the first item added stays
		// selected.
		int lauf = 0;
		// Remove the current items in the combo box
		databaseComboBox.removeAllItems();
		// Add an item for every database in the list
		for (Map.Entry<UUID, DatabaseList.DatabaseEntry> db : DatabaseList.getDefault().getEntries()) {
			ComboEntry entry = new ComboEntry(db.getKey(), db.getValue());
			Utils.NamedObject<ComboEntry> namedObject = new Utils.NamedObject<>(db.getValue().name(), entry);
			databaseComboBox.addItem(namedObject);
			// Set selected index to chosen database
			if (db.getKey().equals(DataAccess.databaseId)) {
				databaseComboBox.setSelectedIndex(lauf);
			}
			lauf += 1;
		}
		stateSetEntries = false;
	}

	/**
	 * ActionListener for the user selecting a database. Connects to the selected
	 * database.
	 * 
	 * @param e - ActionEvent set by the user that changes the selection.
	 */
	private void databaseComboBox_actionPerformed(ActionEvent e) {
		// If currently entries are being set up the following code is unnecessary
		if (stateSetEntries) {
			return;
		}
		// Get selected item as a ComboEntry
		ComboEntry entry = Utils.NamedObject.fromObj(databaseComboBox.getSelectedItem(), ComboEntry.class).value();
		// A missing stored password is passed as an empty string.
		var connectingVm = ViewModelFactory.DEFAULT.connectDatabaseGlobal(entry.id,
			new DatabaseInfo(entry.entry.name(), entry.entry.server(), entry.entry.url(),
				entry.entry.username(), entry.entry.password().orElse("")));
		var connectingDialog = guiFactory.newConnectingDatabaseDialog(connectingVm, pamframe, Dialog.DEFAULT_MODALITY_TYPE);
		Optional<DatabaseConnection> result = ChildViewModels.legacyOpenDialog(connectingVm, connectingDialog,
			ConnectingDatabaseDialog.class, ChildViewModels.ChildViewModelsFactory.makeDefault());
		// If connecting to the selected database fails, open the database list dialog
		if (result.isEmpty()) {
			// Connection to database has failed
			if (pamframe != null) {
				// On failure, the list dialog opens for the chosen entry. setEntries then resets
				// the selection to DataAccess.databaseId instead of the failed choice.
				pamframe.openDatabaseListDialog(entry.id(), 300, 300);
			}
			setEntries();
			return;
		}
		DatabaseList databaseList = DatabaseList.getDefault();
		// Recorded only after a successful connection.
		databaseList.setMostRecentId(entry.id);

		// Update rest of the application
		if (pamframe != null) {
			pamframe.updateDatabaseList();
			boolean updateMat = pamframe.updateMaterialList();
			// The first material is selected even when the material update reports failure.
			pamframe.materialSelectPanel.setSelectedMaterialIndex(0);
			if (!updateMat) {
				setEntries();
				return;
			}
		}
		// Refresh the combo box entries
		setEntries();
	}

	/**
	 * Updates the text in the combo box entries.
	 */
	public void update() {
		// Rebuilds all entries, so renamed databases show their new names.
		setEntries();
	}
}
