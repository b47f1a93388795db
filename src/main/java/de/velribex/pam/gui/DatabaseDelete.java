/*
 * Lets the user drop a database's entry from the shared DatabaseList and, for local databases,
 * also delete the database itself. The constructor does most of the work: it probes the server and
 * the database, then asks through option dialogs whether to remove only the entry or delete the
 * database too. Only the delete-on-localhost path builds a credential form with jbinit and sets
 * shouldShow. From that form, the button or the Enter key runs deleteDatabase, which asks for
 * confirmation, deletes the database and then calls commitChanges to remove the list entry and
 * refresh the owning dialog and frame.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * to delete the entries of a database in DatabaseList and delete the database
 */
public class DatabaseDelete extends DatabaseWindow {
	private static final long serialVersionUID = 4718L;

	/**
	 * Owning dialog; update() is called on it on most closing paths so its list matches
	 * DatabaseList.
	 */
	private DatabaseDialog databaseDialog;
	private JTextField databaseName;
	private JLabel databaseNameLabel;
	private JTextField databasePath;
	private JLabel databasePathLabel;
	private JTextField databaseServer;
	private JLabel databaseServerLabel;
	private JComboBox<String> databaseUser;
	private JLabel databaseUserLabel;
	private JPasswordField databasePassword;
	private JLabel databasePasswordLabel;

	/**
	 * Key of the entry in DatabaseList that commitChanges removes.
	 */
	private UUID databaseId;

	/**
	 * Values passed to the constructor; they fill the read-only form fields and are the targets of
	 * the DataAccess calls.
	 */
	private String DatabaseName;
	private String DatabaseServer;
	private String DatabasePath;

	private JButton databaseDelete;
	private JButton exit;
	/**
	 * Set only once the credential form has been built.
	 */
	private boolean shouldShow = false;

