/*
 * Builds a modal dialog, owned by the main frame, for entering a new measurement type. Its text
 * fields, radio buttons and OK/Cancel buttons are bound to properties and actions of a
 * MeasurementTypDialogViewModel. A listener on isTriple switches the second-input row on and off.
 * The constructor does all the wiring and layout, nested GridBag panels above a button row, and
 * ends with pack. The static helpers group, titledBorder and addRow repeat the layout steps, and
 * onSaveError turns each save error into a translated error dialog.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.view.tooling.ViewUtils;
import de.velribex.pam.gui.viewmodels.NotificationVm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Material > New > Measurement type: the fields of a new measurement type, laid out like the
 * type part of the MeasurementDialog. Saving and closing are driven by the view model.
 */
public class MeasurementTypeDialog extends JDialog {
    /**
     * Save errors of the view model open as an error NotificationDialog built by onSaveError.
     */
    @ChildDialogs
    private static final DialogHandlers<MeasurementTypeDialog> DIALOG_HANDLERS = DialogHandlers
            .newBuilder(MeasurementTypDialogViewModel.CHILD_CATEGORIES, MeasurementTypeDialog.class)
            .handleCategory(MeasurementTypDialogViewModel.ERROR_CATEGORY, NotificationDialog.class,
                    MeasurementTypeDialog::onSaveError)
            .build();

    /**
     * Kept because onSaveError runs long after the constructor and still needs the texts for its
     * message.
     */
    private final Translation translation;

