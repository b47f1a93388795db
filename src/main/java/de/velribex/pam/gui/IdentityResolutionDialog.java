/*
 * Builds a Swing dialog that lists each material and type that clashes with an existing one on
 * import and lets the user either keep the existing entry or import under a new name, sending
 * every choice to the view model. The constructor stacks a description, one titled panel per
 * category and a confirm/cancel row. makeIdentityList fills a panel from the view model's current
 * conflicts and subscribes to later additions. addListEntry builds one row of controls and syncs
 * it with its entry view model in both directions.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.viewmodels.ImportMaterialIdentityVm;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class IdentityResolutionDialog extends JDialog {

    /**
     * Built from the child categories declared by ImportMaterialIdentityVm and tied to this dialog
     * class.
     */
    @ChildDialogs
    private static final DialogHandlers<IdentityResolutionDialog> DIALOG_HANDLERS = DialogHandlers.newBuilder(ImportMaterialIdentityVm.CHILD_CATEGORIES, IdentityResolutionDialog.class).build();

    /**
     * Creates a new dialog to let the user choose what to do with conflicting materials and types on import.
     */
    public IdentityResolutionDialog(final ImportMaterialIdentityVm viewModel, final Translation translation, final Frame parent, final boolean modal) {
        super(parent, modal);

        this.setTitle(translation.getText("JsonImportDialog_Title"));
        DialogView.associateWithViewModel(this, viewModel);

        this.setLayout(new GridBagLayout());

        final JPanel materialPanel = makeIdentityList(viewModel.getMaterialResolution(), translation.getText("JsonImportDialog_MaterialPanelTitle"), translation);
        final JPanel typePanel = makeIdentityList(viewModel.getTypeResolution(), translation.getText("JsonImportDialog_TypePanelTitle"), translation);
        final JLabel description = new JLabel(translation.getText("JsonImportDialog_Description"));

        final JPanel buttonPanel = new JPanel();
        final JButton confirmButton = new JButton(translation.getText("OkButton"));
        final JButton cancelButton = new JButton(translation.getText("OptionCancel"));

        // The current state is applied once before the listener is registered, so the button is
        // correct from the start and then follows every later change.
        confirmButton.setEnabled(viewModel.canImport());
        viewModel.addCanConfirmImportChangedListener(confirmButton::setEnabled);

        confirmButton.addActionListener(e -> viewModel.confirmImport());
        cancelButton.addActionListener(e -> viewModel.cancel());

        buttonPanel.setLayout(new GridBagLayout());
        // This glue is the only cell with weightx 1, so it takes all spare width and pushes both
        // buttons to the right edge.
        buttonPanel.add(Box.createGlue(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(confirmButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));


        this.add(description, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        this.add(materialPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        this.add(typePanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        // Glue with weighty 1 absorbs any extra height, so the two panels stay at the top and the
        // buttons stay at the bottom when the dialog is enlarged.
        this.add(Box.createGlue(), new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(buttonPanel, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        this.pack();
    }


    /**
     * Both panels of the dialog are built by this method, so the local name materialPanel also
     * covers the type panel.
     */
    private <T> JPanel makeIdentityList(final ImportMaterialIdentityVm.IdentityResolutionViewModel<T> viewModel, final String title, final Translation translation) {
        final JPanel materialPanel = new JPanel();
        materialPanel.setLayout(new GridBagLayout());
        materialPanel.setBorder(BorderFactory.createTitledBorder(title));

        // Next free grid row of this panel, boxed so the listener lambda can increment it. With
        // two initial conflicts the loop uses rows 0 and 1, and the first entry added later lands
        // on row 2. Rows are never handed out twice, even after an entry is removed.
        final Utils.MutableReference<Integer> firstEmptyRow = new Utils.MutableReference<>(0);
        viewModel.addListEntryAddedListener(le -> {
            int row = firstEmptyRow.value++;
            addListEntry(translation, materialPanel, row, le);
            // After a row is added the layout is redone and the dialog is re-packed so it grows to
            // fit the new row.
            this.revalidate();
            this.repaint();
            this.pack();
        });
        for (ImportMaterialIdentityVm.IdentityResolutionViewModel<T>.EntityViewModel matVm : viewModel.getConflictedObjects()) {
            addListEntry(translation, materialPanel, firstEmptyRow.value++, matVm);
        }
        return materialPanel;
    }

    private <T> void addListEntry(final Translation translation, final JPanel materialPanel, final int row, final ImportMaterialIdentityVm.IdentityResolutionViewModel<T>.EntityViewModel matVm) {
        // Each entry fills four columns of its row: key, keep-existing, rename and new name. Only
        // the text field has weightx 1, so it alone stretches.
        final JLabel nameLabel = new JLabel(matVm.getKey());
        final JRadioButton useExisting = new JRadioButton(translation.getText("JsonImportDialog_UseExistingLabel"));
        final JRadioButton shouldRenameOnImport = new JRadioButton(translation.getText("JsonImportDialog_RenameOnImportLabel"));
        final JTextField newName = new JTextField();
        newName.setColumns(30);

        materialPanel.add(nameLabel, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));
        materialPanel.add(useExisting, new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        materialPanel.add(shouldRenameOnImport, new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        materialPanel.add(newName, new GridBagConstraints(3, row, 1, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Removing the entry takes its four components out of the panel. Its row index is not
        // handed back, so it stays empty.
        matVm.addRemovedListener(v -> {
            materialPanel.remove(nameLabel);
            materialPanel.remove(useExisting);
            materialPanel.remove(shouldRenameOnImport);
            materialPanel.remove(newName);
            this.revalidate();
            this.repaint();
        });

        // Setup the button group
        ButtonGroup group = new ButtonGroup();
        group.add(useExisting);
        group.add(shouldRenameOnImport);

        // Make the text field red if the entered name is invalid
        final Color validColor = newName.getBackground();
        // Light red background for a new name that the view model reports as invalid. validColor
        // is the field's default background, captured before any change.
        final Color invalidColor = new Color(0xff, 0xba, 0xba);

        // Apply the current values
        useExisting.setEnabled(matVm.canUseExisting());
        // The two radios always show opposite states. If the existing entry cannot be used, only
        // the rename choice can be selected.
        useExisting.setSelected(!matVm.shouldImport());
        shouldRenameOnImport.setSelected(matVm.shouldImport());
        newName.setText(matVm.getNewKey().orElse(""));
        newName.setEnabled(matVm.shouldImport());
        newName.setBackground(matVm.newKeyIsValid() ? validColor : invalidColor);

        // And setup the listeners
        useExisting.addItemListener(e -> matVm.setNewKey(Optional.ofNullable(newName.getText()).filter(s -> e.getStateChange() == ItemEvent.DESELECTED)));
        // Pushes view-model changes back to the radios and the text field, which can only be
        // edited while a reimport is chosen.
        matVm.addShouldReimportChangedListener(shouldReimport -> {
            useExisting.setSelected(!shouldReimport);
            shouldRenameOnImport.setSelected(shouldReimport);
            newName.setEnabled(shouldReimport);
        });
        matVm.addNewKeyValidityChangedListener(isValid -> newName.setBackground(isValid ? validColor : invalidColor));

        // Every edit sends the current text, including an empty string, because Optional.of is
        // used here rather than an empty Optional.
        newName.getDocument().addDocumentListener(Utils.makeDocumentListener(event -> matVm.setNewKey(Optional.of(newName.getText()))));
    }


}
