/*
 * Fits a two-region model of specific volume over temperature and pressure to a material's
 * measurements and writes the fitted coefficients back onto the material. prepareMeasurements
 * filters the measured tripels to a temperature interval. It groups them into isobars that are
 * sorted by ascending pressure, each with ascending temperatures. For the full model, a transition
 * temperature per isobar is first guessed from a spike in the volume slope or from a change in
 * slope. An outer loop then alternates between two concurrently run particle swarms, which fit the
 * solid and melt functions on either side of the current split, and a third swarm, which fits a
 * linear transition line through fixed per-isobar windows. The melt-only path runs a single swarm
 * over all points, and TaitConfig carries the swarm settings and coefficient bounds, which can be
 * loaded from a properties resource.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.ResultTripel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Two-region regression of the TAIT equation.
 * <p>
 *     Note that most subfunctions expect starred TAIT functions as parameters; only the top-level function
 *     doTaitRegression works on the unstarred ones.
 * </p>
 */
public class TaitRegression {

    /**
     * Worker count passed to every iterateParallel call of the melt, solid and transition swarms.
     */
    private static final int SWARM_PARALLELISM = 4;
    /**
     * Minimum ratio between a spike's smoothed slope and the mean smoothed slope above it for the
     * spike to count; findMaxDerivativeTemperature reports 1 when nothing lies above the spike,
     * which is always below this threshold.
     */
    private static final double T_SPIKE_SIGNIFICANCE_THRESHOLD = 1.75;
    /**
     * Degrees added to the guessed transition temperature to start the first melt range, so points
     * close to the guess are excluded from the melt fit in the first outer pass.
     */
    private static final int FUMMEL_MELT_GUESS_LOWER_BOUND_OFFSET = 20;
    /**
     * Degrees subtracted from an isobar's highest temperature to end the first melt range; with a
     * guess of 150 and a maximum of 300 the first melt range is [170, 290].
     */
    private static final int FUMMEL_MELT_GUESS_UPPER_BOUND_OFFSET = 10;
    /**
     * Together with the next constant this gives a window from guess − 20 to guess + 20 per
     * isobar; the transition line must pass through every window, and the transition loss table
     * only holds points inside them.
     */
    private static final double FUMMEL_TRANS_LOWER_BOUND_OFFSET = -20;
    private static final double FUMMEL_TRANS_UPPER_BOUND_OFFSET = 20;
    private static final int SMOOTHING_WINDOW = 3;
    /**
     * Seven smoothing points need seven forward differences, and those need eight volumes; an
     * isobar with fewer points leaves no smoothed value, so shorter isobars are rejected before
     * any spike search.
     */
    private static final int REQUIRED_POINTS_FOR_T_SPIKE = 3 + 1 + 3 + 1;

    /**
     * For TAIT, the material's existing coefficients (if any) are converted to star functions, the
     * whole-domain fit runs on the common ForkJoinPool, and the star result is converted back and
     * stored. For TAIT_MELT, only the melt star function is fitted, and the initial function's b5
     * (0.0 when absent) is passed into the conversion back. Any other calculation type throws
     * before anything is stored. The selected temperature interval is written only after a
     * successful fit.
     */
    public static void doTaitRegression(Material mat, Random random, TaitConfig config, boolean isUnitTest) throws PAMException {
        var preparedMeasurements = prepareMeasurements(mat, isUnitTest);

        switch (mat.getEnum(Attrs.BERECHNUNGSART_DICHTE)) {
            case TAIT -> {
                var initialFunction = TaitFunction.fromMaterial(mat).map(TaitFunction::toStarFunctions);
                var resultStar = performSplitTaitRegressionWholeDomain(preparedMeasurements.sequences,
                        mat.getEnum(Attrs.MOLEKUELSTRUKTUR), random, config, initialFunction,
                        ForkJoinPool.commonPool());
                var result = resultStar.toTaitFunction();
                result.setOnMaterial(mat);
            }
            case TAIT_MELT -> {
                var initialFunction = TaitFunction.TaitMeltFunction.fromMaterial(mat);
                var resultStar = performSplitTaitRegressionMeltOnly(preparedMeasurements.sequences, random, config, initialFunction.map(TaitFunction.TaitMeltFunction::toStarFunction), ForkJoinPool.commonPool());
                var result = resultStar.toMeltFunction(initialFunction.map(TaitFunction.TaitMeltFunction::b5).orElse(0.0));
                result.setOnMaterial(mat);
            }
            default -> {
                throw new RuntimeException("Cannot perform TAIT regression on non-TAIT BERECHNUNGSART_DICHTE");
            }
        }
        mat.setDouble(Attrs.INTERVAL_DENSITY_MIN, preparedMeasurements.temperatureRange.min());
        mat.setDouble(Attrs.INTERVAL_DENSITY_MAX, preparedMeasurements.temperatureRange.max());
    }

