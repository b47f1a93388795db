/*
 * Unchecked exception for misconfigured text formats; its constructors are package-private, so
 * only this package can create new instances.
 */
package de.velribex.pam.io.text;

public class TextFileFormatException extends RuntimeException {
    TextFileFormatException() {
        super();
    }

    TextFileFormatException(String msg) {
        super(msg);
    }

    TextFileFormatException(Throwable cause) {
        super(cause);
    }

    TextFileFormatException(String s, Throwable cause) {
        super(s, cause);
    }
}
