/*
 * Builds the application's main window, starts the program, and routes menu and toolbar actions to
 * dialogs, regressions and diagram drawing. The static main methods run startup on the Swing event
 * thread in this order: directories, ini files, translation, splash screen, look and feel,
 * resources, exporter and licence check, then a database dialog is opened with a GuiFactory. The
 * frame holds the selected material and its name/id pair, which setMaterial replaces and most
 * actions read, so most actions expect a material to be selected. Regression actions fetch a
 * measurement by type, run the calculation, reopen the material data dialog on a tab and redraw
 * the shared DiagramSurface. Static fields (pamFrame, multiDynamicDataDialog, firmname) carry
 * state that other code reaches without a reference to the frame.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import de.velribex.pam.Config;
import de.velribex.pam.Const;
import de.velribex.pam.DongleProtection;
import de.velribex.pam.PAMException;
import de.velribex.pam.PamHelp;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.DensityRegression;
import de.velribex.pam.calculations.PressureControlledDensityRegression;
import de.velribex.pam.calculations.PressureControlledRehologyRegressionDoesNotTerminateExcpetion;
import de.velribex.pam.calculations.RegressionException;
import de.velribex.pam.calculations.RheologyRegression;
import de.velribex.pam.calculations.Sedlack1;
import de.velribex.pam.calculations.ThermoDynamicRegression;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.diagram.DiagramColors;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramRaster;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.LegendArea;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.diagram.types.DensityDiagramConfig;
import de.velribex.pam.diagram.types.DiagramUtil;
import de.velribex.pam.diagram.types.EnthalpyDiagramConfig;
import de.velribex.pam.diagram.types.HeatCondDiagramConfig;
import de.velribex.pam.diagram.types.ImagePrintResult;
import de.velribex.pam.diagram.types.PressureControlledRheologyDiagramConfig;
import de.velribex.pam.diagram.types.RheologyDiagramConfig;
import de.velribex.pam.diagram.types.SpecThermCapDiagramConfig;
import de.velribex.pam.export.Exporter;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.viewmodels.ImportMaterialFileSelectVm;
import de.velribex.pam.gui.viewmodels.ImportMaterialIdentityVm;
import de.velribex.pam.gui.viewmodels.ImportMaterialVm;
import de.velribex.pam.gui.viewmodels.NotificationVm;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.GuiLayout;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialErrorException;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.PamUnits;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main window. Closing the window, the exit item and isDataEdited all treat a visible measurement
 * or material data dialog as something that blocks leaving or counts as editing in progress.
 */
public class PAMFrame extends JFrame
{

  private static final long serialVersionUID = 2016900818383845308L;

  public static final Logger LOGGER = Utils.getLogger(PAMFrame.class);

  /**
   * One comparison dialog shared across the program. compareMenuItem_actionPerformed creates it on
   * first use and reuses it afterwards, and setMultiDynamicDataDialog lets other code replace it.
   * While it is still null, updateMultiDynamicDataDialog does nothing.
   */
  public static MultiMaterialDataDialog multiDynamicDataDialog = null;

