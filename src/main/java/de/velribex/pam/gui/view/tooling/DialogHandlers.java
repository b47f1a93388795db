package de.velribex.pam.gui.view.tooling;

import static java.lang.String.format;
import static java.lang.reflect.Modifier.isFinal;
import static java.lang.reflect.Modifier.isStatic;

import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmCategories;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmCategory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmHandlerGroup;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ParentViewModel;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;
import java.util.Set;

import javax.swing.JDialog;

/**
 * A class type to configure / resolve the handlers of child view models
 * using {@link JDialog JDialogs} which are opened for these child view models.
 *
 * <p>To create an instance, use {@link #newBuilder(ChildVmCategories, Class)}.</p>
 * <p>A dialog with categories <i>A</i>, <i>B</i> and <i>C</i> should <b>declare</b> these handlers like so,
 * every category must be handled:</p>
 * <pre>{@code
 * static final DialogHandlers<EditSubstanceDialog> IONTL_HANDLERS = DialogHandlers
 *         .newBuilder(A_B_C_CHILDREN, EditSubstanceDialog.class)
 *         .handleCategory(CHILD_A, DialogA.class, CONSTRUCTOR_REF_A)
 *         .handleCategory(CHILD_B, DialogB.class, CONSTRUCTOR_REF_B)
 *         .handleCategory(CHILD_C, DialogC.class, CONSTRUCTOR_REF_C)
 *         .build();
 * }</pre>
 *
 * <p>Also add <b>one</b> field like this:</p>
 * <pre>{@code
 *       @ChildDialogs private static final DialogHandlers<EditSubstanceDialog> CHILD_DIALOGS = ...
 * }</pre>
 *
 * <p>Before showing a child dialog, make sure to use this {@code DialogHandlers} instance
 * to {@link #handleChildrenOfAny(ParentViewModel, Object) handle all registered} child view models.</p><br>
 * That's it!
 *
 * @param <TParentView> The dialog class
 */
public final class DialogHandlers<TParentView> {
    /**
     * Exactly one handler per parent category. The set is an unmodifiable copy.
     */
    private final Set<CategoryHandler<TParentView, ?, ?>> handlers;
    private final Class<TParentView> parentViewClass;

    /**
     * A DialogWithCustomShow has its own {@link #show()} method
     */
    public interface DialogWithCustomShow {
        void show();
    }

    @FunctionalInterface
    public interface ChildDialogShower<TChildView> {
        /** Shows a {@link JDialog} by calling {@code setVisible(true)}. */
        ChildDialogShower<? extends JDialog> SHOW_JDIALOG = d -> d.setVisible(true);
        /** Shows a {@link DialogWithCustomShow} by calling its own {@link DialogWithCustomShow#show() show()} method. */
        ChildDialogShower<? extends DialogWithCustomShow> SHOW_CUSTOM = DialogWithCustomShow::show;
        void show(TChildView childView);
    }

    @FunctionalInterface
    public interface ChildDialogProducer<TParentView, TChildVm, TChildView> {
        /** If your constructor doesn't need all parameters, use a lambda */
        TChildView makeChild(TParentView parentView, TChildVm viewModel);
    }

    /** @see #newBuilder(ChildVmCategories, Class) */
    public static final class DialogHandlersBuilder<TParentView> {
        private final ChildVmCategories childCategories;
        private final HashMap<ChildVmCategory<?>, CategoryHandler<TParentView, ?, ?>> handledCategories = new HashMap<>();
        private final Class<TParentView> parentViewClass;

        private DialogHandlersBuilder(ChildVmCategories childCategories, Class<TParentView> parentViewClass) {
            this.childCategories = childCategories;
            this.parentViewClass = parentViewClass;
        }

        /**
         * Describes how a child of type {@code <TChildVm>} opens in a Dialog of type {@code <TChildView>}.
         * @param viewClass  Subclass of {@link DialogWithCustomShow} (custom {@link DialogWithCustomShow#show() show()} method) or {@link JDialog} (shown with {@code setVisible(true)})
         * @param childFactory The generator of the child dialog. Consider using a method reference or a lambda.
         */
        public <TChildVm extends ModalViewModel<?>, TChildView>
        DialogHandlersBuilder<TParentView> handleCategory(ChildVmCategory<TChildVm> category, Class<TChildView> viewClass, ChildDialogProducer<TParentView, TChildVm, TChildView> childFactory) {
            // The show strategy is picked when the handlers are declared. A class that is neither
            // kind fails then, not when a child opens.
            final var modalShower = findShower(viewClass);
            return handleCategory(category, viewClass, childFactory, modalShower);
        }

