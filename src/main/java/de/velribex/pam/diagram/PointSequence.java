package de.velribex.pam.diagram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * The measured points of one curve in a diagram, with the text shown for it in the legend and the
 * temperature (or, for density, the pressure) the points were measured at. RegressionLines refers
 * to the curve by that value.
 */
public class PointSequence {
	private final List<Point> points = new ArrayList<>();
	private String legendLabel;
	private double temperature;

	public String getLegendLabel() {
		return legendLabel;
	}

	public void setLegendLabel(String legendLabel) {
		this.legendLabel = legendLabel;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public void addPoint(Point point) {
		points.add(point);
	}

	public Point getPoint(int i) {
		return points.get(i);
	}

	public int getNumberOfPoints() {
		return points.size();
	}

	public boolean isEmpty() {
		return points.isEmpty();
	}

	/**
	 * Read-only view; points added later show through it.
	 */
	public List<Point> points() {
		return Collections.unmodifiableList(points);
	}

	/**
	 * Like the other extrema: positive infinity for the minimum and negative infinity for the
	 * maximum when there are no points.
	 */
	public double getXMin() {
		return min(Point::getX);
	}

	public double getXMax() {
		return max(Point::getX);
	}

	public double getYMin() {
		return min(Point::getY);
	}

	public double getYMax() {
		return max(Point::getY);
	}

	private double min(ToDoubleFunction<Point> coordinate) {
		return points.stream().mapToDouble(coordinate).min().orElse(Double.POSITIVE_INFINITY);
	}

	private double max(ToDoubleFunction<Point> coordinate) {
		return points.stream().mapToDouble(coordinate).max().orElse(Double.NEGATIVE_INFINITY);
	}
}
