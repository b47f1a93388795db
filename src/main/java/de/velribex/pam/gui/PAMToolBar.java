/*
 * Builds the main window's icon toolbar and keeps its buttons' enabled state and tooltips in step
 * with the current material. The constructor makes flat icon buttons and toggle check boxes. It
 * hands print, surface export, zoom and measure to pamFrame.pamGrphicDiagram for wiring, and
 * forwards the other clicks to PAMFrame menu handlers. Afterwards the owner calls
 * setMaterialSelected, setMeasurementAvailable and setRegessionIconsEnable. The last of these
 * reads a Material's measurements and attributes to decide which diagram buttons can be used. The
 * constructor dereferences pamFrame.pamGrphicDiagram, so that diagram must exist before the
 * toolbar is built.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PAMException;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.MaterialDensity;
import de.velribex.pam.calculations.MaterialRheology;
import de.velribex.pam.calculations.PressureDependentDensityFunction;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.InapplicableAttributeException;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Temperaturansatz;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Fixed, non-floating toolbar whose buttons are laid out in four groups separated by struts.
 */
public class PAMToolBar extends JToolBar {

	private static final Logger LOGGER = Utils.getLogger(PAMToolBar.class);

	private static final long serialVersionUID = -7289438122886445868L;
	/**
	 * Receives the forwarded button actions, and its diagram owns the print, export, zoom and
	 * measure controls.
	 */
	private final PAMFrame pamFrame;
	private JButton exportButton;
	private JButton printButton;
	private JButton exportSurface;
	JButton newMaterialButton;
	private JButton measurementButton;
	JButton searchButton;
	private JButton compareMaterialsButton;
	private JButton rheologicWithTempShiftButton;
	private JButton rheologicButton;
	private JButton densityAtPressureButton;
	private JButton densityButton;
	private JButton heatButton;
	private JButton specHeatButton;
	private JButton enthalpyButton;
	/**
	 * A check box rather than a button, so zoom-in stays selected as a mode until it is toggled
	 * off.
	 */
	private JCheckBox zoomInButton;
	private JButton zoomNormalButton;
	private JButton zoomOutButton;
	private JCheckBox measureButton;

