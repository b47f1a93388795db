package de.velribex.pam.gui.viewmodels.tooling;

import de.velribex.pam.Utils;
import de.velribex.pam.gui.view.tooling.DialogHandlers;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * Holds, for each declared category, the registered handlers and the children that are open right
 * now. A handler group registered while a child is open still receives that child.
 */
public final class ChildViewModels {
    public interface ChildVmHandlerRegistrar {
        /**
         * The {@link ChildVmHandlerGroup} must have a handler registered for
         * all of the declared categories.
         * This method can be called multiple times with different handler groups
         * @param handlerGroup An object with a handler for each declared category
         */
        void registerHandlers(ChildVmHandlerGroup handlerGroup);
    }

    @FunctionalInterface
    public interface ChildVmHandler<TViewModel extends ParentViewModel> {
        /**
         * Make a child viewmodel into a modal view (pop-up, confirm dialog, etc.)
         * @param child The child VM. Needs to be passed on to the view
         */
        void handleChild(TViewModel child);
    }

    /**
     * Runtime exception if there was a mismatch in the categories between
     * ChildViewModels and the DialogHandlers
     */
    public static class WrongChildVmHandlersException extends RuntimeException {
        private WrongChildVmHandlersException() {
        }

        private WrongChildVmHandlersException(String message, Throwable cause) {
            super(message, cause);
        }

        private WrongChildVmHandlersException(String message) {
            super(message);
        }

        private WrongChildVmHandlersException(Throwable cause) {
            super(cause);
        }
    }

    /// Category of a child view model
    ///
    /// This is a value object of category, it is only used to create and maintain the association between
    /// a child viewmodel category and a dialog handler
    ///
    /// - Handlers can be added,
    /// - child VMs can be triggered.
    /// - Use these objects as keys for dynamic generic maps
    /// @param name the name of the viewmodel category
    /// @param <TChild> the type of viewmodel for that case
    public record ChildVmCategory<TChild extends ModalViewModel<?>>(String name) {
    }

    /// A read-only set of categories
    public record ChildVmCategories(Set<ChildVmCategory<?>> categories) {
        /**
         * The copy is immutable and detached from the builder's HashSet. Set.copyOf throws on a
         * null set or a null element.
         */
        public ChildVmCategories {
            categories = Set.copyOf(categories);
        }

        public static ChildVmCategoriesBuilder newBuilder() {
            return new ChildVmCategoriesBuilder();
        }

        public boolean contains(ChildVmCategory<?> category) {
            return this.categories.contains(category);
        }
    }

    /// A convenience type that represents
    /// child view models without any categories
    public static final NoChildrenChildViewModel NO_CHILDREN = new NoChildrenChildViewModel();

    /**
     * State for one category. Handlers keep their registration order, and children are held by
     * identity, not equals.
     */
    private static final class CategoryData<T extends ModalViewModel<?>> {
        private final List<ChildVmHandler<T>> handlers = new ArrayList<>();

        // IdentityHashMap used as an identity set of the currently open instances
        private final IdentityHashMap<T, Void> openInstances = new IdentityHashMap<>();
    }

    private final PamEventThread eventThread;
    private final ChildVmCategories categories;
    // Handlers and open instances per category
    private final Map<ChildVmCategory<?>, CategoryData<?>> categoryData;
    /**
     * Bound once, so registrar() returns the same instance on every call.
     */
    private final ChildVmHandlerRegistrar registrar = this::registerHandlers;

    public ChildViewModels(ChildVmCategories childCategories, PamEventThread eventThread) {
        this.eventThread = eventThread;
        this.categories = childCategories;
        // There is exactly one CategoryData per declared category. For an undeclared category
        // getData returns null, and showAndAwait fails with a NullPointerException.
        this.categoryData = childCategories.categories.stream()
            .collect(Collectors.toMap(
                c -> c,
                c -> new CategoryData<>()
            ));
    }

