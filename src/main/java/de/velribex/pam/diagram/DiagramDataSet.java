/*
 * Collects everything needed to draw one diagram: header labels, axis marker labels, logarithmic
 * flags, legend settings, and point sequences paired by index with regression functions. The two
 * lists are read as pairs: entry i of each belongs together, which holds while both grow by one
 * per sequence added. calculateDisplayRanges walks both lists to derive the x/y bounds of the
 * points and of the regression curves. Bounds with no data stay at the opposite infinities.
 */
package de.velribex.pam.diagram;

import de.velribex.pam.Utils;
import de.velribex.pam.calculations.RegressionFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DiagramDataSet {

	/**
	 * addHeaderLabel keeps nulls out of this list.
	 */
	private final List<String> headerLabels = new ArrayList<>();
	
	private String xAxisMarkerLabel = null;
	private String yAxisMarkerLabel = null;
	
	private boolean isXAxisLogarithmic = false;
	private boolean isYAxisLogarithmic = false;

	private final List<PointSequence> pointSequences = new ArrayList<>();
	/**
	 * Nulls are allowed here and stand for a sequence without a regression, which keeps indices
	 * aligned with pointSequences.
	 */
	private final List<RegressionFunction> regressionFunctions = new ArrayList<>();
	private boolean hasLegend = true;

    private DiagramTypes diagramType;

    /**
     * Returned directly by additionalLegendEntries, so callers share this list.
     */
    private List<AdditionalLegendEntry> additionalLegendEntries = new ArrayList<>();

    public DiagramDataSet(DiagramTypes diagramType) {
        this.diagramType = diagramType;
    }

    public void addHeaderLabel(String headerLabel) {
        if (headerLabel == null) {
			return;
		}
        headerLabels.add(headerLabel);
    }

    public DiagramTypes diagramType() {
        return diagramType;
    }

	/**
	 * A read-only view, so labels added later still show up in it.
	 */
	public List<String> headerLabels() {
		return Collections.unmodifiableList(headerLabels);
	}

	public String getXAxisMarkerLabel() {
		return xAxisMarkerLabel == null ? "" : xAxisMarkerLabel;
	}

	public void setXAxisMarkerLabel(String xAxisMarkerLabel) {
		this.xAxisMarkerLabel = xAxisMarkerLabel;
	}

	public String getYAxisMarkerLabel() {
		return yAxisMarkerLabel == null ? "" : yAxisMarkerLabel;
	}

	public void setYAxisMarkerLabel(String yAxisMarkerLabel) {
		this.yAxisMarkerLabel = yAxisMarkerLabel;
	}

	public boolean isXAxisLogarithmic() {
		return isXAxisLogarithmic;
	}

	public void setXAxisLogarithmic(boolean flag) {
		isXAxisLogarithmic = flag;
	}

	public boolean isYAxisLogarithmic() {
		return isYAxisLogarithmic;
	}

	public void setYAxisLogarithmic(boolean flag) {
		isYAxisLogarithmic = flag;
	}

	/**
	 * False when there are no sequences at all, or when every sequence is empty.
	 */
	public boolean containsPoints() {
		return pointSequences.stream().anyMatch(e -> !e.isEmpty());
	}

	public int getNumberOfPointSequences() {
		return (int)pointSequences.stream()
				.filter(Objects::nonNull)
				.count();
	}

	/**
	 * Copies the points into a new PointSequence, then always appends exactly one regression
	 * entry, or null when none is present, so both lists keep the same index. The interval is
	 * always stored, but it is enabled only when the bounds differ from Utils.Bounds.NONE.
	 */
	public void addSequence(DiagramSequence sequence) {
		PointSequence pointSequence = new PointSequence();
		pointSequence.setLegendLabel(sequence.legendLabel());
		pointSequence.setTemperature(sequence.temperature());
		for (Point point : sequence.points()) {
			pointSequence.addPoint(point);
		}

		addPointSequence(pointSequence);

		if (sequence.regressionFunction().isPresent()) {
			DiagramSequence.DiagramFunction diagramFunction = sequence.regressionFunction().get();
			RegressionFunction regressionFunc = RegressionFunction.from(diagramFunction.function());
			regressionFunc.setXInterval(diagramFunction.bounds().min(), diagramFunction.bounds().max());
			regressionFunc.setUseXInterval(!Objects.equals(diagramFunction.bounds(), Utils.Bounds.NONE));
			addRegressionFunction(regressionFunc);
		} else {
			addRegressionFunction(null);
		}
	}

	/**
	 * A null point sequence is skipped, yet the regression entry is still appended.
	 */
	public void addSequence(PointSequence pointSequence, RegressionFunction regressionFunction) {
		if (pointSequence != null) {
			addPointSequence(pointSequence);
		}
		addRegressionFunction(regressionFunction);
	}

	private void addPointSequence(PointSequence pointSequence) {
		pointSequences.add(Objects.requireNonNull(pointSequence));
	}

	/**
	 * Out-of-range indices return null instead of throwing.
	 */
	public PointSequence getPointSequence(int i) {
		if (i < 0 || pointSequences.size() <= i) {
			return null;
		}

		return pointSequences.get(i);
	}

	/**
	 * Returns the live list, so callers' changes affect this data set.
	 */
	public List<PointSequence> getPointSequences() {
		return pointSequences;
	}

	public List<RegressionFunction> getRegressionFunctions() {
		return regressionFunctions;
	}

	public int getNumberOfRegressionFunctions() {
		return (int)regressionFunctions.stream()
				.filter(Objects::nonNull)
				.count();
	}
	
	private void addRegressionFunction(RegressionFunction f) {
		regressionFunctions.add(f);
	}
	
	public RegressionFunction getRegressionFunction(int i) {
		if (i<0 || i >= regressionFunctions.size())
			return null;
		
		return regressionFunctions.get(i);
	}
	
	/**
	 * Uses the function's own interval when it is enabled. Otherwise it falls back to the x
	 * minimum of the point sequence at the same index, or +infinity if there is none.
	 */
	public double getRegressionXMin(int regressionFunctionIndex) {
		RegressionFunction f = getRegressionFunction(regressionFunctionIndex);
		if (f != null && f.useXInterval())
			return f.getXMin();

		return getPointXMin(regressionFunctionIndex);
	}
	
	/**
	 * Takes the smallest getXMin over all non-null functions, whether or not their interval is
	 * enabled. Non-finite values are dropped, and +infinity comes back when nothing remains.
	 */
	public double getRegressionXMin() {
		return getRegressionFunctions().stream()
				.filter(Objects::nonNull)
				.mapToDouble((f) -> f.getXMin())
				.filter(Double::isFinite)
				.min()
				.orElse(Double.POSITIVE_INFINITY);
	}
	
	public double getRegressionXMax(int regressionFunctionIndex) {
		RegressionFunction f = getRegressionFunction(regressionFunctionIndex);
		if (f != null && f.useXInterval())
			return f.getXMax();
		return getPointXMax(regressionFunctionIndex);
	}
	
	public double getRegressionXMax() {
		return getRegressionFunctions().stream()
				.filter(Objects::nonNull)
				.mapToDouble((f) -> f.getXMax())
				.filter(Double::isFinite)
				.max()
				.orElse(Double.NEGATIVE_INFINITY);
	}
	
	private double getPointXMin(int pointSequenceIndex) {
		var s = getPointSequence(pointSequenceIndex);
		if (s != null)
			return s.getXMin();
		return Double.POSITIVE_INFINITY;
	}
	
	private double getPointXMax(int pointSequenceIndex) {
		var s = getPointSequence(pointSequenceIndex);
		if (s != null)
			return s.getXMax();
		return Double.NEGATIVE_INFINITY;
	}
	
	/**
	 * Point bounds come from every sequence. Regression x bounds come from the per-index interval
	 * or points, and regression y bounds come from evaluating each function at its points and at
	 * evenly spaced samples.
	 */
	public DisplayRanges calculateDisplayRanges() {
		double pointXMin = Double.POSITIVE_INFINITY;
		double pointXMax = Double.NEGATIVE_INFINITY;
		double pointYMin = Double.POSITIVE_INFINITY;
		double pointYMax = Double.NEGATIVE_INFINITY;
		for (PointSequence s : pointSequences) {
			if (s == null) {
				continue;
			}

			pointXMin = Math.min(pointXMin, s.getXMin());
			pointXMax = Math.max(pointXMax, s.getXMax());
			pointYMin = Math.min(pointYMin, s.getYMin());
			pointYMax = Math.max(pointYMax, s.getYMax());
		}
		
		double regressionXMin = Double.POSITIVE_INFINITY;
		double regressionXMax = Double.NEGATIVE_INFINITY;
		double regressionYMin = Double.POSITIVE_INFINITY;
		double regressionYMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < regressionFunctions.size(); i++) {
			RegressionFunction f = regressionFunctions.get(i);
			if (f == null)
				continue;
			
			double xMin = getRegressionXMin(i);
			double xMax = getRegressionXMax(i);
			
			regressionXMin = Math.min(regressionXMin, xMin);
			regressionXMax = Math.max(regressionXMax, xMax);

			// calculate extrema of fitted points
			PointSequence pointSequence = getPointSequence(i);
			if (pointSequence != null) {
				for (Point point : pointSequence.points()) {
					double x = point.getX();
					// Only points inside the function's x range count toward its y extrema.
					if (x < xMin || x > xMax) {
						continue;
					}

					double y = f.yValue(x);

					regressionYMin = Math.min(regressionYMin, y);
					regressionYMax = Math.max(regressionYMax, y);
				}
			}
			
			// sample the regression function within the visible range and find the extrema
			double sampleWidth = xMax - xMin;			
			// A function with no interval and no points has xMin = +infinity and xMax = -infinity.
			// The width is then negative, so sampling is skipped.
			if (sampleWidth < 0) {
				continue;
			}
			
			int numberOfSteps = 100; // the number of samples is controlled here
			// For example, xMin 0 and xMax 10 give a step of 0.1, and the loop below evaluates 101
			// x values from 0 to 10 inclusive.
			double xStepWidth = sampleWidth/(double)numberOfSteps;
			for (int xSteps=0; xSteps <= numberOfSteps; ++xSteps) {
				double x = xMin + xStepWidth * (double)xSteps;
				double y = f.yValue(x);
				
				regressionYMin = Math.min(regressionYMin, y);
				regressionYMax = Math.max(regressionYMax, y);
			}
		}
		
		return new DisplayRanges(
				pointXMin, pointXMax, pointYMin, pointYMax,
				regressionXMin, regressionXMax, regressionYMin, regressionYMax
		);
	}

	public List<AdditionalLegendEntry> additionalLegendEntries() {
		return additionalLegendEntries;
	}

    public void addLegendEntry(AdditionalLegendEntry entry) {
		additionalLegendEntries.add(entry);
    }

	public void setHasLegend(boolean value) {
		hasLegend = value;
	}

	public boolean hasLegend() {
		return hasLegend;
	}

	/**
	 * Each bound stays +infinity (for minima) or -infinity (for maxima) when nothing contributed
	 * to it.
	 */
	public record DisplayRanges(
			double pointXMin,
			double pointXMax,
			double pointYMin,
			double pointYMax,
			double regressionXMin,
			double regressionXMax,
			double regressionYMin,
			double regressionYMax
    ) {
	}

	public record AdditionalLegendEntry(String label, String value) {
	}
}
