/*
 * A dialog that copies an existing database, whose server, path and name come from the caller and
 * cannot be edited, to a target server and path typed or picked by the user. The constructor calls
 * jbinit, which builds the fields and wires their listeners to checkOptions, which clears the
 * status text and enables the file chooser button only for a localhost target. The copy button
 * runs copyDatabase: it reads every field, appends a .gdb extension if missing, and asks before
 * overwriting a listed or existing database. It refuses a copy onto the source itself, then calls
 * DataAccess.copyDatabase. On success it may start PAM on the new database, refreshes the frame
 * and the parent dialog, and disposes the window.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Config;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Window that copies a database. The source fields are filled once from the constructor arguments,
 * and copyDatabase reads all field values at the moment the copy button is pressed.
 */
public class DatabaseCopy extends DatabaseWindow {
	
	/**
	 * Target path. Its text also gives the target database name and the file name shown first in
	 * the chooser.
	 */
	private JTextField databasePath;
	private JLabel databasePathLabel;
	/**
	 * Editable target server list. Its text decides whether the chooser button is enabled and is
	 * compared against listed entries and the source server.
	 */
	private JComboBox<String> databaseServer;
	private JLabel databaseServerLabel;
	private JComboBox<String> databaseUser;
	private JLabel databaseUserLabel;
	private JPasswordField databasePassword;
	private JLabel databasePasswordLabel;

	/**
	 * Source path, set from the constructor and made read-only in jbinit.
	 */
	private JTextField fromDatabasePath;
	private JLabel fromDatabasePathLabel;
	/**
	 * Source server, read-only like the source path.
	 */
	private JTextField fromDatabaseServer;
	private JLabel fromDatabaseServerLabel;
	/**
	 * Editable source user list. Choosing an item resets the source password field.
	 */
	private JComboBox<String> fromDatabaseUser;
	private JLabel fromDatabaseUserLabel;
	private JPasswordField fromDatabasePassword;
	private JLabel fromDatabasePasswordLabel;

	/**
	 * Red, read-only message area. checkOptions empties it on every field change.
	 */
	private JTextArea status;

	private JButton databaseChoose;
	private JButton databaseCopy;
	private JButton exit;
	
	/**
	 * Source database name, taken from dName in jbinit and passed as the name of the source
	 * DatabaseInfo.
	 */
	private String fromName;
	
	/**
	 * Parent dialog. It is refreshed when this window closes and is used to start PAM after a copy
	 * when no connection was open.
	 */
	private final DatabaseDialog dbDialog;

	private final GuiFactory guiFactory;
	
	/**
	 * dName, dS and dN become the source name, server and path. dbId is passed on to jbinit, which
	 * does not read it.
	 */
	DatabaseCopy(GuiFactory guiFactory, PAMFrame f, DatabaseDialog dbDialog, UUID dbId, String dName, String dS, String dN) {
		super(f);
		this.guiFactory = guiFactory;
		this.dbDialog = dbDialog;
		setSize(500, 340);
        setLocation(200, 200);
		setTitle(Translation.getDefault().getText("DatabaseCopy"));
		// Components must exist before the window is shown, so jbinit runs before setVisible.
		jbinit(dbId, dName, dS, dN);
		setVisible(true);
		setResizable(false);
		// Centers the window on the parent dialog, replacing the fixed position set above.
		setLocationRelativeTo(dbDialog);
	}

