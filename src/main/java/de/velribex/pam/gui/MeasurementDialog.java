/*
 * Builds and runs a Swing dialog that creates or edits one measurement series of a material. The
 * dialog holds metadata widgets (name, editor, comment, type, axis scaling, axis names and units)
 * and an editable table of value pairs or triples. The table rows live in the shared `data`
 * vector, which the inner model reads and writes in place. `nrColumns` (2 or 3) decides which
 * ResultTripel fields appear as columns; it changes only through setNrColumns, which rebuilds the
 * table via initTable. OK, or saving when cancelling, runs getData to copy widgets and non-blank
 * rows back into the measurement before DataAccess inserts or updates it, and then pushes the same
 * object into the main frame's diagram. Cancel first compares the widgets with the stored values
 * through dataChanged and asks whether to save.
 */
package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;

import de.velribex.pam.Config;
import de.velribex.pam.Const;
import de.velribex.pam.PAMException;
import de.velribex.pam.PamHelp;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.PointSequence;
import de.velribex.pam.diagram.types.DiagramUtil;
import de.velribex.pam.importing.ImportValueFilter;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.FiberLengthDistributionType;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Dialog to create or edit a measurement
 */
public class MeasurementDialog extends JDialog {
    private static final long serialVersionUID = 577185062306512231L;

    /**
     * Static so that the static nested editor class can log conversion failures through it as
     * well.
     */
    private static final Logger LOGGER = Utils.getLogger(MeasurementDialog.class);

    private final JPanel mainPanel = new JPanel();
    private final JPanel metaDataPanel = new JPanel();

    private final JPanel tupelTripelPanel = new JPanel();
    private final JPanel scalingPanel = new JPanel();
    private final JPanel dataPanel = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    private final JPanel namesPanel = new JPanel();
    private final GridBagLayout gridBagLayout2 = new GridBagLayout();
    private final JLabel xScalingLabel = new JLabel();
    private final JLabel yScalingLabel = new JLabel();
    private final JLabel nameLabel = new JLabel();
    private final JLabel materialLabel = new JLabel();
    private final JLabel editorLabel = new JLabel();
    private final JLabel tupelTripelLabel = new JLabel();
    private final JLabel emptyLabel = new JLabel();
    private final JLabel namesLabel = new JLabel();
    private final JLabel unitLabel = new JLabel();
    private final JLabel x1Label = new JLabel();
    private final JLabel x2Label = new JLabel();
    private final JLabel yLabel = new JLabel();
    private final JLabel typeLabel = new JLabel();

    private final JLabel commentLabel = new JLabel();

    private final JRadioButton pairRadioButton = new JRadioButton();
    private final JRadioButton tripelRadioButton = new JRadioButton();

    private final JRadioButton xLinearRadioButton = new JRadioButton();
    private final JRadioButton xLogRadioButton = new JRadioButton();

    private final JRadioButton yLinearRadioButton = new JRadioButton();

    private final JRadioButton yLogRadioButton = new JRadioButton();

    private Border border2;
    private Border border3;
    private Border border4;
    private TitledBorder titledBorder1;
    private TitledBorder titledBorder2;

    private final GridBagLayout gridBagLayout3 = new GridBagLayout();
    private final GridBagLayout gridBagLayout4 = new GridBagLayout();

	private final GridBagLayout gridBagLayout1 = new GridBagLayout();

    private final JTextField measurementNameTextField = new JTextField();
    /**
     * Shows the material name only; it is set in showData and made non-editable and non-focusable
     * in jbInit.
     */
    private final JTextField MixMixtureNameTextField = new JTextField();
    private final JTextField editorTextField = new JTextField();
    private final JTextField x1NameTextField = new JTextField();
    private final JTextField x1UnitTextField = new JTextField();
    private final JTextField x2NameTextField = new JTextField();
    private final JTextField x2UnitTextField = new JTextField();
    private final JTextField yNameTextField = new JTextField();
    private final JTextField yUnitTextField = new JTextField();

    private final JButton graphicButton = new JButton();
	private final JButton importButton = new JButton();
	private final JButton okButton = new JButton();
	private final JButton cancelButton = new JButton();
	private final JButton helpButton = new JButton();

    private final BorderLayout borderLayout1 = new BorderLayout();

    private final JScrollPane tableScrollPane = new JScrollPane();
	private final JScrollPane commentScrollPane = new JScrollPane();

    private final JTable table = new JTable();
	private final JTextArea commentTextArea = new JTextArea();
	private final JComboBox<ComboBoxElement> typeComboBox = new JComboBox<>();

    private final ButtonGroup numberGroup = new ButtonGroup();
	private final ButtonGroup xScalingGroup = new ButtonGroup();
	private final ButtonGroup yScalingGroup = new ButtonGroup();
	/**
	 * Material the series belongs to: it decides which measurement types are offered, supplies the
	 * default editor and the material name shown, and is passed to the save prompt.
	 */
	private final Material mat;

	/**
	 * Main window whose pamGrphicDiagram receives the plotted measurement after OK, after a save
	 * or when the graphic button is pressed.
	 */
	private final PAMFrame pamFrame;

    /**
     * Deep copies of the measurement's triples, taken in the constructor. Table edits change the
     * measurement's own ResultTripel objects in place, so these copies are what dataChanged
     * compares against and what cancel puts back when the user discards changes.
     */
    private ResultTripel[] oldResultTripel;
	/**
	 * Selects insert versus update when saving, and makes cancel always show the save prompt.
	 */
	private final boolean isNewMeasurement;

    /**
     * Table rows; MeasurementModel reads and writes these objects directly, and getData hands the
     * same objects to measurement.resTripelRefs.
     */
    private final Vector<ResultTripel> data = new Vector<>();

    /**
     * Replaced by a fresh model on every initTable call.
     */
    private MeasurementModel tableModel;
	private final Measurement measurement;

    /**
     * Row and column of the cell last painted with focus, recorded by MeasurementRenderer;
     * commitData uses them to stop editing and step to the next cell. Both stay -1 until a focused
     * cell has been painted.
     */
    private int focusRow = -1;
	private int focusCol = -1;
	/**
	 * Either 2 or 3; starts at 2 to match the pair button selected in jbInit.
	 */
	private int nrColumns = 2;

    /**
     * No grouping and at most four fraction digits in the default locale, so 3.14159 is shown as
     * 3.1416 and 2.0 as 2.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("########.####");
	/**
	 * Static, so the directory of the last import is remembered across dialog instances; null
	 * until the first import starts in the install path.
	 */
	private static File lastPath = null;

    /**
     * Chooses the help topic in jbInit; the import constructor receives it through the isImport
     * argument.
     */
    private boolean isMaterialNew;

    /**
     * Maps row i to data element i and each column to a ResultTripel field depending on nrColumns:
     * with 2 columns, 0 is input1 and 1 is output; with 3 columns, 0 is input1, 1 is input2 and 2
     * is output. Header names are read live from the name text fields.
     */
    private class MeasurementModel extends AbstractTableModel {
        private static final long serialVersionUID = 7850331685285645149L;

        @Override
		public int getColumnCount() {
            return nrColumns;
        }

        @Override
		public int getRowCount() {
            return data.size();
        }

        @Override
		public String getColumnName(int col) {
			// Header text follows the name fields, but the table only shows a new header after
			// initTable rebuilds the columns, which the focus listener on those fields triggers.
			if (col == 0) {
				return x1NameTextField.getText();
			}
            if (col == 1 && nrColumns == 3) {
                return x2NameTextField.getText();
            }
            if (col == 2 || (nrColumns == 2 && col == 1)) {
                return yNameTextField.getText();
            }
            // Reached only for a column index outside the range that nrColumns produces.
            return "???";
        }

        @Override
		public Object getValueAt(int row, int col) {
            ResultTripel tripel = data.elementAt(row);
			if (col == 0) {
                return tripel.input1;
            }
            if (col == 1 && nrColumns == 3) {
                return tripel.input2;
            }
            if (col == 2 || (nrColumns == 2 && col == 1)) {
                return tripel.output;
            }
            return "???";
        }

