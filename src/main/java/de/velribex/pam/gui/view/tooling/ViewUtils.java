/*
 * Keeps Swing controls and view-model properties in sync in both directions: each bind method
 * listens to the widget and writes its state into the property, and subscribes to the property to
 * write changes back into the widget. Each direction first compares the two values, so an update
 * that echoes back stops there instead of setting the same value again. For a button bound to an
 * action, clicks run the action and the action's enabled property drives the button.
 */
package de.velribex.pam.gui.view.tooling;

import de.velribex.pam.Utils;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.WritableProperty;

import java.util.Arrays;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

public final class ViewUtils {
    public static final void bind(final JTextComponent textField, final WritableProperty<String> prop) {
		textField.getDocument().addDocumentListener(Utils.makeDocumentListener(evt -> {
			final String value = textField.getText();
			if (!Objects.equals(value, prop.get())) {
				prop.set(value);
			}
		}));
		prop.bindTo(evt -> {
			if (!Objects.equals(textField.getText(), evt.newValue())) {
				textField.setText(evt.newValue());
			}
		});
	}

    public static final void bind(final JPasswordField textField, final WritableProperty<char[]> prop) {
		textField.getDocument().addDocumentListener(Utils.makeDocumentListener(evt -> {
			final char[] value = textField.getPassword();
			// Arrays.equals compares the characters, since == on two char arrays would only
			// compare the array references.
			if (!Arrays.equals(value, prop.get())) {
				prop.set(value);
			}
		}));
		prop.bindTo(evt -> {
			if (!Arrays.equals(textField.getPassword(), evt.newValue())) {
				textField.setText(new String(evt.newValue()));
			}
		});
	}
    
    /**
     * The private constructor means the class is never instantiated and serves only as a holder
     * for static helpers.
     */
    private ViewUtils() {}

	public static void bind(final AbstractButton button, final WritableProperty<Boolean> prop) {
		button.addItemListener(evt -> {
			// Unboxing requires the property to hold a non-null Boolean, otherwise a
			// NullPointerException is thrown.
			if (prop.get().booleanValue() != button.isSelected()) {
				prop.set(button.isSelected());
			}
		});
		prop.bindTo(evt -> {
			if (evt.newValue().booleanValue() != button.isSelected()) {
				button.setSelected(evt.newValue().booleanValue());
			}
		});
	}
    
    public static void bind(final JButton button, final Action action) {
        button.addActionListener(evt -> action.execute());
        action.isEnabled().bindTo(evt -> button.setEnabled(evt.newValue().booleanValue()));
    }
}
