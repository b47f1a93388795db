/*
 * Modal view model with a close action, counted as closed once a result is present.
 */
package de.velribex.pam.gui.viewmodels.tooling;

import java.util.Optional;

public interface DialogViewModel<T> extends ModalViewModel<T> {
    Action closeAction();

    default ReadableProperty<Boolean> isClosed() {
        return viewModelResult().asProperty().map(Optional::isPresent);
    }
}
