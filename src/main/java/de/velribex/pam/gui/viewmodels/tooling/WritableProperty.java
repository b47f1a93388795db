package de.velribex.pam.gui.viewmodels.tooling;

/**
 * The same concept as in JavaFX
 *
 * @implNote There is a SimpleProperty for easier implementation
 */
public interface WritableProperty<T> extends ReadableProperty<T> {
    /**
     * SimpleProperty notifies onChange handlers on every call, even when the value does not
     * change.
     */
    void set(T value);
}
