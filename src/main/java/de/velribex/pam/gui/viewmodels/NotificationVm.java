package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Utils;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.gui.viewmodels.tooling.SimpleAction;
import de.velribex.pam.gui.viewmodels.tooling.SimpleProperty;

/**
 * A view model that displays a message to the user.
 */
public class NotificationVm<T> implements DialogViewModel<Utils.NoData> {
    public static final ChildViewModels.ChildVmCategories CHILD_CATEGORIES = ChildViewModels.NO_CHILDREN.categories();

    private final ModalViewModel.ViewModelResult<Utils.NoData> viewModelResult = new ModalViewModel.ViewModelResult<>();
    private final T msg;

    /**
     * Constructs a notification VM for the given message.
     *
     * @param msg The message to display.
     */
    public NotificationVm(T msg) {
        this.msg = msg;
    }

    /**
     * @return The message displayed by this view.
     */
    public T getMessage() {
        return msg;
    }

    /**
     * Acknowledges the message and completes this view model's result.
     */
    public void acknowledge() {
        viewModelResult.complete(Utils.NoData.INSTANCE);
    }

    @Override
    public ModalViewModel.ViewModelResult<Utils.NoData> viewModelResult() {
        return viewModelResult;
    }

    @Override
    public ChildViewModels.ChildVmHandlerRegistrar childRegistrar() {
        return ChildViewModels.NO_CHILDREN.registrar();
    }

    @Override
    public Action closeAction() {
        return new SimpleAction(new SimpleProperty<>(true), this::acknowledge);
    }
}
