/*
 * Provides a non-modal dialog for creating or editing one database entry: its name, server, file
 * path, user, password and whether to keep the password. The dialog is prefilled from constructor
 * values and from the servers and users that DatabaseList already knows. Save reads the widgets
 * directly, checks them against the other entries, and adds or updates the entry. Connect, started
 * by the button or by Enter in the password field, first copies the widget text into databasName,
 * databaseServer and databasePath through getInput. It then checks that the name is unique and
 * calls connectDatabase, which verifies the credentials, stores the entry and opens a connecting
 * dialog. That dialog's result decides whether the main frame and the parent DatabaseDialog are
 * refreshed. databaseId is NUL_UUID for a new entry until addEntry assigns one, so later saves or
 * connects update that same entry.
 */
package de.velribex.pam.gui;

import static de.velribex.pam.Utils.NUL_UUID;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Config;
import de.velribex.pam.DatabaseListEntry;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseConnection;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.gui.viewmodels.ConnectingDatabaseVm;
import de.velribex.pam.gui.viewmodels.ViewModelFactory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.Serial;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

public class DatabaseConnectDialog extends JDialog {

    @Serial
    private static final long serialVersionUID = -8690888842401204200L;

    private static final Logger LOGGER = Utils.getLogger(DatabaseConnectDialog.class);

    /**
     * Key code that MyKeyListener compares against when a key is released in the password field.
     */
    private static final int ENTER = KeyEvent.VK_ENTER;

