/*
 * Action backed by an enabled property and a runnable; execute checks the property itself and logs
 * a warning instead of running when disabled.
 */
package de.velribex.pam.gui.viewmodels.tooling;

import de.velribex.pam.Utils;

import java.util.logging.Logger;

public class SimpleAction implements Action {

    private static final Logger LOGGER = Utils.getLogger(SimpleAction.class);

    private final ReadableProperty<Boolean> isEnabled;

    private final Runnable execute;

    public SimpleAction(ReadableProperty<Boolean> isEnabled, Runnable execute) {
        this.isEnabled = isEnabled;
        this.execute = execute;
    }

    @Override
    public ReadableProperty<Boolean> isEnabled() {
        return isEnabled;
    }

    @Override
    public void execute() {
        // The property is read at call time, so enabled changes apply without rebuilding the
        // action.
        if (isEnabled.get()) execute.run();
        else LOGGER.warning("Attempted to execute disabled action!");
    }
}