  /** Initiale Fenstergröße */
  Dimension defaultWindowSize = new Dimension((int) Toolkit.getDefaultToolkit().getScreenSize().getWidth(),
      (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 100);

  /**
   * Made visible only while the comparison dialog is being created and shown in
   * compareMenuItem_actionPerformed, and hidden again in that method's finally block.
   */
  private final GlassPane glasspane = new GlassPane();
  private final JMenuBar menuBar = new JMenuBar();
  private final JMenu fileMenu = new JMenu();
  private final JMenu importSubMenu = new JMenu();
  private final JMenuItem importMeasurementMenuItem = new JMenuItem();
  private final JMenuItem importProtocolMenuItem = new JMenuItem();
  private final JMenuItem tableDatabaseItem = new JMenuItem();
  private final JMenuItem importMaterialMenuItem = new JMenuItem();
  private final JMenuItem exportMenuItem = new JMenuItem();
  private final JMenu printSubMenu = new JMenu();
  private final JMenuItem printDiagramMenuItem = new JMenuItem();
  private final JMenuItem printMaterialDataMenuItem = new JMenuItem();
  private final JMenuItem exitMenuItem = new JMenuItem();
  private final JMenu materialMenu = new JMenu();
  private final JMenu newSubMenu = new JMenu();
  private final JMenuItem newMaterialTypeMenuItem = new JMenuItem();
  private final JMenuItem newPlasticMenuItem = new JMenuItem();
  private final JMenuItem newFillerMenuItem = new JMenuItem();
  private final JMenuItem newPlasticFillerMenuItem = new JMenuItem();
  private final JMenuItem newPlasticPlasticMenuItem = new JMenuItem();
  private final JMenuItem newMeasurementMenuItem = new JMenuItem();
  private final JMenuItem newMeasurementTypeMenuItem = new JMenuItem();
  private final JMenu deleteSubMenu = new JMenu();
  private final JMenuItem deleteMaterialTypeMenuItem = new JMenuItem();
  private final JMenuItem deleteMaterialMenuItem = new JMenuItem();
  private final JMenuItem deleteMeasurementMenuItem = new JMenuItem();
  private final JMenu editSubMenu = new JMenu();
  private final JMenuItem editMaterialMenuItem = new JMenuItem();
  private final JMenuItem editMeasurementMenuItem = new JMenuItem();
  private final JMenuItem searchMaterialMenuItem = new JMenuItem();
  private final JMenuItem copyMaterialMenuItem = new JMenuItem();
  private final JMenu regressionMenu = new JMenu();
  private final JMenuItem allRegressionMenuItem = new JMenuItem();
  private final JMenuItem rheologieRegressionMenuItem = new JMenuItem();
  private final JMenuItem sedlackRegressionMenuItem = new JMenuItem();
  private final JMenuItem densityRegressionMenuItem = new JMenuItem();
  private final JMenuItem heatConductivityRegressionMenuItem = new JMenuItem();
  private final JMenuItem enthalpyRegressionMenuItem = new JMenuItem();
  private final JMenuItem specThermCapRegressionMenuItem = new JMenuItem();
  private final JMenuItem allEnthalpyRegressionMenuItem = new JMenuItem();
  private final JMenu graphicMenu = new JMenu();
  private final JMenuItem rheologieGraphicMenuItem = new JMenuItem();
  private final JMenuItem sedlackGraphicMenuItem = new JMenuItem();
  private final JMenuItem densityGraphicMenuItem = new JMenuItem();
  private final JMenuItem heatCondGraphicMenuItem = new JMenuItem();
  private final JMenuItem enthalpieGrahicMenuItem = new JMenuItem();
  private final JMenuItem specThermCapGraphicMenuItem = new JMenuItem();
  private final JMenuItem clearGraphicMenuItem = new JMenuItem();
  private final JMenuItem pressureControlledDensityMenuItem = new JMenuItem();
  private final JMenu optionsMenu = new JMenu();
  private final JMenu languageMenu = new JMenu();
  private final JMenu materialPreviewMenu = new JMenu();
  private final JMenu lookAndFeelMenu = new JMenu();
  private final JCheckBoxMenuItem databaseSelectMenu = new JCheckBoxMenuItem();
  private final JMenuItem zoomInMenuItem = new JMenuItem();
  private final JMenuItem zoomOutMenuItem = new JMenuItem();
  private final JMenuItem zoomNormalMenuItem = new JMenuItem();
  private final JMenuItem scaleMenuItem = new JMenuItem();
  private final JMenu rasterSubMenu = new JMenu();
  private final JRadioButtonMenuItem noRasterRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem roughRasterRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem fineRasterRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JMenu legendMenu = new JMenu();
  private final JRadioButtonMenuItem northWestRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem northEastRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem southWestRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem southEastRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem noLegendRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JMenu diagramColorMenu = new JMenu();
  private final JRadioButtonMenuItem lightGrayColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem grayColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem darkGrayColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem blackColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem redColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem yellowColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem blueColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem orangeColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem greenColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem lilacColorRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem differentColorsRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem differentDarkColorsRadioButtonMenuItem = new JRadioButtonMenuItem();
  private final JCheckBoxMenuItem regrLineCheckBoxMenuItem = new JCheckBoxMenuItem();
  private final JCheckBoxMenuItem measureCheckBoxMenuItem = new JCheckBoxMenuItem();
  private final JCheckBoxMenuItem scaleRelativeToResolution = new JCheckBoxMenuItem();
  private final JRadioButtonMenuItem germanCheckBoxMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem englishCheckBoxMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem noPreviewMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem shortPreviewMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem longPreviewMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem windowsCheckBoxMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem metalCheckBoxMenuItem = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem flatLightCheckBoxMenuItem = new JRadioButtonMenuItem();
  private final JMenu helpMenu = new JMenu();
  private final JMenuItem aboutHelpMenuItem = new JMenuItem();
  private final JMenuItem helpMenuItem = new JMenuItem();
  private final JMenuItem webHelpMenuItem = new JMenuItem();
  private final JMenuItem compareMenuItem = new JMenuItem();
  private final BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Filled in the constructor after jbInit. Each group allows only one of its radio items to be
   * selected at a time.
   */
  private final ButtonGroup legendGroup = new ButtonGroup();
  private final ButtonGroup rasterGroup = new ButtonGroup();
  private final ButtonGroup colorGroup = new ButtonGroup();

  /**
   * Set once by startPamFrame. isDataEdited returns false while it is null, and the Remove buttons
   * of the target-temperature and pressure dialogs call their redraw methods through this field
   * instead of through this.
   */
  public static PAMFrame pamFrame;

  /**
   * The one drawing surface for every diagram. The constructor and jbInit hand it the print, zoom,
   * measure and scale menu items.
   */
  public DiagramSurface pamGrphicDiagram = new DiagramSurface();
  public MaterialSelectPanel materialSelectPanel;
  /**
   * Kept between calls so editMeasurementMenuItem_actionPerformed can dispose the previous
   * selection dialog before it builds a new one.
   */
  private SelectMeasurementDialog selectMeasurement;
  public DatabaseSelectPanel databaseSelectPanel;

  /**
   * Declared after pamGrphicDiagram because field initializers run in textual order. If it were
   * declared earlier, the scroll pane would receive null instead of the diagram.
   */
  private final JScrollPane scrollPane = new JScrollPane(pamGrphicDiagram);

  /**
   * Both receive this during field initialization, which runs before the constructor body. At that
   * moment guiFactory, translation and exporter are still null and the menus are not built yet.
   */
  private final PAMToolBar toolBar = new PAMToolBar(this);
  private final StatusBar statusBar = new StatusBar(this);

  /**
   * The currently selected material and its list entry, both replaced by setMaterial. material is
   * null when nothing is selected. Many handlers dereference it without a check, and the menu
   * items that reach them are disabled through setMaterialSelected while it is null.
   */
  private Material material;
  private DataAccess.NameAndId nameAndId;

  /**
   * Dialog references are kept so later calls can dispose the old instance before creating a new
   * one. Exit, window closing and isDataEdited also use them to check whether a measurement or
   * material data dialog is still visible.
   */
  private DatabaseDialog databaseDialog;
  private MeasurementTypeDialog measurementTypeDialog;
  private MeasurementDialog measurementDialog;
  private ExportMaterialDialog exportMaterialDialog;
  private MaterialDataDialog materialDataDialog;

  private final GuiFactory guiFactory;
  private final Translation translation;
  private final Exporter exporter;

  /** Speicher den Fensterzustand (normal, minimiert, ...) von PamFrame vor dem Öffnen des Materialdaten-Dialogs */
  private int screenState = Frame.NORMAL;
  /**
   * Print entry for a measurement series. It is enabled through setMeasurementAvailable and opens
   * MeasurementPrintDialog for the current material.
   */
  private final JMenuItem Printmessreihe = new JMenuItem();
  /**
   * The licence text read by doDongleCheck, or the fixed text main sets when Const.DONGLE_CHECKS
   * is off. It stays null until main has reached that step.
   */
  public static String firmname;

  /**
   * Package-private, so frames are built through GuiFactory. The three collaborators are checked
   * for null before anything else, because jbInit already reads translation for every menu text.
   */
  PAMFrame(GuiFactory guiFactory, Translation translation, Exporter exporter)
  {
    this.guiFactory = Objects.requireNonNull(guiFactory);
    this.translation = Objects.requireNonNull(translation);
    this.exporter = Objects.requireNonNull(exporter);

    try
    {
      // jbInit runs before databaseSelectPanel exists. Its call to addOrRemoveDatabaseSelectPanel
      // therefore skips the panel through that method's null check, and the panel is added near
      // the end of this block when the stored setting asks for it.
      jbInit();
      // On every construction of the frame, the remembered export filter is reset to JSON,
      // replacing any value loaded from the ini file.
      Config.setLastExportFilter("JSON");
      // With DO_NOTHING_ON_CLOSE, the close button only triggers the window listener set up in
      // jbInit. That listener calls this_windowClosing, which decides whether the program exits.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      setGlassPane(glasspane);

      // jbInit has already marked southEast, fineRaster and both "different colors" items as
      // selected. ButtonGroup.add keeps the first selected button it receives and clears any
      // selected button added later, so of the two color items only
      // differentColorsRadioButtonMenuItem stays selected. setSelected fires no ActionEvent, so
      // none of these marks is passed on to the diagram.
      legendGroup.add(northWestRadioButtonMenuItem);
      legendGroup.add(northEastRadioButtonMenuItem);
      legendGroup.add(southWestRadioButtonMenuItem);
      legendGroup.add(southEastRadioButtonMenuItem);
      legendGroup.add(noLegendRadioButtonMenuItem);
      rasterGroup.add(noRasterRadioButtonMenuItem);
      rasterGroup.add(roughRasterRadioButtonMenuItem);
      rasterGroup.add(fineRasterRadioButtonMenuItem);

      colorGroup.add(lightGrayColorRadioButtonMenuItem);
      colorGroup.add(grayColorRadioButtonMenuItem);
      colorGroup.add(darkGrayColorRadioButtonMenuItem);
      colorGroup.add(blackColorRadioButtonMenuItem);
      colorGroup.add(redColorRadioButtonMenuItem);
      colorGroup.add(yellowColorRadioButtonMenuItem);
      colorGroup.add(blueColorRadioButtonMenuItem);
      colorGroup.add(orangeColorRadioButtonMenuItem);
      colorGroup.add(greenColorRadioButtonMenuItem);
      colorGroup.add(lilacColorRadioButtonMenuItem);
      colorGroup.add(differentColorsRadioButtonMenuItem);
      colorGroup.add(differentDarkColorsRadioButtonMenuItem);

      // Created here rather than in field initializers because both panels need guiFactory, which
      // is only assigned in this constructor. The material panel is placed inside the menu bar,
      // after all the menus jbInit added.
      materialSelectPanel = guiFactory.newMaterialSelectPanel(this);
      databaseSelectPanel = guiFactory.newDatabaseSelectPanel(this);
      menuBar.add(materialSelectPanel);

      // These five items get no listener of their own in this class. Their behaviour comes
      // entirely from what the diagram surface does with them once registered here.
      pamGrphicDiagram.addPrintButton(printDiagramMenuItem);
      pamGrphicDiagram.addZoomInButton(zoomInMenuItem);
      pamGrphicDiagram.addZoomToFullSizeButton(zoomNormalMenuItem);
      pamGrphicDiagram.addZoomOutButton(zoomOutMenuItem);
      pamGrphicDiagram.addMeasureButton(measureCheckBoxMenuItem);
      setIconImage(PamIcons.PAM_LOGO);

      // Set the Database and database Server on The Statusbar
      statusBar.showDatabase(DataAccess.databasename, DataAccess.databaseserver, DataAccess.databaseuser);

      // Set the Database Panel on the local Machine.
      if (Config.getDatabaseSelectPanel())
      {
        // The check box mirrors the stored setting. The panel is appended to the menu bar only
        // when that setting is on.
        databaseSelectMenu.setSelected(true);
        menuBar.add(databaseSelectPanel);
      }
      else
      {
        databaseSelectMenu.setSelected(false);
      }
    }
    catch (Exception e)
    {
      // Any failure while building the window is logged and reported to the user, but the
      // constructor still returns. The caller may therefore get a frame that is only partly built.
      LOGGER.log(Level.SEVERE, "Failed to initialize PAMFrame", e);
      JOptionPane.showMessageDialog(this, translation.getText("FailureWhenInitialisingTheGrafics"), null,
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Methode um den Zustand von PamFrame (normal, minimiert, ...) wiederherzustellen.
   */
  public void setScreenOnPreviousState()
  {
    // Restores the value saved in screenState by regressionMaterialdialog or one of the
    // new-material handlers. Before any of them has run, it is Frame.NORMAL.
    setExtendedState(screenState);
  }

  public DiagramSurface getDiagram()
  {
    return pamGrphicDiagram;
  }

  public JMenu getMaterialMenu()
  {
    return materialMenu;
  }

  public JMenu getImportMenuItem()
  {
    return importSubMenu;
  }

  /**
   * Adds or removes the panel according to the stored setting. Adding a component that is already
   * in the bar moves it to the end, because Container.add first removes it from its old parent, so
   * it is never duplicated. Hiding and showing the bar again forces a new layout and repaint so
   * the change appears at once.
   */
  private void addOrRemoveDatabaseSelectPanel()
  {

    if (databaseSelectPanel != null)
    {
      if (Config.getDatabaseSelectPanel())
      {
        menuBar.add(databaseSelectPanel);
      }
      else
      {
        menuBar.remove(databaseSelectPanel);
      }
    }
    menuBar.setVisible(false);
    menuBar.setVisible(true);
  }

  private void updateDatabaseSelectPanel()
  {
    databaseSelectPanel.setEntries();
  }

  /**
   * Reads the connection details from DataAccess's static fields, so it shows whichever database
   * is current at the moment of the call.
   */
  private void showDatabaseOnStatusBar()
  {
    statusBar.showDatabase(DataAccess.databasename, DataAccess.databaseserver, DataAccess.databaseuser);
    statusBar.repaint();
  }

  /**
   * Setzt Material und Enablen der Menüeinträge, je nachdem ob eins vorhanden ist
   */
  public void setMaterial(Material material, DataAccess.NameAndId nameId)
  {
    // Disabled on every change of material. jbInit passed this item to the diagram surface through
    // setScaleItem, and nothing in this class enables it again.
    scaleMenuItem.setEnabled(false);
    this.nameAndId = nameId;
    this.material = material;
    statusBar.setMaterial(material);
    // Order matters here. setMaterialSelected enables the edit and delete measurement items, and
    // setMeasurementAvailable, called next, disables those same two items when there are no
    // measurements. For example, a material with an empty measurementRefs array ends with
    // editMeasurementMenuItem disabled even though a material is selected.
    setMaterialSelected(material != null);
    setMeasurementAvailable(material != null && material.measurementRefs != null && material.measurementRefs.length > 0);
    if (material == null)
    {
      // Überspringt das nächste disablen, falls kein material übergeben wurde
      // (= Material wurde ins einem nicht selectedItem der Combobox gespeichert, zum Beispiel beim Multiselect in den
      // Vergleisdaten)
      return;
    }
    toolBar.setRegessionIconsEnable(material);
  }

  /**
   * Öffnet den Materialdaten-Dialog des momentanen Materials
   */
  public void editMaterial()
  {
    // Without a selected material there is nothing to edit, and regressionMaterialdialog would
    // dereference null when it builds the dialog title.
    if (material == null)
    {
      return;
    }

    setWaitCursor();
    regressionMaterialdialog();

    // After the material data dialog is shown, material editing, material switching and database
    // switching are locked. The javadoc of allowMaterialEdit names the dialog calls that change
    // these states again.
    allowMaterialEdit(false);
    materialSelectPanel.getMaterialComboBox().setEnabled(false);
    allowDatabaseSelect(false);

    setDefaultCursor();
  }

  /**
   * Methode zum Aufruf des Materialdaten-Dialogs
   */
  private void regressionMaterialdialog()
  {
    // Speichere den Fensterzustand von PamFrame vor dem Öffnen des Materialdaten-Dialogs
    screenState = getExtendedState();

    // Only one material data dialog exists at a time. The old one is disposed before the
    // replacement is built, so its window is released.
    if (materialDataDialog != null)
    {
      materialDataDialog.dispose();
    }
    materialDataDialog = guiFactory.newMaterialDataDialog(this,
        translation.getText("MaterialData") + ": " + material.getName(), false,
        material, false);
    // Nötig, damit die Größe min. einmal auf der Maske gesetzt wurde, damit man das Fenster mittig unter dem Hauptfenster
    // erzeugen kann
    materialDataDialog.pack();

    // Setze Dialog gleich groß wie Pam-Hauptfenster und position ihn außerhalb des Bildschirms, sodass man das Pam-Hauptfenster
    // noch sieht
    setSize(new Dimension(
        Math.min(Toolkit.getDefaultToolkit().getScreenSize().width, defaultWindowSize.width / 2),
        Math.min(Toolkit.getDefaultToolkit().getScreenSize().height, defaultWindowSize.height + 70)));

    // Worked example on a 1920x1080 screen. defaultWindowSize is 1920x980, so the main frame above
    // becomes min(1920, 960) = 960 wide and min(1080, 1050) = 1050 high. The dialog gets 1920 / 2
    // = 960 wide and 1080 - 30 = 1050 high.
    final Dimension windowSize = new Dimension(
        (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
        (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 30);
    materialDataDialog.setSize(windowSize);
    // The dialog moves right by half the screen width only if its current x plus half the screen
    // width is still left of the screen's right edge. At x = 300 on a 1920 screen, 300 + 960 =
    // 1260 < 1920, so it moves to x = 1260. At x = 1000 the test fails and the position is kept.
    if (((int) materialDataDialog.getLocation().getX()
        + (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) <
        (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth())
    {
      materialDataDialog
          .setLocation(
              // Ziehe das Fenster ein Stück weiter rechts
              (int) materialDataDialog.getLocation().getX()
                  + (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
              // Behalte den größenangepassten Y-Wert bei
              (int) materialDataDialog.getLocation().getY());
    }
    materialDataDialog.setVisible(true);
  }

  /**
   *
   * Setzt den Enabled-Status der Edit-Buttons
   * Wenn <code>allowMaterialEdit(false)</code> kann man trotzdem ein leeres Material erstellen, da mit einem Editbutton durch
   * die Menüleiste, bei welchem die Parameter <code>createNew</code> uns <code>closeMasterialDialog</code> auf true gesetzt
   * sind.
   * Diese Abgewandelter Mechanismus muss bei folgenden Änderungen am Parameter <code>state</code>berücksichtigt werden:
   * <ul>
   * <li><code>materialDataDialog.setVisible(true)</code></li>
   * <li><code>materialDataDialog.disposeDialog()</code></li>
   * </ul>
   *
   * @param state enabled, disabled
   */
  void allowMaterialEdit(boolean state)
  {
    // If no material is selected, the requested state is overridden. These four controls can
    // therefore never be enabled without a selected material.
    if (!materialSelectPanel.isMaterialSelected())
    {
      state = false;
    }
    editMaterialMenuItem.setEnabled(state);
    materialSelectPanel.getEditButton().setEnabled(state);
    materialSelectPanel.getCopyButton().setEnabled(state);
    materialSelectPanel.getDeleteButton().setEnabled(state);
  }

  /**
   * Manage the Database select option.
   *
   * @param state enabled, disabled
   */
  void allowDatabaseSelect(boolean state)
  {
    // Reads the combo box field of databaseSelectPanel directly, so the constructor must already
    // have created that panel.
    databaseSelectPanel.databaseComboBox.setEnabled(state);
  }

  private void pressureControlledDensityMenuItem_actionPerformed(ActionEvent e)
  {
    try
    {
      // A PAMException from fetching the measurement is handled by the outer catch. It shows
      // NoSuchType, and no wait dialog is opened and no regression is run.
      final Measurement measurement = material.getMeasurementOfType(102);
      // The wait dialog has no owner. It is closed right after the regression, whether the
      // regression returned or threw.
      WaitRegressionDialog dialog = new WaitRegressionDialog(null);
      dialog.setFocusable(true);
      dialog.setVisible(true);
      boolean success = false;
      try
      {
        // Any exception from the regression is reported and logged here, and success stays false.
        // The user then also sees the KappaRegressionError message below, so one failure produces
        // two dialogs.
        success = PressureControlledDensityRegression.startRegression(material, measurement);
      }
      catch (Exception e1)
      {
        Utils.showErrorMessageDialog(this, translation.getText("ErrorMessreihe"));
        LOGGER.log(Level.WARNING, "Encountered Exception", e1);
      }
      dialog.close();
      if (success)
      {
        // On success, the value shown is the KAPPA attribute as now stored on the material.
        // getDoubleOrElseNaN yields NaN when that attribute is missing.
        PressureControlledDensityRegression.showResult(material.getDoubleOrElseNaN(Attrs.KAPPA));
      }
      else
      {
        Utils.showErrorMessageDialog(this, translation.getText("KappaRegressionError"));
      }
    }
    catch (PAMException e1)
    {
      Utils.showErrorMessageDialog(this, translation.getText("NoSuchType"));
      LOGGER.log(Level.WARNING, "Encountered Exception", e1);
    }
  }

  /**
   * Sets every menu text from translation, connects the listeners, assembles the menu tree and
   * lays out the toolbar, the scrollable diagram and the status bar. It runs from the constructor
   * before the panels that need guiFactory exist, so its own steps never touch materialSelectPanel
   * or databaseSelectPanel.
   */
  private void jbInit() throws Exception
  {
    // Connects context help to the help item and the root pane, passing one topic id for German
    // and one for English.
    PamHelp.enableHelp(helpMenuItem, this.getRootPane(), "vorwort_htm", "preface_htm");

    // Menu
    fileMenu.setText(translation.getText("FileMenu")); // Datei
    tableDatabaseItem.setText(translation.getText("Databases"));
    tableDatabaseItem.addActionListener(this::tableDatabaseItem_actionPerformed);
    importMaterialMenuItem.setText(translation.getText("Material"));
    importMaterialMenuItem.addActionListener(this::importMaterialMenuItem_actionPerformed);
    exportMenuItem.setText(translation.getText("Export"));
    exportMenuItem.addActionListener(this::exportMenuItem_actionPerformed);
    printSubMenu.setText(translation.getText("PrintMenu"));
    printDiagramMenuItem.setText(translation.getText("PrintDiagramMenuItem"));
    printMaterialDataMenuItem.setText(translation.getText("MaterialData"));
    printMaterialDataMenuItem.addActionListener(event -> printMaterialDataMenuItem_actionPerformed());
    exitMenuItem.setText(translation.getText("ExitMenuItem"));
    exitMenuItem.addActionListener(this::exitMenuItem_actionPerformed);
    materialMenu.setText(translation.getText("Material"));
    searchMaterialMenuItem.setText(translation.getText("SearchMenuItem"));
    searchMaterialMenuItem.addActionListener(this::searchMaterialMenuItem_actionPerformed);
    copyMaterialMenuItem.setText(translation.getText("Copy"));
    copyMaterialMenuItem.addActionListener(this::copyMaterialMenuItem_actionPerformed);
    regressionMenu.setText(translation.getText("Regression"));
    allRegressionMenuItem.setEnabled(false);
    allRegressionMenuItem.setText(translation.getText("RegressionAllMenuItem"));
    rheologieRegressionMenuItem.setText(translation.getText("Rheology"));
    rheologieRegressionMenuItem.addActionListener(event -> rheologieRegressionMenuItem_actionPerformed());
    sedlackRegressionMenuItem.setText(translation.getText("SedlackMenuItem"));
    sedlackRegressionMenuItem.addActionListener(event -> sedlackRegressionMenuItem_actionPerformed());
    densityRegressionMenuItem.setText(translation.getText("Density"));
    densityRegressionMenuItem.addActionListener(event -> densityRegressionMenuItem_actionPerformed());
    heatConductivityRegressionMenuItem.setText(translation.getText("HeatConductivityTT"));
    heatConductivityRegressionMenuItem.addActionListener(event -> heatConductivityRegressionMenuItem_actionPerformed());
    enthalpyRegressionMenuItem.setText(translation.getText("Enthalpy"));
    enthalpyRegressionMenuItem.addActionListener(event -> enthalpyRegressionMenuItem_actionPerformed());
    specThermCapRegressionMenuItem.setText(translation.getText("ThermalCapacityMenuItem"));
    specThermCapRegressionMenuItem.addActionListener(event -> specThermCapRegressionMenuItem_actionPerformed());
    allEnthalpyRegressionMenuItem.setText(translation.getText("AllEnthalpyRegressionMenuItem"));
    allEnthalpyRegressionMenuItem.addActionListener(event -> allEnthalpyRegressionMenuItem_actionPerformed());

    graphicMenu.setText(translation.getText("GraphicButton"));
    rheologieGraphicMenuItem.setText(translation.getText("Rheology"));
    rheologieGraphicMenuItem.addActionListener(event -> rheologieGraphicMenuItem_actionPerformed());
    sedlackGraphicMenuItem.setText(translation.getText("SedlackMenuItem"));
    sedlackGraphicMenuItem.addActionListener(event -> sedlackGraphicMenuItem_actionPerformed());
    densityGraphicMenuItem.setText(translation.getText("Density"));
    densityGraphicMenuItem.addActionListener(event -> densityGraphicMenuItem_actionPerformed());
    heatCondGraphicMenuItem.setText(translation.getText("HeatConductivityTT"));
    heatCondGraphicMenuItem.addActionListener(event -> heatCondGraphicMenuItem_actionPerformed());
    specThermCapGraphicMenuItem.setText(translation.getText("ThermalCapacityMenuItem"));
    specThermCapGraphicMenuItem.addActionListener(event -> specThermCapGraphicMenuItem_actionPerformed());
    enthalpieGrahicMenuItem.setText(translation.getText("Enthalpy"));
    enthalpieGrahicMenuItem.addActionListener(event -> enthalpieGrahicMenuItem_actionPerformed());
    zoomInMenuItem.setText(translation.getText("ZoomInMenuItem"));
    zoomOutMenuItem.setText(translation.getText("ZoomOutMenuItem"));
    scaleMenuItem.setText(translation.getText("ScaleDialogTitle"));
    // The surface receives the scale item. The item's own action, which opens a DiagramScaleDialog
    // on the surface, is attached right below.
    pamGrphicDiagram.setScaleItem(scaleMenuItem);

    scaleMenuItem.addActionListener(event -> {
      final DiagramScaleDialog dialog = new DiagramScaleDialog(this, pamGrphicDiagram);
      dialog.setVisible(true);
    });

    zoomNormalMenuItem.setText(translation.getText("ZoomNormalMenuItem"));
    helpMenu.setText("Info");
    aboutHelpMenuItem.setText(translation.getText("AboutMenuItem"));
    aboutHelpMenuItem.addActionListener(this::aboutHelpMenuItem_actionPerformed);
    pressureControlledDensityMenuItem.setText(translation.getText("pressureControlledDensity"));
    pressureControlledDensityMenuItem.addActionListener(this::pressureControlledDensityMenuItem_actionPerformed);
    optionsMenu.setText(translation.getText("OptionsMenu"));
    languageMenu.setText(translation.getText("language"));
    materialPreviewMenu.setText(translation.getText("materialPreview"));
    // The look-and-feel menu, its entries and the language names use fixed texts and are not
    // looked up in translation, unlike most other menu texts.
    lookAndFeelMenu.setText("LookAndFeel");
    noPreviewMenuItem.setText(translation.getText("no"));
    shortPreviewMenuItem.setText(translation.getText("short"));
    longPreviewMenuItem.setText(translation.getText("long"));
    helpMenuItem.setText(translation.getText("Help"));
    webHelpMenuItem.setText(translation.getText("WebHelp"));

    // General
    setTitle(translation.generateText("ProgramTitle", Const.HUMAN_READABLE_VERSION));
    getContentPane().setLayout(borderLayout1);
    // Routes window closing through this_windowClosing. Together with DO_NOTHING_ON_CLOSE in the
    // constructor, that method alone decides whether the program exits.
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        PAMFrame.this.this_windowClosing(e);
      }
    });

    // Starts checked. Its listener passes the box state to the surface on each click, but the
    // surface's initial line visibility is whatever the surface chose itself.
    regrLineCheckBoxMenuItem.setSelected(true);
    regrLineCheckBoxMenuItem.setText(translation.getText("RegressionLineMenuItem"));
    regrLineCheckBoxMenuItem.addActionListener(
        event -> pamGrphicDiagram.setRegressionLineVisible(regrLineCheckBoxMenuItem.getState()));
    // Choosing a language only saves it. translation is not reloaded, so texts change after a
    // restart, which selectLanguage tells the user.
    germanCheckBoxMenuItem.setText("Deutsch");
    germanCheckBoxMenuItem.addActionListener(event -> selectLanguage("de"));
    englishCheckBoxMenuItem.setText("English");
    englishCheckBoxMenuItem.addActionListener(event -> selectLanguage("en"));
    noPreviewMenuItem.addActionListener(event -> selectMaterialPreview("no"));
    shortPreviewMenuItem.addActionListener(event -> selectMaterialPreview("short"));
    longPreviewMenuItem.addActionListener(event -> selectMaterialPreview("long"));
    windowsCheckBoxMenuItem.setText("Windows Style");
    // Each look-and-feel item saves its choice and applies it at once to all open windows through
    // selectLookAndFeel.
    windowsCheckBoxMenuItem.addActionListener(event -> selectLookAndFeel(Config.PamLookAndFeel.WINDOWS));
    metalCheckBoxMenuItem.setText("Metal Style");
    metalCheckBoxMenuItem.addActionListener(event -> selectLookAndFeel(Config.PamLookAndFeel.METAL));
    flatLightCheckBoxMenuItem.setText("Flat Light Style");
    flatLightCheckBoxMenuItem.addActionListener(event -> selectLookAndFeel(Config.PamLookAndFeel.FLAT_LIGHT));
    // These three calls set the check marks from the stored config, so the menus show the saved
    // settings when the window opens.
    configureLanguageCheckBoxes();
    configureMaterialPreviewCheckBoxes();
    configureLookAndFeelCheckBoxes();
    databaseSelectMenu.setText(translation.getText("DatabaseSelectBox"));
    databaseSelectMenu.addActionListener(this::databaseSelectMenu_actionPerformed);
    // Called while databaseSelectPanel is still null, so it only refreshes the menu bar. The
    // constructor adds the panel afterwards.
    addOrRemoveDatabaseSelectPanel();

    scaleRelativeToResolution.setText(translation.getText("ScaleWithResolution"));
    // The stored setting is read once and passed to the surface. Each later toggle updates both
    // the surface and the config.
    scaleRelativeToResolution.setSelected(Config.getScaleGraphicRelativeToResolution());
    pamGrphicDiagram.setScaleRelativeToResolution(scaleRelativeToResolution.isSelected());
    scaleRelativeToResolution.addActionListener(event -> {
      pamGrphicDiagram.setScaleRelativeToResolution(scaleRelativeToResolution.isSelected());
      Config.setScaleGraphicRelativeToResolution(scaleRelativeToResolution.isSelected());
    });

    legendMenu.setText(translation.getText("LegendMenu"));
    northWestRadioButtonMenuItem.setText(translation.getText("TopLeftMenuItem"));
    northWestRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLegendAnchor(LegendArea.NORTHWEST));
    northEastRadioButtonMenuItem.setText(translation.getText("TopRightMenuItem"));
    northEastRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLegendAnchor(LegendArea.NORTHEAST));
    southWestRadioButtonMenuItem.setText(translation.getText("BottomLeftMenuItem"));
    southWestRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLegendAnchor(LegendArea.SOUTHWEST));
    // Pre-selection only sets the check mark. setSelected fires no ActionEvent, so setLegendAnchor
    // is not called here.
    southEastRadioButtonMenuItem.setSelected(true);
    southEastRadioButtonMenuItem.setText(translation.getText("BottomRightMenuItem"));
    southEastRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLegendAnchor(LegendArea.SOUTHEAST));
    diagramColorMenu.setText(translation.getText("ColorOfDiagramLines"));
    lightGrayColorRadioButtonMenuItem.setText(translation.getText("LightGrayColorMenuItem"));
    lightGrayColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.LIGHT_GRAY));
    grayColorRadioButtonMenuItem.setText(translation.getText("GrayColorMenuItem"));
    grayColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.GRAY));
    darkGrayColorRadioButtonMenuItem.setText(translation.getText("DarkGrayColorMenuItem"));
    darkGrayColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.DARK_GRAY));
    blackColorRadioButtonMenuItem.setText(translation.getText("BlackColorMenuItem"));
    blackColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.BLACK));
    redColorRadioButtonMenuItem.setText(translation.getText("RedColorMenuItem"));
    redColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.RED));
    yellowColorRadioButtonMenuItem.setText(translation.getText("YellowColorMenuItem"));
    yellowColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.YELLOW));
    blueColorRadioButtonMenuItem.setText(translation.getText("BlueColorMenuItem"));
    blueColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.BLUE));
    orangeColorRadioButtonMenuItem.setText(translation.getText("OrangeColorMenuItem"));
    orangeColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.ORANGE));
    greenColorRadioButtonMenuItem.setText(translation.getText("GreenColorMenuItem"));
    greenColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.GREEN));
    lilacColorRadioButtonMenuItem.setText(translation.getText("LilacColorMenuItem"));
    lilacColorRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.LILAC));
    differentColorsRadioButtonMenuItem.setText(translation.getText("DifferentColorsMenuItem"));
    differentColorsRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.VARIABLE));
    differentColorsRadioButtonMenuItem.setSelected(true);
    differentDarkColorsRadioButtonMenuItem.setText(translation.getText("DifferentDarkColorsMenuItem"));
    differentDarkColorsRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLineColor(DiagramColors.VARIABLE_DARK));
    // Both "different" color items are marked here. The color ButtonGroup filled later in the
    // constructor keeps differentColorsRadioButtonMenuItem and clears this one.
    differentDarkColorsRadioButtonMenuItem.setSelected(true);

    newSubMenu.setText(translation.getText("NewMenu"));
    newMaterialTypeMenuItem.setText(translation.getText("MaterialType"));
    newMaterialTypeMenuItem.addActionListener(this::newMaterialTypeMenuItem_actionPerformed);
    newMeasurementMenuItem.setText(translation.getText("MeasurementsSeries"));
    newMeasurementMenuItem.addActionListener(this::newMeasurementMenuItem_actionPerformed);
    newMeasurementTypeMenuItem.setText(translation.getText("MeasurementType"));
    newMeasurementTypeMenuItem.addActionListener(this::newMeasurementTypeMenuItem_actionPerformed);
    deleteSubMenu.setText(translation.getText("OptionDelete"));
    deleteMaterialTypeMenuItem.setText(translation.getText("MaterialType"));
    deleteMaterialTypeMenuItem.addActionListener(this::deleteMaterialTypeMenuItem_actionPerformed);
    deleteMaterialMenuItem.setText(translation.getText("Material"));
    deleteMaterialMenuItem.addActionListener(this::deleteMaterialMenuItem_actionPerformed);
    deleteMeasurementMenuItem.setText(translation.getText("MeasurementsSeries"));
    deleteMeasurementMenuItem.addActionListener(this::deleteMeasurementMenuItem_actionPerformed);
    importSubMenu.setText(translation.getText("ImportMenu"));
    importMeasurementMenuItem.setText(translation.getText("MeasurementsSeries"));
    importMeasurementMenuItem.addActionListener(this::importMeasurementMenuItem_actionPerformed);
    importProtocolMenuItem.setText(translation.getText("ProtocolFiles"));
    importProtocolMenuItem.addActionListener(this::importProtocolMenuItem_actionPerformed);
    editSubMenu.setText(translation.getText("Edit"));
    editMaterialMenuItem.setText(translation.getText("Material"));
    editMaterialMenuItem.addActionListener(this::editMaterialMenuItem_actionPerformed);
    editMeasurementMenuItem.setText(translation.getText("MeasurementsSeries"));
    editMeasurementMenuItem.addActionListener(this::editMeasurementMenuItem_actionPerformed);
    measureCheckBoxMenuItem.setText(translation.getText("MeasureTT"));
    clearGraphicMenuItem.addActionListener(this::clearGraphicMenuItem_actionPerformed);
    clearGraphicMenuItem.setText(translation.getText("EraseGraphicsMenuItem"));
    noLegendRadioButtonMenuItem.setText(translation.getText("NoLegendMenuItem"));
    noLegendRadioButtonMenuItem.addActionListener(
        event -> pamGrphicDiagram.setLegendAnchor(LegendArea.NOWHERE));
    newPlasticMenuItem.setText(translation.getText("Polymer"));
    newPlasticMenuItem.addActionListener(this::newPlasticMenuItem_actionPerformed);
    newFillerMenuItem.setText(translation.getText("Filler"));
    newFillerMenuItem.addActionListener(this::newFillerMenuItem_actionPerformed);
    newPlasticFillerMenuItem.setText(translation.getText("PFMixtureMenuItem"));
    newPlasticFillerMenuItem.addActionListener(this::newPlasticFillerMenuItem_actionPerformed);
    newPlasticPlasticMenuItem.setText(translation.getText("PPMixtureMenuItem"));
    newPlasticPlasticMenuItem.addActionListener(this::newPlasticPlasticMenuItem_actionPerformed);
    rasterSubMenu.setText(translation.getText("GridMenu"));
    noRasterRadioButtonMenuItem.setText(translation.getText("GridOffMenuItem"));
    noRasterRadioButtonMenuItem.addActionListener(this::noRasterRadioButtonMenuItem_actionPerformed);
    roughRasterRadioButtonMenuItem.setText(translation.getText("GridRoughMenuItem"));
    roughRasterRadioButtonMenuItem.addActionListener(this::roughRasterRadioButtonMenuItem_actionPerformed);
    fineRasterRadioButtonMenuItem.setSelected(true);
    fineRasterRadioButtonMenuItem.setText(translation.getText("GridFineMenuItem"));
    fineRasterRadioButtonMenuItem.addActionListener(this::fineRasterRadioButtonMenuItem_actionPerformed);
    compareMenuItem.setText(translation.getText("Compare"));
    compareMenuItem.addActionListener(event -> compareMenuItem_actionPerformed());
    Printmessreihe.setMnemonic('0');
    Printmessreihe.setText(translation.getText("Measurement"));
    Printmessreihe.addActionListener(this::Printmessreihe_actionPerformed);
    webHelpMenuItem.addActionListener(event -> openWebHelp());
    // Fixing each menu's minimum size at its preferred size stops the bar's layout from squeezing
    // these titles narrower when the material and database panels also take space.
    fileMenu.setMinimumSize(fileMenu.getPreferredSize());
    materialMenu.setMinimumSize(materialMenu.getPreferredSize());
    regressionMenu.setMinimumSize(regressionMenu.getPreferredSize());
    graphicMenu.setMinimumSize(graphicMenu.getPreferredSize());
    optionsMenu.setMinimumSize(optionsMenu.getPreferredSize());
    helpMenu.setMinimumSize(helpMenu.getPreferredSize());

    // Menus appear in the bar in the order they are added here. The constructor appends the
    // material panel, and optionally the database panel, after all of them.
    menuBar.add(fileMenu);
    menuBar.add(materialMenu);
    menuBar.add(regressionMenu);
    menuBar.add(graphicMenu);
    menuBar.add(optionsMenu);
    optionsMenu.add(languageMenu);
    optionsMenu.add(materialPreviewMenu);
    optionsMenu.add(databaseSelectMenu);
    optionsMenu.add(lookAndFeelMenu);

    languageMenu.add(germanCheckBoxMenuItem);
    languageMenu.add(englishCheckBoxMenuItem);
    materialPreviewMenu.add(noPreviewMenuItem);
    materialPreviewMenu.add(shortPreviewMenuItem);
    materialPreviewMenu.add(longPreviewMenuItem);
    lookAndFeelMenu.add(windowsCheckBoxMenuItem);
    lookAndFeelMenu.add(metalCheckBoxMenuItem);
    lookAndFeelMenu.add(flatLightCheckBoxMenuItem);

    menuBar.add(helpMenu);

    fileMenu.add(importSubMenu);
    fileMenu.add(exportMenuItem);
    fileMenu.add(tableDatabaseItem);
    fileMenu.add(printSubMenu);
    printSubMenu.add(printDiagramMenuItem);
    printSubMenu.add(printMaterialDataMenuItem);
    printSubMenu.add(Printmessreihe);
    fileMenu.add(exitMenuItem);

    materialMenu.add(newSubMenu);
    materialMenu.add(deleteSubMenu);
    materialMenu.add(editSubMenu);
    materialMenu.add(copyMaterialMenuItem);
    materialMenu.add(searchMaterialMenuItem);
    materialMenu.add(compareMenuItem);

    regressionMenu.add(rheologieRegressionMenuItem);
    regressionMenu.add(sedlackRegressionMenuItem);
    regressionMenu.add(densityRegressionMenuItem);
    regressionMenu.add(heatConductivityRegressionMenuItem);
    regressionMenu.add(specThermCapRegressionMenuItem);
    regressionMenu.add(enthalpyRegressionMenuItem);
    regressionMenu.add(pressureControlledDensityMenuItem);
    regressionMenu.addSeparator();
    regressionMenu.add(allEnthalpyRegressionMenuItem);

    graphicMenu.add(rheologieGraphicMenuItem);
    graphicMenu.add(sedlackGraphicMenuItem);
    graphicMenu.add(densityGraphicMenuItem);
    graphicMenu.add(heatCondGraphicMenuItem);
    graphicMenu.add(specThermCapGraphicMenuItem);
    graphicMenu.add(enthalpieGrahicMenuItem);
    graphicMenu.add(clearGraphicMenuItem);
    graphicMenu.addSeparator();
    graphicMenu.add(zoomInMenuItem);
    graphicMenu.add(zoomOutMenuItem);
    graphicMenu.add(zoomNormalMenuItem);
    graphicMenu.add(scaleMenuItem);
    graphicMenu.add(rasterSubMenu);
    graphicMenu.add(legendMenu);
    graphicMenu.add(diagramColorMenu);
    graphicMenu.add(regrLineCheckBoxMenuItem);
    graphicMenu.add(measureCheckBoxMenuItem);
    graphicMenu.add(scaleRelativeToResolution);

    helpMenu.add(aboutHelpMenuItem);
    helpMenu.add(helpMenuItem);
    helpMenu.add(webHelpMenuItem);

    legendMenu.add(northWestRadioButtonMenuItem);
    legendMenu.add(northEastRadioButtonMenuItem);
    legendMenu.add(southWestRadioButtonMenuItem);
    legendMenu.add(southEastRadioButtonMenuItem);
    legendMenu.add(noLegendRadioButtonMenuItem);
    diagramColorMenu.add(differentColorsRadioButtonMenuItem);
    diagramColorMenu.add(differentDarkColorsRadioButtonMenuItem);
    diagramColorMenu.add(lightGrayColorRadioButtonMenuItem);
    diagramColorMenu.add(grayColorRadioButtonMenuItem);
    diagramColorMenu.add(darkGrayColorRadioButtonMenuItem);
    diagramColorMenu.add(blackColorRadioButtonMenuItem);
    diagramColorMenu.add(redColorRadioButtonMenuItem);
    diagramColorMenu.add(yellowColorRadioButtonMenuItem);
    diagramColorMenu.add(blueColorRadioButtonMenuItem);
    diagramColorMenu.add(orangeColorRadioButtonMenuItem);
    diagramColorMenu.add(greenColorRadioButtonMenuItem);
    diagramColorMenu.add(lilacColorRadioButtonMenuItem);

    newSubMenu.add(newMaterialTypeMenuItem);
    newSubMenu.add(newPlasticMenuItem);
    newSubMenu.add(newFillerMenuItem);
    newSubMenu.add(newPlasticPlasticMenuItem);
    newSubMenu.add(newPlasticFillerMenuItem);
    newSubMenu.add(newMeasurementMenuItem);
    newSubMenu.add(newMeasurementTypeMenuItem);

    deleteSubMenu.add(deleteMaterialTypeMenuItem);
    deleteSubMenu.add(deleteMaterialMenuItem);
    deleteSubMenu.add(deleteMeasurementMenuItem);

    importSubMenu.add(importMaterialMenuItem);
    importSubMenu.add(importMeasurementMenuItem);
    // The protocol import is only offered if filter files exist in the ImportFilter directory of the app directory.

    if (new File(Config.getAppDirectoryForPAM() + "/ImportFilter").listFiles() != null
        && new File(Config.getAppDirectoryForPAM() + "/ImportFilter").listFiles().length > 0)
    {
      // listFiles returns null when the path is not a readable directory, so the null test runs
      // first. The directory is listed once for each test.
      importSubMenu.add(importProtocolMenuItem);
    }
    editSubMenu.add(editMaterialMenuItem);
    editSubMenu.add(editMeasurementMenuItem);

    // The toolbar goes north, the scrollable diagram in the center and the status bar south, in
    // the BorderLayout set earlier in this method.
    this.setJMenuBar(menuBar);
    this.getContentPane().add(toolBar, BorderLayout.NORTH);
    scrollPane.setVisible(true);
    scrollPane.setAutoscrolls(true);
    scrollPane.setOpaque(true);
    this.getContentPane().add(scrollPane, BorderLayout.CENTER);

    this.getContentPane().add(statusBar, BorderLayout.SOUTH);
    rasterSubMenu.add(noRasterRadioButtonMenuItem);
    rasterSubMenu.add(roughRasterRadioButtonMenuItem);
    rasterSubMenu.add(fineRasterRadioButtonMenuItem);
  }

  /**
   * Picks the help page by language: "de" gets the German start page and every other language gets
   * the English one. Opening it needs the Desktop API with BROWSE support. Otherwise, or when
   * browsing throws, only a warning is logged and the user sees nothing.
   */
  private void openWebHelp()
  {
    var page = Objects.equals(Config.getLanguage(), "de") ? "start" : "en:start";

    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
    {
      try
      {
        desktop.browse(URI.create("https://docs.example/doku.php?id=" + page));
      }
      catch (IOException e)
      {
        LOGGER.log(Level.WARNING, "Failed to open online help page", e);
      }
    }
    else
    {
      LOGGER.log(Level.WARNING, "Desktop API is not supported");
    }
  }

  /**
   * Runs the enthalpy regression for every material in the database, saves each material and
   * finally reports how many succeeded.
   */
  private void allEnthalpyRegressionMenuItem_actionPerformed()
  {
    // showConfirmDialog returns 0 (OK_OPTION) for OK. Cancel or closing the dialog returns another
    // value, and the method ends without changes.
    final boolean doit = JOptionPane.showConfirmDialog(this, translation.getText("AllEnthalpy_Confirm"), "PAM",
        JOptionPane.OK_CANCEL_OPTION) == 0;
    if (!doit)
    {
      return;
    }

    LOGGER.info("Calculating Enthalpy for all Materials");
    setWaitCursor();
    // successes counts materials whose regression and update both finished. totalMats is taken
    // from the list size before the loop starts.
    long successes = 0;
    final long totalMats;

    try
    {
      List<DataAccess.NameAndId> materials = DataAccess.listMaterials();
      totalMats = materials.size();

      for (DataAccess.NameAndId entry : materials)
      {
        // Each material is loaded fresh by id. Only PAMException and MaterialErrorException are
        // caught per material; they are logged at FINE and the loop moves on to the next entry.
        var mat = DataAccess.getMaterial(entry.id());
        try
        {
          final var measurement = mat.getMeasurementOfType(106);
          final var regr = new ThermoDynamicRegression(mat, measurement);
          regr.enthalpyRegression();
          // An SQLException from updateMaterial is not caught by the inner catch. It ends the
          // whole loop in the outer catch, materials already updated stay saved, and no summary is
          // shown.
          DataAccess.updateMaterial(mat);
          successes += 1;
          LOGGER.log(Level.FINE, "Updated material %s".formatted(mat));
        }
        catch (PAMException | MaterialErrorException e)
        {
          LOGGER.log(Level.FINE, "Failed to update material %s".formatted(mat), e);
        }
      }
    }
    catch (SQLException e)
    {
      Utils.showMessageDialog(translation.getText("AllEnthalpy_DbError"), this);
      LOGGER.log(Level.WARNING, "Database error:", e);
      return;
    }
    finally
    {
      // Resets the cursor on both paths: after the loop finishes and on the early return after a
      // database error.
      setDefaultCursor();
    }
    LOGGER.info("Done");
    // Example: with 40 materials listed and 3 failing with PAMException, the AllEnthalpy_Done text
    // receives successes 37 and totalMats 40.
    JOptionPane.showMessageDialog(this,
        translation.generateText("AllEnthalpy_Done", successes, totalMats));
  }

  /**
   * The diagram surface is hidden before the import dialog is built. The dialog is only shown when
   * isFilterFound reports a filter.
   */
  private void importProtocolMenuItem_actionPerformed(ActionEvent e)
  {
    pamGrphicDiagram.setVisible(false);
    final var protocolImportDialog = guiFactory.newProtocolImportDialog(this);
    if (protocolImportDialog.isFilterFound())
    {
      protocolImportDialog.setVisible(true);
    }
  }

  /**
   * Ändert den Wert von LookAndFeel und die Checkbox
   *
   * @param lafName selected LookAndFeel as an enum
   */
  private void selectLookAndFeel(final Config.PamLookAndFeel lafName)
  {
    // The choice is saved first because loadLookAndFeel takes no parameter and reads the choice
    // back from Config.
    Config.setLookAndFeel(lafName);
    loadLookAndFeel();
    configureLookAndFeelCheckBoxes();
  }

  /**
   * Setzt die selected-Eigenschaft der LookAndFeel-Buttons entsprechend dem aktuellen Zustand der Config-Klasse.
   */
  private void configureLookAndFeelCheckBoxes()
  {
    final Config.PamLookAndFeel lafName = Config.getLookAndFeel();
    windowsCheckBoxMenuItem.setSelected(lafName == Config.PamLookAndFeel.WINDOWS);
    metalCheckBoxMenuItem.setSelected(lafName == Config.PamLookAndFeel.METAL);
    flatLightCheckBoxMenuItem.setSelected(lafName == Config.PamLookAndFeel.FLAT_LIGHT);
  }

  /**
   * Setzt die angegebene Look and Feel.
   */
  public static void loadLookAndFeel()
  {
    final Config.PamLookAndFeel lafName = Config.getLookAndFeel();
    try
    {
      // Any failure here, including a look-and-feel class that cannot be loaded, is logged and the
      // current look stays. The windows are refreshed either way.
      switch (lafName)
      {
        case METAL:
          UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
          break;
        case WINDOWS:
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
          break;
        case FLAT_LIGHT:
          UIManager.setLookAndFeel(new FlatLightLaf());
          break;
        default:
          break;
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Failed to set LookAndFeel!", e);
    }
    // Refreshes every window the JVM knows of, including dialogs that are already open, so a
    // change from the options menu applies without a restart. At startup this also restyles the
    // splash screen, which already exists at that point.
    for (Window w : Window.getWindows())
    {
      SwingUtilities.updateComponentTreeUI(w);
    }
  }

  /**
   * Stores the check box state in Config and applies it to the menu bar at once.
   */
  private void databaseSelectMenu_actionPerformed(ActionEvent e)
  {
    if (databaseSelectMenu.isSelected())
    {
      Config.setDatabaseSelectPanel(true);
    }
    else
    {
      Config.setDatabaseSelectPanel(false);
    }
    addOrRemoveDatabaseSelectPanel();
  }

  /**
   * Speichert die ausgewählte Sprache in der Config-klasse.
   *
   * @param lang
   */
  private void selectLanguage(String lang)
  {
    // The restart notice is shown before the language is saved. The running program keeps its
    // current translation.
    showLanguageChangeMessage();
    Config.setLanguage(lang);
    configureLanguageCheckBoxes();
  }

  /**
   * Setzt die selected-Eigenschaft der Sprach-Buttons der aktuellen Sprache, die in der Config-Klasse gespeichert ist.
   */
  private void configureLanguageCheckBoxes()
  {
    // Anything other than "de" counts as English, so an unknown stored code selects the English
    // item.
    if (Config.getLanguage().equals("de"))
    {
      germanCheckBoxMenuItem.setSelected(true);
      englishCheckBoxMenuItem.setSelected(false);
    }
    else
    {
      germanCheckBoxMenuItem.setSelected(false);
      englishCheckBoxMenuItem.setSelected(true);
    }
  }

  /**
   * Speichert die ausgewählte materialPreview in der Config-klasse.
   *
   * @param value
   */
  private void selectMaterialPreview(String value)
  {
    // After saving, updateToolTip is called on the material panel so its tooltip can follow the
    // new preview setting. A language change, by contrast, waits for a restart.
    Config.setMaterialPreview(value);
    configureMaterialPreviewCheckBoxes();

    materialSelectPanel.updateToolTip();

  }

  /**
   * Setzt die selected-Eigenschaft der materialPreview-Buttons der aktuellen materialPreview, die in der Config-Klasse
   * gespeichert ist.
   */
  private void configureMaterialPreviewCheckBoxes()
  {
    String materialPreview = Config.getMaterialPreview();
    // Values other than "no" and "short" select the long preview item.
    if (materialPreview.equals("no"))
    {
      noPreviewMenuItem.setSelected(true);
      shortPreviewMenuItem.setSelected(false);
      longPreviewMenuItem.setSelected(false);
    }
    else if (materialPreview.equals("short"))
    {
      noPreviewMenuItem.setSelected(false);
      shortPreviewMenuItem.setSelected(true);
      longPreviewMenuItem.setSelected(false);
    }
    else
    {
      noPreviewMenuItem.setSelected(false);
      shortPreviewMenuItem.setSelected(false);
      longPreviewMenuItem.setSelected(true);
    }
  }

  /**
   * Zeigt einen Message-Dialog an, der den User auf einen nötigen Neustart des Programms hinweist, damit die geänderte
   * Einstellung verwendet werden kann.<br>
   * Grund dafür ist, dass das Programm die Einstellungen läd sobald es gastartet wird. Für die geänderten Werte muss es
   * dieses wiederholen.
   */
  private void showLanguageChangeMessage()
  {
    final String msg = translation.getText("LanguageInformation");
    final String msg2 = translation.getText("Warning");
    JOptionPane.showMessageDialog(this, msg, msg2, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Exit is refused while the measurement dialog or the material data dialog is visible. The
   * measurement dialog is checked first, so when both are open only its message appears. Otherwise
   * the JVM stops with status 0, and no save step runs in this class.
   */
  private void exitMenuItem_actionPerformed(ActionEvent e)
  {
    if (measurementDialog != null && measurementDialog.isVisible())
    {
      Utils.showErrorMessageDialog(this, translation.getText("CloseMeasurementDialog"));
    }
    else if (materialDataDialog != null && materialDataDialog.isVisible())
    {
      Utils.showErrorMessageDialog(this, translation.getText("CloseMaterialDataDialog"));
    }
    else
    {
      System.exit(0);
    }
  }

  /**
   * Applies the same rule as the exit item. It is reached through the window listener, because the
   * default close operation does nothing.
   */
  private void this_windowClosing(WindowEvent e)
  {
    if (measurementDialog != null && measurementDialog.isVisible())
    {
      Utils.showErrorMessageDialog(this, translation.getText("CloseMeasurementDialog"));
    }
    else if (materialDataDialog != null && materialDataDialog.isVisible())
    {
      Utils.showErrorMessageDialog(this, translation.getText("CloseMaterialDataDialog"));
    }
    else
    {
      System.exit(0);
    }
  }

  @SuppressWarnings("unused")
  private void importMaterialMenuItem_actionPerformed(ActionEvent _e)
  {
    // Builds the import view model with the database's material attributes. The three child
    // categories it can raise, file selection, identity resolution and warning, are mapped to
    // dialogs by the local view class below.
    final var childVmsFactory = ChildViewModels.ChildViewModelsFactory.makeDefault();
    final var viewModel = new ImportMaterialVm(guiFactory, this, DataAccess.getMaterialAttributes(), childVmsFactory);

    // A local class with no window of its own, since show does nothing. Its static DIALOG_HANDLERS
    // table maps each child category of ImportMaterialVm to a method that builds the matching
    // dialog through guiFactory, with the frame as parent. Because the class is local, it uses
    // guiFactory and translation from the enclosing frame.
    class ImportMaterialDummyView implements DialogHandlers.DialogWithCustomShow {
      @ChildDialogs
      final static DialogHandlers<ImportMaterialDummyView> DIALOG_HANDLERS = DialogHandlers
        .newBuilder(ImportMaterialVm.CHILD_CATEGORIES, ImportMaterialDummyView.class)
        .handleCategory(
          ImportMaterialVm.FILE_SELECT_CATEGORY,
          ImportMaterialFileSelectionDialog.class,
          ImportMaterialDummyView::openFileSelect)
        .handleCategory(
          ImportMaterialVm.IDENTITY_CATEGORY,
          IdentityResolutionDialog.class,
          ImportMaterialDummyView::openIdentity)
        .handleCategory(
          ImportMaterialVm.WARNING_CATEGORY,
          NotificationDialog.class,
          ImportMaterialDummyView::openWarning)
        .build();

      private final Frame parent;

      ImportMaterialDummyView(Frame parent) {
        this.parent = parent;
      }

      ImportMaterialFileSelectionDialog openFileSelect(ImportMaterialFileSelectVm viewModel) {
        return guiFactory.newImportMaterialFileSelectionDialog(parent, viewModel);
      }

      IdentityResolutionDialog openIdentity(ImportMaterialIdentityVm viewModel) {
        return guiFactory.newIdentityResolutionView(viewModel, parent);
      }

      NotificationDialog openWarning(NotificationVm<DeserializedMaterial.ImportWarning> viewModel) {
        // A switch expression over the warning enum must cover every constant. Adding a new
        // ImportWarning constant therefore stops compilation until a case for it is added here.
        return switch (viewModel.getMessage()) {
          case SIGMA_FIBER_FILLED_POLYMER -> {
            var message = translation.getText("ImportMaterialView_SigmaFilledPolymer");
            yield NotificationDialog.newErrorMessage(parent, message, viewModel, translation);
          }
        };
      }

      @Override
      public void show() {}
    }

    final var view = new ImportMaterialDummyView(this);
    // updateMaterialList runs once legacyOpenDialog has returned, so the material selector reloads
    // its list after the import flow.
    ChildViewModels.legacyOpenDialog(viewModel, view, ImportMaterialDummyView.class, childVmsFactory);
    updateMaterialList();
  }

  /**
   * Does nothing until the comparison dialog has been created.
   */
  public void updateMultiDynamicDataDialog()
  {
    if (multiDynamicDataDialog != null)
    {
      multiDynamicDataDialog.update();
    }
  }

  /**
   * If the database dialog is already showing, setVisible(true) is called on it again and no
   * second dialog is created. Otherwise a new dialog replaces the reference. The wait cursor is
   * set on the content pane rather than the frame, and it is reset on both paths.
   */
  private void tableDatabaseItem_actionPerformed(ActionEvent e)
  {
    this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (databaseDialog != null && databaseDialog.isVisible())
    {
      databaseDialog.setVisible(true);
      this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return;
    }

    databaseDialog = guiFactory.newDatabaseDialog(this, false);

    databaseDialog.setVisible(true);

    this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Each call disposes any earlier export dialog and builds a fresh one for the material selected
   * at that moment.
   */
  public void exportMenuItem_actionPerformed(ActionEvent e)
  {
    if (exportMaterialDialog != null)
    {
      exportMaterialDialog.dispose();
    }
    exportMaterialDialog = guiFactory.newExportMaterialDialog(this, material);
    exportMaterialDialog.setVisible(true);
  }

  void searchMaterialMenuItem_actionPerformed(ActionEvent e)
  {
    setWaitCursor();
    final MaterialSearchDialog msd = guiFactory.newMaterialSearchDialog(this);
    msd.setVisible(true);
    setDefaultCursor();
  }

  private void copyMaterialMenuItem_actionPerformed(ActionEvent e)
  {
    setWaitCursor();
    // The dialog shows itself, and stays closed when its construction failed.
    guiFactory.newMaterialCopyDialog(this, material);
    setDefaultCursor();
  }

  private void newMaterialTypeMenuItem_actionPerformed(ActionEvent e)
  {
    final MaterialTypeDialog mtd = guiFactory.newMaterialTypeDialog(this);
    mtd.setVisible(true);
  }

  /**
   * With several measurements, the user picks one first; cancelling leaves measurementDialog as it
   * was. With exactly one, the previous measurement dialog is disposed and a new one opens for
   * measurementRefs[0]. At least one measurement is required; setMaterial enables this item only
   * when measurementRefs is non-empty.
   */
  void editMeasurementMenuItem_actionPerformed(ActionEvent e)
  {
    if (material.measurementRefs.length > 1)
    {
      if (selectMeasurement != null)
      {
        selectMeasurement.dispose();
      }
      selectMeasurement = new SelectMeasurementDialog(material.measurementRefs);
      selectMeasurement.setVisible(true);
      if (selectMeasurement.isOkSelected())
      {
        Measurement m = selectMeasurement.getSelectedMeasurement();
        measurementDialog = new MeasurementDialog(this, material, m, false, this);
        measurementDialog.setVisible(true);
      }
    }
    else
    {
      if (measurementDialog != null)
      {
        measurementDialog.dispose();
      }
      measurementDialog = new MeasurementDialog(this, material, material.measurementRefs[0], false, this);
      measurementDialog.setLocationRelativeTo(this);
      measurementDialog.setVisible(true);
    }
  }

  /**
   * Builds an empty measurement bound to the current material's id and opens it with the
   * six-argument MeasurementDialog constructor. importNewMeasurementMenuItem_actionPerformed does
   * the same with the five-argument constructor.
   */
  private void newMeasurementMenuItem_actionPerformed(ActionEvent e)
  {
    Measurement measurement = new Measurement();
    measurement.materialId = material.id;
    measurementDialog = new MeasurementDialog(this, material, measurement, true, true, this);
    measurementDialog.setVisible(true);
  }

  /**
   * A new dialog with a fresh view model is built on every call and centered through Utils.center
   * before it is shown.
   */
  private void newMeasurementTypeMenuItem_actionPerformed(ActionEvent e)
  {
    measurementTypeDialog =
      new MeasurementTypeDialog(new MeasurementTypDialogViewModel(), translation);
    Utils.center(measurementTypeDialog);
    measurementTypeDialog.setVisible(true);
  }

  /**
   * Do the DongleCheck for the Pam application.
   */
  private static void doDongleCheck(SplashScreen splashScreen)
  {
    // A failed login ends the program at once with status 0.
    DongleProtection dongle = new DongleProtection(6L);
    if (!dongle.isLoginOk())
    {
      LOGGER.info("PamFrame doDongleCheck failed. isLoginOk == false.");
      System.exit(0);
    }

    // main has just set progress to 9, so this call leaves the splash progress where it already
    // was.
    splashScreen.setProgressValue(9);
    final String dongleText = dongle.getHaspLicence();
    // Licence text that begins with the error prefix also ends the program. Otherwise the text
    // becomes firmname and the session is logged out.
    if (dongleText.startsWith("Sentinel Dongle Error."))
    {
      LOGGER.info("PamFrame doDongleCheck failed. Could not read dongle memory.");
      System.exit(0);
    }
    firmname = dongleText;
    dongle.logout();

    LOGGER.info("Dongle Name: " + dongleText + "  Pam DongleCheck was ok.");
  }

  private void editMaterialMenuItem_actionPerformed(ActionEvent e)
  {
    editMaterial();
  }

  /**
   * Create the PAM frame.
   *
   * @param args the command line parameters.
   */
  public static void main(String[] args)
  {
    // All startup work runs on the Swing event thread through the no-argument main.
    SwingUtilities.invokeLater(PAMFrame::main);
  }

  /**
   * Create the PAM frame.
   */
  public static void main()
  {
    try
    {
      // Logging of uncaught exceptions is set up before any other startup step.
      Utils.logUncaughtExceptions();
      int progress = 0;

      // The app directory is created before the ini files are copied into it.
      checkIfDirectoryExists();
      LOGGER.info(String.format(
          "Start Pam %s : Rev %d || OS: %s %s Version: %s || Java Version: %s || Native encoding: %s",
          Const.HUMAN_READABLE_VERSION,
          Const.VERSION_REVISION,
          System.getProperty("os.name"),
          System.getProperty("os.arch"),
          System.getProperty("os.version"),
          System.getProperty("java.version"),
          Utils.NATIVE_ENCODING.name()));

      // Order matters: the ini files are copied, then loaded, then the default language is set.
      // getLanguage below therefore returns the loaded or defaulted value.
      Config.copyIniFilesToAppDirectory();
      Config.loadIniFile();
      Config.setDefaultLanguage();

      Translation translation = null;

      Config.createDatabasePath();

      try
      {
        // Without a translation, no text can be shown in the user's language. A load failure
        // therefore shows a fixed English message and exits with status 1.
        translation = Translation.tryGetForLanguage(Config.getLanguage());
        Translation.setDefaultInstance(translation);
        LOGGER.info("Load Translation file successful");
      }
      catch (IOException e)
      {
        LOGGER.log(Level.WARNING, "Failed to load Translation file!", e);
        JOptionPane.showMessageDialog(null, "Failed to load Translation file! Exiting...", "Error",
            JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }

      BufferedImage image;

      try
      {
        // The licence text for the watermark is read from a new DongleProtection even when
        // Const.DONGLE_CHECKS is off. Any exception in this block falls back to the plain English
        // startup image.
        DongleProtection dongle = new DongleProtection(6L);
        final boolean languageIsGer = Config.getLanguage().equals("de");

        image = languageIsGer
            ? PamIcons.loadOriginalPamStartupDe()
            : PamIcons.loadOriginalPamStartupEn();

        // Daten auf der Grafik des Startwindows anpassen für das Wasserzeichen.
        final Graphics g = image.getGraphics();
        // The version and the licence text are drawn onto the startup image at fixed pixel
        // positions chosen per language. The Graphics object is disposed afterwards to release it.
        final Font font = new Font("Dialog", Font.BOLD, 19);
        g.setFont(font);
        g.setColor(Color.black);

        g.drawString(Const.HUMAN_READABLE_VERSION, languageIsGer ? 155 : 155, languageIsGer ? 372 : 372);
        g.drawString(dongle.getHaspLicence(), languageIsGer ? 210 : 197, languageIsGer ? 417 : 417);
        g.dispose();
        LOGGER.info("Ein Bild mit dem Exemplar Wasserzeichen konnte erfolgreich erstellt werden.");
      }
      catch (Exception e)
      {
        image = PamIcons.loadOriginalPamStartupEn();
        LOGGER.log(Level.WARNING, "Es konnte kein Bild mit dem Exemplar Wasserzeichen erstellt werden!", e);
      }

      // Ruft ein Fenster auf, dass sich während dem Laden von PAM öffnet.
      final SplashScreen splashScreen = new SplashScreen(image, new Frame(), 11);
      splashScreen.setVisible(true);

      // progress counts the startup steps shown on the splash. It reaches 9 just before the
      // licence check and 10 right after it.
      ++progress;
      splashScreen.setProgressValue(progress);

      ++progress;
      splashScreen.setProgressValue(progress);
      // The FlatLaf property and the custom defaults source are set before loadLookAndFeel, so
      // they are in place when FlatLightLaf is installed. The property keeps FlatLaf from
      // embedding the menu bar in the window title bar.
      System.setProperty("flatlaf.menuBarEmbedded","false");
      FlatLaf.registerCustomDefaultsSource("de.velribex.pam.resources");

      loadLookAndFeel();
      LOGGER.info("loadLookAndFeel() successful");

      ++progress;
      splashScreen.setProgressValue(progress);
      LOGGER.info("PAM Pfad: " + Config.INSTALLPATH);

      ++progress;
      splashScreen.setProgressValue(progress);

      ++progress;
      splashScreen.setProgressValue(progress);

      // Loads the database list. The returned value is not kept here.
      DatabaseList.getDefault();
      LOGGER.info("loading databases.json successful");

      ++progress;
      splashScreen.setProgressValue(progress);
      Config.configureFileChooserToStandard();
      LOGGER.info("setFileChooserToStandard() successful");

      ++progress;
      splashScreen.setProgressValue(progress);

      // Hier: Laden der Toolbar-Icons, Grafiken, ...
      GuiLayout guiLayout = null;
      // Failing to load the resources is fatal: an error dialog in the loaded language is shown,
      // then the program exits with status 1.
      try
      {
        guiLayout = GuiLayout.loadDefault();
        LOGGER.info("Erfolgreicher Zugriff auf die Programmresourcen.");
      }
      catch (IOException e)
      {
        Utils.showErrorMessageDialog(null, translation.getText("FailedToLoadResources"));
        LOGGER.log(Level.WARNING, "Fehler beim Zugriff auf die Programmresourcen!", e);
        System.exit(1);
      }

      ++progress;
      splashScreen.setProgressValue(progress);

      // Leichtgewichtige Erzeugung des Exporters
      Exporter exporter = new Exporter(translation);
      LOGGER.info("Exporter erfolreich angelegt.");

      ++progress;
      splashScreen.setProgressValue(progress);

      // With the checks off, firmname gets a fixed text and no licence is checked.
      if (Const.DONGLE_CHECKS)
      {
        doDongleCheck(splashScreen);
      }
      else
      {
        firmname = "Exemplar";
      }

      ++progress;
      splashScreen.setProgressValue(progress);

      // The factory bundles layout, translation and exporter, and is the same type startPamFrame
      // uses to build the frame. The database dialog is placed relative to the splash: a splash at
      // x = 500 with width 600 gives (500 + 600) * 2 / 5 = 440.
      GuiFactory guiFactory = new GuiFactory(guiLayout, translation, exporter);
      connectMaterialDB(guiFactory, splashScreen,
          (splashScreen.getX() + splashScreen.getWidth()) * 2 / 5,
          (splashScreen.getY() + splashScreen.getHeight()) * 2 / 5);
    }
    catch (Throwable e)
    {
      // Use standard locale, translations are not available at this point
      LOGGER.log(Level.WARNING, "Failed to load PAMFrame#main!", e);
      // Translations may not be loaded at this point, so the message is fixed English text. The
      // program then exits with status 1.
      Utils.showErrorMessageDialog(null, "Unknown Error");
      System.exit(1);
    }
  }

  /**
   * Hauptaufruf des Programms.
   *
   * @param splashScreen
   */
  public static void startPamFrame(GuiFactory guiFactory, SplashScreen splashScreen)
  {
    // Builds the frame through the factory and stores it in the static pamFrame, which
    // isDataEdited and the dialog callbacks read.
    pamFrame = guiFactory.newPamFrame();
    pamFrame.pack();

    // The size is capped by the screen. On 1920x1080, defaultWindowSize is 1920x980, so the window
    // becomes min(1920, 1920) = 1920 wide and min(1080, 1050) = 1050 high.
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    final Dimension windowSize = new Dimension(
        Math.min(screenSize.width, pamFrame.defaultWindowSize.width),
        Math.min(screenSize.height, pamFrame.defaultWindowSize.height + 70));

    pamFrame.setSize(windowSize);
    Utils.center(pamFrame);

    pamFrame.setVisible(true);
    pamFrame.toFront();
    pamFrame.requestFocus();
    // After centering and showing, the frame is moved to the top-left corner of the screen, so
    // that is where it finally stands.
    pamFrame.setLocation(0, 0);

    // The splash screen is disposed only after the frame is visible.
    splashScreen.dispose();
    LOGGER.info("end startPamFrame()");
  }

  /**
   * Disables everything that needs a database: the material, regression and graphic menus, the
   * search and new-material buttons, material selection and import. The null check allows this
   * call before the material panel exists.
   */
  public void setNoDBConnection()
  {
    graphicMenu.setEnabled(false);
    regressionMenu.setEnabled(false);
    materialMenu.setEnabled(false);
    toolBar.searchButton.setEnabled(false);
    toolBar.newMaterialButton.setEnabled(false);
    if (materialSelectPanel != null)
    {
      materialSelectPanel.setMaterialBoxEnable(false);
    }
    importSubMenu.setEnabled(false);
  }

  /**
   * Reverses setNoDBConnection. Unlike that method, it needs materialSelectPanel to exist already.
   */
  public void setDBConnection()
  {
    graphicMenu.setEnabled(true);
    regressionMenu.setEnabled(true);
    materialMenu.setEnabled(true);
    toolBar.searchButton.setEnabled(true);
    toolBar.newMaterialButton.setEnabled(true);
    materialSelectPanel.setEnabled(true);
    materialSelectPanel.setMaterialBoxEnable(true);
    importSubMenu.setEnabled(true);
  }

  /**
   * Check if the directory for PAM Exists. If not create it.
   */
  private static void checkIfDirectoryExists()
  {
    File file = new File(Config.getAppDirectoryForPAM());

    if (!file.exists())
    {
      file.mkdirs();
    }
  }

  private void deleteMaterialTypeMenuItem_actionPerformed(ActionEvent e)
  {
    final DeleteMaterialTypeDialog d = new DeleteMaterialTypeDialog(this);
    d.setVisible(true);
  }

  /**
   * Opens a delete dialog.
   * If Measurement exists a different Message is desplayed.
   * On Neither answere the Delete is cancelled.
   * If anserer is yes, delete Material from database and remove material from combo box.
   *
   * @param e action event
   */
  public void deleteMaterialMenuItem_actionPerformed(ActionEvent e)
  {
    // Delete is option 0, so YES_OPTION (0) means delete, and Cancel is the default button.
    // nameAndId must be set, which setMaterial does for the selected entry.
    Object[] options = {translation.getText("OptionDelete"), translation.getText("OptionCancel")};
    final String title = translation.generateText("MaterialDeleteMeasurementTitle", nameAndId.name());
    final String deleteConfirm =
      translation.generateText("MaterialDeleteMeasurementConfirm", nameAndId.name());
    // A material that has measurements gets a separate warning text instead of the plain
    // confirmation.
    final String msg = (material != null && material.measurementRefs != null && material.measurementRefs.length > 0)
        ? translation.getText("MaterialDeleteMeasurement")
        : deleteConfirm;
    final int choice = JOptionPane.showOptionDialog(this, msg, title,
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
        options, options[1]);
    if (choice == JOptionPane.YES_OPTION)
    {
      try
      {
        // Deletes by the id in nameAndId, then removes the material object from the combo box.
        // Neither step runs if the user did not confirm.
        DataAccess.deleteMaterial(nameAndId.id());
        materialSelectPanel.getMaterialComboBox().remove(material);
      }
      catch (SQLException exc)
      {
        // Material is used in mixture
        if (exc.getErrorCode() == 335544466
            && (exc.getMessage().contains("MIXTURE_FK_MATERIAL_ID_A") || exc.getMessage().contains("MIXTURE_FK_MATERIAL_ID_B")))
        {
          // A database error that has this vendor code and whose message names one of the two
          // mixture foreign keys is shown as MaterialUsedInMixture. Any other SQLException is
          // logged and its raw message is shown.
          Utils.showMessageDialog(translation.getText("MaterialUsedInMixture"),
              this);
        }
        else
        {
          LOGGER.log(Level.WARNING, "Failed to delete material", exc);
          Utils.showErrorMessageDialog(this, exc.getMessage());
        }
      }
      // Runs after both success and failure. The list is reloaded, the selection is reset to the
      // panel's no-material entry, and the popup is closed.
      updateMaterialList();
      materialSelectPanel.getMaterialComboBox().setSelectedItem(materialSelectPanel.getNoMaterialObj());
      materialSelectPanel.getMaterialComboBox().setPopupVisible(false);
    }
  }

  /**
   * Enables or disables every item that only needs a selected material. When setMaterial calls
   * setMeasurementAvailable right afterwards, that call overrides the two measurement items set
   * here.
   */
  public void setMaterialSelected(boolean status)
  {
    importMeasurementMenuItem.setEnabled(status);
    exportMenuItem.setEnabled(status);
    printMaterialDataMenuItem.setEnabled(status);
    newMeasurementMenuItem.setEnabled(status);
    deleteMaterialMenuItem.setEnabled(status);
    deleteMeasurementMenuItem.setEnabled(status);
    editMaterialMenuItem.setEnabled(status);
    copyMaterialMenuItem.setEnabled(status);
    editMeasurementMenuItem.setEnabled(status);
    rheologieGraphicMenuItem.setEnabled(status);
    sedlackGraphicMenuItem.setEnabled(status);
    densityGraphicMenuItem.setEnabled(status);
    heatCondGraphicMenuItem.setEnabled(status);
    specThermCapGraphicMenuItem.setEnabled(status);
    toolBar.setMaterialSelected(status);
  }

  /**
   * Enables or disables the items that need at least one measurement: the regressions, the
   * enthalpy graphic, measurement edit, delete and print, and pressure-controlled density.
   */
  public void setMeasurementAvailable(boolean status)
  {
    deleteMeasurementMenuItem.setEnabled(status);
    editMeasurementMenuItem.setEnabled(status);
    rheologieRegressionMenuItem.setEnabled(status);
    sedlackRegressionMenuItem.setEnabled(status);
    densityRegressionMenuItem.setEnabled(status);
    heatConductivityRegressionMenuItem.setEnabled(status);
    enthalpyRegressionMenuItem.setEnabled(status);
    specThermCapRegressionMenuItem.setEnabled(status);
    enthalpieGrahicMenuItem.setEnabled(status);
    toolBar.setMeasurementAvailable(status);
    Printmessreihe.setEnabled(status);
    pressureControlledDensityMenuItem.setEnabled(status);

  }

  /**
   * Löscht die aktuelle Grafik und setzt den Oldvalues-Datensatz auf null zurück
   *
   * @param e
   */
  public void clearGraphicMenuItem_actionPerformed(ActionEvent e)
  {
    // Replaces the data with an empty set and sets the previous diagram type in RegressionLines to
    // NONE, so it no longer refers to the diagram that was cleared.
    pamGrphicDiagram.setDiagramDataSet(new DiagramDataSet(null));
    RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.NONE);
  }

  /**
   * Gibt das aktuelle Material zurück.
   *
   * @return the material
   */
  public Material getMaterial()
  {
    return material;
  }

  /**
   * Frage welche Rohdaten gelöscht werden sollen. Wird nur ein MEssdatensatz gefunden dann wird nur gefragt, ob man diesen
   * löschen will.
   * Vor dem Löschen sind noch weitere abfragen gegeben.
   *
   * @param e action event
   */
  private void deleteMeasurementMenuItem_actionPerformed(ActionEvent e)
  {

    // Uses the same selection rule as editing. With several measurements a choice dialog appears,
    // and cancelling it ends the method; with one, that one is used. At least one measurement must
    // exist.
    Measurement m;
    if (material.measurementRefs.length > 1)
    {
      final SelectMeasurementDialog smd = new SelectMeasurementDialog(material.measurementRefs);
      smd.setVisible(true);
      if (!smd.isOkSelected())
      {
        return;
      }
      m = smd.getSelectedMeasurement();
    }
    else
    {
      m = material.measurementRefs[0];
    }
    final Object[] options =
      {translation.getText("OptionDelete"), translation.getText("OptionCancel")};

    final String title = translation.getText("DeleteMeasurementQuestionTitle");
    final String msg = translation.generateText("DeleteMeasurementQuestion", m.getName());
    final int choice = JOptionPane.showOptionDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
    // Option 0 is Delete, so only that button reaches the delete branch. Cancel and closing the
    // dialog both skip it.
    if (choice == JOptionPane.YES_OPTION)
    {

      // Delete the Measurement
      try
      {
        // A failed delete only shows a message. reloadMaterial runs either way, so menus and
        // toolbar match what is now in the database.
        DataAccess.deleteMeasurement(m);
      }
      catch (SQLException exc)
      {
        Utils.showMessageDialog(translation.getText("DeleteMeasurementError"), this);
      }
      reloadMaterial();
    }
  }

  /**
   * Reloads the selected material from the database by its stored id and passes it through
   * setMaterial, which re-evaluates menus and toolbar. Does nothing while no entry has been
   * selected.
   */
  public void reloadMaterial()
  {
    if (nameAndId != null)
    {
      // Refresh the current selected material.
      setMaterial(DataAccess.getMaterial(nameAndId.id()), nameAndId);
    }
  }

  /**
   * Trägt in der Materialliste ein neues Material ein.
   *
   */
  void newPlasticMenuItem_actionPerformed(ActionEvent e)
  {
    // Save the Diagramm windows state
    screenState = getExtendedState();

    // The diagram surface is hidden while the new-material dialog is open. The window state saved
    // just above can be restored through setScreenOnPreviousState.
    pamGrphicDiagram.setVisible(false);
    setWaitCursor();

    // A new, unsaved material of kind PLASTIC, with the database's attribute set and a placeholder
    // type reference named "???".
    final Material newMaterial = new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes());
    newMaterial.typeRef = new MaterialType("???", 1, 30);
    if (materialDataDialog != null)
    {
      materialDataDialog.dispose();
    }
    // The last argument is true here, whereas regressionMaterialdialog passes false for an
    // existing material.
    materialDataDialog = guiFactory.newMaterialDataDialog(this, "Polymer", false, newMaterial,
        true);
    // Same sizing as regressionMaterialdialog, but here the dialog is always moved right by half
    // the screen width, with no edge test.
    setSize(
        new Dimension(
            Math.min(Toolkit.getDefaultToolkit().getScreenSize().width, defaultWindowSize.width / 2),
            Math.min(Toolkit.getDefaultToolkit().getScreenSize().height, defaultWindowSize.height + 70)));
    final Dimension windowSize = new Dimension(
        (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
        (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 30);
    materialDataDialog.setSize(windowSize);
    materialDataDialog
        .setLocation(
            // Ziehe das Fenster ein Stück weiter rechts
            (int) materialDataDialog.getLocation().getX()
                + (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
            // Behalte den größenangepassten Y-Wert bei
            (int) materialDataDialog.getLocation().getY());
    materialDataDialog.setVisible(true);
    this.setDefaultCursor();
  }

  /**
   * Same steps as newPlasticMenuItem_actionPerformed, but with kind FILLER and a translated dialog
   * title.
   */
  private void newFillerMenuItem_actionPerformed(ActionEvent e)
  {
    // Save the Diagramm windows state
    screenState = getExtendedState();

    pamGrphicDiagram.setVisible(false);
    setWaitCursor();

    final Material newMaterial = new Material(Kind.FILLER, DataAccess.getMaterialAttributes());
    newMaterial.typeRef = new MaterialType("???", 2, 30);
    if (materialDataDialog != null)
    {
      materialDataDialog.dispose();
    }
    materialDataDialog = guiFactory.newMaterialDataDialog(this,
        translation.getText("Filler"), false,
        newMaterial, true);
    setSize(
        new Dimension(
            Math.min(Toolkit.getDefaultToolkit().getScreenSize().width, defaultWindowSize.width / 2),
            Math.min(Toolkit.getDefaultToolkit().getScreenSize().height, defaultWindowSize.height + 70)));
    final Dimension windowSize = new Dimension(
        (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
        (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 30);
    materialDataDialog.setSize(windowSize);
    materialDataDialog
        .setLocation(
            // Ziehe das Fenster ein Stück weiter rechts
            (int) materialDataDialog.getLocation().getX()
                + (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
            // Behalte den größenangepassten Y-Wert bei
            (int) materialDataDialog.getLocation().getY());
    materialDataDialog.setVisible(true);
    this.setDefaultCursor();
  }

  /**
   * Same steps again, but builds a Mixture of kind PLASTIC_PLASTIC instead of a single material.
   */
  private void newPlasticPlasticMenuItem_actionPerformed(ActionEvent e)
  {
    // Save the Diagramm windows state
    screenState = getExtendedState();

    pamGrphicDiagram.setVisible(false);
    setWaitCursor();

    final Mixture mix = new Mixture(Kind.PLASTIC_PLASTIC, DataAccess.getMaterialAttributes());
    mix.typeRef = new MaterialType("???", 3, 30);
    if (materialDataDialog != null)
    {
      materialDataDialog.dispose();
    }
    materialDataDialog =
        guiFactory
            .newMaterialDataDialog(this, translation.getText("PPMixtureMenuItem"), false, mix, true);
    setSize(new Dimension(
        Math.min(Toolkit.getDefaultToolkit().getScreenSize().width, defaultWindowSize.width / 2),
        Math.min(Toolkit.getDefaultToolkit().getScreenSize().height, defaultWindowSize.height + 70)));
    final Dimension windowSize = new Dimension(
        (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
        (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 30);
    materialDataDialog.setSize(windowSize);
    materialDataDialog
        .setLocation(
            // Ziehe das Fenster ein Stück weiter rechts
            (int) materialDataDialog.getLocation().getX()
                + (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
            // Behalte den größenangepassten Y-Wert bei
            (int) materialDataDialog.getLocation().getY());
    materialDataDialog.setVisible(true);
    this.setDefaultCursor();
  }

  /**
   * Same steps for a Mixture of kind PLASTIC_FILLER.
   */
  private void newPlasticFillerMenuItem_actionPerformed(ActionEvent e)
  {
    // Save the Diagramm windows state
    screenState = getExtendedState();

    pamGrphicDiagram.setVisible(false);
    setWaitCursor();

    final Mixture mix = new Mixture(Kind.PLASTIC_FILLER, DataAccess.getMaterialAttributes());
    mix.typeRef = new MaterialType("???", 4, 30);
    if (materialDataDialog != null)
    {
      materialDataDialog.dispose();
    }
    materialDataDialog =
        guiFactory.newMaterialDataDialog(this,
            translation.getText("PFMixtureMenuItem"), false, mix, true);
    setSize(new Dimension(
        Math.min(Toolkit.getDefaultToolkit().getScreenSize().width, defaultWindowSize.width / 2),
        Math.min(Toolkit.getDefaultToolkit().getScreenSize().height, defaultWindowSize.height + 70)));
    final Dimension windowSize = new Dimension(
        (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
        (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 30);
    materialDataDialog.setSize(windowSize);
    materialDataDialog
        .setLocation(
            // Ziehe das Fenster ein Stück weiter rechts
            (int) materialDataDialog.getLocation().getX()
                + (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
            // Behalte den größenangepassten Y-Wert bei
            (int) materialDataDialog.getLocation().getY());
    materialDataDialog.setVisible(true);
    this.setDefaultCursor();
  }

  /**
   * Importiert eine neue Messreihe in die aktuelle Materialliste.
   *
   * @param e action event
   */
  private void importMeasurementMenuItem_actionPerformed(ActionEvent e)
  {
    importNewMeasurementMenuItem_actionPerformed(e);
  }

  /**
   * Erzeugt ein neues Measurement für das aktuelle Material.
   *
   * @param e
   */
  private void importNewMeasurementMenuItem_actionPerformed(ActionEvent e)
  {
    // Neues Measurement für aktuelles Material
    final Measurement measurement = new Measurement();
    // materialId links the new measurement to the current material before the dialog opens, so
    // material must not be null here.
    measurement.materialId = material.id;
    measurementDialog = new MeasurementDialog(this, material, measurement, true, this);
    measurementDialog.setVisible(true);
  }

  /**
   * Erzeugt einen neuen Datenbankzugriff.
   *
   */
  private static void connectMaterialDB(GuiFactory guiFactory, SplashScreen splashScreen, int x,
      int y)
  {
    // Settings für die Datenbank festlegen
    // connect to database, show database list
    new DatabaseDialog(guiFactory, splashScreen, null, true, x, y);
  }

  /**
   * Opens a database dialog at x, y for the entry with the given id and switches it into edit mode
   * before showing it.
   */
  public void openDatabaseListDialog(UUID id, int x, int y)
  {
    DatabaseDialog dbDialog = guiFactory.newDatabaseDialog(this, false, x, y, id);
    dbDialog.edit();
    dbDialog.setVisible(true);
  }

  /**
   * Opens the about dialog.
   *
   * @param e The Event.
   */
  private void aboutHelpMenuItem_actionPerformed(ActionEvent e)
  {
    final AboutDialog d = new AboutDialog();
    d.setLocationRelativeTo(this);
    d.setVisible(true);

  }

  /**
   * Returns whatever materialSelectPanel.update reports. The status bar is refreshed only when
   * that result is true.
   */
  public boolean updateMaterialList()
  {
    final boolean updated = materialSelectPanel.update();
    if (updated)
    {
      showDatabaseOnStatusBar();
    }
    return updated;
  }

  /**
   * Refreshes the database combo box and the status bar. It needs databaseSelectPanel to exist.
   */
  public void updateDatabaseList()
  {
    updateDatabaseSelectPanel();
    showDatabaseOnStatusBar();
  }

  public void selectMaterial(Material mat)
  {
    materialSelectPanel.selectMaterial(mat);
  }

  private void noRasterRadioButtonMenuItem_actionPerformed(ActionEvent e)
  {
    pamGrphicDiagram.setRasterType(DiagramRaster.NO_RASTER);
  }

  private void roughRasterRadioButtonMenuItem_actionPerformed(ActionEvent e)
  {
    pamGrphicDiagram.setRasterType(DiagramRaster.ROUGH_RASTER);
  }

  private void fineRasterRadioButtonMenuItem_actionPerformed(ActionEvent e)
  {
    pamGrphicDiagram.setRasterType(DiagramRaster.FINE_RASTER);
  }

  /**
   * Setzt den wartenden Cursor.
   * Der wartende Cursor ist angebracht wenn eine Berechnung abläuft.
   */
  private void setWaitCursor()
  {
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  /**
   * Setzt den standard Cursor.
   * Hierfür wird das zuvor gesetzte Wrtetsymbol (wartenden Cursor) wieder beseitigt.
   */
  private void setDefaultCursor()
  {
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Builds a small dialog by hand that asks for a target temperature. OK redraws rheology with
   * that temperature, Remove redraws it without one, and Cancel only closes the dialog.
   */
  void rheologicWithTempShiftGraphicMenuItem_actionPerformed()
  {
    final Image icon = PamIcons.PAM_LOGO;

    final JPanel buttonPanel = new JPanel();
    final JPanel infoPanel = new JPanel();
    final JPanel textFieldPanel = new JPanel();

    // Modal, with the frame as owner, so the setVisible call at the end blocks until one of the
    // buttons disposes the dialog.
    final JDialog tempShiftDialog = new JDialog(this, true);

    final JButton okButton = new JButton();
    final JButton closeButton = new JButton();
    final JButton deleteButton = new JButton();

    final JTextField textField = new JTextField();

    final JLabel tempShiftLabel = new JLabel();
    final JLabel tempUnit = new JLabel();

    tempShiftDialog.setIconImage(icon);
    tempShiftDialog.setLayout(new BorderLayout());

    tempShiftDialog.setTitle(Translation.getDefault().getText("SetTargetTemperatur"));
    tempUnit.setText(
        "[" + Translation.getDefault().getText("AttributeUnit_zieltemperatur") + "]");

    tempShiftLabel.setText(Translation.getDefault().getText("Zieltemperatur"));
    closeButton.setText(Translation.getDefault().getText("Cancel"));
    okButton.setText(Translation.getDefault().getText("OkButton"));
    deleteButton.setText(Translation.getDefault().getText("RemoveButton"));

    tempShiftDialog.setSize(270, 120);
    tempShiftDialog.setResizable(false);

    textField.setPreferredSize(new Dimension(80, 20));

    textFieldPanel.add(tempShiftLabel);
    textFieldPanel.add(textField);
    textFieldPanel.add(tempUnit);

    buttonPanel.add(okButton, null);
    buttonPanel.add(deleteButton, null);
    buttonPanel.add(closeButton, null);

    tempShiftDialog.add(infoPanel, BorderLayout.NORTH);
    tempShiftDialog.add(textFieldPanel, BorderLayout.CENTER);
    tempShiftDialog.add(buttonPanel, BorderLayout.SOUTH);

    tempShiftDialog.setLocationRelativeTo(this);

    closeButton.addActionListener(event -> tempShiftDialog.dispose());

    // Remove only redraws when the surface currently shows RHEOLOGIEWITHTARGET; for any other
    // diagram it just closes. The redraw goes through the static pamFrame.
    deleteButton.addActionListener(event -> {
      if (pamGrphicDiagram.getDiagramType() == DiagramTypes.RHEOLOGIEWITHTARGET)
      {
        pamFrame.rheologieGraphicMenuItem_actionPerformed();
        tempShiftDialog.dispose();
      }
      else
      {
        tempShiftDialog.dispose();
      }
    });

    okButton.addActionListener(event -> {
      final double targetTemp;
      try
      {
        // Double.parseDouble accepts "200" or "2e2" but rejects "200,5" and an empty field. On
        // rejection a message is shown and the dialog stays open for another try.
        targetTemp = Double.parseDouble(textField.getText());
      }
      catch (NumberFormatException nfe)
      {
        JOptionPane.showMessageDialog(this,
            Translation.getDefault().getText("NumberFormatNotCorrect"));
        return;
      }
      drawRheology(OptionalDouble.of(targetTemp));
      tempShiftDialog.dispose();
    });

    tempShiftDialog.setVisible(true);
  }

  void rheologieGraphicMenuItem_actionPerformed()
  {
    drawRheology(OptionalDouble.empty());
  }

  /**
   * prepareDrawSingle yields either a success or a failure, each with an optional error. In a
   * success the error is only shown as a warning and drawing continues; in a failure nothing is
   * drawn.
   */
  private void drawRheology(OptionalDouble additionalTemperature)
  {
    switch (RheologyDiagramConfig.prepareDrawSingle(material)) {
      case RheologyDiagramConfig.PrepareDrawSingleResult.PrepareDrawSingleSuccess
        succ -> {
        if (succ.error().isPresent())
        {
          DiagramUtil.showWarningMessage(translation, this, succ.error().get());
        }

        final Utils.Bounds bounds;
        if (succ.derivedBounds().isPresent())
        {
          bounds = succ.derivedBounds().get();
        }
        else
        {
          // When no bounds can be derived from the material, the user picks an interval in a
          // dialog built with 0.1 and 10000. Closing that dialog aborts without drawing.
          final var selectionDialog = new IntervalSelectionDialog(this, 0.1, 10000);
          selectionDialog.setLocationRelativeTo(this);
          selectionDialog.setVisible(true);

          if (selectionDialog.isClose())
          {
            return;
          }
          bounds = new Utils.Bounds(selectionDialog.getMin(), selectionDialog.getMax());
        }

        // withBounds combines the prepared data with the chosen interval. drawSingle then draws it
        // into the shared surface, together with the optional extra temperature.
        final var withBounds = succ.withBounds(bounds);
        RheologyDiagramConfig.drawSingle(additionalTemperature, withBounds, translation, pamGrphicDiagram);
      }
      case RheologyDiagramConfig.PrepareDrawSingleResult.PrepareDrawSingleFailure
        fail -> {
        if (fail.error().isPresent())
        {
          DiagramUtil.showWarningMessage(translation, this, fail.error().get());
        }
      }
    }
  }

  private void sedlackGraphicMenuItem_actionPerformed()
  {
    try
    {
      // With BETA stored and non-zero, the stored data are drawn and the output dialog opened. Otherwise, and
      // on any exception besides the logged PAMException, the Sedlack regression starts instead.
      if (!Double.isNaN(material.getDoubleOrElseNaN(Attrs.BETA)) && material.getDoubleOrElseNaN(Attrs.BETA) != 0)
      {
        try
        {
          // With stored data, the surface is made visible, zoomed to full size and given the new
          // data, then SedlackOutput shows the stored BETA. A PAMException here is only logged, so
          // the diagram stays unchanged and no output dialog appears.
          final DiagramDataSet data = PressureControlledRheologyDiagramConfig.getsedlackRegressionData(material,
              translation);
          pamGrphicDiagram.setVisible(true);
          pamGrphicDiagram.zoomToFullSize();
          pamGrphicDiagram.setDiagramDataSet(data);

          SedlackOutput OutputDialog = new SedlackOutput(material.getDoubleOrElseNaN(Attrs.BETA));
          OutputDialog.setLocationRelativeTo(this);
          OutputDialog.setVisible(true);

        }
        catch (PAMException e)
        {
          LOGGER.log(Level.WARNING, "Encountered Exception", e);
        }

      }
      else
      {
        sedlackRegressionMenuItem_actionPerformed();
      }
    }
    catch (Exception e)
    {
      // Also reached for exceptions thrown from the stored-data branch other than the logged
      // PAMException, so the regression is started instead.
      sedlackRegressionMenuItem_actionPerformed();
    }
  }

  /**
   * Counterpart to the target-temperature dialog. It asks for a pressure in bar and redraws
   * density with it.
   */
  void densityAtPressureGraphicMenuItem_actionPerformed()
  {
    final Image icon = PamIcons.PAM_LOGO;

    final JPanel buttonPanel = new JPanel();
    final JPanel infoPanel = new JPanel();
    final JPanel textFieldPanel = new JPanel();

    final JDialog densityDialog = new JDialog(this, true);

    final JButton okButton = new JButton();
    final JButton closeButton = new JButton();
    final JButton deleteButton = new JButton();

    final JTextField textField = new JTextField();

    final JLabel densityLabel = new JLabel();
    final JLabel densityUnit = new JLabel();

    densityDialog.setIconImage(icon);
    densityDialog.setLayout(new BorderLayout());

    densityDialog.setTitle(Translation.getDefault().getText("Density"));

    densityUnit.setText(
        "[" + Translation.getDefault().getUnitName(PamUnits.BAR) + "]");
    densityLabel.setText(Translation.getDefault().getText("Druck"));
    closeButton.setText(Translation.getDefault().getText("Cancel"));
    okButton.setText(Translation.getDefault().getText("OkButton"));
    deleteButton.setText(Translation.getDefault().getText("RemoveButton"));

    densityDialog.setSize(270, 120);
    densityDialog.setResizable(false);

    textField.setPreferredSize(new Dimension(80, 20));

    textFieldPanel.add(densityLabel);
    textFieldPanel.add(textField);
    textFieldPanel.add(densityUnit);

    buttonPanel.add(okButton, null);
    buttonPanel.add(deleteButton, null);
    buttonPanel.add(closeButton, null);

    densityDialog.add(infoPanel, BorderLayout.NORTH);
    densityDialog.add(textFieldPanel, BorderLayout.CENTER);
    densityDialog.add(buttonPanel, BorderLayout.SOUTH);

    densityDialog.setLocationRelativeTo(this);

    closeButton.addActionListener(event -> densityDialog.dispose());

    deleteButton.addActionListener(event -> {
      // Remove redraws plain density only when DENSITY_AT_PRESSURE is shown, and closes the dialog
      // in every case.
      if (pamGrphicDiagram.getDiagramType() == DiagramTypes.DENSITY_AT_PRESSURE)
      {
        pamFrame.densityGraphicMenuItem_actionPerformed();
      }
      densityDialog.dispose();
    });

    okButton.addActionListener(event -> {
      final double targetPressure;
      try
      {
        // The same parsing rule as the temperature dialog applies. Invalid text shows a message
        // and leaves the dialog open.
        targetPressure = Double.parseDouble(textField.getText());
      }
      catch (NumberFormatException nfe)
      {
        JOptionPane.showMessageDialog(this,
            Translation.getDefault().getText("NumberFormatNotCorrect"));
        return;
      }
      drawDensity(OptionalDouble.of(targetPressure));
      densityDialog.dispose();
    });

    densityDialog.setVisible(true);
  }

  /**
   * Eine Grafik zur Ausgabe des Dichteverlaufs aufrufen
   */
  void densityGraphicMenuItem_actionPerformed()
  {
    drawDensity(OptionalDouble.empty());
  }

  // FIXME: DRY
  void heatCondGraphicMenuItem_actionPerformed()
  {
    HeatCondDiagramConfig.drawInteractive(material, translation, pamGrphicDiagram, this);
  }

  // FIXME: DRY
  void specThermCapGraphicMenuItem_actionPerformed()
  {
    SpecThermCapDiagramConfig.drawInteractive(material, translation, pamGrphicDiagram, this);
  }

  /**
   * Each print_ method draws its diagram for printing at the given aspect ratio into the same
   * surface as the screen diagram, and returns the config's ImagePrintResult.
   */
  public ImagePrintResult print_specThermCapGraphicMenuItem(DiagramUtil.AspectRatio aspectRatio)
  {
    return SpecThermCapDiagramConfig.drawForPrinting(aspectRatio, pamGrphicDiagram, translation, material, this);
  }

  public ImagePrintResult print_heatCondGraphicMenuItem(DiagramUtil.AspectRatio aspectRatio)
  {
    return HeatCondDiagramConfig.drawForPrinting(aspectRatio, pamGrphicDiagram, translation, material, this);
  }

  public ImagePrintResult print_densityGraphicMenuItem(DiagramUtil.AspectRatio aspectRatio)
  {
    return DensityDiagramConfig.printSingle(aspectRatio, pamGrphicDiagram, translation, material, this);
  }

  public ImagePrintResult print_enthalpieGrahicMenuItem(DiagramUtil.AspectRatio aspectRatio)
  {
    return EnthalpyDiagramConfig.drawForPrinting(aspectRatio, pamGrphicDiagram, translation, material, this);
  }

  public ImagePrintResult print_rheologieGraphicMenuItem(DiagramUtil.AspectRatio aspectRatio)
  {
    return RheologyDiagramConfig.drawForPrinting(aspectRatio, pamGrphicDiagram, translation, material, this);
  }

  // FIXME: DRY
  public void enthalpieGrahicMenuItem_actionPerformed()
  {
    EnthalpyDiagramConfig.drawInteractive(material, translation, pamGrphicDiagram, this);
  }

  /**
   * Starts the regression for rheology.
   */
  private void rheologieRegressionMenuItem_actionPerformed()
  {
    // The measurement is fetched first, so a missing one fails before the wait cursor is set or
    // anything is calculated.
    try
    {
      final Measurement measurement = material.getMeasurementOfType(101);
      setWaitCursor();
      final RheologyRegression regr = new RheologyRegression(material, measurement);
      // After a successful process, the material data dialog reopens on tab 3 and the rheology
      // diagram is redrawn. Any exception skips those steps.
      regr.process();
      regressionMaterialdialog();
      materialDataDialog.selectTab(3);
      rheologieGraphicMenuItem_actionPerformed();
    }
    catch (RegressionException pe)
    {
      // RegressionException is caught first and its message shown as an error. Any other
      // PAMException is shown as a warning that carries its trimmed message.
      Utils.showErrorMessageDialog(this, pe.getMessage());
    }
    catch (PAMException pe)
    {
      Utils.showWarningMessage(this,
          translation.generateText("AttrPAMException", pe.getMessage().trim()));
    }
    finally
    {
      // The cursor is reset on every path, including both exception branches.
      setDefaultCursor();
    }
  }

  /**
   * Starts the sedlack regression
   */
  private void sedlackRegressionMenuItem_actionPerformed()
  {
    try
    {

      // The wait dialog is closed in its own finally block, so it disappears even when getdata
      // throws.
      final Measurement measurement = material.getMeasurementOfType(102);
      setWaitCursor();
      final Sedlack1 sed = new Sedlack1(material, measurement);

      final WaitRegressionDialog dialog = new WaitRegressionDialog(this);
      dialog.setFocusable(true);
      dialog.setVisible(true);
      try
      {
        sed.getdata();
      }
      finally
      {
        dialog.close();
      }

      // The result is drawn and the output dialog opened only when sed.done() is true. Otherwise
      // the method ends without further messages.
      if (sed.done())
      {
        try
        {
          final DiagramDataSet data =
              PressureControlledRheologyDiagramConfig.getsedlackRegressionData(material, translation);
          pamGrphicDiagram.setVisible(true);
          pamGrphicDiagram.zoomToFullSize();
          pamGrphicDiagram.setDiagramDataSet(data);
        }
        catch (PAMException e)
        {
          LOGGER.log(Level.WARNING, "Encountered Exception", e);
        }
        // showOutputDialog runs even when drawing failed with a logged PAMException.
        sed.showOutputDialog(material);
      }
    }
    catch (PAMException e)
    {
      Utils.showErrorMessageDialog(this, translation.getText("NoSuchType"));
      LOGGER.log(Level.WARNING, "Encountered Exception", e);
    }
    catch (PressureControlledRehologyRegressionDoesNotTerminateExcpetion e)
    {
      // The non-terminating case named by this exception gets its own translated message, separate
      // from the NoSuchType message.
      Utils.showErrorMessageDialog(this,
          translation.getText("PressureControlledRehologyRegressionDoesNotTerminateExcpetion"));
    }
    finally
    {
      setDefaultCursor();
    }
  }

  /**
   * Starts the density regression for fillers or the pressure-volume-temperature (P-Vt)-regression
   */
  private void densityRegressionMenuItem_actionPerformed()
  {
    try
    {
      setWaitCursor();
      // No measurement is fetched here; DensityRegression works from the material alone. On
      // success the dialog opens on tab 2 and density is redrawn.
      DensityRegression.densityRegression(material);
      regressionMaterialdialog();
      materialDataDialog.selectTab(2);
      densityGraphicMenuItem_actionPerformed();
    }
    catch (RegressionException pe)
    {
      Utils.showErrorMessageDialog(this, pe.getMessage());
    }
    catch (PAMException pe)
    {
      Utils.showWarningMessage(this,
          translation.generateText("AttrPAMException", pe.getMessage().trim()));
    }
    finally
    {
      setDefaultCursor();
    }
  }

  private void heatConductivityRegressionMenuItem_actionPerformed()
  {
    try
    {
      final Measurement measurement = material.getMeasurementOfType(104);
      setWaitCursor();
      final ThermoDynamicRegression regr = new ThermoDynamicRegression(material, measurement);
      regr.heatConductivityRegression();
      // When regr.isClose() reports true, the dialog and the diagram are skipped and only the
      // cursor is reset.
      if (!regr.isClose())
      {
        regressionMaterialdialog();
        materialDataDialog.selectTab(1);
        heatCondGraphicMenuItem_actionPerformed();
      }
    }
    catch (RegressionException pe)
    {
      Utils.showErrorMessageDialog(this, pe.getMessage());
    }
    catch (PAMException pe)
    {
      Utils.showWarningMessage(this,
          translation.generateText("AttrPAMException", pe.getMessage().trim()));
    }
    finally
    {
      setDefaultCursor();
    }
  }

  private void specThermCapRegressionMenuItem_actionPerformed()
  {
    try
    {
      final Measurement measurement = material.getMeasurementOfType(105);
      setWaitCursor();

      final ThermoDynamicRegression regr = new ThermoDynamicRegression(material, measurement);
      // Same rule as heat conductivity. The dialog opens on tab 1 and the diagram is redrawn only
      // when regr.isClose() is false.
      regr.thermalCapacityRegression();
      if (!regr.isClose())
      {
        regressionMaterialdialog();
        materialDataDialog.selectTab(1);
        specThermCapGraphicMenuItem_actionPerformed();
      }
    }
    catch (RegressionException pe)
    {
      Utils.showErrorMessageDialog(this, pe.getMessage());
    }
    catch (PAMException pe)
    {
      Utils.showWarningMessage(this,
          translation.generateText("AttrPAMException", pe.getMessage().trim()));
    }
    finally
    {
      setDefaultCursor();
    }
  }

  private void enthalpyRegressionMenuItem_actionPerformed()
  {
    try
    {
      final Measurement measurement = material.getMeasurementOfType(106);
      setWaitCursor();

      final ThermoDynamicRegression regr = new ThermoDynamicRegression(material, measurement);
      // Unlike the other regression handlers, this one has no isClose check and no separate
      // RegressionException branch; any PAMException ends as a warning.
      regr.enthalpyRegression();
      regressionMaterialdialog();
      materialDataDialog.selectTab(1);
      enthalpieGrahicMenuItem_actionPerformed();
    }
    catch (PAMException pe)
    {
      Utils.showWarningMessage(this,
          translation.generateText("AttrPAMException", pe.getMessage().trim()));
    }
    finally
    {
      setDefaultCursor();
    }
  }

  /**
   * "Printing" the material data means exporting it as HTML to a temporary file and asking the
   * system shell to open that file.
   */
  private void printMaterialDataMenuItem_actionPerformed()
  {
    String prefix = "pamMaterial";
    try
    {
      File tmpFile = File.createTempFile(prefix, ".html");
      String fileName = tmpFile.getAbsolutePath();
      exporter.exportMaterialToConfigured("MaterialDaten",
          material, Paths.get(fileName), new ArrayList<>());
      // With the cmd-style arguments "/c start", start takes its first quoted argument as a window
      // title. The empty string fills that slot, so the file name is taken as the document to
      // open.
      String[] args = new String[] {Utils.getShellName(), "/c", "start", "", fileName};
      Runtime.getRuntime().exec(args);
      // deleteOnExit removes the file only when the JVM ends, so it stays available while the
      // opened program reads it.
      tmpFile.deleteOnExit();
    }
    catch (IOException | PAMException ex)
    {
      LOGGER.log(Level.WARNING, "Encountered Exception", ex);
      Utils.showMessageDialog(translation.getText("PrintFailedError"), this);
    }
  }

  /**
   * The material menu popup is closed, and the glass pane blocks input to the frame while the
   * comparison dialog is created and shown. The dialog is kept in the static field and reused on
   * later calls.
   */
  void compareMenuItem_actionPerformed()
  {
    glasspane.setVisible(true);
    materialMenu.getPopupMenu().setVisible(false);

    try
    {
      if (multiDynamicDataDialog == null)
      {
        multiDynamicDataDialog =
            guiFactory.newMultiMaterialDataDialog(this, translation.getText("MaterialDataComparisonTitle"), false);
      }
      multiDynamicDataDialog.setComboBoxesEnabled(true);
      multiDynamicDataDialog.setVisible(true, this);
    }
    finally
    {
      glasspane.setVisible(false);
    }
    // Centering happens only after setVisible(true, this) has returned.
    multiDynamicDataDialog.setLocationRelativeTo(this);

  }

  private void Printmessreihe_actionPerformed(ActionEvent e)
  {
    final MeasurementPrintDialog m = guiFactory.newMeasurementPrintDialog(this,
        translation.getText("Measurement"), true, material);
    m.setVisible(true);
  }

  /**
   * True only when the static frame exists and its measurement or material data dialog is visible.
   * A dialog that exists but is hidden does not count.
   */
  public static boolean isDataEdited()
  {
    if (pamFrame == null)
    {
      return false;
    }

    if (pamFrame.measurementDialog == null && pamFrame.materialDataDialog == null)
    {
      return false;
    }
    else if (pamFrame.measurementDialog != null && pamFrame.measurementDialog.isVisible())
    {
      return true;
    }
    else if (pamFrame.materialDataDialog != null && pamFrame.materialDataDialog.isVisible())
    {
      return true;
    }
    return false;
  }

  public static void setMultiDynamicDataDialog(MultiMaterialDataDialog newMultiDynamicDataDialog)
  {
    multiDynamicDataDialog = newMultiDynamicDataDialog;
  }

  /**
   * Refreshes the regression icons only when a material is selected. With none, the toolbar stays
   * as setMaterial left it.
   */
  public void updateToolBar()
  {
    if (material != null)
    {
      toolBar.setRegessionIconsEnable(material);
    }
  }

  /**
   * Redraws whichever diagram type the surface shows, for the current material. Only the six
   * listed types are handled; for others, such as RHEOLOGIEWITHTARGET or DENSITY_AT_PRESSURE,
   * nothing is redrawn. Rheology and density are redrawn without an extra temperature or pressure.
   */
  public void showDiagramm()
  {
    final DiagramTypes type = pamGrphicDiagram.getDiagramType();
    if (type == DiagramTypes.RHEOLOGIE)
    {
      drawRheology(OptionalDouble.empty());
    }
    else if (type == DiagramTypes.DENSIY)
    {
      drawDensity(OptionalDouble.empty());
    }
    else if (type == DiagramTypes.SPECIFICTERMALCAPACITY)
    {
      SpecThermCapDiagramConfig.showDiagram(material, translation, pamGrphicDiagram, this);
    }
    else if (type == DiagramTypes.HEATCONDUCTIVITY)
    {
      HeatCondDiagramConfig.showDiagram(material, translation, pamGrphicDiagram, this);
    }
    else if (type == DiagramTypes.ENTALPHY)
    {
      EnthalpyDiagramConfig.showDiagram(material, translation, pamGrphicDiagram, this);
    }
    else if (type == DiagramTypes.PRESSURECONTROLLEDREHOLOGY)
    {
      PressureControlledRheologyDiagramConfig.showDiagram(material, translation, pamGrphicDiagram, this);
    }
  }

  /**
   * Same flow as drawRheology, with two differences: errors are shown through their info() text,
   * and the interval dialog is built with 0 and 300.
   */
  void drawDensity(OptionalDouble additionalPressure)
  {
    switch (DensityDiagramConfig.prepareDrawSingle(material)) {
      case DensityDiagramConfig.PrepareDrawSingleResult.PrepareDrawSingleSuccess
        succ -> {
        if (succ.error().isPresent()) {
          DiagramUtil.showWarningMessage(translation, this, succ.error().get().info());
        }

        final Utils.Bounds bounds;
        if (succ.derivedBounds().isPresent()) {
          bounds = succ.derivedBounds().get();
        } else {
          final var selectionDialog = new IntervalSelectionDialog(this, 0, 300);
          selectionDialog.setLocationRelativeTo(this);
          selectionDialog.setVisible(true);

          if (selectionDialog.isClose()) {
            return;
          }
          bounds = new Utils.Bounds(selectionDialog.getMin(), selectionDialog.getMax());
        }

        final var withBounds = succ.withBounds(bounds);
        DensityDiagramConfig.drawSingle(additionalPressure, withBounds, translation, pamGrphicDiagram);
      }
      case DensityDiagramConfig.PrepareDrawSingleResult.PrepareDrawSingleFailure
        fail -> {
        if (fail.error().isPresent()) {
          DiagramUtil.showWarningMessage(translation, this, fail.error().get().info());
        }
      }
    }
  }
}
