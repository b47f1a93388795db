/*
 * Modal view model whose one-shot result is an observable Optional that stays empty until complete
 * stores a value.
 */
package de.velribex.pam.gui.viewmodels.tooling;

import java.util.Optional;

public interface ModalViewModel<T> extends ParentViewModel {
    default void onHandlersReady() {
    }

    ViewModelResult<T> viewModelResult();

    class ViewModelResult<T> {
        private final SimpleProperty<Optional<T>> result = new SimpleProperty<>(Optional.empty());

        public ReadableProperty<Optional<T>> asProperty() {
            return result;
        }

        /**
         * Notifies every result handler; Optional.of rejects a null value.
         */
        public void complete(T value) {
            result.set(Optional.of(value));
        }

        public ReadableProperty<Boolean> isComplete() {
            return result.map(Optional::isPresent);
        }
    }
}
