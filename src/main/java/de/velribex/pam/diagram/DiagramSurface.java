/*
 * Swing component that paints a diagram data set into any Graphics2D (the screen, a PNG image or a
 * printer page) through the one paintDiagram routine, which lays out header, plot area, raster,
 * ticks, curves, points and legend. The visible data range comes from currentView: the top of the
 * zoom stack, or else fullRange, built from the data or from the manual scale. Each screen paint
 * stores the pixel Mapping and the clickable Hit shapes. The mouse handler uses them to show
 * coordinates in measure mode, zoom to a dragged rectangle, or toggle deletion of points and lines
 * through RegressionLines. Buttons registered through the add methods share one interaction mode,
 * which toggleInteractionMode keeps in step.
 */
package de.velribex.pam.diagram;

import com.formdev.flatlaf.util.SystemFileChooser;
import de.velribex.pam.Config;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.RegressionFunction;
import de.velribex.pam.gui.Formatting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The component that draws a DiagramDataSet: header, axes, raster, the measured points as
 * symbols, the regression functions as lines and the legend. Point sequences and regression
 * functions of the same index share symbol and colour.
 * <p>
 * The visible range is the full range of the data (or the range fixed with setScaleX/setScaleY),
 * narrowed by the zoom steps taken since. A new data set of another diagram type starts again at
 * the full, automatic range; one of the same type keeps the view.
 * </p>
 */
public class DiagramSurface extends JComponent {
    /**
     * Used when printing or exporting fails; in both cases the user also gets a dialog.
     */
    private static final Logger LOGGER = Utils.getLogger(DiagramSurface.class);

    private static final long serialVersionUID = 3197418623707534218L;

    /**
     * Only in these diagrams do the sequences hold the isotherms (rheology) or isobars (density) the
     * regressions read RegressionLines for, so only here can points and lines be deleted.
     */
    private static final Set<DiagramTypes> DELETABLE = EnumSet.of(DiagramTypes.RHEOLOGIE,
            DiagramTypes.RHEOLOGIEWITHTARGET, DiagramTypes.DENSIY, DiagramTypes.DENSITY_AT_PRESSURE);

    /**
     * Size at which fonts, symbols and lines have their nominal size when they scale with the
     * picture size.
     */
    private static final double REFERENCE_WIDTH = 1000;
    private static final double REFERENCE_HEIGHT = 700;

    /**
     * Each regression curve is evaluated at CURVE_SAMPLES + 1 x values, so 301 points per curve.
     * On a logarithmic x axis they are spaced geometrically, otherwise evenly.
     */
    private static final int CURVE_SAMPLES = 300;
    /**
     * Major raster lines are darker than minor ones so the labelled ticks stand out.
     */
    private static final Color MAJOR_RASTER_COLOR = new Color(200, 200, 200);
    private static final Color MINOR_RASTER_COLOR = new Color(232, 232, 232);

    /**
     * Never null, so the getters and hasData can be called before any data set is given.
     * setDiagramDataSet needs a non-null argument because it reads its diagram type.
     */
    private DiagramDataSet dataSet = new DiagramDataSet(null);

    /**
     * NO_INTERACTION makes left clicks toggle deletion, ZOOM_IN_INTERACTION makes left drags zoom,
     * and MEASURE_INTERACTION makes mouse moves report coordinates.
     */
    private DiagramInteractionModes interactionMode = DiagramInteractionModes.NO_INTERACTION;
    private LegendArea legendAnchor = LegendArea.SOUTHEAST;
    private DiagramColors lineColor = DiagramColors.VARIABLE;
    private DiagramRaster rasterType = DiagramRaster.FINE_RASTER;
    private boolean regressionLineVisible = true;
    private boolean scaleRelativeToResolution = false;

    /**
     * fullRange reads the stored min and max values only while the matching flag is true. The
     * values are stored by setScaleX/setScaleY(double, double).
     */
    private boolean xScaled = false;
    private boolean yScaled = false;
    private double scaleXMin;
    private double scaleXMax;
    private double scaleYMin;
    private double scaleYMax;
    /**
     * The zoomed views, the latest on top; empty means full size.
     */
    private final Deque<Range> zoomHistory = new ArrayDeque<>();

    /**
     * Kept so that every button of a mode shows the same selected state, whichever of them changed
     * the mode.
     */
    private final List<AbstractButton> zoomInButtons = new ArrayList<>();
    private final List<AbstractButton> measureButtons = new ArrayList<>();
    /**
     * All registered labels get the same measure text.
     */
    private final List<JLabel> measureLabels = new ArrayList<>();
    private String measureLabelPrefix = "";
    /**
     * May stay null. While set, it is enabled or disabled by hasData whenever a data set is given.
     */
    private JMenuItem scaleItem;

    /**
     * Mapping and clickable shapes of the last paint on screen, for the mouse.
     */
    private Mapping mapping;
    /**
     * Filled in paint order, regression lines before points. toggleDeleted walks it backwards so
     * it finds the topmost shape first.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Pixel corners of the zoom rectangle. dragStart is set only by a left press in zoom mode, and
     * dragEnd stays null until the mouse moves, so a plain click never zooms.
     */
    private Point2D dragStart;
    private Point2D dragEnd;

