package de.velribex.pam.gui;

import de.velribex.pam.PAMException;
import de.velribex.pam.PamHelp;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.DensityRegression;
import de.velribex.pam.calculations.RegressionException;
import de.velribex.pam.calculations.RheologyRegression;
import de.velribex.pam.calculations.ThermoDynamicRegression;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.GuiLayout;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialErrorException;
import de.velribex.pam.model.MaterialValidator;
import de.velribex.pam.model.MaterialValidator.ValidationError;
import de.velribex.pam.model.MaterialValidator.ValidationError.AttributeMissing;
import de.velribex.pam.model.MaterialValidator.ValidationError.DoubleOutOfRange;
import de.velribex.pam.model.MaterialValidator.ValidationError.StringContainsIllegalCharacter;
import de.velribex.pam.model.MaterialValidator.ValidationError.StringLineTooLong;
import de.velribex.pam.model.MaterialValidator.ValidationError.StringTooLong;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.ResultTripel;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serial;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Constructing an instance also shows it, because the main constructor ends with setVisible(true);
 * both convenience constructors pass modal false, so the call returns at once.
 */
public class MaterialDataDialog extends JDialog {

  @Serial
  private static final long serialVersionUID = -5055431536107138047L;
  private static final Logger LOGGER = Utils.getLogger(MaterialDataDialog.class);

  /**
   * Shared by all instances and overwritten by each constructor through setFrame; if the
   * constructor fails before that point, the value left by an earlier dialog stays in use.
   */
  private static PAMFrame frame;

  private final BorderLayout borderLayout1 = new BorderLayout();
  private final JTabbedPane tabbedPane = new JTabbedPane();
  private final JPanel mainPanel = new JPanel();
  private final JPanel buttonPanel = new JPanel();
  private final JButton okButton = new JButton();
  /**
   * Acts as the Update button that redraws the diagram, and as the anchor over which graphicPopup
   * is centred; it is disabled for new materials in jbInit.
   */
  private final JButton Update = new JButton();
  private final JButton cancelButton = new JButton();
  private final JButton regressionButton = new JButton();
  private final JButton helpButton = new JButton();
  /**
   * Set by Update_Graphic_actionPerformed when any panel held unsaved edits at that moment;
   * cancel() then offers the save dialog even when the panels now look unchanged, and on discard
   * reloads the stored material.
   */
  private boolean changesBeforGraphicUpdate = false;
  /**
   * Menu for the thermodynamic regressions; its three items are handled by PopupListener.
   */
  private final JPopupMenu popup = new JPopupMenu();
  /**
   * Menu that only chooses which thermodynamic diagram to draw after Update; its three items are
   * handled by GraphicPopupListener and run no regression.
   */
  private final JPopupMenu graphicPopup = new JPopupMenu();
  /**
   * The first three items run a regression, and the three "Update" items below only pick a
   * diagram, so each label appears twice in different menus.
   */
  private final JMenuItem heatCondMenuItem =
      new JMenuItem(Translation.getDefault().getText("HeatConductivityTT"));
  private final JMenuItem thermalCapMenuItem =
      new JMenuItem(Translation.getDefault().getText("ThermalCapacityMenuItem"));
  private final JMenuItem enthalpyMenuItem = new JMenuItem(Translation.getDefault().getText("Enthalpy"));
  private final JMenuItem heatCondMenuUpdateItem =
      new JMenuItem(Translation.getDefault().getText("HeatConductivityTT"));
  private final JMenuItem thermalCapMenuUpdateItem = new JMenuItem(
      Translation.getDefault().getText("ThermalCapacityMenuItem"));
  private final JMenuItem enthalpyMenuUpdateItem = new JMenuItem(Translation.getDefault().getText("Enthalpy"));

  private Material mat;
  /**
   * Array index equals the index into panels and the tab constants below; index 0 is the general
   * panel, built separately. A panel with no attributes is never added to tabbedPane, so a tab's
   * position in the pane can be lower than its index here. Index 6 is a plain literal, not a
   * translation key.
   */
  private static final String[] tabNames = {
      Translation.getDefault().getText("General"),
      Translation.getDefault().getText("Thermodynamics"),
      Translation.getDefault().getText("Density"),
      Translation.getDefault().getText("Rheology"),
      Translation.getDefault().getText("Technology"),
      Translation.getDefault().getText("Tribology"),
      "TabUmProblemMitTabsheet6ZuUmgehen",
      Translation.getDefault().getText("Makromolekular"),
      Translation.getDefault().getText("faserabbauTab")};
  /**
   * The three "last" approaches record which regression approach produced the values now in the
   * panels, so that their result fields can be cleared before a new regression writes its own.
   * They stay null for fillers, and the density one also stays null for mixtures.
   */
  private Viskositaetsansatz lastViscRegressionType;
  private Temperaturansatz lastTempType;
  private BerechnungsartDichte lastDensityRegressionType;
  /**
   * tab index of the "Thermodynamic" tab
   */
  public static final int thermoDynTab = 1;
  /**
   * Index into panels, like the public tab constants; it is not a position in tabbedPane.
   */
  private static final int densityTab = 2;
  public static final int rheologyTab = 3;
  public static final int makromolekularTab = 7;
  public static final int faserabbauTab = 8;

  /**
   * Slot 0 stays null because the general tab is held in the general field. Slots 1 to
   * tabNames.length - 1 are always filled in jbInit, including panels that are never shown.
   */
  private final DynamicDataPanel[] panels = new DynamicDataPanel[tabNames.length];

  /**
   * general tab panel
   */
  private DynamicAttributeHandler general;

  /**
   * material type as string
   */
  private String materialTyp;
  /**
   * indicates, weather new material or old material will be editet
   */
  private boolean isNew;
  /**
   * indicates, weather material will be editet for viewing or for editing
   */
  private boolean isLocked;

  /**
   * true, if this dialog holds the lock on the material
   */
  private boolean thisUserLockedMaterial;
  /**
   * true, if the material was originally opened for viewing only
   */
  private boolean openedForViewing;

  /**
   * guiFactory builds the mixture and dynamic panels; guiLayout maps an attribute key to a panel
   * index when a validation error must be shown.
   */
  private final GuiFactory guiFactory;
  private final GuiLayout guiLayout;

  /**
   * Shared by all dialogs. This class only reads it after each readAttributesFromGui call and
   * never clears it; it is set through setExceptionFlag.
   */
  private static boolean exceptionFlag = false;

