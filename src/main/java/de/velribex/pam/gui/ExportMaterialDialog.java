/*
 * Builds a non-modal dialog where the user picks an export format, a target file and, for some
 * formats, a measurement series or PDF extras, then hands the material to an Exporter. The
 * constructor fills the format list with the formats that apply to the material, fills the
 * measurement list, and wires listeners so that each change of format or measurement rebuilds the
 * suggested file name. Choosing the PDF format adds extra rows for a title picture, a comment and
 * the graphic orientation, and any other format removes them again. Pressing OK checks that the
 * file can be written, asks before overwriting, stores the last export folder and format in
 * Config, and runs the matching exporter call. The dialog closes only when that call reports
 * success.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Config;
import de.velribex.pam.PAMException;
import de.velribex.pam.PamHelp;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.diagram.types.DiagramUtil;
import de.velribex.pam.export.Exporter;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class ExportMaterialDialog extends JDialog {

    /**
     * Logs exceptions that are caught during dialog setup and during export.
     */
    private static final Logger LOGGER = Utils.getLogger(ExportMaterialDialog.class);

    private final JPanel panel1 = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    private final JPanel mainPanel = new JPanel();
    private final JScrollPane scrollPane = new JScrollPane();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JButton browseButton = new JButton();
    private final JButton pictureBrowseButton = new JButton();
    // Textfield
    private final JTextField fileNameTextField = new JTextField();
    private final JTextField nameTextField = new JTextField();
    /**
     * Holds the path of the picture that is placed at the top of the PDF. Pressing Enter in this
     * field reloads the preview.
     */
    private final JTextField PictureTextField = new JTextField();
    /**
     * Starts with the material's COMMENT attribute and is passed as the comment text to the PDF
     * export.
     */
    private final JTextArea CommentarTextField = new JTextArea();
    // Combobox
    private final JComboBox<Utils.NamedObject<Exporter.ExportFormat>> filterComboBox = new JComboBox<>();
    private final JComboBox<Measurement> measurementComboBox = new JComboBox<>();
    // help button.
    private final JButton helpButton = new JButton();

    private final BorderLayout borderLayout1 = new BorderLayout();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    // button panel for portrait and landscape.
    private final JRadioButton graphicHorizontalButton = new JRadioButton();
    private final JRadioButton graphicLandscapeButton = new JRadioButton();
    private final JPanel gaphicPanelRadioButton = new JPanel();
    // Label
    private final JLabel filterLabel = new JLabel();
    private final JLabel fileNameLabel = new JLabel();
    private final JLabel nameLabel = new JLabel();
    private final JLabel measurementLabel = new JLabel();
    private final JLabel PictureLabel = new JLabel();
    private final JLabel CommentarLabel = new JLabel();
    private final JLabel picture = new JLabel();
    private final JLabel graphicLandscapeLabel = new JLabel();

    /**
     * Raised etched frame with a 5-pixel inner margin around the form. It is created in jbInit.
     */
    private Border border1;

    /**
     * The material being exported. Its name, kind, comment and measurement list feed the form, and
     * it is handed to every exporter call.
     */
    private final Material mat;
    /**
     * Static, so one value is shared by all dialogs of this class. The file browse button resets
     * it from Config each time, while the picture browse button keeps the last chosen picture
     * file.
     */
    private static File lastPath = null;
    /**
     * Owner of the dialog. It is also passed to the PDF exporter and to the material data dialog
     * that opens on a mixing-rule error.
     */
    private final PAMFrame pamFrame;

    /**
     * Translated once when the class loads. It is the name of the placeholder entry shown when the
     * material has no measurements.
     */
    private static final String noMeasurement = Translation.getDefault().getText("NoneAvailable");

    private final GuiFactory guiFactory;
    private final Exporter exporter;

    /**
     * Setup steps run in a fixed order. The combo boxes must be filled before the first
     * setFileName, because that method reads the selected format and measurement. The listeners
     * are attached only after the lists are filled.
     */
    private ExportMaterialDialog(GuiFactory guiFactory, Exporter exporter, PAMFrame frame, String title, boolean modal, Material mat) {
        super(frame, title, modal);
        this.guiFactory = Objects.requireNonNull(guiFactory);
        this.exporter = Objects.requireNonNull(exporter);
        pamFrame = frame;
        this.mat = mat;

        // Any exception during setup is only logged. The default format and the position are still
        // applied, so the dialog can still appear even if it is only partly built.
        try {
            jbInit();
            setFilterEntries(mat);
            setMeasurements();
            nameTextField.setText(mat.getName());
            pack();
            filterComboBox.addActionListener(event -> {
                enableOrDisable();
                setFileName();
            });
            measurementComboBox.addActionListener(event -> setFileName());
            enableOrDisable();
            setFileName();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
        // This runs after the listeners exist, so selecting the last used format also updates the
        // file name, the measurement box and the PDF rows.
        setDefaultItem(Config.getLastExportFilter());
        setLocationRelativeTo(frame);
    }

    /**
     * Only the two measurement-series formats use the measurement combo, so it is enabled for them
     * and disabled for all others. The enabled state depends on the format alone.
     */
    private void enableOrDisable() {
        switch (getSelectedFormat()) {
            case HTML_MEASUREMENT:
            case CSV_MEASUREMENT2:
                measurementComboBox.setEnabled(true);
                break;
            default:
                measurementComboBox.setEnabled(false);
                break;
        }
    }

    public ExportMaterialDialog(GuiFactory guiFactory, Exporter exporter, PAMFrame frame, Material mat) {
        this(guiFactory, exporter, frame, Translation.getDefault().getText("MaterialDataExport"), false, mat);
    }

    /**
     * Adds each format whose isApplicable accepts the material, in enum order, as a display name
     * paired with the format value.
     */
    private void setFilterEntries(Material mat) {
        for (Exporter.ExportFormat format : Exporter.ExportFormat.values()) {
            if (format.isApplicable(mat)) {
                filterComboBox.addItem(new Utils.NamedObject<>(getName(format), format));
            }
        }
    }

    /**
     * Builds the label shown in the format list. The four HTML material variants share one label,
     * so entries with the same text can appear. The PDF label must stay in sync with the text
     * compared in filterComboBox_actionPerformed.
     */
    private static String getName(Exporter.ExportFormat exportFormat) {
        Translation translation = Translation.getDefault();
        return switch (exportFormat) {
            case SIGMA_MAT -> "SIGMA (.mat)";
            case SIGMA_6_PF -> "SIGMA P/F (.mis)";
            case SIGMA_6_PP -> "SIGMA P/P (.mis)";
            case HTML_PLASTIC,
                 HTML_PLASTIC_PLASTIC,
                 HTML_PLASTIC_FILLER,
                 HTML_FILLER -> translation.getText("MaterialData") + " (.html)";
            case PDF_MATERIAL -> translation.getText("MaterialData") + " (.pdf)";
            case WENDELVERTEILER -> "PaDiCAD (.mat)";
            case HTML_MEASUREMENT -> translation.getText("MeasurementsSeries") + ".html";
            case CSV_MEASUREMENT2 -> translation.getText("MeasurementsSeries") + ".csv";
            case REXPSI_CLASSIC_PLASTIC -> "REX / PSI (.mat)";
            case REXPSI_CLASSIC_PLASTIC_PLASTIC -> "REX / PSI P/P (.mix)";
            case REXPSI_CLASSIC_PLASTIC_FILLER -> "REX / PSI P/F (.mix)";
            case REXPSI_CLASSIC_FILLER -> "REX /PSI (*.fuell)";
            case JSON -> translation.getText("JsonInternalFormatName");
            case REXPSI_NG -> "REX / PSI (.xmat)";
        };
    }

    /**
     * The combo always gets at least one entry. Without measurements, a placeholder Measurement
     * carrying the translated "none available" name is added, and the box is disabled.
     */
    private void setMeasurements() {
        if (mat.measurementRefs != null && mat.measurementRefs.length > 0) {
            for (Measurement measurementRef : mat.measurementRefs) {
                measurementComboBox.addItem(measurementRef);
            }
        } else {
            var noMeasurementObj = new Measurement();
            noMeasurementObj.name = noMeasurement;
            measurementComboBox.addItem(noMeasurementObj);
            measurementComboBox.setEnabled(false);
        }
    }

    /**
     * Rebuilds the suggested target path from scratch. Any name the user typed in the file name
     * field is overwritten whenever the format or the measurement changes.
     */
    private void setFileName() {
        String fileName;

        if (Config.getLastExportPath() != null) {
            // The saved export directory is joined to the name with the system's separator. Without
            // a saved directory, the install path is resolved instead.
            fileName = Config.getLastExportPath() + File.separator + nameTextField.getText();
        } else {
            fileName = Config.INSTALLPATH.resolve(nameTextField.getText()).toString();
        }

        // Each case adds a tag to the material name. For example, with a last export folder of
        // /data/out, a material named PE100 and the PaDiCAD format, the text becomes
        // /data/out/PE100_padicad before checkSuffix is applied.
        var format = getSelectedFormat();
        String suffix = switch (format) {
            case SIGMA_MAT, SIGMA_6_PF, SIGMA_6_PP ->
                "_sigma";
            case HTML_PLASTIC, HTML_PLASTIC_PLASTIC, HTML_PLASTIC_FILLER, HTML_FILLER ->
                "";
            case PDF_MATERIAL ->
                "";
            case WENDELVERTEILER ->
                "_padicad";
            case HTML_MEASUREMENT ->
                "_" + measurementComboBox.getSelectedItem().toString();
            case CSV_MEASUREMENT2 ->
                "_" + measurementComboBox.getSelectedItem().toString();
            case REXPSI_CLASSIC_PLASTIC, REXPSI_CLASSIC_PLASTIC_PLASTIC, REXPSI_CLASSIC_PLASTIC_FILLER, REXPSI_CLASSIC_FILLER ->
                "_RexPsiClassic";
            case JSON ->
                "";
            case REXPSI_NG ->
                "_RexPsiNg";
        };

        // The joined path and tag go through the selected format's checkSuffix, together with the
        // material kind, to produce the text shown in the field.
        fileNameTextField.setText(format.checkSuffix(fileName+ suffix, mat.kind()));
    }

    /**
     * Builds the basic form on a GridBagLayout. Row 0 holds the material name, row 1 the format,
     * rows 2 to 3 the measurement series, and row 4 the file name with its browse button. Rows 5
     * to 8 are left for the PDF-only controls that jbinit2 adds.
     */
    private void jbInit() throws Exception {
        // Connects the help button and the root pane to the export help topic.
        PamHelp.enableHelp(this.helpButton, this.getRootPane(), "File_Export", "export_of_material_data_htm");
        this.border1 = BorderFactory.createCompoundBorder(
            new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)),
            BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.panel1.setLayout(this.borderLayout1);
        this.okButton.setText(Translation.getDefault().getText("OkButton"));
        this.okButton.addActionListener(this::okButton_actionPerformed);
        this.cancelButton.setText(Translation.getDefault().getText("OptionCancel"));
        this.cancelButton.addActionListener(this::cancelButton_actionPerformed);
        // The OK and help buttons take the cancel button's preferred size, so all three buttons
        // have the same width.
        this.okButton.setPreferredSize(this.cancelButton.getPreferredSize());
        this.helpButton.setPreferredSize(this.cancelButton.getPreferredSize());
        this.mainPanel.setLayout(this.gridBagLayout1);
        this.filterLabel.setText(Translation.getDefault().getText("ExportFilter"));
        this.fileNameLabel.setText(Translation.getDefault().getText("FileName"));
        this.fileNameTextField.setColumns(20);
        this.browseButton.setMaximumSize(new Dimension(30, 21));
        this.browseButton.setMinimumSize(new Dimension(30, 21));
        this.browseButton.setPreferredSize(new Dimension(30, 21));
        this.browseButton.setText("...");
        this.browseButton.addActionListener(this::browseButton_actionPerformed);
        // This listener switches the PDF-only rows in and out. It is separate from the file name
        // listeners that the constructor adds later.
        this.filterComboBox.addActionListener(this::filterComboBox_actionPerformed);
        // set PDF only
        this.PictureLabel.setText(Translation.getDefault().getText("PictureFile"));
        this.CommentarLabel.setText(Translation.getDefault().getText("Comment"));
        this.CommentarTextField.setText(mat.getString(Attrs.COMMENT));
        // radiobutton
        this.graphicLandscapeLabel.setText(Translation.getDefault().getText("Graphics"));
        this.graphicHorizontalButton.setText(Translation.getDefault().getText("Horizontal"));
        this.graphicLandscapeButton.setText(Translation.getDefault().getText("Landscape"));
        // The two radio buttons are not in a ButtonGroup. Instead, the two listeners below clear
        // the other button, so exactly one stays selected. Horizontal is the default, and the OK
        // handler maps it to the PORTRAIT aspect ratio.
        this.graphicHorizontalButton.setSelected(true);
        this.graphicHorizontalButton.addActionListener(event -> {
            this.graphicHorizontalButton.setSelected(true);
            this.graphicLandscapeButton.setSelected(false);
        });
        this.graphicLandscapeButton.setSelected(false);
        this.graphicLandscapeButton.addActionListener(event -> {
            this.graphicHorizontalButton.setSelected(false);
            this.graphicLandscapeButton.setSelected(true);
        });
        // picture
        this.picture.setPreferredSize(new Dimension(324, 33));
        this.PictureTextField.addActionListener(this::PictureTextField_actionPerformed);
        this.pictureBrowseButton.setMaximumSize(new Dimension(30, 21));
        this.pictureBrowseButton.setMinimumSize(new Dimension(30, 21));
        this.pictureBrowseButton.setPreferredSize(new Dimension(30, 21));
        this.pictureBrowseButton.setText("...");
        this.pictureBrowseButton.addActionListener(this::pictureBrowseButton_actionPerformed);
        this.mainPanel.setBorder(this.border1);
        this.nameLabel.setText(Translation.getDefault().getText("Material"));
        this.measurementLabel.setText(Translation.getDefault().getText("MeasurementsSeries"));
        // Read-only, but its text is still the base name that setFileName builds from.
        this.nameTextField.setEditable(false);
        // create main panel
        this.getContentPane().add(this.panel1);
        this.panel1.add(this.buttonPanel,  BorderLayout.SOUTH);
        this.buttonPanel.add(this.okButton, null);
        this.buttonPanel.add(this.cancelButton, null);
        this.buttonPanel.add(this.helpButton, null);
        this.panel1.add(this.mainPanel,  BorderLayout.CENTER);
        this.mainPanel.add(this.fileNameLabel,  new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        this.mainPanel.add(this.fileNameTextField,  new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.mainPanel.add(this.browseButton,  new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        this.mainPanel.add(this.nameLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        this.mainPanel.add(this.nameTextField,  new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        this.mainPanel.add(this.filterLabel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 15, 5), 0, 0));
        this.mainPanel.add(this.filterComboBox,  new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 15, 0), 0, 0));
        this.mainPanel.add(this.measurementLabel,  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        // The measurement combo spans rows 2 and 3 next to its label in row 3.
        this.mainPanel.add(this.measurementComboBox,  new GridBagConstraints(1, 2, 2, 2, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Compact height for non-PDF formats. jbinit2 enlarges it and jbinit3 restores it.
        this.setSize(500, 200);
    }

    /**
     * This adds the PDF-only rows 5 to 8 and enlarges the window to 500 by 370. It runs on every
     * PDF selection, and re-adding a component that is already a child just moves it.
     */
    private void jbinit2() {
        // picture to select, with its preview below
        this.mainPanel.add(this.PictureLabel,  new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        this.mainPanel.add(this.PictureTextField,  new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.mainPanel.add(this.pictureBrowseButton,  new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        this.mainPanel.add(this.picture,  new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        // Reloads the preview from whatever picture path is already in the field, so switching
        // back to PDF shows the earlier picture again.
        setPicture();
        // comment and picture
        this.mainPanel.add(this.CommentarLabel,  new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the comment area stretches to the
        // end of row 7. An ipady of 40 gives it extra height.
        this.mainPanel.add(this.scrollPane,  new GridBagConstraints(1, 7, 0, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 40));
        // The text area lives inside the scroll pane's viewport, so only the scroll pane is a
        // direct child of the main panel.
        this.scrollPane.getViewport().add(this.CommentarTextField, null);
        // Landscape textfield
        this.mainPanel.add(this.graphicLandscapeLabel,  new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        this.gaphicPanelRadioButton.add(this.graphicHorizontalButton);
        this.gaphicPanelRadioButton.add(this.graphicLandscapeButton);
        this.mainPanel.add(this.gaphicPanelRadioButton,  new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        this.setSize(500, 370);
    }

    // Remove objects from mainPanel for onjects from jbinit2.
    private void jbinit3() {
        this.mainPanel.remove(PictureLabel);
        this.mainPanel.remove(PictureTextField);
        this.mainPanel.remove(pictureBrowseButton);
        this.mainPanel.remove(picture);
        this.mainPanel.remove(CommentarLabel);
        this.mainPanel.remove(CommentarTextField);
        this.mainPanel.remove(gaphicPanelRadioButton);
        this.mainPanel.remove(graphicLandscapeLabel);
        this.mainPanel.remove(scrollPane);
        // Goes back to the compact height set in jbInit, now that the PDF rows are gone.
        this.setSize(500, 200);
    }

    /**
     * Updates the preview only when the trimmed path names an existing regular file. A blank or
     * missing path returns early and leaves the previous preview in place.
     */
    private void setPicture() {
        String pictureFile = this.PictureTextField.getText().trim();
        if (!Files.isRegularFile(Paths.get(pictureFile))) {
            return;
        }
        // The exporter turns the picture file into the title image. It is then scaled to the 324
        // by 33 preview size.
        Image theIcon = this.exporter.writePdfTitleToFile(pictureFile);
        var icon = new ImageIcon(theIcon);
        icon.setImage(icon.getImage().getScaledInstance(324, 33, Image.SCALE_DEFAULT));
        this.picture.setIcon(icon);
    }

    /**
     * The file chooser starts in the last export folder from Config, or in the install path when
     * none is saved. Only the file name part of the current field text is preselected.
     */
    private void browseButton_actionPerformed(ActionEvent e) {
        if (Config.getLastExportPath() != null) {
            lastPath = new File(Config.getLastExportPath());
        } else {
            lastPath = Config.INSTALLPATH.toFile();
        }
        var chooser = new SystemFileChooser(lastPath);
        Exporter.ExportFormat filterItem = getSelectedFormat();

        chooser.setSelectedFile(new File(Utils.getFileNameFromPath(this.fileNameTextField.getText())));
        // File type filters are added only for the SIGMA formats. All other formats open the
        // chooser without an extra filter.
        switch (filterItem) {
            case SIGMA_MAT -> chooser.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter(Translation.getDefault().getText("MaterialFiles"), "mat"));
            case SIGMA_6_PF, SIGMA_6_PP -> chooser.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter(Translation.getDefault().getText("CompoundFiles"), "mis"));
       }

        int returnVal = chooser.showSaveDialog(this);

        if (returnVal == SystemFileChooser.APPROVE_OPTION) {
            this.fileNameTextField.setText(chooser.getSelectedFile().getAbsolutePath());
            // Saves the chosen folder right away, so later setFileName calls and later dialogs
            // start from it.
            Config.setLastExportPath(chooser.getSelectedFile().getParent());
        }
    }

    /**
     * Unwraps the format from the selected NamedObject entry. Every call site relies on the combo
     * having a selection.
     */
    private Exporter.ExportFormat getSelectedFormat() {
        return Utils.NamedObject.fromObj(filterComboBox.getSelectedItem(), Exporter.ExportFormat.class).value();
    }

    /**
     * The picture chooser reuses the static lastPath, falling back to the install path only when
     * it is still null. After a choice, it remembers the picture file itself rather than its
     * folder.
     */
    private void pictureBrowseButton_actionPerformed(ActionEvent e) {
        if (lastPath == null) {
            lastPath = Config.INSTALLPATH.toFile();
        }
        var chooser = new SystemFileChooser(lastPath);
        int returnVal = chooser.showOpenDialog(this);

        if (returnVal == SystemFileChooser.APPROVE_OPTION) {
            this.PictureTextField.setText(chooser.getSelectedFile().getAbsolutePath());
            lastPath = chooser.getSelectedFile();
        }
        // Runs even when the chooser is cancelled, which redraws the preview from the path already
        // in the field.
        setPicture();
    }

    private void PictureTextField_actionPerformed(ActionEvent e) {
        setPicture();
    }

    /**
     * For a path that does not exist yet, writability is tested by creating and then deleting the
     * file. Any IOException, for example from a missing parent folder, counts as not writable. For
     * an existing path, the file system's write permission is used.
     */
    private static boolean canWriteFile(Path path) {
        if (!Files.exists(path)) {
            try {
                Files.createFile(path);
                Files.delete(path);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return Files.isWritable(path);
    }

    /**
     * After clicked the method writes the export file, depending on the
     * selected item (filterElement).
     */
    private void okButton_actionPerformed(ActionEvent e) {
        final Translation translation = Translation.getDefault();
        Exporter.ExportFormat filterItem = getSelectedFormat();
        boolean success = false;
        // The format is remembered before any checks, so it becomes the default next time even if
        // this export is cancelled or fails.
        Config.setLastExportFilter(filterItem.key());

        // The field may have been edited by hand, so the format's checkSuffix is applied again
        // before the path is used.
        String fileName = filterItem.checkSuffix(fileNameTextField.getText(), mat.kind());

        // has user write permission in this filepath
        var path = Paths.get(fileName);
        if (!canWriteFile(path)) {
            String title = translation.getText("NoWriteAuthorityTitle");
            String msg = translation.getText("NoWriteAuthority");
            JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Overwrite an existing file?
        if (Files.isRegularFile(path)) {
            var options = new Object[] {
                    translation.getText("OptionYes"),
                    translation.getText("OptionCancel")
            };
            String title = translation.getText("OverwriteFile");
            String msg = translation.getText("OverwriteFileQuestion");
            // The default button is Cancel (options[1]). Only index 0, Yes, lets the export go
            // ahead.
            int retVal = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            if (retVal != 0) { // Cancel or closed
                return;
            }
        }

        // A relative path only triggers a warning. The export then continues, resolved against the
        // working directory.
        if (!path.isAbsolute()) {
            Utils.showWarningMessage(this, translation.getText("path"));
        }

        // Stores the absolute parent folder, so a relative entry still saves a real directory.
        Config.setLastExportPath(path.toAbsolutePath().getParent().toString());

        try {
            switch (filterItem) {
                case PDF_MATERIAL:
                    // The dialog is hidden while the PDF is built and shown again only when
                    // exportMaterialToPdf returns false.
                    this.setVisible(false);
                    var picture = this.PictureTextField.getText();
                    var commentar = this.CommentarTextField.getText();
                    if (!exporter.exportMaterialToPdf(mat, fileName, this.pamFrame, picture, commentar,
                            this.graphicLandscapeButton.isSelected() ? DiagramUtil.AspectRatio.LANDSCAPE : DiagramUtil.AspectRatio.PORTRAIT)) {
                        this.setVisible(true);
                        Utils.showErrorMessageDialog(this, translation.getText("ExportFailed"));
                        return;
                    }
                    success = true;
                    break;
                case HTML_MEASUREMENT:
                case CSV_MEASUREMENT2:
                    // The selected index points into the material's measurement list. Measurement
                    // export reports its own success flag.
                    success = exporter.exportMeasurement(filterItem.key(), mat, measurementComboBox.getSelectedIndex(), path);
                    break;
                case JSON:
                    exporter.exportMaterialToInternalJson(mat, path);
                    success = true;
                    break;
                case REXPSI_NG:
                    exporter.exportMaterialToPsiRexNg(mat, path);
                    success = true;
                    break;
                default:
                    try {
                        var warnings = new ArrayList<Exporter.Warning>();
                        // Formats without their own case go through exportMaterialToConfigured,
                        // selected by the format key. Non-fatal problems come back in the warnings
                        // list and are shown after the export.
                        success = exporter.exportMaterialToConfigured(filterItem.key(), mat, path, warnings);

                        for (var warning : warnings) {
                            switch (warning) {
                                case InvalidMaterialFolder:
                                    Utils.showWarningMessage(this, translation.getText("RexMaterialFolderWarning"));
                                    break;
                            }
                        }
                    } catch (Exporter.MixRexPsiException mixEx) {
                        // On a mixing-rule error, the material data dialog opens to show the
                        // problem. success stays false, so this dialog stays open too.
                        var mdd = guiFactory.newMaterialDataDialog(this.pamFrame, mat, false);
                        mdd.setLocationRelativeTo(this);
                        mdd.ShowContaintErrorRexPsi(3, Attrs.MISCHUNGSREGEL, true);
                        mdd.setVisible(true);
                    } catch (Exporter.MissingRegressionResultsException missingEx) {
                        Utils.showErrorMessageDialog(this, translation.getText("ExportMissingRegressionResults"));
                    } catch (Exporter.WrongRegressionException wrongRegEx) {
                        Utils.showErrorMessageDialog(this, translation.getText("ExportWrongRegression"));
                    } catch (Exporter.WrongTempDependencyException tempEx) {
                        Utils.showErrorMessageDialog(this, translation.getText("ExportWrongTempDependency"));
                    }
                    break;
            }
        } catch (PAMException exc) {
            Utils.showErrorMessageDialog(this, exc.getMessage());
        } catch (Exception exc) {
            Utils.showErrorMessageDialog(this, translation.getText("ExportFailed"));
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
        }
        // The dialog closes only after a successful export. On failure the user can change
        // settings and try again.
        if (success) {
            dispose();
        }
    }

    private void cancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Detects the PDF format by comparing the trimmed display text with the same label that
     * getName builds. Any other selection, including repeats of a non-PDF one, removes the PDF
     * rows.
     */
    private void filterComboBox_actionPerformed(ActionEvent e) {
        String item = this.filterComboBox.getSelectedItem().toString().trim();
        if (item.equals(Translation.getDefault().getText("MaterialData") + " (.pdf)")) {
            this.jbinit2();
        } else {
            this.jbinit3();
        }
    }

    /**
     * Set a default entry in the export filter box. Every item in the list is
     * reviewed for a match with the entered text. Could occur that no entry was
     * setting up. A entry have to matching to setting up the default.
     */
    private void setDefaultItem(String itemName) {
        for (int i = 0; i < this.filterComboBox.getItemCount(); i++) {
            // Compares the stored format key with each entry's key. When nothing matches, the
            // current selection is left as it is.
            if (this.filterComboBox.getItemAt(i).value().key().equals(itemName)) {
                this.filterComboBox.setSelectedIndex(i);
                return;
            }
        }
    }
}
