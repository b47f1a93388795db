package de.velribex.pam.gui;

import de.velribex.pam.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Borderless window owned by the given frame that shows an image above a progress bar. It closes
 * on a mouse press or when the progress reaches the maximum.
 */
public class SplashScreen extends JWindow {
	private static final Logger LOGGER = Utils.getLogger(SplashScreen.class);

	private static final long serialVersionUID = -2337327470568950815L;

	private JProgressBar progressBar = null;
	private int maxValue = 0;
	
	public SplashScreen(final Image splashImage,final Frame f,final int intProgressMaxValue) {
		super(f);
		
		maxValue = intProgressMaxValue;

		/* create a progress bar - a component in a splash screen */
		progressBar = new JProgressBar(0, intProgressMaxValue);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		
		/* add the splash image as a label in the splash window */
		JLabel image = new JLabel(new ImageIcon(splashImage));
		getContentPane().add(image, BorderLayout.CENTER);

		/* compute its position */
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = image.getPreferredSize();
		// Centres the window using the image's preferred size, not the packed window. The progress
		// bar adds height below the image. Example: screen width 1920 and image width 400 give x =
		// 960 - 200 = 760.
		setLocation(screenSize.width / 2 - labelSize.width / 2,
				screenSize.height / 2 - labelSize.height / 2);

		/*
		 * add a mouse listener that closes the splash window when the
		 * user clicks on it
		 */
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				setVisible(false);
				dispose();
			}
		});
	}

	/**
	 * 
	 * @param value Setzt den Fortschritt zwischen 0 und intProgressMaxValue
	 */
	public void setProgressValue(int value) {
		progressBar.setValue(value);

		// Any value at or above the maximum closes the window. With a maximum of 0, the first call
		// closes it.
		if(value>=maxValue) {
			try {
				// Must be called off the event dispatch thread, because invokeAndWait throws an
				// Error when called from it.
				SwingUtilities.invokeAndWait(closerRunner);
			} catch (InterruptedException | InvocationTargetException e) {
				LOGGER.log(Level.WARNING, "Encountered Exception", e);
			}
		}
	}

	private final Runnable closerRunner = new Runnable() {
		@Override
		public void run() {
			setVisible(false);
			dispose();
		}
	}; 
}