    public DiagramSurface() {
        // Runs before any paint, because every paint reads its fonts and offsets from
        // DiagramFonts.
        DiagramFonts.loadFonts();
        DiagramFonts.calcOffsetsAndSize();
        // Only the preferred size; the layout is always worked out from the actual width and
        // height.
        setPreferredSize(new Dimension(640, 400));
        // Marked opaque because paintDiagram fills the whole area white before drawing.
        setOpaque(true);

        // One adapter serves both the mouse and the motion listener, so press, drag and release
        // share the drag fields.
        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (interactionMode == DiagramInteractionModes.ZOOM_IN_INTERACTION && SwingUtilities.isLeftMouseButton(e)) {
                    dragStart = e.getPoint();
                    dragEnd = null;
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // dragStart is only set in zoom mode, so in other modes a drag just updates the
                // measure text.
                if (dragStart != null) {
                    dragEnd = e.getPoint();
                    repaint();
                }
                showMeasure(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Zooming needs both corners. The fields are cleared afterwards in every case so
                // the dashed rectangle disappears with the repaint.
                if (dragStart != null && dragEnd != null) {
                    zoomIn(dragRectangle());
                }
                dragStart = null;
                dragEnd = null;
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                showMeasure(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the component resets the labels to the bare prefix so stale coordinates
                // are not left showing.
                if (interactionMode == DiagramInteractionModes.MEASURE_INTERACTION) {
                    setMeasureText(measureLabelPrefix);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Deletion by click works only while no tool mode is on, so a click in zoom or
                // measure mode never deletes anything.
                if (interactionMode == DiagramInteractionModes.NO_INTERACTION && SwingUtilities.isLeftMouseButton(e)) {
                    toggleDeleted(e.getX(), e.getY());
                }
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    /**
     * A data set of another diagram type resets zoom and manual scale.
     */
    public void setDiagramDataSet(DiagramDataSet dataSet) {
        // Only the diagram type is compared. A new set of the same type keeps the zoom steps and
        // manual scale, while a new set with a null type always resets them.
        if (dataSet.diagramType() == null || dataSet.diagramType() != this.dataSet.diagramType()) {
            xScaled = false;
            yScaled = false;
            zoomHistory.clear();
        }
        this.dataSet = dataSet;
        // The item may not be registered yet; setScaleItem then sets its state when it is.
        if (scaleItem != null) {
            scaleItem.setEnabled(hasData());
        }
        repaint();
    }

    /**
     * Null while the diagram is empty after "clear".
     */
    public DiagramTypes getDiagramType() {
        return dataSet.diagramType();
    }

    /**
     * Removes the legend of the data set currently shown.
     */
    public void hack_disableLegend() {
        // Changes the flag on the current data set object, so a later setDiagramDataSet brings in
        // the new set's own legend flag.
        dataSet.setHasLegend(false);
        repaint();
    }

    /**
     * The values of the data set have changed: leave zoom and manual scale and show the full range
     * of the new values.
     */
    public void setNewValues() {
        // Unlike setDiagramDataSet, this resets whatever the diagram type is.
        xScaled = false;
        yScaled = false;
        zoomHistory.clear();
        repaint();
    }

    public void zoomToFullSize() {
        zoomHistory.clear();
        repaint();
    }

    /**
     * Goes back to the view before the last zoom step.
     */
    private void zoomOut() {
        // poll on an empty stack returns null and changes nothing, so zooming out at full size has
        // no effect.
        zoomHistory.poll();
        repaint();
    }

    public void addPrintButton(AbstractButton button) {
        button.addActionListener(e -> printDiagram());
    }

    public void addExportSurfaceButton(JButton button) {
        button.addActionListener(e -> exportSurface());
    }

    public void addZoomInButton(AbstractButton button) {
        zoomInButtons.add(button);
        // Every registered zoom button switches the same mode, and toggleInteractionMode updates
        // the selection of the others.
        button.addActionListener(e -> toggleInteractionMode(button, DiagramInteractionModes.ZOOM_IN_INTERACTION));
    }

    public void addZoomToFullSizeButton(AbstractButton button) {
        button.addActionListener(e -> zoomToFullSize());
    }

    public void addZoomOutButton(AbstractButton button) {
        button.addActionListener(e -> zoomOut());
    }

    public void addMeasureButton(AbstractButton button) {
        measureButtons.add(button);
        button.addActionListener(e -> toggleInteractionMode(button, DiagramInteractionModes.MEASURE_INTERACTION));
    }

    /**
     * The item (which opens the scale dialog) is enabled while there is something to scale.
     */
    public void setScaleItem(JMenuItem scaleItem) {
        this.scaleItem = scaleItem;
        // Enabled at once so the item starts in the right state for the data already shown.
        scaleItem.setEnabled(hasData());
    }

    public void setMeasureLabelPrefix(String prefix) {
        measureLabelPrefix = prefix;
    }

    public void addMeasureLabel(JLabel label) {
        measureLabels.add(label);
    }

    public void setRegressionLineVisible(boolean visible) {
        regressionLineVisible = visible;
        repaint();
    }

    /**
     * When set, fonts, symbols and lines grow and shrink with the size of the picture.
     */
    public void setScaleRelativeToResolution(boolean scaleRelativeToResolution) {
        this.scaleRelativeToResolution = scaleRelativeToResolution;
        repaint();
    }

    public void setLegendAnchor(LegendArea legendAnchor) {
        this.legendAnchor = legendAnchor;
        repaint();
    }

    public void setLineColor(DiagramColors lineColor) {
        this.lineColor = lineColor;
        repaint();
    }

    public void setRasterType(DiagramRaster rasterType) {
        this.rasterType = rasterType;
        repaint();
    }

    public String getXAxisMarkerLabel() {
        return dataSet.getXAxisMarkerLabel();
    }

    public String getYAxisMarkerLabel() {
        return dataSet.getYAxisMarkerLabel();
    }

    /**
     * True while the x axis shows the range set with setScaleX(double, double).
     */
    public boolean isXScaled() {
        return xScaled;
    }

    public boolean isYScaled() {
        return yScaled;
    }

    /**
     * The visible range of the axes.
     */
    public double getXMin() {
        return currentView().xMin();
    }

    public double getXMax() {
        return currentView().xMax();
    }

    public double getYMin() {
        return currentView().yMin();
    }

    public double getYMax() {
        return currentView().yMax();
    }

    /**
     * Takes effect with setScaleX(true).
     */
    public void setScaleX(double min, double max) {
        // Only stores the values; nothing changes on screen until setScaleX(true) is called.
        scaleXMin = min;
        scaleXMax = max;
    }

    /**
     * Switches between the range given to setScaleX(double, double) and the automatic range, both
     * unzoomed.
     */
    public void setScaleX(boolean scaled) {
        xScaled = scaled;
        // Zoom steps are dropped because they were taken inside the previous full range.
        zoomHistory.clear();
        repaint();
    }

    /**
     * Like setScaleX(double, double), this only stores the values; setScaleY(true) brings them
     * into use.
     */
    public void setScaleY(double min, double max) {
        scaleYMin = min;
        scaleYMax = max;
    }

    public void setScaleY(boolean scaled) {
        yScaled = scaled;
        zoomHistory.clear();
        repaint();
    }

    /**
     * Draws the diagram at the component's current size into a new image; callers set the size
     * they want beforehand.
     */
    public BufferedImage saveComponentAsPNG() {
        // Math.max(1, ...) keeps the size valid when the component has not been laid out yet,
        // since BufferedImage rejects zero dimensions. The RGB type has no alpha, which
        // paintDiagram's white background fills.
        BufferedImage image = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        try {
            // A null hit list leaves the clickable shapes and mapping of the screen paint
            // untouched.
            paintDiagram(g2, image.getWidth(), image.getHeight(), null);
        } finally {
            g2.dispose();
        }
        return image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so rendering hints, clip, stroke and transform changes do not carry over
        // to whatever is painted next with the same Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Rebuilt on every screen paint so the hits always match what is shown.
            hits.clear();
            mapping = paintDiagram(g2, getWidth(), getHeight(), hits);
            // The dashed rectangle is drawn in pixel space on top of the finished diagram.
            if (dragStart != null && dragEnd != null) {
                g2.setColor(Color.BLACK);
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 4}, 0));
                g2.draw(dragRectangle());
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Normalises the corners so a drag in any direction gives a positive size. For example, start
     * (200, 50) and end (120, 90) give x 120, y 50, width 80, height 40.
     */
    private Rectangle2D dragRectangle() {
        return new Rectangle2D.Double(Math.min(dragStart.getX(), dragEnd.getX()), Math.min(dragStart.getY(), dragEnd.getY()),
                Math.abs(dragEnd.getX() - dragStart.getX()), Math.abs(dragEnd.getY() - dragStart.getY()));
    }

    private boolean hasData() {
        // Decides whether the scale item is enabled and whether paintDiagram draws more than the
        // white background.
        return dataSet.containsPoints() || dataSet.getNumberOfRegressionFunctions() > 0;
    }

    // ------------------------------------------------------------------ interaction

    /**
     * Toggle buttons and check box items say by their state whether the mode is on; a plain menu
     * item switches it.
     */
    private void toggleInteractionMode(AbstractButton source, DiagramInteractionModes mode) {
        // With a toggle model the selection has already flipped when the action fires, so it is
        // read directly. For a plain item, choosing the active mode switches it off and choosing
        // another mode switches that one on.
        boolean on = source.getModel() instanceof JToggleButton.ToggleButtonModel ? source.isSelected() : interactionMode != mode;
        interactionMode = on ? mode : DiagramInteractionModes.NO_INTERACTION;
        // All buttons of both modes are reselected, so switching to measure mode deselects the
        // zoom buttons and the reverse.
        for (AbstractButton button : zoomInButtons) {
            button.setSelected(interactionMode == DiagramInteractionModes.ZOOM_IN_INTERACTION);
        }
        for (AbstractButton button : measureButtons) {
            button.setSelected(interactionMode == DiagramInteractionModes.MEASURE_INTERACTION);
        }
        // A half-finished drag from the previous mode is dropped.
        dragStart = null;
        dragEnd = null;
        setCursor(interactionMode == DiagramInteractionModes.NO_INTERACTION ? Cursor.getDefaultCursor()
                : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // Labels show the bare prefix as soon as measure mode starts and are emptied when it ends.
        setMeasureText(interactionMode == DiagramInteractionModes.MEASURE_INTERACTION ? measureLabelPrefix : "");
        repaint();
    }

    private void setMeasureText(String text) {
        for (JLabel label : measureLabels) {
            label.setText(text);
        }
    }

    private void showMeasure(MouseEvent e) {
        if (interactionMode != DiagramInteractionModes.MEASURE_INTERACTION || mapping == null) {
            return;
        }
        // Outside the plot the mapping would extrapolate past the axes, so only the prefix is
        // shown.
        if (mapping.plot().contains(e.getX(), e.getY())) {
            setMeasureText(measureLabelPrefix + " x = " + formatMeasured(mapping.fromX(e.getX()))
                    + "   y = " + formatMeasured(mapping.fromY(e.getY())));
        } else {
            setMeasureText(measureLabelPrefix);
        }
    }

    private static String formatMeasured(double value) {
        // Non-finite values are shown as an empty text rather than passed to the formatter.
        return Double.isFinite(value) ? Formatting.formatDouble(Utils.roundSignificant(value, 4)) : "";
    }

    /**
     * Shows the part of the plot inside the dragged rectangle; tiny rectangles are ignored.
     */
    private void zoomIn(Rectangle2D dragged) {
        // Before the first screen paint there is no mapping to convert pixels with.
        if (mapping == null) {
            return;
        }
        // Clipping to the plot keeps the new range inside the current view even when the drag
        // crossed the margins.
        Rectangle2D r = dragged.createIntersection(mapping.plot());
        // Rectangles under 4 pixels in either direction count as accidental and leave the view as
        // it is.
        if (r.getWidth() < 4 || r.getHeight() < 4) {
            return;
        }
        // Pixel y grows downwards, so the bottom edge (maxY) gives the smaller data value. Pushing
        // the range lets zoomOut return to the previous view.
        zoomHistory.push(new Range(mapping.fromX(r.getMinX()), mapping.fromX(r.getMaxX()),
                mapping.fromY(r.getMaxY()), mapping.fromY(r.getMinY())));
    }

    /**
     * A click on a point marks all measurement points with its x value deleted (or restores them),
     * a click on a regression line its sequence by temperature; points lie above lines.
     */
    private void toggleDeleted(double x, double y) {
        // Walks backwards from the last added hit. Points are added after lines, so where they
        // overlap the point wins, and only that one hit is toggled.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (!hit.shape().contains(x, y)) {
                continue;
            }
            // A line hit is keyed by its sequence temperature and a point hit by the point's x
            // value, so each goes to its own RegressionLines methods.
            if (hit.line()) {
                if (RegressionLines.isRegressionLineDeleted(hit.key())) {
                    RegressionLines.undeleteRegressionLine(hit.key());
                } else {
                    RegressionLines.deleteRegressionLine(hit.key());
                }
            } else if (RegressionLines.isMeasurementPointDeleted(hit.key())) {
                RegressionLines.undeleteMeasurementPoint(hit.key());
            } else {
                RegressionLines.deleteMeasurementPoint(hit.key());
            }
            repaint();
            return;
        }
    }

    private void printDiagram() {
        PrinterJob job = PrinterJob.getPrinterJob();
        // A diagram without a type still gets a job name, taken from OTHER.
        DiagramTypes type = dataSet.diagramType() != null ? dataSet.diagramType() : DiagramTypes.OTHER;
        job.setJobName(type.getName());
        // The component's on-screen size is used as the logical page content, so the print has the
        // screen's proportions.
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        PageFormat page = job.defaultPage();
        // The page orientation follows the component's aspect ratio.
        page.setOrientation(width > height ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        job.setPrintable((graphics, pageFormat, pageIndex) -> {
            // The whole diagram fits on one page, so any further page index ends the job.
            if (pageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2 = (Graphics2D) graphics;
            // Moves the origin past the printer's unprintable margins.
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            // One factor for both axes keeps the aspect ratio. For example, a 1000 x 500 component
            // on a 468 x 648 imageable area gives min(0.468, 1.296) = 0.468.
            double factor = Math.min(pageFormat.getImageableWidth() / width, pageFormat.getImageableHeight() / height);
            g2.scale(factor, factor);
            paintDiagram(g2, width, height, null);
            return Printable.PAGE_EXISTS;
        }, page);
        // Printing only starts if the user confirms the print dialog.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException ex) {
                LOGGER.log(Level.WARNING, "Printing the diagram failed", ex);
                Utils.showMessageDialog(Translation.getDefault().getText("PrintFailedError"), this);
            }
        }
    }

    /**
     * Saves the picture as a PNG file chosen by the user, starting in the directory of the last
     * export.
     */
    private void exportSurface() {
        String lastPath = Config.getLastGraphicExportPath();
        // Falls back to the installation directory when no export directory has been stored.
        var chooser = new SystemFileChooser(lastPath != null ? new File(lastPath) : Config.INSTALLPATH.toFile());
        var filter = new SystemFileChooser.FileNameExtensionFilter(Translation.getDefault().getText("PictureFile"), "png");
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        if (chooser.showSaveDialog(this) != SystemFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The extension is checked case-insensitively with the ROOT locale. For example,
        // "PLOT.PNG" is kept and "plot" becomes "plot.png".
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
            file = new File(file.getParentFile(), file.getName() + ".png");
        }
        try {
            // The image has the component's current on-screen size.
            ImageIO.write(saveComponentAsPNG(), "png", file);
            // The directory is stored only after a successful write.
            Config.setLastGraphicExportPath(file.getParent());
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Exporting the diagram failed", ex);
            Utils.showErrorMessageDialog(SwingUtilities.getWindowAncestor(this), Translation.getDefault().getText("ExportFailed"));
        }
    }

    // ------------------------------------------------------------------ ranges

    private Range currentView() {
        // With no zoom step on the stack, the full range is worked out anew, so it follows changed
        // data.
        Range zoomed = zoomHistory.peek();
        return zoomed != null ? zoomed : fullRange();
    }

    /**
     * Manual scale where set, otherwise the range of points and regression functions widened to
     * whole tick steps (decades on logarithmic axes).
     */
    private Range fullRange() {
        // The display ranges are fetched on every call, which happens on each paint and each range
        // getter; nothing is cached here.
        DiagramDataSet.DisplayRanges r = dataSet.calculateDisplayRanges();
        // The point and regression ranges are merged. A bound that is not finite on one side is
        // ignored, so the other side alone decides.
        double[] x = xScaled ? new double[] {scaleXMin, scaleXMax}
                : autoRange(finiteMin(r.pointXMin(), r.regressionXMin()), finiteMax(r.pointXMax(), r.regressionXMax()), dataSet.isXAxisLogarithmic());
        double[] y = yScaled ? new double[] {scaleYMin, scaleYMax}
                : autoRange(finiteMin(r.pointYMin(), r.regressionYMin()), finiteMax(r.pointYMax(), r.regressionYMax()), dataSet.isYAxisLogarithmic());
        return new Range(x[0], x[1], y[0], y[1]);
    }

    private static double finiteMin(double a, double b) {
        // If both values are non-finite, b is returned, and autoRange then falls back to its
        // default range.
        return !Double.isFinite(a) ? b : !Double.isFinite(b) ? a : Math.min(a, b);
    }

    private static double finiteMax(double a, double b) {
        return !Double.isFinite(a) ? b : !Double.isFinite(b) ? a : Math.max(a, b);
    }

    private static double[] autoRange(double min, double max, boolean log) {
        if (log) {
            // Values at or below zero cannot be shown; three decades below the maximum are shown instead.
            if (!(max > 0) || !Double.isFinite(max)) {
                // With no positive maximum there is nothing to show, so one decade from 1 to 10 is
                // used.
                return new double[] {1, 10};
            }
            if (!(min > 0) || !Double.isFinite(min)) {
                // For example, max 250 with no positive min gives min 0.25, then low 0.1 and high
                // 1000.
                min = max / 1000;
            }
            double low = Math.pow(10, Math.floor(Math.log10(min)));
            double high = Math.pow(10, Math.ceil(Math.log10(max)));
            // When min and max fall on the same power of ten, for example both 100, low equals
            // high, and the range is widened one decade each way to 10..1000.
            return low < high ? new double[] {low, high} : new double[] {low / 10, high * 10};
        }
        if (!Double.isFinite(min) || !Double.isFinite(max)) {
            // Without finite data the axis shows 0 to 1.
            return new double[] {0, 1};
        }
        if (min == max) {
            // A single value gets a margin of 10 % of its size, or 1 around zero. For example, 5
            // becomes 4.5 to 5.5 before it is widened to whole steps.
            double d = min == 0 ? 1 : Math.abs(min) * 0.1;
            min -= d;
            max += d;
        }
        // The range is split into about eight nice steps and rounded outwards. For example, 3..47
        // gives raw 5.5, step 10 and range 0..50.
        double step = niceStep((max - min) / 8);
        return new double[] {Math.floor(min / step) * step, Math.ceil(max / step) * step};
    }

    /**
     * The smallest of 1, 2, 5 times a power of ten not below raw.
     */
    private static double niceStep(double raw) {
        // raw must be positive and finite; both callers ensure max is above min. For example, 0.37
        // has magnitude 0.1 and f 3.7, so it gives 0.5.
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * magnitude;
    }

    /**
     * Major ticks carry a label: on linear axes every fifth tick, on logarithmic axes the decades
     * (written as 10 with exponent), or every tick when less than two decades are visible.
     */
    private static List<Tick> ticks(double min, double max, boolean log, double maxMajorCount) {
        // An empty, reversed or non-finite range, or a logarithmic range reaching zero or below,
        // gets no ticks, so nothing is drawn for that axis.
        List<Tick> ticks = new ArrayList<>();
        if (!(min < max) || !Double.isFinite(min) || !Double.isFinite(max) || log && !(min > 0)) {
            return ticks;
        }
        if (log) {
            // first and last are the decades around the range, and every thins the labelled
            // decades to about maxMajorCount. For example, 1e-3..1e6 with room for 3 gives every =
            // ceil(9 / 3) = 3, labelling 10^-3, 10^0, 10^3 and 10^6.
            int first = (int) Math.floor(Math.log10(min));
            int last = (int) Math.ceil(Math.log10(max));
            int every = (int) Math.max(1, Math.ceil((last - first) / Math.max(1, maxMajorCount)));
            for (int k = first; k <= last; k++) {
                // Each decade has ticks at 1 to 9 times its power. The 1e-9 tolerance keeps ticks
                // that sit exactly on an edge despite rounding in pow.
                for (int m = 1; m <= 9; m++) {
                    double v = m * Math.pow(10, k);
                    if (v >= min * (1 - 1e-9) && v <= max * (1 + 1e-9)) {
                        boolean decade = m == 1 && k % every == 0;
                        ticks.add(decade ? new Tick(v, true, "10", Integer.toString(k)) : new Tick(v, false, tickText(v), ""));
                    }
                }
            }
            // In that case the ticks that are not decades keep their plain number text, while
            // decade ticks keep the exponent form.
            if (ticks.stream().filter(Tick::major).count() < 2) {
                ticks.replaceAll(t -> new Tick(t.value(), true, t.text(), t.exponent()));
            }
        } else {
            // minor is a fifth of a nice major step. For example, 0..50 with room for 5 labels
            // gives niceStep(10) = 10 and minor 2: ticks at 0, 2, ..., 50, labelled at 0, 10, ...,
            // 50.
            double minor = niceStep((max - min) / Math.max(1, maxMajorCount)) / 5;
            if (Math.max(Math.abs(min), Math.abs(max)) / minor > 1e15) {
                return ticks; // zoomed beyond double precision
            }
            // Ticks are whole multiples of minor counted from zero, so labels fall on round
            // values. The tolerances keep a tick that lands on min or max only through rounding.
            for (long k = (long) Math.ceil(min / minor - 1e-9); k * minor <= max + minor * 1e-9; k++) {
                ticks.add(new Tick(k * minor, k % 5 == 0, tickText(k * minor), ""));
            }
        }
        return ticks;
    }

    private static String tickText(double v) {
        // Twelve digits drop the noise of the step arithmetic, e.g. 0.30000000000000004 becomes 0.3;
        // whole numbers are written without decimals.
        double rounded = Utils.roundSignificant(v, 12);
        // The 1e15 limit keeps the cast to long exact.
        return rounded == Math.rint(rounded) && Math.abs(rounded) < 1e15 ? Long.toString((long) rounded) : Formatting.formatDouble(rounded);
    }

    // ------------------------------------------------------------------ painting

    private static Font scaled(Font font, double s) {
        // deriveFont with a float changes only the size, so family and style are kept.
        return font.deriveFont((float) (font.getSize2D() * s));
    }

    /**
     * The colour of sequence i is the fill colour of its symbol.
     */
    private Color colorOf(int i) {
        // i % 7 cycles through seven symbols, so sequence 7 looks like sequence 0. Lines, points
        // and legend all use the same index, so they match.
        return Symbol.createSymbol(i % 7, lineColor).getFillColor();
    }

    /**
     * Paints the whole diagram into a width x height area, an empty one blank; clickable shapes go
     * to hitList unless it is null. Returns the mapping of the plot, or null when nothing is drawn.
     */
    private Mapping paintDiagram(Graphics2D g2, int width, int height, List<Hit> hitList) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Curves sampled at fine steps would otherwise be snapped to whole pixels and look stepped.
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, width, height);
        if (!hasData()) {
            return null;
        }

        // s is 1 unless scaling is on. Then it is the smaller of width/1000 and height/700, but
        // never below 0.5; for example, 2000 x 1050 gives min(2, 1.5) = 1.5.
        double s = scaleRelativeToResolution ? Math.max(0.5, Math.min(width / REFERENCE_WIDTH, height / REFERENCE_HEIGHT)) : 1;
        Font valueFont = scaled(DiagramFonts.getValueFont(), s);
        Font exponentFont = scaled(DiagramFonts.getValueExponentFont(), s);
        Font markerFont = scaled(DiagramFonts.getAxisMarkerFont(), s);
        FontMetrics valueMetrics = g2.getFontMetrics(valueFont);
        FontMetrics exponentMetrics = g2.getFontMetrics(exponentFont);
        FontMetrics markerMetrics = g2.getFontMetrics(markerFont);
        // Offsets are scaled with the fonts so the spacing keeps its proportion.
        double valueInner = DiagramFonts.getValueInnerOffset() * s;
        double valueOuter = DiagramFonts.getValueOuterOffset() * s;
        double exponentRaise = DiagramFonts.getValueExponentOffset() * s;

        // header lines, centred
        g2.setColor(Color.BLACK);
        g2.setFont(scaled(DiagramFonts.getHeaderFont(), s));
        FontMetrics headerMetrics = g2.getFontMetrics();
        // top tracks the y of the next free row, and each header line moves it down by one line
        // height plus the spacing.
        double top = DiagramFonts.getHeaderOuterOffset() * s;
        for (String line : dataSet.headerLabels()) {
            g2.drawString(line, (float) ((width - headerMetrics.stringWidth(line)) / 2.0), (float) (top + headerMetrics.getAscent()));
            top += headerMetrics.getHeight() + DiagramFonts.getHeaderSpacing() * s;
        }
        if (!dataSet.headerLabels().isEmpty()) {
            // After the last line its trailing spacing is replaced by the inner offset; with no
            // header, top stays at the outer offset.
            top += (DiagramFonts.getHeaderInnerOffset() - DiagramFonts.getHeaderSpacing()) * s;
        }

        // plot area: room for tick labels and axis marker labels on the left and below
        boolean xLog = dataSet.isXAxisLogarithmic();
        boolean yLog = dataSet.isYAxisLogarithmic();
        Range view = currentView();
        // Half a line above the plot leaves room for the top y label, which is centred on its
        // tick.
        double plotTop = top + valueMetrics.getHeight() / 2.0;
        // Below the plot, from the top: gap, tick label line, exponent raise, gap, marker label
        // line and outer gap.
        double plotBottom = height - (valueInner + valueMetrics.getHeight() + exponentRaise + valueOuter + markerMetrics.getHeight() + valueOuter);
        // Allows about one labelled y tick per 60 scaled pixels. The y ticks are made before
        // plotLeft because their widest label sets the left margin.
        List<Tick> yTicks = ticks(view.yMin(), view.yMax(), yLog, (plotBottom - plotTop) / (60 * s));
        double yLabelWidth = yTicks.stream().filter(Tick::major)
                .mapToDouble(t -> valueMetrics.stringWidth(t.text()) + exponentMetrics.stringWidth(t.exponent())).max().orElse(0);
        // Left margin, from the edge: gap, rotated marker label, gap, widest tick label including
        // its exponent, and the inner gap.
        double plotLeft = valueOuter + markerMetrics.getHeight() + valueOuter + yLabelWidth + valueInner;
        double plotRight = width - 2 * valueMetrics.getHeight();
        // With less than 20 pixels either way, only the header is drawn and null is returned, so
        // the mouse gets no mapping for measuring or zooming.
        if (plotRight - plotLeft < 20 || plotBottom - plotTop < 20) {
            return null;
        }
        Rectangle2D plot = new Rectangle2D.Double(plotLeft, plotTop, plotRight - plotLeft, plotBottom - plotTop);
        Mapping map = new Mapping(plot, view, xLog, yLog);
        // Allows about one labelled x tick per 100 scaled pixels.
        List<Tick> xTicks = ticks(view.xMin(), view.xMax(), xLog, plot.getWidth() / (100 * s));

        // raster
        if (rasterType != DiagramRaster.NO_RASTER) {
            // The raster is drawn first so the frame, curves and points lie over it.
            g2.setStroke(new BasicStroke((float) s));
            for (Tick t : xTicks) {
                // Raster types other than NO_RASTER and FINE_RASTER draw only the major lines.
                if (t.major() || rasterType == DiagramRaster.FINE_RASTER) {
                    g2.setColor(t.major() ? MAJOR_RASTER_COLOR : MINOR_RASTER_COLOR);
                    double px = map.toX(t.value());
                    g2.draw(new Line(px, plot.getMinY(), px, plot.getMaxY()));
                }
            }
            for (Tick t : yTicks) {
                if (t.major() || rasterType == DiagramRaster.FINE_RASTER) {
                    g2.setColor(t.major() ? MAJOR_RASTER_COLOR : MINOR_RASTER_COLOR);
                    double py = map.toY(t.value());
                    g2.draw(new Line(plot.getMinX(), py, plot.getMaxX(), py));
                }
            }
        }

        // frame, tick marks and tick labels
        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke((float) (1.5 * s)));
        g2.draw(new Rectangle(plot.getX(), plot.getY(), plot.getWidth(), plot.getHeight()));
        for (Tick t : xTicks) {
            double px = map.toX(t.value());
            // Tick marks point inwards from the frame, and major ones are twice as long.
            g2.draw(new Line(px, plot.getMaxY(), px, plot.getMaxY() - (t.major() ? 6 : 3) * s));
            if (t.major()) {
                double w = valueMetrics.stringWidth(t.text()) + exponentMetrics.stringWidth(t.exponent());
                // Each label is centred under its tick. The exponent raise is added below the
                // frame so a raised exponent does not touch it.
                drawTickLabel(g2, t, px - w / 2, plot.getMaxY() + valueInner + exponentRaise + valueMetrics.getAscent(), valueFont, exponentFont, exponentRaise);
            }
        }
        for (Tick t : yTicks) {
            double py = map.toY(t.value());
            g2.draw(new Line(plot.getMinX(), py, plot.getMinX() + (t.major() ? 6 : 3) * s, py));
            if (t.major()) {
                double w = valueMetrics.stringWidth(t.text()) + exponentMetrics.stringWidth(t.exponent());
                // The baseline is moved by half the visible text height so the label is centred on
                // the tick.
                drawTickLabel(g2, t, plot.getMinX() - valueInner - w, py + (valueMetrics.getAscent() - valueMetrics.getDescent()) / 2.0,
                        valueFont, exponentFont, exponentRaise);
            }
        }

        // axis marker labels
        g2.setFont(markerFont);
        String xLabel = dataSet.getXAxisMarkerLabel();
        g2.drawString(xLabel, (float) (plot.getCenterX() - markerMetrics.stringWidth(xLabel) / 2.0),
                (float) (height - valueOuter - markerMetrics.getDescent()));
        String yLabel = dataSet.getYAxisMarkerLabel();
        // The y marker label is drawn rotated a quarter turn counter-clockwise beside the plot's
        // centre. The saved transform is restored so later drawing is not rotated.
        AffineTransform transform = g2.getTransform();
        g2.translate(valueOuter + markerMetrics.getAscent(), plot.getCenterY());
        g2.rotate(-Math.PI / 2);
        g2.drawString(yLabel, (float) (-markerMetrics.stringWidth(yLabel) / 2.0), 0f);
        g2.setTransform(transform);

        // EnumSet.contains returns false for null, so a diagram without a type is simply not
        // deletable.
        boolean deletable = DELETABLE.contains(dataSet.diagramType());

        // regression functions; a deleted line is drawn dashed
        if (regressionLineVisible) {
            // Curves are clipped to the plot so parts outside the view do not spill into the
            // margins; the old clip is put back afterwards.
            Shape clip = g2.getClip();
            g2.clip(plot);
            Stroke solid = new BasicStroke((float) (2 * s));
            Stroke dashed = new BasicStroke((float) (2 * s), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
                    new float[] {(float) (8 * s), (float) (6 * s)}, 0);
            // Function i shares colour and deletion state with point sequence i. A null entry is
            // skipped without shifting the colours of later indexes.
            for (int i = 0; i < dataSet.getRegressionFunctions().size(); i++) {
                RegressionFunction f = dataSet.getRegressionFunction(i);
                if (f == null) {
                    continue;
                }
                PointSequence ps = dataSet.getPointSequence(i);
                // A line can only be deleted when its sequence has points, because its key is the
                // sequence temperature.
                boolean measured = deletable && ps != null && !ps.isEmpty();
                Path2D path = curve(i, f, map);
                g2.setColor(colorOf(i));
                g2.setStroke(measured && RegressionLines.isRegressionLineDeleted(ps.getTemperature()) ? dashed : solid);
                g2.draw(path);
                if (hitList != null && measured) {
                    // The hit shape is an 8-pixel band along the curve, so a click need not land
                    // exactly on the line. It is also added for dashed lines so they can be
                    // restored.
                    hitList.add(new Hit(new BasicStroke(8).createStrokedShape(path), true, ps.getTemperature()));
                }
            }
            g2.setClip(clip);
        }

        // measured points; deleted ones (or those of a deleted line) are drawn hollow
        Symbol.setArea(60 * s * s);
        // The symbol area grows with the square of s, so symbol sizes grow linearly with s.
        g2.setStroke(new BasicStroke((float) s));
        // One pixel of slack keeps points that sit exactly on the frame.
        Rectangle2D visible = new Rectangle2D.Double(plot.getX() - 1, plot.getY() - 1, plot.getWidth() + 2, plot.getHeight() + 2);
        for (int i = 0; i < dataSet.getPointSequences().size(); i++) {
            PointSequence ps = dataSet.getPointSequence(i);
            // A deleted line makes all its points hollow, whatever the state of each point.
            boolean lineDeleted = deletable && RegressionLines.isRegressionLineDeleted(ps.getTemperature());
            for (Point p : ps.points()) {
                double px = map.toX(p.getX());
                double py = map.toY(p.getY());
                // Points outside the view are skipped for both drawing and hits, so they cannot be
                // toggled while zoomed away.
                if (!visible.contains(px, py)) {
                    continue;
                }
                Symbol symbol = Symbol.createSymbol(i % 7, lineColor);
                symbol.translate(px, py);
                if (lineDeleted || deletable && RegressionLines.isMeasurementPointDeleted(p.getX())) {
                    symbol.setFillColor(Color.WHITE);
                }
                symbol.render(g2);
                if (hitList != null && deletable) {
                    Rectangle2D bounds = symbol.getBounds2D();
                    // The hit box is the symbol bounds grown by 3 pixels on each side, which makes
                    // small symbols easier to click.
                    hitList.add(new Hit(new Rectangle2D.Double(bounds.getX() - 3, bounds.getY() - 3, bounds.getWidth() + 6, bounds.getHeight() + 6),
                            false, p.getX()));
                }
            }
        }

        // The legend is painted last so it covers the plot content beneath it.
        if (legendAnchor != LegendArea.NOWHERE && dataSet.hasLegend()) {
            paintLegend(g2, plot, s);
        }
        return map;
    }

