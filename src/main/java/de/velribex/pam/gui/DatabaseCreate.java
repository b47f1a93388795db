/*
 * A Swing window for creating a new database: the user enters a server, path, user and password,
 * and checkOptions re-checks the form after each edit to enable or disable the browse and create
 * buttons. On create, the path gets a ".gdb" suffix, and a relative localhost path is resolved
 * against the configured database directory. The server is then probed for reachability, and a
 * listed entry with the same server and path asks for confirmation before it is overwritten. After
 * DataAccess.createDatabase succeeds, the entry is added to or updated in the shared DatabaseList.
 * Then either the main frame refreshes its list or the dialog starts the program with the new
 * database.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Config;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Class for the frame to create a new database */
public class DatabaseCreate extends DatabaseWindow {

  private JTextField databasePath;
  private JLabel databasePathLabel;

  private JComboBox<String> databaseServer;
  private JLabel databaseServerLabel;

  private JComboBox<String> databaseUser;
  private JLabel databaseUserLabel;

  private JPasswordField databasePassword;
  private JLabel databasePasswordLabel;
  private JTextArea status;

  private JButton databaseChoose;
  private JButton databaseCreate;
  private JButton exit;

  /**
   * May be null; update() is only called on it after a null check.
   */
  private final DatabaseDialog dbDialog;

  /**
   * jbinit builds all components and ends with checkOptions, so the buttons are in a consistent
   * state before the window is positioned next to dbDialog and shown.
   */
  DatabaseCreate(PAMFrame frame, DatabaseDialog dbDialog) {
    super(frame);
    this.dbDialog = dbDialog;
    this.setSize(500, 240);
    this.setLocation(200, 200);
    this.setTitle(Translation.getDefault().getText("DatabaseCreate"));
    jbinit();
    this.setLocationRelativeTo(dbDialog);
    this.setVisible(true);
    this.setResizable(false);
  }

  /**
   * Opens a save dialog in the configured database directory, with the file chooser switched to
   * database-creation mode for the call and switched back afterwards.
   */
  private void chooseDatabase() {
    File lastPath = Config.DATABASEPATH.toFile();
    Config.configureFileChooserToCreateDatabase();

    // Keeps the text from the last backslash on, backslash included; for example "C:\db\test.gdb"
    // gives "\test.gdb", and text without a backslash is kept whole.
    String name =
        databasePath
            .getText()
            .substring(
                databasePath.getText().lastIndexOf("\\") == -1
                    ? 0
                    : databasePath.getText().lastIndexOf("\\"),
                databasePath.getText().length());

    SystemFileChooser chooser = new SystemFileChooser(lastPath);
    chooser.setSelectedFile(new File(name));
    chooser.setFileFilter(Utils.getDatabaseFilter());

    // 0: the user approved the selection
    if (chooser.showSaveDialog(this) == 0) {
      // The chosen absolute path replaces the field text; if the dialog is cancelled the text
      // stays unchanged.
      String database = chooser.getSelectedFile().getAbsolutePath();
      databasePath.setText(database);
    }

    Config.configureFileChooserToStandard();
  }

  /**
   * Recomputes which buttons are enabled from the current field values. It is called after
   * initialisation, after browsing, and from the key and action listeners of the path, server and
   * user inputs.
   */
  private void checkOptions() {
    status.setText("");

    String server = databaseServer.getSelectedItem().toString().trim();
    String databasepath = databasePath.getText().trim();

    // The file chooser browses the local file system, so browsing is only offered for localhost.
    if (server.equals("localhost")) {
      databaseChoose.setEnabled(true);
    } else {
      databaseChoose.setEnabled(false);
    }

    // Creating needs a non-blank server, path and user; an empty password is allowed.
    if (server.equals("")
        || databasepath.equals("")
        || databaseUser.getSelectedItem().toString().trim().equals("")
        || databaseServer.getSelectedItem().toString().trim().equals("")) {
      databaseCreate.setEnabled(false);
    } else {
      databaseCreate.setEnabled(true);
      // Only local databases are checked for existence. The path is normalised the same way
      // createDatabase does it: "test" becomes "test.gdb" and is then resolved against the
      // database directory.
      if (server.equals("localhost")
          && DataAccess.databaseExists(
              server,
              modifyPathToStandart(
                  databasepath.endsWith(".gdb") ? databasepath : databasepath + ".gdb"),
              databaseUser.getSelectedItem().toString().trim(),
              new String(databasePassword.getPassword()))) {
        // The leading newline puts the message on the second of the status area's two rows.
        status.setText("\n" + Translation.getDefault().getText("DatabaseAlreadyExists"));
        databaseCreate.setEnabled(false);
      }
    }
  }

