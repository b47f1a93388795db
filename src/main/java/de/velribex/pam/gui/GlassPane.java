/*
 * Blocks keyboard and mouse input to its own window while shown. Becoming visible takes focus,
 * finds the window once and registers the pane as a toolkit-wide listener for key, mouse and
 * mouse-motion events. eventDispatched then consumes each such event whose source sits in that
 * window, and hiding the pane removes the listener.
 */
package de.velribex.pam.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Glasspane, die dazu dient weitere Steuerelemente zu deaktivieren wenn ein Modaler Dialog aktiv ist
 */
public class GlassPane extends JComponent implements AWTEventListener {

	private static final long serialVersionUID = -2706973313836939791L;

	/**
	 * Found on the first show, when the pane already sits in a window, and then kept.
	 */
	private Window parentWindow;

	/**
	 * Initialisiert eine neue Instanz der <see cref="GlassPane"/>-Klasse.
	 */
	public GlassPane() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		//nicht-opake Glasspane
		setOpaque(false);
	}

	@Override
	public void setVisible(final boolean visible)
	{		
		if(visible)
		{
            requestFocus();
			if(parentWindow == null){
				// initialize parent window
				parentWindow = SwingUtilities.windowForComponent(this);
			}
			// The masks are distinct bits, so adding them equals or-ing them.
			Toolkit.getDefaultToolkit().addAWTEventListener(this,AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		else
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		}
		super.setVisible(visible);
	}

	@Override
    public void eventDispatched(AWTEvent event)
	{
		if(event instanceof MouseEvent && event.getSource() instanceof Component)
		{			
			// Events from other windows, such as a dialog opened on top, pass through untouched.
			if (SwingUtilities.windowForComponent((Component)event.getSource()) == parentWindow)
                ((MouseEvent) event).consume();
            return;
		}
		
		if(event instanceof KeyEvent && event.getSource() instanceof Component)
		{
			if (SwingUtilities.windowForComponent((Component)event.getSource()) == parentWindow )
                ((KeyEvent) event).consume();
            return;
		}										
	}
}