    private static void drawTickLabel(Graphics2D g2, Tick t, double x, double baseline, Font valueFont, Font exponentFont, double exponentRaise) {
        g2.setFont(valueFont);
        g2.drawString(t.text(), (float) x, (float) baseline);
        if (!t.exponent().isEmpty()) {
            // The exponent starts where the base text ends and sits raised by exponentRaise.
            double w = g2.getFontMetrics().stringWidth(t.text());
            g2.setFont(exponentFont);
            g2.drawString(t.exponent(), (float) (x + w), (float) (baseline - exponentRaise));
        }
    }

    /**
     * Function i over its x interval; without one it spans its point sequence, which the curve
     * interval of RegressionLines extends to the right (1), left (2) or both (3) edges of the view.
     * Undefined values break the line.
     */
    private Path2D curve(int i, RegressionFunction f, Mapping map) {
        Range view = map.view();
        // A bound that is not finite is treated as missing and replaced by the matching view edge
        // below.
        double from = dataSet.getRegressionXMin(i);
        double to = dataSet.getRegressionXMax(i);
        if (!f.useXInterval()) {
            int curveInterval = RegressionLines.getCurveIntervall();
            if (curveInterval == 2 || curveInterval == 3 || !Double.isFinite(from)) {
                from = view.xMin();
            }
            if (curveInterval == 1 || curveInterval == 3 || !Double.isFinite(to)) {
                to = view.xMax();
            }
        }
        // The curve is always cut to the visible x range. When nothing remains, from is not below
        // to, the loop does not run and the path stays empty.
        from = Math.max(from, view.xMin());
        to = Math.min(to, view.xMax());
        Path2D path = new Path2D.Double();
        boolean penDown = false;
        for (int k = 0; from < to && k <= CURVE_SAMPLES; k++) {
            // On a logarithmic axis the samples are spaced evenly in log. For example, 1 to 100
            // puts sample 150 of 300 at 10, so the curve is smooth across decades.
            double x = map.xLog() ? from * Math.pow(to / from, k / (double) CURVE_SAMPLES) : from + (to - from) * k / CURVE_SAMPLES;
            double px = map.toX(x);
            double py = map.toY(f.yValue(x));
            // A non-finite pixel, for example from a value at or below zero on a log axis, lifts
            // the pen so the next good sample starts a new segment.
            if (!Double.isFinite(px) || !Double.isFinite(py)) {
                penDown = false;
                continue;
            }
            // far outside the plot only the direction matters; keeps the coordinates drawable
            py = Math.max(-1e5, Math.min(1e5, py));
            if (penDown) {
                path.lineTo(px, py);
            } else {
                path.moveTo(px, py);
            }
            penDown = true;
        }
        return path;
    }

