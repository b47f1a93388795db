/*
 * Turns a database failure into an operation and an error description for the GUI. getError
 * branches on the error type. Firebird errors are reduced to the last three digits of their code
 * and switched on, and for some codes the result also depends on the failed operation or on the
 * cause's message. Other errors map their custom error constant to exactly one description. An
 * unsupported on-disk structure becomes an UnsupportedOdsError record with readable release names
 * instead of an enum constant.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseError;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DatabaseErrorVm {

	/**
	 * Sealed so that callers can switch exhaustively over the two kinds of description: a plain
	 * enum constant, or the record with version details.
	 */
	public sealed interface ErrorDescription permits ErrorDescriptionEnum, UnsupportedOdsError {
	}

	public record UnsupportedOdsError(String expected, String found) implements ErrorDescription {
		/**
		 * getError passes keys not listed here through unchanged, so an unknown structure version
		 * still shows its raw number.
		 */
		public static final Map<String, String> ODS_TO_VERSION = Map.of(
				"10.0", "Firebird 1.0",
				"10.1", "Firebird 1.5",
				"11.0", "Firebird 2.0",
				"11.1", "Firebird 2.1",
				"11.2", "Firebird 2.5",
				"12.0", "Firebird 3.0",
				"13.0", "Firebird 4.0",
				"13.1", "Firebird 5.0"
		);
	}

	public enum Operation {
		CONNECT,
		CREATE,
		DELETE
	}

	public enum ErrorDescriptionEnum implements ErrorDescription {
		SERVER_UNREACHABLE,
		SERVER_UNREACHABLE_LOCALHOST,
		PASSWORD_NOT_DEFINED,
		UNAVAILABLE_DATABASE,
		DATABASE_ALREADY_EXISTS,
		DATABASE_IN_USE,
		DATABASE_DAMAGED,
		NO_ADEQUATE_RIGHTS,
		LOGIN_SAME_AS_ROLENAME,
		UNKNOWN_ERROR,
		INSUFFICIENT_PERMISSIONS_TO_READ_TABLES,
		NOT_MATERIAL_DATABASE,
		UNSUPPORTED_DATABASE_VERSION
	}

	private final DatabaseError dbError;

	DatabaseErrorVm(DatabaseError dbError) {
		this.dbError = dbError;
	}

	public Operation getOperation() {
		// This switch has no default, so adding a database operation constant stops compilation
		// until the new constant is mapped here.
		return switch (this.dbError.getOperation()) {
			case CONNECT_DATABASE -> Operation.CONNECT;
			case CREATE_DATABASE -> Operation.CREATE;
			case DELETE_DATABASE -> Operation.DELETE;
		};
	}

	public ErrorDescription getError() {
		if (this.dbError.getErrorType() == DatabaseError.ErrorType.FIREBIRD_ERROR) {
			// Firebird errors must carry a code, otherwise an AssertionError is thrown. Only the
			// last three digits are compared, e.g. 7000344 % 1000 = 344.
			int errorCode = this.dbError.getErrorCode().orElseThrow(AssertionError::new) % 1000;
			return switch (errorCode) {
				// use DatabaseOperation to distingiush between two meanings with the same error code
				case 323 -> ErrorDescriptionEnum.DATABASE_DAMAGED;
				// Only a create attempt gives this code a specific meaning; after a connect or
				// delete it stays unknown.
				case 326 -> this.dbError.getOperation() == DataAccess.DatabaseOperation.CREATE_DATABASE
						? ErrorDescriptionEnum.DATABASE_ALREADY_EXISTS
						: ErrorDescriptionEnum.UNKNOWN_ERROR;
				case 344 -> this.dbError.getOperation() == DataAccess.DatabaseOperation.CREATE_DATABASE
						? ErrorDescriptionEnum.DATABASE_ALREADY_EXISTS
						: ErrorDescriptionEnum.UNAVAILABLE_DATABASE;
				case 510 -> ErrorDescriptionEnum.DATABASE_IN_USE;
				case 352 -> ErrorDescriptionEnum.NO_ADEQUATE_RIGHTS;
				case 472 -> ErrorDescriptionEnum.PASSWORD_NOT_DEFINED;
				case 745 -> ErrorDescriptionEnum.LOGIN_SAME_AS_ROLENAME;
				// A missing cause counts as the general case; only a cause message that names
				// localhost selects the localhost variant.
				case 721 -> this.dbError.getCause().filter(t -> t.getMessage().contains("Unable to complete network request to host \"localhost\"."))
						.isPresent()
						? ErrorDescriptionEnum.SERVER_UNREACHABLE_LOCALHOST
						: ErrorDescriptionEnum.SERVER_UNREACHABLE;
				case 379 -> {
					String expectedOds;
					String foundOds;
					// The message names the found version first and the supported one second. For
					// example, "found 12.0, support 13.0" yields expected "Firebird 4.0" and found
					// "Firebird 3.0".
					var pattern = Pattern.compile("found ([\\d.]+), support ([\\d.]+)");
					var matcher = pattern.matcher(this.dbError.getCause().get().getMessage());
					if (matcher.find()) {
						foundOds = matcher.group(1);
						expectedOds = matcher.group(2);
						foundOds = UnsupportedOdsError.ODS_TO_VERSION.getOrDefault(foundOds, foundOds);
						expectedOds = UnsupportedOdsError.ODS_TO_VERSION.getOrDefault(expectedOds, expectedOds);
						yield new UnsupportedOdsError(expectedOds, foundOds);
					} else {
						// Placeholders are used when the message does not have the expected shape.
						yield new UnsupportedOdsError("???", "???");
					}
				}
				default -> ErrorDescriptionEnum.UNKNOWN_ERROR;
			};
		} else {
			// Non-Firebird errors must carry a custom error, otherwise an AssertionError is
			// thrown.
			return switch (this.dbError.getCustomError().orElseThrow(AssertionError::new)) {
				case INVALID_AUTHORIZATION_SPEC -> ErrorDescriptionEnum.PASSWORD_NOT_DEFINED;
				case INSUFFICIENT_PERMISSIONS_TO_READ_TABLES ->
						ErrorDescriptionEnum.INSUFFICIENT_PERMISSIONS_TO_READ_TABLES;
				case MISSING_REQUIRED_TABLES -> ErrorDescriptionEnum.NOT_MATERIAL_DATABASE;
				case UNKNOWN_EXCEPTION -> ErrorDescriptionEnum.UNKNOWN_ERROR;
				case UNSUPPORTED_DATABASE_VERSION -> ErrorDescriptionEnum.UNSUPPORTED_DATABASE_VERSION;
			};
		}
	}

}
