/*
 * A migration exception whose constructors are package-private, so only code in the migrations
 * package can create it. Each constructor passes its arguments straight to MigrationException.
 */
package de.velribex.pam.db.migrations;

public class UnknownMigrationException extends MigrationException {

    private static final long serialVersionUID = -9025833168885661317L;

    UnknownMigrationException() {
        super();
    }

    UnknownMigrationException(String message, Throwable cause) {
        super(message, cause);
    }

    UnknownMigrationException(String msg) {
        super(msg);
    }

    UnknownMigrationException(Throwable cause) {
        super(cause);
    }

}
