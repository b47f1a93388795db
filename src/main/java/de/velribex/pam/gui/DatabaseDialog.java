/*
 * Shows every database known to DatabaseList in a one-column table and offers connect, configure,
 * add, create, copy and delete actions on the selected row, each opening a dialog built through
 * the GuiFactory. The table is rebuilt from DatabaseList.getDefault() by fillTableRows, and each
 * cell holds a NamedObject pairing the display name with the database UUID. Rows with no database
 * hold an empty name and Utils.NUL_UUID, and every action handler checks for that value first.
 * DataAccess.databaseId marks the currently connected database, which is drawn in blue and cannot
 * be connected to or deleted. The start flag means the dialog was opened at program start, so
 * closing it either ends the program or opens the main frame, depending on connected.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamHelp;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.Utils.NamedObject;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.db.DatabaseList.DatabaseEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class DatabaseDialog extends JDialog {

	/**
	 * Key code tested in MyKeyListener.keyReleased; 127 is the AWT key code of the Delete key
	 * (KeyEvent.VK_DELETE).
	 */
	private static final int ENTF = 127;
	
	JTable databaseTable;

	private final JPanel buttonPanel = new JPanel();

	private JScrollPane scrollPane;

	private final JPanel mainPanel = new JPanel();

	/**
	 * Minimum row count of the table; fillTableRows cuts any rows beyond this back to 14 before
	 * refilling, and pads unused rows with placeholders so the table never looks shorter.
	 */
	private final int INITIALROWNUMBER = 14;

	private DefaultTableModel dtm;
	private SplashScreen splashScreen;
	private final PAMFrame pamframe;
	/**
	 * True when the dialog was opened at program start; close(), connect() and startPam() behave
	 * differently in that case.
	 */
	private boolean start;
	/**
	 * Starts as !start in every constructor, so only a start-up dialog begins unconnected; close()
	 * reads it to choose between System.exit and opening the main frame.
	 */
	private boolean connected;

	private final JMenuBar menuBar = new JMenuBar();

	private final JMenu databaseMenu = new JMenu();
	private final JMenu infoMenu = new JMenu();

	private final JMenuItem addDatabaseMenuItem = new JMenuItem();
	private final JMenuItem newDatabaseMenuItem = new JMenuItem();
	private final JMenuItem copyDatabaseMenuItem = new JMenuItem();
	private final JMenuItem deleteDatabaseMenuItem = new JMenuItem();

	private final JMenuItem databaseHelpMenuItem = new JMenuItem();

	/**
	 * Replaced by a new popup each time mouseReleased shows one, while the same menu item
	 * instances are added again.
	 */
	private JPopupMenu popmen = new JPopupMenu();
	private final JMenuItem databaseNamePopUp = new JMenuItem();
	private final JMenuItem copyDatabasePopUp = new JMenuItem();
	private final JMenuItem deleteDatabasePopUp = new JMenuItem();
	private final JMenuItem connectDatabasePopUp = new JMenuItem();
	private final JMenuItem configDatabasePopUp = new JMenuItem();
	private final JMenuItem addDatabasePopUp = new JMenuItem();
	private final JMenuItem createDatabasePopUp = new JMenuItem();

	//Buttons
	private JButton connect;
	private JButton close;
	private JButton config;
	private final BorderLayout borderLayout1 = new BorderLayout();
	private final GuiFactory guiFactory;

	//Constructor for PamFrame
	public DatabaseDialog(GuiFactory guiFactory, PAMFrame f, boolean start, int x, int y, UUID id) {
		super(f, Translation.getDefault().getText("DatabaseManagement"), false);
		this.guiFactory = Objects.requireNonNull(guiFactory);
		setStart(start);
		pamframe = f;
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				close();
			}
		});
		setSize(350, 395);
		jbInit();
		connected = !start;
		this.setVisible(true);
		setIconImage(PamIcons.PAM_LOGO);
		setLocationRelativeTo(f);
		for (int i = 0; i < databaseTable.getRowCount(); i++) {
			if (getValue(i).value().equals(id)) {
				databaseTable.setRowSelectionInterval(i, i);
				break;
			}
		}
	}

	//Constructor for PamFrame
	public DatabaseDialog(GuiFactory guiFactory, PAMFrame f, boolean start) {
		super(f, Translation.getDefault().getText("DatabaseManagement"), false);
		this.guiFactory = Objects.requireNonNull(guiFactory);
		pamframe = f;
		setSize(350,395);
		setStart(start);
		jbInit();
		connected = !start;
		this.setVisible(true);
		setLocationRelativeTo(f);
		setIconImage(PamIcons.PAM_LOGO);
	}

	//Constructor for SplashScreen
	public DatabaseDialog(GuiFactory guiFactory, final SplashScreen splashScreen, PAMFrame f, boolean start, int x, int y) {
		// Has no owner window and is modeless, and is positioned relative to the splash screen
		// rather than to the frame.
		super((JFrame)null, Translation.getDefault().getText("DatabaseManagement"), Dialog.ModalityType.MODELESS);
		this.guiFactory = Objects.requireNonNull(guiFactory);
		this.splashScreen = splashScreen;
		setStart(start);
		setIconImage(PamIcons.PAM_LOGO);
		pamframe = f;
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				close();
			}
		});
		connected = !start;
		setSize(350, 395);
		jbInit();
		setLocationRelativeTo(splashScreen);
		this.setVisible(true);
		setIconImage(PamIcons.PAM_LOGO);


	}

	// Component initialization
	private void jbInit() {

		// Menu items and popup items share the same handlers, so the menu bar and the right-click
		// menu always start the same action.
		PamHelp.enableHelp(databaseHelpMenuItem, getRootPane(), "File_Datenbanken", "database-management_htm");
		
		addDatabasePopUp.setEnabled(true);
		addDatabasePopUp.setText(Translation.getDefault().getText("OptionAdd"));
		addDatabasePopUp.setToolTipText(Translation.getDefault().getText("DatabaseAddToolTip"));
		addDatabasePopUp.addActionListener(event -> addDatabaseItem());

		addDatabaseMenuItem.setText(Translation.getDefault().getText("OptionAdd"));
		addDatabaseMenuItem.setToolTipText(Translation.getDefault().getText("DatabaseAddToolTip"));
		addDatabaseMenuItem.addActionListener(event -> addDatabaseItem());
		
		createDatabasePopUp.setEnabled(true);
		createDatabasePopUp.setText(Translation.getDefault().getText("OptionCreate"));
		createDatabasePopUp.setToolTipText(Translation.getDefault().getText("DatabaseCreateToolTip"));
		createDatabasePopUp.addActionListener(event -> createDatabase());

		newDatabaseMenuItem.setText(Translation.getDefault().getText("OptionCreate"));
		newDatabaseMenuItem.setToolTipText(Translation.getDefault().getText("DatabaseCreateToolTip"));
		newDatabaseMenuItem.addActionListener(event -> createDatabase());

		// Copy, delete, configure and connect start disabled; they are enabled only once a row is
		// selected, by the preselection below or by MyMouseListener.
		copyDatabasePopUp.setEnabled(false);
		copyDatabasePopUp.setText(Translation.getDefault().getText("Copy"));
		copyDatabasePopUp.setToolTipText(Translation.getDefault().getText("DatabaseCopyToolTip"));
		copyDatabasePopUp.addActionListener(event -> copyDatabase());

		copyDatabaseMenuItem.setEnabled(false);
		copyDatabaseMenuItem.setText(Translation.getDefault().getText("Copy"));
		copyDatabaseMenuItem.setToolTipText(Translation.getDefault().getText("DatabaseCopyToolTip"));
		copyDatabaseMenuItem.addActionListener(event -> copyDatabase());

		deleteDatabasePopUp.setEnabled(false);
		deleteDatabasePopUp.setText(Translation.getDefault().getText("OptionDelete"));
		deleteDatabasePopUp.setToolTipText(Translation.getDefault().getText("DatabaseDeleteToolTip"));
		deleteDatabasePopUp.addActionListener(event -> deleteDatabaseItem());

		deleteDatabaseMenuItem.setEnabled(false);
		deleteDatabaseMenuItem.setText(Translation.getDefault().getText("OptionDelete"));
		deleteDatabaseMenuItem.setToolTipText(Translation.getDefault().getText("DatabaseDeleteToolTip"));
		deleteDatabaseMenuItem.addActionListener(event -> deleteDatabaseItem());
		
		databaseMenu.setText(Translation.getDefault().getText("Databases"));
		infoMenu.setText("Info");
		
		databaseMenu.add(addDatabaseMenuItem);
		databaseMenu.add(newDatabaseMenuItem);
		databaseMenu.add(copyDatabaseMenuItem);
		databaseMenu.add(deleteDatabaseMenuItem);
		
		infoMenu.add(databaseHelpMenuItem);

		menuBar.add(databaseMenu);
		menuBar.add(infoMenu);

		setJMenuBar(menuBar);

		mainPanel.setLayout(borderLayout1);

		// The model is created with 14 rows and 4 columns, but setColumnIdentifiers with a single
		// title then cuts it to one column, and only column 0 is ever read.
		dtm = new DefaultTableModel(INITIALROWNUMBER, 4);

		String[] columnTitles = { Translation.getDefault().getText("Databases") };
		
		dtm.setColumnIdentifiers(columnTitles);

		// Cells are read-only so a double click opens edit() instead of starting cell editing.
		databaseTable = new JTable(dtm) {
			public boolean isCellEditable(int x, int y) {
				return false;
			}
		};

		fillTableRows();

		databaseTable.setSize(100, 210);
		databaseTable.setRowHeight(20);
		databaseTable.setMaximumSize(new Dimension(200, 850));
		databaseTable.setPreferredSize(new Dimension(90, 300));
		// Mode 0 is ListSelectionModel.SINGLE_SELECTION, which getSelected relies on because it
		// reads only one selected row.
		databaseTable.setSelectionMode(0);
		databaseTable.addMouseListener(new MyMouseListener());
		databaseTable.addKeyListener(new MyKeyListener());

		TableColumn column0 = databaseTable.getColumnModel().getColumn(0);
		column0.setCellRenderer(new DatabaseAliasCellRenderer());
		column0.setPreferredWidth(250);
		

		scrollPane = new JScrollPane(databaseTable);
		scrollPane.setPreferredSize(new Dimension(300, 300));

		configDatabasePopUp.setEnabled(false);
		configDatabasePopUp.setText(Translation.getDefault().getText("OptionConfigure"));
		configDatabasePopUp.setToolTipText(Translation.getDefault().getText("DatabaseConfigureToolTip"));
		configDatabasePopUp.addActionListener(this::edit_actionPerformed);
		
		connectDatabasePopUp.setEnabled(false);
		connectDatabasePopUp.setText(Translation.getDefault().getText("OptionConnect"));
		connectDatabasePopUp.setToolTipText(Translation.getDefault().getText("DatabaseConnectToolTip"));
		connectDatabasePopUp.addActionListener(this::connect_actionPerformed);

		connect = new JButton();
		connect.setEnabled(false);
		connect.setText(Translation.getDefault().getText("OptionConnect"));
		connect.setToolTipText(Translation.getDefault().getText("DatabaseConnectToolTip"));
		connect.addActionListener(this::connect_actionPerformed);
		buttonPanel.add(connect);

		config = new JButton();
		config.setEnabled(false);
		config.setText(Translation.getDefault().getText("OptionConfigure"));
		config.setToolTipText(Translation.getDefault().getText("DatabaseConfigureToolTip"));
		config.addActionListener(this::edit_actionPerformed);
		buttonPanel.add(config);

		close = new JButton();
		close.setText(Translation.getDefault().getText("CloseButton"));
		close.addActionListener(event -> close());
		buttonPanel.add(close);

	
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(new JPanel(), BorderLayout.EAST);
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.WEST);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		DatabaseList databaseList = DatabaseList.getDefault();
		List<Entry<UUID, DatabaseEntry>> databases = databaseList.getEntries();
		
		// Preselects the most recently used database and sets the action states. The loop does not
		// break, so if the most recent id is NUL_UUID every placeholder row matches, the last one
		// ends up selected, and all actions are disabled.
		if(databases != null && !databases.isEmpty()) {
			UUID mostRecentDb = databaseList.getMostRecentId();
			for (int i = 0; i < databaseTable.getRowCount(); i++) {
				if (Objects.equals(getValue(i).value(), mostRecentDb)) {
					databaseTable.setRowSelectionInterval(i, i);
					databaseTable.setToolTipText(getTabelToolTip(mostRecentDb));
					
					// In a dialog not opened at start, delete and connect stay off for the
					// preselected row, because it is treated as the database already in use.
					if (!isStart()) {
						deleteDatabaseMenuItem.setEnabled(false);
						connect.setEnabled(false);
					} else {
						deleteDatabaseMenuItem.setEnabled(true);
						connect.setEnabled(true);
						config.setEnabled(true);
					}
					if (Objects.equals(mostRecentDb, Utils.NUL_UUID)) {
						copyDatabaseMenuItem.setEnabled(false);
						connect.setEnabled(false);
						config.setEnabled(false);
						deleteDatabaseMenuItem.setEnabled(false);
					} else {
						copyDatabaseMenuItem.setEnabled(true);
						config.setEnabled(true);
					}
				}
			}
		}
		
		getContentPane().add(mainPanel);
	}

	/**
	 * With start true and nothing connected, the whole program exits; with start true after a
	 * connection, the main frame is launched with the splash screen. In both start cases dispose
	 * follows, and a dialog opened later from the frame is only disposed.
	 */
	void close() {
		if (start && !connected)
			System.exit(0);
		else if (start) {
			PAMFrame.startPamFrame(guiFactory, splashScreen);
		}
		dispose();
	}

	//Action if connect-button or connect popup item is clicked
	private void connect_actionPerformed(ActionEvent e) {
		connect();
	}

	private void createDatabase() {
		new DatabaseCreate(pamframe, this);
	}

	/**
	 * Opens the connect dialog to add a new database to the DatabaseList.
	 */
	@SuppressWarnings("serial")
	private void addDatabaseItem() {
		// NUL_UUID is passed as the id for a new entry, with empty name and url, "localhost" as
		// server and savePassword true.
		DatabaseConnectDialog newDialog = guiFactory.newDatabaseConnectDialog(pamframe, this, Utils.NUL_UUID, "", "localhost", "", true);
		// Setting Dialog.DEFAULT_MODALITY_TYPE makes the connect dialog modal, so setVisible
		// blocks until the user closes it.
		newDialog.setModalityType(DEFAULT_MODALITY_TYPE);
		newDialog.setVisible(true);
	}

	/**
	 * Returns "Connected (user)" when DataAccess's current url and server equal the given ones.
	 * Otherwise a non-empty url gives "server not reachable" or "not connected", chosen by
	 * DataAccess.isServerReachable. An empty url that does not match gives an empty string.
	 */
	private String getStatus(String databaseURL, String server) {
		String status = "";
		if (DataAccess.databaseurl != null && DataAccess.databaseurl.equals(databaseURL)
				&& DataAccess.databaseserver.equals(server))
			status = Translation.getDefault().getText("Connected") + " (" + DataAccess.databaseuser + ")";
		else if (!databaseURL.equals("")) {
			if (!DataAccess.isServerReachable(server))
				status = Translation.getDefault().getText("ServerNotReachable");
			else
				status = Translation.getDefault().getText("NotConnected");
		}

		return status;
	}

	/**
	 * Called by the connect button and the popup menu on
	 * a selected database.
	 */
	@SuppressWarnings("serial")
	private void connect() {
		// Needs a selected row, since getSelectedId reads databaseTable.getSelectedRow(); the
		// connect button and popup item are only enabled after a selection.
		DatabaseList databaseList = DatabaseList.getDefault();
		UUID id = getSelectedId();
		DatabaseEntry db = databaseList.getEntry(id);
		DatabaseConnectDialog newDialog = guiFactory.newDatabaseConnectDialog(pamframe, this, id, db.name(), db.server(), db.url(), db.savePassword());

		// The connection is first tried without showing the dialog; the dialog is shown modally
		// only if that attempt fails, so the user can correct the details.
		boolean succeeded = newDialog.connectDatabase();

		if(succeeded) {
			// After a successful connection the frame's database list and select panel are
			// refreshed, and a start-up dialog removes itself. update() runs in every case so the
			// table's colours and tooltips follow the new connection.
			if (pamframe != null) {
				pamframe.updateDatabaseList();
				if (pamframe.databaseSelectPanel != null) {
					pamframe.databaseSelectPanel.update();
				}
			}
			if (start)
				dispose();
		} else {
			newDialog.setModalityType(DEFAULT_MODALITY_TYPE);
			newDialog.setVisible(true);
		}
		update();
	}

	private UUID getSelectedId() {
		Utils.NamedObject<UUID> namedObj = getSelected();
		return namedObj.value();
	}

	private Utils.NamedObject<UUID> getSelected() {
		return getValue(databaseTable.getSelectedRow()).cast(UUID.class);
	}

	/**
	 * Reads column 0 of the given row and returns it as a NamedObject with a UUID value; every row
	 * holds such an object, because fillTableRows writes one into each row.
	 */
	private Utils.NamedObject<UUID> getValue(int row) {
		//Attention: Cast to generic NamedObject to avoid ClassCastException
		Utils.NamedObject<?> namedObj = (NamedObject<?>) databaseTable.getValueAt(row, 0);
		//Cast value to UUID
		return namedObj.cast(UUID.class);
	}

	/**
	 * Same flow as connect(), but takes the database details and credentials as parameters instead
	 * of from the selected row, and passes user and password straight to connectDatabase.
	 */
	public void startPam(UUID dbID, String dbName, String server, String url, String user, String password, boolean savePassword) {
		DatabaseConnectDialog newDialog = guiFactory.newDatabaseConnectDialog(pamframe, this, dbID, dbName, server, url, savePassword);
		
		boolean succeeded = newDialog.connectDatabase(user, password);

		if (!succeeded) {
			newDialog.setModalityType(DEFAULT_MODALITY_TYPE);
			newDialog.setVisible(true);
		}
		else {	
			if (pamframe != null) {
				pamframe.updateDatabaseList();
					
				if (pamframe.databaseSelectPanel != null)
					pamframe.databaseSelectPanel.update();
			}
			
			if (start)
				dispose();
		}
		update();
	}

	private void edit_actionPerformed(ActionEvent e) {
		edit();
	}

	/**
	 * Because the dialog is modal, update() runs only after the user has closed it, so the table
	 * shows any renamed or changed entry.
	 */
	@SuppressWarnings("serial")
	public void edit() {
		UUID id = getSelectedId();
		DatabaseList databaseList = DatabaseList.getDefault();
		DatabaseEntry db = databaseList.getEntry(id);
		DatabaseConnectDialog newDialog = guiFactory.newDatabaseConnectDialog(pamframe, this, id, db.name(), db.server(), db.url(), db.savePassword());
		newDialog.setModalityType(DEFAULT_MODALITY_TYPE);
		newDialog.setVisible(true);
		update();
	}

	/**
	 * Called if the selected database should be copied into another one.
	 * Opens the copy dialog.
	 */
	@SuppressWarnings("serial")
	private void copyDatabase() {
		UUID id = getSelectedId();
		// Placeholder rows have no DatabaseList entry, so the method stops before getEntry is
		// called.
		if (Objects.equals(id, Utils.NUL_UUID))
			return;
		DatabaseList databaseList = DatabaseList.getDefault();
		DatabaseEntry db = databaseList.getEntry(id);
		guiFactory.newDatabaseCopy(pamframe, this, id, db.name(), db.server(), db.url());
	}

	/**
	 * Builds an HTML tooltip with name, server, path and connection status; it is rebuilt on each
	 * render, so getStatus, and any reachability check it makes, runs again every time.
	 */
	private String getTabelToolTip(UUID id) {
		DatabaseList databaseList = DatabaseList.getDefault();
		if (Objects.equals(id, Utils.NUL_UUID))
			return "";
		DatabaseEntry db = databaseList.getEntry(id);
		String status = getStatus(db.url(), db.server());
		return "<html><body>"
				+ Translation.getDefault().getText("databaseName") + ": "
				+ db.name() + "<br>"
				+ Translation.getDefault().getText("databaseServer") + ": "
				+ db.server() + "</br><br>"
				+ Translation.getDefault().getText("databasePath") + ": "
				+ db.url() + "</br><br>"
				+ Translation.getDefault().getText("status") + ": "
				+ status + "</br>"
				+ "</body></html>";
	}

	private void deleteDatabaseItem() {
		UUID id = getSelectedId();
		if (Objects.equals(id, Utils.NUL_UUID))
			return;
		DatabaseList databaseList = DatabaseList.getDefault();
		DatabaseEntry db = databaseList.getEntry(id);
		DatabaseDelete dialog = new DatabaseDelete(pamframe, this, id, db.name(), db.server(), db.url());
		// The delete dialog is shown only when it reports via shouldShow() that it should be, and
		// then modally.
		if (dialog.shouldShow()) {
			dialog.setModalityType(DEFAULT_MODALITY_TYPE);
			dialog.setVisible(true);
		}
	}

	public void update() {
		fillTableRows();
	}

	/**
	 * Rows are updated in place rather than replacing the model. Example: with 3 databases and 20
	 * rows, rows 19 down to 14 are removed, rows 0 to 2 get the name-sorted entries and rows 3 to
	 * 13 get placeholders. With 16 databases and 14 rows, two rows are added.
	 */
	private void fillTableRows() {
		//Fill Table with database from DatabaseList without deleting the selectedDatabaseCell
		DatabaseList databaseList = DatabaseList.getDefault();
		List<Map.Entry<UUID, DatabaseEntry>> entries = databaseList.getEntries();

		int numberOfElements = entries.size();
		List<NamedObject<UUID>> database = entries.stream()
				.map(e -> new NamedObject<UUID>(e.getValue().name(), e.getKey()))
				.sorted(Comparator.comparing(Utils.NamedObject::name))
				.toList();

		int numberOfRows = dtm.getRowCount();

		//Remove not used lines.
		if (numberOfRows > INITIALROWNUMBER && (numberOfRows > 0)) {
			int dif = numberOfRows - INITIALROWNUMBER;
			for (int i = 0; i < dif; i++) {
				// Removes from the last row upwards, so each index is still valid when its removal
				// happens.
				dtm.removeRow((numberOfRows) - i - 1);
				repaint();
			}
		}
		
		for (int l = 0; l < numberOfElements; l++) {
			if (l >= dtm.getRowCount()) {
				dtm.addRow(new Vector<>());
			}
			dtm.setValueAt(database.get(l), l, 0);
		}
		for (int i = numberOfElements; i < dtm.getRowCount(); i++) {
			dtm.setValueAt(new NamedObject<>("", Utils.NUL_UUID), i, 0);
		}

	}

	/**
	 * A single click sets the menu and button states for the clicked row; a double click on a real
	 * database opens edit().
	 */
	private class MyMouseListener implements MouseListener {

		@Override
		public void mouseClicked(MouseEvent e) {
			int i = e.getClickCount();
			if (i == 1) {
				UUID id = getSelectedId();
				// The connected database may be configured and copied but not connected to again
				// or deleted; a placeholder row disables all four actions.
				if (Objects.equals(id, DataAccess.databaseId)) {
					deleteDatabaseMenuItem.setEnabled(false);
					connect.setEnabled(false);
					config.setEnabled(true);
					copyDatabaseMenuItem.setEnabled(true);
				} else if (Objects.equals(id, Utils.NUL_UUID)) {
					copyDatabaseMenuItem.setEnabled(false);
					connect.setEnabled(false);
					config.setEnabled(false);
					deleteDatabaseMenuItem.setEnabled(false);
				} else {
					deleteDatabaseMenuItem.setEnabled(true);
					copyDatabaseMenuItem.setEnabled(true);
					connect.setEnabled(true);
					config.setEnabled(true);
				}

			} else if (i == 2) {	
				UUID id = getSelectedId();
				if (!Objects.equals(id, Utils.NUL_UUID))	
					edit();
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			// Moves the selection to the row under the pointer before reading it, so a right click
			// acts on the row it hits and not on the old selection.
			databaseTable.changeSelection(databaseTable.rowAtPoint(me.getPoint()), 0, false, false);
			// The popup trigger is checked only on release; a real database gets a menu headed by
			// its disabled name item, while a placeholder row gets only add and create.
			if (me.isPopupTrigger()) {
				NamedObject<UUID> selected = getSelected();
				if (!Objects.equals(selected.value(), Utils.NUL_UUID)) {
					popmen = new JPopupMenu();
					databaseNamePopUp.setText(selected.name());
					databaseNamePopUp.setEnabled(false);
					popmen.add(databaseNamePopUp);

					popmen.add(connectDatabasePopUp);
					popmen.add(configDatabasePopUp);
					configDatabasePopUp.setEnabled(true);
					popmen.add(copyDatabasePopUp);
					copyDatabasePopUp.setEnabled(true);
					popmen.add(deleteDatabasePopUp);

					// For the connected database, connect and delete are turned off, matching the
					// single-click rules.
					if (Objects.equals(selected.value(), DataAccess.databaseId)) {
						connectDatabasePopUp.setEnabled(false);
						deleteDatabasePopUp.setEnabled(false);
						connectDatabasePopUp.setEnabled(false);
					} else {
						connectDatabasePopUp.setEnabled(true);
						deleteDatabasePopUp.setEnabled(true);
						connectDatabasePopUp.setEnabled(true);
					}
					popmen.show(me.getComponent(), me.getX(), me.getY());
				} else {
					popmen = new JPopupMenu();
					popmen.add(addDatabasePopUp);
					addDatabasePopUp.setEnabled(true);
					popmen.add(createDatabasePopUp);
					createDatabasePopUp.setEnabled(true);

					popmen.show(me.getComponent(), me.getX(), me.getY());
				}
			}

		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}
	}

	private class MyKeyListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Delete is ignored for the connected database; placeholder rows are then stopped by
			// the guard in deleteDatabaseItem.
			if (e.getKeyCode() == ENTF && !Objects.equals(getSelectedId(), DataAccess.databaseId))
				deleteDatabaseItem();
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	}

	private class DatabaseAliasCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 223946118968701175L;

		public DatabaseAliasCellRenderer() {
		}

		@Override
		public void setValue(Object value) {
			// Uses the same name text and status colour as getTableCellRendererComponent when a
			// value is set directly.
			Utils.NamedObject<UUID> obj = Utils.NamedObject.fromObj(value, UUID.class);
			setText(obj.name());
			setForeground(getStatusColor(obj));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Utils.NamedObject<UUID> obj = Utils.NamedObject.fromObj(value, UUID.class);
			// A new renderer component is built for every cell paint, carrying the name, the
			// status tooltip and the status colour. Selected rows get HSB(0.6, 0.2, 1), a pale
			// blue background.
			DefaultTableCellRenderer cell = new DefaultTableCellRenderer();
			cell.setText(obj.name());
			cell.setToolTipText(getTabelToolTip(obj.value()));
			if (isSelected)
				cell.setBackground(Color.getHSBColor((float) 0.6, (float) 0.2, 1));
			cell.setForeground(getStatusColor(obj));
			return cell;
		}
	}

	/**
	 * Blue marks the row whose UUID equals DataAccess.databaseId, the connected database; every
	 * other row, placeholders included, is black.
	 */
	private static Color getStatusColor(Utils.NamedObject<UUID> databasename) {
		if (Objects.equals(databasename.value, DataAccess.databaseId))
			return Color.blue;
		else
			return Color.black;
	}

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isStart() {
        return start;
    }

	/**
	 * Changes how close() ends a start-up dialog: once true, closing opens the main frame instead
	 * of exiting.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