    /**
     * Passes the child view model to every handler registered for the category and
     * waits on the event thread until the child view model has a result
     *
     * @param childViewModel The child view model to show
     * @param category       The category registered in a ChildViewModels
     * @param <TChild>       The type of the child view model
     * @param <TResult>      The return type of the child vm
     * @return The result of the child view model
     */
    public <TChild extends ModalViewModel<TResult>, TResult> TResult showAndAwait(TChild childViewModel, ChildVmCategory<TChild> category) {
        var resultFuture = new CompletableFuture<TResult>();
        // bindTo fires at once with the current value, so a child that is already complete
        // finishes the future immediately.
        childViewModel.viewModelResult().asProperty().bindTo(value -> value.newValue().ifPresent(resultFuture::complete));

        var instanceList = getData(category).openInstances;
        // Added before any handler is queued, so a handler group registered while waiting also
        // gets this child.
        instanceList.put(childViewModel, null);

        try {
            for (var handler : getData(category).handlers) {
                // Handlers are posted in registration order. onHandlersReady is posted after them,
                // so it runs once all handlers have the child.
                eventThread.invokeLater(() -> handler.handleChild(childViewModel));
            }
            eventThread.invokeLater(childViewModel::onHandlersReady);

            // Pumps events while blocking, so the posted handlers run during the wait. Throws
            // CompletionException if the future fails.
            return eventThread.await(resultFuture);
        } finally {
            // Removed even when await throws, so later registrations never receive a finished
            // child.
            instanceList.remove(childViewModel);
        }
    }

    /**
     * Like {@link #showAndAwait}, but callable from any thread. Off the event thread, showAndAwait
     * is run on the event thread while the calling thread blocks until the child view model has a
     * result.
     *
     * @throws InterruptedException if the calling thread is interrupted while waiting. The child
     *                              stays open.
     */
    public <TChild extends ModalViewModel<TResult>, TResult> TResult showAndAwaitAnyThread(TChild childViewModel, ChildVmCategory<TChild> category) throws InterruptedException {
        if (EventQueue.isDispatchThread()) {
            return showAndAwait(childViewModel, category);
        }
        try {
            return eventThread.supplyLater(() -> showAndAwait(childViewModel, category)).get();
        } catch (ExecutionException e) {
            // Rethrows what showAndAwait threw on the event thread.
            return Utils.returnOrRethrow(null, e.getCause());
        }
    }

    public ChildVmCategories categories() {
        return this.categories;
    }

    public ChildVmHandlerRegistrar registrar() {
        return this.registrar;
    }

    public static final class ChildVmHandlerGroup {

        private final Map<ChildVmCategory<?>, ChildVmHandler<?>> handlers = new HashMap<>();

        /**
         * A second add for the same category replaces the earlier handler.
         */
        public <T extends ModalViewModel<?>> void add(ChildVmCategory<T> confirmCategory, ChildVmHandler<T> handler) {
            this.handlers.put(confirmCategory, handler);
        }

        public boolean matchesCategories(ChildVmCategories categories) {
            // Exact set equality: a missing category and an extra category both fail.
            return Objects.equals(categories.categories(), this.handlers.keySet());
        }

        public <TChild extends ModalViewModel<?>> ChildVmHandler<TChild> getHandler(ChildVmCategory<TChild> category) {
            @SuppressWarnings("unchecked") final ChildVmHandler<TChild> childViewModelHandler = (ChildVmHandler<TChild>) handlers.get(category);
            return childViewModelHandler;
        }

        public boolean isEmpty() {
            return handlers.isEmpty();
        }
    }

    public static final class NoChildrenChildViewModel {
        private final ChildVmCategories categories = ChildVmCategories.newBuilder().build();
        private final ChildVmHandlerRegistrar registrar = handlerGroup -> {
            if (!handlerGroup.isEmpty()) {
                throw new WrongChildVmHandlersException("The handlerGroup contained handlers, but this ChildViewModel has no categories!");
            }
        };

        private NoChildrenChildViewModel() {
        }

        public ChildVmCategories categories() {
            return this.categories;
        }

        public ChildVmHandlerRegistrar registrar() {
            return this.registrar;
        }
    }

    private <T extends ModalViewModel<?>> CategoryData<T> getData(ChildVmCategory<T> category) {
        @SuppressWarnings("unchecked") CategoryData<T> uncasted = (CategoryData<T>) this.categoryData.get(category);
        return uncasted;
    }