	public PAMToolBar( PAMFrame pamFrame ) {
		this.pamFrame = pamFrame;

		setFloatable( false );
		setBorderPainted( true );
		// Wraps the look-and-feel border with 2 px padding at top and left and 1 px at bottom and
		// right.
		setBorder( BorderFactory.createCompoundBorder( getBorder(), BorderFactory.createEmptyBorder( 2, 2, 1, 1 ) ) );

		// Any exception while building is logged at WARNING and the constructor returns normally.
		// Because every add call comes after the last create call, a failure while creating a
		// button means nothing is added to the toolbar.
		try {
			Translation translation = Translation.getDefault();

			exportButton = createButton( translation.getText( "Export" ), PamIcons._35FLOPPY );
			exportButton.addActionListener( this::exportButton_actionPerformed );

			printButton = createButton( translation.getText( "PrintMenu" ), PamIcons.SHDOCVW_017 );
			// No listener is attached here; the diagram wires the print action to this button
			// itself.
			pamFrame.pamGrphicDiagram.addPrintButton( printButton );

			exportSurface = createButton( translation.getText( "GraphicExportTT" ), PamIcons.GRAPHIC_EXPORT );
			pamFrame.pamGrphicDiagram.addExportSurfaceButton( exportSurface );

			newMaterialButton = createButton( translation.getText( "CreateMaterialTT" ), PamIcons._15 );
			newMaterialButton.addActionListener( this::newMaterialButton_actionPerformed );

			measurementButton = createButton( translation.getText( "MeasurementTT" ), PamIcons.GRAPH02 );
			measurementButton.addActionListener( this::measurementButton_actionPerformed );

			searchButton = createButton( translation.getText( "SearchTT" ), PamIcons._25_FIND_FILE );
			searchButton.addActionListener( this::searchButton_actionPerformed );

			compareMaterialsButton = createButton( translation.getText( "CompareMaterialsTT" ), PamIcons.COMPARE_MATERIALS );
			compareMaterialsButton.addActionListener( this::compareMaterials_actionPerformed );

			rheologicWithTempShiftButton = createButton( translation.getText( "TempVerschiebFaktor" ), PamIcons.TEMP_SHIFT );
			// This and the following lambdas drop the ActionEvent, because the matching PAMFrame
			// handlers take no argument.
			rheologicWithTempShiftButton.addActionListener( event -> rheologicWithTempShiftButton_actionPerformed() );

			rheologicButton = createButton( translation.getText( "Rheology" ), PamIcons.WATER );
			rheologicButton.addActionListener( event -> rheologicButton_actionPerformed() );

			densityAtPressureButton = createButton( translation.getText( "DensityAtPressure" ), PamIcons.DENSITY_WITH_PRESSURE_SHIFT );
			densityAtPressureButton.addActionListener( event -> densityAtPressureButton_actionPerformed() );

			densityButton = createButton( translation.getText( "Density" ), PamIcons.FOLDER_COMPRESSED );
			densityButton.addActionListener( event -> densityButton_actionPerformed() );

			heatButton = createButton( translation.getText( "HeatConductivityTT" ), PamIcons._13B );
			heatButton.addActionListener( event -> heatButton_actionPerformed() );

			specHeatButton = createButton( translation.getText( "ThermalCapacityTT" ), PamIcons.FIRE );
			specHeatButton.addActionListener( event -> specHeatButton_actionPerformed() );

			enthalpyButton = createButton( translation.getText( "Enthalpy" ), PamIcons.LITENING );
			enthalpyButton.addActionListener( event -> enthalpyButton_actionPerformed() );

			// Zoom in and measure are toggles; the diagram owns their selection and the action
			// behind them.
			zoomInButton = createCheckBox( translation.getText( "ZoomInTT" ), PamIcons.ZOOM_PLUS );
			pamFrame.pamGrphicDiagram.addZoomInButton( zoomInButton );

			zoomNormalButton = createButton( translation.getText( "ZoomNormalTT" ), PamIcons.ZOOM1 );
			pamFrame.pamGrphicDiagram.addZoomToFullSizeButton( zoomNormalButton );

			zoomOutButton = createButton( translation.getText( "ZoomOutTT" ), PamIcons.ZOOM_MINUS );
			pamFrame.pamGrphicDiagram.addZoomOutButton( zoomOutButton );

			measureButton = createCheckBox( translation.getText( "MeasureTT" ), PamIcons.TRIANGLE );
			pamFrame.pamGrphicDiagram.addMeasureButton( measureButton );

			add( exportButton );
			add( printButton );
			add( exportSurface );

			// A 25 px gap separates the file actions from the material actions; the later struts
			// separate the remaining groups the same way.
			add( Box.createHorizontalStrut( 25 ) );

			add( newMaterialButton );
			add( measurementButton );
			add( searchButton );
			add( compareMaterialsButton );

			add( Box.createHorizontalStrut( 25 ) );

			add( rheologicWithTempShiftButton );
			add( rheologicButton );

			add( densityAtPressureButton );
			add( densityButton );

			add( heatButton );
			add( specHeatButton );
			add( enthalpyButton );

			add( Box.createHorizontalStrut( 25 ) );

			add( zoomInButton );
			add( zoomNormalButton );
			add( zoomOutButton );
			add( measureButton );

			add( Box.createHorizontalStrut( 25 ) );

			// Horizontal glue takes up the spare width so the buttons stay packed at the leading
			// edge.
			add( Box.createHorizontalGlue() );

			doLayout();
		} catch (Exception ex) {
			LOGGER.log( Level.WARNING, "Encountered Exception", ex );
		}

	}

	/**
	 * Makes a flat icon button whose bevel frame shows only while the pointer is over it and the
	 * button is enabled. The tooltip doubles as its only label.
	 */
	private JButton createButton( String toolTipText, ImageIcon icon ) throws Exception {
		// Both alignments return 0.5 so the toolbar's box layout centres the button in its row,
		// whatever its icon size.
		JButton button = new JButton() {
			private static final long serialVersionUID = -8424406485290185883L;

			/**
			 * Komponente horizontal zentrieren
			 **/
			@Override
			public float getAlignmentX() {
				return 0.5F;
			}

			/**
			 * Komponente vertikal zentrieren
			 **/
			@Override
			public float getAlignmentY() {
				return 0.5F;
			}
		};

		// On enter, the frame is painted only if the button is enabled, so disabled buttons give
		// no hover feedback. On exit it is always hidden.
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseEntered( MouseEvent e ) {
				AbstractButton b = (AbstractButton) e.getSource();
				b.setBorderPainted( b.isEnabled() );
			}

			@Override
			public void mouseExited( MouseEvent e ) {
				AbstractButton b = (AbstractButton) e.getSource();
				b.setBorderPainted( false );
			}
		};

		button.setIcon( icon );
		button.setToolTipText( toolTipText );
		button.addMouseListener( mouseListener );