    /**
     * The interval selection receives isUnitTest and the material's stored interval limits (NaN
     * when unset); its min and max become the temperature range that both filters the points and
     * is returned for storing on the material.
     */
    public static PreparedMeasurements prepareMeasurements(Material mat, boolean isUnitTest) throws PAMException {
        var tripels = mat.getSpecificVolumeTripels();
        var minMax = DoubleTripelVector.fromDensityOrVolumeTripels(tripels, false)
                .intervalSelection(isUnitTest, mat.getDoubleOrElseNaN(Attrs.INTERVAL_DENSITY_MIN), mat.getDoubleOrElseNaN(Attrs.INTERVAL_DENSITY_MAX))
                .minmax();
        Utils.Bounds temperatureRange = new Utils.Bounds(minMax[0], minMax[1]);

        // now, sort tripels into their IsobaricSequences
        var sortedTripels = new ArrayList<ResultTripel>();
        // Sorting by temperature here is what gives each isobar ascending temperatures, which the
        // spike search, the index search in SplitLossFunction.fromRanges and the use of the last
        // temperature as the maximum all rely on.
        for (var tripel : Utils.asIterable(Arrays.stream(tripels).filter(t -> temperatureRange.contains(t.input1)).sorted(Comparator.comparing(t -> t.input1)))) {
            // Skips a tripel whose temperature and pressure both equal those of the last kept
            // tripel; the ordering is by temperature only, so this catches repeats that end up
            // adjacent.
            if (sortedTripels.size() != 0 && Objects.equals(sortedTripels.getLast().input1, tripel.input1) && Objects.equals(sortedTripels.getLast().input2, tripel.input2)) {
                continue;
            }
            sortedTripels.add(tripel);
        }
        // Collectors.toMap yields an unordered map with one empty WipSequence per distinct
        // pressure; the pressure order is restored by the sort below.
        Map<Double, WipSequence> pressureToSequence = sortedTripels.stream()
                .map(t -> t.input2)
                .distinct()
                .collect(Collectors.toMap(p -> p, d -> new WipSequence(new ArrayList<>(), new ArrayList<>())));
        // Appending in the temperature-sorted order keeps each isobar's two lists ascending in
        // temperature and aligned index by index.
        for (var tripel : sortedTripels) {
            WipSequence seq = pressureToSequence.get(tripel.input2);
            seq.temperatures().add(tripel.input1);
            seq.volumes().add(tripel.output);
        }
        // Sorting by ascending pressure makes sequences[0] the lowest pressure, which
        // computeBBounds and the slope computations use as the reference pressure p_0 and assume
        // to be strictly below the others.
        var sequences = pressureToSequence.entrySet().stream()
                .map((entry) -> {
                    double pressure = entry.getKey();
                    double[] temperatures = entry.getValue().temperatures().stream().mapToDouble(d -> d).toArray();
                    double[] volumes = entry.getValue().volumes().stream().mapToDouble(d -> d).toArray();
                    return new IsobaricSequence(pressure, temperatures, volumes);
                })
                .sorted(Comparator.comparingDouble(IsobaricSequence::pressure))
                .toArray(IsobaricSequence[]::new);

        return new PreparedMeasurements(sequences, temperatureRange);
    }

