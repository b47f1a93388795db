/*
 * Ties a JDialog's lifetime to a DialogViewModel. The window's close button only triggers the
 * model's close action, and the dialog is disposed later on the Swing event thread once the
 * model's closed property becomes true.
 */
package de.velribex.pam.gui;

import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class DialogView {
	public static void associateWithViewModel(JDialog dialog, DialogViewModel<?> vm) {
		Runnable disposeLater = () -> SwingUtilities.invokeLater(dialog::dispose);

		vm.isClosed().bindTo(evt -> {
			boolean isClosed = evt.newValue();

			if (isClosed) {
				disposeLater.run();
			}
		});

		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		dialog.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Covers a model that was already closed before the dialog opened, a case in which
				// no change event fires.
				if (vm.isClosed().get()) {
					disposeLater.run();
				}
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				vm.closeAction().executeIfEnabled();
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}
		});
	}
}
