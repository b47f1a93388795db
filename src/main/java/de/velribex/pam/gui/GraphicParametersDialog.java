package de.velribex.pam.gui;

import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.Material;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog of the material comparison asking the x range of the diagram and, for rheology, the
 * reference temperature of each material, or one temperature for all ("selection"). The fields are
 * public and filled by the caller before askParameters.
 */
public class GraphicParametersDialog extends JDialog {

    private static final long serialVersionUID = -2817309716204617442L;

    public final JTextField startTextField = new JTextField(8);
    public final JTextField endTextField = new JTextField(8);
    /**
     * One row per compared material; the caller sets the texts.
     */
    public final JLabel[] jLabels = new JLabel[MultiMaterialDataDialog.MAX_MATERIALS];
    /**
     * The reference temperature of each material: one of its measured temperatures or a typed one.
     */
    @SuppressWarnings("unchecked")
    public final JComboBox<String>[] referenceTextField = new JComboBox[MultiMaterialDataDialog.MAX_MATERIALS];
    /**
     * Item 0 means no selection; any other item (or typed value) is the temperature for all
     * materials.
     */
    public final JComboBox<String> selectionHelpComboBox = new JComboBox<>();

    private final JPanel referencePanel = new JPanel(new GridBagLayout());
    private double startValue;
    private double endValue;
    private boolean confirmed = false;

    public GraphicParametersDialog(Dialog owner) {
        this(owner, Translation.getDefault().getText("GraphicButton"));
    }

    public GraphicParametersDialog(Dialog owner, String title) {
        super(owner, title, true);
        setIconImage(PamIcons.PAM_LOGO);
        jbInit();
        pack();
    }

    private void jbInit() {
        final Translation translation = Translation.getDefault();

        final JPanel rangePanel = new JPanel(new GridBagLayout());
        rangePanel.add(new JLabel(translation.getText("IntervalSelectionStart")), gbc(0, 0, 0));
        rangePanel.add(startTextField, gbc(1, 0, 1));
        rangePanel.add(new JLabel(translation.getText("OptionEnd")), gbc(0, 1, 0));
        rangePanel.add(endTextField, gbc(1, 1, 1));

        selectionHelpComboBox.setEditable(true);
        selectionHelpComboBox.addActionListener(e -> updateSelectedTemperature());
        referencePanel.add(new JLabel(translation.getText("Selection")), gbc(0, 0, 0));
        referencePanel.add(selectionHelpComboBox, gbc(1, 0, 1));
        for (int i = 0; i < jLabels.length; i++) {
            jLabels[i] = new JLabel();
            referenceTextField[i] = new JComboBox<>();
            referenceTextField[i].setEditable(true);
            referencePanel.add(jLabels[i], gbc(0, i + 1, 0));
            referencePanel.add(referenceTextField[i], gbc(1, i + 1, 1));
        }

        final JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.add(rangePanel, BorderLayout.NORTH);
        mainPanel.add(referencePanel, BorderLayout.CENTER);

        final JButton okButton = new JButton(translation.getText("OkButton"));
        okButton.addActionListener(e -> okButton_actionPerformed());
        final JButton cancelButton = new JButton(translation.getText("OptionCancel"));
        cancelButton.addActionListener(e -> setVisible(false));
        final JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
    }

    private static GridBagConstraints gbc(int x, int y, double weightx) {
        return new GridBagConstraints(x, y, 1, 1, weightx, 0, GridBagConstraints.WEST,
                weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0);
    }

    /**
     * Shows or hides the reference temperatures as a whole.
     */
    public void setReferenceValueVisible(boolean visible) {
        referencePanel.setVisible(visible);
        pack();
    }

    /**
     * Like setReferenceValueVisible(boolean), with one row for each given material.
     */
    public void setReferenceValueVisible(boolean visible, Material[] materials) {
        for (int i = 0; i < jLabels.length; i++) {
            boolean row = visible && i < materials.length && materials[i] != null;
            jLabels[i].setVisible(row);
            referenceTextField[i].setVisible(row);
        }
        setReferenceValueVisible(visible);
    }

    /**
     * Shows the dialog and waits; true when it was closed with OK and valid values.
     */
    public boolean askParameters() {
        confirmed = false;
        setVisible(true);
        return confirmed;
    }

    public double getStartValue() {
        return startValue;
    }

    public double getEndValue() {
        return endValue;
    }

    /**
     * Per row the selected or typed temperature, or MultiMaterialDataDialog.TEMPERATURE_UNDEFINED
     * when there is none (the material's reference temperature is used then).
     */
    public double[] getReferenceValue() {
        double[] values = new double[referenceTextField.length];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = Formatting.parseDouble((String) referenceTextField[i].getSelectedItem());
            } catch (NumberFormatException e) {
                values[i] = MultiMaterialDataDialog.TEMPERATURE_UNDEFINED;
            }
        }
        return values;
    }

    /**
     * A temperature selected for all materials is shown in every row, and the rows can be edited
     * only while there is none (and they offer temperatures).
     */
    public void updateSelectedTemperature() {
        boolean compare = isCompareTempretureSelected();
        for (JComboBox<String> box : referenceTextField) {
            if (compare) {
                box.setSelectedItem(selectionHelpComboBox.getSelectedItem());
            }
            box.setEnabled(!compare && box.getItemCount() > 0);
        }
    }

    public boolean isCompareTempretureSelected() {
        return selectionHelpComboBox.getSelectedIndex() != 0 && !Double.isNaN(getCompareTempreture());
    }

    /**
     * NaN when no temperature is selected.
     */
    public double getCompareTempreture() {
        try {
            return Formatting.parseDouble((String) selectionHelpComboBox.getSelectedItem());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void okButton_actionPerformed() {
        final Translation translation = Translation.getDefault();
        try {
            startValue = Formatting.parseDouble(startTextField.getText());
            endValue = Formatting.parseDouble(endTextField.getText());
        } catch (NumberFormatException nfe) {
            Utils.showErrorMessageDialog(this, translation.getText("IntervalSelectionParseError"));
            return;
        }
        if (startValue >= endValue) {
            Utils.showErrorMessageDialog(this, translation.getText("IntervalSelectionIntervalError"));
            return;
        }
        confirmed = true;
        setVisible(false);
    }
}