    /**
     * Fits solid, melt and transition star functions over all points. Coefficient bounds come from
     * config or, when it has none, from ±20% around each initial coefficient (2.0 gives [1.6,
     * 2.4]), so initialFunctions must then be present or Optional.get throws. The melt and solid
     * swarms are created once and reused across outer passes, and the transition swarm is rebuilt
     * each pass. With outerLoopLimit 0, the all-zero placeholder functions are returned. Throws
     * RegressionException when an isobar is too short, no transition line fits the windows, or a
     * swarm ends with a non-finite best loss.
     */
    public static TaitFunction.TaitStarFunctions performSplitTaitRegressionWholeDomain(
            IsobaricSequence[] sequences,
            Molekuelstruktur structure,
            Random random,
            TaitConfig config,
            Optional<TaitFunction.TaitStarFunctions> initialFunctions,
            ExecutorService executor
    ) throws RegressionException {
        //    Determine the temperature T_trans, where the transition happens, and set the temperature ranges
        double[] T_trans_guess = guessTransitionTemperatures(sequences);
        // The first solid range is open below and ends at the guessed transition temperature of
        // the same isobar.
        Utils.Bounds[] T_solid_guess = IntStream.range(0, sequences.length)
                .mapToObj(i -> new Utils.Bounds(Double.NEGATIVE_INFINITY, T_trans_guess[i]))
                .toArray(Utils.Bounds[]::new);
        // The last temperature is the isobar's maximum because temperatures are ascending.
        Utils.Bounds[] T_melt_guess = IntStream.range(0, sequences.length)
                .mapToObj(i -> {
                    double T_max = sequences[i].temperatures[sequences[i].temperatures.length - 1];
                    return new Utils.Bounds(
                            T_trans_guess[i] + FUMMEL_MELT_GUESS_LOWER_BOUND_OFFSET,
                            T_max - FUMMEL_MELT_GUESS_UPPER_BOUND_OFFSET);
                })
                .toArray(Utils.Bounds[]::new);
        // These windows are computed once and reused unchanged in every outer pass, both for the b
        // bounds and for the transition loss table; only T_solid and T_melt move between passes.
        Utils.Bounds[] T_trans = IntStream.range(0, sequences.length)
                .mapToObj(i -> new Utils.Bounds(
                        T_trans_guess[i] + FUMMEL_TRANS_LOWER_BOUND_OFFSET,
                        T_trans_guess[i] + FUMMEL_TRANS_UPPER_BOUND_OFFSET
                ))
                .toArray(Utils.Bounds[]::new);

        // Computed before any swarm runs, so an impossible set of windows fails fast with
        // RegressionException.
        Utils.Bounds transitionFunctionBBounds = TransitionFunctionLossFunction.computeBBounds(sequences, T_trans);

        //    Loop outerLoopLimit times
        Utils.Bounds[] T_solid = T_solid_guess;
        Utils.Bounds[] T_melt = T_melt_guess;

        // Placeholders with seven solid and four melt coefficients, overwritten by the swarm
        // results in the first outer pass.
        double[] currentBestSolid = new TaitFunction.TaitSolidStarFunction(0, 0, 0, 0, 0, 0, 0).toArray();
        double[] currentBestMelt = new TaitFunction.TaitMeltStarFunction(0, 0, 0, 0).toArray();
        TaitFunction.TaitTransitionFunction currentBestTransition = new TaitFunction.TaitTransitionFunction(0, 0);

        // The ±20% fallback bounds are used only when config.boundsMelt is null; otherwise the
        // configured list is used as is.
        List<Utils.Bounds> boundsMelt = config.boundsMelt!=null ? config.boundsMelt : Arrays.stream(initialFunctions.get().melt().toArray()).mapToObj(v->new Utils.Bounds(v*.8, v*1.2)).toList();
        List<Utils.Bounds> boundsSolidSemiCrystalline = config.boundsSolid!=null ? config.boundsSolid : Arrays.stream(initialFunctions.get().solid().toArray()).mapToObj(v->new Utils.Bounds(v*.8, v*1.2)).toList();
        // The AMORPH case changes a copy, so the list held by config stays unchanged; indices 4 to
        // 6 follow the order in which loadFromResource reads b7_star, b8 and b9.
        List<Utils.Bounds> boundsSolid = switch(structure) {
            case AMORPH -> {
                var b = new ArrayList<>(boundsSolidSemiCrystalline);
                // for amorphous materials, b7, b8 and b9 are fixed to zero
                b.set(4, Utils.Bounds.ZERO);
                b.set(5, Utils.Bounds.ZERO);
                b.set(6, Utils.Bounds.ZERO);
                yield b;
            }
            case TEILKRISTALLIN -> boundsSolidSemiCrystalline;
        };
        // The swarm constructor needs a loss function, but the temperature ranges are only known
        // inside the loop, where replaceLossFunction installs the real one before each iteration.
        var dummyLossFunction = new ParticleSwarmOptimization.LossFunction() {
            @Override
            public double evaluateAt(double[] p) {
                return 0;
            }
        };
        ParticleSwarmOptimization meltSwarm = new ParticleSwarmOptimization(
                boundsMelt,
                config.cognitiveCoeff,
                config.socialCoeff,
                config.inertia,
                config.killFactor,
                dummyLossFunction,
                random
        );
        // Particles are added once here, so later outer passes continue from the positions that
        // earlier passes reached instead of restarting.
        meltSwarm.addParticles(config.meltParticles);
        ParticleSwarmOptimization solidSwarm = new ParticleSwarmOptimization(
                boundsSolid,
                config.cognitiveCoeff,
                config.socialCoeff,
                config.inertia,
                config.killFactor,
                dummyLossFunction,
                random
        );
        solidSwarm.addParticles(config.solidParticles);

        for (int outer_loop = 0; outer_loop < config.outerLoopLimit; outer_loop++) {
            // Copied into an effectively final local so the lambda can capture it, because T_melt
            // is reassigned at the end of each pass.
            Utils.Bounds[] T_melt_current = T_melt;
            // The melt and solid fits use disjoint swarms and read only shared immutable data, so
            // they run concurrently on the executor, each again split into SWARM_PARALLELISM
            // workers.
            CompletableFuture<Void> meltComputation = CompletableFuture.runAsync(() -> {
                var meltLossFunction = SplitLossFunction.fromRanges(sequences, T_melt_current, TaitFunction.TaitMeltStarFunction::fromArray);
                meltSwarm.replaceLossFunction(meltLossFunction);
                meltSwarm.iterateParallel(config.meltIterations, executor, SWARM_PARALLELISM);
            }, executor);

            Utils.Bounds[] T_solid_current = T_solid;
            CompletableFuture<Void> solidComputation = CompletableFuture.runAsync(() -> {
                var solidLossFunction = SplitLossFunction.fromRanges(sequences, T_solid_current, TaitFunction.TaitSolidStarFunction::fromArray);
                solidSwarm.replaceLossFunction(solidLossFunction);
                solidSwarm.iterateParallel(config.solidIterations, executor, SWARM_PARALLELISM);
            }, executor);

            try {
                // Both fits must finish before the next step reads both best positions; an
                // exception in either task arrives as ExecutionException and is rethrown
                // unchecked.
                CompletableFuture.allOf(meltComputation, solidComputation).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("Parallel PSO failed", e);
            }
            // A non-finite best loss from either swarm aborts the regression with a translated
            // RegressionException instead of passing on unusable coefficients.
            if(!Double.isFinite(meltSwarm.getGlobalBestLoss())){
                throw new RegressionException(Translation.getDefault().getText("TaitRegression_MeltSwarmFailed"));
            }
            if(!Double.isFinite(solidSwarm.getGlobalBestLoss())) {
                throw new RegressionException(Translation.getDefault().getText("TaitRegression_SolidSwarmFailed"));
            }
            currentBestMelt = meltSwarm.getGlobalBestPos();
            currentBestSolid = solidSwarm.getGlobalBestPos();

            //    Find a T_trans between the minimum and maximum temperatures for each dataset
            //    Minimise the transition loss function -- we again use PSO to do this
            TransitionFunctionLossFunction transitionLossFunction = TransitionFunctionLossFunction.make(sequences,
                    T_trans,
                    TaitFunction.TaitSolidStarFunction.fromArray(currentBestSolid),
                    TaitFunction.TaitMeltStarFunction.fromArray(currentBestMelt)
            );
            // The first coordinate is the transition temperature b at p_0, bounded by
            // computeBBounds; the second is a fraction in [0, 1] that computeTransitionFunction
            // maps onto the slopes allowed for that b.
            List<Utils.Bounds> transitionBounds = List.of(
                    transitionFunctionBBounds,
                    new Utils.Bounds(0, 1)
            );
            // A fresh transition swarm is built each pass because its loss table is precomputed
            // from this pass's solid and melt functions.
            ParticleSwarmOptimization transitionSwarm = new ParticleSwarmOptimization(
                    transitionBounds,
                    config.cognitiveCoeff,
                    config.socialCoeff,
                    config.inertia,
                    config.killFactor,
                    transitionLossFunction,
                    random
            );
            transitionSwarm.addParticles(config.transParticles);
            transitionSwarm.iterateParallel(config.transIterations, executor, SWARM_PARALLELISM);
            currentBestTransition = TransitionFunctionLossFunction.computeTransitionFunction(transitionSwarm.getGlobalBestPos(), sequences, T_trans);
            if(!Double.isFinite(transitionSwarm.getGlobalBestLoss())) {
                throw new RegressionException(Translation.getDefault().getText("TaitRegression_NoTransitionFunctionFound"));
            }
            TaitFunction.TaitTransitionFunction transFunction = currentBestTransition;
            // The new split is at the fitted transition temperature of each isobar's pressure,
            // open-ended on the outer side; a point exactly at the transition temperature lies in
            // both ranges, because fromRanges tests min and max inclusively.
            T_solid = Arrays.stream(sequences)
                    .map(s -> s.pressure)
                    .map(p -> new Utils.Bounds(Double.NEGATIVE_INFINITY, transFunction.transitionTemperatureAt(p)))
                    .toArray(Utils.Bounds[]::new);
            T_melt = Arrays.stream(sequences)
                    .map(s -> s.pressure)
                    .map(p -> new Utils.Bounds(transFunction.transitionTemperatureAt(p), Double.POSITIVE_INFINITY))
                    .toArray(Utils.Bounds[]::new);
        }

        TaitFunction.TaitStarFunctions finalFunctions = new TaitFunction.TaitStarFunctions(
                TaitFunction.TaitSolidStarFunction.fromArray(currentBestSolid),
                TaitFunction.TaitMeltStarFunction.fromArray(currentBestMelt),
                currentBestTransition
        );
        return finalFunctions;
    }

