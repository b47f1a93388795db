/*
 * Lets the user set the value range of each axis of a DiagramSurface through a modal dialog.
 * jbinit copies the surface's current checkbox states and min/max values into a two-column grid,
 * and each checkbox listener enables its two text fields only while that box is ticked. The OK
 * handler validates every ticked axis before touching the surface, applies both axes, and then
 * disposes the dialog and re-lays out the owning PAMFrame. Cancel only disposes the dialog.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.diagram.DiagramSurface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DiagramScaleDialog extends JDialog
{
	private static final long serialVersionUID = -5588841498451745664L;
	private final DiagramSurface diagramSurface;
	private final PAMFrame pamFrame;
	private JCheckBox autoScaleYBox;
	private JCheckBox autoScaleXBox;
	private JTextField xMinScaleField;
	private JTextField xMaxScaleField;
	private JTextField yMinScaleField;
	private JTextField yMaxScaleField;

	/**
	 * Modal, so once shown it blocks input to the frame until OK or Cancel disposes it. The fixed
	 * 550x250 size is used in place of pack.
	 */
	DiagramScaleDialog(PAMFrame frame, DiagramSurface diagramSurface)
	{
		super(frame, true);
		this.diagramSurface = diagramSurface;
		pamFrame = frame;

		setSize(550, 250);
		setTitle(Translation.getDefault().getText("ScaleDialogTitle"));

		jbinit();
		setLocationRelativeTo(frame);
	}

	private void jbinit()
	{
		final JPanel mainPanel = new JPanel(new BorderLayout());
		// Zero rows means rows are added as needed, two cells each, with labels on the left and
		// inputs on the right, so components must be added in label/input pairs.
		final JPanel scalePanel = new JPanel(new GridLayout(0, 2));

		// The empty panels in the border regions act as margins around the grid.
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.WEST);
		mainPanel.add(new JPanel(), BorderLayout.EAST);

		final JLabel autoScaleX = new JLabel(diagramSurface.getXAxisMarkerLabel() + " "
				+ Translation.getDefault().getText("AutoScaleLable"));
		autoScaleXBox = new JCheckBox();
		autoScaleXBox.setSelected(diagramSurface.isXScaled());

		scalePanel.add(autoScaleX);
		scalePanel.add(autoScaleXBox);

		final JLabel xMinScaleLable = new JLabel(Translation.getDefault().getText("xMinScaleLable"));
		xMinScaleField = new JTextField(String.valueOf(diagramSurface.getXMin()));

		final JLabel xMaxScaleLable =
				new JLabel(Translation.getDefault().getText("xMaxScaleLable"));
		xMaxScaleField = new JTextField(String.valueOf(diagramSurface.getXMax()));

		// The initial state mirrors the checkbox: min and max are editable only while the axis box
		// is ticked, and the listener below keeps them in step on each toggle.
		xMinScaleField.setEnabled(autoScaleXBox.isSelected());
		xMaxScaleField.setEnabled(autoScaleXBox.isSelected());

		autoScaleXBox.addActionListener(e ->
		{
			xMinScaleField.setEnabled(autoScaleXBox.isSelected());
			xMaxScaleField.setEnabled(autoScaleXBox.isSelected());
		});
		scalePanel.add(xMinScaleLable);
		scalePanel.add(xMinScaleField);

		scalePanel.add(xMaxScaleLable);
		scalePanel.add(xMaxScaleField);

		// These two empty cells form a blank row that separates the X block from the Y block.
		scalePanel.add(new JPanel());
		scalePanel.add(new JPanel());

		final JLabel autoScaleY = new JLabel(diagramSurface.getYAxisMarkerLabel() + " "
				+ Translation.getDefault().getText("AutoScaleLable"));
		autoScaleYBox = new JCheckBox();
		autoScaleYBox.setSelected(diagramSurface.isYScaled());

		scalePanel.add(autoScaleY);
		scalePanel.add(autoScaleYBox);

		final JLabel yMinScaleLable = new JLabel(Translation.getDefault().getText("yMinScaleLable"));
		yMinScaleField = new JTextField(String.valueOf(diagramSurface.getYMin()));

		final JLabel yMaxScaleLable =
				new JLabel(Translation.getDefault().getText("yMaxScaleLable"));
		yMaxScaleField = new JTextField(String.valueOf(diagramSurface.getYMax()));

		yMinScaleField.setEnabled(autoScaleYBox.isSelected());
		yMaxScaleField.setEnabled(autoScaleYBox.isSelected());

		autoScaleYBox.addActionListener(e ->
		{
			yMinScaleField.setEnabled(autoScaleYBox.isSelected());
			yMaxScaleField.setEnabled(autoScaleYBox.isSelected());
		});
		scalePanel.add(yMinScaleLable);
		scalePanel.add(yMinScaleField);

		scalePanel.add(yMaxScaleLable);
		scalePanel.add(yMaxScaleField);

		mainPanel.add(scalePanel, BorderLayout.CENTER);

		// Buttons

		final JPanel buttonPanel = new JPanel();

		final JButton okButton = new JButton(Translation.getDefault().getText("OkButton"));
		final JButton cancelButton = new JButton(Translation.getDefault().getText("cancel"));

		okButton.addActionListener(e ->
		{
			// These defaults stay 0 for an axis whose box is unticked, and in that case they are
			// never passed to the surface.
			double xMin = 0;
			double xMax = 0;
			double yMin = 0;
			double yMax = 0;

			if (autoScaleXBox.isSelected())
			{
				try
				{
					// Commas become dots, so both "1,5" and "1.5" parse as 1.5. Any other
					// unparsable text marks the field red, shows an error and returns with the
					// dialog still open.
					xMin = Double.parseDouble(xMinScaleField.getText().replace(",", "."));
				} catch (final NumberFormatException nfe)
				{
					Utils.showErrorMessageDialog(pamFrame,
							Translation.getDefault().getText("NumberFormatNotCorrect"));
					xMinScaleField.setBackground(Color.RED);

					return;
				}

				try
				{
					xMax = Double.parseDouble(xMaxScaleField.getText().replace(",", "."));
				} catch (final NumberFormatException nfe)
				{
					Utils.showErrorMessageDialog(pamFrame,
							Translation.getDefault().getText("NumberFormatNotCorrect"));
					xMaxScaleField.setBackground(Color.RED);

					return;
				}

				// Equal values are rejected as well: min 5 with max 5 fails, and so does min 10
				// with max 2.
				if (xMin >= xMax)
				{
					xMinScaleField.setBackground(Color.RED);
					xMaxScaleField.setBackground(Color.RED);
					Utils.showErrorMessageDialog(pamFrame,
							Translation.getDefault().getText("minSmallerMax"));

					return;
				}
			}

			// Y is checked only after every X check has passed, so the first failing field is the
			// one reported.
			if (autoScaleYBox.isSelected())
			{
				try
				{
					yMin = Double.parseDouble(yMinScaleField.getText().replace(",", "."));
				} catch (final NumberFormatException nfe)
				{
					Utils.showErrorMessageDialog(pamFrame,
							Translation.getDefault().getText("NumberFormatNotCorrect"));
					yMinScaleField.setBackground(Color.RED);

					return;
				}

				try
				{
					yMax = Double.parseDouble(yMaxScaleField.getText().replace(",", "."));
				} catch (final NumberFormatException nfe)
				{
					Utils.showErrorMessageDialog(pamFrame,
							Translation.getDefault().getText("NumberFormatNotCorrect"));
					yMaxScaleField.setBackground(Color.RED);

					return;
				}

				if (yMin >= yMax)
				{
					yMinScaleField.setBackground(Color.RED);
					yMaxScaleField.setBackground(Color.RED);
					Utils.showErrorMessageDialog(pamFrame,
							Translation.getDefault().getText("minSmallerMax"));

					return;
				}
			}

			// Reached only when every ticked axis has validated, so the surface never ends up with
			// one axis applied and the other rejected. A ticked axis gets its range and the flag
			// true, while an unticked axis only gets false and its fields are ignored.
			if (autoScaleXBox.isSelected())
			{
				diagramSurface.setScaleX(xMin, xMax);
				diagramSurface.setScaleX(true);
			} else
			{
				diagramSurface.setScaleX(false);
			}

			if (autoScaleYBox.isSelected())
			{
				diagramSurface.setScaleY(yMin, yMax);
				diagramSurface.setScaleY(true);
			} else
			{
				diagramSurface.setScaleY(false);
			}

			this.dispose();

			// Re-layout the frame but keep its window size
			final Dimension d = pamFrame.getSize();
			// pack resizes the frame to its preferred size, so the size saved just before is
			// restored immediately afterwards.
			pamFrame.pack();
			pamFrame.setSize(d);
		});
		cancelButton.addActionListener(e ->
		{
			this.dispose();
		});

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		this.getContentPane().add(mainPanel);

	}
}
