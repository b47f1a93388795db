/*
 * Observable value: get reads the current value, onChange delivers each new value, bindTo
 * subscribes and replays the current value once, and map derives a property that follows its base
 * through a mapping function.
 */
package de.velribex.pam.gui.viewmodels.tooling;

import java.util.function.Function;

/**
 * The same concept as in JavaFX
 *
 * @implNote There is a SimpleProperty for easier implementation
 */
public interface ReadableProperty<T> {
    EventSource<PropertyChangedEvent<T>> onChange();

    T get();


    /**
     * Adding the handler before the immediate call means it sees the current value first and then
     * every later change.
     */
    default void bindTo(EventSource.EventHandler<PropertyChangedEvent<T>> handler) {
        onChange().addHandler(handler);
        handler.handleEvent(new PropertyChangedEvent<T>(this.get()));
    }

    default <U> ReadableProperty<U> map(Function<T, U> mapping) {
        class MappedReadableProperty implements ReadableProperty<U>, AutoCloseable {

            private final SimpleEventSource<PropertyChangedEvent<U>> onChange = new SimpleEventSource<>();
            private final ReadableProperty<T> base;
            /**
             * Held in a field so close removes the same handler instance the constructor added.
             */
            private final EventSource.EventHandler<PropertyChangedEvent<T>> handler = this::notifyHandlers;

            MappedReadableProperty(ReadableProperty<T> base) {
                this.base = base;
                base.onChange().addHandler(handler);
            }

            private void notifyHandlers(PropertyChangedEvent<T> srcEvent) {
                // Each base change is mapped once per event, so mapped handlers receive the
                // converted value, e.g. true becomes false under not.
                var calculated = mapping.apply(srcEvent.newValue());
                onChange.raise(new PropertyChangedEvent<>(calculated));
            }

            @Override
            public EventSource<PropertyChangedEvent<U>> onChange() {
                return onChange;
            }

            @Override
            public U get() {
                // Recomputed from the base on every read rather than cached, so it matches the
                // base's current value.
                return mapping.apply(base.get());
            }

            @Override
            public void close() throws Exception {
                base.onChange().removeHandler(handler);
            }
        }
        return new MappedReadableProperty(this);
    }

    record PropertyChangedEvent<T>(T newValue) {
    }
}