    /**
     * Fits only the melt star function over every point of every isobar, with no transition guess,
     * so no minimum point count applies. Bounds come from config or from ±20% around the initial
     * coefficients, which must then be present. To match the effort of the split fit, the particle
     * and iteration counts are scaled by outerLoopLimit; for example, 50 particles and 3 passes
     * give 150 particles. No check on the final loss is made here.
     */
    public static TaitFunction.TaitMeltStarFunction performSplitTaitRegressionMeltOnly(
            IsobaricSequence[] sequences,
            Random random,
            TaitConfig config,
            Optional<TaitFunction.TaitMeltStarFunction> initialFunction,
            ExecutorService executor
    ) {
        List<Utils.Bounds> boundsMelt = config.boundsMelt!=null ? config.boundsMelt : Arrays.stream(initialFunction.get().toArray()).mapToObj(v->new Utils.Bounds(v*.8, v*1.2)).toList();
        SplitLossFunction meltLossFunction = SplitLossFunction.fromSequences(sequences, TaitFunction.TaitMeltStarFunction::fromArray);
        ParticleSwarmOptimization meltSwarm = new ParticleSwarmOptimization(
                boundsMelt,
                config.cognitiveCoeff,
                config.socialCoeff,
                config.inertia,
                config.killFactor,
                meltLossFunction,
                random
        );
        meltSwarm.addParticles(config.meltParticles * config.outerLoopLimit);
        meltSwarm.iterateParallel(config.meltIterations * config.outerLoopLimit, executor, SWARM_PARALLELISM);
        return TaitFunction.TaitMeltStarFunction.fromArray(meltSwarm.getGlobalBestPos());
    }

    /**
     * Chooses a transition temperature per isobar in three tiers. If every spike is significant,
     * the spike temperatures are used as they are. If more than half are significant, the
     * significant spikes fix a line of temperature over pressure, and that line fills in the other
     * isobars. Otherwise every isobar falls back to intersecting lines fitted to its low and high
     * temperature parts.
     */
    private static double[] guessTransitionTemperatures(IsobaricSequence[] sequences) throws RegressionException {
        Optional<IsobaricSequence> badSequence = Arrays.stream(sequences).filter(s -> s.volumes.length < REQUIRED_POINTS_FOR_T_SPIKE).findAny();
        if(badSequence.isPresent()) {
            throw new RegressionException(
                    Translation.getDefault().generateText(
                            "TaitRegression_TooFewPointsForFullTait",
                            (badSequence.get()).pressure,
                            (REQUIRED_POINTS_FOR_T_SPIKE)
                    )
            );
        }

        var T_spike_raw = Arrays.stream(sequences).map(TaitRegression::findMaxDerivativeTemperature).toArray(TSpikeResult[]::new);
        double[] T_trans_guess;
        long significantResults = Arrays.stream(T_spike_raw).filter(r -> r.significance >= T_SPIKE_SIGNIFICANCE_THRESHOLD).count();
        if (significantResults == T_spike_raw.length) {
            T_trans_guess = Arrays.stream(T_spike_raw).mapToDouble(TSpikeResult::t_spike).toArray();
        } else if (significantResults > T_spike_raw.length / 2) {
            var resultsToRegress = Arrays.stream(T_spike_raw).filter(r -> r.significance >= T_SPIKE_SIGNIFICANCE_THRESHOLD).toArray(TSpikeResult[]::new);
            double[] xValues = Arrays.stream(resultsToRegress).mapToDouble(TSpikeResult::pressure).toArray();
            double[] yValues = Arrays.stream(resultsToRegress).mapToDouble(TSpikeResult::t_spike).toArray();
            // The linear regression maps pressure to spike temperature, so an isobar without a
            // significant spike gets the value of that line at its own pressure.
            LinearFunction spikeFunction = LinearRegression.performRegression(xValues, yValues);
            T_trans_guess = Arrays.stream(T_spike_raw).mapToDouble(r -> {
                if (r.significance >= T_SPIKE_SIGNIFICANCE_THRESHOLD) {
                    return r.t_spike;
                } else {
                    return spikeFunction.yValue(r.pressure);
                }
            }).toArray();
        } else {
            T_trans_guess = Arrays.stream(sequences).mapToDouble(TaitRegression::findChangeInSlope).toArray();
        }
        return T_trans_guess;
    }

