package de.velribex.pam.gui.viewmodels.tooling;

/**
 * The same concept as in JavaFX
 */
public interface Action {
    ReadableProperty<Boolean> isEnabled();

    void execute();

    /**
     * The flag is read once, just before running. A disabled action does nothing and reports
     * nothing.
     */
    default void executeIfEnabled() {
        if (isEnabled().get()) {
            execute();
        }
    }
}
