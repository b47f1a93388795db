/*
 * Builds the dialog where the user picks a material file to import and the charset to read it
 * with, binding each control to ImportMaterialFileSelectVm. The file path text field and the view
 * model's filePath property are kept in sync both ways. The charset combo box mirrors
 * selectedCharsetIndex. OK and Cancel run the view model's actions, and the enabled state of each
 * action drives its button. The browse handler opens a system file chooser and writes the chosen
 * path into the view model, which then updates the text field through its binding.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Config;
import de.velribex.pam.PamHelp;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.viewmodels.ImportMaterialFileSelectVm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * The Dialog to import materials
 */
public class ImportMaterialFileSelectionDialog extends JDialog {

    /**
     * Built from the child categories declared by ImportMaterialFileSelectVm and tied to this
     * dialog class.
     */
    @ChildDialogs
    public static final DialogHandlers<ImportMaterialFileSelectionDialog> DIALOG_HANDLERS = DialogHandlers.newBuilder(ImportMaterialFileSelectVm.CHILD_CATEGORIES, ImportMaterialFileSelectionDialog.class).build();

    /**
     * Kept as a field because the browse handler writes the chosen file path after construction.
     */
    private final ImportMaterialFileSelectVm viewModel;

    /**
     * Needed after construction for the file chooser's filter names.
     */
    private final Translation translation;

    /**
     * Constructs the dialog
     * @param frame Parent frame
     * @param translation The translation used in this class
     * @param modal True if modal
     */
    public ImportMaterialFileSelectionDialog(final Frame frame, final Translation translation, final boolean modal, final ImportMaterialFileSelectVm viewModel) {
        super(frame, translation.getText("ImportMaterialFileSelectionDialog_Title"), modal);
        this.viewModel = viewModel;
        this.translation = translation;
        DialogView.associateWithViewModel(this, viewModel);
        setLocationRelativeTo(frame);
        final JButton helpButton = new JButton();
        PamHelp.enableHelp(helpButton, this.getRootPane(), "File_Import", "import_of_material_data_and_series_of_measurements_htm");

        // Raised etched line with a white highlight and grey shadow, plus 5 pixels of padding
        // inside it.
        final Border mainBorder = BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        final Border panelBorder = BorderFactory.createEmptyBorder(5, 5, 0, 5);

        final JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        final JButton okButton = new JButton();
        okButton.setText(translation.getText("ImportMaterialFileSelectionDialog_OkButton"));
        // The enabled state of each button follows the enabled property of its view-model action.
        // A click only runs that action.
        viewModel.okAction().isEnabled().bindTo(e -> okButton.setEnabled(e.newValue()));
        okButton.addActionListener(e -> viewModel.okAction().execute());

        final JButton cancelButton = new JButton();
        cancelButton.setText(translation.getText("ImportMaterialFileSelectionDialog_CancelButton"));
        viewModel.cancelAction().isEnabled().bindTo(e -> cancelButton.setEnabled(e.newValue()));
        cancelButton.addActionListener(e -> viewModel.cancelAction().execute());

        // Give all buttons the size of the cancel button
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        helpButton.setPreferredSize(cancelButton.getPreferredSize());

        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        final JLabel fileNameLabel = new JLabel();
        fileNameLabel.setText(translation.getText("ImportMaterialFileSelectionDialog_FileNameLabel"));

        final JTextField fileNameTextField = new JTextField();
        // Every edit in the field is copied into the filePath property.
        fileNameTextField.getDocument().addDocumentListener(Utils.makeDocumentListener(e -> viewModel.filePath().set(fileNameTextField.getText())));
        viewModel.filePath().bindTo(e -> {
            // Skips setText when the field already holds the new value. Otherwise a value that
            // came from typing would be written back into the document while its listener is still
            // running, which Swing rejects with an IllegalStateException.
            if (!Objects.equals(e.newValue(), fileNameTextField.getText())) {
                fileNameTextField.setText(e.newValue());
            }
        });
        fileNameTextField.setColumns(20);

        final JButton browseButton = new JButton();
        browseButton.setText(translation.getText("ImportMaterialFileSelectionDialog_BrowseButton"));
        browseButton.addActionListener(this::browseButton_actionPerformed);

        final JLabel charsetLabel = new JLabel(translation.getText("ImportMaterialFileSelectionDialog_CharsetLabel"));

        // Entries are the charset names in the order of availableCharsets(), so a combo index maps
        // directly to the same position in that list.
        final JComboBox<String> charsetCombobox = new JComboBox<>(viewModel.availableCharsets().stream().map(c -> c.getName()).toArray(String[]::new));
        charsetCombobox.addActionListener(e -> viewModel.selectedCharsetIndex().set(charsetCombobox.getSelectedIndex()));
        viewModel.selectedCharsetIndex().bindTo(e -> charsetCombobox.setSelectedIndex(e.newValue()));

        mainPanel.setBorder(mainBorder);
        contentPanel.setBorder(panelBorder);
        getContentPane().add(contentPanel);
        final JPanel buttonPanel = new JPanel();
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        // With null constraints the default FlowLayout places OK, Cancel and Help in one centred
        // row.
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(fileNameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        // Column 1 is the only one with weightx 1, so the text field and the charset box take all
        // extra width.
        mainPanel.add(fileNameTextField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(browseButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        mainPanel.add(charsetLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(charsetCombobox, new GridBagConstraints(1, 2, 1, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        pack();
    }

    /**
     * Called when "browse" is clicked. Opens a file dialog and fills the file name text field
     * @param e Action
     */
    public void browseButton_actionPerformed(final ActionEvent e) {
        // Browsing starts in the folder of the last import, or in the install path if none has
        // been stored.
        File lastPath;
        if (Config.getLastImportPath() != null) {
            lastPath = new File(Config.getLastImportPath());
        } else {
            lastPath = Config.INSTALLPATH.toFile();
        }
        SystemFileChooser chooser = new SystemFileChooser(lastPath);
        // Each setFileFilter call makes that filter the current one. The final call then selects
        // the first entry of the choosable filter list instead of the compound-file filter set
        // just before it.
        chooser.setFileFilter(new SystemFileChooser.FileNameExtensionFilter(translation.getText("ImportMaterialFileSelectionDialog_FilterName_MaterialFiles"), "mat"));
        chooser.setFileFilter(new SystemFileChooser.FileNameExtensionFilter(translation.getText("ImportMaterialFileSelectionDialog_FilterName_CompountFiles"), "mis"));
        chooser.setFileFilter(chooser.getChoosableFileFilters()[0]);
        // Only an approved selection changes anything. Cancelling leaves both the path and the
        // stored import folder as they were.
        if (chooser.showOpenDialog(this) == SystemFileChooser.APPROVE_OPTION) {
            // Setting the property, rather than the text field, lets the binding from the
            // constructor update the field.
            viewModel.filePath().set(chooser.getSelectedFile().getAbsolutePath());
            // The parent folder is stored so the next browse opens there.
            Config.setLastImportPath(chooser.getSelectedFile().getParent());
        }
    }

}