    /**
     * Finds where volume rises fastest with temperature by smoothing forward differences over 7
     * points and taking the maximum. Significance is that maximum divided by the mean of the
     * smoothed values after it. For example, a peak of 0.003 followed by values averaging 0.001
     * gives 3.0, which passes the 1.75 threshold.
     */
    private static TSpikeResult findMaxDerivativeTemperature(IsobaricSequence sequence)  {
        if (sequence.volumes.length < REQUIRED_POINTS_FOR_T_SPIKE) {
            throw new RuntimeException("Measurement sequence contains too few points to find peak in first derivative");
        }
        double[] firstDerivative = new double[sequence.volumes.length - 1];
        for (int i = 0; i < firstDerivative.length; i++) {
            // Forward difference between neighbouring points; volumes 0.80 and 0.81 at 100 and 110
            // give (0.80 − 0.81) / (100 − 110) = 0.001.
            firstDerivative[i] = (sequence.volumes[i] - sequence.volumes[i+1]) / (sequence.temperatures[i] - sequence.temperatures[i+1]);
        }
        // moving average of the first derivative over 7 points
        double[] smoothed = new double[firstDerivative.length - 6];
        for (int i = 0; i < smoothed.length; i++) {
            double sum = 0;
            for (int off = 0; off <= 6; off++) {
                sum += firstDerivative[i + off];
            }
            smoothed[i] = sum / 7f;
        }
        // Strict comparison keeps the first index when several smoothed values share the maximum.
        int max_idx = 0;
        for (int i = 0; i < smoothed.length; i++) {
            if (smoothed[max_idx] < smoothed[i]) {
                max_idx = i;
            }
        }
        // smoothed[i] averages differences i to i+6, centred on difference i+3, which spans
        // temperatures i+3 and i+4; the lower of the two is taken as the spike temperature.
        double T_spike = sequence.temperatures[max_idx + 3];
        // The range starts after the peak; when the peak is the last smoothed value, the average
        // is empty and significance falls back to 1.
        OptionalDouble averageAbove = Arrays.stream(smoothed, max_idx+1, smoothed.length).average();
        double max_change = smoothed[max_idx];
        double significance = averageAbove.isPresent() ? max_change / averageAbove.getAsDouble() : 1;
        return new TSpikeResult(sequence.pressure, T_spike, significance);
    }

    /**
     * Used when too few spikes are significant. The two point subsets come from betweenPercentiles
     * on the isobar's own temperature span, and each subset is fitted with a straight line by
     * LinearRegression.
     */
    private static double findChangeInSlope(IsobaricSequence sequence) {
        // intersect the lines fitted to the lower (solid) and upper (melt) part of the temperature range
        var temperatureBounds = Utils.Bounds.fromArray(sequence.temperatures);
        var solidBounds = temperatureBounds.betweenPercentiles(.05, .20);
        int solidCount = sequence.countPointsInBounds(solidBounds);
        var xSolid = new double[solidCount];
        var ySolid = new double[solidCount];
        sequence.extractTV(solidBounds, xSolid, ySolid);
        var solidFunc = LinearRegression.performRegression(xSolid, ySolid);

        var meltBounds = temperatureBounds.betweenPercentiles(.8, .95);
        int meltCount = sequence.countPointsInBounds(meltBounds);
        var xMelt = new double[meltCount];
        var yMelt = new double[meltCount];
        sequence.extractTV(meltBounds, xMelt, yMelt);
        var meltFunc = LinearRegression.performRegression(xMelt, yMelt);

        // Solving m_s·T + b_s = m_m·T + b_m gives the intersection; for a solid line v = 0.001·T +
        // 0.9 and a melt line v = 0.002·T + 0.8, T = (0.8 − 0.9) / (0.001 − 0.002) = 100.
        return (meltFunc.b() - solidFunc.b()) / (solidFunc.m() - meltFunc.m());
    }

    /**
     * Holds the isobars together with the temperature interval that was used to select their
     * points.
     */
    public record PreparedMeasurements(
            IsobaricSequence[] sequences, Utils.Bounds temperatureRange
    ) {
    }