		Border raisedbevel = BorderFactory.createRaisedBevelBorder();
		Border loweredbevel = BorderFactory.createLoweredBevelBorder();

		// A raised bevel outside a lowered one gives a framed look. It is hidden at first by
		// setBorderPainted(false) below and shown only on hover.
		button.setBorder( BorderFactory.createCompoundBorder( raisedbevel, loweredbevel ) );
		button.setRolloverEnabled( true );
		// Clicking with the mouse does not take keyboard focus, so focus stays where the user left
		// it.
		button.setRequestFocusEnabled( false );
		button.setBorderPainted( false );
		button.setHorizontalAlignment( SwingConstants.CENTER );
		button.setVerticalAlignment( SwingConstants.CENTER );
		button.doLayout();

		return button;
	}

	/**
	 * Makes a toggle whose bevel frame stays visible while it is selected. While selected and not
	 * hovered, it is tinted lighter than the toolbar.
	 */
	private JCheckBox createCheckBox( String toolTipText, ImageIcon icon ) {
		JCheckBox checkBox = new JCheckBox() {
			private static final long serialVersionUID = 781160569921228661L;

			/**
			 * Komponente horizontal zentrieren
			 **/
			@Override
			public float getAlignmentX() {
				return 0.5F;
			}

			/**
			 * Komponente vertikal zentrieren
			 **/
			@Override
			public float getAlignmentY() {
				return 0.5F;
			}

			/**
			 * Das Paint des Rahmens bei der Änderung von Selected anpassen.
			 **/
			@Override
			public void setSelected( boolean flag ) {
				super.setSelected( flag );
				setBorderPainted( flag );

				Container p = this.getParent();
				if (p != null)
					setBackground( p.getBackground() );

				doLayout();
			}
		};

		// On enter, a selected box gets the toolbar's own background so the hover state looks
		// distinct. The frame shows if the box is selected or enabled.
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseEntered( MouseEvent e ) {
				AbstractButton b = (AbstractButton) e.getSource();
				b.setBorderPainted( b.isSelected() || b.isEnabled() );
				if (b.isSelected())
					b.setBackground( PAMToolBar.this.getBackground() );
			}

			@Override
			public void mouseExited( MouseEvent e ) {
				AbstractButton b = (AbstractButton) e.getSource();
				b.setBorderPainted( b.isSelected() );
				if (b.isSelected()) {
					Color bg = PAMToolBar.this.getBackground();
					b.setBackground( new Color( (2 * bg.getRed() + 255) / 3, (2 * bg.getGreen() + 255) / 3, (2 * bg.getBlue() + 255) / 3 ) );
				}
			}
		};

		checkBox.setIcon( icon );
		checkBox.setToolTipText( toolTipText );
		checkBox.addMouseListener( mouseListener );

		Border raisedbevel = BorderFactory.createRaisedBevelBorder();
		Border loweredbevel = BorderFactory.createLoweredBevelBorder();

		checkBox.setBorder( BorderFactory.createCompoundBorder( raisedbevel, loweredbevel ) );
		checkBox.setRolloverEnabled( true );
		checkBox.setRequestFocusEnabled( false );
		// A new JCheckBox is unselected, so this starts with the frame hidden.
		checkBox.setBorderPainted( checkBox.isSelected() );
		checkBox.setHorizontalAlignment( SwingConstants.CENTER );
		checkBox.setVerticalAlignment( SwingConstants.CENTER );
		checkBox.doLayout();

		return checkBox;
	}

	/**
	 * Switches the material-dependent buttons on or off together and resets the diagram zoom to
	 * full size. Measurement and enthalpy are left alone because setMeasurementAvailable handles
	 * them. If this runs with true after setRegessionIconsEnable, it re-enables these buttons and
	 * overrides that method's per-button decisions.
	 */
	void setMaterialSelected( boolean status ) {
		exportButton.setEnabled( status );
		rheologicWithTempShiftButton.setEnabled( status );
		rheologicButton.setEnabled( status );
		densityAtPressureButton.setEnabled( status );
		densityButton.setEnabled( status );
		heatButton.setEnabled( status );
		specHeatButton.setEnabled( status );
		pamFrame.pamGrphicDiagram.zoomToFullSize();
	}

	void setMeasurementAvailable( boolean status ) {
		measurementButton.setEnabled( status );
		enthalpyButton.setEnabled( status );
	}

	/**
	 * Each handler below forwards to the matching PAMFrame menu handler, so a toolbar click and
	 * the menu entry behave the same. Some pass the event on and some do not, depending on the
	 * handler's signature.
	 */
	private void exportButton_actionPerformed( ActionEvent e ) {
		pamFrame.exportMenuItem_actionPerformed( e );
	}

	private void newMaterialButton_actionPerformed( ActionEvent e ) {
		pamFrame.newPlasticMenuItem_actionPerformed( e );
	}

	private void measurementButton_actionPerformed( ActionEvent e ) {
		pamFrame.editMeasurementMenuItem_actionPerformed( e );
	}

	private void compareMaterials_actionPerformed( ActionEvent e ) {
		pamFrame.compareMenuItem_actionPerformed();
	}

	private void searchButton_actionPerformed( ActionEvent e ) {
		pamFrame.searchMaterialMenuItem_actionPerformed( e );
	}

	private void rheologicWithTempShiftButton_actionPerformed() {
		pamFrame.rheologicWithTempShiftGraphicMenuItem_actionPerformed();
	}

	private void rheologicButton_actionPerformed() {
		pamFrame.rheologieGraphicMenuItem_actionPerformed();
	}

	private void densityAtPressureButton_actionPerformed() {
		pamFrame.densityAtPressureGraphicMenuItem_actionPerformed();
	}

	private void densityButton_actionPerformed() {
		pamFrame.densityGraphicMenuItem_actionPerformed();
	}

	private void heatButton_actionPerformed() {
		pamFrame.heatCondGraphicMenuItem_actionPerformed();
	}

	private void specHeatButton_actionPerformed() {
		pamFrame.specThermCapGraphicMenuItem_actionPerformed();
	}

	private void enthalpyButton_actionPerformed() {
		pamFrame.enthalpieGrahicMenuItem_actionPerformed();
	}

	/**
	 * Decides for one material which diagram buttons can work and sets each button's enabled state
	 * and tooltip. A button is enabled when measurement data of the relevant type exists or when
	 * the material's attributes yield a model. A disabled button's tooltip adds the translated
	 * missing-data note on a second HTML line. The material must not be null.
	 */
	public void setRegessionIconsEnable( Material material ) {
		boolean heatEnable = false;
		boolean enthalpyEnable;
		boolean enthalpyMeasurement = false;
		// isApplicable is checked first so that getEnum is asked only for an attribute the
		// material actually has. A material without that attribute counts as non-isotherm.
		boolean isIsotherm = material.isApplicable( Attrs.TEMPERATURANSATZ )
				&& Objects.equals( material.getEnum( Attrs.TEMPERATURANSATZ ), Temperaturansatz.ISOTHERM );
		boolean pressureDependentDensityEnable = PressureDependentDensityFunction.isPressureDependent( material );
		boolean rheologiEnable;
		boolean densityEnable;
		boolean specHeatEnable;

		material.hasMeasurementOfTypeWithData( 102 );

		// Rheology is enabled by type-101 data or by a rheology model that MaterialRheology can
		// build from the attributes.
		rheologiEnable = material.hasMeasurementOfTypeWithData( 101 )
				|| MaterialRheology.fromMaterial( material ).isPresent();
		// Density is enabled by data of type 102 or 103, or by a model that MaterialDensity can
		// build from the attributes.
		densityEnable = material.hasMeasurementOfTypeWithData( 102 ) || material.hasMeasurementOfTypeWithData( 103 )
				|| MaterialDensity.fromMaterial( material ).isPresent();
		// Two independent sources can enable heat conductivity: type-104 data, or all three
		// coefficients being non-zero. A missing coefficient throws, and the exception is
		// swallowed. If type-104 data was found first, heatEnable stays true even when a
		// coefficient throws. A single zero coefficient is not enough to enable the function path.
		try {
			if (material.hasMeasurementOfTypeWithData( 104 )) {
				heatEnable = true;
			}
			double heatConductivityofsolid = material.getDoubleNonNull( Attrs.WAERMELEITFAEHIGKEITFESTSTOFF );
			double heatConductivit = material.getDoubleNonNull( Attrs.WAERMELEITFAEHIGKEIT );
			double slopeOfTheHeatConductivit = material.getDoubleNonNull( Attrs.STEIGUNGWAERMELEITFAEHIGKEIT );
			if ((heatConductivityofsolid != 0.0) && (heatConductivit != 0.0) && (slopeOfTheHeatConductivit != 0.0)) {
				heatEnable = true;
			}
		} catch (PAMException | InapplicableAttributeException e) {
			// NoOp
		}

		boolean hasSpecHeatMeasurement;
		try {
			// The measurement counts only if it has more than one result triple, so a measurement
			// with exactly one entry leaves the flag false. A missing measurement throws and also
			// gives false.
			Measurement measurment = material.getMeasurementOfType( 105 );
			hasSpecHeatMeasurement = measurment.resTripelRefs.length > 1;
		} catch (PAMException | InapplicableAttributeException e) {
			hasSpecHeatMeasurement = false;
		}
		boolean hasSpecHeatFunction;
		try {
			// Both the base value and the slope must be non-zero. A missing attribute throws and
			// gives false.
			double specificHeatCapacity = material.getDoubleNonNull( Attrs.SPEZWAERMEKAPAZITAET );
			double slopeOfTheSpecificHeatCapacity = material.getDoubleNonNull( Attrs.STEIGUNGSPEZWAERMEKAPAZITAET );
			hasSpecHeatFunction = (specificHeatCapacity != 0.0) && (slopeOfTheSpecificHeatCapacity != 0.0);
		} catch (PAMException | InapplicableAttributeException e) {
			hasSpecHeatFunction = false;
		}
		specHeatEnable = hasSpecHeatFunction || hasSpecHeatMeasurement;

		try {
			// Enthalpy follows the same more-than-one-triple rule, using measurement type 106.
			Measurement measurment = material.getMeasurementOfType( 106 );
			enthalpyEnable = measurment.resTripelRefs.length > 1;
		} catch (PAMException | InapplicableAttributeException e) {
			enthalpyEnable = false;
		}

		// The temperature-shift diagram also needs a non-isotherm material. Its tooltip depends
		// only on rheologiEnable, so an isotherm material with rheology data shows a disabled
		// button without the missing-data note.
		rheologicWithTempShiftButton.setEnabled( rheologiEnable && !isIsotherm );
		Translation translation = Translation.getDefault();
		if (rheologiEnable) {
			rheologicWithTempShiftButton.setToolTipText( translation.getText( "TempVerschiebFaktor" ) );
		} else {
			rheologicWithTempShiftButton.setToolTipText( "<html>" + translation.getText( "TempVerschiebFaktor" ) + "<br>" + translation.getText( "MissingDataForRegession" ) + "</br></html>" );
		}

		rheologicButton.setEnabled( rheologiEnable );
		if (rheologiEnable) {
			rheologicButton.setToolTipText( translation.getText( "Rheology" ) );
		} else {
			rheologicButton.setToolTipText( "<html>" + translation.getText( "Rheology" ) + "<br>" + translation.getText( "MissingDataForRegession" ) + "</br></html>" );
		}

		// Pressure-dependent density needs both density data and a pressure-dependent material.
		// Its tooltip is not changed here and keeps the text set in the constructor.
		densityAtPressureButton.setEnabled( densityEnable && pressureDependentDensityEnable );
		densityButton.setEnabled( densityEnable );
		if (densityEnable) {
			densityButton.setToolTipText( translation.getText( "Density" ) );
		} else {
			densityButton.setToolTipText( "<html>" + translation.getText( "Density" ) + "<br>" + translation.getText( "MissingDataForRegession" ) + "</br></html>" );
		}

		heatButton.setEnabled( heatEnable );
		if (heatEnable) {
			heatButton.setToolTipText( translation.getText( "HeatConductivityTT" ) );
		} else {
			heatButton.setToolTipText( "<html>" + translation.getText( "HeatConductivityTT" ) + "<br>" + translation.getText( "MissingDataForRegession" ) + "</br></html>" );
		}

		specHeatButton.setEnabled( specHeatEnable );
		if (specHeatEnable) {
			specHeatButton.setToolTipText( translation.getText( "ThermalCapacityTT" ) );
		} else {
			specHeatButton.setToolTipText( "<html>" + translation.getText( "ThermalCapacityTT" ) + "<br>" + translation.getText( "MissingDataForRegession" )
					+ "</br></html>" );
		}

		// When enthalpy is not available, the tooltip shows either the startRegressionfirst hint
		// or the missing-data note, chosen by enthalpyMeasurement.
		enthalpyButton.setEnabled( enthalpyEnable );
		if (enthalpyEnable) {
			enthalpyButton.setToolTipText( translation.getText( "Enthalpy" ) );
		} else if (enthalpyMeasurement) {
			enthalpyButton.setToolTipText( "<html>" + translation.getText( "Enthalpy" ) + "<br>" + translation.getText( "startRegressionfirst" ) + "</br></html>" );
		} else {
			enthalpyButton.setToolTipText( "<html>" + translation.getText( "Enthalpy" ) + "<br>" + translation.getText( "MissingDataForRegession" ) + "</br></html>" );
		}
	}
}