        @SuppressWarnings("unchecked")
        private static <TChildView> ChildDialogShower<TChildView> findShower(Class<TChildView> viewClass) {
            // Checked first, so a JDialog subclass that also implements DialogWithCustomShow uses
            // its own show(), not setVisible(true).
            if (DialogWithCustomShow.class.isAssignableFrom(viewClass)) {
                // The unchecked cast holds because viewClass is assignable to the type the shower
                // accepts.
                final ChildDialogShower<TChildView> showCustom = (ChildDialogShower<TChildView>) ChildDialogShower.SHOW_CUSTOM;
                return showCustom;
            } else if (JDialog.class.isAssignableFrom(viewClass)) {
                final ChildDialogShower<TChildView> showJDialog = (ChildDialogShower<TChildView>) ChildDialogShower.SHOW_JDIALOG;
                return showJDialog;
            } else {
                throw new IllegalDialogHandlersException(format(
                        "The class %s must either be a JDialog or implement DialogWithCustomShow!",
                        viewClass
                ));
            }
        }

        private <TChildVm extends ModalViewModel<?>, TChildView>
        DialogHandlersBuilder<TParentView> handleCategory(ChildVmCategory<TChildVm> category, Class<TChildView> viewClass, ChildDialogProducer<TParentView, TChildVm, TChildView> childFactory, ChildDialogShower<TChildView> modalShower) {
            // Rejects categories the parent does not declare. Calling twice for one category keeps
            // only the later handler.
            if (!childCategories.contains(category)) {
                throw new IllegalDialogHandlersException(
                        format("The category %s does not exist in the parent. Remove this call.", category)
                );
            }
            handledCategories.put(category, new CategoryHandler<>(category, viewClass, childFactory, modalShower));
            return this;
        }

        public DialogHandlers<TParentView> build() {
            // Extra categories are already rejected above, so this equality catches only missing
            // ones.
            if (!handledCategories.keySet().equals(childCategories.categories())) {
                throw new IllegalDialogHandlersException("Not all categories were handled!");
            }
            // The constructor copies the values, so reusing this builder afterwards does not
            // change the built instance.
            return new DialogHandlers<>(handledCategories.values(), parentViewClass);
        }
    }


// === Runtime-relevant classes =========================================================================================

    private static final class CategoryHandler<TParentView, TChildVm extends ModalViewModel<?>, TChildView>
    {
        private final ChildVmCategory<TChildVm> category;
        private final ChildDialogShower<TChildView> showModal;
        private final Class<TChildView> viewClass;
        private final ChildDialogProducer<TParentView, TChildVm, TChildView> childViewFactory;
        /**
         * Empty until resolveViewHandlers runs; once set, it is never reset.
         */
        private Optional<DialogHandlers<?>> viewHandlers = Optional.empty();

        private CategoryHandler(ChildVmCategory<TChildVm> category, Class<TChildView> viewClass, ChildDialogProducer<TParentView, TChildVm, TChildView> childViewFactory, ChildDialogShower<TChildView> showModal) {
            this.category = category;
            this.showModal = showModal;
            this.viewClass = viewClass;
            this.childViewFactory = childViewFactory;
        }

        public void addTo(ChildVmHandlerGroup handlerGroup, TParentView parentView) {
            handlerGroup.add(category, viewModel -> handleChild(parentView, viewModel));
        }

        /**
         * Order matters. The child's own children are registered before showing, because showing a
         * modal JDialog returns only after it closes.
         */
        private void handleChild(TParentView parentView, TChildVm viewModel) {
            final TChildView childView = childViewFactory.makeChild(parentView, viewModel);
            // The child dialog is already constructed when this check fails.
            final DialogHandlers<?> childHandlersOfChild = viewHandlers.orElseThrow(() -> new IllegalStateException("resolveViewHandlers must be called before addTo!"));
            childHandlersOfChild.handleChildrenOfAny(viewModel, childView);
            showModal.show(childView);
        }

