/*
 * Lets the user pick a CSV protocol file, an import filter, and either a new or an existing target
 * material. It then reads the file into a Material and opens MaterialDataDialog on it. The
 * constructor loads the filter list and the material names, and the two combo boxes are filled in
 * the same order as those lists, so a selected index maps straight to an entry in each. On OK,
 * importProtocol builds the material from the detected or user-chosen kind and runs every sheet
 * filter of the chosen filter over its sheet. When an existing material is the target, it merges
 * the result into that material with includeMat before handing it on.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Config;
import de.velribex.pam.PAMException;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.importing.CsvImport;
import de.velribex.pam.importing.ProtocolImport;
import de.velribex.pam.importing.ProtocolImportFilter;
import de.velribex.pam.importing.ProtocolImportProperty;
import de.velribex.pam.importing.ProtocolImportSheetFilter;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProtocolImportDialog extends JDialog {
   private static final Logger LOGGER = Utils.getLogger(ProtocolImportDialog.class);
   /**
    * Shared by all instances, but reset from Config on every browse click before the chooser
    * opens, so it only carries the start directory of that click.
    */
   private static File lastPath = null;

   private final JButton okButton = new JButton(Translation.getDefault().getText("OkButton"));
   private final JButton cancelButton = new JButton(Translation.getDefault().getText("Cancel"));
   private final JPanel buttonPanel = new JPanel();
   private final JPanel mainPanel = new JPanel(new BorderLayout());
   private final JPanel generalPanel = new JPanel(new GridLayout(0, 2));
   private final JLabel fileNamelable = new JLabel(Translation.getDefault().getText("FileName") + ":");
   private final JTextField fileNameTextField = new JTextField();
   private final JButton browseButton = new JButton();
   private final JLabel protocolImportFilterlable = new JLabel(Translation.getDefault().getText("protocolImportFilter") + ":");
   private final JComboBox<String> protocolImportFilterBox = new JComboBox<>();
   private final JLabel createNewMaterialLable = new JLabel(Translation.getDefault().getText("createNewMaterial") + ":");
   private final JCheckBox createNewMaterialCheckbox = new JCheckBox();
   private final JLabel importIntoMaterialLable = new JLabel(Translation.getDefault().getText("importInto") + ":");
   private final JComboBox<String> materialbox = new JComboBox<>();

   /**
    * Same order as the entries of protocolImportFilterBox; importProtocol looks the filter up by
    * the box's selected index.
    */
   private ArrayList<ProtocolImportFilter> importFilter = null;
   /**
    * Same order as the entries of materialbox; it falls back to an empty list when listing fails,
    * so the box then stays empty.
    */
   private List<DataAccess.NameAndId> materialNames = null;
   private boolean filterFound = false;
   private final GuiFactory guiFactory;
   private static final long serialVersionUID = -1181236969055523712L;

   /**
    * Non-modal dialog over parentFrame. Callers should check isFilterFound, since without filters
    * no components are added and only an error message is shown.
    */
   public ProtocolImportDialog(GuiFactory guiFactory, final Frame parentFrame) {
      super(parentFrame, Translation.getDefault().getText("ProtocolImportDialog"), false);
      this.guiFactory = Objects.requireNonNull(guiFactory);
      setIconImage(PamIcons.PAM_LOGO);
      importFilter = ProtocolImport.getProtocolImportFilter(guiFactory);
      setSize(440, 200);
      setLocationRelativeTo(parentFrame);

      try {
         materialNames = DataAccess.listMaterials();
      } catch (SQLException e) {
         LOGGER.log(Level.WARNING, "Encountered Exception", e);
         materialNames = new ArrayList<>();
      }

      // Components are built only when at least one filter exists; a null or empty list leaves
      // filterFound false.
      if(importFilter != null && importFilter.size() != 0) {
         jbInit();
         filterFound = true;
      } else {
         Utils.showErrorMessageDialog(this, Translation.getDefault().getText("NoProtocolImportFilter"));
      }
   }

   public boolean isFilterFound() {
      return filterFound;
   }

   private void jbInit() {
      for(final ProtocolImportFilter element : importFilter) {
         protocolImportFilterBox.addItem(element.getImportFilterName());
      }
      // The first filter is the default until a remembered one matches.
      protocolImportFilterBox.setSelectedIndex(0);

      // The remembered filter name is compared trimmed and in lower case, so a stored " Melt "
      // matches a filter named "melt"; if nothing matches, the first filter stays selected.
      String lastFilterName = Config.getLastProtocolImportFilter();
      if(lastFilterName != null) {
         lastFilterName = lastFilterName.trim().toLowerCase();
         for(int i = 0; i < importFilter.size(); i++) {
            if(importFilter.get(i).getImportFilterName().toLowerCase().trim().equals(lastFilterName)) {
               protocolImportFilterBox.setSelectedIndex(i);
               break;
            }
         }
      }

      for(DataAccess.NameAndId nameAndId : materialNames) {
         materialbox.addItem(nameAndId.name());
      }

      // Preselects the material open in the main frame by comparing its id with each listed id;
      // the box stays disabled until the new-material checkbox is cleared.
      final Material selectedMat = PAMFrame.pamFrame.getMaterial();
      if(selectedMat != null) {
         for(int i = 0; i < materialNames.size(); i++) {
            if(selectedMat.id == materialNames.get(i).id()) {
               materialbox.setSelectedIndex(i);
            }
         }
      }
      // Cancel and the window-close handler below both show the main frame's diagram again.
      cancelButton.addActionListener(e -> {
         PAMFrame.pamFrame.pamGrphicDiagram.setVisible(true);
         dispose();
      });

      // Material attributes are fetched anew on each OK click and passed to every Material built
      // in importProtocol.
      okButton.addActionListener(e1 -> importProtocol(DataAccess.getMaterialAttributes()));

      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            PAMFrame.pamFrame.pamGrphicDiagram.setVisible(true);
         }
      });

      fileNameTextField.setName("PathToFile");
      fileNameTextField.setColumns(20);
      browseButton.setMaximumSize(new Dimension(30, 21));
      browseButton.setMinimumSize(new Dimension(30, 21));
      browseButton.setPreferredSize(new Dimension(30, 21));
      browseButton.setText("...");
      browseButton.addActionListener(this::browseButton_actionPerformed);

      final JPanel subPanel = new JPanel(new GridBagLayout());
      subPanel.add(fileNameTextField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
      subPanel.add(browseButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

      generalPanel.add(fileNamelable);
      generalPanel.add(subPanel);

      generalPanel.add(protocolImportFilterlable);
      generalPanel.add(protocolImportFilterBox);

      generalPanel.add(createNewMaterialLable);
      generalPanel.add(createNewMaterialCheckbox);
      // Starts selected, so the target material label and box begin disabled; each toggle enables
      // them exactly when a new material is not wanted.
      createNewMaterialCheckbox.setSelected(true);
      createNewMaterialCheckbox.addActionListener(e -> {
         importIntoMaterialLable.setEnabled(!createNewMaterialCheckbox.isSelected());
         materialbox.setEnabled(!createNewMaterialCheckbox.isSelected());
      });

      generalPanel.add(importIntoMaterialLable);
      generalPanel.add(materialbox);
      importIntoMaterialLable.setEnabled(false);
      materialbox.setEnabled(false);

      mainPanel.add(new JPanel(), BorderLayout.EAST);
      mainPanel.add(new JPanel(), BorderLayout.WEST);
      mainPanel.add(generalPanel, BorderLayout.CENTER);
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);

      getContentPane().add(mainPanel);
   }

   /**
    * Runs the import for the current selections. It aborts with a message if the file does not
    * exist; otherwise this dialog is disposed right after MaterialDataDialog's setVisible call.
    */
   private void importProtocol(MaterialAttributes materialAttributes) {
      final ProtocolImportFilter filter = importFilter.get(protocolImportFilterBox.getSelectedIndex());
      // The filter is remembered before any check, so it is stored even when the user later
      // declines or the file is missing.
      Config.setLastProtocolImportFilter(filter.getImportFilterName());

      final boolean newMaterial = createNewMaterialCheckbox.isSelected();
      final File selectedFile = new File(fileNameTextField.getText().trim());

      // Overwriting an existing material needs confirmation; any answer but Yes, including closing
      // the prompt, returns before the file is read.
      if(!newMaterial) {
         final int result = JOptionPane.showConfirmDialog(this,
               Translation.getDefault().generateText("OverwriteMaterialData", materialNames.get(materialbox.getSelectedIndex()).name(), selectedFile.getName()),
               Translation.getDefault().getText("OverwriteMaterialData"), JOptionPane.YES_NO_OPTION);
         if(result != JOptionPane.YES_OPTION) {
            return;
         }
      }
      if(selectedFile.exists()) {
         Material mat;
         Material matToOverwrite = null;
         // The whole file is read once; each sheet filter below takes its part through
         // getSheetContent.
         final ArrayList<ArrayList<String>> fileContent = CsvImport.readCsv(selectedFile);
         // A value of -1 means the filter could not tell the material kind from the content, so
         // the user picks it in showMaterialExtensionSelectDialog.
         final int extension = filter.getExtension(fileContent);
         if(extension != -1) {
            mat = new Material(Kind.forValue(extension), materialAttributes);
            final MaterialType matType = filter.getMaterialType(fileContent, extension);
            if(matType != null) {
               mat.typeRef = matType;
            } else {
               // Fallback type named "???" for the detected extension when the filter supplies
               // none.
               mat.typeRef = new MaterialType("???", extension, 30);
            }
         } else {
            final int selectedExtension = showMaterialExtensionSelectDialog();
            mat = new Material(Kind.forValue(selectedExtension), materialAttributes);
            mat.typeRef = new MaterialType("???", selectedExtension, 30);
         }
         // molekuelstruktur is "amorph" when the type's structure is 30 and "teilkristallin"
         // otherwise; both fallback types above pass 30 as their last argument.
         ProtocolImportProperty.setDynamicAttribute(mat, mat.typeRef.structure == 30 ? "amorph" : "teilkristallin", "molekuelstruktur");

         final ArrayList<ProtocolImportSheetFilter> subFilters = filter.getSubFileFilter();
         // A missing or empty sheet only raises a warning, and a sheet filter that throws shows an
         // error; in both cases the remaining sheets are still imported.
         for(ProtocolImportSheetFilter subfilter : subFilters) {
            final ArrayList<ArrayList<String>> sheetContent = CsvImport.getSheetContent(fileContent, subfilter.getSheetName());
            if(sheetContent != null && !sheetContent.isEmpty()) {
               try {
                  subfilter.importProtocol(mat, newMaterial, sheetContent);
               } catch(Exception e) {
                  LOGGER.log(Level.WARNING, "Encountered Exception", e);
                  Utils.showErrorMessageDialog(this, Translation.getDefault().getText("ImportFilterInputError"));
                  continue;
               }
            } else {
               Utils.showWarningMessage(this, Translation.getDefault().getText("ImportSheetContentNotFound") + subfilter.getSheetName());
            }
         }
         // screw friction coefficient is derived from the cylinder friction coefficient
         try {
            // For example, a cylinder friction coefficient of 0.5 gives 0.2. If the cylinder value
            // cannot be read or the result cannot be set, the PAMException is logged and the
            // import goes on.
            mat.setDouble(Attrs.SCHNECKENREIBUNGSKOEFFIZIENT,
                  mat.getDoubleNonNull(Attrs.ZYLINDERREIBUNGSKOEFFIZIENT) / 2.5);
         } catch(final PAMException e) {
            LOGGER.log(Level.WARNING, "Encountered exception", e);
         }
         if(!newMaterial) { // materials will be imported in existing material
            // The stored material is loaded by the id at the box's selected index, and the
            // imported values are merged into it, so mat then refers to the stored material.
            matToOverwrite = DataAccess.getMaterial(materialNames.get(materialbox.getSelectedIndex()).id());
            mat = includeMat(matToOverwrite, mat);
         }
         // The kind name comes from the type chosen above, and newMaterial is passed on together
         // with either the fresh or the merged material.
         final MaterialDataDialog materialDataDialog = guiFactory.newMaterialDataDialog(PAMFrame.pamFrame, mat.typeRef.getKindName(), false, mat, newMaterial);
         materialDataDialog.setSize(new Dimension(600, 800));
         materialDataDialog.setLocationRelativeTo(this);
         materialDataDialog.setVisible(true);
         dispose();
      } else {
         Utils.showErrorMessageDialog(this, Translation.getDefault().getText("FileNotExists"));
      }
   }

   /**
    * Asks in a modal dialog which material kind the file holds. setVisible blocks until OK or the
    * close box disposes the dialog. The result is the selected index plus one: Polymer gives 1,
    * Filler 2, Polymer-Polymer 3 and Polymer-Filler 4. Closing without OK also returns the current
    * selection.
    */
   private int showMaterialExtensionSelectDialog() {
      final JDialog dialog = new JDialog(this, Translation.getDefault().getText("MaterialType"), true);
      dialog.setSize(300, 110);
      final JPanel mainPanel = new JPanel(new BorderLayout());
      final JPanel centerPanel = new JPanel(new GridLayout(0, 2));
      final JPanel buttonPanel = new JPanel();
      final JButton okButton = new JButton(Translation.getDefault().getText("OkButton"));
      okButton.addActionListener(t -> {
         dialog.dispose();
      });
      final JComboBox<String> materialExtensionBox = new JComboBox<>();
      materialExtensionBox.addItem(Translation.getDefault().getText("Polymer"));
      materialExtensionBox.addItem(Translation.getDefault().getText("Filler"));
      materialExtensionBox.addItem(Translation.getDefault().getText("Polymer-Polymer"));
      materialExtensionBox.addItem(Translation.getDefault().getText("Polymer-Filler"));
      materialExtensionBox.setSelectedIndex(0);
      centerPanel.add(new JLabel(Translation.getDefault().getText("ChoiceTypeOfMat")));
      centerPanel.add(materialExtensionBox);
      buttonPanel.add(okButton);
      mainPanel.add(new JPanel(), BorderLayout.NORTH);
      mainPanel.add(new JPanel(), BorderLayout.EAST);
      mainPanel.add(new JPanel(), BorderLayout.WEST);
      mainPanel.add(centerPanel, BorderLayout.CENTER);
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);
      dialog.getContentPane().add(mainPanel);
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
      return materialExtensionBox.getSelectedIndex() + 1;
   }

   /**
    * Opens the system file chooser limited to .csv files, starting in the last import directory
    * from Config or, if none is stored, in the install directory. On approval the absolute path
    * goes into the text field, and its parent directory is stored as the next start directory.
    */
   private void browseButton_actionPerformed(final ActionEvent e) {
      if(Config.getLastImportPath() != null) {
         lastPath = new File(Config.getLastImportPath());
      } else {
         lastPath = Config.INSTALLPATH.toFile();
      }
      final SystemFileChooser chooser = new SystemFileChooser(lastPath);
      chooser.setFileFilter(new SystemFileChooser.FileNameExtensionFilter(Translation.getDefault().getText("ProtocolFiles"), new String[] { "csv" }));
      if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         fileNameTextField.setText(chooser.getSelectedFile().getAbsolutePath());
         Config.setLastImportPath(chooser.getSelectedFile().getParent());
      }
   }

   /**
    * Copies onto resultMat the attributes that the file set in mat, those whose value differs from
    * a new material's, leaving the rest of resultMat as it was. The file's series join the stored
    * ones where resultMat has none of their type (a free type, 100, also by name), as
    * MaterialDataDialog keeps a stored series of the same type. Returns resultMat itself, not a copy.
    */
   private static Material includeMat(final Material resultMat, final Material mat) {
      // A fresh material of the same kind serves as the baseline of unset values.
      final Material defaults = new Material(mat.kind(), mat.materialAttributes());
      for(final MaterialAttribute attribute : mat.attributes()) {
         // Each attribute is copied alone into another fresh material; if that makes it differ
         // from the baseline, the file set a non-default value, and the attribute is copied onto
         // resultMat.
         final Material probe = new Material(mat.kind(), mat.materialAttributes());
         probe.copyFrom(attribute.key(), mat);
         if(!probe.equals(defaults)) {
            resultMat.copyFrom(attribute.key(), mat);
         }
      }
      // Mutable copy of the stored series, so new ones can be appended.
      final List<Measurement> series = new ArrayList<>(List.of(resultMat.measurementRefs));
      // A null array from the file counts as no series.
      for(final Measurement m : mat.measurementRefs == null ? new Measurement[0] : mat.measurementRefs) {
         // A file series is skipped when a stored one has the same type; for type 100 the names
         // must also match, trimmed and ignoring case, so a stored "Run A" blocks a file series "
         // run a" but not "Run B".
         if(series.stream().noneMatch(s -> s.type == m.type
               && (m.type != 100 || Objects.toString(s.name, "").trim().equalsIgnoreCase(m.name.trim())))) {
            // Added series are reassigned to the target material's id.
            m.materialId = resultMat.id;
            series.add(m);
         }
      }
      resultMat.measurementRefs = series.toArray(Measurement[]::new);
      return resultMat;
   }
}
