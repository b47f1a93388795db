/*
 * Lets the user search the material database by one keyword or by a list of per-attribute
 * conditions, and shows the hits in a nine-column table whose rows can go to the main window or to
 * an edit, comparison or export dialog. jbInit builds the table once and then lays out one of two
 * layouts, chosen by catchwordSearch. Choosing a kind fills the attribute box, and choosing an
 * attribute fills the relation box and shows the matching value input. The buttons edit the
 * constrainedAttributes vector behind the condition list. The materials, data and detail arrays
 * stay row-aligned, because renderers and handlers index them by table row.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PAMException;
import de.velribex.pam.PamHelp;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.Utils.NamedObject;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.SearchableDatabase.AttributeConstraint;
import de.velribex.pam.db.SearchableDatabase.AttributeConstraintTarget;
import de.velribex.pam.db.SearchableDatabase.AttributeQuery;
import de.velribex.pam.db.SearchableDatabase.Bound;
import de.velribex.pam.db.SearchableDatabase.ChoiceConstraintTarget;
import de.velribex.pam.db.SearchableDatabase.ConstrainedAttribute;
import de.velribex.pam.db.SearchableDatabase.ConstraintTarget;
import de.velribex.pam.db.SearchableDatabase.ContainsConstraint;
import de.velribex.pam.db.SearchableDatabase.DateTimeConstraintTarget;
import de.velribex.pam.db.SearchableDatabase.DoubleConstraintTarget;
import de.velribex.pam.db.SearchableDatabase.EqualityConstraint;
import de.velribex.pam.db.SearchableDatabase.EqualityConstraint.Relation;
import de.velribex.pam.db.SearchableDatabase.KeywordQuery;
import de.velribex.pam.db.SearchableDatabase.Query;
import de.velribex.pam.db.SearchableDatabase.RangeConstraint;
import de.velribex.pam.db.SearchableDatabase.StringConstraintTarget;
import de.velribex.pam.db.SearchableDatabase.TypeConstraintTarget;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.InapplicableAttributeException;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute.ChoiceMaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DateTimeAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.StringAttributeKey;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Dieser Dialog erlaubt es, Suchkriterien fuer die Datenbankabfrage festzulegen. Ueber den Dialog koennen dann kompatible Materialien
 * ausgesucht und zur Berechnung gebracht werden.
 */
public class MaterialSearchDialog extends JDialog {
    /**
     * Relations offered in relationComboBox. addConstraint turns EQUALS and NOT_EQUALS into an
     * equality condition and CONTAINS into a substring condition. Each of the four comparisons
     * becomes one bound of a range condition.
     */
    private enum ConstraintType {
        EQUALS,
        NOT_EQUALS,
        GREATER,
        GREATER_EQUALS,
        LESS,
        LESS_EQUALS,
        CONTAINS
    }

    /**
     * Used both to parse the date typed for a date condition and to print it back in the condition
     * list and status text, so the typed form and the shown form agree: day, month and a
     * four-digit year separated by dots.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = new DateTimeFormatterBuilder()
            .parseLenient()
            .parseCaseInsensitive()
            .appendPattern("dd.MM.yyyy")
            .toFormatter();

    /**
     * Only used to log an exception thrown while the constructor builds the layout.
     */
    private static final Logger LOGGER = Utils.getLogger(MaterialSearchDialog.class);
    private static final long serialVersionUID = -4772970939084576164L;
    /**
     * Hits of the last search in display order. Row i of the table, of data and of every detail
     * array describes materials[i]. The array starts empty and is reset to empty at the start of
     * each search, so a failed query leaves zero rows rather than the old ones.
     */
    private Material[] materials = new Material[0];
    private final int INITIALROWNUMBER = 0;
    /**
     * Sort modes held in sortBy. Values 0 to 3 belong to the first four table columns. Values 4 to
     * 7 are their DOWN variants, each exactly four above its base mode, and a second click on the
     * same header toggles between the two.
     */
    private static final int MATERIALS = 0;
    private static final int DATE = 1;
    private static final int MFR = 2;
    private static final int MVR = 3;
    private static final int MATERIALSDOWN = 4;
    private static final int DATEDOWN = 5;
    private static final int MFRDOWN = 6;
    private static final int MVRDOWN = 7;
    /**
     * The first jbInit call overwrites this with MATERIALS, so the first search is ordered by
     * material name.
     */
    private int sortBy = DATE;
    /**
     * Made visible while the edit or comparison dialog is being prepared and hidden again in a
     * finally block, so it disappears even if loading a material throws.
     */
    private final GlassPane glasspane = new GlassPane();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private Border border1;
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final GridBagLayout gridBagLayout3 = new GridBagLayout();
    /**
     * Display labels for the relations. Each label starts with a space, and the not-equal,
     * greater-or-equal and less-or-equal entries use the Unicode symbols for those relations.
     */
    private static final NamedObject<ConstraintType> EQUALS_CONSTRAINT = new NamedObject<>(" =", ConstraintType.EQUALS);
    private static final NamedObject<ConstraintType> NOT_EQUALS_CONSTRAINT = new NamedObject<>(" \u2260", ConstraintType.NOT_EQUALS);
    private static final NamedObject<ConstraintType> GREATER_CONSTRAINT = new NamedObject<>(" >", ConstraintType.GREATER);
    private static final NamedObject<ConstraintType> GREATER_EQUALS_CONSTRAINT = new NamedObject<>(" \u2265", ConstraintType.GREATER_EQUALS);
    private static final NamedObject<ConstraintType> LESS_CONSTRAINT = new NamedObject<>(" <", ConstraintType.LESS);
    private static final NamedObject<ConstraintType> LESS_EQUALS_CONSTRAINT = new NamedObject<>(" \u2264", ConstraintType.LESS_EQUALS);
    /**
     * Not static like the other relation entries, because its label comes from the Translation
     * passed to the constructor.
     */
    private final NamedObject<ConstraintType> containsConstraint;
    /**
     * The constructor fills this in the order Polymer, Filler, Polymer-Polymer, Polymer-Filler.
     * kindComboBox_actionPerformed maps the selected index plus one to a Kind, so this order must
     * match Kind.forValue.
     */
    private final JComboBox<String> kindComboBox = new JComboBox<>();
    /**
     * Each entry pairs an HTML label with a ConstraintTarget. addButton finds existing conditions
     * by the identity of that target object, and the objects are created anew whenever the kind
     * changes.
     */
    private final JComboBox<NamedObject<ConstraintTarget<?>>> attributeComboBox = new JComboBox<>();
    private final JComboBox<NamedObject<ConstraintType>> relationComboBox = new JComboBox<>();
    /**
     * Shown instead of the text field for choice attributes. switchToChoices clears and refills it
     * each time such an attribute is picked.
     */
    private final JComboBox<NamedObject<?>> choiceComboBox = new JComboBox<>();
    private final JComboBox<NamedObject<MaterialType>> materialTypeComboBox = new JComboBox<>();
    private final JPanel panel = new JPanel();
    private final JPanel jPanel1 = new JPanel();
    private final JPanel topButtonPanel = new JPanel();
    private final JPanel bottomButtonPanel = new JPanel();
    private final JPanel constraintPanel = new JPanel();
    private final JPanel centerPanel = new JPanel();
    private final JLabel jLabel2 = new JLabel();
    private final JLabel kindLabel = new JLabel();
    private final JLabel jLabel1 = new JLabel();
    private final JLabel attributeLabel = new JLabel();
    private final JLabel catchwordLabel = new JLabel();
    private final JButton addButton = new JButton();
    private final JButton removeButton = new JButton();
    private final JButton searchButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JButton kindOfSearchButton = new JButton();
    private final JButton setMaterialButton = new JButton();
    private final JButton editMaterialButton = new JButton();
    private final JButton replaceButton = new JButton();
    private final JButton RemoveAllButton = new JButton();
    private final JButton compareMaterialsButton = new JButton();
    private final JButton helpButton = new JButton();
    private final JButton exportButton = new JButton();
    private final JTextField catchwordTextField = new JTextField();
    private final JTextField valueTextField = new JTextField();
    private final JScrollPane constraintsScrollPane = new JScrollPane();
    private final JScrollPane resultsScrollPane = new JScrollPane();
    /**
     * Its data is the constrainedAttributes vector itself, set again after every change, so a
     * selected list index is also the vector index that remove and replace use.
     */
    private final JList<ConstrainedAttribute<?>> constraintsList;
    private DefaultTableModel dtm;
    private JTable resultTabel;
    /**
     * Text cells of the result table, one row of nine per material: name, short date, MFR, MVR,
     * then X, M or ---- for the five property groups. It stays null until the first search, which
     * keeps the export button disabled at start.
     */
    private String data[][] = null;
    private SimpleStatusBar statusBar;
    /**
     * Hit count and database totals from the last search. exportAsPDF passes this to the export
     * dialog as its summary.
     */
    private String statusBarString = "";
    /**
     * Per-row numbers read by the tooltips of columns 4 to 8. A zero means the value was not
     * found. The widths are 7, 7, 3, 2 and 3, and the arrays are allocated anew for each search
     * that has hits.
     */
    private double rheologieData[][] = null;
    private double densityData[][] = null;
    private double heatConductivityData[][] = null;
    private double specificThermalCapacityData[][] = null;
    private double enthalpyData[][] = null;
    /**
     * Set from kindComboBox. Used for the attribute query, the list of material types and the
     * choice labels of the current kind.
     */
    private Kind kind;
    private PAMFrame pamFrame;
    /**
     * Each entry groups all conditions on one attribute. An attribute search hands the whole
     * vector to AttributeQuery.
     */
    private final Vector<ConstrainedAttribute<?>> constrainedAttributes = new Vector<>();
    /**
     * True shows the keyword layout. kindOfSearchButton flips it and rebuilds the panels through
     * jbInit.
     */
    private boolean catchwordSearch = true;
    /**
     * Makes jbInit build the result table, its header icons and listeners, and the setup in
     * jbinit3 only on its first call. Later calls only rearrange the panels.
     */
    private boolean firstInit = true;
    /**
     * Guards the Enter key in the keyword field: a search runs on Enter only if some other key was
     * released since the last Enter. Example: typing a word and pressing Enter searches, and
     * pressing Enter again does nothing until another key is released.
     */
    private boolean searchAllowed = true;
    private final Frame frame;
    private final GuiFactory guiFactory;
    /**
     * Fetched once in the constructor. It supplies the dynamic attributes of a kind and the
     * definitions of choice attributes.
     */
    private final MaterialAttributes materialAttributes;