        public void resolveViewHandlers() {
            // Recurses into the child dialog's declaration, so the whole dialog tree is resolved.
            DialogHandlers<?> dialogHandlers = lookUpDialogHandlers(viewClass);
            dialogHandlers.resolveHandlers();
            viewHandlers = Optional.of(dialogHandlers);
        }
        private static DialogHandlers<?> lookUpDialogHandlers(Class<?> viewClass) {
            // The first annotated field found is used. getDeclaredFields has no defined order, so
            // a class needs exactly one such field.
            for (Field field : viewClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(ChildDialogs.class)) try {
                    if (!isStatic(field.getModifiers()) || !isFinal(field.getModifiers())) {
                        throw new IllegalDialogHandlersException(format("The field %s must be `static final`!", field));
                    }
                    // Needed because the field is normally private.
                    field.setAccessible(true);
                    // Static field, so the receiver is null. Reading it initialises the view
                    // class, which runs the field's initializer.
                    final Object value = field.get(null);
                    return (DialogHandlers<?>) value;
                } catch (IllegalArgumentException | IllegalAccessException | ClassCastException e) {
                    throw new IllegalDialogHandlersException(
                            format("The class %s has an @ChildDialogs field, but it could not be read.", viewClass),
                            e);
                }
            }
            throw new IllegalDialogHandlersException(format("The class %s is missing an @ChildDialogs field.", viewClass));
        }
    }

// === class DialogHandlers's body code =======================================================================================

    public static class IllegalDialogHandlersException extends RuntimeException {
        private IllegalDialogHandlersException() { }

        private IllegalDialogHandlersException(String message, Throwable cause) {
            super(message, cause);
        }

        private IllegalDialogHandlersException(String message) {
            super(message);
        }

        private IllegalDialogHandlersException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The class is kept so that handleChildrenOfAny can check the untyped parent view at runtime.
     */
    public static <T> DialogHandlersBuilder<T> newBuilder(ChildVmCategories childCategories, Class<T> clazz) {
        return new DialogHandlersBuilder<>(childCategories, clazz);
    }

    /**
     * Registers the handlers of all categories at the child registrar of the given parent view model.
     * Each handler creates the child dialog, handles the children of that dialog and then shows it.
     *  @param viewModel The parent <b>viewmodel</b> as {@link ParentViewModel}
     * @param childView The parent <b>view</b> as {@code Object}
     */
    public void handleChildrenOfAny(ParentViewModel viewModel, Object childView) {
        // Throws ClassCastException if childView is not of the declared parent view class.
        handleChildrenOf(viewModel, parentViewClass.cast(childView));
    }

    /**
     * Registers the handlers of all categories at the child registrar of the given parent view model.
     * Each handler creates the child dialog, handles the children of that dialog and then shows it.
     *  @param viewModel The parent <b>viewmodel</b> as {@link ParentViewModel}
     * @param parentView The parent <b>view</b> of the specific {@code DialogHandlers<TParentView>} type
     */
    public void handleChildrenOf(ParentViewModel viewModel, TParentView parentView) {
        // Resolving first makes a declaration error fail before any handler is registered.
        resolveHandlers();
        // A fresh group on each call, so each parent view model gets handlers bound to its own
        // parent view.
        final var handlerGroup = new ChildVmHandlerGroup();
        for (var handler : handlers) {
            handler.addTo(handlerGroup, parentView);
        }
        viewModel.childRegistrar().registerHandlers(handlerGroup);
    }

    /**
     * All shall be resolved, otherwise throws {@link IllegalDialogHandlersException}.
     * Resolving means:
     * <ul>
     *      <li>Reading the {@link ChildDialogs @ChildDialogs} field of each child view class</li>
     *      <li>Resolving the handlers found there in turn</li>
     * </ul>
     * Handlers that are already resolved are skipped, so nothing is resolved twice.
     */
    public void resolveHandlers() {
        for (var handler : handlers) {
            // Resolution is lazy and happens once per handler. Later calls skip handlers that are
            // already resolved.
            if (handler.viewHandlers.isEmpty()) {
                handler.resolveViewHandlers();
            }
        }
    }

    private DialogHandlers(Collection<CategoryHandler<TParentView, ?, ?>> handlers, Class<TParentView> parentViewClass) {
        this.handlers = Set.copyOf(handlers);
        this.parentViewClass = parentViewClass;
    }
}
