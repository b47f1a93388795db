package de.velribex.pam.gui.viewmodels.tooling;

/**
 * The same concept as in JavaFX
 *
 * @implNote There is a SimpleEventSource for easier implementation
 */
public interface EventSource<E> {
    @FunctionalInterface
    public interface EventHandler<E> {
        void handleEvent(E event);
    }

    /**
     * Handlers are kept by reference. Remove with the same instance that was added, because
     * lambdas compare by identity.
     */
    void addHandler(EventHandler<E> handler);

    void removeHandler(EventHandler<E> handler);
}