    /**
     * One row per labelled sequence (symbol and/or line sample), then the additional entries, in a
     * box at the legend anchor inside the plot.
     */
    private void paintLegend(Graphics2D g2, Rectangle2D plot, double s) {
        // An index of -1 marks an additional entry. Such a row has neither symbol nor line, so
        // colorOf is never asked for it.
        record Row(int index, String text, boolean symbol, boolean line) {
        }
        List<Row> rows = new ArrayList<>();
        // Walks the longer of the two lists. A row always takes its label from a point sequence,
        // so an index without one gets no row.
        int count = Math.max(dataSet.getPointSequences().size(), dataSet.getRegressionFunctions().size());
        for (int i = 0; i < count; i++) {
            PointSequence ps = dataSet.getPointSequence(i);
            boolean line = regressionLineVisible && dataSet.getRegressionFunction(i) != null;
            // A sequence is listed when it has a label and either points or a visible line. For
            // example, a labelled empty sequence whose function is hidden is left out.
            if (ps != null && ps.getLegendLabel() != null && !ps.getLegendLabel().isEmpty() && (line || !ps.isEmpty())) {
                rows.add(new Row(i, ps.getLegendLabel(), !ps.isEmpty(), line));
            }
        }
        for (DiagramDataSet.AdditionalLegendEntry entry : dataSet.additionalLegendEntries()) {
            rows.add(new Row(-1, entry.label() + " " + entry.value(), false, false));
        }
        if (rows.isEmpty()) {
            return;
        }

        g2.setFont(scaled(DiagramFonts.getLegendFont(), s));
        FontMetrics metrics = g2.getFontMetrics();
        // Sizes follow the legend font height: padding of half a line, a sample cell two and a
        // half lines wide, and rows 1.2 lines apart.
        double pad = metrics.getHeight() / 2.0;
        double sample = 2.5 * metrics.getHeight();
        double rowHeight = metrics.getHeight() * 1.2;
        double textWidth = rows.stream().mapToDouble(r -> metrics.stringWidth(r.text())).max().orElse(0);
        double w = 3 * pad + sample + textWidth;
        double h = 2 * pad + rows.size() * rowHeight;
        double margin = 10 * s;
        // The west or east part of the anchor picks the x edge and the north or south part the y
        // edge. Other anchors are centred on that axis; for example, NORTH is centred horizontally
        // at the top.
        double x = switch (legendAnchor) {
            case NORTHWEST, WEST, SOUTHWEST -> plot.getMinX() + margin;
            case NORTHEAST, EAST, SOUTHEAST -> plot.getMaxX() - margin - w;
            default -> plot.getCenterX() - w / 2;
        };
        double y = switch (legendAnchor) {
            case NORTHWEST, NORTH, NORTHEAST -> plot.getMinY() + margin;
            case SOUTHWEST, SOUTH, SOUTHEAST -> plot.getMaxY() - margin - h;
            default -> plot.getCenterY() - h / 2;
        };

        Rectangle box = new Rectangle(x, y, w, h);
        g2.setColor(Color.WHITE);
        // Filled white so the raster, curves and points under the box do not show through.
        g2.fill(box);
        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke((float) s));
        g2.draw(box);