        @Override
		public void setValueAt(Object value, int row, int col) {
            // The editor returns null for an emptied cell, so clearing a cell leaves its stored
            // value unchanged.
            if (value == null) {
				return;
			}
            Double input;
            // Strings arrive from pasteRows; a decimal comma is accepted, so "1,5" becomes 1.5,
            // and non-numeric text throws NumberFormatException, which pasteRows catches.
            if (value.getClass().getName().equals("java.lang.String")) {
                input = Double.valueOf(value.toString().replace(',', '.'));
            } else {
                // Values from MeasurementEditor are already Double.
                input = (Double) value;
            }
            ResultTripel tripel = data.elementAt(row);
			// Uses the same column-to-field mapping as getValueAt, so a cell is written back to
			// the field it displays.
			if (col == 0) {
                tripel.input1 = input;
            } else if (col == 1 && nrColumns == 3) {
                tripel.input2 = input;
            } else if (col == 2 || (nrColumns == 2 && col == 1)) {
                tripel.output = input;
            }
        }

        @Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        /**
         * Every column holds Double values, matching what the editor produces.
         */
        @Override
		public Class<Double> getColumnClass(int c) {
            return Double.class;
        }

	}

    /**
     * Right-aligns cells, formats them with decimalFormat and, as a side effect of painting,
     * records the focused cell in focusRow and focusCol for commitData.
     */
    private class MeasurementRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 3810469478105833107L;

