package de.velribex.pam.db;

import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Optional;

/**
 * Holds either a driver error code (FIREBIRD_ERROR) or a CustomError (CUSTOM_ERROR). The
 * constructor asserts which Optional must be filled for each type.
 */
public class DatabaseError {
	private final ErrorType errorType;
	private final Optional<Integer> errorCode;
	private final Optional<CustomError> customError;
	private final Optional<Throwable> cause;
	private final DataAccess.DatabaseOperation operation;
	
	//NORMALIZED OR SIREN CODES
	public enum NormalizedCodes {
		/**
		 * The enum has no constants, so it can't be instantiated and only holds the int codes.
		 */
		;

		/**the database is damaged or unreadable*/
		public static final int DATABASE_DAMAGED = 323;
		
		/**the value of a parameter was not recognized*/
		public static final int UNRECOGNIZED_PARAMETER = 326;
		
		/**the database has been created with a different version of Firebird*/
		public static final int UNAVAILABLE_DATABASE = 344;

		/**there have been not enough rights to create the database*/
		public static final int NO_ADEQUATE_RIGHTS = 352;
		
		/**the service database has been created with a different version of Firebird (uses normalized ODS version to identify used versions)*/
		public static final int WRONG_ODS = 379;

		/**no password has been submitted*/
		public static final int PASSWORD_NOT_DEFINED = 472;

		/**the database file is currently in use by another user*/
		public static final int DATABASE_IN_USE = 510;

		/**couldn't connect to host*/
		public static final int SERVER_UNREACHABLE = 721;
		
		public static final int LOGIN_SAME_AS_ROLENAME = 745;

		/**an unspecified or remote error occured, there is no additional message*/
		public static final int NO_ADDITIONAL_MESSAGE = 999;
	}
	
	public enum ErrorType {
		FIREBIRD_ERROR, CUSTOM_ERROR
	}
	
	public enum CustomError {
		INSUFFICIENT_PERMISSIONS_TO_READ_TABLES, MISSING_REQUIRED_TABLES, UNKNOWN_EXCEPTION, UNSUPPORTED_DATABASE_VERSION, INVALID_AUTHORIZATION_SPEC
	}
	
	/**
	 * Authorization failures become a custom error. Every other SQLException keeps its vendor code
	 * from getErrorCode().
	 */
	static DatabaseError fromException(SQLException e, DataAccess.DatabaseOperation op) {
		if (e instanceof SQLInvalidAuthorizationSpecException) {
			return DatabaseError.fromCustom(CustomError.INVALID_AUTHORIZATION_SPEC, e, op);
		} else {
			return DatabaseError.fromCode(e.getErrorCode(), e, op);
		}
	}
	
	private static DatabaseError fromCode(int code, Exception e, DataAccess.DatabaseOperation op) {
		return new DatabaseError(ErrorType.FIREBIRD_ERROR, Optional.of(code), Optional.empty(), Optional.of(e), op);
	}
	
	static DatabaseError fromCustom(CustomError err, Exception e, DataAccess.DatabaseOperation op) {
		return new DatabaseError(ErrorType.CUSTOM_ERROR, Optional.empty(), Optional.of(err), Optional.of(e), op);
	}
	
	private DatabaseError(ErrorType errorType, Optional<Integer> errorCode, Optional<CustomError> customError, 
			Optional<Throwable> cause, DataAccess.DatabaseOperation operation) {
		this.errorType = errorType;
		this.errorCode = errorCode;
		this.customError = customError;
		this.cause = cause;
		this.operation = operation;
		
		// CUSTOM_ERROR exactly when customError is present, and FIREBIRD_ERROR requires a code.
		// These are checked only with assertions enabled.
		assert (errorType==ErrorType.CUSTOM_ERROR) == (customError.isPresent());
		if(errorType==ErrorType.FIREBIRD_ERROR) assert(errorCode.isPresent());
	}
	
	/**
	 * When customError is present, only UNKNOWN_EXCEPTION counts and the code is ignored.
	 * Otherwise only the last three digits of the code are compared, e.g. 335544344 % 1000 = 344,
	 * which is UNAVAILABLE_DATABASE. With no code the result is false.
	 */
	public boolean isMaybeTransient() {
		return customError.map(e->e==CustomError.UNKNOWN_EXCEPTION)
				.orElse(errorCode.map(ec->ec%1000 == 344).orElse(false));
	}
	
	public ErrorType getErrorType() {
		return errorType;
	}

	public Optional<Integer> getErrorCode() {
		return errorCode;
	}

	public Optional<CustomError> getCustomError() {
		return customError;
	}

	public Optional<Throwable> getCause() {
		return cause;
	}

	public DataAccess.DatabaseOperation getOperation() {
		return operation;
	}

	@Override
	public String toString() {
		return "DatabaseError [errorType=" + errorType + ", errorCode=" + errorCode + ", customError=" + customError + ", cause=" + cause + ", operation="
				+ operation + "]";
	}
}