	/*
	 * Show a file chooser 
	 */
	private void chooseDatabase() {
		// The chooser starts in the configured database folder. The creation-mode setup below is
		// undone at the end of this method.
		File lastPath = Config.DATABASEPATH.toFile();
		Config.configureFileChooserToCreateDatabase();
		// Keeps the text from the last backslash on, backslash included, e.g. "C:\db\a.gdb" gives
		// "\a.gdb". With no backslash, lastIndexOf gives -1, Math.max makes it 0, and the whole
		// text is kept.
		String name = databasePath.getText().substring(
				Math.max(0, databasePath.getText().lastIndexOf("\\")), 
				databasePath.getText().length());
		SystemFileChooser chooser = new SystemFileChooser(lastPath);
		chooser.setSelectedFile(new File(name));
		chooser.setFileFilter(Utils.getDatabaseFilter());
		// 0 is the approve result. On cancel the path field keeps its previous text.
		if (chooser.showSaveDialog(this) == 0) {
			String database = chooser.getSelectedFile().getAbsolutePath();
			databasePath.setText(database);
		}
		// Restores the standard chooser setup whether or not a file was picked.
		Config.configureFileChooserToStandard();
	}

	/*
	 * Check which options should be enabled/disabled given the server
	 * option chosen
	 */
	private void checkOptions() {
		// Every edit clears old messages before the chooser button is re-evaluated.
		status.setText("");
		String server = databaseServer.getSelectedItem().toString().trim();
		// The match is exact and case-sensitive after trimming, so "LocalHost" or an IP address
		// leaves the chooser disabled.
		if (server.equals("localhost")) {
			databaseChoose.setEnabled(true);
		} else {
			databaseChoose.setEnabled(false);
		}
	}
	