    /**
     * Static, so every dialog shares one listener object; that is what lets the constructor's
     * remove-then-add keep a single registration. Components that are not editable keep their
     * selection, for example the path field once jbInit locks it for the connected database.
     */
    private static final PropertyChangeListener SELECT_ALL_ON_FOCUS = (evt) -> {
        if (evt.getNewValue() instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) evt.getNewValue();
            if (text.isEditable()) {
                text.selectAll();
            }
        }
    };
    private final GuiFactory guiFactory;

    private final PAMFrame pamframe;
    /**
     * NUL_UUID means the entry is not yet in DatabaseList; save and connectDatabase replace it
     * with the id returned by addEntry, and every branch compares it with Objects.equals.
     */
    private UUID databaseId = NUL_UUID;
    /**
     * These three hold the constructor values until getInput overwrites them with trimmed field
     * text; connectDatabase reads these fields rather than the widgets, while save reads the
     * widgets directly.
     */
    private String databasName = "";
    private String databaseServer = "";
    private String databasePath = "";
    /**
     * Only sets the initial state of the keepPassword checkbox; stored entries always take the
     * checkbox's current state instead.
     */
    private final boolean savePassword;
    private final JPanel buttonPanel = new JPanel();
    private final JPanel mainPanel = new JPanel();
    private final JPanel configPanel = new JPanel();
    private final JPanel pathPanel = new JPanel();
    private final JPanel chosePathPanel = new JPanel();
    private final JPanel savePanel = new JPanel();
    private final JPanel statusPanel = new JPanel();
    private final JPanel userPanel = new JPanel();
    private JButton connect;
    private JButton close;
    private JButton save;
    /**
     * May be null; setLocationRelativeTo(null) then centres the dialog on screen, and the other
     * uses of this field check for null first.
     */
    private DatabaseDialog databaseDialog = null;
    private final JTextField databaseNameField = new JTextField();
    private final JLabel databaseNameLabel = new JLabel();

    /**
     * Not final because jbInit replaces the instance created here before filling it.
     */
    private JComboBox<String> databaseServerBox = new JComboBox<>();
    private final JLabel databaseServerLabel = new JLabel();

    private final JTextField databasePathField = new JTextField();
    private final JLabel databasePathLabel = new JLabel();

    private JComboBox<String> databaseUserBox = new JComboBox<>();
    private final JLabel databaseUserLabel = new JLabel();
    private final JLabel saveLabel = new JLabel();
    private final JTextField status = new JTextField();
    private final JLabel statusLabel = new JLabel();

    private final JPasswordField databasePassword = new JPasswordField();
    private final JLabel databasePasswordLabel = new JLabel();

    private JButton databaseChose;

    private JCheckBox keepPassword;
    private final Translation translation;

    /**
     * Lists taken from DatabaseList in jbInit; they are used only to fill the two combo boxes.
     */
    private List<String> users;
    private List<String> servers;

    public DatabaseConnectDialog(GuiFactory guiFactory, PAMFrame f, DatabaseDialog databaseDialog, UUID dbId,
                                 String databaseName, String server, String path, boolean savePassword) {
        super(f, Translation.getDefault().getText("DatabaseConfigure"), false);
        this.guiFactory = guiFactory;
        translation = Translation.getDefault();
        // Because of DO_NOTHING_ON_CLOSE, the window close button runs close(), which also updates
        // and re-enables the parent dialog instead of only hiding this one.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                DatabaseConnectDialog.this.close();
            }
        });
        setFocusTraversalKeysEnabled(false);
        this.databaseId = dbId;
        this.databasName = databaseName;
        this.databaseServer = server;
        this.databasePath = path;
        this.savePassword = savePassword;
        this.pamframe = f;
        this.databaseDialog = databaseDialog;
        // A fixed size is set rather than a packed one, so the grid layouts stretch to fit 480 by
        // 295 pixels.
        this.setSize(480, 295);
        // Must run after the fields above are assigned, because jbInit reads databasName,
        // databaseServer, databasePath, databaseId and savePassword to prefill the widgets.
        jbInit();
        setIconImage(PamIcons.PAM_LOGO);
        // Registered on the global focus manager, so it selects all text in any editable text
        // component gaining focus, in every window. Removed first, so it is registered only once.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", SELECT_ALL_ON_FOCUS);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", SELECT_ALL_ON_FOCUS);
        setLocationRelativeTo(databaseDialog);
    }

    private void jbInit() {
        getContentPane().setFocusTraversalKeysEnabled(false);
        mainPanel.setLayout(new BorderLayout());
        configPanel.setSize(new Dimension(600, 300));
        databaseNameLabel.setText(translation.getText("databaseName") + ":");
        databaseNameField.setSize(10, 10);
        databaseNameField.setText(databasName);
        databaseNameField.setColumns(20);
        ((AbstractDocument) databaseNameField.getDocument()).setDocumentFilter(new LengthDocumentFilter(DatabaseListEntry.MAX_NAME_LENGTH));
        databaseServerLabel.setText(translation.getText("databaseServer") + ":");
        databaseServerBox = new JComboBox<>();
        DatabaseList databaseList = DatabaseList.getDefault();
        servers = databaseList.getServers();
        // Both sides are trimmed before comparing, so " srv " matches "srv". If several servers
        // match, the last one stays selected; if none match, the box keeps the first added item,
        // because an empty combo model selects the first item it receives.
        for (int l = 0; l < servers.size(); l++) {
            String server = servers.get(l);
            databaseServerBox.addItem(server);

            if (server.trim().equals(databaseServer.trim())) {
                databaseServerBox.setSelectedIndex(l);
            }
        }
        databaseServerBox.setSize(200, 10);
        // Editable, so the user can type a server that is not yet in the list.
        databaseServerBox.setEditable(true);
        databasePathLabel.setText(translation.getText("databasePath") + ":");
        databaseChose = new JButton();
        databaseChose.setText("..."); // NON-NLS
        databaseChose.addActionListener(event -> chooseDatabase());
        databasePathField.setText(databasePath);
        chosePathPanel.setLayout(new BorderLayout());
        chosePathPanel.add(databasePathField, BorderLayout.CENTER);
        chosePathPanel.add(databaseChose, BorderLayout.EAST);
        // Zero rows with two columns gives one label and field pair per row, adding rows as
        // components are added.
        pathPanel.setLayout(new GridLayout(0, 2, 5, 5));
        pathPanel.add(databaseNameLabel);
        pathPanel.add(databaseNameField);
        pathPanel.add(databaseServerLabel);
        pathPanel.add(databaseServerBox);
        pathPanel.add(databasePathLabel);
        pathPanel.add(chosePathPanel);
        userPanel.setLayout(new GridLayout(0, 2, 5, 5));
        users = databaseList.getUsers();
        int k;
        int selectedUser = 0;
        databaseUserBox.setFocusTraversalKeysEnabled(false);
        databaseUserBox = new JComboBox<>();
        // When the loop ends, k equals users.size(), so k == 0 below means no users were known.
        // Example: users [a, b] and a saved username " b " give selectedUser 1; for a new entry
        // the selection stays at 0.
        for (k = 0; k < this.users.size(); k++) {
            String user = this.users.get(k);
            databaseUserBox.addItem(user);
            if (!Objects.equals(databaseId, NUL_UUID) && user.equals(databaseList.getEntry(
                    databaseId).username().trim())) {
                selectedUser = k;
            }
        }
        databaseUserBox.setToolTipText(Translation.getDefault().getText("DefaultUser"));

        if (k == 0) {
            // With no known users, "sysdba" becomes the only and therefore selected item.
            databaseUserBox.addItem("sysdba"); // NON-NLS
        } else {
            // This runs before the action listener below is attached, so it does not trigger the
            // password reset; the initial password is filled separately further down.
            databaseUserBox.setSelectedIndex(selectedUser);
        }
        databaseUserBox.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

        });

        // Any selection change, including a typed name, puts back the saved password of this
        // entry, whichever user was chosen; for a new entry it clears the field.
        databaseUserBox.addActionListener(event -> {
            if (!Objects.equals(databaseId, NUL_UUID)) {
                String savedPassword = databaseList.getEntry(databaseId).password().orElse("");
                databasePassword.setText(savedPassword);
            } else {
                databasePassword.setText("");
            }
        });
        databaseUserBox.setSize(200, 10);
        databaseUserBox.setEditable(true);
        databaseUserLabel.setText(Translation.getDefault().getText("Username") + ": ");
        databasePasswordLabel.setText(Translation.getDefault().getText("Password") + ": ");
        saveLabel.setText(Translation.getDefault().getText("savePassword") + ": ");
        status.setText("status");
        statusLabel.setText("Status: "); // NON-NLS
        // Same fill as the listener, done once here because the listener was attached after the
        // initial selection.
        if (!Objects.equals(databaseId, NUL_UUID)) {
            String savedPassword = databaseList.getEntry(databaseId).password().orElse("");
            databasePassword.setText(savedPassword);
        } else {
            databasePassword.setText("");
        }
        // Enter in the password field starts the same flow as the Connect button.
        databasePassword.addKeyListener(new MyKeyListener());
        databasePassword.setToolTipText(Translation.getDefault().getText("DefaultPasswort"));
        userPanel.add(databaseUserLabel);
        userPanel.add(databaseUserBox);
        userPanel.add(databasePasswordLabel);
        userPanel.add(databasePassword);
        userPanel.add(saveLabel);
        keepPassword = new JCheckBox();
        keepPassword.setSize(new Dimension(20, 20));
        keepPassword.setSelected(savePassword);
        savePanel.setLayout(new BorderLayout());
        savePanel.add(keepPassword, BorderLayout.EAST);
        userPanel.add(savePanel);
        statusPanel.setLayout(new GridLayout(0, 2, 5, 0));
        statusPanel.add(statusLabel);
        statusPanel.add(status);
        statusPanel.add(new JPanel());
        statusPanel.add(new JPanel());
        // A single column, so the path fields sit above the user fields, with 30 pixels of gap
        // between them.
        configPanel.setLayout(new GridLayout(0, 1, 30, 30));
        configPanel.add(pathPanel);
        configPanel.add(userPanel);
        save = new JButton();
        save.addActionListener(event -> save());
        save.setText(Translation.getDefault().getText("Save"));
        buttonPanel.add(save);
        connect = new JButton();
        connect.addActionListener(this::connect_actionPerformed);
        connect.setText(Translation.getDefault().getText("DatabaseConnect"));
        connect.setToolTipText("Verbinden mit der augew\u00e4hlten Datenbank");

        buttonPanel.add(connect);
        close = new JButton();
        close.setText(Translation.getDefault().getText("OptionCancel"));
        close.addActionListener(event -> close());

        // Deaktiviere alles außer Passwort und Benutzerwahl, wenn die DB schon verbunden ist.
        if (DataAccess.databaseurl != null && DataAccess.databaseurl.equals(databasePath) && DataAccess.databaseserver.equals(databaseServer)) {
            // Only name, path, chooser button and server are locked; user, password and the keep
            // flag stay editable. The test uses the constructor values, so both the path and the
            // server must equal DataAccess's current ones.
            databaseNameField.setEnabled(false);
            databasePathField.setEditable(false);
            databaseChose.setEnabled(false);
            databaseServerBox.setEnabled(false);
        }

        buttonPanel.add(close);
        // Empty panels in the outer border regions act as margins around the form.
        mainPanel.add(new JPanel(), BorderLayout.NORTH);
        mainPanel.add(new JPanel(), BorderLayout.EAST);
        mainPanel.add(new JPanel(), BorderLayout.WEST);
        mainPanel.add(configPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        this.getContentPane().add(mainPanel);
    }

    /**
     * Returns true only if the connecting dialog produces a connection. The steps run in order:
     * optional reachability prompt, credential check, storing the entry, marking it most recent,
     * then connecting. An entry is saved before the connection is tried, so it stays stored even
     * when the connection then fails.
     */
    public boolean connectDatabase() {
        if (!DataAccess.isServerReachable(this.databaseServer)) {
            var msg = Translation.getDefault().getText("ServerNotReachableException");
            var opt = new Object[]{Translation.getDefault().getText("OptionYes"), Translation.getDefault().getText("OptionCancel")};
            var options = opt;
            var title = Translation.getDefault().getText("Warning");
            // Index 1 is Cancel and is the default button. Closing the prompt returns -1 and
            // cancels too.
            var choice = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            // Only the first option, Yes, continues; Cancel or dismissing the prompt returns
            // without changes.
            if (choice != 0) {
                return false;
            }
        }
        try {
            var getPasswdCharArr = (char[]) null;
            getPasswdCharArr = this.databasePassword.getPassword();
            var getPasswd = new String(getPasswdCharArr);
            // Leading and trailing spaces of the password are dropped, the same as for the user
            // name.
            getPasswd = getPasswd.trim();
            // The credentials are checked before anything is written, so a failed check leaves
            // DatabaseList unchanged.
            if (!DataAccess.databaseExists(databaseServer, databasePath,
                    this.databaseUserBox.getSelectedItem().toString().trim(), getPasswd)) {
                Utils.showErrorMessageDialog(this,
                        Translation.getDefault().getText("DatabaseOrPasswortNotExisting"));
                return false;
            }
            var dbInfo = new DatabaseInfo(databasName, databaseServer, databasePath,
                    this.databaseUserBox.getSelectedItem().toString().trim(), getPasswd);
            var databaseList = DatabaseList.getDefault();
            // The password is always passed as present; the keep flag from the checkbox travels
            // alongside it in the entry.
            var entry = new DatabaseList.DatabaseEntry(dbInfo.name(), dbInfo.server(), dbInfo.url(),
                    dbInfo.username(), this.keepPassword.isSelected(), Optional.of(dbInfo.password()));
            // After addEntry, databaseId holds the new id, so a second attempt after a failed
            // connect updates this entry rather than adding another.
            if (!Objects.equals(databaseId, NUL_UUID)) {
                databaseList.updateEntry(databaseId, entry);
            } else {
                databaseId = databaseList.addEntry(entry);
            }
            databaseList.setMostRecentId(databaseId);

            // FIXME this here is some kind of hack.
            // The ConnectingDatabase is usually only used to show a
            // progress bar, but is in this case misused so we get the "Optional<DatabaseConnection>"
            // the error handling is now hidden from this class...
            ConnectingDatabaseVm connectingVm = ViewModelFactory.DEFAULT.connectDatabaseGlobal(databaseId, dbInfo);
            var connectingDialog = guiFactory.newConnectingDatabaseDialog(connectingVm, this, Dialog.DEFAULT_MODALITY_TYPE);
            Optional<DatabaseConnection> result = ChildViewModels.legacyOpenDialog(connectingVm, connectingDialog, ConnectingDatabaseDialog.class, ChildViewModels.ChildViewModelsFactory.makeDefault());
            // On success the frame's database and material lists are refreshed and the first
            // material is selected; then the parent dialog is refreshed and closed, and this
            // dialog is disposed.
            if (result.isPresent()) {
                this.repaint();
                if (this.pamframe != null) {
                    this.pamframe.updateDatabaseList();
                    this.pamframe.updateMaterialList();
                    this.pamframe.materialSelectPanel.setSelectedMaterialIndex(0);
                    if (this.pamframe.databaseSelectPanel != null) {
                        this.pamframe.databaseSelectPanel.update();
                    }
                }
                if (this.databaseDialog != null) {
                    this.databaseDialog.update();
                    this.databaseDialog.setEnabled(true);
                    // The parent is marked connected only in its start mode, but here it is closed
                    // in every successful case.
                    if (this.databaseDialog.isStart()) {
                        this.databaseDialog.setConnected(true);
                    }
                    this.databaseDialog.close();
                }
                this.dispose();
                return true;
            }
            LOGGER.warning("Verbindungsversuch gescheitert!");
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to connect", e);
            return false;
        }
    }

    /**
     * Same flow as connectDatabase(), but it uses the given user and password as passed, without
     * trimming. On success it does not change the selected material, and it closes the parent only
     * when the parent is in start mode.
     */
    public boolean connectDatabase(String user, String password) {
        if (!DataAccess.isServerReachable(this.databaseServer)) {
            String msg = Translation.getDefault().getText("ServerNotReachableException");
            Object[] opt = {Translation.getDefault().getText("OptionYes"), Translation.getDefault().getText("OptionCancel")};
            Object[] options = opt;
            String title = Translation.getDefault().getText("Warning");
            int choice = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

            if (choice != 0) {
                return false;
            }
        }
        try {
            if (!DataAccess.databaseExists(databaseServer, databasePath, user, password)) {
                Utils.showErrorMessageDialog(this, Translation.getDefault().getText("DatabaseOrPasswortNotExisting"));
                return false;
            }
            var dbInfo = new DatabaseInfo(this.databasName, this.databaseServer, this.databasePath, user, password);
            var databaseList = DatabaseList.getDefault();
            var entry = new DatabaseList.DatabaseEntry(dbInfo.name(), dbInfo.server(), dbInfo.url(), dbInfo.username(),
                    this.keepPassword.isSelected(), Optional.of(dbInfo.password()));
            if (!Objects.equals(this.databaseId, NUL_UUID)) {
                databaseList.updateEntry(this.databaseId, entry);
            } else {
                this.databaseId = databaseList.addEntry(entry);
            }
            databaseList.setMostRecentId(this.databaseId);

            var connectingVm = ViewModelFactory.DEFAULT.connectDatabaseGlobal(databaseId, dbInfo);
            var connectingDialog = this.guiFactory.newConnectingDatabaseDialog(connectingVm, this, Dialog.DEFAULT_MODALITY_TYPE);

            // FIXME this here is some kind of hack.
            // The ConnectingDatabase is usually only used to show a
            // progress bar, but is in this case misused so we get the "Optional<DatabaseConnection>"
            // the error handling is now hidden from this class...
            Optional<DatabaseConnection> result = ChildViewModels.legacyOpenDialog(connectingVm, connectingDialog, ConnectingDatabaseDialog.class,
                    ChildViewModels.ChildViewModelsFactory.makeDefault());
            // Exceptions from the refresh calls are logged here and fall through to return false,
            // even though the entry is already stored by then.
            try {
                if (result.isPresent()) {
                    this.repaint();
                    if (this.pamframe != null) {
                        this.pamframe.updateDatabaseList();
                        this.pamframe.updateMaterialList();
                        if (this.pamframe.databaseSelectPanel != null) {
                            this.pamframe.databaseSelectPanel.update();
                        }
                    }
                    if (this.databaseDialog != null) {
                        this.databaseDialog.update();
                        this.databaseDialog.setEnabled(true);
                        if (this.databaseDialog.isStart()) {
                            this.databaseDialog.setConnected(true);
                            this.databaseDialog.close();
                        }
                    }
                    this.dispose();
                    return true;
                } else {
                    LOGGER.warning("Verbindungsversuch gescheitert!");
                    return false;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to connect", ex);
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to connect", e);
            return false;
        }
    }

    /**
     * Opens in Config.DATABASEPATH and puts the chooser configuration back to standard afterwards,
     * whether the user approves or cancels. A name is derived from the chosen path only when the
     * name field is blank.
     */
    private void chooseDatabase() {
        var lastPath = Config.DATABASEPATH.toFile();
        Config.configureFileChooserToConfigureDatabase();
        var chooser = new SystemFileChooser(lastPath);
        chooser.setFileFilter(Utils.getDatabaseFilter());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            var database = chooser.getSelectedFile().getAbsolutePath();
            this.databasePathField.setText(database);
            if (this.databaseNameField.getText().trim().isEmpty()) {
                this.databaseNameField.setText(DatabaseList.getDatabaseNameFromPath(database));
            }
        }
        Config.configureFileChooserToStandard();
    }

    /**
     * Cancels without saving: the parent is refreshed and re-enabled, then this dialog is
     * disposed.
     */
    private void close() {
        if (this.databaseDialog != null) {
            this.databaseDialog.update();
            this.databaseDialog.setEnabled(true);
        }
        this.dispose();
    }

    /**
     * getInput runs first so the uniqueness checks and connectDatabase use the current field text.
     * An existing entry may keep its own name, while a new entry must not reuse any name. On a
     * clash the name field turns red and nothing is stored.
     */
    private void connect_actionPerformed(ActionEvent e) {
        getInput();
        var databaseList = DatabaseList.getDefault();
        if (!Objects.equals(this.databaseId, NUL_UUID)) {
            if (!databaseList.nameIsUsedByOtherDatabase(databasName, databaseId)) {
                connectDatabase();
            } else {
                this.databaseNameField.setBackground(Color.RED);
                Utils.showWarningMessage(this, Translation.getDefault().getText("databasenameWarning"));
            }
        } else {
            if (!databaseList.nameIsUsedByAnyDatabase(this.databasName)) {
                connectDatabase();
            } else {
                this.databaseNameField.setBackground(Color.RED);
                Utils.showWarningMessage(this, Translation.getDefault().getText("databasenameWarning"));
            }
        }
    }

    /**
     * Validates and stores the entry without connecting; returns true once it is stored and the
     * dialog is disposed. It reads the widgets directly and does not call getInput.
     */
    private boolean save() {
        var databaseList = DatabaseList.getDefault();
        var databases = databaseList.getEntries();
        var databasename = this.databaseNameField.getText().trim();
        var server = this.databaseServerBox.getSelectedItem().toString().trim();
        var databaseurl = this.databasePathField.getText().trim();
        var databaseNameInList = false;
        Object[] opt;
        Object[] options;

        var translation = Translation.getDefault();
        // The loop returns at the first other entry with the same server and path, so that warning
        // takes precedence over a duplicate name, which is reported only after the loop. Example:
        // another id with equal server and url causes databaseInListWarning.
        for (var entry : databases) {
            var database = entry.getValue();
            if (database.server().equals(this.databaseServerBox.getSelectedItem().toString().trim()) &&
                database.url().equals(databaseurl) && !Objects.equals(entry.getKey(), this.databaseId)) {
                Utils.showWarningMessage(this, translation.getText("databaseInListWarning"));
                return false;
            }
            if (database.name().equals(databasename) && !Objects.equals(entry.getKey(), this.databaseId)) {
                databaseNameInList = true;
            }
        }
        if (databaseNameInList) {
            this.databaseNameField.setBackground(Color.RED);
            Utils.showWarningMessage(this, translation.getText("databasenameWarning"));
            return false;
        }
        // An unreachable server only asks whether to save anyway; a reachable one is checked for
        // the database with the entered credentials, and a miss asks again. Yes on either prompt
        // continues to the store step.
        if (!DataAccess.isServerReachable(server)) {
            var msg = translation.getText("ServerUnreachableAtTheMoment");
            opt = new Object[]{translation.getText("OptionYes"), translation.getText("OptionCancel")};
            options = opt;
            var title = translation.getText("DatabaseAdd");
            var choice = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            if (choice != 0) {
                return false;
            }
        } else {
            if (!DataAccess.databaseExists(server, databaseurl, databaseUserBox.getSelectedItem().toString().trim(),
                    new String(databasePassword.getPassword()).trim())) {
                var msg = translation.getText("DatabaseNotExistingOnTheServer");
                opt = new Object[]{translation.getText("OptionYes"), translation.getText("OptionCancel")};
                options = opt;
                var title = translation.getText("DatabaseAdd");
                var choice = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                if (choice != 0) {
                    return false;
                }
            }
        }
        var databaseUser = this.databaseUserBox.getSelectedItem().toString().trim();
        var password = new String(this.databasePassword.getPassword()).trim();

        var entry = new DatabaseList.DatabaseEntry(databasename, server, databaseurl, databaseUser,
                this.keepPassword.isSelected(), Optional.of(password));
        // Same add-or-update rule as in connectDatabase, keyed on databaseId.
        if (!Objects.equals(this.databaseId, NUL_UUID)) {
            databaseList.updateEntry(this.databaseId, entry);
        } else {
            this.databaseId = databaseList.addEntry(entry);
        }
        // The frame's lists are refreshed only when a parent dialog exists and is not in start
        // mode.
        if (this.databaseDialog != null && !this.databaseDialog.isStart()) {
            this.pamframe.updateDatabaseList();
            this.repaint();
            this.pamframe.updateMaterialList();
        }
        if (this.databaseDialog != null) {
            this.databaseDialog.update();
            this.databaseDialog.setEnabled(true);
        }
        this.dispose();
        return true;
    }

    private class MyKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Goes through the Connect button's handler, so the name-uniqueness check applies
            // on this path as well.
            if (e.getKeyCode() == ENTER) {
                // The event argument is null, which connect_actionPerformed accepts because it
                // never reads it.
                DatabaseConnectDialog.this.connect_actionPerformed(null);
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

    }

    /**
     * Trims all three values; this is the only place that moves widget text into the fields that
     * connectDatabase reads.
     */
    private void getInput() {
        this.databasName = this.databaseNameField.getText().trim();
        this.databaseServer = this.databaseServerBox.getSelectedItem().toString().trim();
        this.databasePath = this.databasePathField.getText().trim();
    }

}