  private void createDatabase() {
    String user = databaseUser.getSelectedItem().toString().trim();
    char[] getPasswdCharArr = databasePassword.getPassword();
    // The password is trimmed before it is used for creation and stored in the list entry.
    String password = new String(getPasswdCharArr).trim();
    String path = databasePath.getText();
    int length = path.length();
    // A path of three characters or fewer cannot end in ".gdb", so it always gets the suffix:
    // "abc" becomes "abc.gdb", while "x.gdb" stays as it is. The comparison is case-sensitive.
    if (length <= 3 || !(path.substring(length - 4, length).equals(".gdb"))) {
      path = path + ".gdb";
    }

    String server = databaseServer.getSelectedItem().toString().trim();

    // Only localhost paths are resolved; a path for any other server is passed on as typed, plus
    // the suffix.
    if (server.equals("localhost")) {
      path = modifyPathToStandart(path);
    }

    // "Cancel" is the default button of this prompt.
    if (!DataAccess.isServerReachable(server)) {
      String msg = Translation.getDefault().getText("ServerNotReachableException");
      Object[] opt = {
        Translation.getDefault().getText("OptionYes"),
        Translation.getDefault().getText("OptionCancel")
      };
      Object[] options = opt;
      String title = Translation.getDefault().getText("Warning");
      int choice =
          JOptionPane.showOptionDialog(
              this,
              msg,
              title,
              JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE,
              null,
              options,
              options[1]);
      // Cancel (index 1) or closing the prompt closes this window, while yes continues with an
      // unreachable server.
      if (choice != JOptionPane.YES_OPTION) {
        if (dbDialog != null) dbDialog.update();
        this.dispose();
        return;
      }
    }

    // Check if a database with the same server and path is already listed
    DatabaseList databaseList = DatabaseList.getDefault();
    // The first entry with the same server and a case-insensitively equal path supplies its id, so
    // that entry is updated instead of being listed twice. NUL_UUID marks that no match was found.
    List<Map.Entry<UUID, DatabaseList.DatabaseEntry>> databases = databaseList.getEntries();
    boolean warning = false;
    UUID newId = Utils.NUL_UUID;
    for (Map.Entry<UUID, DatabaseList.DatabaseEntry> db : databases) {
      if (server.equals(db.getValue().server()) && db.getValue().url().equalsIgnoreCase(path)) {
        newId = db.getKey();
        warning = true;
        break;
      }
    }
    // User confirmation to overwrite the existing database
    if (warning) {
      String msg = Translation.getDefault().getText("WriteOverDatabaseWarning");
      Object[] opt = {
        Translation.getDefault().getText("OptionYes"),
        Translation.getDefault().getText("OptionCancel")
      };
      Object[] options = opt;
      String title = Translation.getDefault().getText("Warning");
      int choice =
          JOptionPane.showOptionDialog(
              this,
              msg,
              title,
              JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE,
              null,
              options,
              options[1]);
      // Cancelling or closing the overwrite prompt returns but keeps this window open, so the
      // user can change the path.
      if (choice != JOptionPane.YES_OPTION) {
        return;
      }
    }

    String databaseName = DatabaseList.getDatabaseNameFromPath(path);
    // If creation fails the method returns, the list is left unchanged and the window stays open.
    boolean success = DataAccess.createDatabase(databaseName, server, path, user, password);
    if (!success) {
      return;
    }
    // The list entry stores the password used for creation.
    DatabaseList.DatabaseEntry entry =
        new DatabaseList.DatabaseEntry(
            databaseName, server, path, user, true, Optional.of(password));
    // No match was found, so a new entry is added and its generated id is used to start the
    // program below.
    if (Objects.equals(newId, Utils.NUL_UUID)) {
      newId = databaseList.addEntry(entry);
    } else {
      databaseList.updateEntry(newId, entry);
    }

    // pamframe is inherited. When it is set, only its database list is refreshed; otherwise the
    // new database is opened through dbDialog.
    if (pamframe != null) {
      pamframe.updateDatabaseList();
    } else {
      dbDialog.startPam(newId, databaseName, server, path, user, password, true);
    }
    this.repaint();
    if (dbDialog != null) dbDialog.update();
    this.dispose();
  }