        for (int k = 0; k < rows.size(); k++) {
            Row row = rows.get(k);
            double baseline = y + pad + k * rowHeight + metrics.getAscent();
            // centerY is the middle of the text's visible height; the line sample and symbol are
            // aligned on it.
            double centerY = baseline - (metrics.getAscent() - metrics.getDescent()) / 2.0;
            if (row.line()) {
                g2.setColor(colorOf(row.index()));
                g2.setStroke(new BasicStroke((float) (2 * s)));
                g2.draw(new Line(x + pad, centerY, x + pad + sample, centerY));
            }
            if (row.symbol()) {
                g2.setStroke(new BasicStroke((float) s));
                // The symbol sits in the middle of the sample cell, on top of the line sample when
                // both are shown.
                Symbol symbol = Symbol.createSymbol(row.index() % 7, lineColor);
                symbol.translate(x + pad + sample / 2, centerY);
                symbol.render(g2);
            }
            // Reset to black because the line sample changed the colour.
            g2.setColor(Color.BLACK);
            g2.drawString(row.text(), (float) (x + 2 * pad + sample), (float) baseline);
        }
    }

    /**
     * A visible range of both axes.
     */
    private record Range(double xMin, double xMax, double yMin, double yMax) {
    }

    /**
     * Decade ticks on log axes have the text 10 and the power as exponent; all other ticks have an
     * empty exponent.
     */
    private record Tick(double value, boolean major, String text, String exponent) {
    }

    /**
     * A clickable shape: a regression line (key = temperature of its sequence) or a measurement
     * point (key = its x value).
     */
    private record Hit(Shape shape, boolean line, double key) {
    }

    /**
     * Between data values and pixels of a plot area.
     */
    private record Mapping(Rectangle2D plot, Range view, boolean xLog, boolean yLog) {
        /**
         * The two directions of one Mapping are inverses of each other, so fromX(toX(v)) gives
         * back v up to rounding.
         */
        double toX(double x) {
            return plot.getMinX() + fraction(x, view.xMin(), view.xMax(), xLog) * plot.getWidth();
        }

        double toY(double y) {
            // Subtracts from the bottom edge because pixel y grows downwards.
            return plot.getMaxY() - fraction(y, view.yMin(), view.yMax(), yLog) * plot.getHeight();
        }

        double fromX(double px) {
            return value((px - plot.getMinX()) / plot.getWidth(), view.xMin(), view.xMax(), xLog);
        }

        double fromY(double py) {
            return value((plot.getMaxY() - py) / plot.getHeight(), view.yMin(), view.yMax(), yLog);
        }

        /**
         * On log axes the position is proportional to log(v / min). For example, a view of 1..100
         * puts 10 at fraction 0.5.
         */
        private static double fraction(double v, double min, double max, boolean log) {
            return log ? Math.log10(v / min) / Math.log10(max / min) : (v - min) / (max - min);
        }

        private static double value(double f, double min, double max, boolean log) {
            // Inverse of fraction. For example, fraction 0.5 in a log view of 1..100 gives 1 *
            // 100^0.5 = 10.
            return log ? min * Math.pow(max / min, f) : min + f * (max - min);
        }
    }
}