        public MeasurementRenderer() {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
		public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // A null field, as in a new empty row, is shown as an empty cell.
            setText(value != null ? decimalFormat.format(value) : "");
            if (hasFocus) {
                focusRow = row;
                focusCol = column;
            }
            // Fixed light blue for selected cells and white otherwise, whatever colours the table
            // would use.
            setBackground(isSelected ? new Color(180, 180, 255) : Color.white);
            return this;
        }

    }

    /**
     * Text-field editor that turns the typed text into a Double, accepting a comma or a point as
     * the decimal mark, and keeps editing open when the text is not a number.
     */
    private static class MeasurementEditor extends DefaultCellEditor {
        private static final long serialVersionUID = -6578899255229967759L;

        /**
         * Last parsed value, handed to the table through getCellEditorValue; null stands for an
         * empty cell.
         */
        private Double value;

        public MeasurementEditor() {
            super(new JTextField());
        }

        @Override
		public boolean stopCellEditing() {

            // The superclass returns the raw text of the JTextField.
            String s = (String) super.getCellEditorValue();
            if (s.equals("")) {
				value = null;
			} else {
				try {
					// With the comma replaced, "2,75" and "2.75" both give 2.75.
					s = s.replace(',', '.');
					value = Double.valueOf(s);
				} catch (Exception e) {
					((JComponent) getComponent()).setBorder(new LineBorder(
							Color.red));
					LOGGER.log(Level.WARNING, "error in converting", e);
					return false;
				}
			}
            super.stopCellEditing();
            // The superclass ends editing and lets the table fetch the parsed value through
            // getCellEditorValue.
            return super.stopCellEditing();
        }

        @Override
		public Object getCellEditorValue() {
            return value;
        }

        @Override
		public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            ((JComponent) getComponent()).setBorder(new LineBorder(Color.black));
            // Right alignment matches the renderer, so the value does not jump sideways when
            // editing starts.
            JTextField tf = (JTextField) getComponent();
			tf.setHorizontalAlignment(SwingConstants.RIGHT);
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	} 

    /**
     * Rebuilds the table whenever a name or unit field loses focus, so the column headers pick up
     * the edited axis names.
     */
    private class MeasurementFocusListener extends FocusAdapter {
        @Override
		public void focusLost(FocusEvent e) {
			initTable();
		}
	}
	/**
	 * Pair button gives 2 columns and the triple button 3; also reached through doClick calls from
	 * the type combo handler while the buttons are enabled.
	 */
	private class TupelTripelListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			int nrColumns = pairRadioButton.isSelected() ? 2 : 3;
			setNrColumns(nrColumns);
		}
	}

	// ======================================================================
	// =============== MeasurementDialog: Constructor =======================
	// ======================================================================
	private MeasurementDialog(Frame frame, String title, boolean modal, Material mat, Measurement measurement,
			boolean isNewMeasurement, boolean isMaterialNew, PAMFrame pamFrame) {
		super(frame, title, modal);
        // Type 100 is the free type; new measurements keep it as their starting value.
        int measureType = 100;
		this.mat = mat;
		this.measurement = measurement;
		this.isNewMeasurement = isNewMeasurement;
        this.isMaterialNew = isMaterialNew;
		this.pamFrame = pamFrame;
        // Closing the window is routed through windowClosing to cancel, so unsaved changes trigger
        // the save prompt instead of being dropped.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        if (!isNewMeasurement) {
			measureType = measurement.type;
		}
        Translation translation = Translation.getDefault();
        try {
			// jbInit must run first because it registers the combo box listeners that the
			// following addItem calls rely on.
			jbInit();

            // Adding the first item to the empty combo box selects it, which fires the item and
            // action listeners: the free-type presets are applied, measurement.type becomes 100
            // and the name field receives this item's text.
            typeComboBox.addItem(new ComboBoxElement(translation.getText("FreierMesstyp"), 100));
            // Fixed measurement types 101 to 106, each with its translated label and numeric ID.
            List<ComboBoxElement> allMeasurementTypes = new ArrayList<>(List.of(
                    new ComboBoxElement(translation.getText("Viskositaet"), 101),
                    new ComboBoxElement(translation.getText("Density"), 102),
                    new ComboBoxElement(translation.getText("SpezVolumen"), 103),
                    new ComboBoxElement(translation.getText("HeatConductivityTT"), 104),
                    new ComboBoxElement(translation.getText("SpezWaermekapazitaet"), 105),
                    new ComboBoxElement(translation.getText("Enthalpy"), 106)
            ));
            // define measurement type 107 depending on having fiber length distribution options
            if (mat.materialAttributes().get(Attrs.FIBERDIST_TYPE).choicesForKind(mat.kind())
                    .contains(FiberLengthDistributionType.VALUE_LIST)) {
                // Type 107 is offered only when the material's fiber-length-distribution choices
                // for its kind include VALUE_LIST.
                allMeasurementTypes.add(new ComboBoxElement(translation.getText("MeasurementTypeName_fiber_length_distribution"),107));
            }

            // select proper default measurement type in measurement mask, if not new measurement
            if (!isNewMeasurement) {
                // Restores the stored type, which the item listener overwrote with 100 when the
                // first item was added.
                measurement.type = measureType;
                // For a stored type other than 100, the matching element is added as the second
                // entry and selected at index 1, which fires the listeners and applies that type's
                // presets; a stored type of 100 leaves the free type selected.
                for (ComboBoxElement element : allMeasurementTypes) {
					if (measurement.type != 100 && measurement.type == element.getID()) {
                        typeComboBox.addItem(element);
						typeComboBox.setSelectedIndex(1);
					}
				}
			}

            // offer only the measurement types the material does not have yet
            Measurement[] ma = DataAccess.getMeasurementsForMaterial(mat);
			for (ComboBoxElement thisMesstyp : allMeasurementTypes) {
                boolean typFound = Arrays.stream(ma).anyMatch(e -> e.type == thisMesstyp.getID());
                if (!typFound) {
                    typeComboBox.addItem(thisMesstyp);
                }
            }
			// general initialisation
            numberGroup.add(pairRadioButton);
            numberGroup.add(tripelRadioButton);
            xScalingGroup.add(xLinearRadioButton);
            xScalingGroup.add(xLogRadioButton);
            yScalingGroup.add(yLinearRadioButton);
            yScalingGroup.add(yLogRadioButton);

            // One shared listener refreshes the column headers after any name or unit field is
            // edited.
            FocusListener focusListener = new MeasurementFocusListener();
			x1NameTextField.addFocusListener(focusListener);
            x2NameTextField.addFocusListener(focusListener);
            yNameTextField.addFocusListener(focusListener);
            x1UnitTextField.addFocusListener(focusListener);
            x2UnitTextField.addFocusListener(focusListener);
            yUnitTextField.addFocusListener(focusListener);
            TupelTripelListener ttListener = new TupelTripelListener();
            pairRadioButton.addActionListener(ttListener);
            tripelRadioButton.addActionListener(ttListener);

            // Deep copies via copy(), since the table later edits the original objects in place
            // and the comparison in dataChanged would otherwise always see equal values.
            oldResultTripel = new ResultTripel[measurement.resTripelRefs.length];
            for (int i = 0; i < oldResultTripel.length; i++) {
				oldResultTripel[i] = measurement.resTripelRefs[i].copy();
			}

            // Overwrites what the type presets put into the fields with the stored values, and
            // sets the column count from noOfValues.
            showData();
            initTable();

            // if new measurement: always pre-set current editor
            if (isNewMeasurement) {
				// A new measurement starts with the material's EDITOR attribute as its editor.
				editorTextField.setText(mat.getString(Attrs.EDITOR) + "");
            }

            pack();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}

        setLocationRelativeTo(frame);
    }

	/**
	 * Non-modal dialog for creating or editing a series, with isMaterialNew false.
	 */
	public MeasurementDialog(JFrame frame, Material mat, Measurement measurement, boolean isNewMeasurement,
			PAMFrame pamFrame) {
        this(frame, Translation.getDefault().getText("MeasurementsSeries"), false, mat, measurement, isNewMeasurement, false, pamFrame);
    }

    /**
     * Variant used for imports; isImport is passed on as isMaterialNew, which picks the help topic
     * in jbInit.
     */
    public MeasurementDialog(PAMFrame frame, Material material, Measurement measurementImport, boolean isNewMeasurement, boolean isImport, PAMFrame pamFrame) {
        this(frame, Translation.getDefault().getText("MeasurementsSeries"), false, material, measurementImport, isNewMeasurement, isImport, pamFrame);
        isMaterialNew = isImport;
    }

    // ======================================================================
	// ====================== initTable ================================
	// ======================================================================

    private void initTable() {
        // A fresh model makes JTable recreate its columns for the current nrColumns and header
        // names, so the renderer and editor must be attached again on every call.
        tableModel = new MeasurementModel();
        table.setModel(tableModel);
        // Cell selection with row selection allowed, combined with the single-interval mode set in
        // jbInit, gives the rectangular selections that copyRows checks for.
        table.setColumnSelectionAllowed(true);
        table.setCellSelectionEnabled(true);
        table.setRowSelectionAllowed(true);

        MeasurementRenderer renderer = new MeasurementRenderer();
        MeasurementEditor editor = new MeasurementEditor();

        // Columns 0 and 1 exist for both pairs and triples; column 2 only when nrColumns is 3.
        table.getColumnModel().getColumn(0).setCellRenderer(renderer);
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        table.getColumnModel().getColumn(0).setCellEditor(editor);
        table.getColumnModel().getColumn(1).setCellEditor(editor);
        if (nrColumns == 3) {
            table.getColumnModel().getColumn(2).setCellRenderer(renderer);
            table.getColumnModel().getColumn(2).setCellEditor(editor);
        }

        // With reordering off, view column indexes equal model indexes, which the column mapping
        // and the copy and paste code rely on.
        table.getTableHeader().setReorderingAllowed(false);
    }

    // ======================================================================
	// ====================== setNrColumns ==============================
	// ======================================================================

    private void setNrColumns(int nr) {
        // The second-input label and fields are usable only for triples, and the table is rebuilt
        // with the new column count.
        nrColumns = nr;
        x2Label.setEnabled(nrColumns == 3);
        x2NameTextField.setEnabled(nrColumns == 3);
        x2UnitTextField.setEnabled(nrColumns == 3);
        initTable();
    }

    // ======================================================================
	// ====================== jbInit ========================================
	// ======================================================================
	private void jbInit() throws Exception {

		// Help topics for editing an existing series; replaced below for new measurements.
		String helpSetID_de = "das_bearbeiten_von_messreihen_htm";
		String helpSetID_en = "editing_series_of_measurements_htm";

        addWindowListener(new WindowAdapter() {

            @Override
			public void windowClosing(WindowEvent e) {
				cancel();
            }
        });

        // A new measurement uses the import topic, or the definition topic when the material is
        // new as well.
        if (isNewMeasurement) {
            helpSetID_de = "File_Import";
            helpSetID_en = "import_of_material_data_and_series_of_measurements_htm";

            if (isMaterialNew) {
                helpSetID_de = "messreihen_neu_anlegen_und_eingeben_htm";
                helpSetID_en = "definition_of_measurements_htm";
            }
        }

		PamHelp.enableHelp(helpButton, this.getRootPane(), helpSetID_de, helpSetID_en);

		border2 = new EtchedBorder(EtchedBorder.RAISED, Color.white,
				new Color(148, 145, 140));
		titledBorder1 = new TitledBorder(border2, Translation.getDefault()
				.getText("MeasurementScaling"));
		border3 = new EtchedBorder(EtchedBorder.RAISED, Color.white,
				new Color(148, 145, 140));
		titledBorder2 = new TitledBorder(border3, Translation.getDefault()
				.getText("MeasurementInscription"));
		border4 = BorderFactory.createEmptyBorder(6, 5, 0, 5);
		mainPanel.setLayout(borderLayout1);
		metaDataPanel.setLayout(gridBagLayout2);
		nameLabel.setText(Translation.getDefault()
				.getText("MeasurementTypeName"));
		materialLabel.setText(Translation.getDefault().getText("Material"));
		editorLabel.setText(Translation.getDefault().getText("Editor"));
		tupelTripelLabel.setText(Translation.getDefault().getText(
				"MeasurementDataType"));

		// anzahl Zahlentripel
		pairRadioButton.setSelected(true);
		pairRadioButton.setText(Translation.getDefault().getText(
				"MeasurementPair"));
		tripelRadioButton.setText(Translation.getDefault().getText(
				"MeasurementTripel"));

		// Skalierung
		scalingPanel.setBorder(titledBorder1);
		scalingPanel.setLayout(gridBagLayout3);
		xScalingLabel.setText(Translation.getDefault().getText(
				"MeasurementXAxis"));
		yScalingLabel.setText(Translation.getDefault().getText(
				"MeasurementYAxis"));
		// Both axes default to linear scaling.
		xLinearRadioButton.setSelected(true);
		xLinearRadioButton
				.setText(Translation.getDefault().getText("Linear"));
		xLinearRadioButton.setHorizontalAlignment(SwingConstants.CENTER);
		xLogRadioButton.setText(Translation.getDefault().getText(
				"Logarithmically"));
		xLogRadioButton.setHorizontalAlignment(SwingConstants.CENTER);
		yLinearRadioButton.setSelected(true);
		yLinearRadioButton
				.setText(Translation.getDefault().getText("Linear"));
		yLinearRadioButton.setHorizontalAlignment(SwingConstants.CENTER);
		yLogRadioButton.setText(Translation.getDefault().getText(
				"Logarithmically"));
		yLogRadioButton.setHorizontalAlignment(SwingConstants.CENTER);

		// Beschriftung
		namesPanel.setBorder(titledBorder2);
		namesPanel.setLayout(gridBagLayout4);
		namesLabel.setHorizontalAlignment(SwingConstants.CENTER);
		namesLabel.setText(Translation.getDefault().getText(
				"MeasurementAxisName"));
		unitLabel.setHorizontalAlignment(SwingConstants.CENTER);
		unitLabel.setText(Translation.getDefault().getText("MeasurementUnit"));
		x1Label.setText(Translation.getDefault().getText(
				"MeasurementInputValue1"));

		// Second-input widgets start disabled to match the pair default; setNrColumns enables them
		// for triples.
		x2Label.setEnabled(false);
		x2Label.setText(Translation.getDefault().getText(
				"MeasurementInputValue2"));
		yLabel.setText(Translation.getDefault().getText(
				"MeasurementOutputValue"));
		x1UnitTextField.setMinimumSize(new Dimension(40, 21));
		x1UnitTextField.setColumns(5);
		x1UnitTextField.setHorizontalAlignment(SwingConstants.CENTER);
		x2UnitTextField.setEnabled(false);
		x2UnitTextField.setMinimumSize(new Dimension(40, 21));
		x2UnitTextField.setColumns(5);
		x2UnitTextField.setHorizontalAlignment(SwingConstants.CENTER);
		yUnitTextField.setMinimumSize(new Dimension(40, 21));
		yUnitTextField.setColumns(5);
		yUnitTextField.setHorizontalAlignment(SwingConstants.CENTER);
		// Placeholder axis names x1, x2 and y, shown as headers until showData fills in the stored
		// names.
		x1NameTextField.setText("x1");
		x1NameTextField.setHorizontalAlignment(SwingConstants.CENTER);
		x2NameTextField.setEnabled(false);
		x2NameTextField.setText("x2");
		x2NameTextField.setHorizontalAlignment(SwingConstants.CENTER);
		yNameTextField.setText("y");
		yNameTextField.setHorizontalAlignment(SwingConstants.CENTER);
		okButton.setText(Translation.getDefault().getText("OkButton"));
		okButton.addActionListener(this::okButton_actionPerformed);
		cancelButton.setText(Translation.getDefault().getText("OptionCancel"));
		cancelButton.addActionListener(this::cancelButton_actionPerformed);
		// OK and help get the cancel button's preferred size so the buttons line up.
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		importButton.setSize(200, 100);
		helpButton.setPreferredSize(cancelButton.getPreferredSize());
		dataPanel.setLayout(gridBagLayout1);
		table.setToolTipText("");
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Enter, Tab, Delete and the Ctrl shortcuts for the table are handled in table_keyPressed.
        table.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent e) {
                table_keyPressed(e);
            }
        });
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		metaDataPanel.setBorder(border4);
		metaDataPanel.setPreferredSize(new Dimension(300, 300));
		dataPanel.setPreferredSize(new Dimension(250, 300));
		// The material name field can be neither edited nor focused.
		MixMixtureNameTextField.setRequestFocusEnabled(false);
		MixMixtureNameTextField.setEditable(false);
		mainPanel.setMinimumSize(new Dimension(280, 470));
		mainPanel.setPreferredSize(new Dimension(550, 470));
		importButton.setText(Translation.getDefault().getText("ImportMenu"));
		importButton.addActionListener(this::importButton_actionPerformed);

		commentLabel.setText(Translation.getDefault().getText("Comment"));

		commentTextArea.setRows(3);
		commentTextArea.setMaximumSize(new Dimension(500, 51));
		// Plain sans-serif at the size of a default label.
		commentTextArea.setFont(new Font("SansSerif", 0, (new JLabel())
				.getFont().getSize()));

		graphicButton.setBackground(SystemColor.text);
		graphicButton.setText(Translation.getDefault().getText("Grafik"));
		graphicButton.addActionListener(this::graphicButton_actionPerformed);
		typeComboBox.setAutoscrolls(true);
		typeComboBox.addItemListener(this::typeComboBox_itemStateChanged);

		typeLabel.setText(Translation.getDefault().getText("Messtyp"));
		getContentPane().add(mainPanel);

		// metaDataPanel grid: row 0 name, row 1 material, row 2 editor, row 3 comment, row 4 type,
		// row 5 pair or triple choice, row 7 scaling and row 8 axis names and units.
		metaDataPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		metaDataPanel.add(materialLabel, new GridBagConstraints(0, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		metaDataPanel.add(editorLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		metaDataPanel.add(editorTextField, new GridBagConstraints(1, 2, 2, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		metaDataPanel.add(tupelTripelLabel, new GridBagConstraints(0, 5, 1, 2,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		metaDataPanel.add(tupelTripelPanel, new GridBagConstraints(1, 5, 2, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, -1));

		tupelTripelPanel.add(pairRadioButton, null);
		tupelTripelPanel.add(tripelRadioButton, null);
		// A grid width of 0 is GridBagConstraints.REMAINDER, so the scaling panel spans the rest
		// of its row.
		metaDataPanel.add(scalingPanel, new GridBagConstraints(0, 7, 0, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
		scalingPanel.add(xScalingLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 10, 0, 15), 0, 0));
		scalingPanel.add(yScalingLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 10, 0, 15), 0, 0));
		scalingPanel.add(xLinearRadioButton, new GridBagConstraints(1, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		scalingPanel.add(xLogRadioButton, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		scalingPanel.add(yLinearRadioButton, new GridBagConstraints(1, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		scalingPanel.add(yLogRadioButton, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		metaDataPanel.add(namesPanel, new GridBagConstraints(0, 8, 0, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

		// namesPanel grid: a header row with the name and unit captions, then one row each for the
		// first input, the second input and the output.
		namesPanel.add(emptyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		namesPanel.add(namesLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 10), 0, 0));
		namesPanel.add(unitLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		namesPanel.add(x1Label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 10), 0, 0));
		namesPanel.add(x2Label, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 10), 0, 0));
		namesPanel.add(yLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 10), 0, 0));
		namesPanel.add(x1NameTextField, new GridBagConstraints(1, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));
		namesPanel.add(x1UnitTextField, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		namesPanel.add(x2NameTextField, new GridBagConstraints(1, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));
		namesPanel.add(x2UnitTextField, new GridBagConstraints(2, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		namesPanel.add(yNameTextField, new GridBagConstraints(1, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));
		namesPanel.add(yUnitTextField, new GridBagConstraints(2, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		metaDataPanel.add(MixMixtureNameTextField, new GridBagConstraints(1, 1,
				2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

		metaDataPanel.add(commentLabel, new GridBagConstraints(0, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));

		metaDataPanel.add(commentScrollPane, new GridBagConstraints(1, 3, 2, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));

		metaDataPanel.add(measurementNameTextField, new GridBagConstraints(1,
				0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

		metaDataPanel.add(typeComboBox, new GridBagConstraints(2, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		metaDataPanel.add(typeLabel, new GridBagConstraints(0, 4, 2, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));

		commentScrollPane.getViewport().add(commentTextArea, null);
		// Buttons at the bottom, table in the centre and metadata on the left.
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(okButton, null);
		buttonPanel.add(importButton, null);
		buttonPanel.add(graphicButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		// only when running inside the IDE
		if (Const.IS_RUNNING_IN_ECLIPSE) {
			// Fills the table from a two-dimensional grid on the clipboard through import2dButton.
			JButton import2dButton = new JButton("INTERNAL: Paste 2D");
			import2dButton.addActionListener(this::import2dButton);
			buttonPanel.add(import2dButton, null);
		}

		mainPanel.add(dataPanel, BorderLayout.CENTER);
		dataPanel.add(tableScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(metaDataPanel, BorderLayout.WEST);
		tableScrollPane.getViewport().add(table);
		// Registered before the constructor fills the combo box, so the first addItem already
		// renames the measurement.
		typeComboBox.addActionListener(this::typeComboBox_actionPerformed);

	}

    // ======================================================================
	// ====================== typeComboBox_actionPerformed ==================
	// ======================================================================

    private void typeComboBox_actionPerformed(ActionEvent e) {
        // Picking a type replaces the measurement name with that type's label.
        String text = typeComboBox.getSelectedItem().toString().trim();
        measurementNameTextField.setText(text);

    }

    // ======================================================================
	// ====================== showData ======================================
	// ======================================================================
	private void showData() {
		// Copies every stored field of the measurement into the widgets and loads its triples into
		// the table.
		measurementNameTextField.setText(measurement.getName());
		MixMixtureNameTextField.setText(mat.getName());
		editorTextField.setText(measurement.editor);
		commentTextArea.setText(measurement.text);

		// A noOfValues of 2 or 3 selects one button; any other value selects neither.
		pairRadioButton.setSelected(measurement.noOfValues == 2);
		tripelRadioButton.setSelected(measurement.noOfValues == 3);

        // 40 = linear, 41 = logarithmic
        xLinearRadioButton.setSelected(measurement.inputScaling1 == 40);
        xLogRadioButton.setSelected(measurement.inputScaling1 == 41);
        yLinearRadioButton.setSelected(measurement.outputScaling == 40);
        yLogRadioButton.setSelected(measurement.outputScaling == 41);

        x1NameTextField.setText(measurement.getInputName1());
        x1UnitTextField.setText(measurement.getInputUnit1());
        x2NameTextField.setText(measurement.getInputName2());
        x2UnitTextField.setText(measurement.getInputUnit2());
        yNameTextField.setText(measurement.getOutputName());
        yUnitTextField.setText(measurement.getOutputUnit());
        // The table receives the measurement's own ResultTripel objects, not copies, so cell edits
        // change them directly.
        data.removeAllElements();
        Collections.addAll(data, measurement.resTripelRefs);
        // Mindestens einen Eintrag anlegen
        if (measurement.resTripelRefs.length == 0) {
			data.add(new ResultTripel(null, null, null));
		}
		// Updates the second-input widgets and rebuilds the table; the radio buttons were already
		// set above.
		setNrColumns(measurement.noOfValues);
	}

	// ======================================================================
	// ========================== commitData ================================
	// ======================================================================
	private void commitData(KeyEvent e) {
		// Ends editing of the cell recorded by the renderer; a false result, such as for text that
		// is not a number, leaves the cursor where it is.
		boolean success = table.getCellEditor(focusRow, focusCol)
				.stopCellEditing();
		if (success) {
			// Moves one column right and wraps to column 0 of the next row; with 3 columns, cell
			// (4, 2) is followed by (5, 0).
			focusCol = focusCol == nrColumns - 1 ? 0 : focusCol + 1;
			if (focusCol == 0) {
				focusRow++;
				// Leaving the last row appends a blank row, so Enter or Tab on the last cell keeps
				// growing the table.
				if (focusRow == table.getRowCount()) {
					data.add(new ResultTripel(null, null, null));
					initTable();
				}
			}

			table.setRowSelectionInterval(focusRow, focusRow);
			table.setColumnSelectionInterval(focusCol, focusCol);
			// Consuming the key keeps JTable from applying its own Enter or Tab navigation on top
			// of this move.
			e.consume();
			// Keeps the last row in view after a row has been added.
			table.scrollRectToVisible(table.getCellRect(table.getModel()
					.getRowCount() - 1, 1, true));

		}

	}

	// ======================================================================
	// ======================== deleteRows ==================================
	// ======================================================================
	private void deleteRows() {
		// Deletes every selected row from the shared vector and keeps at least one row in the
		// table.
		boolean atLeastOneRowFound = false;
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			// Selected rows come in ascending order and each removal shifts later rows up by one,
			// so subtracting i finds them: selection {2, 3, 5} removes indexes 2, 2 and 3.
			data.removeElementAt(rows[i] - i);
			atLeastOneRowFound = true;
		}
		if (atLeastOneRowFound) {
			initTable();
		}
		// An empty table gets one blank row again so editing can continue.
		if (table.getRowCount() == 0) {
			data.add(new ResultTripel(null, null, null));
			initTable();
		}
	}

	// ======================================================================
	// ========================== copyRows ==================================
	// ======================================================================
	private void copyRows() {

		// Copies the selected block to the system clipboard as tab-separated text.
		Clipboard system;
		StringBuilder sbf = new StringBuilder();
		int numcols = table.getSelectedColumnCount();
		int numrows = table.getSelectedRowCount();
		int[] rowsselected = table.getSelectedRows();
		int[] colsselected = table.getSelectedColumns();
		// the selection has to be a contiguous rectangle
		if (!((numrows - 1 == rowsselected[rowsselected.length - 1]
				- rowsselected[0]) && (numrows == rowsselected.length) && (numcols
				- 1 == colsselected[colsselected.length - 1] - colsselected[0]) 
				&& (numcols == colsselected.length))) {
			// The message text is fixed and not translated.
			JOptionPane.showMessageDialog(this, "Invalid Copy Selection",
					"Invalid Copy Selection", JOptionPane.ERROR_MESSAGE);
			return;
		}

        for (int i = 0; i < numrows; i++) {
			for (int j = 0; j < numcols; j++) {
                // Cells are written with a decimal comma, a tab between columns and a newline
                // after each row; 1.5 and 20.0 give "1,5\t20,0\n", and an empty cell gives "".
                sbf.append(Objects.toString(table.getValueAt(rowsselected[i], colsselected[j]), "").replace('.', ','));
                if (j < numcols - 1) {
					sbf.append("\t");
				}
            }

			sbf.append("\n");
        }

		// The StringSelection is both the clipboard content and its owner.
		StringSelection stsel = new StringSelection(sbf.toString());
        system = Toolkit.getDefaultToolkit().getSystemClipboard();
		system.setContents(stsel, stsel);

	}

	// ======================================================================
	// ======================== pasteRows ===================================
	// ======================================================================
	private void pasteRows(KeyEvent e) {
		Clipboard system;
		system = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Pasting starts at the top-left cell of the current selection.
		int startRow = (table.getSelectedRows())[0];
		int startCol = (table.getSelectedColumns())[0];
		try {
			// Only plain text can be pasted; other clipboard content throws and is logged below.
			String trstring = (String) (system.getContents(this))
					.getTransferData(DataFlavor.stringFlavor);
            // StringTokenizer skips empty tokens, so blank lines and empty cells vanish: "1\t\t2"
            // fills two neighbouring columns.
            StringTokenizer st1 = new StringTokenizer(trstring, "\n");
            for (int i = 0; st1.hasMoreTokens(); i++) {
				String rowstring = st1.nextToken();
                StringTokenizer st2 = new StringTokenizer(rowstring, "\t");
                for (int j = 0; st2.hasMoreTokens(); j++) {
                    String value = st2.nextToken();
                    // Text running past the last row appends a blank row and rebuilds the table
                    // before the value is written.
                    if (startRow + i >= table.getRowCount()) {
						data.add(new ResultTripel(null, null, null));
						initTable();
					}
					// Values beyond the last column are dropped.
					if ((startRow + i < table.getRowCount())
							&& (startCol + j < table.getColumnCount())) {
						// Goes through MeasurementModel.setValueAt with a String, which converts a
						// decimal comma and throws on text that is not a number.
						table.setValueAt(value, startRow + i, startCol + j);
					} 
				}
			}
			// Stops editing and moves on just as Enter does; a failing value skips this step and
			// leaves the earlier cells filled.
			commitData(e);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}
    }

    /**
     * Reads a grid from the clipboard whose first row holds the second-input values and whose
     * later rows start with a first-input value followed by one output per second-input value, and
     * turns each output cell into one triple.
     */
    private void import2dButton(ActionEvent event) {
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        ArrayList<ArrayList<Double>> table = new ArrayList<>();
        String trstring;
        try {
            trstring = (String) (clip.getContents(this)).getTransferData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException e) { // return on error
            LOGGER.log(Level.WARNING, "Encountered exception", e);
            return;
        }
        // Numbers are parsed with a decimal comma, so "1,5" gives 1.5.
        NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY); // decimal comma

        StringTokenizer st1 = new StringTokenizer(trstring, "\n");

        while (st1.hasMoreTokens()) {
            String rowstring = st1.nextToken();
            StringTokenizer st2 = new StringTokenizer(rowstring, "\t");
            ArrayList<Double> row = new ArrayList<>();

            while (st2.hasMoreTokens()) {
                String value = st2.nextToken();
                try {
                    // A cell that does not parse is skipped, which moves the later values of that
                    // row one place to the left.
                    row.add(nf.parse(value.strip()).doubleValue());
                } catch (ParseException e) { // no number, skip it
                }
            }
            table.add(row);
        }

        // Setting data:

        // The topmost row holds the second input values,
        // the first column of each following row the first input value
        data.clear();
        for (int i = 1; i < table.size(); i++) { // row 0 holds the second input values
            ArrayList<Double> sequences = table.get(0);
            ArrayList<Double> row = table.get(i);
            for (int j = 1; j < row.size(); j++) { // column 0 holds the first input value
                double value;
                // Values for measurement type 103 are divided by 1000, so a cell of 2500 is stored
                // as 2.5.
                if (measurement.type == 103) {
                    value = row.get(j) / 1000;
                } else {
                    value = row.get(j);
                }
                // The column count is not changed here; the table shows the triples with whatever
                // nrColumns currently is.
                data.add(new ResultTripel(row.get(0), sequences.get(j - 1), value));
            }
        }

        // Finishing
        initTable();

    }

    private void table_keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		// Delete removes rows only while no cell is being edited; cut, copy and paste need Ctrl.
		if ((code == KeyEvent.VK_ENTER) || (code == KeyEvent.VK_TAB)) {
			// Both keys go through commitData, which consumes the event only when editing could be
			// stopped.
			commitData(e);
		} else if (code == KeyEvent.VK_DELETE && !table.isEditing()) {
			deleteRows();
		} else if (code == KeyEvent.VK_X && e.isControlDown()) { // cut
			// Cut copies the selected block and then deletes the selected rows as a whole, even
			// when only some of their columns were selected.
			copyRows();
			deleteRows();
		} else if (code == KeyEvent.VK_C && e.isControlDown()) { // copy
			copyRows();
		} else if (code == KeyEvent.VK_V && e.isControlDown()) { // paste
			pasteRows(e);
        }
	}

	// ======================================================================
	// ==================== importButton_actionPerformed ====================
	// ======================================================================

	private void importButton_actionPerformed(ActionEvent e) {

        // Records whether this import switched the table to triples, so the switch can be undone
        // afterwards.
        boolean revert = false;

		if (lastPath == null) {
            // The first import of a session starts in the install directory.
            lastPath = Config.INSTALLPATH.toFile();
        }

        final SystemFileChooser chooser = new SystemFileChooser(lastPath);

        int returnVal = chooser.showOpenDialog(this);
		// Cancelling the file chooser imports nothing.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = chooser.getSelectedFile().getAbsolutePath();

			// switch to triples if the file does not contain pairs; the table's columns count,
			// since the fixed measurement types set them without selecting a radio button
			if (nrColumns == 2) {
                if (!ImportValueFilter.fileContainsMeasurementPairs(fileName)) {
					revert = true;
				}
            }
            if (revert) {
				tripelRadioButton.setSelected(true);
				pairRadioButton.setSelected(false);
				setNrColumns(3);
			}
            ImportValueFilter filter = new ImportValueFilter();
			try {

                // Axis names are handed to the importer in the order x1, y, x2.
                String[] tripleNames = new String[3];
                tripleNames[0] = (x1NameTextField.getText());
                tripleNames[1] = (yNameTextField.getText());
                tripleNames[2] = (x2NameTextField.getText());

				// Triples are requested when the table has 3 columns; each returned row becomes
				// one ResultTripel, and all existing rows are replaced only after the import has
				// succeeded.
				double[][] vals = filter.importValue(fileName, nrColumns == 3, tripleNames);
                data.removeAllElements();
                for (double[] val : vals) {
					ResultTripel entry = nrColumns == 2 ? new ResultTripel(val[0], val[1]) : new ResultTripel(val[0], val[1], val[2]);
					data.add(entry);
				}

				initTable();
			} catch (PAMException pe) {
				// A failed import shows its message and leaves the table as it was.
				Utils.showMessageDialog(pe.getMessage(), this);
			}

            // The next file chooser opens in the directory of this file.
            lastPath = Paths.get(fileName).getParent().toFile();
        }
		// restore the original settings
		if (revert) {
			tripelRadioButton.setSelected(false);
			pairRadioButton.setSelected(true);
			setNrColumns(2);
		}

	}

    private void cancelButton_actionPerformed(ActionEvent e) {
		cancel();

    }

	// ======================================================================
	// ====================== cancel ========================================
	// ======================================================================
	private boolean cancel() {

		// Commits a pending cell edit so that dataChanged sees it.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}

		boolean update = false;

		boolean noChanges = true;
		boolean cancel = false;

		// ob Veraenderung stattgefunden hat
		if (isNewMeasurement) {
			noChanges = false;
		} else {
			noChanges = !dataChanged();
		}

		if (!noChanges) {
			// The prompt either saves, returns to the dialog, or discards; discarding puts the
			// copied original triples back into the measurement, because the table changed the
			// original objects in place.
			DataChangedDialog saveDialog = new DataChangedDialog(mat);
			saveDialog.setLocationRelativeTo(this);
			saveDialog.setVisible(true);
			update = saveDialog.save;
			cancel = saveDialog.backToDialog;

			if (update) {
				update();
			} else if (!cancel) {
				measurement.resTripelRefs = oldResultTripel;
				dispose();
			}
		} else {
			dispose();
		}

        return true;
    }

	// ======================================================================
	// ====================== update ========================================
	// ======================================================================
	private void update() {

		// Saves from the cancel prompt: commits the edit, copies the widgets into the measurement,
		// validates, stores, and then reloads the material and redraws the diagram.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}

		getData();

		// If no name or no editor, display error message, else insert
		// measurement
		if ((measurement.name.length() != 0) && (measurement.editor.length() != 0)) {
			try {
				if (isNewMeasurement) {
					DataAccess.insertMeasurement(measurement, true);
				} else {
					DataAccess.updateMeasurement(measurement, true);
				}
				dispose();
            } catch (SQLException exc) {
				Utils.showErrorMessageDialog(this, Translation.getDefault().getText("MeasurementCreatingError"));
			}
			PAMFrame.pamFrame.reloadMaterial(); // reload the material

			// create names und store data
			getData(); // to get name and units

			// Builds an OTHER-type diagram from the saved measurement and the main frame's current
			// material and shows it in the main frame.
			DiagramDataSet data = new DiagramDataSet(DiagramTypes.OTHER);
			List<PointSequence> pointSequences = DiagramUtil.prepareMeasurementData(data, measurement,
						PAMFrame.pamFrame.getMaterial(),
						Translation.getDefault());
			for (PointSequence ps : pointSequences) {
				data.addSequence(ps, null);
			}
			pamFrame.pamGrphicDiagram.setDiagramDataSet(data);

		} else {
			Utils.showErrorMessageDialog(this, Translation.getDefault().getText("MeasurementMissingNameOrEditor"));
		}

	}

	// ======================================================================
	// ====================== okButton_actionPerformed ======================
	// ======================================================================

	private void okButton_actionPerformed(ActionEvent e) {

		// A false result from stopCellEditing means the editor rejected its text, which leads to
		// the "IncorrectInput" message.
		boolean inputValidator = true;
		if (table.isEditing()) {
			inputValidator = table.getCellEditor().stopCellEditing();
		}
		if (inputValidator) {
			// Writes the widgets and non-blank rows into the measurement before it is validated
			// and stored.
			getData(); // get measurement data into the measurement object

			// If no name or no editor, display error message, else insert
			// measurement
			if ((measurement.name.length() != 0) && (measurement.editor.length() != 0)) {
				try {
					if (isNewMeasurement) {
						DataAccess.insertMeasurement(measurement, true);
					} else {
						DataAccess.updateMeasurement(measurement, true);
					}
					dispose();
				} catch (SQLException exc) {
					Utils.showErrorMessageDialog(this, Translation.getDefault().getText("MeasurementCreatingError"));
				}
				// Runs after a database error as well as after a successful store.
				PAMFrame.pamFrame.reloadMaterial(); // reload the material

				// create names und store data and show the result
                graphicButton_actionPerformed(e); // and show the graphic
											// (if possible)
			} else {
				Utils.showErrorMessageDialog(this, Translation.getDefault().getText("MeasurementMissingNameOrEditor"));
			}
		} else {
			JOptionPane.showMessageDialog(null, Translation.getDefault().getText("IncorrectInput"));
		}
	}

	// ======================================================================
	// ======================= dataChanged ==================================
	// ======================================================================

	private boolean dataChanged() {
		// measurementname:
		if (measurement.name != null) {
			if (!measurement.name.trim().equals(measurementNameTextField.getText().trim())) {
				return true;
			}
		} else if ((measurementNameTextField.getText() != null)
				&& (!(measurementNameTextField.getText().trim()).equals(""))) {
			return true;
		}

		// editor:
		if (measurement.editor != null) {
			if (!measurement.editor.trim().equals(editorTextField.getText().trim())) {
				return true;
			}
		} else if ((editorTextField.getText() != null)
				&& (!(editorTextField.getText().trim()).equals(""))) {
			return true;
		}

		// commenttext:
		if (measurement.text != null) {
			if (!measurement.text.trim().equals(commentTextArea.getText().trim())) {
				return true;
			}
		} else if ((commentTextArea.getText() != null) && !(commentTextArea.getText().trim()).equals("")) {
			return true;
		}

		// Number of values
		if (measurement.noOfValues != nrColumns) {
			// Switching between pairs and triples counts as a change.
			return true;
		}

		// Scaling (40 = linear, 41 = logarithmic):
		// X (1&2):
		if (measurement.inputScaling1 != (xLinearRadioButton.isSelected() ? 40 : 41))
			return true;
		// getData always stores 40 here, so any other stored value counts as a change.
		if (measurement.inputScaling2 != 40)
			return true;
		if (measurement.outputScaling != (yLinearRadioButton.isSelected() ? 40 : 41))
			return true;

		// Names:
		// name 1:
		if (measurement.inputName1 != null) {
			if (!measurement.inputName1.trim().equals(x1NameTextField.getText().trim()))
				return true;
		} else if ((x1NameTextField.getText() != null)
				&& !(x1NameTextField.getText().trim()).equals(""))
			return true;

		// name 2:
		if (measurement.inputName2 != null) {
			if (!measurement.inputName2.trim().equals(x2NameTextField.getText().trim()))
				return true;
		} else if ((x2NameTextField.getText() != null)
				&& !(x2NameTextField.getText().trim()).equals(""))
			return true;

		// name y:
		if (measurement.outputName != null) {
			if (!measurement.outputName.trim().equals(yNameTextField.getText().trim()))
				return true;
		} else if ((yNameTextField.getText() != null)
				&& !(yNameTextField.getText().trim()).equals(""))
			return true;

		// Unit:
		// unit 1:
		if (measurement.inputUnit1 != null) {
			if (!measurement.inputUnit1.trim().equals(x1UnitTextField.getText().trim()))
				return true;
		} else if ((x1UnitTextField.getText() != null)
				&& !(x1UnitTextField.getText().trim()).equals(""))
			return true;

		// unit 2:
		if (measurement.inputUnit2 != null) {
			if (!measurement.inputUnit2.trim().equals(x2UnitTextField.getText().trim()))
				return true;
		} else if ((x2UnitTextField.getText() != null)
				&& !(x2UnitTextField.getText().trim()).equals(""))
			return true;

		// unit y:
		if (measurement.outputUnit != null) {
			if (!measurement.outputUnit.trim().equals(yUnitTextField.getText().trim()))
				return true;
		} else if ((yUnitTextField.getText() != null)
				&& !(yUnitTextField.getText().trim()).equals(""))
			return true;

        // exclude tripels, consisting of only null values ("illegal tripels")

        for (int i = 0; i < data.size(); i++) {
			ResultTripel tripel = data.elementAt(i);
            if (tripel == null) {
				data.removeElementAt(i);
				i--;
			} else if (tripel.input1 == null && tripel.input2 == null
					&& tripel.output == null) {
				data.removeElementAt(i);
				i--;
			}
        }

        // compare measurement tripels in database with table tripels
        if (data.size() != oldResultTripel.length) {
			return true;
		}
        for (int i = 0; i < data.size(); i++) {
            if (!data.elementAt(i).equals(oldResultTripel[i])) {
				return true;
			}
		}

		return false;
	}

	// ======================================================================
	// ======================= getData ======================================
	// ======================================================================

	private void getData() {
		// Copies every widget into the measurement; name and editor are checked by the callers
		// afterwards.
		measurement.name = measurementNameTextField.getText();
		measurement.editor = editorTextField.getText();
		measurement.text = commentTextArea.getText();
		measurement.noOfValues = nrColumns;
        // Scaling codes: 40 when the linear button is selected, 41 otherwise; the second input is
        // always stored as 40.
        measurement.inputScaling1 = xLinearRadioButton.isSelected() ? 40 : 41;
        measurement.inputScaling2 = 40;
        measurement.outputScaling = yLinearRadioButton.isSelected() ? 40 : 41;
        measurement.inputName1 = x1NameTextField.getText();
        measurement.inputName2 = x2NameTextField.getText();
        measurement.outputName = yNameTextField.getText();
        measurement.inputUnit1 = x1UnitTextField.getText();
        measurement.inputUnit2 = x2UnitTextField.getText();
        measurement.outputUnit = yUnitTextField.getText();

        // exclude lines, consisting of only null values ("illegal tripels")

        for (int i = 0; i < data.size(); i++) {
			ResultTripel tripel = data.elementAt(i);
            if (tripel == null) {
				data.removeElementAt(i);
				i--;
			} else if (tripel.input1 == null && tripel.input2 == null
					&& tripel.output == null) {
				data.removeElementAt(i);
				i--;
			}
        }

        // The new array refers to the same ResultTripel objects as the table, not to copies.
        measurement.resTripelRefs = new ResultTripel[data.size()];

        for (int i = 0; i < data.size(); i++) {
			measurement.resTripelRefs[i] = data.elementAt(i);
		}

    }

	// ======================================================================
	// ====================== typeComboBox_itemStateChanged =================
	// ======================================================================

    private void typeComboBox_itemStateChanged(ItemEvent e) {

        // disable the scaling buttons
        xLogRadioButton.getModel().setEnabled(false);
        yLinearRadioButton.getModel().setEnabled(false);
        yLogRadioButton.getModel().setEnabled(false);
        xLinearRadioButton.getModel().setEnabled(false);

        // get type
        ComboBoxElement element = (ComboBoxElement) typeComboBox.getSelectedItem();
		// The type is written into the measurement at once, before any save.
		measurement.type = element.getID();

		switch (element.getID()) {
            // Free type: every choice is unlocked and editable, and the clicks preset logarithmic
            // axes and triples through the usual listeners.
            case 100: // free type
                xLogRadioButton.getModel().setEnabled(true);
                yLinearRadioButton.getModel().setEnabled(true);
                yLogRadioButton.getModel().setEnabled(true);
                xLinearRadioButton.getModel().setEnabled(true);
                pairRadioButton.getModel().setEnabled(true);
                tripelRadioButton.getModel().setEnabled(true);

                yLogRadioButton.doClick();
                xLogRadioButton.doClick();
                tripelRadioButton.doClick();

                x1UnitTextField.setEditable(true);
                x1NameTextField.setEditable(true);
                yNameTextField.setEditable(true);
                yUnitTextField.setEditable(true);
                x2NameTextField.setEditable(true);
                x2UnitTextField.setEditable(true);
                measurementNameTextField.setEditable(true);
                initTable();
                break;
            // Fixed types lock the radio buttons, so the following doClick calls fire nothing; the
            // explicit setSelected calls and the final setNrColumns are what set the scaling and
            // the column count. Viscosity uses logarithmic axes and triples of temperature, shear
            // rate and viscosity.
            case 101: // viscosity
                pairRadioButton.getModel().setEnabled(false);
                tripelRadioButton.getModel().setEnabled(false);

                xLogRadioButton.setSelected(true);
                xLogRadioButton.doClick();
                yLogRadioButton.setSelected(true);
                yLogRadioButton.doClick();
                tripelRadioButton.doClick();

                x1NameTextField.setText(Translation.getDefault().getText("Temperatur"));
                x1UnitTextField.setText("\u00b0C");
                yNameTextField.setText(Translation.getDefault().getText("Viskositaet"));
                yUnitTextField.setText("Pas");
                x2NameTextField.setText(Translation.getDefault().getText("Schergeschwindigkeit"));

                // Names, units and the measurement name are locked so the fixed type keeps its
                // labels.
                measurementNameTextField.setEditable(false);
                x1UnitTextField.setEditable(false);
                x1NameTextField.setEditable(false);
                yNameTextField.setEditable(false);
                yUnitTextField.setEditable(false);
                x2NameTextField.setEditable(false);
                x2UnitTextField.setEditable(false);

                x2UnitTextField.setText("1/s");
                setNrColumns(3);
                break;

            // Density: linear axes and triples of temperature, pressure and density.
            case 102: // density
                pairRadioButton.getModel().setEnabled(false);
                tripelRadioButton.getModel().setEnabled(false);

                tripelRadioButton.doClick();
                xLinearRadioButton.setSelected(true);
                xLinearRadioButton.doClick();
                yLinearRadioButton.setSelected(true);
                yLinearRadioButton.doClick();

                x1NameTextField.setText(Translation.getDefault().getText("Temperatur"));
                x1UnitTextField.setText("\u00b0C");
                yNameTextField.setText(Translation.getDefault().getText("Density"));
                yUnitTextField.setText("g/cm\u00b3");
                x2NameTextField.setText(Translation.getDefault().getText("Druck"));

                measurementNameTextField.setEditable(false);
                x1UnitTextField.setEditable(false);
                x1NameTextField.setEditable(false);
                yNameTextField.setEditable(false);
                yUnitTextField.setEditable(false);
                x2NameTextField.setEditable(false);
                x2UnitTextField.setEditable(false);

                x2UnitTextField.setText("bar");
                setNrColumns(3);
                break;
            // Specific volume: linear axes and triples of temperature, pressure and specific
            // volume.
            case 103: // specific volume
                pairRadioButton.getModel().setEnabled(false);
                tripelRadioButton.getModel().setEnabled(false);
                tripelRadioButton.doClick();
                xLinearRadioButton.setSelected(true);
                xLinearRadioButton.doClick();
                yLinearRadioButton.setSelected(true);
                yLinearRadioButton.doClick();

                x1NameTextField.setText(Translation.getDefault().getText("Temperatur"));
                x1UnitTextField.setText("\u00b0C");
                measurementNameTextField.setEditable(false);
                yNameTextField.setText(Translation.getDefault().getText("SpezVolumen"));
                yUnitTextField.setText("cm\u00b3/g");

                x1UnitTextField.setEditable(false);
                x1NameTextField.setEditable(false);
                yNameTextField.setEditable(false);
                yUnitTextField.setEditable(false);
                x2NameTextField.setEditable(false);
                x2UnitTextField.setEditable(false);

                x2NameTextField.setText(Translation.getDefault().getText("Druck"));
                x2UnitTextField.setText("bar");
                setNrColumns(3);
                break;

            // Heat conductivity: linear axes and pairs of temperature and conductivity; the
            // second-input fields keep their text but are disabled by setNrColumns(2).
            case 104: // heat conductivity
                pairRadioButton.getModel().setEnabled(false);
                tripelRadioButton.getModel().setEnabled(false);
                xLinearRadioButton.setSelected(true);
                xLinearRadioButton.doClick();
                yLinearRadioButton.setSelected(true);
                yLinearRadioButton.doClick();
                pairRadioButton.doClick();

                x1NameTextField.setText(Translation.getDefault().getText("Temperatur"));
                x1UnitTextField.setEditable(false);
                x1NameTextField.setEditable(false);
                yNameTextField.setEditable(false);
                yUnitTextField.setEditable(false);
                x2NameTextField.setEditable(false);
                x2UnitTextField.setEditable(false);

                x1UnitTextField.setText("\u00b0C");
                yNameTextField.setText(Translation.getDefault().getText("HeatConductivityTT"));
                yUnitTextField.setText("W/(mK)");
                measurementNameTextField.setEditable(false);
                setNrColumns(2);
                break;

            // Heat capacity: linear axes and pairs of temperature and specific heat capacity.
            case 105: // heat capacity
                pairRadioButton.getModel().setEnabled(false);
                tripelRadioButton.getModel().setEnabled(false);
                pairRadioButton.doClick();
                xLinearRadioButton.setSelected(true);
                xLinearRadioButton.doClick();
                yLinearRadioButton.setSelected(true);
                yLinearRadioButton.doClick();

                x1NameTextField.setText(Translation.getDefault().getText("Temperatur"));
                x1UnitTextField.setEditable(false);
                x1NameTextField.setEditable(false);
                yNameTextField.setEditable(false);
                yUnitTextField.setEditable(false);
                x2NameTextField.setEditable(false);
                x2UnitTextField.setEditable(false);

                x1UnitTextField.setText("\u00b0C");
                yNameTextField.setText(Translation.getDefault().getText("SpezWaermekapazitaet"));
                yUnitTextField.setText("J/(gK)");
                measurementNameTextField.setEditable(false);
                setNrColumns(2);
                break;

            // Enthalpy: linear axes and pairs of temperature and enthalpy.
            case 106: // enthalpy
                pairRadioButton.getModel().setEnabled(false);
                tripelRadioButton.getModel().setEnabled(false);
                xLinearRadioButton.setSelected(true);
                xLinearRadioButton.doClick();
                yLinearRadioButton.setSelected(true);
                yLinearRadioButton.doClick();
                pairRadioButton.doClick();

                x1NameTextField.setText(Translation.getDefault().getText("Temperatur"));
                x1UnitTextField.setEditable(false);
                x1NameTextField.setEditable(false);
                yNameTextField.setEditable(false);
                yUnitTextField.setEditable(false);
                x2NameTextField.setEditable(false);
                x2UnitTextField.setEditable(false);

                x1UnitTextField.setText("\u00b0C");
                yNameTextField.setText(Translation.getDefault().getText("Enthalpy"));
                yUnitTextField.setText("J/g");
                measurementNameTextField.setEditable(false);
                setNrColumns(2);
                break;

            // Fiber length distribution: linear axes and pairs of length in metres and a
            // dimensionless output.
            case 107: // fiber length distributions
                pairRadioButton.getModel().setEnabled(false);
                tripelRadioButton.getModel().setEnabled(false);
                xLinearRadioButton.setSelected(true);
                xLinearRadioButton.doClick();
                yLinearRadioButton.setSelected(true);
                yLinearRadioButton.doClick();
                pairRadioButton.doClick();

                x1NameTextField.setText(Translation.getDefault().getText("FiberLengthDistribution_Length"));
                x1UnitTextField.setEditable(false);
                x1NameTextField.setEditable(false);
                yNameTextField.setEditable(false);
                yUnitTextField.setEditable(false);
                x2NameTextField.setEditable(false);
                x2UnitTextField.setEditable(false);

                x1UnitTextField.setText("m");
                yNameTextField.setText(Translation.getDefault().getText("MeasurementOutputValue_fiber_length_distribution"));
                yUnitTextField.setText("1");
                measurementNameTextField.setEditable(false);
                setNrColumns(2);
                break;
            default:
                break;
		}
	}

	// ======================================================================
	// ======================== graphicButton_actionPerformed ===============
	// ======================================================================

	private void graphicButton_actionPerformed(ActionEvent e) {

		// Writes the current widget state into the measurement object and strips blank rows from
		// the table, even when the change is never saved, then plots it against the main frame's
		// current material.
		getData(); // get measurement data into the measurement object
		DiagramDataSet data = new DiagramDataSet(DiagramTypes.OTHER);
		List<PointSequence> pointSequences = DiagramUtil.prepareMeasurementData(data, measurement,
				pamFrame.getMaterial(), Translation.getDefault());
		for (PointSequence ps : pointSequences) {
			data.addSequence(ps, null);
		}
        pamFrame.pamGrphicDiagram.setDiagramDataSet(data);
    }
}