  public MaterialDataDialog(final GuiFactory guiFactory, final GuiLayout guiLayout, final Frame frame,
                            final String title, final boolean modal, Material mat, boolean isNew,
                            boolean readOnly) {
    super(frame, title, modal);
    this.guiFactory = Objects.requireNonNull(guiFactory);
    this.guiLayout = Objects.requireNonNull(guiLayout);
    try {
      this.materialTyp = title;
      this.isNew = isNew;
      this.mat = mat;
      // The database user name is compared in upper case, so write access does not depend on how
      // the name was typed at login.
      var con = DataAccess.getGlobalConnection();
      final var userName = con.getDatabaseInfo().username().toUpperCase();
      // A caller asking for read-write access still gets read-only mode when the user lacks write
      // rights.
      readOnly = readOnly || !DataAccess.userHasWriteAccess(userName);
      this.openedForViewing = readOnly;

      // Read-only always counts as locked. For an existing editable material the lock state comes
      // from DataAccess.isInUse, and for a new one isLocked stays false.
      if (readOnly) {
        this.isLocked = true;
      } else if (!isNew) {
        DataAccess.isInUse(mat.id);
        this.isLocked = DataAccess.isInUse(mat.id);
      }
      // If checkData or any later step throws, the exception is only logged, and the dialog is
      // still shown at the end, possibly without tabs or buttons.
      mat.checkData();

      // The dialog needs the PAMFrame API, so any other owner frame aborts the setup through the
      // catch block below.
      if (!(frame instanceof PAMFrame)) {
        throw new Exception();
      }
      setFrame((PAMFrame) frame);
      this.setIconImage(PamIcons.PAM_ICON);
      this.setTitle(title);
      this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      // Listeners are attached only after jbInit, so adding tabs fires no TabListener event and
      // the regression button keeps the disabled state set in jbInit until the user changes tabs.
      jbInit();
      // Runs showAttributes on every non-null panel, including panels that were built but not
      // added as tabs.
      updateDynAttrValues();
      tabbedPane.addChangeListener(new TabListener());
      regressionButton.addActionListener(new RegressionButtonListener());
      pack();
      // The starting approaches are read from the material only after the UI exists. Fillers have
      // none, and mixtures have no density calculation type, so those fields stay null.
      if (mat.kind() != Kind.FILLER) {
        this.lastTempType = mat.getEnum(Attrs.TEMPERATURANSATZ);
      }
      if (!(mat instanceof Mixture) && mat.kind() != Kind.FILLER) {
        this.lastDensityRegressionType = mat.getEnum(Attrs.BERECHNUNGSART_DICHTE);
      }
      if (mat.kind() != Kind.FILLER) {
        this.lastViscRegressionType = mat.getEnum(Attrs.VISKOSITAETSANSATZ);
      }
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Encountered Exception", ex);
    }
    // Outside the try block, so the dialog appears even when setup failed.
    this.setVisible(true);
  }

  /**
   * Opens a non-modal dialog for an existing material in read-only mode: isLocked and
   * openedForViewing are both true, save is disabled, and the "NotAbleToSave" warning is shown.
   */
  public static MaterialDataDialog makeReadonly(final GuiFactory guiFactory, final GuiLayout guiLayout,
                                                final Frame frame, final Material material) {
    return new MaterialDataDialog(guiFactory,
                                  guiLayout,
                                  frame,
                                  Translation.getDefault().getText("MaterialData"),
                                  false,
                                  material,
                                  false,
                                  true);
  }

  /**
   * Non-modal dialog that is editable unless the user lacks write rights or the material is in
   * use.
   */
  public MaterialDataDialog(final GuiFactory guiFactory, final GuiLayout guiLayout, final Frame frame,
                            final Material mat, final boolean isNew) {
    this(guiFactory,
         guiLayout,
         frame,
         Translation.getDefault().getText("MaterialData"),
         false,
         mat,
         isNew,
         false);
  }

  /**
   * Centres the popup over the button: x = width/2 - popupWidth/2, so a 100 px button and a 160 px
   * popup give x = 50 - 80 = -30, and the menu overhangs the button by 30 px on each side.
   */
  private void showThermoDynamicMenu() {
    this.popup.show(this.regressionButton,
                    regressionButton.getWidth() / 2 - this.popup.getPreferredSize().width / 2,
                    regressionButton.getHeight() / 2 - this.popup.getPreferredSize().height / 2);
  }

  /**
   * Same centring as the regression menu, anchored on the Update button.
   */
  private void showThermoDynamicGraphicMenu() {
    this.graphicPopup.show(this.Update,
                           Update.getWidth() / 2 - this.graphicPopup.getPreferredSize().width / 2,
                           Update.getHeight() / 2 - this.graphicPopup.getPreferredSize().height / 2);
  }

