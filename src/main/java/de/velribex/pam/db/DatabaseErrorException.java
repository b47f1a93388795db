/*
 * Wraps a DatabaseError in a checked exception whose message is the error's toString and whose
 * cause is the error's own cause, or none; the SQLException overload first classifies the
 * exception through DatabaseError.fromException.
 */
package de.velribex.pam.db;

import java.sql.SQLException;

public class DatabaseErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	private final DatabaseError dbError;
	
	static DatabaseErrorException from(SQLException e, DataAccess.DatabaseOperation op) {
		return from(DatabaseError.fromException(e, op));
	}
	
	static DatabaseErrorException from(DatabaseError dbError) {
		return new DatabaseErrorException(dbError, dbError.getCause().orElse(null));
	}
	
	private DatabaseErrorException(DatabaseError dbError, Throwable cause) {
		super(dbError.toString(), cause);
		this.dbError = dbError;
	}

	public DatabaseError getDbError() {
		return dbError;
	}
}
