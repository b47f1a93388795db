/*
 * Checked exception type whose four constructors hand an optional message and cause straight to
 * Exception, adding no state beyond its serial version.
 */
package de.velribex.pam;

/**
 * Base of the program's own checked exceptions.
 */
public class PAMException extends Exception {

    private static final long serialVersionUID = 1L;

    public PAMException() {
        super();
    }

    public PAMException(String message) {
        super(message);
    }

    public PAMException(Throwable cause) {
        super(cause);
    }

    public PAMException(String message, Throwable cause) {
        super(message, cause);
    }
}