    /**
     * One isobar; as built by prepareMeasurements, the two arrays have equal length, are aligned
     * by index and are ascending in temperature.
     */
    public record IsobaricSequence(
            double pressure,
            double[] temperatures,
            double[] volumes
    ) {
        /**
         * Sizes the output arrays for extractTV, which must be called with the same bounds so that
         * the counts match.
         */
        private int countPointsInBounds(Utils.Bounds temperatureBounds) {
            return (int) Arrays.stream(temperatures).filter(temperatureBounds::contains).count();
        }

        /**
         * Copies matching points in order into the caller's arrays and stops once they are full,
         * so output arrays shorter than the match count get only the first matches.
         */
        private void extractTV(Utils.Bounds temperatureBounds, double[] outTemperatures, double[] outVolumes) {
            int nextIdx = 0;
            for (int i = 0; i < temperatures.length; i++) {
                if (temperatureBounds.contains(temperatures[i])) {
                    outTemperatures[nextIdx] = temperatures[i];
                    outVolumes[nextIdx] = volumes[i];
                    nextIdx++;
                    if (nextIdx == outTemperatures.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Settings for all three swarms and the optional coefficient bounds; the with-methods return
     * copies with one group of settings replaced. A null bounds list makes the regression derive
     * bounds from initial coefficients.
     */
    @SuppressWarnings("exports")
    public record TaitConfig(
            double cognitiveCoeff, double socialCoeff, double inertia, double killFactor,
            int meltParticles, int meltIterations,
            int solidParticles, int solidIterations,
            int transParticles, int transIterations,
            List<Utils.Bounds> boundsMelt,
            List<Utils.Bounds> boundsSolid,
            int outerLoopLimit
    ) {
        /**
         * Loaded once during class initialisation from tait-bounds.properties next to this class,
         * so a missing or malformed resource fails when the class is first used.
         */
        private static final TaitConfig DEFAULT_CONFIG = TaitConfig.loadFromResource(TaitConfig.class.getResourceAsStream("tait-bounds.properties"));
        public static TaitConfig defaultConfig() {return DEFAULT_CONFIG;}

        /**
         * True when either bounds list is null, which is exactly when the regression calls
         * Optional.get on the initial functions.
         */
        public boolean requiresInitialValues() {
            return boundsMelt!=null && boundsSolid!=null ? false : true;
        }
        
        public TaitConfig withFactors(double cognitiveCoeff, double socialCoeff, double inertia, double killFactor) {
            return new TaitConfig(cognitiveCoeff, socialCoeff, inertia, killFactor, meltParticles, meltIterations, solidParticles, solidIterations, transParticles, transIterations, boundsMelt, boundsSolid, outerLoopLimit);
        }
        public TaitConfig withSwarms(int meltParticles, int meltIterations, int solidParticles, int solidIterations, int transParticles, int transIterations) {
            return new TaitConfig(cognitiveCoeff, socialCoeff, inertia, killFactor, meltParticles, meltIterations, solidParticles, solidIterations, transParticles, transIterations, boundsMelt, boundsSolid, outerLoopLimit);
        }
        /**
         * Every key must be present and parseable, otherwise the number parse throws. Bounds are
         * read from keys of the form bounds_<name>_min and bounds_<name>_max, in the fixed
         * coefficient order that the rest of the regression indexes by. An IOException from
         * reading is wrapped in a RuntimeException.
         */
        public static TaitConfig loadFromResource(InputStream resourceAsStream) throws RuntimeException {
            try (var isr = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8); var reader = new BufferedReader(isr)) {
                var props = new Properties();
                props.load(reader);

                var boundsMelt = Stream.of("b1m_star", "b2m", "b3m_star", "b4m")
                        .map(key -> {
                            Double min = Double.valueOf(props.getProperty("bounds_" + key + "_min"));
                            Double max = Double.valueOf(props.getProperty("bounds_" + key + "_max"));
                            return new Utils.Bounds(min, max);
                        })
                        .toList();
                var boundsSolid = Stream.of("b1s_star", "b2s", "b3s_star", "b4s", "b7_star", "b8", "b9")
                        .map(key -> {
                            Double min = Double.valueOf(props.getProperty("bounds_" + key + "_min"));
                            Double max = Double.valueOf(props.getProperty("bounds_" + key + "_max"));
                            return new Utils.Bounds(min, max);
                        })
                        .toList();

                return new TaitConfig(
                        // factors
                        Double.valueOf(props.getProperty("cognitiveCoeff")),
                        Double.valueOf(props.getProperty("socialCoeff")),
                        Double.valueOf(props.getProperty("inertia")),
                        Double.valueOf(props.getProperty("killFactor")),

                        // swarm
                        Integer.valueOf(props.getProperty("meltParticles")),
                        Integer.valueOf(props.getProperty("meltIterations")),
                        Integer.valueOf(props.getProperty("solidParticles")),
                        Integer.valueOf(props.getProperty("solidIterations")),
                        Integer.valueOf(props.getProperty("transParticles")),
                        Integer.valueOf(props.getProperty("transIterations")),
                        boundsMelt,
                        boundsSolid,
                        
                        //others
                        Integer.valueOf(props.getProperty("outerLoopLimit"))
                );

            } catch (IOException ioe) {
                throw new RuntimeException("Loading a SplitRegressionConfig from a stream failed!", ioe);
            }
        }
        /**
         * The parameters take solid before melt, the reverse of the record component order, and
         * are passed on to the matching components.
         */
        public TaitConfig withBounds(List<Utils.Bounds> boundsSolid, List<Utils.Bounds> boundsMelt) {
            return new TaitConfig(cognitiveCoeff, socialCoeff, inertia, killFactor, meltParticles, meltIterations, solidParticles, solidIterations, transParticles, transIterations, boundsMelt, boundsSolid, outerLoopLimit);
        }

        /**
         * Equivalent to the negation of requiresInitialValues.
         */
        public boolean hasBounds() {
            return boundsMelt!=null && boundsSolid!=null;
        }
    }

    /**
     * Result of the spike search for one isobar, keeping its pressure so that insignificant spikes
     * can later be replaced from a line over pressure.
     */
    private record TSpikeResult(
            double pressure,
            double t_spike,
            double significance
    ) {
    }

    /**
     * Scores a candidate transition line while the solid and melt functions stay fixed, so the
     * squared deviations of both are precomputed once per point in the LossTable, and each
     * evaluation only decides which side of the line a point lies on.
     */
    private record TransitionFunctionLossFunction(
            IsobaricSequence[] data,
            Utils.Bounds[] temperatureRanges,
            LossTable lossTable
    ) implements ParticleSwarmOptimization.LossFunction {
        /**
         * Parallel arrays with one entry per point that lies inside its isobar's transition
         * window.
         */
        private record LossTable(
                double[] pressure,
                double[] temperature,
                double[] lossSolid,
                double[] lossMelt
        ) {
            public int length() {
                return pressure.length;
            }
        }
        
        /**
         * Makes two passes with the same inclusive window test: the first counts the points to
         * size the arrays exactly, and the second fills them, so idx ends at the table length.
         */
        public static TransitionFunctionLossFunction make(
                IsobaricSequence[] data,
                Utils.Bounds[] temperatureRanges,
                TaitFunction.TaitSolidStarFunction solidFunction,
                TaitFunction.TaitMeltStarFunction meltFunction
        ) {
            int lossTableLength = 0;
            // each point on an isobar takes the following values symbolically:
            // (p, t, v)
            // thus, we produce the following:
            // (p, t, (f_solid(p, t) - v)^2)
            // (p, t, (f_melt(p, t) - v)^2)
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].volumes.length; j++) {
                    var temperature = data[i].temperatures[j];
                    if (temperatureRanges[i].min() <= temperature && temperature <= temperatureRanges[i].max()) {
                        lossTableLength++;
                    }
                }
            }
            double[] lossTablePressures = new double[lossTableLength];
            double[] lossTableTemperatures = new double[lossTableLength];
            double[] lossTableLossSolid = new double[lossTableLength];
            double[] lossTableLossMelt = new double[lossTableLength];
            int idx = 0;
            for (int i = 0; i < data.length; i++) {
                var sequence = data[i];
                var pressure = sequence.pressure;
                for (int j = 0; j < sequence.volumes.length; j++) {
                    var temperature = sequence.temperatures[j];
                    if (!(temperatureRanges[i].min() <= temperature && temperature <= temperatureRanges[i].max())) {
                        continue;
                    }
                    lossTablePressures[idx] = pressure;
                    lossTableTemperatures[idx] = temperature;

                    // Both deviations are stored for every point, because which one counts depends
                    // on the candidate line that evaluateAt receives.
                    var deviationSolid = sequence.volumes[j] - solidFunction.specificVolumeAt(temperature, pressure);
                    lossTableLossSolid[idx] = deviationSolid * deviationSolid;
                    var deviationMelt = sequence.volumes[j] - meltFunction.specificVolumeAt(temperature, pressure);
                    lossTableLossMelt[idx] = deviationMelt * deviationMelt;
                    idx++;
                }
            }
            return new TransitionFunctionLossFunction(
                    data,
                    temperatureRanges,
                    new LossTable(lossTablePressures, lossTableTemperatures, lossTableLossSolid, lossTableLossMelt)
            );
        }

        /**
         * provides a pair of <code>(b_min, b_max)</code>, where all values <code>b_min <= b <= b_max</code> yield a valid
         * transition function -- that is, the functions <code>f_{m, b}(p_i)</code> to be "inside" the temperature ranges
         * provided by <code>temperatureRanges</code>
         */
        public static Utils.Bounds computeBBounds(IsobaricSequence[] data, Utils.Bounds[] temperatureRanges) throws RegressionException {
            // for the transition function f(p) = m*(p - p_0) + b with the slope being optimised later, we determine valid values of b.
            // each pair p_i and p_j with i != j yields a lower or an upper bound on b; taking the maximum of the lower
            // and the minimum of the upper bounds yields the valid interval.
            double p_0 = data[0].pressure;
            // Starting from an unbounded interval, every pair of isobars can only narrow it.
            double b_actually_max = Double.POSITIVE_INFINITY;
            double b_actually_min = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < temperatureRanges.length; i++) {
                for (int j = 0; j < temperatureRanges.length; j++) {
                    double p_i = data[i].pressure;
                    double p_j = data[j].pressure;

                    double t_ia = temperatureRanges[i].min();
                    double t_jb = temperatureRanges[j].max();
                    // For p_0 = 0, p_j = 0 and p_i = 10 this gives (t_jb·10 − t_ia·0) / 10 = t_jb,
                    // the upper end of window j; swapping the roles gives t_ia, the lower end of
                    // window i.
                    double bound = (t_jb*(p_i - p_0) - t_ia*(p_j - p_0)) / (p_i - p_j);

                    // With pressures ascending, i > j means p_i > p_j, and the pair gives an upper
                    // bound on b; i < j gives a lower bound.
                    if (i > j) {
                        b_actually_max = Math.min(b_actually_max, bound);
                    } else if (i < j) {
                        b_actually_min = Math.max(b_actually_min, bound);
                    } else {
                        // For i equal to j the division is by zero, so the value is not used; when
                        // a window's min exceeds its max, the interval found so far is reset to
                        // unbounded.
                        boolean boundValid = t_ia <= t_jb;
                        if (!boundValid) {
                            b_actually_max = Double.POSITIVE_INFINITY;
                            b_actually_min = Double.NEGATIVE_INFINITY;
                        }
                    }
                }
            }
            // An empty interval, or one with a NaN end, means no line fits all windows.
            if(!(b_actually_min <= b_actually_max)) {
                throw new RegressionException(Translation.getDefault().getText("TaitRegression_NoTransitionFunctionFound"));
            }
            return new Utils.Bounds(b_actually_min, b_actually_max);
        }

        /**
         * Scores a particle position as the root-mean-square deviation over the loss table.
         * Positions whose line leaves any window get positive infinity, so the swarm never selects
         * them as best.
         */
        @Override
        public double evaluateAt(double[] particlePositionArr) {
            // first, we compute the transition function from the particle position. This is a line.
            var transitionFunction = computeTransitionFunction(particlePositionArr, data, temperatureRanges);

            // find out if the line actually sits inside all temperature ranges.
            for (int i = 0; i < data.length; i++) {
                double transTemp = transitionFunction.transitionTemperatureAt(data[i].pressure);
                if (transTemp < temperatureRanges[i].min() || temperatureRanges[i].max() < transTemp) {
                    return Double.POSITIVE_INFINITY;
                }
            }

            // we compute the square loss of both functions, but each point can only be on one function; as such,
            // add loss from solid function if point is "below" the transition function, and only add loss from
            // melt function if point is "above".
            double sum_of_squares = 0;
            // Each point contributes exactly one of its two precomputed losses; a point exactly on
            // the line counts as melt.
            for (int i = 0; i < lossTable.length(); i++) {
                double pressure = lossTable.pressure[i];
                double temperature = lossTable.temperature[i];

                // a temperature below the transition temperature means "below" the transition function
                if (temperature < transitionFunction.transitionTemperatureAt(pressure)) {
                    // below transition function
                    sum_of_squares += lossTable.lossSolid[i];
                } else {
                    // above transition function
                    sum_of_squares += lossTable.lossMelt[i];
                }
            }
            if (Double.isFinite(sum_of_squares)) {
                // Root-mean-square over the table; 4 points with losses summing to 0.0004 give
                // sqrt(0.0001) = 0.01.
                return Math.sqrt(sum_of_squares/lossTable.length());
            } else {
                return Double.POSITIVE_INFINITY;
            }
        }

        /**
         * Turns a particle position into a line. The first coordinate is the temperature at p_0,
         * and the second is handed to lerp on the slope interval from allowableSlopes, so that the
         * same fraction selects a slope that fits the windows for the current b.
         */
        private static TaitFunction.TaitTransitionFunction computeTransitionFunction(double[] particlePositionArr, IsobaricSequence[] data, Utils.Bounds[] temperatureRanges) {
            double p_0 = data[0].pressure;
            // b is taken as is
            double b = particlePositionArr[0];
            // the slope m has to be chosen, such that the function is in bounds, e.g.
            // t_ia <= m * (p_i - p_0) + b <= t_ib for all i, where:
            // t_ia, t_ib are the lower and upper bound of temperature range i
            // p_i is the pressure of the i-th sequence
            Utils.Bounds m_bounds = allowableSlopes(data, temperatureRanges, b);
            // with that interval, we can now lerp the slope from the particle
            double m = m_bounds.lerp(particlePositionArr[1]);
            // the slope is b6
            double b6 = m;
            // and get b5 from the model
            double b5 = b - m*p_0;
            // b5 = b − m·p_0 rewrites the line so that b5 + b6·p equals m·(p − p_0) + b.
            return new TaitFunction.TaitTransitionFunction(b5, b6);
        }

        /**
         * Intersects, over all isobars except the first, the slopes that keep the line inside each
         * window when it passes through b at p_0; for the first isobar, p − p_0 is zero, so it
         * only constrains b.
         */
        private static Utils.Bounds allowableSlopes(IsobaricSequence[] data, Utils.Bounds[] temperatureRanges, double b) {
            double p_0 = data[0].pressure;
            double m_min = Double.NEGATIVE_INFINITY;
            double m_max = Double.POSITIVE_INFINITY;

            // plug in temperature ranges:
            // t_a <= m*(p - p_0) + b <= t_b
            // (t_a - b) / (p - p_0) <= m <= (t_b - b) / (p - p_0)
            for (int i = 1; i < temperatureRanges.length; i++) {
                // Dividing by p_i − p_0 keeps the inequalities' direction only because pressures
                // ascend strictly from p_0; an empty result (m_min > m_max) leads evaluateAt to
                // reject the position.
                double t_ia = temperatureRanges[i].min();
                double t_ib = temperatureRanges[i].max();
                double p_i = data[i].pressure;

                m_min = Math.max(m_min, (t_ia - b) / (p_i - p_0));
                m_max = Math.min(m_max, (t_ib - b) / (p_i - p_0));
            }
            return new Utils.Bounds(m_min, m_max);
        }
    }

