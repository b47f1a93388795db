/*
 * Unchecked exception for an attribute key that never applies to a given material kind; it keeps
 * the key for callers and names both key and kind in its message.
 */
package de.velribex.pam.model;

public final class InapplicableAttributeException extends RuntimeException {
    private final MaterialAttributeKey key;

    public InapplicableAttributeException(MaterialAttributeKey key, Kind kind) {
        super("The attribute %s is never applicable to materials of kind %s"
                .formatted(key.name(), kind));
        this.key = key;
    }

    public MaterialAttributeKey key() {
        return key;
    }
}