    public MeasurementTypeDialog(MeasurementTypDialogViewModel viewModel, Translation translation) {
        // The third argument makes the dialog modal, so while it is shown the other windows of the
        // application take no input.
        super(PAMFrame.pamFrame, translation.getText("MeasurementType"), true);
        this.translation = translation;
        setIconImage(PamIcons.PAM_LOGO);
        DialogView.associateWithViewModel(this, viewModel);
        // The dialog is opened directly rather than by a parent view, so it registers its own
        // child handlers.
        DIALOG_HANDLERS.handleChildrenOf(viewModel, this);

        JTextField nameTextField = new JTextField(20);
        ViewUtils.bind(nameTextField, viewModel.name());

        // Only the tripel and log buttons are bound. Their partners get the inverse once here;
        // after that, the button groups deselect them.
        JRadioButton pairRadioButton = new JRadioButton(translation.getText("MeasurementPair"));
        JRadioButton tripelRadioButton = new JRadioButton(translation.getText("MeasurementTripel"));
        // Reads isTriple once. With false, the pair button is selected; with true, the pair button
        // is left unselected and the bound tripel button carries the selection.
        group(pairRadioButton, tripelRadioButton, viewModel.isTriple().get());
        ViewUtils.bind(tripelRadioButton, viewModel.isTriple());

        JRadioButton xLinearRadioButton = new JRadioButton(translation.getText("Linear"));
        JRadioButton xLogRadioButton = new JRadioButton(translation.getText("Logarithmically"));
        // Same scheme as the data type: the linear button is the unbound partner, selected only
        // when the property reads false now.
        group(xLinearRadioButton, xLogRadioButton, viewModel.isXLogarithmic().get());
        ViewUtils.bind(xLogRadioButton, viewModel.isXLogarithmic());

        JRadioButton yLinearRadioButton = new JRadioButton(translation.getText("Linear"));
        JRadioButton yLogRadioButton = new JRadioButton(translation.getText("Logarithmically"));
        group(yLinearRadioButton, yLogRadioButton, viewModel.isYLogarithmic().get());
        ViewUtils.bind(yLogRadioButton, viewModel.isYLogarithmic());

        // The column counts only set preferred widths, with names wider than units; the weights in
        // addRow decide how extra width is shared.
        JTextField x1NameTextField = new JTextField(12);
        JTextField x1UnitTextField = new JTextField(5);
        JTextField x2NameTextField = new JTextField(12);
        JTextField x2UnitTextField = new JTextField(5);
        JTextField yNameTextField = new JTextField(12);
        JTextField yUnitTextField = new JTextField(5);
        ViewUtils.bind(x1NameTextField, viewModel.inputName1());
        ViewUtils.bind(x1UnitTextField, viewModel.inputUnit1());
        ViewUtils.bind(x2NameTextField, viewModel.inputName2());
        ViewUtils.bind(x2UnitTextField, viewModel.inputUnit2());
        ViewUtils.bind(yNameTextField, viewModel.outputName());
        ViewUtils.bind(yUnitTextField, viewModel.outputUnit());

        // This label is kept in a variable, unlike the other row labels, because the isTriple
        // listener below must reach the same instance that is added in the names panel.
        JLabel x2Label = new JLabel(translation.getText("MeasurementInputValue2"));
        // The second input exists only for triples.
        viewModel.isTriple().bindTo(evt -> {
            boolean isTriple = evt.newValue();
            // The label and both fields of the second input are switched together, so the whole
            // row looks disabled for a pair.
            x2Label.setEnabled(isTriple);
            x2NameTextField.setEnabled(isTriple);
            x2UnitTextField.setEnabled(isTriple);
        });

        JButton okButton = new JButton(translation.getText("OkButton"));
        ViewUtils.bind(okButton, viewModel.saveAction());
        JButton cancelButton = new JButton(translation.getText("OptionCancel"));
        ViewUtils.bind(cancelButton, viewModel.cancelAction());
        // JPanel defaults to FlowLayout, which keeps preferred sizes, so copying the cancel
        // button's size makes both buttons equally wide whatever the translated texts.
        okButton.setPreferredSize(cancelButton.getPreferredSize());

        Insets insets = new Insets(2, 2, 2, 2);
        JPanel metaDataPanel = new JPanel(new GridBagLayout());
        metaDataPanel.setBorder(BorderFactory.createEmptyBorder(6, 5, 0, 5));
        // The top panel has three columns: labels in column 0 and the two radio buttons in columns
        // 1 and 2.
        metaDataPanel.add(new JLabel(translation.getText("MeasurementTypeName")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        // The name field spans columns 1 and 2 and has weight 1.0, so it takes the extra width
        // above both radio buttons.
        metaDataPanel.add(nameTextField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        metaDataPanel.add(new JLabel(translation.getText("MeasurementDataType")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        metaDataPanel.add(pairRadioButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        metaDataPanel.add(tripelRadioButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

        JPanel scalingPanel = new JPanel(new GridBagLayout());
        scalingPanel.setBorder(titledBorder(translation.getText("MeasurementScaling")));
        addRow(scalingPanel, 0, insets, new JLabel(translation.getText("MeasurementXAxis")), xLinearRadioButton, xLogRadioButton);
        addRow(scalingPanel, 1, insets, new JLabel(translation.getText("MeasurementYAxis")), yLinearRadioButton, yLogRadioButton);
        // The scaling box spans all three columns; the vertical insets of 5 separate it from the
        // data type row and from the names box.
        metaDataPanel.add(scalingPanel, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

        JPanel namesPanel = new JPanel(new GridBagLayout());
        namesPanel.setBorder(titledBorder(translation.getText("MeasurementInscription")));
        // A header row whose empty label in column 0 keeps the captions above the name and unit
        // columns.
        addRow(namesPanel, 0, insets, new JLabel(),
                new JLabel(translation.getText("MeasurementAxisName"), SwingConstants.CENTER),
                new JLabel(translation.getText("MeasurementUnit"), SwingConstants.CENTER));
        addRow(namesPanel, 1, insets, new JLabel(translation.getText("MeasurementInputValue1")), x1NameTextField, x1UnitTextField);
        addRow(namesPanel, 2, insets, x2Label, x2NameTextField, x2UnitTextField);
        addRow(namesPanel, 3, insets, new JLabel(translation.getText("MeasurementOutputValue")), yNameTextField, yUnitTextField);
        metaDataPanel.add(namesPanel, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // JDialog's content pane uses BorderLayout, so the fields fill the centre and the buttons
        // stay at the bottom.
        getContentPane().add(metaDataPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Sizes the dialog to the preferred sizes computed from all panels; the dialog is not
        // shown here.
        pack();
    }

    /**
     * Puts both buttons into one group and selects the first unless the second is selected.
     */
    private static void group(JRadioButton first, JRadioButton second, boolean secondSelected) {
        // The group lets at most one of the two be selected: selecting one deselects the other.
        ButtonGroup group = new ButtonGroup();
        group.add(first);
        group.add(second);
        // Only the first button is set. For example, with secondSelected true,
        // first.setSelected(false) leaves both unselected until the second is selected elsewhere,
        // here by its binding.
        first.setSelected(!secondSelected);
    }

    private static Border titledBorder(String title) {
        // A raised etched line with a white highlight and a grey shadow, with the title set into
        // it.
        return BorderFactory.createTitledBorder(
                new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)), title);
    }

    /**
     * A label in column 0 and two components that share the remaining width.
     */
    private static void addRow(JPanel panel, int row, Insets insets, JLabel label, JComponent first, JComponent second) {
        panel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        // Columns 1 and 2 get weights 1.0 and 0.5, so extra width splits 2:1; for example, 30
        // extra pixels give about 20 to the first and 10 to the second.
        panel.add(first, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(second, new GridBagConstraints(2, row, 1, 1, 0.5, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }

    /**
     * Maps the save error to a translated message and shows it as an error dialog owned by this
     * one.
     */
    private NotificationDialog onSaveError(NotificationVm<MeasurementTypDialogViewModel.SaveError> notificationVm) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // SaveError constant fails to compile until it is mapped here.
        String msg = switch (notificationVm.getMessage()) {
            case NAME_NOT_AVAILABLE -> translation.getText("AlreadyTaken");
            case DATABASE_ERROR -> translation.getText("MeasurementCreatingError");
        };
        // The notification view model goes along with the dialog.
        return NotificationDialog.newErrorMessage(this, msg, notificationVm, translation);
    }
}
