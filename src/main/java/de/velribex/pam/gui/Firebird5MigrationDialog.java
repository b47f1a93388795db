/*
 * Builds a Swing dialog for a Firebird 5 migration view model. Text fields, radio buttons and a
 * password field are bound to view model properties, and the two folder buttons write a chosen
 * directory back into those properties. A read-only table of database entries is rebuilt from the
 * view model's parallel entry and status lists each time its status-changed event fires.
 * Notifications the view model raises are turned into NotificationDialog instances through the
 * category handlers, each with a translated message.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.view.tooling.ViewUtils;
import de.velribex.pam.gui.viewmodels.Firebird5MigrationVm;
import de.velribex.pam.gui.viewmodels.NotificationVm;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class Firebird5MigrationDialog extends JDialog {
    /**
     * Maps the view model's child categories to NotificationDialog factories: user-action requests
     * go to onRequestUserAction and errors go to onError, both as instance methods of the dialog
     * that owns the view model.
     */
    @ChildDialogs
    private static final DialogHandlers<Firebird5MigrationDialog> DIALOG_HANDLERS =
        DialogHandlers
            .newBuilder(Firebird5MigrationVm.CHILD_CATEGORIES, Firebird5MigrationDialog.class)
            .handleCategory(Firebird5MigrationVm.REQUEST_USER_ACTION_CATEGORY, NotificationDialog.class,
                Firebird5MigrationDialog::onRequestUserAction)
            .handleCategory(Firebird5MigrationVm.ERROR_CATEGORY, NotificationDialog.class,
                Firebird5MigrationDialog::onError)
            .build();

    /**
     * Kept as a field because updateTable and the notification handlers run after construction and
     * look up text through it.
     */
    private final Translation translation;

    public Firebird5MigrationDialog(Dialog parent, boolean modal, Firebird5MigrationVm viewModel, Translation translation) {
        super(parent, modal);
        // Assigned before anything else because updateTable, called later in this constructor,
        // reads this field.
        this.translation = translation;
        DialogView.associateWithViewModel(this, viewModel);

        JTextField fb5InstallDirText = new JTextField(25);
        JButton fb5InstallDirButton = new JButton("...");
        ViewUtils.bind(fb5InstallDirText, viewModel.firebird5InstallPath());
        // The chooser is limited to directories, and only an approved choice writes the absolute
        // path into the property the text field is bound to; cancelling leaves the current value
        // unchanged.
        fb5InstallDirButton.addActionListener(event -> {
            SystemFileChooser chooser = new SystemFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                viewModel.firebird5InstallPath().set(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        JRadioButton radioNoData25 = new JRadioButton(translation.getText("Firebird5MigrationDialog_RadioNoData25"));
        JRadioButton radioYesData25 = new JRadioButton(translation.getText("Firebird5MigrationDialog_RadioYesData25"));
        // The group makes the two choices mutually exclusive, so selecting No deselects Yes.
        ButtonGroup fb25DataButtonGroup = new ButtonGroup();
        fb25DataButtonGroup.add(radioNoData25);
        fb25DataButtonGroup.add(radioYesData25);
        JTextField fb25DataDirText = new JTextField();
        JButton fb25DataDirButton = new JButton("...");
        // Only the Yes button is bound to the import flag; the No button just gets the opposite
        // starting state, and the button group keeps it in step afterwards.
        radioNoData25.setSelected(!viewModel.firebird2ShouldImportData().get());
        ViewUtils.bind(radioYesData25, viewModel.firebird2ShouldImportData());
        // The data directory field and its button are usable only while import is chosen, so a
        // directory is asked for only when data will be imported.
        viewModel.firebird2ShouldImportData().bindTo(evt -> {
            var shouldImport = evt.newValue();
            fb25DataDirText.setEnabled(shouldImport);
            fb25DataDirButton.setEnabled(shouldImport);
        });
        ViewUtils.bind(fb25DataDirText, viewModel.firebird2DataPath());
        // Same directory-only chooser as for the install path, writing into the data path property
        // only on approval.
        fb25DataDirButton.addActionListener(event -> {
            SystemFileChooser chooser = new SystemFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                viewModel.firebird2DataPath().set(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        JPasswordField fb25SysdbaPasswort = new JPasswordField(25);
        ViewUtils.bind(fb25SysdbaPasswort, viewModel.firebird2SysdbaPassword());

        // The grid has six columns (0 to 5). Column 0 holds only the section headings and a strut,
        // so the rows beneath each heading appear indented. Rows 2 and 4 are left empty and take
        // no space.
        var insets = new Insets(2, 2, 2, 2);
        setLayout(new GridBagLayout());
        add(new JLabel(translation.getText("Firebird5MigrationDialog_LabelFirebird5")),
            new GridBagConstraints(0, 0, 6, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                insets, 0, 0));
        // A 10-pixel strut gives column 0 a width even in rows where no other component sits
        // there.
        add(Box.createHorizontalStrut(10),
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                insets, 0, 0));
        add(new JLabel(translation.getText("Firebird5MigrationDialog_LabelInstallDir5")),
            new GridBagConstraints(1, 1, 1, 1, 0.1, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                insets, 0, 0));
        // The only component with weightx 1.0, so when the dialog is widened the install path
        // field, spanning columns 2 to 4, takes most of the extra width.
        add(fb5InstallDirText,
            new GridBagConstraints(2, 1, 3, 1, 1.0, 0.0,
                GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL,
                insets, 0, 0));
        add(fb5InstallDirButton,
            new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                insets, 0, 0));

        // The 16-pixel top inset separates the second section from the install path row above it.
        add(new JLabel(translation.getText("Firebird5MigrationDialog_LabelFirebird25")),
            new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(16, 2, 2, 2), 0, 0));

        add(new JLabel(translation.getText("Firebird5MigrationDialog_LabelDataDir25")),
            new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                insets, 0, 0));
        add(radioNoData25, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
            insets, 0, 0));
        add(radioYesData25, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
            insets, 0, 0));
        add(fb25DataDirText,
            new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                insets, 0, 0));
        add(fb25DataDirButton,
            new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                insets, 0, 0));

        add(new JLabel(translation.getText("Firebird5MigrationDialog_LabelSysdba25")),
            new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                insets, 0, 0));
        add(fb25SysdbaPasswort,
            new GridBagConstraints(2, 6, 4, 1, 0.0, 0.0,
                GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL,
                insets, 0, 0));

        // Filled once now, then rebuilt on every status change; disabling it makes it a display
        // that cannot be edited or selected.
        var databaseTable = new JTable();
        updateTable(databaseTable, viewModel);
        viewModel.statusChangedEvent().addHandler(v -> updateTable(databaseTable, viewModel));
        databaseTable.setEnabled(false);
        // weighty 1.0 gives the table all extra vertical space when the dialog is resized, since
        // no other row has vertical weight.
        add(new JScrollPane(databaseTable),
            new GridBagConstraints(0, 7, 6, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                insets, 0, 0));

        var buttonPanel = new JPanel();
        var okayButton = new JButton(translation.getText("Firebird5MigrationDialog_ButtonMigrate"));
        var cancelButton = new JButton(translation.getText("Firebird5MigrationDialog_ButtonCancel"));
        ViewUtils.bind(okayButton, viewModel.okAction());
        ViewUtils.bind(cancelButton, viewModel.cancelAction());
        // Cancel is added first, so it sits to the left of Migrate in the panel's flow order.
        buttonPanel.add(cancelButton);
        buttonPanel.add(okayButton);
        add(buttonPanel, new GridBagConstraints(0, 8, 6, 1, 0.0, 0.0,
            GridBagConstraints.LINE_END, GridBagConstraints.NONE,
            insets, 0, 0));
        // Sizes the dialog to the preferred sizes of the layout built above.
        pack();
    }

    /**
     * Rebuilds the table model from scratch. Row i pairs entries element i with status element i,
     * so the status list must hold at least as many elements as entries. A new DefaultTableModel
     * is created each time rather than rows being updated in place.
     */
    private void updateTable(JTable table, Firebird5MigrationVm viewModel) {
        final var columnNames = new String[]{
            translation.getText("Firebird5MigrationDialog_ColumnPath"),
            translation.getText("Firebird5MigrationDialog_ColumnStatus")};
        int count = viewModel.entries.size();
        var result = new Object[count][];
        for (int i = 0; i < count; i++) {
            // A switch expression over the status enum with no default: each constant needs its
            // own case here, or the code no longer compiles.
            String status = switch (viewModel.status.get(i)) {
                case ERROR_BACKUP -> translation.getText("Firebird5MigrationDialog_StatusErrorBackup");
                case ERROR_RESTORE -> translation.getText("Firebird5MigrationDialog_StatusErrorRestore");
                case SUCCESS -> translation.getText("Firebird5MigrationDialog_StatusSuccess");
                case BACKED_UP -> translation.getText("Firebird5MigrationDialog_StatusBackedUp");
                case NEED_MIGRATE -> translation.getText("Firebird5MigrationDialog_StatusNeedMigration");
                case CANNOT_CONNECT -> translation.getText("Firebird5MigrationDialog_StatusCannotConnect");
                case IS_MIGRATED -> translation.getText("Firebird5MigrationDialog_StatusIsMigrated");
            };
            // The Path column shows the url of the entry's value; row order follows the entries
            // list.
            var url = viewModel.entries.get(i).getValue().url();
            result[i] = new Object[] {url, status};
        }

        // Swapping in a new model makes JTable rebuild its columns, so any column resizing by the
        // user is lost on each status change.
        table.setModel(new DefaultTableModel(result, columnNames));
    }

    /**
     * Maps the requested user action to its translated message and builds a notification dialog
     * parented to this dialog. As with the status switch, each action constant needs a case.
     */
    private NotificationDialog onRequestUserAction(NotificationVm<Firebird5MigrationVm.RequestedUserAction> notificationVm) {
        String msg = switch (notificationVm.getMessage()) {
            case START_FIREBIRD_5 -> translation.getText("Firebird5MigrationDialog_MsgStartFirebird5");
            case STOP_FIREBIRD_5 -> translation.getText("Firebird5MigrationDialog_MsgStopFirebird5");
            case COMPLETED_OK -> translation.getText("Firebird5MigrationDialog_MsgCompletedOk");
            case COMPLETED_WITH_ERROR -> translation.getText("Firebird5MigrationDialog_MsgCompletedError");
            case ERROR_COPY_SECURITY -> translation.getText("Firebird5MigrationDialog_MsgErrorCopySecurity");
        };
        return NotificationDialog.newNotificationMessage(this, msg, notificationVm, translation);
    }

    /**
     * Error notifications carry no data, so every one shows the same translated unknown-error
     * message.
     */
    private NotificationDialog onError(NotificationVm<Utils.NoData> notificationVm) {
        return NotificationDialog.newNotificationMessage(this,
            translation.getText("Firebird5MigrationDialog_MsgUnknownError"),
            notificationVm,
            translation);
    }
}
