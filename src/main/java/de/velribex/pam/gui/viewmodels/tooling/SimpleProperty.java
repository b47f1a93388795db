/*
 * Writable property holding one value and notifying handlers on every set.
 */
package de.velribex.pam.gui.viewmodels.tooling;

public class SimpleProperty<T> implements WritableProperty<T> {

    private final SimpleEventSource<PropertyChangedEvent<T>> onChange = new SimpleEventSource<>();
    private T value;

    public SimpleProperty(T value) {
        this.value = value;
    }

    @Override
    public EventSource<PropertyChangedEvent<T>> onChange() {
        return onChange;
    }

    @Override
    public void set(T value) {
        this.value = value;
        // Raised even when the value is unchanged, and only after the field is updated, so
        // handlers calling get see the new value.
        onChange.raise(new PropertyChangedEvent<>(value));
    }

    @Override
    public T get() {
        return value;
    }
}