	/*
	 * Copy the source database to the target location given in the dialog
	 */
	private void copyDatabase() {
		// Retrieve parameters
		UUID oldId = DataAccess.databaseId;
		// Both passwords are trimmed, so leading or trailing spaces are never passed to the copy.
		String fromUser = fromDatabaseUser.getSelectedItem().toString().trim();
		String fromPassword = new String(fromDatabasePassword.getPassword()).trim();
		String fromPath = fromDatabasePath.getText();
		String fromServer = fromDatabaseServer.getText().trim();
		String toUser = databaseUser.getSelectedItem().toString().trim();
		String toPassword = new String(databasePassword.getPassword()).trim();
		String intoPath = databasePath.getText();
		String intoServer = databaseServer.getSelectedItem().toString().trim();
		// The name is taken from the path as typed, before any .gdb extension is appended below.
		String intoName = DatabaseList.getDatabaseNameFromPath(intoPath);
		// Add .gdb extension if not existent
		int length = intoPath.length();
		// Appends .gdb unless the path already ends with it in any letter case, e.g. "data" gives
		// "data.gdb" and "DATA.GDB" stays as it is. Paths of three characters or fewer always get
		// the extension, which also keeps the substring call in range.
		if (length <= 3 || !intoPath.substring(length-4, length).toLowerCase().equals(".gdb")) {
			intoPath = intoPath + ".gdb";
		}

		// Check if database already exist in the database list
		DatabaseList databaseList = DatabaseList.getDefault();
		// Scans the known database list for an entry with the same server (exact match) and URL
		// (case-insensitive). The first match sets the warning and gives newId, which is later
		// passed to startPam.
		List<Map.Entry<UUID, DatabaseList.DatabaseEntry>> databases = databaseList.getEntries();
		boolean warning = false;
		// Remains the null UUID when no listed entry matches the target.
		UUID newId = Utils.NUL_UUID;
		for (Map.Entry<UUID, DatabaseList.DatabaseEntry> db : databases) {
			if (intoServer.equals(db.getValue().server()) && (db.getValue().url().equalsIgnoreCase(intoPath))) {
				warning = true;
				newId = db.getKey();
				break;
			}
		}

		// If the database exists in the PAM list or in the system, warn
		// user before overwriting contents. If unsure, do nothing
		if (DataAccess.databaseExists(intoServer, intoPath, "", "")) {
			// An existing database on the server triggers the same overwrite prompt even if it is
			// not in the list.
			warning = true;
		}
		if (warning) {
			String msg = Translation.getDefault().getText("WriteOverDatabaseWarning");
			Object[] opt = { Translation.getDefault().getText("OptionYes"),
					Translation.getDefault().getText("OptionCancel") };
			Object[] options = opt;
			String title = Translation.getDefault().getText("Warning");
			// Options index 1 is Cancel, and it is also the default button. Any choice other than
			// Yes, including closing the window, aborts the copy.
			int choice = JOptionPane.showOptionDialog(this, msg, title,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			if (choice != 0) {
				return; // Cancel was selected
			}
		}
		
        // If both database copies are on the same url, stop the process
        if (fromServer.equals(intoServer) && (fromPath.toLowerCase().equals(intoPath.toLowerCase()))) {
            // This check runs after the overwrite prompt and compares the source path with the
            // target path after .gdb was appended, e.g. source "x.gdb" and target "X" on the same
            // server are rejected.
            String msg = Translation.getDefault().getText("NotAllowedToCopyDatabaseToItself");
            JOptionPane.showMessageDialog(this, msg , Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
            return;        	
        }

		// Copy database
		boolean success = DataAccess.copyDatabase(
				guiFactory,
				new DatabaseInfo(fromName, fromServer, fromPath, fromUser, fromPassword),
				new DatabaseInfo(intoName, intoServer, intoPath, toUser, toPassword));
		
		// When no connection was open, PAM is started on the target only if the copy succeeded.
		// newId is still NUL_UUID unless the target matched a
		// listed entry.
		if (success && Objects.equals(oldId, Utils.NUL_UUID)) {
			// If db connection was NULL, start PAM with new connection
			dbDialog.startPam(newId, intoName, intoServer, intoPath, toUser, toPassword, true);
		}
		// On failure the dialog stays open with its fields intact, so the user can change the
		// input and try again.
		if (!success) {
			return; // Abort remaining steps
		}

		// Update combo boxes
		if (pamframe != null) {
			// Refreshes the main frame's database list so the new copy appears there.
			pamframe.updateDatabaseList();
		}
		repaint();
		if (dbDialog != null) {
			// The parent dialog is refreshed before this window is disposed, as the cancel button
			// also does.
			dbDialog.update();
		}
		// Closes the window only after a successful copy.
		dispose();
	}

	/**
	 * jbinit - Initializes and lays out the components of the dialog.
	 */
	private void jbinit(UUID dbId, String dName, String dS, String dN) {
		// Some size constants
		int xSize = 600, xSize2 = 150;
		// ySize is the height given to the setSize calls. width is the column span of each input
		// field in the grid.
		int ySize = 30;
		int width = 23;

		// Create button panel and main panel
		JPanel mainPanel = new JPanel();
		// Holds the copy and cancel buttons, placed south of the form panel.
		JPanel subPanel = new JPanel();
		mainPanel.setSize(100, 200);

		// Set main panel layout
		this.setLayout(borderLayout);
		// Form fields go in the north area, and the buttons go in the south area below them.
		this.add(mainPanel, BorderLayout.NORTH);
		this.add(subPanel, BorderLayout.SOUTH);

		// Configure panel layouts
		mainPanel.setLayout( gridBagLayout);
		subPanel.setLayout(gridBagLayout2);

		// "From" fields: 
        // From: DB Name
		fromName = dName;
        // From: Database path
		fromDatabasePathLabel = new JLabel();
		// Label text is assembled from translated words, e.g. "From" plus "databasePath", with a
		// leading space and a trailing colon.
		fromDatabasePathLabel.setText(" " + Translation.getDefault().getText("From") 
				+ " " + Translation.getDefault().getText("databasePath") + ":");
		fromDatabasePathLabel.setSize(xSize2, ySize);
		fromDatabasePathLabel.setForeground(Color.GRAY);
		fromDatabasePath = new JTextField();
		fromDatabasePath.setSize(xSize, ySize);
		fromDatabasePath.setText(dN);
		// The source path cannot be changed here. It always comes from the constructor argument.
		fromDatabasePath.setEditable(false);
		fromDatabasePathLabel.setPreferredSize(new java.awt.Dimension(60, 23));
		fromDatabasePath.setPreferredSize(new java.awt.Dimension(60, 23));
		// From: Server
		fromDatabaseServerLabel = new JLabel();
		fromDatabaseServerLabel.setText(" " + Translation.getDefault().getText("From") 
				+ " " + Translation.getDefault().getText("databaseServer") + ":");
		fromDatabaseServerLabel.setSize(xSize2, ySize);
		fromDatabaseServer = new JTextField();
		fromDatabaseServer.setEditable(false);
		fromDatabaseServer.setSize(xSize, ySize);
		fromDatabaseServer.setText(dS);
		fromDatabaseServerLabel.setPreferredSize(new java.awt.Dimension(60, 23));
		fromDatabaseServer.setPreferredSize(new java.awt.Dimension(60, 23));
		fromDatabaseServerLabel.setForeground(Color.GRAY);
		// From: Username
		fromDatabaseUserLabel = new JLabel();
		fromDatabaseUserLabel.setText(" " + Translation.getDefault().getText("with") 
				+ " " + Translation.getDefault().getText("Username") + ":");
		fromDatabaseUserLabel.setSize(xSize2, ySize);
		fromDatabaseUserLabel.setForeground(Color.GRAY);
		fromDatabaseUser = new JComboBox<String>();
		// One user list fills both the source and the target combo boxes.
		DatabaseList databaseList = DatabaseList.getDefault();
		List<String> users = databaseList.getUsers();
		int l = 0, selectedUser = 0;
		// Preselects the last "sysdba" in the list, or index 0 if it is absent.
		for (l = 0; l < users.size(); l++) {
			String user = users.get(l);
			fromDatabaseUser.addItem(user);
			if (user.equals("sysdba")) {
				selectedUser = l;
			}
		}
		// When the list is empty, the loop never runs, so l stays 0 and "sysdba" becomes the only
		// item, at index 0.
		if (l == 0) {
			fromDatabaseUser.addItem("sysdba");
		}
		fromDatabaseUser.setSize(xSize, ySize);
		fromDatabaseUser.setSelectedIndex(selectedUser);
		// Editable, so a user not in the list can be typed.
		fromDatabaseUser.setEditable(true);
		// Picking any user resets the source password to "masterkey", overwriting whatever was
		// typed.
		fromDatabaseUser.addActionListener(_ -> {
            checkOptions();
            fromDatabasePassword.setText("masterkey");
        });
		// Typing in the editor also clears the status text through checkOptions.
		fromDatabaseUser.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {}
            @Override
            public void keyReleased(KeyEvent e) {
    			checkOptions();
            }
            @Override
            public void keyTyped(KeyEvent e) {}			
		});
		// From: Password
		fromDatabasePassword = new JPasswordField();
		fromDatabasePassword.setSize(xSize, ySize);
		// Default password, used until the user types another one.
		fromDatabasePassword.setText("masterkey");
		fromDatabasePasswordLabel = new JLabel();
		fromDatabasePasswordLabel.setText(" " + Translation.getDefault().getText("AndPassword") 
				+ ":");
		fromDatabasePasswordLabel.setSize(xSize2, ySize);
		fromDatabasePasswordLabel.setPreferredSize(new java.awt.Dimension(60, 23));
		fromDatabasePassword.setPreferredSize(new java.awt.Dimension(60, 23));
		fromDatabasePasswordLabel.setForeground(Color.GRAY);
		
		// Info labels
        // TO: DB Path
		databasePathLabel = new JLabel();
		databasePathLabel.setText(" " + Translation.getDefault().getText("To") + " " 
				+ Translation.getDefault().getText("databasePath") + ":");
		databasePathLabel.setSize(xSize2, ySize); 
		databasePath = new JTextField();
		databasePath.setSize(xSize, ySize);
		// Enter or any key release in the target path re-runs checkOptions.
		databasePath.addActionListener(_ -> checkOptions());
		databasePath.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {}
            @Override
            public void keyReleased(KeyEvent e) {
    			checkOptions();
            }
            @Override
            public void keyTyped(KeyEvent e) {}			
		});      
		// TO: Database Server
		databaseServerLabel = new JLabel();
		databaseServerLabel.setText(" " + Translation.getDefault().getText("To") 
				+ " " + Translation.getDefault().getText("databaseServer") + ":");
		databaseServerLabel.setSize(xSize2, ySize); 
		databaseServer = new JComboBox<String>();
		// setSelectedIndex(0) below needs at least one server in the list. An empty combo box
		// makes Swing throw IllegalArgumentException.
		List<String> servers = databaseList.getServers();
		for (String server: servers) {
			databaseServer.addItem(server);
		}
		databaseServer.setEditable(true);
		databaseServer.setSize(xSize, ySize);
		databaseServer.setSelectedIndex(0);
		// Choosing or typing a server toggles the chooser button through checkOptions.
		databaseServer.addActionListener(_ -> checkOptions());
		databaseServer.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {}
            @Override
            public void keyReleased(KeyEvent e) {
    			checkOptions();
            }
            @Override
            public void keyTyped(KeyEvent e) {}			
		});        
		// To: Username
		databaseUserLabel = new JLabel();
		databaseUserLabel.setText(" " + Translation.getDefault().getText("with") + " " 
			+ Translation.getDefault().getText("Username") + ":");
		databaseUserLabel.setSize(xSize2, ySize);
		databaseUser = new JComboBox<String>();
		// The counters from the source list are reused, so the same preselection and empty-list
		// fallback apply to the target user.
		selectedUser = 0;
		for (l = 0; l < users.size(); l++) {
			String user = users.get(l);
			databaseUser.addItem(user);
			if (user.equals("sysdba")) {
				selectedUser = l;
			}
		}
		if (l == 0) {
			databaseUser.addItem("sysdba");
		}
		databaseUser.setSize(xSize, ySize);
		databaseUser.setSelectedIndex(selectedUser);
		databaseUser.setEditable(true);
		// As on the source side, choosing a target user resets the target password to "masterkey".
		databaseUser.addActionListener(_ -> {
            checkOptions();
            databasePassword.setText("masterkey");
        });
		databaseUser.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {}
            @Override
            public void keyReleased(KeyEvent e) {
    			checkOptions();
            }
            @Override
            public void keyTyped(KeyEvent e) {}			
		});
		// To: Password
		databasePassword = new JPasswordField();
		databasePassword.setSize(xSize, ySize);
		databasePassword.setText("masterkey");
		databasePasswordLabel = new JLabel();
		databasePasswordLabel.setText(" " + Translation.getDefault().getText("AndPassword") + ":");
		databasePasswordLabel.setSize(xSize2, ySize);
		databasePasswordLabel.setPreferredSize(new java.awt.Dimension(60, 23));
		databasePassword.setPreferredSize(new java.awt.Dimension(60, 23));
		
		// Button used for selecting path of database
		databaseChoose = new JButton();
		databaseChoose.setSize(0, 0);
		databaseChoose.setText("...");
		// After a file is picked, checkOptions clears the status text and re-checks the server
		// choice.
		databaseChoose.addActionListener(_ -> {
            chooseDatabase();
            checkOptions();
        });
		
		// Button used for copying the database to the specified location
		databaseCopy = new JButton();
		databaseCopy.setSize(400, 10);
		databaseCopy.setText(Translation.getDefault().getText("DatabaseCopy"));
		// The wait cursor covers the copy, which runs directly inside this handler. The default
		// cursor returns after copyDatabase returns, including its early returns.
		databaseCopy.addActionListener(_ -> {
            this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            copyDatabase ();
            this.getContentPane().setCursor(Cursor.getDefaultCursor());
        });

		// Info text
		status = new JTextArea();
		status.setSize(600, 30);
		status.setText("");
		// A light gray background. The red foreground makes messages stand out.
		status.setBackground(new Color(238,238,238));
		status.setForeground(Color.RED);
		status.setRows(2);
		status.setEditable(false);
		
		// Exit button
		exit = new JButton(Translation.getDefault().getText("OptionCancel"));
		exit.setSize(60, 10);
		exit.addActionListener(_ -> {
            if (dbDialog != null) {
                dbDialog.update();
            }
            dispose();
        });

		GridBagConstraints gbc;

		// Add components
		gbc = makegbc(0, 0, 1, 2);
		// Labels get no horizontal weight. Only the two server fields, with weightx 0.1, take
		// extra width.
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(fromDatabaseServerLabel, gbc);
		mainPanel.add(fromDatabaseServerLabel);
		// The source server field starts at row 1, while its label starts at row 0, both two rows
		// high.
		gbc = makegbc(1, 1, width, 2);
		gbc.weightx = 0.1;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(fromDatabaseServer, gbc);
		mainPanel.add(fromDatabaseServer);
		// Each following label and field pair moves down by 2 rows: labels in column 0, fields in
		// column 1 spanning width columns.
		gbc = makegbc(0, 4, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(fromDatabasePathLabel, gbc);
		mainPanel.add(fromDatabasePathLabel);
		gbc = makegbc(1, 4, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(fromDatabasePath, gbc);
		mainPanel.add(fromDatabasePath);
		gbc = makegbc(0, 6, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(fromDatabaseUserLabel, gbc);
		mainPanel.add(fromDatabaseUserLabel);
		gbc = makegbc(1, 6, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(fromDatabaseUser, gbc);
		mainPanel.add(fromDatabaseUser);
		gbc = makegbc(0, 8, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(fromDatabasePasswordLabel, gbc);
		mainPanel.add(fromDatabasePasswordLabel);
		gbc = makegbc(1, 8, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(fromDatabasePassword, gbc);
		mainPanel.add(fromDatabasePassword);
		gbc = makegbc(0, 10, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(databaseServerLabel, gbc);
		mainPanel.add(databaseServerLabel);
		gbc = makegbc(1, 10, width, 2);
		gbc.weightx = 0.1;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(databaseServer, gbc);
		mainPanel.add(databaseServer);
		gbc = makegbc(0, 12, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(databasePathLabel, gbc);
		mainPanel.add(databasePathLabel);
		gbc = makegbc(1, 12, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(databasePath, gbc);
		mainPanel.add(databasePath);
		// The chooser button sits in column 25, on the same row as the target path field.
		gbc = makegbc(25, 12, 1, 1);
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gridBagLayout.setConstraints(databaseChoose, gbc);
		mainPanel.add(databaseChoose);
		gbc = makegbc(0, 14, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(databaseUserLabel, gbc);
		mainPanel.add(databaseUserLabel);
		gbc = makegbc(1, 14, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(databaseUser, gbc);
		mainPanel.add(databaseUser);
		gbc = makegbc(0, 16, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databasePasswordLabel, gbc);
		mainPanel.add(databasePasswordLabel);
		gbc = makegbc(1, 16, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;	
		gridBagLayout.setConstraints(databasePassword, gbc);
		mainPanel.add(databasePassword);	
		// The status area starts at row 18 in column 3 and spans width-4 columns.
		gbc = makegbc(3, 18, width-4, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(status, gbc);
		mainPanel.add(status);
		// The copy button spans width-3 columns, and the cancel button sits in column 25 of the
		// button panel's own layout.
		gbc = makegbc(1, 22, width-3, 1);
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gridBagLayout2.setConstraints(databaseCopy, gbc);
		subPanel.add(databaseCopy);
		gbc = makegbc(25, 22, 1, 1);
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gridBagLayout2.setConstraints(exit, gbc);
		subPanel.add(exit);

		// Update options
		checkOptions();
	}

}
