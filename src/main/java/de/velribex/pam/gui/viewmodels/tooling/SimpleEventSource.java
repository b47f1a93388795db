/*
 * Event source that keeps handlers in insertion order and calls each synchronously when raise is
 * called.
 */
package de.velribex.pam.gui.viewmodels.tooling;

import java.util.ArrayList;
import java.util.Collection;

public class SimpleEventSource<E> implements EventSource<E> {
    private final Collection<EventHandler<E>> handlers = new ArrayList<>();

    @Override
    public void addHandler(EventHandler<E> handler) {
        handlers.add(handler);
    }

    @Override
    public void removeHandler(EventHandler<E> handler) {
        // Removes one occurrence by equals; a handler added twice is called twice until removed
        // twice.
        handlers.remove(handler);
    }

    public void raise(E event) {
        for (var handler : this.handlers) handler.handleEvent(event);
    }
}
