/*
 * Shows a dialog for copying one material, either under a new name in the open database or into
 * another database from the known-database list. The dialog has two layouts that share one set of
 * components, and the change button toggles between them through newTargetDatabase. jbInit builds
 * the components once through jbInit3 and then lays out the local form through jbInit2 or the
 * cross-database form through jbInit1. The combo and key listeners keep the server, path and
 * password fields in step with the chosen database, and pressing Enter in an input field acts like
 * the OK button. On a successful copy the main frame's material list is refreshed and the dialog
 * closes.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamHelp;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.model.Material;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class MaterialCopyDialog extends JDialog {
    private static final long serialVersionUID = -4654721466569058927L;
    private final JPanel panel1 = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    private final JPanel mainPanel = new JPanel();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JButton changeButton = new JButton();
    private final JButton helpButton = new JButton();
    private final JLabel mixMixtureNameLabel = new JLabel();
    private final JLabel newMixMixtureNameLabel = new JLabel();
    private final JTextField mixMixtureNameTextField = new JTextField();
    private final JTextField newMixMixtureNameTextField = new JTextField();
    /**
     * Holds one item per database in DatabaseList except the one DataAccess has open, each pairing
     * the display name with its UUID key.
     */
    private JComboBox<Utils.NamedObject<UUID>> databaseName; // List of known databases
    private JLabel databaseNameLabel;
    /**
     * This first instance is replaced by a new field in jbInit3, so only the later instance ends
     * up on screen.
     */
    private JTextField databasePathField = new JTextField();
    private JLabel databasePathLabel;
    private JTextField databaseServerField = new JTextField();
    private JLabel databaseServerLabel;
    private JComboBox<String> databaseUserCombo;
    private JLabel databaseUserLabel;
    private JPasswordField databasePasswordField;
    private JLabel databasePasswordLabel;
    private Border border1;
    private Border border2;
    private final Material oldMaterial;
    private final PAMFrame pamFrame;
    /**
     * Set by chooseDatabase from the selected combo item; NUL_UUID means no target database has
     * been chosen, and the user and password defaults fall back to fixed values then.
     */
    private UUID resDatabaseId = Utils.NUL_UUID;
    private String resDatabaseName;
    private String resDatabaseServer;
    private String resDatabasePath;
    /**
     * False selects the local copy layout and checks; true selects the cross-database layout and
     * the copy that takes connection details.
     */
    private boolean newTargetDatabase = false;
    /**
     * Guards jbInit3 so components, listeners and combo contents are created only once, not on
     * every layout switch.
     */
    private boolean firstInit = true;
    /**
     * Keeps the name typed in local mode while the cross-database layout overwrites the name field
     * with the original name, so jbInit2 can restore it.
     */
    private String localCopyName;
    private final GuiFactory guiFactory;
    private final Translation translation = Translation.getDefault();

    /**
     * An exception from jbInit3 reaches this catch, because jbInit does not wrap it, so the dialog
     * shows the error and is disposed before it is ever sized.
     */
    private MaterialCopyDialog(final GuiFactory guiFactory, final PAMFrame frame, final String title, Material mat) {
        super();
        this.guiFactory = guiFactory;
        this.oldMaterial = mat;
        this.pamFrame = frame;
        setTitle(title);
        try {
            jbInit();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(frame, e.toString(), translation.getText("Error"), JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        setIconImage(PamIcons.PAM_LOGO);
        // This size is applied after the one jbInit2 sets, so the first local layout opens at 480
        // by 140.
        setSize(480, 140);
        setVisible(true);
        setLocationRelativeTo(frame);

    }

    public MaterialCopyDialog(final GuiFactory guiFactory, final PAMFrame frame, Material mat) {
        this(guiFactory, frame, Translation.getDefault().getText("MatDatCopy"), mat);
    }

    /**
     * Creates every component and listener used by either layout and fills the database and user
     * combos. Its order matters: chooseDatabase runs before the path and server fields are
     * recreated, so their text is set again from the res fields afterwards.
     */
    private void jbInit3() {
        border1 = BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        border2 = BorderFactory.createEmptyBorder(5, 5, 0, 5);
        panel1.setLayout(borderLayout1);

        okButton.setText(translation.getText("OkButton"));
        okButton.addActionListener(event -> okButton_actionPerformed());

        cancelButton.setText(translation.getText("OptionCancel"));
        cancelButton.addActionListener(event -> dispose());

        changeButton.addActionListener(this::changeButton_actionPerformed);
        // The OK button copies the cancel button's preferred size, so both buttons have the same
        // width whatever their translated texts.
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        changeButton.setPreferredSize(new Dimension(150, 26));
        mainPanel.setLayout(gridBagLayout1);

        mixMixtureNameLabel.setText(translation.getText("MaterialToCopy") + ":");
        mixMixtureNameTextField.setColumns(20);
        mixMixtureNameTextField.setText(oldMaterial.getName());
        mixMixtureNameTextField.setEditable(false);
        newMixMixtureNameLabel.setText(translation.getText("NewMaterialName") + ":");
        newMixMixtureNameTextField.setColumns(20);
        newMixMixtureNameTextField.addKeyListener(new EnterRunsOkListener());
        databaseNameLabel = new JLabel();
        databaseNameLabel.setText(" " + translation.getText("databaseName") + ":");
        databaseName = new JComboBox<>();
        databaseName.setEditable(false);
        boolean foundAtLeastOneDatabase = false;
        DatabaseList databaseList = DatabaseList.getDefault();
        // Every entry except the currently open database is offered, because copying into the same
        // database is the local mode's job.
        for (Map.Entry<UUID, DatabaseList.DatabaseEntry> db : databaseList.getEntries()) {
            if (!db.getKey().equals(DataAccess.databaseId)) {
                databaseName.addItem(new Utils.NamedObject<UUID>(db.getValue().name(), db.getKey()));
                foundAtLeastOneDatabase = true;
            }
        }
        if (foundAtLeastOneDatabase) {
            databaseName.setSelectedIndex(0);
        }

        // Called before the listener is attached, so the first selection fills the res fields
        // without also calling setPassword, whose field does not exist yet.
        chooseDatabase();
        databaseName.addActionListener(event -> {
            chooseDatabase();
            setPassword();
        });
        databasePathLabel = new JLabel();
        databasePathLabel.setText(translation.getText("databasePath") + ":");
        databasePathField = new JTextField();
        databasePathField.setEditable(false);

        // The field was just replaced, so the path found by chooseDatabase is copied into the new
        // instance here.
        databasePathField.setText(resDatabasePath);
        databaseServerLabel = new JLabel();
        databaseServerLabel.setText(translation.getText("databaseServer") + ":");
        databaseServerField = new JTextField();
        databaseServerField.setEditable(false);

        databaseServerField.setText(resDatabaseServer);
        databaseUserLabel = new JLabel();
        databaseUserLabel.setText(translation.getText("Username") + ":");
        databaseUserCombo = new JComboBox<>();
        databaseUserCombo.setEditable(true);

        String expectedUser;
        // The expected user comes from the chosen database entry, or is "sysdba" when no other
        // database exists.
        if (!Objects.equals(resDatabaseId, Utils.NUL_UUID)) {
            expectedUser = databaseList.getEntry(resDatabaseId).username();
        }
        else {
            expectedUser = "sysdba";
        }

        List<String> users = databaseList.getUsers();
        int selectedUser = 0;
        // If the expected user appears more than once, the last matching index wins; if it is
        // absent, the first user stays selected.
        for (int i = 0; i < users.size(); i++) {
            String user = users.get(i);
            databaseUserCombo.addItem(user);
            if (user.equals(expectedUser)) {
                selectedUser = i;
            }
        }
        databaseUserCombo.setSelectedIndex(selectedUser);
        databaseUserCombo.addActionListener(event -> setPassword());
        databaseUserCombo.getEditor().getEditorComponent().addKeyListener(new EnterRunsOkListener());
        databasePasswordLabel = new JLabel();
        databasePasswordLabel.setText(" " + translation.getText("Password") + ":");
        databasePasswordField = new JPasswordField();
        // Must follow the creation of databasePasswordField, since setPassword writes into it.
        setPassword();
        databasePasswordField.setFont(new Font("Dialog", Font.BOLD, 12));
        databasePasswordField.addKeyListener(new EnterRunsOkListener());
        mainPanel.setBorder(border1);
        panel1.setBorder(border2);
        getContentPane().add(panel1);
    }

    /**
     * Lays out the cross-database form: name rows 1 and 2 plus database, path, server, user and
     * password rows 3 to 7. The name field is reset to the original material name, because the
     * same name is allowed in another database.
     */
    private void jbInit1() {
        // The change button now offers the way back to the local copy.
        changeButton.setText(translation.getText("LocalCopy"));
        newMixMixtureNameTextField.setText(mixMixtureNameTextField.getText());
        panel1.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(changeButton, null);
        buttonPanel.add(helpButton, null);
        panel1.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(mixMixtureNameLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(mixMixtureNameTextField,
                new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(newMixMixtureNameLabel,
                new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(newMixMixtureNameTextField,
                new GridBagConstraints(1, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(databaseNameLabel,
                new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(databaseName,
                new GridBagConstraints(1, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(databasePathLabel,
                new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(databasePathField,
                new GridBagConstraints(1, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(databaseServerLabel,
                new GridBagConstraints(0, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(databaseServerField,
                new GridBagConstraints(1, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(databaseUserLabel,
                new GridBagConstraints(0, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(this.databaseUserCombo,
                new GridBagConstraints(1, 6, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(this.databasePasswordLabel,
                new GridBagConstraints(0, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(this.databasePasswordField,
                new GridBagConstraints(1, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        setSize(480, 280);
        setVisible(true);

    }

    /**
     * Lays out the local form with only the two name rows. The name field gets localCopyName,
     * which is null on the first call, and setText(null) leaves the field empty.
     */
    private void jbInit2() {
        // In local mode the change button offers switching to another database.
        changeButton.setText(translation.getText("NewTargetDatabase"));
        newMixMixtureNameTextField.setText(localCopyName);
        panel1.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(changeButton, null);
        buttonPanel.add(helpButton, null);
        panel1.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(mixMixtureNameLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(mixMixtureNameTextField,
                new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(newMixMixtureNameLabel,
                new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(newMixMixtureNameTextField,
                new GridBagConstraints(1, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        setSize(480, 150);
        setVisible(true);

    }


    /**
     * Clears all three panels and adds the components again for the current mode. The components
     * themselves survive, so typed text and combo selections persist across switches.
     */
    private void jbInit() {
        panel1.removeAll();
        buttonPanel.removeAll();
        mainPanel.removeAll();
        
        PamHelp.enableHelp(helpButton, this.getRootPane(), "kopieren_von_materialien_htm", "copy_materials_htm");

        if (firstInit) {
            jbInit3();
            firstInit = false;
        }
        try {
            if (newTargetDatabase) {
                // Saves the local name before jbInit1 overwrites the name field.
                localCopyName = newMixMixtureNameTextField.getText();
                jbInit1();
            }
            else {
                jbInit2();
            }
        }
        catch (Exception ignored) {
            // Ignore
        }
    }

    /**
     * Fills the password field from the chosen database entry, using "masterkey" when the entry
     * holds no password or no database is chosen. It runs on start-up and on each change of the
     * database or user combo.
     */
    private void setPassword() {
        if (!Objects.equals(resDatabaseId, Utils.NUL_UUID)) {
            databasePasswordField.setText(DatabaseList.getDefault().getEntry(resDatabaseId).password().orElse("masterkey"));
        }
        else {
            databasePasswordField.setText("masterkey");
        }
    }

    
    /**
     * Validates the new name, runs the copy for the current mode and refreshes the main frame's
     * material list. It is reached from the OK button and from Enter in the input fields; any
     * failure leaves the dialog open.
     */
    private void okButton_actionPerformed() {
        String msg;
        // The name is trimmed, so " A " and "A" count as the same name, and a name of blanks only
        // counts as empty.
        String newMixMixtureName = newMixMixtureNameTextField.getText().trim();
        if (newMixMixtureName.equals("")) {
            msg = translation.getText("PleaseTypeAMixMixtureName");
            JOptionPane.showMessageDialog(this, msg, translation.getText("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!newTargetDatabase) {
            // Only the local copy needs a different name; for example copying "Steel" to "Steel"
            // is rejected here but allowed into another database.
            if (newMixMixtureName.equals(mixMixtureNameTextField.getText().trim())) {
                msg = translation.getText("NamesOfMaterialsMayNotMatch");
                JOptionPane.showMessageDialog(this, msg, translation.getText("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Aufruf des Hauptprogramms zum zu kopierenden Material
        boolean success;
        char[] getPasswdCharArr = null;
        if (!newTargetDatabase) {
            // The local copy uses the open connection and needs no credentials.
            success = DataAccess.copyMaterial(oldMaterial, newMixMixtureName);
        }
        else {
            getPasswdCharArr = databasePasswordField.getPassword();
            // The password is trimmed like the user name, so leading or trailing blanks are never
            // sent.
            String getPasswd = new String(getPasswdCharArr).trim();
            // The target connection is built from the res fields set by chooseDatabase and the
            // user and password currently shown.
            success = DataAccess.copyMaterial(guiFactory,
                    oldMaterial, newMixMixtureName, resDatabaseId,
                    new DatabaseInfo(resDatabaseName,
                            resDatabaseServer,
                            resDatabasePath,
                            databaseUserCombo.getSelectedItem().toString().trim(),
                            getPasswd)
            );
        }
        // Any copy that reports false leaves the dialog open, so the user can change the name or
        // credentials and retry.
        if (!success) {
            msg = translation.getText("MaterialCopyWasNotSuccessFull");
            JOptionPane.showMessageDialog(this, msg, translation.getText("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The selection index is read before update so that it can be restored after a
        // cross-database copy.
        int selectedIndex = pamFrame.materialSelectPanel.getSelectedMaterialIndex();
        if (newTargetDatabase) {
            // re-select the material at the previous position via the first entry
            pamFrame.materialSelectPanel.setSelectedMaterialIndex(0);
            pamFrame.materialSelectPanel.setSelectedMaterialIndex(selectedIndex);
        }
        pamFrame.materialSelectPanel.update();
        dispose();
    }

    
    /**
     * Toggles between the two modes and rebuilds the layout. Switching to another database is
     * refused with a message while the combo holds no database, so the cross-database copy always
     * has a target.
     */
    private void changeButton_actionPerformed(ActionEvent e) {
        if (newTargetDatabase) {
            newTargetDatabase = false;
        }
        else {
            if (databaseName.getItemCount() == 0) {
                JOptionPane.showMessageDialog(null, translation.getText("NoKnownMaterialDatabase"), null, JOptionPane.ERROR_MESSAGE);
                return;
            }
            newTargetDatabase = true;
        }
        jbInit();
    }


    /**
     * Reads the selected combo item and copies its name, id, server and URL into the res fields
     * and the two read-only fields. It returns without changes when fromObj yields null, such as
     * with an empty combo.
     */
    private void chooseDatabase() {
        Utils.NamedObject<UUID> item = Utils.NamedObject.fromObj(databaseName.getSelectedItem(), UUID.class);
        if (item == null) {
            return;
        }
        // The display name of the item, trimmed, becomes the database name passed to DatabaseInfo.
        resDatabaseName = item.toString().trim();
        DatabaseList databaseList = DatabaseList.getDefault();
        resDatabaseId = item.value;
        DatabaseList.DatabaseEntry entry = databaseList.getEntry(resDatabaseId);
        resDatabaseServer = entry.server();
        resDatabasePath = entry.url();
        databaseServerField.setText(resDatabaseServer);
        databasePathField.setText(resDatabasePath);
        repaint();
    }

    /**
     * Runs the OK action when Enter is released in the component it is attached to: the new-name
     * field, the user combo editor and the password field.
     */
    private class EnterRunsOkListener implements KeyListener {

        public EnterRunsOkListener() {
        }

        /* Invoked when a key has been pressed.
         * See the class description for {@link KeyEvent} for a definition of
         * a key pressed event.
         */
        @Override
        public void keyPressed(KeyEvent e) {
        }

        /* Invoked when a key has been typed.
         * See the class description for {@link KeyEvent} for a definition of
         * a key typed event.
         */
        @Override
        public void keyTyped(KeyEvent e) {

        }

        /**
         * Only the release of Enter is handled; pressed and typed events do nothing.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                okButton_actionPerformed();
            }
        }
    }

}
