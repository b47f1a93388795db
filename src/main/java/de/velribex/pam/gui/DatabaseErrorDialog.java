/*
 * Builds the text of an error NotificationDialog from a database error view model. make joins a
 * translated prefix for the failed operation to a translated description of the error, then passes
 * it to NotificationDialog.newErrorMessage with the same view model.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.gui.viewmodels.DatabaseErrorVm;
import de.velribex.pam.gui.viewmodels.NotificationVm;

import java.awt.Component;

public class DatabaseErrorDialog {

	/**
	 * Example: a DELETE that failed with DATABASE_IN_USE gives the DatabaseDeleteFailed text, a
	 * line break, then the DatabaseIsInUse text.
	 */
	public static NotificationDialog make(Component parentComponent, Translation translation, NotificationVm<DatabaseErrorVm> notificationViewModel) {
		String msg = getMessage(translation, notificationViewModel.getMessage());
		return NotificationDialog.newErrorMessage(parentComponent, msg, notificationViewModel, translation);
	}

	private static String getMessage(Translation translation, DatabaseErrorVm viewModel) {
		// Only CREATE and DELETE get a header line; any other operation shows the error text
		// alone.
		String prefix = switch (viewModel.getOperation()) {
			case CREATE -> translation.getText("DatabaseCreateFailed") + "\n";
			case DELETE -> translation.getText("DatabaseDeleteFailed") + "\n";
			default -> "";
		};
		String msg = getErrorMessage(translation, viewModel);
		return prefix + msg;
	}

	private static String getErrorMessage(Translation translation, DatabaseErrorVm viewModel) {
		// A switch expression must be exhaustive and this one has no default, so a new error kind
		// will not compile until it gets a case here.
		return switch (viewModel.getError()) {
			case DatabaseErrorVm.ErrorDescriptionEnum.SERVER_UNREACHABLE -> translation.getText("ServerUnreachable");
			case DatabaseErrorVm.ErrorDescriptionEnum.SERVER_UNREACHABLE_LOCALHOST -> translation.getText("ServerUnreachableLocalhost");
			case DatabaseErrorVm.ErrorDescriptionEnum.PASSWORD_NOT_DEFINED -> translation.getText("PasswordNotDefined");
			case DatabaseErrorVm.ErrorDescriptionEnum.UNAVAILABLE_DATABASE -> translation.getText("DatabaseOrPasswortNotExisting");
			case DatabaseErrorVm.ErrorDescriptionEnum.DATABASE_ALREADY_EXISTS -> translation.getText("DatabaseAlreadyExists");
			case DatabaseErrorVm.ErrorDescriptionEnum.DATABASE_IN_USE -> translation.getText("DatabaseIsInUse");
			case DatabaseErrorVm.ErrorDescriptionEnum.DATABASE_DAMAGED -> translation.getText("DatabaseDamaged");
			case DatabaseErrorVm.ErrorDescriptionEnum.NO_ADEQUATE_RIGHTS -> translation.getText("NoAdequateRights");
			case DatabaseErrorVm.ErrorDescriptionEnum.LOGIN_SAME_AS_ROLENAME -> translation.getText("LoginSameAsRoleName");
			case DatabaseErrorVm.ErrorDescriptionEnum.UNKNOWN_ERROR -> translation.getText("UnknownError");
			case DatabaseErrorVm.ErrorDescriptionEnum.INSUFFICIENT_PERMISSIONS_TO_READ_TABLES -> translation.getText("NoDatabaseAuthorization");
			case DatabaseErrorVm.ErrorDescriptionEnum.NOT_MATERIAL_DATABASE -> translation.getText("NotACorrectMaterialDatabase");
			case DatabaseErrorVm.ErrorDescriptionEnum.UNSUPPORTED_DATABASE_VERSION -> translation.getText("UnsupportedDatabaseVersion");
			// The record pattern binds details so that the expected and found values fill the
			// UnsupportedOds text.
			case DatabaseErrorVm.UnsupportedOdsError details -> translation.generateText("UnsupportedOds", details.expected(), details.found());
		};
	}
}