    /**
     * Every step from jbInit to pack runs inside the try. An exception there is logged as a
     * warning, and the dialog is still centred on the frame and given its minimum size.
     */
    private MaterialSearchDialog(GuiFactory guiFactory, Translation translation, Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        this.guiFactory = Objects.requireNonNull(guiFactory);
        this.materialAttributes = DataAccess.getMaterialAttributes();
        this.frame = frame;
        this.containsConstraint = new NamedObject<>(translation.getText("Cont"), ConstraintType.CONTAINS);
        this.constraintsList = new JList<>();
        this.constraintsList.setCellRenderer(new ConstrainedAttributeRenderer(translation));
        try {
            jbInit();
            // jbinit3 has already registered kindComboBox's listener. Adding the first item to the
            // empty box selects it, which runs kindComboBox_actionPerformed and fills the
            // attribute box for the first kind before the dialog is used.
            kindComboBox.addItem(translation.getText("Polymer"));
            kindComboBox.addItem(translation.getText("Filler"));
            kindComboBox.addItem(translation.getText("Polymer-Polymer"));
            kindComboBox.addItem(translation.getText("Polymer-Filler"));
            setPreferredSize(new Dimension(750, 450));
            // The content pane keeps its BorderLayout: jbinit3 put the main panel in the centre
            // and the status bar takes the south edge below it.
            statusBar = new SimpleStatusBar(getWidth(), 20);
            statusBar.setMessage("");
            getContentPane().add(statusBar, BorderLayout.SOUTH);
            valueTextField.setVisible(false);
            // pack applies the 750 by 450 preferred size set above, and after the try that size
            // also becomes the minimum size.
            pack();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
        setLocationRelativeTo(frame);
        setMinimumSize(getPreferredSize());
    }

    /**
     * Delegates to the private constructor with a non-modal dialog whose title comes from the
     * default translation. pamFrame is assigned only after that constructor returns, so it is
     * still null while the layout is built. Only the event handlers read it.
     */
    public MaterialSearchDialog(GuiFactory guiFactory, Translation translation, PAMFrame pamFrame) {
        this(guiFactory, translation, pamFrame, Translation.getDefault().getText("MaterialSearch"), false);
        this.pamFrame = pamFrame;
    }

    /**
     * Rebuilds the relation choices for the chosen target, always starting with equals at index 0.
     * Strings get contains and not-equal. Dates get the four comparisons but no not-equal. Numbers
     * and choices get not-equal and all four comparisons. Any target that is not an
     * AttributeConstraintTarget gets equals alone. Example: a double attribute yields six entries,
     * which the maximum row count of six shows without scrolling.
     */
    private void selRelationItems(ConstraintTarget<?> target) {
        relationComboBox.removeAllItems();
        relationComboBox.addItem(EQUALS_CONSTRAINT);
        if (target instanceof AttributeConstraintTarget<?> attrTarget) {
            MaterialAttributeKey attribute = attrTarget.attribute();
            if (attribute instanceof StringAttributeKey) {
                relationComboBox.addItem(containsConstraint);
            }
            if (!(attribute instanceof DateTimeAttributeKey)) {
                relationComboBox.addItem(NOT_EQUALS_CONSTRAINT);
            }
            if (!(attribute instanceof StringAttributeKey)) {
                relationComboBox.addItem(LESS_CONSTRAINT);
                relationComboBox.addItem(GREATER_CONSTRAINT);
                relationComboBox.addItem(LESS_EQUALS_CONSTRAINT);
                relationComboBox.addItem(GREATER_EQUALS_CONSTRAINT);
            }
        }
    }

    /**
     * Sets up the parts both layouts share: help, glass pane, texts, sizes and every listener. It
     * runs once, guarded by firstInit, so switching layouts never registers a listener twice.
     */
    private void jbinit3() {
        PamHelp.enableHelp(helpButton, this.getRootPane(), "suchen_von_materialdaten_htm", "search_of_material_data_htm");
        this.setGlassPane(glasspane);
        this.getContentPane().add(panel);
        border1 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        panel.setLayout(borderLayout1);
        jPanel1.setLayout(gridBagLayout1);
        catchwordLabel.setText(Translation.getDefault().getText("Catchword"));
        catchwordTextField.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {

            }

            @Override
            public void keyReleased(KeyEvent e) {
                // The search runs on key release rather than press. The flag set afterwards blocks
                // further searches from Enter until a different key has been released.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (searchAllowed) {
                        // Shows a wait cursor on the field while the search runs synchronously.
                        // searchButton_actionPerformed also sets and restores the dialog's own
                        // cursor.
                        catchwordTextField.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        searchButton_actionPerformed();
                        catchwordTextField.setCursor(Cursor.getDefaultCursor());
                    }
                    searchAllowed = false;
                } else {
                    searchAllowed = true;
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {

            }
        });
        kindLabel.setText(Translation.getDefault().getText("SearchArea"));
        addButton.setText(Translation.getDefault().getText("OptionAdd"));
        addButton.addActionListener(this::addButton_actionPerformed);
        removeButton.setEnabled(false);
        removeButton.setText(Translation.getDefault().getText("RemoveButton"));
        removeButton.addActionListener(this::removeButton_actionPerformed);
        searchButton.setText(Translation.getDefault().getText("SearchMenuItem"));
        searchButton.addActionListener(event -> searchButton_actionPerformed());
        kindOfSearchButton.addActionListener(this::kindOfSearchButton_actionPerformed);
        cancelButton.setText(Translation.getDefault().getText("CloseButton"));
        cancelButton.addActionListener(this::cancelButton_actionPerformed);
        helpButton.setPreferredSize(cancelButton.getPreferredSize());
        panel.setBorder(border1);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText(Translation.getDefault().getText("SearchCriteria"));
        valueTextField.setColumns(10);
        valueTextField.setHorizontalAlignment(SwingConstants.CENTER);
        kindComboBox.addActionListener(this::kindComboBox_actionPerformed);
        attributeLabel.setText(Translation.getDefault().getText("OneSearchCriteria"));
        attributeComboBox.addActionListener(this::attributeComboBox_actionPerformed);
        attributeComboBox.setPreferredSize(new Dimension(380, 31));
        valueTextField.setSize(new Dimension(120, 31));
        choiceComboBox.setPreferredSize(new Dimension(120, 31));
        materialTypeComboBox.setPreferredSize(new Dimension(120, 31));
        relationComboBox.setPreferredSize(new Dimension(60, 31));
        // Six rows is the longest relation list selRelationItems builds, for number and choice
        // attributes.
        relationComboBox.setMaximumRowCount(6);
        constraintsScrollPane.setPreferredSize(new Dimension(260, 100));
        centerPanel.setLayout(gridBagLayout3);
        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText(Translation.getDefault().getText("SearchResults"));
        resultsScrollPane.setPreferredSize(new Dimension(260, 100));
        setMaterialButton.setEnabled(false);
        setMaterialButton.setText(Translation.getDefault().getText("ChooseButton"));
        setMaterialButton.addActionListener(this::setMaterialButton_actionPerformed);
        editMaterialButton.setEnabled(false);
        editMaterialButton.setText(Translation.getDefault().getText("Edit"));
        editMaterialButton.addActionListener(event -> editMaterialButton_actionPerformed());
        constraintsList.addListSelectionListener(this::constraintsList_valueChanged);
        compareMaterialsButton.setEnabled(false);
        compareMaterialsButton.setText(Translation.getDefault().getText("Compare"));
        compareMaterialsButton.addActionListener(event -> compareMaterialsButton_actionPerformed());
        // data is still null at this point, so export starts disabled. showTable enables or
        // disables it again after each search.
        exportButton.setEnabled(data != null && data.length > 0);
        exportButton.setText(Translation.getDefault().getText("Export"));
        exportButton.addActionListener(event -> exportAsPDF());
        replaceButton.setEnabled(false);
        replaceButton.setText(Translation.getDefault().getText("ReplaceButton"));
        replaceButton.addActionListener(this::replaceButton_actionPerformed);
        RemoveAllButton.setEnabled(true);
        RemoveAllButton.setText(Translation.getDefault().getText("RemoveAllButton"));
        RemoveAllButton.addActionListener(this::removeAllButton_actionPerformed);
        setSize(800, 450);
    }

    /**
     * Layout fuer die Einfache Suche mit Katchword.
     */
    private void initKeywordSearch() throws Exception {
        // Both layout methods add the same component instances. jbInit has emptied every panel
        // just before, so no component ends up in two places.
        panel.add(jPanel1, BorderLayout.NORTH);
        jPanel1.add(catchwordLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));
        jPanel1.add(catchwordTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        // topButtonPanel is still placed, but it stays empty in this layout because only
        // initAttributeSearch adds buttons to it.
        jPanel1.add(topButtonPanel, new GridBagConstraints(0, 4, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(bottomButtonPanel, BorderLayout.SOUTH);
        bottomButtonPanel.add(searchButton, null);
        bottomButtonPanel.add(kindOfSearchButton, null);
        kindOfSearchButton.setText(Translation.getDefault().getText("DetailSearch"));
        bottomButtonPanel.add(setMaterialButton, null);
        bottomButtonPanel.add(editMaterialButton, null);
        bottomButtonPanel.add(compareMaterialsButton, null);
        bottomButtonPanel.add(exportButton, null);
        bottomButtonPanel.add(cancelButton, null);
        bottomButtonPanel.add(helpButton, null);
        panel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
        centerPanel.add(resultsScrollPane, new GridBagConstraints(0, 2, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // A viewport shows a single view, so adding resultTabel replaces the table shown before.
        // This picks up the table most recently built by updateTabel.
        resultsScrollPane.getViewport().add(resultTabel, null);
        // The condition list is attached to its scroll pane even though this layout does not show
        // that pane, so the list keeps its conditions for the detailed layout.
        constraintsScrollPane.getViewport().add(constraintsList, null);
        setSize(750, 450);
        // This layout also makes the dialog visible. That includes the first call from the
        // constructor, where catchwordSearch is still true.
        setVisible(true);
    }

    /**
     * Layout ffuer die detaillierte Suche.
     */
    private void initAttributeSearch() throws Exception {
        // Row 0 holds the kind selector instead of the keyword field. Below it come the condition
        // editor, the add, remove, remove-all and replace buttons, the heading and the condition
        // list.
        panel.add(jPanel1, BorderLayout.NORTH);
        jPanel1.add(kindLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));
        jPanel1.add(kindComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanel1.add(topButtonPanel, new GridBagConstraints(0, 2, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        topButtonPanel.add(addButton, null);
        topButtonPanel.add(removeButton, null);
        topButtonPanel.add(RemoveAllButton, null);
        topButtonPanel.add(replaceButton, null);
        jPanel1.add(jLabel1, new GridBagConstraints(0, 3, 0, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        jPanel1.add(constraintPanel, new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        jPanel1.add(constraintsScrollPane, new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        constraintPanel.add(attributeLabel, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        constraintPanel.add(attributeComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        constraintPanel.add(relationComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The text field, choice box and material type box share the same slot. The switchTo
        // methods keep only one of them visible, depending on the selected attribute.
        constraintPanel.add(valueTextField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        constraintPanel.add(choiceComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        constraintPanel.add(materialTypeComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(bottomButtonPanel, BorderLayout.SOUTH);
        bottomButtonPanel.add(searchButton, null);
        bottomButtonPanel.add(kindOfSearchButton, null);
        kindOfSearchButton.setText(Translation.getDefault().getText("CatchwordSearch"));
        bottomButtonPanel.add(setMaterialButton, null);
        bottomButtonPanel.add(editMaterialButton, null);
        bottomButtonPanel.add(compareMaterialsButton, null);
        bottomButtonPanel.add(exportButton, null);
        bottomButtonPanel.add(cancelButton, null);
        bottomButtonPanel.add(helpButton, null);
        panel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
        centerPanel.add(resultsScrollPane, new GridBagConstraints(0, 2, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        resultsScrollPane.getViewport().add(resultTabel, null);
        constraintsScrollPane.getViewport().add(constraintsList, null);
        setSize(750, 450);
    }

    /**
     * bestimmt  ob katchwordSearch oder die attributeSearch verwendet wird.
     */
    private void jbInit() {
        // Empties every container first, because both layout methods add the same component
        // instances again.
        panel.removeAll();
        jPanel1.removeAll();
        centerPanel.removeAll();
        topButtonPanel.removeAll();
        bottomButtonPanel.removeAll();
        if (firstInit) {
            sortBy = MATERIALS;
            /** Tabelle wird erstellt:Erstellt ein DefaultTableModel. */
            dtm = new DefaultTableModel(0, 4);
            // Nine headers: four text columns, then the five property groups. The headers of the
            // property groups are replaced by icons below.
            String[] columnTitles = new String[]{Translation.getDefault().getText(
                    "Material"), Translation.getDefault().getText("Date"), "<html>" + Translation.getDefault().getText(
                    "MFR") + "<br>[g/10min]</br></html>", "<html>" + Translation.getDefault().getText(
                    "MVR") + "<br>[cm\u00b3/10min]</br></html>", Translation.getDefault().getText(
                    "Rheology"), Translation.getDefault().getText("Density"), Translation.getDefault().getText(
                    "HeatConductivityTT"), Translation.getDefault().getText("ThermalCapacityTT"), Translation.getDefault().getText(
                    "Enthalpy")};
            dtm.setColumnIdentifiers(columnTitles);
            resultTabel = new JTable(dtm) {
                private static final long serialVersionUID = 2759660826170633976L;

                // keine Editierfaehigen Zellen
                @Override
                public boolean isCellEditable(int x, int y) {
                    return false;
                }
            };
            // Header clicks on the first four columns change the sort order; see
            // HeaderMouseListener.
            resultTabel.getTableHeader().addMouseListener(new HeaderMouseListener());
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
                private static final long serialVersionUID = -8143302805090692091L;

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    JLabel label = new JLabel();
                    label.setToolTipText(String.valueOf(row + column));
                    label.setText(String.valueOf(row + column));
                    return label;
                }
            };
            resultTabel.getColumn("Material").setCellRenderer(renderer);
            // Setzen von Icons fuer die Header
            SetIcon(resultTabel, 4, PamIcons.WATER, "", Translation.getDefault().getText(
                    "Rheology"));
            // Columns 4 to 8 get icon headers with an empty text, so their names appear only as
            // header tooltips.
            SetIcon(resultTabel, 5, PamIcons.FOLDER_COMPRESSED, "", Translation.getDefault().getText(
                    "Density"));
            SetIcon(resultTabel, 6, PamIcons._13B, "", Translation.getDefault().getText(
                    "HeatConductivityTT"));
            SetIcon(resultTabel, 7, PamIcons.FIRE, "", Translation.getDefault().getText(
                    "ThermalCapacityTT"));
            SetIcon(resultTabel, 8, PamIcons.LITENING, "", Translation.getDefault().getText(
                    "Enthalpy"));
            // Setzt MouseListener
            resultTabel.addMouseListener(new MyMouseListener());
            // Registers the component listeners. This block runs only while firstInit is true, so
            // later layout switches skip it.
            jbinit3();
            firstInit = false;
        }
        try {
            if (catchwordSearch) {
                initKeywordSearch();
            } else {
                initAttributeSearch();
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Formats the current conditions with the same HTML format the condition list uses. It passes
     * them, the table data and the last summary string to a modal export dialog. The button is
     * enabled only when data has rows.
     */
    private void exportAsPDF() {
        var formattedConstraints = this.constrainedAttributes
                .stream()
                .map(ca -> formatConstrainedAttributeHtml(Translation.getDefault(), ca))
                .collect(Collectors.toList());
        // The export dialog receives the data array itself; it is not copied here.
        ExportMaterialSearchDialog dialog = new ExportMaterialSearchDialog(
          pamFrame, this, Translation.getDefault().getText("ExportMaterialSearchDialogTitel"), true, data,
          formattedConstraints, statusBarString);
        dialog.setVisible(true);
    }

    /**
     * Installs an iconRenderer on the header column and stores a txtIcon as its header value. The
     * renderer later unpacks the txtIcon into icon and text.
     */
    private void SetIcon(JTable table, int col_index, ImageIcon icon, String name, String toolTip) {
        iconRenderer render = new iconRenderer();
        render.setToolTipText(toolTip);
        table.getTableHeader().getColumnModel().getColumn(col_index).setHeaderRenderer(render);
        table.getColumnModel().getColumn(col_index).setHeaderValue(new txtIcon(name, icon));
        table.getColumnModel().getColumn(col_index);
    }

    /**
     * Header renderer that shows a txtIcon's icon and text, centred, with the table header border.
     * A value of any other type leaves the label's previous icon and text in place.
     */
    private class iconRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (obj instanceof txtIcon i) {
                setIcon(i.imageIcon);
                setText(i.txt);
            }
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(CENTER);
            return this;
        }
    }

    /**
     * Text and icon pair used as a header value; iconRenderer reads both fields.
     */
    private static class txtIcon {
        private final String txt;
        private final ImageIcon imageIcon;

        private txtIcon(String text, ImageIcon icon) {
            txt = text;
            imageIcon = icon;
        }
    }

    /**
     * Erzeugt eine Bedingung, die alle Zeitpunkte des gegebenen Tages innerhalb passieren laesst.
     */
    private static RangeConstraint<LocalDateTime> getDateConstraint(LocalDateTime start) {
        // Example: a value at midnight gives the half-open range from that midnight up to the next
        // one, so every time on that day matches.
        LocalDateTime end = start.plusDays(1);
        return RangeConstraint.ofHalfOpen(start, end);
    }

    /**
     * Fuegt eine Materialeigenschaft in die Liste der waehlbaren Eigenschaften ein.
     */
    private void addAttribute(ConstraintTarget<?> target) {
        // Attribute targets are labelled with the translated HTML label of their attribute. Any
        // other target is labelled with the translated text for material type. The label is
        // wrapped as HTML before it goes into the combo box.
        var translation = Translation.getDefault();
        String labelHtml = target instanceof AttributeConstraintTarget<?> attrTarget
              ? translation.getLabelHtml(attrTarget.attribute())
              : translation.getText("MaterialType");
        NamedObject<ConstraintTarget<?>> namedAttribute = new NamedObject<>(translation.wrapHtml(labelHtml), target);
        attributeComboBox.addItem(namedAttribute);
    }

    private void addAttribute(MaterialAttributeKey attribute) {
        // Wraps the key in the target class for its key type: double, choice, string or date-time.
        // The target class then decides which value input and which relations the attribute gets.
        var attrTarget = switch (attribute) {
            case DoubleAttributeKey<?> attr -> new DoubleConstraintTarget(attr);
            case ChoiceAttributeKey<?> attr -> new ChoiceConstraintTarget<>(attr);
            case StringAttributeKey attr -> new StringConstraintTarget(attr);
            case DateTimeAttributeKey attr -> new DateTimeConstraintTarget(attr);
        };
        addAttribute(attrTarget);
    }

    /**
     * Setzt die Attributliste entsprechend der aktuell gewaehlten Materialart.
     */
    private void kindComboBox_actionPerformed(ActionEvent e) {
        // Index 0 is Polymer, so the first entry gives Kind.forValue(1). removeAllItems fires the
        // attribute listener while nothing is selected, and attributeComboBox_actionPerformed
        // skips that case.
        kind = Kind.forValue(this.kindComboBox.getSelectedIndex() + 1);
        attributeComboBox.removeAllItems();
        // Only PLASTIC and FILLER get the material type entry, which then becomes the first item.
        if (kind == Kind.PLASTIC || kind == Kind.FILLER) {
            addAttribute(new TypeConstraintTarget());
        }
        // The seven fixed attributes always come in this order, before the dynamic attributes
        // applicable to the kind.
        addAttribute(Attrs.PRODUCER);
        addAttribute(Attrs.DATE_CREATED);
        addAttribute(Attrs.CHARGE_NUMBER);
        addAttribute(Attrs.EDITOR);
        addAttribute(Attrs.COMMENT);
        addAttribute(Attrs.MFR);
        addAttribute(Attrs.MVR);
        materialAttributes.applicableDynamicAttributes(kind)
                .forEach(attr -> addAttribute(attr.key()));
        // Selecting index 0 again runs attributeComboBox_actionPerformed, so the relation box and
        // value input match the first entry.
        attributeComboBox.setSelectedIndex(0);
    }

    /**
     * Fuegt die Bedingung in die Liste der aktuellen Suchbedingungen ein.
     */
    private <T> void addConstraint(ConstrainedAttribute<T> constrainedAttribute) {
        // Changes the condition list of the given entry in place. If the value cannot be parsed,
        // an error message is shown and nothing is added.
        ConstraintTarget<T> target = constrainedAttribute.target();
        List<AttributeConstraint<T>> constraints = constrainedAttribute.constraints();
        ConstraintType constraintType = getSelectedConstraintType();
        // Contains takes the raw text without parsing, so an empty field adds a condition with an
        // empty substring.
        if (constraintType == ConstraintType.CONTAINS) {
            constraints.add(new ContainsConstraint<>(valueTextField.getText()));
        } else {
            Optional<T> enteredValueOpt = getEnteredValueOrShowError(target);
            if (enteredValueOpt.isEmpty()) {
                return;
            }
            T enteredValue = enteredValueOpt.get();
            boolean isTimestamp = target instanceof DateTimeConstraintTarget;
            // Example of merging: "MFR > 2" adds a range with lower bound 2, exclusive. Adding
            // "MFR ≤ 5" finds that range, keeps its lower bound, sets the upper bound to 5,
            // inclusive, removes the old range and adds the merged one, shown as 2 < MFR ≤ 5. A
            // second greater-than then replaces the lower bound. Date targets are filtered out
            // here, so each date comparison adds its own one-sided range.
            if (constraintType != ConstraintType.EQUALS && constraintType != ConstraintType.NOT_EQUALS) {
                // Merge range constraints
                Optional<RangeConstraint<T>> existingRange = constraints.stream()
                        .filter(c -> c instanceof RangeConstraint && !isTimestamp)
                        .map(c -> (RangeConstraint<T>) c)
                        .findAny();
                // LESS and LESS_EQUALS set the upper bound, and GREATER and GREATER_EQUALS set the
                // lower one. The _EQUALS variants make the bound inclusive.
                boolean isUpper = constraintType == ConstraintType.LESS || constraintType == ConstraintType.LESS_EQUALS;
                boolean isInclusive = constraintType == ConstraintType.LESS_EQUALS
                        || constraintType == ConstraintType.GREATER_EQUALS;
                Optional<Bound<T>> upperBound = isUpper
                        ? Optional.of(new Bound<>(enteredValue, isInclusive))
                        : existingRange.flatMap(RangeConstraint::upperBound);
                Optional<Bound<T>> lowerBound = !isUpper
                        ? Optional.of(new Bound<>(enteredValue, isInclusive))
                        : existingRange.flatMap(RangeConstraint::lowerBound);
                // The old range is removed before the merged one is added. Through this path, an
                // entry therefore ends with at most one range for a non-date attribute.
                existingRange.ifPresent(constraints::remove);
                constraints.add(new RangeConstraint<>(lowerBound, upperBound));
            } else {
                // Equality on a date becomes a whole-day range, because the typed date parses to
                // midnight. This way any time on that day matches. selRelationItems never offers
                // not-equal for dates, so this branch handles equals.
                if (isTimestamp) {
                    RangeConstraint<LocalDateTime> dayRange = getDateConstraint((LocalDateTime) enteredValue);
                    constraints.add((AttributeConstraint<T>) (AttributeConstraint<?>) dayRange);
                    return;
                }
                // Equality and inequality conditions are appended, not merged. Several of them on
                // one attribute appear in the list joined by " || ".
                Relation relation = constraintType == ConstraintType.EQUALS ? Relation.EQUALS : Relation.NOT_EQUALS;
                EqualityConstraint<T> eqConstraint = new EqualityConstraint<>(relation, enteredValue);
                constraints.add(eqConstraint);
            }
        }
    }

    /**
     * Ermittelt den eingebenen Wert oder zeigt eine Fehlermeldung an.
     */
    private <T> Optional<T> getEnteredValueOrShowError(ConstraintTarget<T> target) {
        // The target must be the one currently selected, because the value is read from whichever
        // input the switchTo methods made visible for it.
        assert target == getSelectedAttribute().value;
        return switch (target) {
            // Formatting.parseDouble does the parsing. A NumberFormatException shows a warning and
            // yields empty, so addConstraint adds nothing.
            case DoubleConstraintTarget doubleTarget -> {
                try {
                    Double result = Formatting.parseDouble(valueTextField.getText());
                    yield (Optional<T>) Optional.of(result);
                } catch (NumberFormatException e) {
                    Utils.showWarningMessage(frame, Translation.getDefault().getText("NumberFormatNotCorrect"));
                    yield Optional.empty();
                }
            }
            // Choice and material type values come straight from their combo boxes, and strings
            // are taken exactly as typed.
            case ChoiceConstraintTarget<?> attrTarget -> (Optional<T>) Optional.of(getSelectedChoice(attrTarget.attribute()));
            case StringConstraintTarget stringTarget -> (Optional<T>) Optional.of(valueTextField.getText());
            case DateTimeConstraintTarget dateTimeTarget -> {
                try {
                    // The text is parsed with TIMESTAMP_FORMAT and moved to midnight of that day.
                    // A parse failure shows the mandatory-format error and yields empty.
                    var result = LocalDate.parse(valueTextField.getText(), TIMESTAMP_FORMAT).atStartOfDay();
                    yield (Optional<T>) Optional.of(result);
                } catch (DateTimeParseException e) {
                    Utils.showErrorMessageDialog(frame, Translation.getDefault().getText("MandatoryDateFormat"));
                    yield Optional.empty();
                }
            }
            case TypeConstraintTarget typeTarget -> (Optional<T>) Optional.of(getSelectedMaterialType());
        };
    }

    /**
     * Diese Methode erstellt ein Attribut Constraint und fuegt ihn in die Liste der aktuellen Bedingungen ein.
     */
    private void addButton_actionPerformed(ActionEvent e) {
        // Reuses the entry whose target is the very same object as the selected one; otherwise a
        // new entry is created and appended. Targets are rebuilt on every kind change, so
        // conditions added before a change never join entries created after it.
        ConstraintTarget<?> target = getSelectedAttribute().value;
        ConstrainedAttribute<?> constrainedAttribute = constrainedAttributes
                .stream()
                .filter(ca -> ca.target() == target)
                .findAny()
                .orElseGet(() -> {
                    var newAttr = new ConstrainedAttribute<>(target, new ArrayList<>());
                    constrainedAttributes.add(newAttr);
                    return newAttr;
                });
        addConstraint(constrainedAttribute);
        // Setting the data again makes the list show the changed vector, including an entry whose
        // conditions were only changed in place.
        constraintsList.setListData(constrainedAttributes);
    }

    /**
     * Diese Methode entfernt eine Bedingung aus der Liste der aktuellen Bedingungen.
     */
    private void removeButton_actionPerformed(ActionEvent e) {
        // Removes the whole entry, so every condition on that attribute goes at once. Without a
        // selection the index is -1 and nothing happens.
        int index = constraintsList.getSelectedIndex();
        if (index > -1) {
            constrainedAttributes.removeElementAt(index);
            constraintsList.setListData(constrainedAttributes);
        }
    }

    /**
     * Die Methode entfernt alle Bedingungen aus der Liste der aktuellen Bedingungen.
     */
    private void removeAllButton_actionPerformed(ActionEvent e) {
        constrainedAttributes.removeAllElements();
        constraintsList.setListData(constrainedAttributes);
    }

    /**
     * Renders each list entry as its formatted condition text. Calling super first keeps the
     * selection colours and the border.
     */
    private static class ConstrainedAttributeRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = -3468415435710675644L;
        private final Translation translation;

        public ConstrainedAttributeRenderer(Translation translation) {
            this.translation = translation;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            ConstrainedAttribute<?> constrainedAttr = (ConstrainedAttribute<?>) value;
            setText(translation.wrapHtml(formatConstrainedAttributeHtml(translation, constrainedAttr)));
            return this;
        }
    }

    /**
     * Gibt in der Liste der Bedingungen die einzelnen Bedingungen aus.
     */
    private static <T> String formatConstrainedAttributeHtml(Translation translation, ConstrainedAttribute<T> constrainedAttr) {
        // Builds one line for an attribute entry, writing its conditions in list order with " || "
        // between them. Example: two equality conditions on a string attribute read name = "A" ||
        // name = "B", with the translated label in place of name.
        StringBuilder s = new StringBuilder();
        ConstraintTarget<T> target = constrainedAttr.target();
        for (int i = 0; i < constrainedAttr.constraints().size(); i++) {
            AttributeConstraint<T> constraint = constrainedAttr.constraints().get(i);
            String attrName = target instanceof AttributeConstraintTarget<?> attrTarget
                    ? translation.getLabelHtml(attrTarget.attribute())
                    : translation.getText("MaterialType");
            if (i > 0) {
                s.append(" || ");
            }
            switch (constraint) {
                case EqualityConstraint<T> equalityConstraint -> {
                    s.append(attrName);
                    s.append(equalityConstraint.relation() == Relation.EQUALS ? " = " : " \u2260 ");
                    s.append(stringify(equalityConstraint.constant(), target));
                }
                case RangeConstraint<T> rangeConstraint -> {
                    // A range with no bounds adds no text of its own.
                    if (rangeConstraint.isUnconstrained()) {
                        break;
                    }
                    // For a date attribute, a range with both bounds arises from an equality on a
                    // date, since date comparisons add one-sided ranges. It is therefore shown as
                    // "= day", using its lower bound.
                    if (target instanceof DateTimeConstraintTarget
                            && rangeConstraint.lowerBound().isPresent()
                            && rangeConstraint.upperBound().isPresent()) {
                        s.append(attrName);
                        s.append(" = ");
                        s.append(stringify(rangeConstraint.lowerBound().get().value(), target));
                        break;
                    }
                    // Shown as "lower op attribute op upper", with "<" escaped because the text is
                    // HTML. Example: bounds 2 exclusive and 5 inclusive read "2 &lt; MFR ≤ 5".
                    rangeConstraint.lowerBound().ifPresent(lowerBound -> {
                        s.append(stringify(lowerBound.value(), target));
                        s.append(lowerBound.isInclusive() ? " \u2264 " : " &lt; ");
                    });
                    s.append(attrName);
                    rangeConstraint.upperBound().ifPresent(upperBound -> {
                        s.append(upperBound.isInclusive() ? " \u2264 " : " &lt; ");
                        s.append(stringify(upperBound.value(), target));
                    });
                }
                case ContainsConstraint<T> containsConstraint -> {
                    s.append(attrName);
                    s.append(' ');
                    s.append(translation.getText("Cont"));
                    s.append(' ');
                    s.append(stringify(containsConstraint.substring(), target));
                }
            }
        }
        return s.toString();
    }

    /**
     * The target decides the format. Strings go in double quotes, and dates use the day.month.year
     * form of TIMESTAMP_FORMAT. Choices show their translated label, and numbers and material
     * types go through String.valueOf.
     */
    private static <T> String stringify(Object value, ConstraintTarget<T> target) {
        return switch (target) {
            case DoubleConstraintTarget doubleTarget -> String.valueOf(value);
            case ChoiceConstraintTarget<?> attrTarget -> stringifyChoice(value, attrTarget);
            case StringConstraintTarget stringTarget -> "\"" + value + "\"";
            case DateTimeConstraintTarget dateTimeTarget -> ((LocalDateTime) value).format(TIMESTAMP_FORMAT);
            case TypeConstraintTarget typeTarget -> String.valueOf(value);
        };
    }

    /**
     * Casts the stored value to the key's enum type so the translated label for that constant can
     * be looked up.
     */
    private static <E extends Enum<E>> String stringifyChoice(Object value, ChoiceConstraintTarget<E> attrTarget) {
        var key = attrTarget.attribute();
        E val = key.castValue(value);
        return Translation.getDefault().getChoiceLabel(key, val);
    }

    /**
     * Diese Methode ersetzt fuer das ausgewahlte Attribut die bestehende Bedingung durch eine neue Bedingung.
     */
    private void replaceButton_actionPerformed(ActionEvent e) {
        // The button is enabled only while the list has a selection, so getSelectedValue returns
        // an entry here. Targets are compared with equals, whereas addButton compares by identity.
        ConstraintTarget<?> selectedAttribute = getSelectedAttribute().value;
        boolean currentAttributeIsSelected = constraintsList.getSelectedValue()
                .target()
                .equals(selectedAttribute);
        Optional<ConstrainedAttribute<?>> existingConstraintForSelected = constrainedAttributes
                .stream()
                .filter(ca -> ca.target().equals(selectedAttribute))
                .findAny();
        int index = constraintsList.getSelectedIndex();
        // If the selected entry belongs to another attribute and the chosen attribute already has
        // an entry, the selected entry is removed and the new condition goes into the existing
        // entry. Otherwise the selected entry is replaced in place by a new entry holding only the
        // new condition. Example: select "MFR = 2", keep MFR chosen, enter "= 3" and replace; the
        // list then shows MFR = 3 alone.
        if (!currentAttributeIsSelected && !existingConstraintForSelected.isEmpty()) {
            constrainedAttributes.removeElementAt(index);
            addConstraint(existingConstraintForSelected.get());
        } else {
            ConstrainedAttribute<?> newAttribute = new ConstrainedAttribute<>(selectedAttribute, new ArrayList<>());
            addConstraint(newAttribute);
            constrainedAttributes.setElementAt(newAttribute, index);
        }
        constraintsList.setListData(constrainedAttributes);
    }

    /** Zeigt die Auswahl der Materialtypen als Eingabe an. */
    private void switchToMaterialTypes() {
        // Material types use equals only, so the relation box is forced to its first entry and
        // disabled. The types are loaded for the current kind on every call, so a kind change is
        // reflected.
        valueTextField.setVisible(false);
        choiceComboBox.setVisible(false);
        materialTypeComboBox.setVisible(true);
        relationComboBox.setSelectedIndex(0);
        relationComboBox.setEnabled(false);
        materialTypeComboBox.removeAllItems();
        DataAccess.getMaterialTypesForKind(kind)
                .stream()
                .map(t -> new NamedObject<>(t.name, t))
                .forEach(materialTypeComboBox::addItem);
    }

    /**
     * Used for number, string and date targets. All three are typed into the text field and parsed
     * in getEnteredValueOrShowError.
     */
    private void switchToStringInput() {
        valueTextField.setVisible(true);
        choiceComboBox.setVisible(false);
        materialTypeComboBox.setVisible(false);
        relationComboBox.setEnabled(true);
    }

    /**
     * switchToChoiceComboBox clears the box first. The method then adds the labelled values that
     * the attribute definition returns for the current kind.
     */
    private <E extends Enum<E>> void switchToChoices(ChoiceAttributeKey<E> key) {
        switchToChoiceComboBox();
        ChoiceMaterialAttribute<E> attribute = materialAttributes.get(key);
        Vector<NamedObject<E>> v = attribute.labeledVector(kind, Translation.getDefault());
        for (int i = 0; i < v.size(); i++) {
            choiceComboBox.addItem(v.elementAt(i));
        }
    }

    /**
     * selRelationItems may have listed more relations for a choice attribute, but the box is reset
     * to its first entry, equals, and disabled.
     */
    private void switchToChoiceComboBox() {
        valueTextField.setVisible(false);
        choiceComboBox.setVisible(true);
        materialTypeComboBox.setVisible(false);
        relationComboBox.setSelectedIndex(0);
        relationComboBox.setEnabled(false);
        choiceComboBox.removeAllItems();
    }

    /**
     * Returns null while the box is empty, for example during removeAllItems;
     * attributeComboBox_actionPerformed checks for that.
     */
    private NamedObject<ConstraintTarget<?>> getSelectedAttribute() {
        return (NamedObject<ConstraintTarget<?>>) attributeComboBox.getSelectedItem();
    }

    private MaterialType getSelectedMaterialType() {
        return ((NamedObject<MaterialType>) materialTypeComboBox.getSelectedItem()).value;
    }

    /**
     * Reads the selected entry of the choice box and casts its value to the enum type of the key.
     */
    private <E extends Enum<E>> E getSelectedChoice(ChoiceAttributeKey<E> choiceAttributeKey) {
        NamedObject<?> namedObject = (NamedObject<?>) choiceComboBox.getSelectedItem();
        return choiceAttributeKey.castValue(namedObject.value);
    }

    /**
     * Reads the relation currently selected in relationComboBox.
     */
    private ConstraintType getSelectedConstraintType() {
        return ((NamedObject<ConstraintType>) relationComboBox.getSelectedItem()).value;
    }

    /**
     * Legt fest, welche Bedingungsarten (wie z.B. =, < , enthaelt usw.) abhaengig des ausgewaehlten Attributes zur Auswahl stehen.
     */
    private void attributeComboBox_actionPerformed(ActionEvent e) {
        NamedObject<ConstraintTarget<?>> info = getSelectedAttribute();
        // Skips the events fired while the box is being cleared and has no selection.
        if (info != null) {
            selRelationItems(info.value);
            ConstraintTarget value = info.value;
            // Picks the input for the target type: the text field for numbers, strings and dates,
            // the choice box for choice attributes, and the type box for the material type target.
            // selRelationItems runs first, so switch methods that reset the relation index find
            // equals at index 0.
            switch (value) {
                case DoubleConstraintTarget doubleTarget -> switchToStringInput();
                case ChoiceConstraintTarget<?> attrTarget -> switchToChoices(attrTarget.attribute());
                case StringConstraintTarget stringTarget -> switchToStringInput();
                case DateTimeConstraintTarget dateTimeTarget -> switchToStringInput();
                case TypeConstraintTarget typeTarget -> switchToMaterialTypes();
            }
        }
    }

    /**
     * Sucht die Materialeintraege mit den eingestellten Werten.
     */
    private void searchButton_actionPerformed() {
        // Reset first, so an SQLException leaves zero hits instead of the previous results.
        materials = new Material[0];
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        String statusString = "";
        Query query;
        // In keyword mode the status text holds the keyword in quotes. In attribute mode it holds
        // the kind and every condition in its list form, or "-)" when there are none.
        if (catchwordSearch) {
            String catchword = catchwordTextField.getText();
            query = new KeywordQuery(catchword);
            statusString = Translation.getDefault().getText("Catchword") + ": \"" + catchword + "\"";
        } else {
            query = new AttributeQuery(kind, constrainedAttributes);
            statusString = Translation.getDefault().getText("SearchArea") + ": "
                    + kindComboBox.getSelectedItem().toString() + ", "
                    + Translation.getDefault().getText("SearchCriteria") + ": (";
            if (!constrainedAttributes.isEmpty()) {
                for (int i = 0; i < constrainedAttributes.size(); i++) {
                    statusString += " " + formatConstrainedAttributeHtml(
                      Translation.getDefault(), constrainedAttributes.get(i))
                        + (i == constrainedAttributes.size() - 1 ? ")," : ",");
                }
            } else {
                statusString += "-),";
            }
        }
        // Zero hits show an information message and a failing query shows an error message. In
        // both cases the code continues, so the status bar and the now empty table are still
        // refreshed.
        try {
            materials = DataAccess.getGlobalConnection().search(query);
            if (materials.length == 0) {
                JOptionPane.showMessageDialog(this, Translation.getDefault().getText("NoMatFound"), "PAM",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (SQLException exc) {
            JOptionPane.showMessageDialog(this, Translation.getDefault().getText("FalseCriterion"), "PAM",
                    JOptionPane.ERROR_MESSAGE);
        }
        // Detail arrays are allocated only for a non-empty result. With zero hits the previous
        // arrays remain, but updateTabel builds no rows, so nothing reads them.
        if (materials.length > 0) {
            sortMaterials();
            // The widths match the cells updateTabel writes: 7 rheology values, 7 density values,
            // 3 heat conductivity values, 2 heat capacity values and 3 enthalpy values.
            rheologieData = new double[materials.length][7];
            densityData = new double[materials.length][7];
            heatConductivityData = new double[materials.length][3];
            specificThermalCapacityData = new double[materials.length][2];
            enthalpyData = new double[materials.length][3];
        }
        // Example: 5 hits in a database with 10, 3, 0 and 2 entries of the four kinds read as 5
        // hits, 15 entries, then the four counts, each followed by its translated kind name.
        statusBarString = " " + materials.length + " " + Translation.getDefault().getText("hits")
                + " " + (DataAccess.getNumberOfPloymer() + DataAccess.getNumberOfFiller()
                + DataAccess.getNumberOfPolymerPolymer() + DataAccess.getNumberOfPolymerFiller()) + " "
                + Translation.getDefault().getText("Entrys") + " ("
                + Translation.getDefault().getText("total") + " " + DataAccess.getNumberOfPloymer()
                + " " + Translation.getDefault().getText("Polymer") + ", " + DataAccess.getNumberOfFiller()
                + " " + Translation.getDefault().getText("Filler") + ", " + DataAccess.getNumberOfPolymerPolymer()
                + " " + Translation.getDefault().getText("Polymer-Polymer") + ", " + DataAccess.getNumberOfPolymerFiller()
                + " " + Translation.getDefault().getText("Polymer-Filler") + ")";
        statusString += statusBarString;
        statusString = Translation.getDefault().wrapHtml(statusString);
        statusBar.setToolTipText(statusString);
        statusBar.setMessage(statusString);
        // updateTabel reads materials in its current order, so the sort must come first.
        updateTabel();
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Sorts only the materials array, before updateTabel builds data from it. Names are compared
     * case-sensitively. For MFR and MVR a missing value is NaN, which Double.compareTo places
     * above every number. The DOWN modes reverse the same comparators.
     */
    private void sortMaterials() {
        Comparator<Material> comparator;
        if (sortBy == MATERIALS) {
            comparator = Comparator.comparing(Material::getName);
        } else if (sortBy == DATE) {
            comparator = Comparator.comparing(m -> m.getDateTime(Attrs.DATE_CREATED));
        } else if (sortBy == MFR) {
            comparator = Comparator.comparing(m -> m.getDoubleOrElseNaN(Attrs.MFR));
        } else if (sortBy == MVR) {
            comparator = Comparator.comparing(m -> m.getDoubleOrElseNaN(Attrs.MVR));
        } else if (sortBy == MATERIALSDOWN) {
            comparator = Collections.reverseOrder(Comparator.comparing(Material::getName));
        } else if (sortBy == DATEDOWN) {
            comparator = Collections.reverseOrder(Comparator.comparing(m -> m.getDateTime(Attrs.DATE_CREATED)));
        } else if (sortBy == MFRDOWN) {
            comparator = Collections.reverseOrder(Comparator.comparing(m -> m.getDoubleOrElseNaN(Attrs.MFR)));
        } else if (sortBy == MVRDOWN) {
            comparator = Collections.reverseOrder(Comparator.comparing(m -> m.getDoubleOrElseNaN(Attrs.MVR)));
        } else {
            throw new IllegalStateException("Invalid sorting mode!");
        }
        // Arrays.sort with a comparator is stable, so materials that compare equal keep the order
        // in which the query returned them.
        Arrays.sort(materials, comparator);
    }

    /**
     * Diese Methode sortiert die Materialeintraege.
     */
    private void sortMaterialsAndTable() {
        // Used after a header click, when data and the detail arrays already exist. Unlike
        // sortMaterials it must move them along with materials. The caller then repaints without
        // rebuilding the table.
        if (materials.length > 0) {
            if (sortBy == MATERIALS) {
                // Whenever a neighbouring pair is swapped, i is set to -1 and the loop increment
                // restarts the scan at 0. The loop therefore ends only after a full pass with no
                // swap. Swapping data, materials and the detail rows together keeps each row
                // describing the same material, which the cell renderer and tooltips rely on.
                for (int i = 0; i + 1 < materials.length; i++) {
                    String name1 = materials[i].getName();
                    String name2 = materials[i + 1].getName();
                    if (name1.compareToIgnoreCase(name2) > 0) {
                        Material temp = materials[i];
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
            // Same restart-on-swap scan as the name block, comparing the creation dates of
            // neighbouring materials.
            if (sortBy == DATE) {
                for (int i = 0; i + 1 < materials.length; i++) {
                    LocalDateTime time1 = materials[i].getDateTime(Attrs.DATE_CREATED);
                    LocalDateTime time2 = materials[i + 1].getDateTime(Attrs.DATE_CREATED);
                    if (time1.compareTo(time2) < 0) {
                        Material temp = materials[i];
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
            if (sortBy == MFR) {
                for (int i = 0; i + 1 < materials.length; i++) {
                    // Any comparison involving NaN is false, so a material without an MFR value
                    // never causes a swap with its neighbour here.
                    if (materials[i].getDoubleOrElseNaN(Attrs.MFR) < materials[i + 1].getDoubleOrElseNaN(Attrs.MFR)) {
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        Material temp = materials[i];
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
            if (sortBy == MVR) {
                for (int i = 0; i + 1 < materials.length; i++) {
                    if (materials[i].getDoubleOrElseNaN(Attrs.MVR) < materials[i + 1].getDoubleOrElseNaN(Attrs.MVR)) {
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        Material temp = materials[i];
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
            // Same scan as the name block, with the case-insensitive comparison reversed.
            if (sortBy == MATERIALSDOWN) {
                for (int i = 0; i + 1 < materials.length; i++) {
                    String name1 = materials[i].getName();
                    String name2 = materials[i + 1].getName();
                    if (name1.compareToIgnoreCase(name2) < 0) {
                        Material temp = materials[i];
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
            // Same scan as the date block, with the comparison reversed.
            if (sortBy == DATEDOWN) {
                for (int i = 0; i + 1 < materials.length; i++) {
                    LocalDateTime time1 = materials[i].getDateTime(Attrs.DATE_CREATED);
                    LocalDateTime time2 = materials[i + 1].getDateTime(Attrs.DATE_CREATED);
                    if (time1.compareTo(time2) > 0) {
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        Material temp = materials[i];
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
            if (sortBy == MFRDOWN) {
                for (int i = 0; i + 1 < materials.length; i++) {
                    if (materials[i].getDoubleOrElseNaN(Attrs.MFR) > materials[i + 1].getDoubleOrElseNaN(Attrs.MFR)) {
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        Material temp = materials[i];
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
            if (sortBy == MVRDOWN) {
                for (int i = 0; i + 1 < materials.length; i++) {
                    if (materials[i].getDoubleOrElseNaN(Attrs.MVR) > materials[i + 1].getDoubleOrElseNaN(Attrs.MVR)) {
                        String tempData[] = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = tempData;
                        Material temp = materials[i];
                        materials[i] = materials[i + 1];
                        materials[i + 1] = temp;
                        swapDetailRows(i);
                        i = -1;
                    }
                }
                return;
            }
        }
    }

    /**
     * Swaps the detail rows i and i + 1 that the tooltips of columns 4 to 8 read, along with
     * data and materials.
     */
    private void swapDetailRows(int i) {
        // Swaps the row references, so each row array keeps its contents and only its position
        // changes. All five arrays were allocated with materials.length rows in the same search,
        // so row i + 1 exists whenever materials has it.
        for (double[][] details : new double[][][] {rheologieData, densityData, heatConductivityData,
                specificThermalCapacityData, enthalpyData}) {
            double[] temp = details[i];
            details[i] = details[i + 1];
            details[i + 1] = temp;
        }
    }

    /**
     * Mit dieser Methode wird die Ergebnistabelle erzeugt.
     */
    private void updateTabel() {
        // Builds a new model and table on every search instead of refilling the old ones. The
        // header listener, icons and renderers are therefore attached again to the new table. The
        // model's cells stay empty, because the renderer reads data instead.
        dtm = new DefaultTableModel(materials.length, 4);
        String[] columnTitles = new String[]{Translation.getDefault().getText(
                "Material"), Translation.getDefault().getText("Date"), "<html>" + Translation.getDefault().getText(
                "MFR") + "<br>[g/10min]</br></html>", "<html>" + Translation.getDefault().getText(
                "MVR") + "<br>[cm\u00b3/10min]</br></html>", Translation.getDefault().getText(
                "Rheology"), Translation.getDefault().getText("Density"), Translation.getDefault().getText(
                "HeatConductivityTT"), Translation.getDefault().getText("ThermalCapacityTT"), Translation.getDefault().getText(
                "Enthalpy")};
        dtm.setColumnIdentifiers(columnTitles);
        resultTabel = new JTable(dtm) {
            private static final long serialVersionUID = 2759660826170633976L;

            @Override
            public boolean isCellEditable(int x, int y) {
                return false;
            }
        };
        resultTabel.getTableHeader().addMouseListener(new HeaderMouseListener());
        // Setzen von Icons fuer die Header
        SetIcon(resultTabel, 4, PamIcons.WATER, "", Translation.getDefault().getText("Rheology"));
        SetIcon(resultTabel, 5, PamIcons.FOLDER_COMPRESSED, "", Translation.getDefault().getText("Density"));
        SetIcon(resultTabel, 6, PamIcons._13B, "", Translation.getDefault().getText(
                "HeatConductivityTT"));
        SetIcon(resultTabel, 7, PamIcons.FIRE, "", Translation.getDefault().getText(
                "ThermalCapacityTT"));
        SetIcon(resultTabel, 8, PamIcons.LITENING, "", Translation.getDefault().getText(
                "Enthalpy"));
        // Nine cells per material, filled column by column. Columns 4 to 8 hold X when the stored
        // values are complete for that group, M when only a measurement of the group's type
        // exists, and ---- otherwise.
        data = new String[materials.length][9];
        for (int i = 0; i < materials.length; i++) {
            // Fuellen der "Materials"-Spalte:
            data[i][0] = materials[i].getName();
            // Fuellen der "Date"-Spalte:
            data[i][1] = materials[i].getDateTime(Attrs.DATE_CREATED).format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
            // Fuellen der "MFR"-Zellen
            if (materials[i].getDoubleOrElseNaN(Attrs.MFR) != 0) {
                // A zero value is shown as ----; any other value is formatted by
                // Formatting.formatDouble.
                data[i][2] = Formatting.formatDouble(materials[i].getDoubleOrElseNaN(Attrs.MFR));
            } else {
                data[i][2] = "----";
            }
            // Fuellen der "MVR"-Zellen
            if (materials[i].getDoubleOrElseNaN(Attrs.MVR) != 0) {
                data[i][3] = Formatting.formatDouble(materials[i].getDoubleOrElseNaN(Attrs.MVR));
            } else {
                data[i][3] = "----";
            }
            // Fuellen der "Rheology"-Spalte: X bei vollstaendigen Daten, M bei vorhandener Messung
            Double bezugstemp = null;
            // These locals stay null when getDoubleNonNull throws for a missing value, and the
            // completeness test below relies on that. The matching detail cell keeps 0 instead,
            // which the tooltip shows as ----.
            Double nullviskositaet = null;
            Double rezuebergschergeschwindigkeit = null;
            Double steigung = null;
            Double k = null;
            Double n = null;
            boolean viskoMessurement = false;
            // Only whether getMeasurementOfType(101) throws matters; its result is discarded, and
            // any exception leaves the flag false. The other groups do the same with types 102,
            // 104, 105 and 106.
            try {
                materials[i].getMeasurementOfType(101);
                viskoMessurement = true;
            } catch (Exception e1) {
            }
            // Filler materials skip all rheology lookups. Their column reads ---- and their
            // rheology row stays zero.
            if (materials[i].kind() != Kind.FILLER) {
                // The viscosity approach is stored as the numeric value of its enum, which the
                // completeness test and the tooltip compare with 23 to 26.
                Double viskositaetsansatz = (double) materials[i].getEnum(Attrs.VISKOSITAETSANSATZ).getValue();
                rheologieData[i][0] = viskositaetsansatz;
                try {
                    bezugstemp = materials[i].getDoubleNonNull(Attrs.BEZUGSTEMP);
                    rheologieData[i][1] = bezugstemp;
                } catch (PAMException | InapplicableAttributeException e1) { }
                try {
                    nullviskositaet = materials[i].getDoubleNonNull(Attrs.NULLVISKOSITAET);
                    rheologieData[i][2] = nullviskositaet;
                } catch (PAMException | InapplicableAttributeException e1) { }
                try {
                    rezuebergschergeschwindigkeit = materials[i].getDoubleNonNull(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
                    rheologieData[i][3] = rezuebergschergeschwindigkeit;
                } catch (PAMException | InapplicableAttributeException e1) { }
                try {
                    steigung = materials[i].getDoubleNonNull(Attrs.STEIGUNG);
                    rheologieData[i][4] = steigung;
                } catch (PAMException | InapplicableAttributeException e1) { }
                try {
                    k = materials[i].getDoubleNonNull(Attrs.K);
                    rheologieData[i][5] = k;
                } catch (PAMException | InapplicableAttributeException e1) { }
                try {
                    n = materials[i].getDoubleNonNull(Attrs.N);
                    rheologieData[i][6] = n;
                } catch (PAMException | InapplicableAttributeException e1) { }
                // X needs either approach 23 with bezugstemp, nullviskositaet,
                // rezuebergschergeschwindigkeit and steigung all present, or approach 26 with K
                // and n present. The tooltip labels 23 as Carreau and 26 as Potentz. Example:
                // approach 26 with K present but n missing gives M if a type 101 measurement
                // exists, and ---- otherwise.
                if (((viskositaetsansatz == 23d) && (bezugstemp != null) && (nullviskositaet != null) &&
                        (rezuebergschergeschwindigkeit != null) && (steigung != null)) ||
                        ((viskositaetsansatz == 26d) && (k != null) && (n != null))) {
                    data[i][4] = "X";
                } else if (viskoMessurement) {
                    data[i][4] = "M";
                } else {
                    data[i][4] = "----";
                }
            } else {
                data[i][4] = "----";
            }
            // Fuellen der "Density"-Spalte
            Double solidsDensity = null;
            Double bulkDensity = null;
            Double referencePressure = null;
            Double density = null;
            Double slopeOfTheDensity = null;
            Double specificVolume = null;
            Double slopeOfTheSpecificVolume = null;
            // The density group is evaluated for every kind, including fillers.
            boolean densityMessurement = false;
            try {
                materials[i].getMeasurementOfType(102);
                densityMessurement = true;
            } catch (Exception e1) { }
            try {
                solidsDensity = materials[i].getDoubleNonNull(Attrs.FESTSTOFFDICHTE);
                densityData[i][0] = solidsDensity;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                bulkDensity = materials[i].getDoubleNonNull(Attrs.SCHUETTDICHTE);
                densityData[i][1] = bulkDensity;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                referencePressure = materials[i].getDoubleNonNull(Attrs.BEZUGSDRUCK);
                densityData[i][2] = referencePressure;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                density = materials[i].getDoubleNonNull(Attrs.DICHTE);
                densityData[i][3] = density;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                slopeOfTheDensity = materials[i].getDoubleNonNull(Attrs.STEIGUNGDICHTE);
                densityData[i][4] = slopeOfTheDensity;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                specificVolume = materials[i].getDoubleNonNull(Attrs.SPEZVOLUMEN);
                densityData[i][5] = specificVolume;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                slopeOfTheSpecificVolume = materials[i].getDoubleNonNull(Attrs.STEIGUNGSPEZVOLUMEN);
                densityData[i][6] = slopeOfTheSpecificVolume;
            } catch (PAMException | InapplicableAttributeException e1) { }
            // X needs FESTSTOFFDICHTE, SCHUETTDICHTE and BEZUGSDRUCK, plus either DICHTE with its
            // slope or SPEZVOLUMEN with its slope. Example: the three base values together with
            // DICHTE and STEIGUNGDICHTE give X even without a specific volume.
            if ((solidsDensity != null && bulkDensity != null && referencePressure != null)
                    && ((density != null && slopeOfTheDensity != null)
                    || (specificVolume != null && slopeOfTheSpecificVolume != null))) {
                data[i][5] = "X";
            } else if (densityMessurement) {
                data[i][5] = "M";
            } else {
                data[i][5] = "----";
            }
            // Fuellen der "HeatConductivity"-Spalte
            Double heatConductivityofsolid = null;
            Double heatConductivit = null;
            Double slopeOfTheHeatConductivit = null;
            boolean heatCoductMessurement = false;
            try {
                materials[i].getMeasurementOfType(104);
                heatCoductMessurement = true;
            } catch (Exception e1) { }
            try {
                heatConductivityofsolid = materials[i].getDoubleNonNull(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF);
                heatConductivityData[i][0] = heatConductivityofsolid;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                heatConductivit = materials[i].getDoubleNonNull(Attrs.WAERMELEITFAEHIGKEIT);
                heatConductivityData[i][1] = heatConductivit;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                slopeOfTheHeatConductivit = materials[i].getDoubleNonNull(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT);
                heatConductivityData[i][2] = slopeOfTheHeatConductivit;
            } catch (PAMException | InapplicableAttributeException e1) { }
            // X needs all three heat conductivity values; with any of them missing, only a type
            // 104 measurement gives M.
            if (heatConductivityofsolid != null && heatConductivit != null && slopeOfTheHeatConductivit != null) {
                data[i][6] = "X";
            } else if (heatCoductMessurement) {
                data[i][6] = "M";
            } else {
                data[i][6] = "----";
            }
            // Fuellen der Thermal Capacity-Spalte
            Double specificHeatCapacity = null;
            Double slopeOfTheSpecificHeatCapacity = null;
            boolean thermalCapacityMessurement = false;
            try {
                materials[i].getMeasurementOfType(105);
                thermalCapacityMessurement = true;
            } catch (Exception e1) { }
            try {
                specificHeatCapacity = materials[i].getDoubleNonNull(Attrs.SPEZWAERMEKAPAZITAET);
                specificThermalCapacityData[i][0] = specificHeatCapacity;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                slopeOfTheSpecificHeatCapacity = materials[i].getDoubleNonNull(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET);
                specificThermalCapacityData[i][1] = slopeOfTheSpecificHeatCapacity;
            } catch (PAMException | InapplicableAttributeException e1) { }
            // X needs both the specific heat capacity and its slope.
            if (specificHeatCapacity != null && slopeOfTheSpecificHeatCapacity != null) {
                data[i][7] = "X";
            } else if (thermalCapacityMessurement) {
                data[i][7] = "M";
            } else {
                data[i][7] = "----";
            }
            // Fuellen der "Enthalpy"-Spalte
            Double meltingEnthalpy = null;
            Double solidEnthalpy = null;
            boolean entalphyMessurement = false;
            try {
                materials[i].getMeasurementOfType(106);
                entalphyMessurement = true;
            } catch (Exception e1) { }
            try {
                meltingEnthalpy = materials[i].getDoubleNonNull(Attrs.AUFSCHMELZENTHALPIE);
                enthalpyData[i][0] = meltingEnthalpy;
            } catch (PAMException | InapplicableAttributeException e1) { }
            try {
                solidEnthalpy = materials[i].getDoubleNonNull(Attrs.FESTSTOFFENTHALPIE);
                enthalpyData[i][1] = solidEnthalpy;
            } catch (PAMException | InapplicableAttributeException e1) { }
            // Materials to which MOLEKUELSTRUKTUR does not apply store 0 here.
            Double molekuelstruktur = materials[i].isApplicable(Attrs.MOLEKUELSTRUKTUR)
                    ? (double) materials[i].getEnum(Attrs.MOLEKUELSTRUKTUR).getValue() : 0d;
            enthalpyData[i][2] = molekuelstruktur;
            // A molekuelstruktur value of 30 lets X stand without a melting enthalpy, but the
            // solid enthalpy is always required. The tooltip also drops the h_A line for that
            // value.
            if ((meltingEnthalpy != null || molekuelstruktur == 30d) && solidEnthalpy != null) {
                data[i][8] = "X";
            } else if (entalphyMessurement) {
                data[i][8] = "M";
            } else {
                data[i][8] = "----";
            }
        }
        // erstellen einer Instanz, dann wird in der Methode getTableCellRendererComponent
        // die Darstellung fuer jede Zelle der Tabelle bestimmt
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus, int row, int column) {
                // A fresh renderer component is created for every cell, so alignment, tooltip and
                // background never carry over from another cell. Columns 0 and 1 get only their
                // text.
                DefaultTableCellRenderer cell = new DefaultTableCellRenderer();
                // The MFR and MVR tooltips read the value and its test conditions directly from
                // materials[row], so they rely on materials being in table row order.
                if (column == 2) {
                    cell.setHorizontalAlignment(CENTER);
                    cell.setToolTipText("<html><body>"
                            + Translation.getDefault().getText("MFR")
                            + ": "
                            + Formatting.formatDouble(materials[row]
                            .getDoubleOrElseNaN(Attrs.MFR))
                            + " [g/10 min] <br> "
                            + Translation.getDefault().getText(
                            "TEST_WEIGHT") + ":  "
                            + Formatting.formatDouble(materials[row]
                            .getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT))
                            + " [kg] </br><br>"
                            + Translation.getDefault().getText(
                            "TEST_TEMPERATURE") + ":  "
                            + Formatting.formatDouble(materials[row]
                            .getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE))
                            + " [\u00b0C] </br></body></html>");
                } else if (column == 3) {
                    cell.setHorizontalAlignment(CENTER);
                    cell.setToolTipText("<html><body>"
                            + Translation.getDefault().getText("MVR")
                            + ":  "
                            + Formatting.formatDouble(materials[row]
                            .getDoubleOrElseNaN(Attrs.MVR))
                            + " [cm\u00b3/10 min] <br> "
                            + Translation.getDefault().getText(
                            "TEST_WEIGHT") + ":  "
                            + Formatting.formatDouble(materials[row]
                            .getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT))
                            + " [kg] </br><br>"
                            + Translation.getDefault().getText(
                            "TEST_TEMPERATURE") + ":  "
                            + Formatting.formatDouble(materials[row]
                            .getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE))
                            + " [\u00b0C] </br></body></html>");
                } else if (column == 4) {
                    cell.setHorizontalAlignment(CENTER);
                    // The approach name comes from the code in index 0: 23 to 26 map to names, and
                    // anything else, including the zero left for fillers, shows ---.
                    StringBuilder toolTip = new StringBuilder("<html><body>"
                            + Translation.getDefault().getText("Rheology") + "<br> "
                            + Translation.getDefault().getText("viskositaetsansatz") + ":  "
                            + (rheologieData[row][0] == 23 ? "Carreau"
                            : (rheologieData[row][0] == 24 ? "Yasuda"
                            : (rheologieData[row][0] == 25
                            ? "Polynomansatz"
                            : (rheologieData[row][0] == 26 ? "Potentz" : "---")))));
                    // For approach 23 the tooltip lists T_b, A, B and C from indices 1 to 4. For
                    // 26 it lists K and n from indices 5 and 6. A zero in any of them shows as a
                    // dash string.
                    if (rheologieData[row][0] == 23) {
                        toolTip.append("</br><br>").append("T<SUB>b</SUB>").append(":  ").append(rheologieData[row][1] == 0
                                        ? "--"
                                        : Formatting.formatDouble(rheologieData[row][1]))
                                .append(" [\u00b0C] </br><br>").append("A").append(" :  ").append(
                                        rheologieData[row][2] == 0
                                                ? "----"
                                                : Formatting.formatDouble(rheologieData[row][2]))
                                .append(" [Pa s] </br><br>").append("B").append(" :  ").append(rheologieData[row][3] == 0
                                        ? "----"
                                        : Formatting.formatDouble(rheologieData[row][3])).append(" [s] </br><br>").append(
                                        "C").append(" :  ").append(rheologieData[row][4] == 0
                                        ? "----"
                                        : Formatting.formatDouble(rheologieData[row][4]));
                    }
                    if (rheologieData[row][0] == 26) {
                        toolTip.append("</br><br>").append("K").append(" :  ").append(rheologieData[row][5] ==
                                        0 ? "----" : Formatting.formatDouble(rheologieData[row][5]))
                                .append(" [Pa <SUP>n</SUP>] </br><br>").append("n").append(" :  ").append(
                                        rheologieData[row][6] == 0 ? "----" : Formatting.formatDouble(rheologieData[row][6]));
                    }
                    // M cells get an extra line with the NoRegressionTT text; the other groups add
                    // the same line.
                    if (data[row][column].equals("M")) {
                        toolTip.append("</br><br>").append(Translation.getDefault().
                                getText("NoRegressionTT"));
                    }
                    toolTip.append("</br></body></html>");
                    cell.setToolTipText(toolTip.toString());
                } else if (column == 5) {
                    cell.setHorizontalAlignment(CENTER);
                    // The three base density values are always listed; a zero shows as ----.
                    StringBuilder toolTip = new StringBuilder("<html><body>" + Translation.getDefault().getText(
                            "Density") + "<br>" + "&#961;<SUB>F</SUB>" + " :  " + (densityData[row][0] == 0
                            ? "----"
                            : Formatting.formatDouble(densityData[row][0])) + " [g/cm\u00b3] </br><br>" + "&#961;<SUB>S</SUB>" +
                            " :  " + (densityData[row][1] == 0
                            ? "----"
                            : Formatting.formatDouble(densityData[row][1])) + " [g/cm\u00b3] </br><br>" + "&#961;<SUB>b</SUB>" +
                            " :  " + (densityData[row][2] == 0
                            ? "----"
                            : Formatting.formatDouble(densityData[row][2])) + " [bar] ");
                    // The density pair and the specific volume pair are each listed only when both
                    // of its values are non-zero.
                    if (!((densityData[row][3] == 0) || (densityData[row][4] == 0))) {
                        toolTip.append("</br><br>").append("&#961;<SUB>0</SUB>").append(" :  ").append(
                                        densityData[row][3] == 0 ? "----" : Formatting.formatDouble(
                                                densityData[row][3]))
                                .append(" [g/cm\u00b3] </br><br>").append("&#961;<SUB>m</SUB>").append(" :  ").append(
                                        (densityData[row][4] == 0) ? "----" : Formatting.formatDouble(
                                                densityData[row][4]))
                                .append(" [(g/cm\u00b3)/\u00b0C] ");
                    }
                    if (!((densityData[row][5] == 0) || (densityData[row][6] == 0))) {
                        toolTip.append("</br><br>").append("v<SUB>0</SUB>").append(" :  ").append(
                                        (densityData[row][5] == 0) ? "----" : Formatting.formatDouble(
                                                densityData[row][5]))
                                .append(" [cm\u00b3/g] </br><br>").append("v<SUB>m</SUB>").append(" :  ").append(
                                        densityData[row][6] == 0 ? "----" : Formatting.formatDouble(
                                                densityData[row][6]))
                                .append(" [(g/cm\u00b3)/\u00b0C] ");
                    }
                    if (data[row][column].equals("M")) {
                        toolTip.append("</br><br>").append(Translation.getDefault().
                                getText("NoRegressionTT"));
                    }
                    toolTip.append("</br></body></html>");
                    cell.setToolTipText(toolTip.toString());
                } else if (column == 6) {
                    cell.setHorizontalAlignment(CENTER);
                    StringBuilder toolTip = new StringBuilder("<html><body>" + Translation.getDefault().getText(
                            "HeatConductivityTT") + "<br>" + "&#955<SUB>f</SUB>" + " :  " + (heatConductivityData[row][0] == 0
                            ? "----"
                            : Formatting.formatDouble(heatConductivityData[row][0])) + " [W/(m*K)] </br><br>" +
                            "&#955<SUB>0</SUB>" + " :  " + (heatConductivityData[row][1] == 0
                            ? "----"
                            : Formatting.formatDouble(heatConductivityData[row][1])) + " [W/(m*K)] </br><br>" + "&#955<SUB>m</SUB>" +
                            " :  " + (heatConductivityData[row][2] == 0
                            ? "----"
                            : Formatting.formatDouble(heatConductivityData[row][2])) + " [W/(m*K*C)] ");
                    if (data[row][column].equals("M")) {
                        toolTip.append("</br><br>").append(Translation.getDefault().
                                getText("NoRegressionTT"));
                    }
                    toolTip.append("</br></body></html>");
                    cell.setToolTipText(toolTip.toString());
                } else if (column == 7) {
                    cell.setHorizontalAlignment(CENTER);
                    StringBuilder toolTip = new StringBuilder("<html><body>" + Translation.getDefault().getText(
                            "ThermalCapacityTT") + "<br>" + "cp<SUB>0</SUB>" + " :  " + (specificThermalCapacityData[row][0] == 0
                            ? "----"
                            : Formatting.formatDouble(specificThermalCapacityData[row][0])) + " [J/(g*K)] </br><br>" +
                            "cp<SUB>m</SUB>" + " :  " + (specificThermalCapacityData[row][1] == 0
                            ? "----"
                            : Formatting.formatDouble(specificThermalCapacityData[row][1])) + " [J/(g*K*C)] ");
                    if (data[row][column].equals("M")) {
                        toolTip.append("</br><br>").append(Translation.getDefault().
                                getText("NoRegressionTT"));
                    }
                    toolTip.append("</br></body></html>");
                    cell.setToolTipText(toolTip.toString());
                } else if (column == 8) {
                    cell.setHorizontalAlignment(CENTER);
                    // The h_A line is left out when index 2 holds 30, matching the completeness
                    // rule above.
                    StringBuilder toolTip = new StringBuilder("<html><body>" + Translation.getDefault().getText(
                            "Enthalpy") + "<br>" + (enthalpyData[row][2] == 30
                            ? ""
                            : "h<SUB>A</SUB> :  " + (enthalpyData[row][0] == 0
                            ? "----"
                            : Formatting.formatDouble(enthalpyData[row][0])) + " [J/g] </br><br>") +
                            "h<SUB>F</SUB>" + " :  " + (enthalpyData[row][1] == 0
                            ? "----"
                            : Formatting.formatDouble(enthalpyData[row][1])) + " [J/g] ");
                    if (data[row][column].equals("M")) {
                        toolTip.append("</br><br>").append(Translation.getDefault().
                                getText("NoRegressionTT"));
                    }
                    toolTip.append("</br></body></html>");
                    cell.setToolTipText(toolTip.toString());
                }
                // The text always comes from data rather than from the value argument, whose model
                // cells are empty.
                cell.setText(data[row][column]);
                if (isSelected) {
                    // Selected cells get a light blue HSB background; unselected cells keep the
                    // default one.
                    cell.setBackground(Color.getHSBColor((float) 0.6, (float) 0.2, 1));
                }
                return cell;
            }
        };
        showTable(renderer);
    }

    /**
     * Every caller in this class passes a renderer; null would only put the table into the scroll
     * pane, without renderers or the row listener.
     */
    private void showTable(DefaultTableCellRenderer renderer) {
        if (renderer != null) {
            // All nine columns share the one renderer, which branches on the column index.
            resultTabel.getColumnModel().getColumn(0).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(1).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(2).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(3).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(4).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(5).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(6).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(7).setCellRenderer(renderer);
            resultTabel.getColumnModel().getColumn(8).setCellRenderer(renderer);
            // Each table built by updateTabel gets its own row listener here.
            resultTabel.addMouseListener(new MyMouseListener());
            // After new results nothing is selected, so edit and choose start disabled, and export
            // follows whether data has rows.
            exportButton.setEnabled(data != null && data.length > 0);
            editMaterialButton.setEnabled(false);
            setMaterialButton.setEnabled(false);
        }
        // Hinzufuegen der Tabelle zum Scrollfenster:
        resultsScrollPane.getViewport().add(resultTabel, null);
        // Adding the table to the viewport replaces the previous table; the repaint shows the new
        // one.
        resultsScrollPane.repaint();
    }

    /** Umschaltung vom eintsprechenden Layout in das andere. */
    private void kindOfSearchButton_actionPerformed(ActionEvent e) {
        // Toggles the layout flag and rebuilds the panels. The result table, its data and the
        // condition vector are kept.
        if (catchwordSearch) {
            catchwordSearch = false;
        } else {
            catchwordSearch = true;
        }
        jbInit();
    }

    /** Dialog wird geschlossen */
    private void cancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /** Uebergibt das ausgewaehlte Material an die Materialauswahl des Hauptfensters. */
    private void setMaterialButton_actionPerformed(ActionEvent e) {
        // Relies on table rows being in the same order as materials, which both sorting paths
        // preserve.
        Material mat = materials[resultTabel.getSelectedRow()];
        pamFrame.materialSelectPanel.selectMaterial(mat);
    }

    /** Das ausgewaehlte Material kann bearbeitet werden. */
    private void editMaterialButton_actionPerformed() {
        // The glass pane covers the dialog while the material is reloaded and the edit dialog is
        // opened.
        glasspane.setVisible(true);
        try {
            Material selectedMaterial = materials[resultTabel.getSelectedRow()];
            // The material is reloaded by id from DataAccess instead of passing the search hit on.
            Material material = DataAccess.getMaterial(selectedMaterial.id);
            MaterialDataDialog md = guiFactory.newMaterialDataDialog(pamFrame, material, false);
            md.setLocationRelativeTo(this);
            // Example: on a 1920 by 1080 screen the edit dialog gets 960 by 1050. The size is set
            // after pack, so it replaces the packed size.
            Dimension windowSize = new Dimension(
                    (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2,
                    (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 30);
            md.pack();
            md.setSize(windowSize);
            md.setLocationRelativeTo(pamFrame);
            md.setVisible(true);
        } finally {
            glasspane.setVisible(false);
        }
    }

    /**
     * Diese Methode wird aufgerufen sobald sich die Auswahl in der Liste der Bedingungen aendert und aktiviert die
     * Buttons zum Entfernen und Ersetzen nur bei einer gueltigen Auswahl.
     */
    private void constraintsList_valueChanged(ListSelectionEvent e) {
        // The remove and replace buttons act on the selected index, so both follow whether there
        // is one.
        int index = constraintsList.getSelectedIndex();
        removeButton.setEnabled(index > -1);
        replaceButton.setEnabled(index > -1);
    }

    /** Zeigt die MultiDynamicDataDialog */
    private void compareMaterialsButton_actionPerformed() {
        glasspane.setVisible(true);
        try {
            // The comparison dialog is created once and kept in a static PAMFrame field, so later
            // comparisons reuse that dialog.
            if (PAMFrame.multiDynamicDataDialog == null) {
                PAMFrame.multiDynamicDataDialog = guiFactory.newMultiMaterialDataDialog(frame,
                        Translation.getDefault().getText("MaterialDataComparisonTitle"), false);
            }
            PAMFrame.multiDynamicDataDialog.setComboBoxesEnabled(true);
            // Seven slots. Selected rows fill the first ones in selection order, each reloaded by
            // id, and the rest get noMaterialObj. Example: three selected rows fill slots 0 to 2,
            // and slots 3 to 6 get the placeholder.
            Material[] comparMaterials = new Material[7];
            for (int i = 0; i < 7; i++) {
                if (i < resultTabel.getSelectedRowCount()) {
                    Material selectedMaterial = materials[resultTabel.getSelectedRows()[i]];
                    comparMaterials[i] = DataAccess.getMaterial(selectedMaterial.id);
                } else {
                    comparMaterials[i] = MultiMaterialDataDialog.noMaterialObj;
                }
            }
            PAMFrame.multiDynamicDataDialog.selectMaterials(comparMaterials);
            PAMFrame.multiDynamicDataDialog.setVisible(true, this);
            PAMFrame.multiDynamicDataDialog.toFront();
        } finally {
            glasspane.setVisible(false);
        }
        // Positioned relative to the main frame once the glass pane is hidden again.
        PAMFrame.multiDynamicDataDialog.setLocationRelativeTo(pamFrame);
    }

    /**
     * Reacts only to clicks; the other mouse events are ignored.
     */
    private class HeaderMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Variable sollte mit Index vom Header, fuer nachfolgende vergleiche,
            // angenommen werden.
            int column = resultTabel.getTableHeader().columnAtPoint(e.getPoint());
            // Clicking the column of the current mode switches to its DOWN mode, and any other
            // click in the first four columns selects that column's base mode. Example: with
            // MATERIALS active, clicking Material gives MATERIALSDOWN, clicking it again gives
            // MATERIALS, and clicking Date gives DATE. A click outside every column gives -1,
            // which changes no mode but still resorts.
            if (column < 4) {
                if (column == 0) {
                    if (sortBy == MATERIALS) {
                        sortBy = MATERIALSDOWN;
                    } else {
                        sortBy = MATERIALS;
                    }
                } else if (column == 1) {
                    if (sortBy == DATE) {
                        sortBy = DATEDOWN;
                    } else {
                        sortBy = DATE;
                    }
                } else if (column == 2) {
                    if (sortBy == MFR) {
                        sortBy = MFRDOWN;
                    } else {
                        sortBy = MFR;
                    }
                } else if (column == 3) {
                    if (sortBy == MVR) {
                        sortBy = MVRDOWN;
                    } else {
                        sortBy = MVR;
                    }
                }
                // Sorting moves data and materials in place, so a repaint is enough: the renderer
                // reads data by row and the table is not rebuilt.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                sortMaterialsAndTable();
                resultTabel.repaint();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {

        }

        @Override
        public void mouseReleased(MouseEvent e) {

        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {

        }
    }

    /**
     * Reagiert auf Klicks in der Ergebnistabelle: ein Einfachklick aktualisiert die Buttons, ein Doppelklick
     * waehlt das Material aus.
     */
    private class MyMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A single click refreshes the buttons. Any other click count hands the material of
            // the first selected row to the main window's material selection.
            int i = e.getClickCount();
            if (i == 1) {
                // Edit and choose need exactly one selected row. Compare is enabled here for two
                // to six selected rows.
                if (resultTabel.getSelectedRowCount() == 1) {
                    editMaterialButton.setEnabled(true);
                    setMaterialButton.setEnabled(true);
                } else {
                    editMaterialButton.setEnabled(false);
                    setMaterialButton.setEnabled(false);
                }
                if ((resultTabel.getSelectedRowCount() > 1) && (resultTabel.getSelectedRowCount() < 7)) {
                    compareMaterialsButton.setEnabled(true);
                } else {
                    compareMaterialsButton.setEnabled(false);
                }
            } else {
                Material mat = materials[resultTabel.getSelectedRow()];
                pamFrame.materialSelectPanel.selectMaterial(mat);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            me.isPopupTrigger();
            // Release applies the same button rules, except that compare is enabled for two to
            // seven selected rows, the number of slots compareMaterialsButton fills.
            if (resultTabel.getSelectedRowCount() == 1) {
                editMaterialButton.setEnabled(true);
                setMaterialButton.setEnabled(true);
            } else {
                editMaterialButton.setEnabled(false);
                setMaterialButton.setEnabled(false);
            }
            if ((resultTabel.getSelectedRowCount() > 1) && (resultTabel.getSelectedRowCount() < 8)) {
                compareMaterialsButton.setEnabled(true);
            } else {
                compareMaterialsButton.setEnabled(false);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {

        }

        @Override
        public void mouseExited(MouseEvent e) {

        }
    }
}
