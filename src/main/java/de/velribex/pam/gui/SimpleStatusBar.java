package de.velribex.pam.gui;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class SimpleStatusBar extends JPanel {
   private static final long serialVersionUID = 3702232808256199487L;
   private final JLabel status = new JLabel("Ready");

   public SimpleStatusBar(final int x, final int y) {
      super();
      super.setPreferredSize(new Dimension(x, y));
      setBorder(new BevelBorder(BevelBorder.LOWERED));
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(status);
   }

   public void setMessage(final String message) {
      // The leading space keeps the text off the bevel border. The initial "Ready" has none. HTML
      // is only rendered when the text starts with its tag, so there the space goes after it.
      status.setText(message.startsWith("<html>") ? "<html>&nbsp;" + message.substring(6) : " " + message);
   }

   /**
    * The tooltip goes on the label, not the panel, so it only shows while hovering over the text.
    */
   @Override
   public void setToolTipText(final String toolTip) {
      status.setToolTipText(toolTip);
   }
}