  /**
   * Component initialization
   */
  private void jbInit() throws Exception {
    // The help topic defaults to editing. For new materials it is chosen by comparing the dialog
    // title with the type labels, where "Polymer" is compared literally and the other labels
    // through Translation.
    String helpSetID_de = "bearbeiten_von_materialdaten_und_messreihen_htm";
    String helpSetID_en = "editing_material_data_htm";
    if (isNew) {
      if (this.materialTyp.equals("Polymer")) {
        helpSetID_de = "eingabe_eines_neuen_materials_htm";
        helpSetID_en = "input_of_new_material_data_htm";
      }
      if (this.materialTyp.equals(Translation.getDefault().getText("Filler"))) {
        helpSetID_de = "Material_Fuellstoff_Neu";
        helpSetID_en = "define_a_new_filler_htm";
      }
      if (this.materialTyp.equals(Translation.getDefault().getText("PFMixtureMenuItem"))) {
        helpSetID_de = "Material_PP_Neu";
        helpSetID_en = "definition_of_polymer-filler_mixtures_htm";
      }
      if (this.materialTyp.equals(Translation.getDefault().getText("PPMixtureMenuItem"))) {
        helpSetID_de = "Meterial_PF_New";
        helpSetID_en = "definition_of_polymer-polymer_mixtures_htm";
      }
      // A new material cannot be drawn before it is saved, so Update starts disabled.
      this.Update.setEnabled(false);
    }
    PamHelp.enableHelp(helpButton, getRootPane(), helpSetID_de, helpSetID_en);

    mainPanel.setLayout(borderLayout1);
    okButton.setText(Translation.getDefault().getText("Save"));
    okButton.addActionListener(this::okButton_actionPerformed);
    cancelButton.setText(Translation.getDefault().getText("OptionCancel"));
    cancelButton.addActionListener(this::cancelButton_actionPerformed);
    // okButton and helpButton copy the cancel button's preferred size, so the three buttons line
    // up in equal widths.
    okButton.setPreferredSize(cancelButton.getPreferredSize());
    helpButton.setPreferredSize(cancelButton.getPreferredSize());
    regressionButton.setEnabled(false);
    regressionButton.setText(Translation.getDefault().getText("Regression"));
    // The default close operation does nothing, so closing the window is routed through the cancel
    // logic with a null event, including the unsaved-changes check.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        ActionEvent dummyEvent = null;
        cancelButton_actionPerformed(dummyEvent);
      }
    });
    Update.setText(Translation.getDefault().getText("Update"));
    Update.setToolTipText(Translation.getDefault().getText("UpdateGraphicMaterialDialogToolTip"));
    Update.addActionListener(event -> Update_Graphic_actionPerformed());
    // While the dialog is open, material selection, edit, delete, copy, the material menu and
    // import are disabled in the main frame; reset_PamFrame enables them again.
    setEnableChooseMaterial(false);
    this.getContentPane().add(mainPanel);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton, null);
    buttonPanel.add(Update, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(regressionButton, null);
    buttonPanel.add(helpButton, null);
    mainPanel.add(tabbedPane, BorderLayout.CENTER);

    // Kind codes 4 and 3 both get a mixture panel, differing only in the boolean passed, and the
    // cast requires the material to be a Mixture for those kinds; any other kind gets a
    // GeneralDataPanel.
    if (this.mat.getType().getKindInt() == 4) {
      general = guiFactory.newMixturePanel((Mixture) mat, frame, this, true);
    } else if (this.mat.getType().getKindInt() == 3) {
      general = guiFactory.newMixturePanel((Mixture) mat, frame, this, false);
    } else {
      general = new GeneralDataPanel(mat, this);
    }
    tabbedPane.add(Translation.getDefault().getText("General"), (JPanel) general);
    general.showAttributes();

    // Every panel is stored, even one with no attributes, so the loops over panels[1..] never meet
    // null; only panels that have attributes become tabs.
    for (int tab = 1; tab < tabNames.length; tab++) {
      DynamicDataPanel dynPanel = guiFactory.newDynamicDataPanel(tab, this.mat, this);
      panels[tab] = dynPanel;
      if (dynPanel.getNrOfAttributes() > 0) {
        tabbedPane.add(tabNames[tab], dynPanel);
        dynPanel.showAttributes();
      }
    }
    this.graphicPopup.add(heatCondMenuUpdateItem);
    this.graphicPopup.add(thermalCapMenuUpdateItem);
    this.graphicPopup.add(enthalpyMenuUpdateItem);
    this.popup.add(heatCondMenuItem);
    this.popup.add(thermalCapMenuItem);
    this.popup.add(enthalpyMenuItem);
    ActionListener popupListener = new PopupListener();
    ActionListener graphicPopupListener = new GraphicPopupListener();
    heatCondMenuItem.addActionListener(popupListener);
    thermalCapMenuItem.addActionListener(popupListener);
    enthalpyMenuItem.addActionListener(popupListener);
    heatCondMenuUpdateItem.addActionListener(graphicPopupListener);
    thermalCapMenuUpdateItem.addActionListener(graphicPopupListener);
    enthalpyMenuUpdateItem.addActionListener(graphicPopupListener);

    // Only a plain GeneralDataPanel has a material-type combo box; mixture panels get no such
    // listener.
    if (this.general instanceof GeneralDataPanel gdp) {
      gdp.setMaterialTypeComboBoxListener(e -> gdp.materialTypeComboBox_actionPerformed(e));
    }

    // The listeners are wired only when the panel returns a JComboBox for these keys; any other
    // element type is ignored.
    Object obj = panels[thermoDynTab].getElement(Attrs.MOLEKUELSTRUKTUR);
    if (obj != null && obj instanceof JComboBox<?> box) {
      box.addActionListener(new MolekuelStrukturChangedListener(panels[thermoDynTab]));
    }

    Object objFaserabbau = panels[faserabbauTab].getElement("fasertypauswahl");
    if (objFaserabbau != null && objFaserabbau instanceof JComboBox<?> box) {
      box.addActionListener(new FaserabbauTypAuswahlChangedListener(panels[faserabbauTab]));
    }

    panels[makromolekularTab].updatePDField();

    // A type named PP loads parameter set 1 and PS loads set 0; any other or missing type name
    // keeps the panel's values.
    if (this.mat.typeRef.name != null) {
      if (this.mat.typeRef.name.equals("PP")) {
        loadParamsMatabbau(1);
      } else if (this.mat.typeRef.name.equals("PS")) {
        loadParamsMatabbau(0);
      }
    }

    // This dialog owns the lock only when the material was neither in use nor opened for viewing.
    // Otherwise it warns with "matInUse" for a material in use, or with "NotAbleToSave" for
    // viewing, and disables saving.
    if (!this.isLocked && !this.openedForViewing) {
      this.thisUserLockedMaterial = true;
    } else {
      if (!this.openedForViewing) {
        Utils.showWarningMessage(frame, Translation.getDefault().getText("matInUse"));
      } else {
        Utils.showWarningMessage(frame, Translation.getDefault().getText("NotAbleToSave"));
      }
      okButton.setEnabled(false);
      this.thisUserLockedMaterial = false;
    }
  }

  /**
   * Panels are refreshed in tab order, and the null general slot is skipped.
   */
  void updateDynAttrValues() {
    Arrays.stream(this.panels)
        .filter(Objects::nonNull)
        .forEachOrdered(DynamicDataPanel::showAttributes);
  }

  /**
   * Save path used by cancel() for existing materials: unlike okButton_actionPerformed it asks for
   * no confirmation and runs no validation or name check. If exceptionFlag is set after any panel
   * read, nothing is written and the dialog stays open.
   */
  private void update() {
    try {
      boolean dispose = true;
      this.general.getAttributes();
      for (int tab = 1; tab < tabNames.length; tab++) {
        this.panels[tab].readAttributesFromGui();
        if (exceptionFlag) {
          dispose = false;
        }
      }
      if (dispose) {
        // Reconciles measurements: each measurement on the material counts as stored when the
        // database holds one of the same type, and for type 100 the names must also match after
        // trimming and lower-casing. For example, if the material has type 100 "A" and the
        // database holds type 100 " a", nothing is inserted; if it holds only "B", "A" is
        // inserted.
        Measurement[] oldMeasurmentRefs = DataAccess.getMeasurementsForMaterial(this.mat);
        if (this.mat.measurementRefs != null && this.mat.measurementRefs.length > 0) {
          for (int i = 0; i < this.mat.measurementRefs.length; i++) {
            boolean measurmentexists = false;
            for (final Measurement oldMeasurmentRef : oldMeasurmentRefs) {
              if (oldMeasurmentRef.type == this.mat.measurementRefs[i].type) {
                if (this.mat.measurementRefs[i].type != 100
                    || this.mat.measurementRefs[i].name.trim().toLowerCase().equals(Objects.toString(oldMeasurmentRef.name, "").trim()
                                                                                                                   .toLowerCase())) {
                  measurmentexists = true;
                  break;
                }
              }
            }
            if (!measurmentexists) {
              // The editor falls back from the measurement's own editor to the material's EDITOR
              // attribute and then to a fixed literal, so an inserted measurement always has a
              // non-empty editor.
              if (this.mat.measurementRefs[i].editor == null || this.mat.measurementRefs[i].editor.isEmpty()) {
                this.mat.measurementRefs[i].editor = this.mat.getString(Attrs.EDITOR);
              }
              if (this.mat.measurementRefs[i].editor == null || this.mat.measurementRefs[i].editor.isEmpty()) {
                this.mat.measurementRefs[i].editor = "unkown";
              }
              DataAccess.insertMeasurement(this.mat.measurementRefs[i], true);
            }
          }
        } else {
          // A material without measurements takes over the list stored for it.
          this.mat.measurementRefs = oldMeasurmentRefs;
        }

        DataAccess.updateMaterial(this.mat);
        frame.reloadMaterial();
        // Resizes the main frame to its default size, capped by the screen; for example, a 1200 px
        // default on a 1024 px wide screen gives a width of 1024.
        PAMFrame.pamFrame.setSize(new Dimension(Math.min(Toolkit.getDefaultToolkit().getScreenSize().width,
                                                         PAMFrame.pamFrame.defaultWindowSize.width),
                                                Math.min(Toolkit.getDefaultToolkit().getScreenSize().height,
                                                         PAMFrame.pamFrame.defaultWindowSize.height)));
        PAMFrame.pamFrame.updateMultiDynamicDataDialog();
        PAMFrame.pamFrame.updateToolBar();

        if (dispose) {
          this.dispose();
        }
      }
    } catch (PAMException pe) {
      Utils.showErrorMessageDialog(this, pe.getMessage());
    } catch (SQLException exc) {
      Utils.showErrorMessageDialog(this,
                                   Translation.getDefault().getText("NoInsertChange"));
    } catch (MaterialErrorException e) {
      Utils.showErrorMessageDialog(this, Translation.getDefault().getText("InconsistentMaterialKinds"));
      LOGGER.log(Level.SEVERE, "Material has error.", e);
    }
  }

  /**
   * show the MaterialDataDialog with the specified tab activated and a constrain error dialog appearing, with the field focused io necessary.
   *
   * @param tabSheet               - index of activated tab page
   * @param onWhichField           - specific data field, on which the error occurred
   * @param getFocus               - should the specified field get the focus after the error has occurred
   */
  public void ShowContaintErrorRexPsi(final int tabSheet, final MaterialAttributeKey onWhichField,
                                      final boolean getFocus) {
    // tabSheet indexes the panels array, not a position in tabbedPane, and index 0 holds no panel.
    this.panels[tabSheet].showContraintErrorRexPsi(onWhichField, getFocus);
  }

  /**
   * (de)activates the materialComboBox and the edit, delete and copy
   * buttons form MaterialSelectPanel as well as the material menu and the import menu item.
   */
  private void setEnableChooseMaterial(final boolean enable) {
    PAMFrame.pamFrame.materialSelectPanel.getMaterialComboBox().setEnabled(enable);
    PAMFrame.pamFrame.materialSelectPanel.getEditButton().setEnabled(enable);
    PAMFrame.pamFrame.materialSelectPanel.getDeleteButton().setEnabled(enable);
    PAMFrame.pamFrame.materialSelectPanel.getCopyButton().setEnabled(enable);
    PAMFrame.pamFrame.getMaterialMenu().setEnabled(enable);
    PAMFrame.pamFrame.getImportMenuItem().setEnabled(enable);
  }

  /**
   * sets PAMFrame to the state before this dialog was called
   */
  private void reset_PamFrame() {
    // Disposes first and then restores the main frame, using default height + 70 capped by the
    // screen height; for example, a 900 px default on a 1080 px screen gives 970, and a 1050 px
    // default gives 1080.
    this.dispose();
    frame.updateToolBar();
    PAMFrame.pamFrame.setSize(new Dimension(Math.min(Toolkit.getDefaultToolkit().getScreenSize().width,
                                                     PAMFrame.pamFrame.defaultWindowSize.width),
                                            Math.min(Toolkit.getDefaultToolkit().getScreenSize().height,
                                                     PAMFrame.pamFrame.defaultWindowSize.height + 70))
    );

    PAMFrame.pamFrame.allowMaterialEdit(true);
    PAMFrame.pamFrame.materialSelectPanel.getMaterialComboBox().setEnabled(true);
    PAMFrame.pamFrame.allowDatabaseSelect(true);
    PAMFrame.pamFrame.pamGrphicDiagram.setVisible(true);
    setEnableChooseMaterial(true);
    frame.setScreenOnPreviousState();
  }

  /**
   * checks if there are unsaved changes
   *
   * @return boolean for controlling if this dialog should be disposed
   */
  private boolean cancel() {

    // Returns true when the user chooses to go back to the dialog, or when the chosen save leaves
    // it open, and the caller then keeps it open. Otherwise the lock is released at the end.
    boolean noChanges = true, update = false, cancel = false;

    try {
      // The other panels are checked only when the general panel is unchanged, and a change in any
      // one panel marks the dialog as changed.
      if (this.general.noChanges()) {
        for (int i = 1; i < tabNames.length; i++) {
          if (!this.panels[i].noChanges()) {
            noChanges = false;
          }
        }
      } else {
        noChanges = false;
      }

      // A new material always goes through the save question, even with no edits.
      if (noChanges && !this.changesBeforGraphicUpdate && !this.isNew) {
        this.dispose();
      } else {
        DataChangedDialog saveDialog = new DataChangedDialog(this.mat);
        saveDialog.setLocationRelativeTo(this);
        saveDialog.setVisible(true);
        update = saveDialog.save;
        cancel = saveDialog.backToDialog;

        if (update) {
          if (isNew) {
            // New materials are saved through okButton_actionPerformed, which asks for
            // confirmation again and validates; existing ones go through update().
            this.okButton_actionPerformed(null);
          } else {
            this.update();
          }
          // If the save failed or was refused, the dialog is still displayable, so the caller
          // keeps it open and the lock stays held.
          cancel = this.isDisplayable();
        } else if (!cancel) {
          //Wenn die Änderung per "Update Graphic" schon übernommen wurden,
          //nochmal Update machen, damit Änderungen beim Regressionsbutton
          //rückgängig gemacht werden.
          if (this.changesBeforGraphicUpdate) {
            // Replaces the edited Material with the stored one, so that the frame and the redrawn
            // diagram stop showing values that came only from Update.
            this.mat = DataAccess.getMaterial(this.mat.id);

            frame.setMaterial(this.mat, new DataAccess.NameAndId(this.mat.id, this.mat.getName()));
            this.showDiagram(true);
          }
          this.dispose();
        }
      }
    } catch (PAMException e) {
      LOGGER.log(Level.WARNING, "Encountered Exception", e);
    }
    // The lock is released only when this dialog holds it and the user is not returning to the
    // dialog.
    if (this.thisUserLockedMaterial && !cancel) {
      DataAccess.unlockMaterial();
    }
    return cancel;
  }

  /**
   * activates tab with selected index
   */
  public void selectTab(final int tab) {
    // tab is a position in tabbedPane, which can differ from the panels index when panels without
    // attributes were skipped.
    tabbedPane.setSelectedIndex(tab);
  }

  void this_windowClosing(WindowEvent e) {
    this.reset_PamFrame();
  }

  private void removeRheologyRegressionEntries() {
    // Clears the result fields of the previous viscosity approach, so that coefficients from, for
    // example, Yasuda do not remain after a switch to the power law. N belongs to every listed
    // approach. A null or other approach clears no viscosity field.
    switch (this.lastViscRegressionType) {
      case CARREAU:
        this.panels[3].clearEntry(Attrs.NULLVISKOSITAET);
        this.panels[3].clearEntry(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
        this.panels[3].clearEntry(Attrs.STEIGUNG);
        this.panels[3].clearEntry(Attrs.N);
        break;
      case YASUDA:
        this.panels[3].clearEntry(Attrs.ETA_INFINITY);
        this.panels[3].clearEntry(Attrs.NULLVISKOSITAET);
        this.panels[3].clearEntry(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
        this.panels[3].clearEntry(Attrs.STEIGUNG);
        this.panels[3].clearEntry(Attrs.EXPONENT);
        this.panels[3].clearEntry(Attrs.N);
        break;
      case POTENZ:
        this.panels[3].clearEntry(Attrs.K);
        this.panels[3].clearEntry(Attrs.N);
        break;
      case POLYNOM:
        this.panels[3].clearEntry(Attrs.A0);
        this.panels[3].clearEntry(Attrs.A1);
        this.panels[3].clearEntry(Attrs.A11);
        this.panels[3].clearEntry(Attrs.A12);
        this.panels[3].clearEntry(Attrs.A22);
        this.panels[3].clearEntry(Attrs.A2);
        this.panels[3].clearEntry(Attrs.N);
        break;
      case null, default:
        break;
    }
    // The temperature-shift fields of the previous approach are cleared in the same way; an unset
    // or other approach clears nothing.
    if (this.lastTempType == Temperaturansatz.TB_TS) {
      this.panels[3].clearEntry(Attrs.STANDARDTEMPERATUR);
    } else if (this.lastTempType == Temperaturansatz.C1_C2) {
      this.panels[3].clearEntry(Attrs.WLFKONSTANTE1);
      this.panels[3].clearEntry(Attrs.WLFKONSTANTE2);
    } else if (this.lastTempType == Temperaturansatz.ARRHENIUS) {
      this.panels[3].clearEntry(Attrs.AKTIVIERUNGSENERGIE);
    }
  }

  private void removeDensityRegressionEntries() {
    // TAIT clears both the solid (B1S to B4S) and the melt coefficients together with B5 to B9,
    // while TAIT_MELT clears only B1M to B4M and B5. A null approach clears nothing.
    switch (this.lastDensityRegressionType) {
      case DICHTE:
        this.panels[2].clearEntry(Attrs.DICHTE);
        this.panels[2].clearEntry(Attrs.STEIGUNGDICHTE);
        break;
      case VOLUMEN:
        this.panels[2].clearEntry(Attrs.SPEZVOLUMEN);
        this.panels[2].clearEntry(Attrs.STEIGUNGSPEZVOLUMEN);
        break;
      case TAIT:
        this.panels[2].clearEntry(Attrs.B1S);
        this.panels[2].clearEntry(Attrs.B2S);
        this.panels[2].clearEntry(Attrs.B3S);
        this.panels[2].clearEntry(Attrs.B4S);
        this.panels[2].clearEntry(Attrs.B1M);
        this.panels[2].clearEntry(Attrs.B2M);
        this.panels[2].clearEntry(Attrs.B3M);
        this.panels[2].clearEntry(Attrs.B4M);
        this.panels[2].clearEntry(Attrs.B5);
        this.panels[2].clearEntry(Attrs.B6);
        this.panels[2].clearEntry(Attrs.B7);
        this.panels[2].clearEntry(Attrs.B8);
        this.panels[2].clearEntry(Attrs.B9);
        break;
      case TAIT_MELT:
        this.panels[2].clearEntry(Attrs.B1M);
        this.panels[2].clearEntry(Attrs.B2M);
        this.panels[2].clearEntry(Attrs.B3M);
        this.panels[2].clearEntry(Attrs.B4M);
        this.panels[2].clearEntry(Attrs.B5);
        break;
      case null, default:
        break;
    }
  }

  /**
   * shows diagram after OK or After Update
   *
   * @param isUpdated true, if update was pressed
   */
  private void showDiagram(final boolean isUpdated) {
    // The flag is raised while the frame reselects the material and redraws; it is lowered at the
    // end of this method.
    RegressionLines.protectRegressionLines = true;
    PAMFrame.pamFrame.updateMaterialList();
    PAMFrame.pamFrame.selectMaterial(mat);
    // After Update on the density or rheology tab, that diagram is drawn directly and the stored
    // diagram type is not consulted.
    if (isUpdated) {
      if (this.tabbedPane.getSelectedComponent() == this.panels[densityTab]) {
        PAMFrame.pamFrame.densityGraphicMenuItem_actionPerformed();
        return;
      }
      if (this.tabbedPane.getSelectedComponent() == this.panels[rheologyTab]) {
        PAMFrame.pamFrame.rheologieGraphicMenuItem_actionPerformed();
        PAMFrame.pamFrame.getDiagram().setNewValues();
        return;
      }
    }
    // Otherwise the diagram type last recorded in RegressionLines is redrawn; NONE or any other
    // type draws nothing.
    switch (RegressionLines.getOldDiagram()) {
      case RHEOLOGY:
        PAMFrame.pamFrame.rheologieGraphicMenuItem_actionPerformed();
        break;
      case DENSITY:
        PAMFrame.pamFrame.densityGraphicMenuItem_actionPerformed();
        break;
      case HEAT:
        PAMFrame.pamFrame.heatCondGraphicMenuItem_actionPerformed();
        break;
      case SPECTHERM:
        PAMFrame.pamFrame.specThermCapGraphicMenuItem_actionPerformed();
        break;
      case ENTHALPIE:
        PAMFrame.pamFrame.enthalpieGrahicMenuItem_actionPerformed();
        break;
      default:
        break;
    }
    RegressionLines.protectRegressionLines = false;
  }

  // Save/Quit Button
  private void okButton_actionPerformed(ActionEvent e) {
    final Translation translation = Translation.getDefault();
    final String optionYes = translation.getText("OptionYes");
    final String optionNo = translation.getText("OptionNo");
    // Closing the question or choosing No returns without reading or saving anything.
    final int shouldSave = JOptionPane.showOptionDialog(this,
                                                        translation.getText("DataChangedDialog"),
                                                        translation.getText("DataChangedDialog"),
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE,
                                                        null,
                                                        new Object[] {optionYes, optionNo},
                                                        optionYes);
    if (shouldSave != JOptionPane.YES_OPTION) {
      return;
    }
    try {
      boolean dispose = true;
      this.general.getAttributes();
      for (int tab = 1; tab < tabNames.length; tab++) {
        this.panels[tab].readAttributesFromGui();
        // exceptionFlag is checked after each panel read; once it is set, nothing is written and
        // the dialog stays open.
        if (exceptionFlag) {
          dispose = false;
        }
      }
      if (dispose) {
        // A new material clears the graphic and sets the diagram type to NONE, so
        // showDiagram(false) draws nothing. Only existing materials reconcile measurements with
        // the database.
        if (this.isNew) {
          frame.clearGraphicMenuItem_actionPerformed(e);
          RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.NONE);
        } else {
          Measurement[] oldMeasurmentRefs = DataAccess.getMeasurementsForMaterial(this.mat);
          if (this.mat.measurementRefs != null && this.mat.measurementRefs.length > 0) {
            for (int i = 0; i < this.mat.measurementRefs.length; i++) {
              boolean measurmentexists = false;
              for (Measurement oldMeasurmentRef : oldMeasurmentRefs) {
                if (oldMeasurmentRef.type == this.mat.measurementRefs[i].type) {
                  if (this.mat.measurementRefs[i].type != 100
                      || this.mat.measurementRefs[i].name.trim().toLowerCase().equals(Objects.toString(oldMeasurmentRef.name, "").trim()
                                                                                                                     .toLowerCase())) {
                    measurmentexists = true;
                    break;
                  }
                }
              }
              if (!measurmentexists) {
                if (this.mat.measurementRefs[i].editor == null || this.mat.measurementRefs[i].editor.isEmpty()) {
                  this.mat.measurementRefs[i].editor = this.mat.getString(Attrs.EDITOR);
                }
                if (this.mat.measurementRefs[i].editor == null || this.mat.measurementRefs[i].editor.isEmpty()) {
                  this.mat.measurementRefs[i].editor = "unkown";
                }
                DataAccess.insertMeasurement(this.mat.measurementRefs[i], true);
              }
            }
          } else {
            this.mat.measurementRefs = oldMeasurmentRefs;
          }

        }
        // KAPPA and BETA are rounded to six decimals before validation: 0.12345678 becomes
        // round(123456.78) = 123457, divided by 1e6 gives 0.123457.
        if (this.mat.isSet(Attrs.KAPPA)) {
          this.mat.setDouble(Attrs.KAPPA, Math.round(1e6 * this.mat.getDoubleNonNull(Attrs.KAPPA)) / 1e6);
        }
        if (this.mat.isSet(Attrs.BETA)) {
          this.mat.setDouble(Attrs.BETA, Math.round(1e6 * this.mat.getDoubleNonNull(Attrs.BETA)) / 1e6);
        }
        // findAny picks one entry of the error map, so only one validation error is reported per
        // attempt, and the dialog stays open.
        final var error = MaterialValidator.validationErrors(this.mat).entrySet().stream().findAny();
        if (error.isPresent()) {
          this.displayValidationError(error.get());
        } else if (DataAccess.getMaterial(this.mat.getName()) != null) {
          if (DataAccess.getMaterial(this.mat.getName()).id != this.mat.id) {
            Utils.showWarningMessage(PAMFrame.pamFrame,
                                     Translation.getDefault().getText("MaterialNameExistsWarning"));
          } else {
            DataAccess.updateMaterial(this.mat);
            frame.reloadMaterial();
            this.showDiagram(false);
            frame.updateToolBar();
            PAMFrame.pamFrame.setSize(new Dimension(Math.min(Toolkit.getDefaultToolkit().getScreenSize().width,
                                                             PAMFrame.pamFrame.defaultWindowSize.width),
                                                    Math.min(Toolkit.getDefaultToolkit().getScreenSize().height,
                                                             PAMFrame.pamFrame.defaultWindowSize.height)));
            PAMFrame.pamFrame.updateMultiDynamicDataDialog();
            reset_PamFrame();
          }
        } else {
          DataAccess.updateMaterial(this.mat);
          frame.reloadMaterial();
          showDiagram(false);
          frame.updateToolBar();
          PAMFrame.pamFrame.setSize(new Dimension(Math.min(Toolkit.getDefaultToolkit().getScreenSize().width,
                                                           PAMFrame.pamFrame.defaultWindowSize.width),
                                                  Math.min(Toolkit.getDefaultToolkit().getScreenSize().height,
                                                           PAMFrame.pamFrame.defaultWindowSize.height)));
          PAMFrame.pamFrame.updateMultiDynamicDataDialog();
          reset_PamFrame();
        }

      }
    } catch (PAMException pe) {
      Utils.showErrorMessageDialog(this, pe.getMessage());
    } catch (SQLException exc) {
      Utils.showErrorMessageDialog(this,
                                   Translation.getDefault().getText("NoInsertChange"));
    } catch (MaterialErrorException e1) {
      Utils.showErrorMessageDialog(this, Translation.getDefault().getText("InconsistentMaterialKinds"));
      LOGGER.log(Level.SEVERE, "Material has error.", e1);
    }
    // Runs on every path past the confirmation, including after errors. The lock is released
    // only once the dialog has closed.
    frame.updateToolBar();
    if (this.thisUserLockedMaterial && !this.isDisplayable()) {
      DataAccess.unlockMaterial();
    }
  }

  private void displayValidationError(final Map.Entry<MaterialAttributeKey, Set<ValidationError>> entry) {
    final Translation translation = Translation.getDefault();
    final MaterialAttributeKey key = entry.getKey();
    final ValidationError error = entry.getValue().stream().findAny().get();
    // The panel index comes from guiLayout. The tab is selected only when the pane has that many
    // tabs, because the pane's positions can be fewer than the panel indices.
    final int tabId = guiLayout.findTab(key);
    if (tabId >= 0 && tabId < this.panels.length) {
      if (this.tabbedPane.getTabCount() > tabId) {
        this.tabbedPane.setSelectedIndex(tabId);
      }
      this.panels[tabId].showContraintError(key, true, false);
    }
    final String attributeNameHtml = translation.getLabelHtml(key);
    final String message = switch (error.detail) {
      case StringTooLong d -> translation.generateText("ValidationErrorStringTooLong", attributeNameHtml, d.maxLength(), d.actualLength());
      case StringLineTooLong d -> translation.generateText("ValidationErrorStringLineTooLong",
                                                           attributeNameHtml,
                                                           d.offendingLine() + 1,
                                                           d.maxLength(),
                                                           d.actualLength());
      case DoubleOutOfRange d -> translation.generateText("ValidationErrorDoubleOutOfRange",
                                                          attributeNameHtml,
                                                          Formatting.formatDouble(d.actualValue()),
                                                          translation.generateAllowedRange(d, key));
      case AttributeMissing d -> translation.generateText("ValidationErrorAttributeMissing", attributeNameHtml);
      case StringContainsIllegalCharacter d -> translation.generateText("ValidationErrorStringContainsIllegalCharacter",
                                                                        attributeNameHtml,
                                                                        String.join("", d.illegalChars()));
    };
    Utils.showErrorMessageDialog(this, message);
  }

  // Cancel Button
  private void cancelButton_actionPerformed(ActionEvent e) {
    // The frame reloads its material before any check, so the main view returns to the stored data
    // however the dialog closes.
    frame.reloadMaterial();
    // A locked or view-only dialog closes at once without asking, and it never releases a lock it
    // did not take.
    if (isLocked || this.openedForViewing) {
      reset_PamFrame();
    } else if (!this.cancel()) {//prüft auf Änderungen
      reset_PamFrame();
    }
  }

  /**
   * Update-Button
   */
  void Update_actionPerformed() {
    // Releases the lock first; the material is then read from all panels and written, with the
    // same measurement reconciliation as saving but without validation or the exceptionFlag check.
    DataAccess.unlockMaterial(); // if editing is stopped by pressing Update...
    try {
      this.general.getAttributes();
      for (int tab = 1; tab < tabNames.length; tab++) {
        this.panels[tab].readAttributesFromGui();
      }
      Measurement[] oldMeasurmentRefs = DataAccess.getMeasurementsForMaterial(this.mat);
      if (this.mat.measurementRefs != null && this.mat.measurementRefs.length > 0) {
        for (int i = 0; i < this.mat.measurementRefs.length; i++) {
          boolean measurmentexists = false;
          for (final Measurement oldMeasurmentRef : oldMeasurmentRefs) {
            if (oldMeasurmentRef.type == this.mat.measurementRefs[i].type) {
              if (this.mat.measurementRefs[i].type != 100
                  || this.mat.measurementRefs[i].name.trim().toLowerCase().equals(Objects.toString(oldMeasurmentRef.name, "").trim().toLowerCase())) {
                measurmentexists = true;
                break;
              }
            }
          }
          if (!measurmentexists) {
            if (this.mat.measurementRefs[i].editor == null || this.mat.measurementRefs[i].editor.isEmpty()) {
              this.mat.measurementRefs[i].editor = this.mat.getString(Attrs.EDITOR);
            }
            if (this.mat.measurementRefs[i].editor == null || this.mat.measurementRefs[i].editor.isEmpty()) {
              this.mat.measurementRefs[i].editor = "unkown";
            }
            DataAccess.insertMeasurement(this.mat.measurementRefs[i], true);
          }
        }
      } else {
        this.mat.measurementRefs = oldMeasurmentRefs;
      }

      // The write happens when no stored material has this name or when the material's id is not
      // -1, so a material with id -1 is written only under a free name.
      if (DataAccess.getMaterial(this.mat.getName()) == null
          || this.mat.id != -1) {
        DataAccess.updateMaterial(this.mat);
        this.showDiagram(true);
      } else {
        Utils.showWarningMessage(PAMFrame.pamFrame,
                                 Translation.getDefault().getText("MaterialNameExistsWarning"));
      }
    } catch (PAMException pe) {
      Utils.showErrorMessageDialog(this, pe.getMessage());
    } catch (SQLException exc) {
      Utils.showErrorMessageDialog(this,
                                   Translation.getDefault().getText("NoInsertChange"));
    } catch (MaterialErrorException e) {
      Utils.showErrorMessageDialog(this, Translation.getDefault().getText("InconsistentMaterialKinds"));
      LOGGER.log(Level.SEVERE, "Material has error.", e);
    }
  }

  /**
   * Update-Button
   */
  private void Update_Graphic_actionPerformed() {
    // An empty material name shows an error, and the lock and the panels are left as they are.
    if (!mat.getName().isEmpty()) {
      DataAccess.unlockMaterial(); // if editing is stopped by pressing Update...
      try {
        // Records whether anything was edited before this update, so cancel() can later offer to
        // save or reload.
        if (this.general.noChanges()) {
          for (int i = 1; i < tabNames.length; i++) {
            if (!this.panels[i].noChanges()) {
              this.changesBeforGraphicUpdate = true;
            }
          }
        } else {
          this.changesBeforGraphicUpdate = true;
        }

        // Copies the panel values into the Material in memory only; nothing is written to the
        // database here, and the diagram is drawn from these values.
        this.general.getAttributes();
        for (int tab = 1; tab < tabNames.length; tab++) {
          this.panels[tab].readAttributesFromGui();
        }

        final Component selectedTab = this.tabbedPane.getSelectedComponent();
        // On the thermodynamic tab the user first picks the diagram from graphicPopup, and
        // GraphicPopupListener draws it; on other tabs the diagram is drawn directly below.
        if (this.panels[thermoDynTab] == selectedTab) {
          this.showThermoDynamicGraphicMenu();
        }
        if (DataAccess.getMaterial(this.mat.getName()) == null
            || this.mat.id != -1) {
          if (this.panels[thermoDynTab] != selectedTab) {
            this.showDiagram(true);
          }
        } else {
          Utils.showWarningMessage(PAMFrame.pamFrame,
                                   Translation.getDefault().getText("MaterialNameExistsWarning"));
          // When the name is taken, returning here skips the closing isInUse call.
          return;
        }
      } catch (PAMException pe) {
        Utils.showErrorMessageDialog(this, pe.getMessage());
      }
      DataAccess.isInUse(this.mat.id);
    } else {
      Utils.showErrorMessageDialog(this, Translation.getDefault().getText("NoMatToUpdate"));
    }
  }

  /**
   * loads the default parameters for Macromolecules Depending on MaterialType (PS, PP)
   *
   * @param isPS - 1 for PP, 0 for PS
   */
  public void loadParamsMatabbau(final int isPS) {
    panels[makromolekularTab].setDefaultParamsMattAb(isPS);
  }


  private class TabListener implements ChangeListener {
    @Override
    public void stateChanged(ChangeEvent e) {
      // Compares components rather than pane positions, so the tests hold even when tabs were
      // skipped.
      final boolean thermoSelected = tabbedPane.getSelectedComponent() == panels[thermoDynTab];
      final boolean densitySelected = tabbedPane.getSelectedComponent() == panels[densityTab];
      final boolean rheologySelected = tabbedPane.getSelectedComponent() == panels[rheologyTab];
      final boolean buttonEnabled = thermoSelected || densitySelected || rheologySelected;
      regressionButton.setEnabled(buttonEnabled);
      if (buttonEnabled) {
        if (rheologySelected) {
          regressionButton.setToolTipText(Translation.getDefault().getText("Rheology"));
        } else if (thermoSelected) {
          // The thermodynamic tooltip lists the three regressions on separate HTML lines.
          regressionButton.setToolTipText("<html><body>"
                                              + Translation.getDefault().getText("HeatConductivityTT")
                                              + "<br>"
                                              + Translation.getDefault()
                                                           .getText("ThermalCapacityMenuItem")
                                              + "</br><br>"
                                              + Translation.getDefault().getText("Enthalpy")
                                              + "</br></body></html>");
        } else if (densitySelected) {
          regressionButton.setToolTipText(Translation.getDefault().getText("Density"));
        }
      } else {
        regressionButton.setToolTipText("");
      }
    }
  }

  private class RegressionButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      final Component selectedTab = tabbedPane.getSelectedComponent();
      try {
        // The thermodynamic tab only opens the popup; PopupListener runs the chosen regression.
        if (selectedTab == panels[thermoDynTab]) {
          MaterialDataDialog.this.showThermoDynamicMenu();
        } else if (selectedTab == panels[rheologyTab]) {
          // Rheology uses the measurement of type 101. The regression object is built before the
          // old entries are cleared, and the approaches read now from the panel become the "last"
          // approaches for the next run.
          final Measurement measurement = MaterialDataDialog.this.mat.getMeasurementOfType(101);
          MaterialDataDialog.this.panels[rheologyTab].readAttributesFromGui();
          final RheologyRegression regr = new RheologyRegression(MaterialDataDialog.this.mat, measurement);
          MaterialDataDialog.this.removeRheologyRegressionEntries();
          MaterialDataDialog.this.lastViscRegressionType =
              MaterialDataDialog.this.mat.getEnum(Attrs.VISKOSITAETSANSATZ);
          MaterialDataDialog.this.lastTempType = MaterialDataDialog.this.mat.getEnum(Attrs.TEMPERATURANSATZ);
          if (MaterialDataDialog.this.lastViscRegressionType == Viskositaetsansatz.CARREAU) {
            final double bezTemp = MaterialDataDialog.this.mat.getDoubleNonNull(Attrs.BEZUGSTEMP);
            int number = 0;
            // Carreau needs more than four points at the reference temperature, counted by exact
            // double equality of input1 with BEZUGSTEMP. With five points at that temperature the
            // regression runs; with four it stops here, after the old entries were already
            // cleared.
            for (ResultTripel resTripelRef : measurement.resTripelRefs) {
              if (resTripelRef.input1 == bezTemp) {
                number++;
              }
            }
            if (number <= 4) {
              Utils.showErrorMessageDialog(PAMFrame.pamFrame,
                                           Translation.getDefault().getText("NotEnoughMeasurementPoints"));
              return;
            }
          }
          regr.process();
          MaterialDataDialog.this.panels[rheologyTab].showAttributes();
          // The results are pushed through the Update path, which redraws the diagram and flags
          // the edits for cancel().
          Update_Graphic_actionPerformed();
          // WLF constants above this value are treated as implausible
          final int unreasonableWlf = 10000;
          // Warns when WLF constant 1 is unset or either constant exceeds the limit. An unset
          // constant 2 yields NaN, which is never greater, so it alone raises no warning.
          if (MaterialDataDialog.this.lastTempType == Temperaturansatz.C1_C2 && (
              !MaterialDataDialog.this.mat.isSet(Attrs.WLFKONSTANTE1)
                  || MaterialDataDialog.this.mat.getDoubleOrElseNaN(Attrs.WLFKONSTANTE1) > unreasonableWlf
                  || MaterialDataDialog.this.mat.getDoubleOrElseNaN(Attrs.WLFKONSTANTE2) > unreasonableWlf
          )) {
            JOptionPane.showMessageDialog(frame,
                                          Translation.getDefault()
                                                     .getText("wlfkonstant1or2toHigh"),
                                          Translation.getDefault()
                                                     .getText("Wlfkonstant1or2Window"),
                                          JOptionPane.WARNING_MESSAGE);
          }
        } else if (selectedTab == panels[densityTab]) {
          // Density reads the panel, clears the previous approach's results, regresses, refreshes
          // and redraws; the approach is recorded only after the run succeeds.
          MaterialDataDialog.this.panels[densityTab].readAttributesFromGui();
          MaterialDataDialog.this.removeDensityRegressionEntries();
          DensityRegression.densityRegression(MaterialDataDialog.this.mat);
          MaterialDataDialog.this.panels[densityTab].showAttributes();
          Update_Graphic_actionPerformed();
          // Fillers have no density calculation type, so for them the last type stays unset.
          MaterialDataDialog.this.lastDensityRegressionType = MaterialDataDialog.this.mat.isApplicable(Attrs.BERECHNUNGSART_DICHTE)
              ? MaterialDataDialog.this.mat.getEnum(Attrs.BERECHNUNGSART_DICHTE) : null;
        }
      } catch (RegressionException pe) {
        Utils.showErrorMessageDialog(PAMFrame.pamFrame, pe.getMessage());
      } catch (PAMException re) {
        // "NotEnoughMeasurementPoints" is matched as a raw key, while "NoSuchType" is matched
        // against its translated text; any other message is wrapped in the "AttrPAMException"
        // text.
        if (re.getMessage().trim().equals("NotEnoughMeasurementPoints")) {
          Utils.showWarningMessage(PAMFrame.pamFrame,
                                   Translation.getDefault().getText("NotEnoughMeasurementPoints"));
        } else if (re.getMessage().trim().equals(Translation.getDefault().getText("NoSuchType"))) {
          Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("NoSuchType"));
        } else {
          Utils.showWarningMessage(PAMFrame.pamFrame,
                                   Translation.getDefault()
                                              .generateText("AttrPAMException", re.getMessage().trim()));
        }
      }
    }
  }

  private class PopupListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        // The panel is read first so the regression sees the current inputs. Measurement types
        // 105, 104 and 106 feed thermal capacity, heat conductivity and enthalpy.
        MaterialDataDialog.this.panels[thermoDynTab].readAttributesFromGui();
        if (e.getSource() == MaterialDataDialog.this.thermalCapMenuItem) {
          final Measurement measurement = MaterialDataDialog.this.mat.getMeasurementOfType(105);
          final ThermoDynamicRegression regr = new ThermoDynamicRegression(MaterialDataDialog.this.mat, measurement);
          regr.thermalCapacityRegression();
          // The diagram is redrawn only when isClose() reports false after the regression.
          if (!regr.isClose()) {
            RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.SPECTHERM);
            MaterialDataDialog.this.showDiagram(true);
          }
        } else if (e.getSource() == MaterialDataDialog.this.heatCondMenuItem) {
          final Measurement measurement = MaterialDataDialog.this.mat.getMeasurementOfType(104);
          final ThermoDynamicRegression regr = new ThermoDynamicRegression(MaterialDataDialog.this.mat, measurement);
          regr.heatConductivityRegression();
          if (!regr.isClose()) {
            RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.HEAT);
            MaterialDataDialog.this.showDiagram(true);
          }
        } else if (e.getSource() == MaterialDataDialog.this.enthalpyMenuItem) {
          final Measurement measurement = MaterialDataDialog.this.mat.getMeasurementOfType(106);
          final ThermoDynamicRegression regr = new ThermoDynamicRegression(MaterialDataDialog.this.mat, measurement);
          regr.enthalpyRegression();
          final double aufschmelzenthalpie =
              MaterialDataDialog.this.mat.getDoubleOrElseNaN(Attrs.AUFSCHMELZENTHALPIE);
          // An unset enthalpy gives NaN, which is not below zero, so only a real negative value
          // turns the field red (255, 100, 100) and warns. This assumes the panel element is a
          // JTextField.
          if (aufschmelzenthalpie < 0) { //negative Aufschmelzenthalpie
            final JTextField textAufschmelzEnthalpie =
                (JTextField) MaterialDataDialog.this.panels[thermoDynTab].getElement(Attrs.AUFSCHMELZENTHALPIE);
            textAufschmelzEnthalpie.setBackground(new Color(255, 100, 100));
            JOptionPane.showMessageDialog(frame, Translation.getDefault().generateText(
                                              "AufschmelzenthalpieNegativ",
                                              aufschmelzenthalpie),
                                          Translation.getDefault()
                                                     .getText("AufschmelzenthalpieNegativWindow"),
                                          JOptionPane.WARNING_MESSAGE);
          }
          // Unlike the other two regressions, enthalpy always records and redraws its diagram.
          RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.ENTHALPIE);
          MaterialDataDialog.this.showDiagram(true);
        }
        // Refreshes the panel so that the regression results written into the Material become
        // visible.
        MaterialDataDialog.this.panels[thermoDynTab].showAttributes();
      } catch (PAMException pe) {
        Utils.showErrorMessageDialog(PAMFrame.pamFrame, pe.getMessage());
      }
    }
  }

  private class GraphicPopupListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == MaterialDataDialog.this.thermalCapMenuUpdateItem) {
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.SPECTHERM);
      } else if (e.getSource() == MaterialDataDialog.this.heatCondMenuUpdateItem) {
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.HEAT);
      } else {
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.ENTHALPIE);
      }
      MaterialDataDialog.this.showDiagram(true);
    }
  }

  private static void setFrame(final PAMFrame frame) {
    MaterialDataDialog.frame = frame;
  }

  /**
   * Shared by all dialogs; okButton_actionPerformed and update() read it after each panel read to
   * decide whether to save and close.
   */
  public static void setExceptionFlag(final boolean exceptionFlag) {
    MaterialDataDialog.exceptionFlag = exceptionFlag;
  }
}