    /**
     * Root-mean-square loss of a function rebuilt from the particle position. The loss covers only
     * the points inside a contiguous index range per isobar, and those ranges are found once from
     * the temperature bounds.
     */
    private record SplitLossFunction(
            IsobaricSequence[] data,
            int[] dataStart,
            int[] dataEnd,
            Function<double[], PressureDependentDensityFunction> functionFromArray
    ) implements ParticleSwarmOptimization.LossFunction {
        public static SplitLossFunction fromRanges(
                IsobaricSequence[] data,
                Utils.Bounds[] ranges,
                Function<double[], PressureDependentDensityFunction> functionFromArray
        ) {
            // Index ranges are half-open [start, end) and rely on each isobar's temperatures being
            // ascending.
            int[] dataStart = new int[data.length];
            int[] dataEnd = new int[data.length];
            // find bounds on indices via the temperature ranges
            for (int sequenceIdx = 0; sequenceIdx < data.length; sequenceIdx++) {
                var sequence = data[sequenceIdx];
                // If no temperature reaches the range minimum, start is the array length, which
                // leaves the range empty.
                int start_idx = sequence.temperatures.length;
                for (int i = 0; i < sequence.temperatures.length; i++) {
                    if (sequence.temperatures[i] >= ranges[sequenceIdx].min()) {
                        start_idx = i;
                        break;
                    }
                }
                dataStart[sequenceIdx] = start_idx;
                // If every temperature exceeds the range maximum, end is 0, which also leaves the
                // range empty.
                int end_idx = 0;
                for (int i = sequence.temperatures.length - 1; i >= 0; i--) {
                    if (sequence.temperatures[i] <= ranges[sequenceIdx].max()) {
                        end_idx = i + 1;
                        break;
                    }
                }
                dataEnd[sequenceIdx] = end_idx;
            }

            return new SplitLossFunction(data, dataStart, dataEnd, functionFromArray);
        }
        /**
         * Uses unbounded ranges, so every point of every isobar is included.
         */
        public static SplitLossFunction fromSequences(
                IsobaricSequence[] data,
                Function<double[], PressureDependentDensityFunction> functionFromArray
        ) {
            Utils.Bounds[] bounds = new Utils.Bounds[data.length];
            Arrays.fill(bounds, new Utils.Bounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY));
            return fromRanges(data, bounds, functionFromArray);
        }

        @Override
        public double evaluateAt(double[] particlePositionArr) {
            PressureDependentDensityFunction function = functionFromArray.apply(particlePositionArr);
            double sum_of_squares = 0;
            int count = 0;
            for (int sequenceIdx = 0; sequenceIdx < data.length; sequenceIdx++) {
                var sequence = data[sequenceIdx];
                // The point count is summed over all isobars and becomes the divisor of the mean
                // square.
                count += (this.dataEnd[sequenceIdx] - this.dataStart[sequenceIdx]);
                for (int i = this.dataStart[sequenceIdx]; i < this.dataEnd[sequenceIdx]; i++) {
                    double prediction = function.specificVolumeAt(sequence.temperatures[i], sequence.pressure);
                    double deviation = sequence.volumes[i] - prediction;
                    sum_of_squares += deviation * deviation;
                }
            }
            if (Double.isFinite(sum_of_squares)) {
                // For example, 5 points with a squared-deviation sum of 0.0005 give sqrt(0.0001) =
                // 0.01; a non-finite sum is reported as positive infinity.
                return Math.sqrt(sum_of_squares/count);
            } else {
                return Double.POSITIVE_INFINITY;
            }
        }
    }
}
