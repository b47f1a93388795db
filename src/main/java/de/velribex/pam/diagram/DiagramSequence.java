/*
 * Immutable data for one plotted series: legend label, temperature, points and an optional curve
 * whose operator is paired with Utils.Bounds.
 */
package de.velribex.pam.diagram;

import de.velribex.pam.Utils;
import de.velribex.pam.calculations.RegressionFunction;

import java.util.List;
import java.util.Optional;
import java.util.function.DoubleUnaryOperator;

public record DiagramSequence(String legendLabel, double temperature, List<Point> points, Optional<DiagramSequence.DiagramFunction> regressionFunction) {
    public record DiagramFunction(DoubleUnaryOperator function, Utils.Bounds bounds) {
        public static DiagramFunction unbounded(DoubleUnaryOperator function) {
            return new DiagramFunction(function, Utils.Bounds.NONE);
        }

        /**
         * Wraps the regression's yValue method as the operator, with Utils.Bounds.NONE like the
         * overload above.
         */
        public static DiagramFunction unbounded(RegressionFunction function) {
            return unbounded(function::yValue);
        }
    }

    public DiagramSequence(PointSequence ps, Optional<DiagramFunction> regressionFunction) {
        this(ps.getLegendLabel(), ps.getTemperature(), ps.points(), regressionFunction);
    }
}
