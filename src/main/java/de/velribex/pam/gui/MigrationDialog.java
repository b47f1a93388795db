/*
 * A Swing dialog that shows the progress of a database migration run by a MigrationVm view model
 * and lets the user confirm or cancel it. The constructor builds each widget and binds it to a
 * view-model property, so the label text, progress bars, log text and button states follow the
 * model. It then lays the widgets out in a GridBagLayout and packs the dialog. Button clicks are
 * forwarded to the view model's OK and Cancel actions. Notifications in the view model's error
 * category become error dialogs through onMigrationError.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.viewmodels.MigrationVm;
import de.velribex.pam.gui.viewmodels.NotificationVm;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MigrationDialog extends JDialog {
	/**
	 * Registers onMigrationError to build a NotificationDialog for each child notification in the
	 * view model's error category.
	 */
	@ChildDialogs
	private static final DialogHandlers<MigrationDialog> DIALOG_HANDLERS = DialogHandlers
					.newBuilder(MigrationVm.CHILD_CATEGORIES, MigrationDialog.class)
					.handleCategory(MigrationVm.ERROR_CATEGORY, NotificationDialog.class, MigrationDialog::onMigrationError)
					.build();

	/**
	 * Stored because onMigrationError runs after construction and needs it to look up message
	 * texts.
	 */
	private final Translation translation;

	public MigrationDialog(Translation translation, Dialog parent, boolean modal, MigrationVm viewModel) {
		super(parent, modal);
		this.translation = translation;

		DialogView.associateWithViewModel(this, viewModel);
		setTitle(translation.getText("MigrationDialog_Title"));
		setLayout(new GridBagLayout());

		JLabel backupInfo = new JLabel();
		// An empty backup path means the backup is still running; once a path is present, the
		// label shows it inside the translated message.
		viewModel.backupPath().bindTo(evt -> {
			if (evt.newValue().isPresent()) {
				backupInfo.setText(translation.generateText("MigrationDialog_BackupPath", evt.newValue().get()));
			} else {
				backupInfo.setText(translation.getText("MigrationDialog_BackupRunning"));
			}
		});

		JProgressBar migrationProgressBar = new JProgressBar();
		// finishedSteps sets the value and numberOfSteps sets the maximum against the default
		// minimum of 0, so 3 finished of 5 steps fills the bar to 60%.
		viewModel.finishedSteps().bindTo(evt -> migrationProgressBar.setValue(evt.newValue()));
		viewModel.numberOfSteps().bindTo(evt -> migrationProgressBar.setMaximum(evt.newValue()));

		JProgressBar subProgressBar = new JProgressBar();
		// This bar shows no fraction, only an indeterminate animation while the view model reports
		// that work is in progress.
		viewModel.isWorking().bindTo(evt -> subProgressBar.setIndeterminate(evt.newValue()));

		JTextArea logArea = new JTextArea(40, 80);
		logArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(logArea);

		JButton okButton = new JButton(translation.getText("MigrationDialog_OK"));
		okButton.addActionListener(event -> viewModel.okAction().execute());
		viewModel.okAction().isEnabled().bindTo(evt -> okButton.setEnabled(evt.newValue()));

		JButton cancelButton = new JButton(translation.getText("MigrationDialog_Cancel"));
		cancelButton.addActionListener(event -> viewModel.cancelAction().execute());
		viewModel.cancelAction().isEnabled().bindTo(evt -> cancelButton.setEnabled(evt.newValue()));

		// Each change replaces the whole log text rather than appending to it.
		viewModel.logOutput().bindTo(evt -> logArea.setText(evt.newValue()));

		Insets insets = new Insets(2, 2, 2, 2);
		add(backupInfo, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		add(migrationProgressBar, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(subProgressBar, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		// Only the log has a vertical weight, so any extra height from resizing goes to it.
		add(scrollPane, new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		// The glue takes all spare width in the button row, which pushes OK and Cancel to the
		// right edge.
		add(Box.createGlue(), new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(okButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		add(cancelButton, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));

		pack();
	}

	private NotificationDialog onMigrationError(NotificationVm<MigrationVm.MigrationErrorVm> notificationVm){
		// Maps the error type to its translated message text.
		String msg = switch (notificationVm.getMessage().getErrorType()) {
			case INSUFFICIENT_RIGHTS -> {
				yield translation.getText("DatabaseMigrationNoPermission");
			}
			case UNKNOWN_ERROR -> {
				yield translation.getText("DatabaseMigrationUnknownError");
			}
			case BACKUP_FAILED -> {
				yield translation.getText("DatabaseMigrationBackupFailed");
			}
			case DATABASE_IN_USE -> {
				yield translation.getText("DatabaseMigrationDatabaseInUse");
			}
			case COULD_NOT_ONLINE_DATABASE -> {
				yield translation.getText("DatabaseMigrationCouldNotOnlineDatabase");
			}
		};

		// The error dialog is owned by this dialog and is also given the notification view model.
		return NotificationDialog.newErrorMessage(this, msg, notificationVm, translation);
	}
}