	/**
	 * Constructor
	 * @param frame - the owning frame.
	 * @param databaseDialog - To update data in the outside window.
	 * @param dbId - identifying the database to delete.
	 * @param dbName - database name to display.
	 * @param dbServer - database server to display.
	 * @param dbPath - file path to the database.
	 */
	DatabaseDelete(PAMFrame frame, DatabaseDialog databaseDialog, UUID dbId, String dbName, String dbServer, String dbPath) {
		super(frame);
		DatabaseName = dbName;
		DatabaseServer = dbServer;
		DatabasePath = dbPath;
		databaseId = dbId;
		this.databaseDialog = databaseDialog;
		setLocationRelativeTo(databaseDialog);

		// Find out if server is reachable.
		boolean serverReachable = DataAccess.isServerReachable(DatabaseServer);

		Translation translation = Translation.getDefault();
		// The existence check uses blank credentials, and the short-circuit means it only runs
		// once the server answered.
		if (!serverReachable || !DataAccess.databaseExists(DatabaseServer, DatabasePath, "", "")) {
			// set message for JOptionPane
			String msg;
			// differ between "Server cannot be reached" and "Database does not exist"
			if (!serverReachable) {
				msg = translation.generateText("RemoveProbablyDeadLink", DatabaseName);
			} else {
				// the server seems to be reachable, but the database cannot be found
				msg = translation.generateText("RemoveDeadLink", DatabaseName);
			}
			Object[] opt = { translation.getText("OkButton"), translation.getText("OptionCancel") };
			Object[] options = opt;
			// The result is the index of the chosen label: OK is index 0, which equals YES_OPTION,
			// and Cancel at index 1 is preselected.
			int choice = JOptionPane.showOptionDialog(this, msg, translation.getText("DatabaseDelete"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			// A dead link is only dropped from the list; no database deletion is tried.
			if(choice == JOptionPane.YES_OPTION){
				commitChanges();
				databaseDialog.update();
				dispose();
			}
			else{
				databaseDialog.update();
				dispose();
			}
		}
		else {
			// With no path there is nothing on disk to delete, so the window closes without
			// asking.
			if (DatabasePath.equals("")) {
				databaseDialog.update();
				dispose();
				return;
			}
			// A path equal to DataAccess.databaseurl goes to the else branch, which refuses the
			// deletion.
			if (!DatabasePath.equals(DataAccess.databaseurl)) {
				// set message for JOptionPane
				String msg = translation.generateText("RemoveOrDelete", DatabaseName);
				Object[] opt = { translation.getText("RemoveOnly"), translation.getText("DatabaseDelete"),
						translation.getText("OptionCancel") };
				Object[] options = opt;
				// Returns 0 for remove only, 1 for delete, 2 for cancel, or -1 when closed; delete
				// is preselected.
				int choice = JOptionPane.showOptionDialog(this, msg, "", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				// CLOSED_OPTION is -1, so it must be tested first; the short-circuit stops
				// options[-1] from being read.
				if (choice == JOptionPane.CLOSED_OPTION || options[choice].equals(translation.getText("OptionCancel"))) {
					return;
				}
				// Index 0 is RemoveOnly: the entry goes away and the database itself stays.
				if (choice == JOptionPane.YES_OPTION) {
					commitChanges();
					databaseDialog.update();
					// close window
					dispose();
				} else if (choice == JOptionPane.CANCEL_OPTION) {
					databaseDialog.update();
					// close window
					dispose();
				} else {
					// databases on other servers than localhost cannot be deleted
					if (!DatabaseServer.equals("localhost")) {
						msg = Translation.getDefault().getText("NoDeleteOfNetworkDatabases");
						JOptionPane.showMessageDialog(null, msg, Translation.getDefault().getText("Error"),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Index 1 builds the credential form instead of deleting at once; the actual
					// deletion happens later in deleteDatabase.
					setSize(480, 180);
					setTitle(Translation.getDefault().getText("DatabaseDelete"));
					jbinit();
					// Centred again because setSize changed the window's dimensions.
					setLocationRelativeTo(databaseDialog);
					shouldShow = true;
				}
			} else {
				// the currently connected database cannot be deleted
				JOptionPane.showMessageDialog(this, Translation.getDefault().getText("DatabaseDeleteError1"),
						Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	/**
	 * False on every path where the constructor already closed or refused, so there is no form to
	 * display.
	 */
	boolean shouldShow() {
		return shouldShow;
	}

	/*
	 * Commit the changes to the data structure. We do not want to close the
	 * window. It will be updated after the change is committed.
	 */
	private void commitChanges() {
		// Removes the list entry by id; this never touches the database itself.
		DatabaseList.getDefault().deleteEntry(databaseId);
		databaseDialog.update();
		// pamframe can be null, so both frame refreshes are guarded.
		if (pamframe != null) {
			pamframe.updateDatabaseList();
		}
		repaint();
		if (pamframe != null) {
			pamframe.updateMaterialList();
		}
	}

	/**
	 * Confirms the deletion, warns again if the server is unreachable, deletes the database with
	 * the typed credentials and only then removes the entry; declining either prompt closes the
	 * window and changes nothing. The credential fields it reads exist because it is only wired to
	 * controls built in jbinit.
	 */
	private void deleteDatabase() {
		// ask whether to delete database when it is chosen to delete
		String msg = Translation.getDefault().getText("WarningOnDelete");
		Object[] warningOptions = { Translation.getDefault().getText("OptionYes"),
				Translation.getDefault().getText("OptionCancel") };
		String title = Translation.getDefault().getText("Warning");
		int choice = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, warningOptions, warningOptions[1]);
		// check if yes button was pressed
		if (choice != JOptionPane.YES_OPTION) {
			databaseDialog.update();
			dispose();
			return;
		} else {
			// check if server is reachable
			if (!DataAccess.isServerReachable(DatabaseServer)) {
				// An unreachable server does not stop the deletion; the user may still go on with
				// Yes.
				msg = Translation.getDefault().getText("ServerNotReachableException");
				Object[] opt = { Translation.getDefault().getText("OptionYes"),
						Translation.getDefault().getText("OptionCancel") };
				title = Translation.getDefault().getText("Warning");
				choice = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, opt, opt[1]);
				if (choice != JOptionPane.YES_OPTION) {
					databaseDialog.update();
					dispose();
					databaseDialog.update();
					return;
				}
			}

			// a named database is deleted before its entry is removed
			if (!DatabaseName.equals("")) {
				// The password is read as a char array and turned into a String for
				// DataAccess.deleteDatabase.
				char[] getPasswdCharArr = databasePassword.getPassword();
				String Passwd = new String(getPasswdCharArr);
				// The user comes from the editable combo box and is trimmed before it is sent.
				boolean success = DataAccess.deleteDatabase(DatabaseServer, DatabasePath,
						databaseUser.getSelectedItem().toString().trim(), Passwd);
				if (!success) {
					// On failure the entry stays in the list because commitChanges is skipped.
					return;
				}
			}
			// With an empty name no server call is made and only the entry is removed.
			commitChanges();
			dispose();
			databaseDialog.update();
		}
	}

	/**
	 * Builds the form showing the database and asking for the credentials.
	 */
	private void jbinit() {
		int xSize = 600;
		int xSize2 = 150;
		int ySize = 30;
		int width = 23;

		JPanel mainPanel = new JPanel();
		JPanel subPanel = new JPanel();

		mainPanel.setSize(100, 200);

		setLayout(borderLayout);
		add(mainPanel, BorderLayout.NORTH);
		add(subPanel, BorderLayout.SOUTH);

		mainPanel.setLayout(gridBagLayout);
		subPanel.setLayout(gridBagLayout2);

		databaseNameLabel = new JLabel();
		databaseNameLabel.setText(" " + Translation.getDefault().getText("databaseName") + ":");
		databaseNameLabel.setSize(xSize2, ySize);

		databaseName = new JTextField();
		databaseName.setSize(xSize, ySize);
		databaseName.setEditable(false);
		databaseName.setText(DatabaseName);

		databasePathLabel = new JLabel();
		databasePathLabel.setText(" " + Translation.getDefault().getText("databasePath") + ":");
		databasePathLabel.setSize(xSize2, ySize);

		databasePath = new JTextField();
		databasePath.setSize(xSize, ySize);
		databasePath.setEditable(false);
		databasePath.setText(DatabasePath);

		databaseServerLabel = new JLabel();
		databaseServerLabel.setText(" " + Translation.getDefault().getText("databaseServer") + ":");
		databaseServerLabel.setSize(xSize2, ySize);

		databaseServer = new JTextField();
		databaseServer.setEditable(false);
		databaseServer.setSize(xSize, ySize);
		databaseServer.setText(DatabaseServer);

		databaseUserLabel = new JLabel();
		databaseUserLabel.setText(" " + Translation.getDefault().getText("Username") + ":");
		databaseUserLabel.setSize(xSize2, ySize);

		// Index 0 is the fallback when no "sysdba" is among the users.
		int selected = 0;
		databaseUser = new JComboBox<>();
		List<String> users = DatabaseList.getDefault().getUsers();
		int i;
		// When a user name appears twice, the last "sysdba" match sets the selection.
		for (i = 0; i < users.size(); i++) {
			String user = users.get(i);
			databaseUser.addItem(user);
			if (user.equals("sysdba")) {
				selected = i;
			}
		}
		// i is still 0 only when the user list was empty; "sysdba" becomes the only item, so index
		// 0 stays valid.
		if (i == 0) {
			databaseUser.addItem("sysdba");
		}
		databaseUser.setSize(xSize, ySize);
		databaseUser.setSelectedIndex(selected);
		// Editable so that a user missing from the list can be typed in.
		databaseUser.setEditable(true);
		// Keystrokes in an editable combo box reach its editor component, so Enter is caught
		// there.
		databaseUser.getEditor().getEditorComponent().addKeyListener(new MyKeyListener());

		databasePasswordLabel = new JLabel();
		databasePasswordLabel.setText(" " + Translation.getDefault().getText("Password") + ":");
		databasePasswordLabel.setSize(xSize2, ySize);

		databasePassword = new JPasswordField();
		databasePassword.setSize(xSize, ySize);
		databasePassword.setText("");
		databasePassword.addKeyListener(new MyKeyListener());

		databaseDelete = new JButton();
		databaseDelete.setSize(400, 10);
		databaseDelete.setText(Translation.getDefault().getText("DatabaseDelete"));
		// Unlike the Enter key, the button closes the window after deleteDatabase whatever its
		// outcome.
		databaseDelete.addActionListener(event -> {
			deleteDatabase();
			databaseDialog.update();
			dispose();
		});

		exit = new JButton(Translation.getDefault().getText("OptionCancel"));
		exit.setSize(60, 10);
		exit.addActionListener(event -> {
			databaseDialog.update();
			dispose();
		});

		GridBagConstraints gbc;

		gbc = makegbc(0, 0, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databaseNameLabel, gbc);
		mainPanel.add(databaseNameLabel);

		// This nonzero weightx lets the field column take extra width as the window grows.
		gbc = makegbc(1, 0, width, 2);
		gbc.weightx = 0.1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databaseName, gbc);
		mainPanel.add(databaseName);

		gbc = makegbc(0, 2, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databaseServerLabel, gbc);
		mainPanel.add(databaseServerLabel);

		gbc = makegbc(1, 2, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databaseServer, gbc);
		mainPanel.add(databaseServer);

		gbc = makegbc(0, 4, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databasePathLabel, gbc);
		mainPanel.add(databasePathLabel);

		gbc = makegbc(1, 4, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databasePath, gbc);
		mainPanel.add(databasePath);

		// The user and password rows carry vertical weight, so extra height goes there.
		gbc = makegbc(0, 6, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databaseUserLabel, gbc);
		mainPanel.add(databaseUserLabel);

		gbc = makegbc(1, 6, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databaseUser, gbc);
		mainPanel.add(databaseUser);

		gbc = makegbc(0, 8, 1, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databasePasswordLabel, gbc);
		mainPanel.add(databasePasswordLabel);

		gbc = makegbc(1, 8, width, 2);
		gbc.weightx = 0.0;
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.BOTH;
		gridBagLayout.setConstraints(databasePassword, gbc);
		mainPanel.add(databasePassword);

		// The buttons sit in subPanel, so their constraints go to gridBagLayout2, the layout that
		// panel uses.
		gbc = makegbc(1, 12, 4, 1);
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gridBagLayout2.setConstraints(databaseDelete, gbc);
		subPanel.add(databaseDelete);

		gbc = makegbc(25, 12, 1, 1);
		gbc.weighty = 0.1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gridBagLayout2.setConstraints(exit, gbc);
		subPanel.add(exit);
	}

	/**
	 * Attached to both the user editor and the password field; Enter there starts deleteDatabase
	 * without closing the window, so after a failed deletion the form stays open for another try.
	 */
	private class MyKeyListener implements KeyListener {
		@Override
		public void keyPressed(KeyEvent e) {
			// nothing to do
		}

		@Override
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				deleteDatabase();
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {
			// nothing to do
		}
	}
}
