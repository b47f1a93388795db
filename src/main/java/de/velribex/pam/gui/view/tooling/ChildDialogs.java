package de.velribex.pam.gui.view.tooling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark a {@code static final} field inside a
 * {@link Dialog} or {@link JDialog} with this annotation.
 * It must contain the {@link DialogHandlers} instance for the child dialogs belonging
 * inside that Dialog.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ChildDialogs {
}