  /**
   * Creates the form controls and their listeners, then lays them out with inherited GridBag
   * layouts: the labels and inputs go into the north panel, and the create and cancel buttons go
   * into the south panel.
   */
  private void jbinit() {
    int xSize = 600;
    int xSize2 = 150;
    int ySize = 30;
    int width = 23;

    JPanel mainPanel = new JPanel();
    JPanel subPanel = new JPanel();
    mainPanel.setSize(100, 200);
    this.setLayout(borderLayout);
    this.add(mainPanel, BorderLayout.NORTH);
    this.add(subPanel, BorderLayout.SOUTH);
    mainPanel.setLayout(gridBagLayout);
    subPanel.setLayout(gridBagLayout2);
    GridBagConstraints gbc;

    databasePathLabel = new JLabel();
    databasePathLabel.setText(" " + Translation.getDefault().getText("databasePath") + ":");
    databasePathLabel.setSize(xSize2, ySize);
    databasePath = new JTextField();
    databasePath.setSize(xSize, ySize);
    // Enter in the path field fires the action listener, and the key listener re-validates after
    // every released key.
    databasePath.addActionListener(event -> checkOptions());
    databasePath.addKeyListener(
        new KeyListener() {
          @Override
          public void keyPressed(KeyEvent e) {}

          @Override
          public void keyReleased(KeyEvent e) {
            checkOptions();
          }

          @Override
          public void keyTyped(KeyEvent e) {}
        });

    databaseServerLabel = new JLabel();
    databaseServerLabel.setText(" " + Translation.getDefault().getText("databaseServer") + ":");
    databaseServerLabel.setSize(xSize2, ySize);
    databaseServer = new JComboBox<>();
    DatabaseList databaseList = DatabaseList.getDefault();
    List<String> servers = databaseList.getServers();
    for (String server : servers) {
      databaseServer.addItem(server);
    }
    databaseServer.setEditable(true);
    databaseServer.setSize(xSize, ySize);
    // Index 0 must exist, so getServers has to return at least one server, or this call throws.
    databaseServer.setSelectedIndex(0);
    databaseServer.addActionListener(event -> checkOptions());
    // Typing into an editable combo box fires no action until the edit is committed, so a key
    // listener on its editor re-validates on each key.
    databaseServer.getEditor().getEditorComponent().addKeyListener(
        new MyKeyListener());

    databaseUserLabel = new JLabel();
    databaseUserLabel.setText(" " + Translation.getDefault().getText("Username") + ":");
    databaseUserLabel.setSize(xSize2, ySize);
    databaseUser = new JComboBox<>();
    List<String> users = databaseList.getUsers();
    int selectedUser = 0;
    int i;
    // The loop leaves i equal to the number of users; selectedUser becomes the index of the last
    // "sysdba" in the list, or 0 if there is none.
    for (i = 0; i < users.size(); i++) {
      String user = users.get(i);
      databaseUser.addItem(user);
      if (user.equals("sysdba")) selectedUser = i;
    }
    // With no known users, "sysdba" is added so that selecting index 0 below is valid.
    if (i == 0) databaseUser.addItem("sysdba");
    databaseUser.setSize(xSize, ySize);
    databaseUser.setSelectedIndex(selectedUser);
    databaseUser.setEditable(true);
    // Choosing a user validates with the current password first and then resets the password field
    // to its default.
    databaseUser.addActionListener(
        event -> {
          checkOptions();
          databasePassword.setText("masterkey");
        });
    databaseUser.getEditor().getEditorComponent().addKeyListener(
        new MyKeyListener());

    databasePassword = new JPasswordField();
    databasePassword.setSize(xSize, ySize);
    databasePassword.setText("masterkey");
    databasePasswordLabel = new JLabel();
    databasePasswordLabel.setText(" " + Translation.getDefault().getText("Password") + ":");
    databasePasswordLabel.setSize(xSize2, ySize);

    databaseChoose = new JButton();
    databaseChoose.setSize(0, 0);
    databaseChoose.setText("...");
    databaseChoose.addActionListener(
        event -> {
          chooseDatabase();
          checkOptions();
        });

    databaseCreate = new JButton();
    databaseCreate.setSize(400, 10);
    databaseCreate.setText(Translation.getDefault().getText("DatabaseCreate"));
    databaseCreate.addActionListener(event -> createDatabase());

    status = new JTextArea();
    status.setSize(xSize, ySize);
    status.setText("");
    status.setBackground(new Color(238, 238, 238));
    status.setForeground(Color.RED);
    status.setRows(2);
    status.setEditable(false);

    // Cancel refreshes the parent dialog, if there is one, before closing.
    exit = new JButton(Translation.getDefault().getText("OptionCancel"));
    exit.setSize(60, 10);
    exit.addActionListener(
        event -> {
          if (dbDialog != null) dbDialog.update();
          this.dispose();
        });

    // Labels sit in column 0 and inputs span columns 1 to 23, one form row every two grid rows
    // starting at row 0. The browse button goes in column 25 on the path row.
    gbc = makegbc(0, 0, 1, 2);
    gbc.weightx = 0.0;
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.BOTH;
    gridBagLayout.setConstraints(databaseServerLabel, gbc);
    mainPanel.add(databaseServerLabel);

    gbc = makegbc(1, 1, width, 2);
    gbc.weightx = 0.1;
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.BOTH;
    gridBagLayout.setConstraints(databaseServer, gbc);
    mainPanel.add(databaseServer);

    gbc = makegbc(0, 4, 1, 2);
    gbc.weightx = 0.0;
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.BOTH;
    gridBagLayout.setConstraints(databasePathLabel, gbc);
    mainPanel.add(databasePathLabel);

    gbc = makegbc(1, 4, width, 2);
    gbc.weightx = 0.0;
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.BOTH;
    gridBagLayout.setConstraints(databasePath, gbc);
    mainPanel.add(databasePath);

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

    // The status area starts at column 3 and spans 24 columns below the password row.
    gbc = makegbc(3, 10, width + 1, 2);
    gbc.weightx = 0.0;
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.BOTH;
    gridBagLayout.setConstraints(status, gbc);
    mainPanel.add(status);

    gbc = makegbc(25, 4, 1, 1);
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.VERTICAL;
    gridBagLayout.setConstraints(databaseChoose, gbc);
    mainPanel.add(databaseChoose);

    // constraints for subpanel
    gbc = makegbc(1, 12, 4, 1);
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBagLayout2.setConstraints(databaseCreate, gbc);
    subPanel.add(databaseCreate);

    gbc = makegbc(25, 12, 1, 1);
    gbc.weighty = 0.1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBagLayout2.setConstraints(exit, gbc);
    subPanel.add(exit);
    // Sets the initial button states from the default values, including the existence check for a
    // localhost path.
    checkOptions();
  }

  /**
   * Absolute paths are returned as they are. A relative path such as "test.gdb" becomes the
   * configured database directory joined with "test.gdb".
   */
  private static String modifyPathToStandart(String path) {
    if (Path.of(path).isAbsolute()) return path;
    // If it is a relative path, resolve it against the database path
    return Config.getDatabasePath().resolve(path).toString();
  }

  /**
   * Key listener for the editors of the server and user combo boxes.
   */
  private class MyKeyListener implements KeyListener {
    @Override
    public void keyPressed(KeyEvent e) {}

    @Override
    public void keyReleased(KeyEvent e) {
      checkOptions();
      // Enter also starts database creation, after the re-validation above.
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        createDatabase();
      }
    }

    @Override
    public void keyTyped(KeyEvent e) {}
  }
}
