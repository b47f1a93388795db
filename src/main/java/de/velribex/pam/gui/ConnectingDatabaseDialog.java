/*
 * Shows an indeterminate progress bar while a ConnectingDatabaseVm works, and supplies the child
 * dialogs that view model asks for. The constructor hands itself and the view model to
 * DialogView.associateWithViewModel. The static DIALOG_HANDLERS table, marked @ChildDialogs, pairs
 * each of the view model's child categories with a dialog class and a factory method here:
 * connection confirmation, data-edited and database-error notices, and migration. The nested
 * ConnectionConfirmationDialog is not a Swing window. Its show method runs a JOptionPane whose
 * buttons depend on what the confirmation view model allows, and passes the user's choice back as
 * a single call.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.viewmodels.ConnectingDatabaseVm;
import de.velribex.pam.gui.viewmodels.DatabaseErrorVm;
import de.velribex.pam.gui.viewmodels.MigrationVm;
import de.velribex.pam.gui.viewmodels.NotificationVm;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class ConnectingDatabaseDialog extends JDialog {


    /**
     * Each handleCategory entry pairs a category with the dialog type its method reference
     * returns; the data-edited and database-error categories both yield NotificationDialog, built
     * in different ways.
     */
    @ChildDialogs
    private static final DialogHandlers<ConnectingDatabaseDialog> DIALOG_HANDLERS =
            DialogHandlers.newBuilder(ConnectingDatabaseVm.CHILD_CATEGORIES, ConnectingDatabaseDialog.class)
                    .handleCategory(ConnectingDatabaseVm.CONFIRM_CONNECTION_CATEGORY, ConnectionConfirmationDialog.class,
                            ConnectingDatabaseDialog::handleConfirmation)
                    .handleCategory(ConnectingDatabaseVm.DATA_EDITED_CATEGORY, NotificationDialog.class,
                            ConnectingDatabaseDialog::onDataDirty)
                    .handleCategory(ConnectingDatabaseVm.DATABASE_ERROR_CATEGORY, NotificationDialog.class,
                            ConnectingDatabaseDialog::handleDbError)
                    .handleCategory(ConnectingDatabaseVm.MIGRATION_CATEGORY, MigrationDialog.class,
                            ConnectingDatabaseDialog::handleMigrations)
                    .build();
    private final GuiFactory guiFactory;
    private final Translation translation;

    public ConnectingDatabaseDialog(
            GuiFactory guiFactory, Translation translation,
            ConnectingDatabaseVm viewModel, Window parent, Dialog.ModalityType modal) {
        // The progress bar is the only content, and pack must run before setLocationRelativeTo so
        // the size used for centring is known.
        super(parent, modal);
        this.guiFactory = guiFactory;
        this.translation = translation;
        DialogView.associateWithViewModel(this, viewModel);
        JProgressBar progBar = new JProgressBar();
        progBar.setIndeterminate(true);
        this.add(progBar);
        this.pack();
        this.setLocationRelativeTo(parent);
    }

    private NotificationDialog handleDbError(NotificationVm<DatabaseErrorVm> notificationViewModel) {
        return DatabaseErrorDialog.make(this, translation, notificationViewModel);
    }

    /**
     * Always produces an error message with fixed translated text; the payload view model is
     * passed through but its content is not read here.
     */
    private NotificationDialog onDataDirty(NotificationVm<ConnectingDatabaseVm.DataEditedViewModel> notificationViewModel) {
        String msg = translation.getText("NoConnectionPossibleOnDataEdit");
        return NotificationDialog.newErrorMessage(this, msg, notificationViewModel, translation);
    }


    private ConnectionConfirmationDialog handleConfirmation(ConnectingDatabaseVm.ConnectionConfirmationViewModel confirmVm) {
        return new ConnectionConfirmationDialog(confirmVm, this, translation);
    }

    private MigrationDialog handleMigrations(MigrationVm migrateVm) {
        // Built through guiFactory with true as third argument, then centred on this dialog rather
        // than on the parent window.
        MigrationDialog diag = this.guiFactory.newMigrationDialog(migrateVm, this, true);
        diag.setLocationRelativeTo(this);
        return diag;
    }

    /**
     * Implements DialogWithCustomShow instead of extending a Swing dialog, so its show method
     * blocks in JOptionPane and reports the result itself. Its own handler table registers the
     * confirmation view model's child categories without any handlers.
     */
    static class ConnectionConfirmationDialog implements DialogHandlers.DialogWithCustomShow {
        @ChildDialogs
        private static final DialogHandlers<ConnectionConfirmationDialog> DIALOG_HANDLERS =
                DialogHandlers.newBuilder(ConnectingDatabaseVm.ConnectionConfirmationViewModel.CHILD_CATEGORIES, ConnectionConfirmationDialog.class)
                        .build();
        private final ConnectingDatabaseVm.ConnectionConfirmationViewModel confirmVm;
        private final Component parent;
        private final Translation translation;

        private ConnectionConfirmationDialog(
                ConnectingDatabaseVm.ConnectionConfirmationViewModel confirmVm, Component parent, Translation translation) {
            this.confirmVm = confirmVm;
            this.parent = parent;
            this.translation = translation;
        }

        @Override
        public void show() {

            String message = getConnectionMessage(confirmVm);

            int messageType = getConnectionMessageType(confirmVm);

            // options go like this: Connect (if possible) -> Migrate (if possible) -> ConnectRepair (if possible) -> Cancel

            ArrayList<String> options = new ArrayList<>();
            // options and actions are filled in step, so the button at index i runs action i;
            // Cancel is always appended last and thus always present.
            ArrayList<Runnable> actions = new ArrayList<>();

            if (confirmVm.canConnect()) {
                options.add(translation.getText("ConnectingDatabaseDialog_Confirm_Connect"));
                actions.add(confirmVm::connect);
            }
            if (confirmVm.canMigrate()) {
                options.add(translation.getText("ConnectingDatabaseDialog_Confirm_Migrate"));
                actions.add(confirmVm::migrate);
            }
            if (confirmVm.canConnectRepair()) {
                options.add(translation.getText("ConnectingDatabaseDialog_Confirm_ConnectRepair"));
                actions.add(confirmVm::connectRepair);
            }
            options.add(translation.getText("ConnectingDatabaseDialog_Confirm_Cancel"));
            actions.add(confirmVm::cancel);


            // Passes no icon and no initial selection. showOptionDialog returns the chosen index,
            // or CLOSED_OPTION (-1) when the window is closed. Example: if only canMigrate is
            // true, the options are Migrate and Cancel, and a response of 1 runs cancel.
            int response = JOptionPane.showOptionDialog(parent, message,
                    translation.getText("ConnectingDatabaseDialog_Confirm_Title"),
                    JOptionPane.DEFAULT_OPTION,
                    messageType,
                    null, options.toArray(), null);

            // Execute the corresponding action according to the respond of the user
            // If the user selected no option the default cancel is executed
            if (response == JOptionPane.CLOSED_OPTION
                    || response < 0 || options.size() <= response) {
                confirmVm.cancel();
            } else {
                actions.get(response).run();
            }

        }

        /**
         * The switch expression has no default, so a new prompt constant fails compilation here
         * and in getConnectionMessage until it is handled. MUST_UPGRADE shows a question icon;
         * FUTURE_MID_UPGRADE, FUTURE_INCOMPATIBLE and MUST_UPGRADE_NO_AUTH show an error icon; the
         * rest show a warning icon.
         */
        private int getConnectionMessageType(ConnectingDatabaseVm.ConnectionConfirmationViewModel confirmVm) {
            return switch (confirmVm.getPrompt()) {
                case MUST_UPGRADE -> JOptionPane.QUESTION_MESSAGE;
                case MAY_UPGRADE -> JOptionPane.WARNING_MESSAGE;
                case MAY_REPAIR -> JOptionPane.WARNING_MESSAGE;
                case FUTURE_MID_UPGRADE -> JOptionPane.ERROR_MESSAGE;
                case FUTURE_INCOMPATIBLE -> JOptionPane.ERROR_MESSAGE;
                case FUTURE_COMPATIBLE -> JOptionPane.WARNING_MESSAGE;
                case MUST_UPGRADE_NO_AUTH -> JOptionPane.ERROR_MESSAGE;
                case MAY_UPGRADE_NO_AUTH -> JOptionPane.WARNING_MESSAGE;
                case MAY_REPAIR_NO_AUTH -> JOptionPane.WARNING_MESSAGE;
            };
        }

        /**
         * Each prompt maps to its own translation key, while the title key is the same for every
         * prompt.
         */
        private String getConnectionMessage(ConnectingDatabaseVm.ConnectionConfirmationViewModel confirmVm) {
            return switch (confirmVm.getPrompt()) {
                case MUST_UPGRADE ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_MustUpgrade");
                case MAY_UPGRADE ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_MayUpgrade");
                case MAY_REPAIR ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_MayRepair");
                case FUTURE_MID_UPGRADE ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_FutureMidUpgrade");
                case FUTURE_INCOMPATIBLE ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_FutureIncompatible");
                case FUTURE_COMPATIBLE ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_FutureCompatible");
                case MUST_UPGRADE_NO_AUTH ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_MustUpgradeNoAuth");
                case MAY_UPGRADE_NO_AUTH ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_MayUpgradeNoAuth");
                case MAY_REPAIR_NO_AUTH ->
                        translation.getText("ConnectingDatabaseDialog_Confirm_MayRepairNoAuth");
            };
        }

    }

}