    private void registerHandlers(ChildVmHandlerGroup handlerGroup) {
        // Checked before anything is added, so a mismatched group leaves no handlers registered.
        if (!handlerGroup.matchesCategories(categories)) {
            throw new WrongChildVmHandlersException("Registering the handler group failed because the set of handled categories differs from the set of declared categories.");
        }
        for (var category : categories.categories()) {
            registerHandler(handlerGroup, category);
        }
    }

    private <TChild extends ModalViewModel<?>> void registerHandler(ChildVmHandlerGroup handlerGroup, ChildVmCategory<TChild> category) {
        // Handlers accumulate. If two groups are registered, every later child goes to both.
        CategoryData<TChild> data = getData(category);
        var handler = handlerGroup.getHandler(category);
        data.handlers.add(handler);
        for (var openedInstance : data.openInstances.keySet()) {
            // Called directly on the registering thread, not posted to the event thread.
            handler.handleChild(openedInstance);
        }
    }

    /**
     * Helper to replace a dialog view model call.
     *
     * @param viewModel the ViewModel to be displayed as the given view
     * @param view      The view that should be displayed
     * @param <TResult> the result type of the dialog, e.g. {@link Boolean} for a confirmation
     *                  dialogs
     * @return result of the dialog
     */
    public static <TViewModel extends ModalViewModel<TResult>, TView, TResult> TResult legacyOpenDialog(TViewModel viewModel, TView view, Class<TView> viewClass, ChildViewModelsFactory childVmsFactory) {
        final ChildViewModels.ChildVmCategoriesBuilder builder = ChildViewModels.ChildVmCategories.newBuilder();
        // A fresh builder per call, so the fixed name can never collide.
        final ChildVmCategory<TViewModel> category = builder.register("legacy");
        final ChildViewModels.ChildVmCategories categories = builder.build();

        final ChildViewModels childVms = childVmsFactory.makeFor(categories);

        class FakeParentVm implements ParentViewModel {
            private final ChildViewModels childVms;

            FakeParentVm(ChildViewModels childVms) {
                this.childVms = childVms;
            }

            @Override
            public ChildVmHandlerRegistrar childRegistrar() {
                return this.childVms.registrar();
            }
        }

        final FakeParentVm fakeParentVm = new FakeParentVm(childVms);

        // The factory ignores the model and always returns the view instance passed in.
        final DialogHandlers<Void> dialogHandlers = DialogHandlers.newBuilder(categories, Void.class)
            .handleCategory(category, viewClass, (v, model) -> view)
            .build();

        // null is the Void context value.
        dialogHandlers.handleChildrenOf(fakeParentVm, null);

        // Blocks until the view model completes, pumping events meanwhile.
        return childVms.showAndAwait(viewModel, category);
    }

    public static class ChildVmCategoriesBuilder {
        private final HashSet<ChildVmCategory<?>> categories = new HashSet<>();
        private boolean wasConstructed = false;

        /**
         * Categories are equal by name alone, so a repeated name is rejected even with a different
         * type argument.
         */
        public <TChild extends ModalViewModel<?>> ChildVmCategory<TChild> register(String name) {
            final var category = new ChildVmCategory<TChild>(name);
            if (categories.add(category)) return category;
            throw new IllegalStateException(String.format("Another category with the name \"%s\" already exists.", name));
        }

        public ChildVmCategories build() {
            // Single use. build copies the set, so later register calls do not change the built
            // categories.
            if (this.wasConstructed) {
                throw new IllegalStateException("A builder can only be used once.");
            }
            this.wasConstructed = true;
            return new ChildVmCategories(categories);
        }
    }

    @FunctionalInterface
    public interface ChildViewModelsFactory {
        ChildViewModels makeFor(ChildVmCategories categories);

        static ChildViewModelsFactory makeDefault() {
            // The event queue is fetched once and shared by every ChildViewModels this factory
            // makes.
            final PamEventThread eventThread = PamEventThread.makeFromToolkit();
            return categories -> new ChildViewModels(categories, eventThread);
        }
    }
}
