package de.velribex.pam.calculations;

import de.velribex.pam.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;

/**
 * Implementation of Particle Swarm Optimization
 */
public class ParticleSwarmOptimization {
  private static final Logger LOGGER = Utils.getLogger(ParticleSwarmOptimization.class);

  private final double congitiveVelocity; // velocity modifier for particle's knowledge about its previous best position
  private final double socialVelocity; // velocity modifier for swarm's knowledge about its best position
  private final double inertia; // governs how much the particle's velocity will affect the net velocity
  private final double particleKillFactor; // as multiplier of the best known swarm loss
  private final List<Utils.Bounds> bounds; // search space for each dimension
  private LossFunction lossFunction; // user-supplied function to minimize
  private final SplittableRandom random; // random source, seeded from the supplied Random

  private double lossAtGlobalBest = Double.POSITIVE_INFINITY; // optimum loss
  private double[] globalBestPos; // position at which loss function value is optimum
  private final List<Particle> particlesList = new ArrayList<>();

  public ParticleSwarmOptimization(List<Utils.Bounds> bounds, double cognitive_velocity, double social_velocity, double inertia, double particleKillFactor, LossFunction lossFunction, Random random) {
    this.congitiveVelocity = cognitive_velocity;
    this.socialVelocity = social_velocity;
    this.inertia = inertia;
    this.particleKillFactor = particleKillFactor;
    this.bounds = bounds;
    this.lossFunction = lossFunction;
    // One draw from the supplied Random seeds the swarm's own generator, so a seeded Random makes
    // the whole run reproducible.
    this.random = new SplittableRandom(random.nextLong());
  }

  private int dimensions() {
    return bounds.size();
  }

  /**
   * Add particles at random locations in the search space
   */
  public void addParticles(int particles) {
    for (int i = 0; i < particles; i++) {
      double[] randomPos = new double[dimensions()];
      for (int dim = 0; dim < dimensions(); dim++) {
        randomPos[dim] = getRandomInRange(bounds.get(dim).min(), bounds.get(dim).max()); // initialize position randomly
      }
      addParticleAt(randomPos);
    }
  }

  /**
   * Add a particle at the specified location
   */
  public void addParticleAt(double[] pos) {
    // create the particle and evaluate it at the starting position
    Particle particle = new Particle(pos);
    particlesList.add(particle);
    // update global best known position, if the particle's local best is also the swarm's best
    if (particle.lossAtLocalBest < lossAtGlobalBest || !Double.isFinite(lossAtGlobalBest)) {
      // Kept as a separate array so the swarm's best is independent of the particle's own array.
      globalBestPos = Arrays.copyOf(particle.localBestPos, particle.localBestPos.length);
      lossAtGlobalBest = particle.lossAtLocalBest;
    }
  }

  /**
   * Use another loss function and recalculate known position
   * @param lossFunction the new funciton
   */
  public void replaceLossFunction(LossFunction lossFunction) {
    this.lossFunction = lossFunction;
    // Losses from the old function cannot be compared with the new ones, so both bests restart at
    // infinity.
    lossAtGlobalBest = Double.POSITIVE_INFINITY;
    // calculate every particle with the new loss function
    for (Particle particle : particlesList) {
      // With an infinite local best, evaluate() makes the current position the particle's new
      // local best.
      particle.lossAtLocalBest = Double.POSITIVE_INFINITY;
      particle.evaluate();
      // new known best position?
      if (particle.lossAtLocalBest < lossAtGlobalBest) {
        globalBestPos = Arrays.copyOf(particle.localBestPos, particle.localBestPos.length);
        lossAtGlobalBest = particle.lossAtLocalBest;
      }
    }
  }

  /**
   * Do `iterations + 1` steps
   */
  public void iterate(int iterations) {
    iterateParallel(iterations, ForkJoinPool.commonPool(), 1);
  }

  /**
   * Do `iterations + 1` steps, evaluating the particles in `jobCount` parallel jobs
   */
  public void iterateParallel(int iterations, ExecutorService executor, int jobCount) {
    int bestParticle = 0;
    int bestIter = 0;
    // The bound is inclusive, so iterate(0) still performs one step.
    for (int i = 0; i <= iterations; i++) {
      // Moves run sequentially on the calling thread because they draw from the shared
      // SplittableRandom. Only evaluation runs in parallel.
      for (Particle particle : particlesList) {
        // Do some particle maintenance: Make the particle jump to a different location
        // if it is wildly off-target
        if (particle.currentLoss > lossAtGlobalBest * this.particleKillFactor) {
          randomizeParticle(particle);
        } else {
          // update the particle
          particle.updateVelocity();
          particle.updatePosition();
        }
      }
      CompletableFuture[] jobs = new CompletableFuture[jobCount];
      for (int job = 0; job < jobCount; job++) {
        int jobId = job;
        jobs[jobId] = CompletableFuture.runAsync(() -> {
          // The ranges are disjoint and cover the list, so each particle is evaluated exactly
          // once. Example: 10 particles in 3 jobs give [0,3), [3,6) and [6,10). The loss function
          // must tolerate concurrent calls when jobCount > 1.
          int start = particlesList.size() * jobId / jobCount;
          int end = particlesList.size() * (jobId + 1) / jobCount;
          for (int index = start; index < end; index++) {
            particlesList.get(index).evaluate();
          }
        }, executor);
      }
      try {
        // Blocks until every job is done. A failing loss function surfaces here as a
        // RuntimeException.
        CompletableFuture.allOf(jobs).get();
      } catch (InterruptedException | ExecutionException e) {
        throw new RuntimeException("Parallel evaluation failed", e);
      }
      // Make the known best position known to the entire swarm
      for (int particleIndex = 0; particleIndex < particlesList.size(); particleIndex++) {
        Particle particle = particlesList.get(particleIndex);
        if (particle.currentLoss < lossAtGlobalBest) {
          globalBestPos = particle.pos.clone();
          lossAtGlobalBest = particle.currentLoss;
          bestParticle = particleIndex;
          bestIter = i;
        }
      }
      // Log that a new minimum was found
      if (bestIter == i) {
        LOGGER.finer(String.format("new best at iter %03d, particle %03d, loss: %f", bestIter, bestParticle, lossAtGlobalBest));
      }
    }
  }

  /**
   * Returns the internal array, not a copy. It is null until a particle has been added.
   */
  public double[] getGlobalBestPos() {
    return globalBestPos;
  }

  public double getGlobalBestLoss() {
    return lossAtGlobalBest;
  }

  private void randomizeParticle(Particle particle) {
    for (int j = 0; j < dimensions(); j++) {
      particle.pos[j] = getRandomInRange(bounds.get(j).min(), bounds.get(j).max());
      // The velocity range spans the whole dimension, so one step can cross it. The absolute value
      // keeps the span non-negative.
      double maxVelocity = Math.abs(bounds.get(j).max() - bounds.get(j).min());
      particle.velocity[j] = getRandomInRange(-maxVelocity, maxVelocity);
    }
  }

  private double getRandomInRange(final double min, final double max) {
    // Uniform in [min, max), since nextDouble() is in [0, 1).
    return min + (max - min) * random.nextDouble();
  }

  @FunctionalInterface
  public interface LossFunction {
    double evaluateAt(double[] point);
  }

  /**
   * The particles that will compose the swarm.
   */
  private class Particle {
    private final double[] velocity; // current velocity
    private final double[] pos; // current position
    private double currentLoss = Double.POSITIVE_INFINITY; // loss at the current position
    private double[] localBestPos; // the particle's local best known position
    private double lossAtLocalBest = Double.POSITIVE_INFINITY; // loss at its best known location

    /**
     * Initialize the particle at the given position with a uniformly distributed random velocity
     * @param pos position that the particle will be located.
     */
    public Particle(double pos[]) {
      // The given position array is stored, not copied, so the caller's array moves with the
      // particle. The constructor evaluates immediately with the current loss function.
      double[] velocity = new double[dimensions()];

      for (int i = 0; i < dimensions(); i++) {
        double maxVelocity = Math.abs(bounds.get(i).max() - bounds.get(i).min());
        velocity[i] = getRandomInRange(-maxVelocity, maxVelocity); // initialize velocity to random value with bounds coressponding to each dimension
      }

      this.velocity = velocity;
      this.pos = pos;
      evaluate();
    }

    /**
     * evaluates the fitness of the particle in its current position and, if the fitness is better than the known best fitness for this particle,
     * records the position as the particle's best known position (localBestPos).
     * the current loss is stored in {@link #currentLoss}.
     */
    public void evaluate() {
      // Get the fitness value of the particle's current position
      currentLoss = lossFunction.evaluateAt(pos);
      // replace NaN, as it mixes up the results
      if (!Double.isFinite(currentLoss)) {
        // NaN never compares less than anything, so it could neither be beaten nor win. Both NaN
        // and -infinity become +infinity.
        currentLoss = Double.POSITIVE_INFINITY;
      }
      // is the current fitness better than the Particle's current local best position value?
      if (currentLoss < lossAtLocalBest || !Double.isFinite(lossAtLocalBest)) {
        lossAtLocalBest = currentLoss;
        localBestPos = pos.clone();
      }
    }

    /**
     * Updates the Particle's velocity. Will use the globalBestPos atribute, so both evaluate() and updatePosition() should be ran at each step for each Particle of the swarm.
     */
    public void updateVelocity() {
      for (int i = 0; i < dimensions(); i++) {
        // Fresh random weights are drawn for every dimension.
        double r_p = getRandomInRange(0, 1);
        double r_g = getRandomInRange(0, 1);
        // inertial component
        double inertialComponent = inertia * velocity[i];
        double cognitiveComponent = congitiveVelocity * r_p * (localBestPos[i] - pos[i]);
        double socialComponent = socialVelocity * r_g * (globalBestPos[i] - pos[i]);
        velocity[i] = inertialComponent + cognitiveComponent + socialComponent;
      }
    }

    /**
     * updates the particle's position with its current velocity
     */
    public void updatePosition() {
      for (int i = 0; i < dimensions(); i++) {
        double p = pos[i] + velocity[i];
        // Only the position is clamped. The velocity keeps pushing against the bound.
        pos[i] = Math.min(Math.max(p, bounds.get(i).min()), bounds.get(i).max()); // clamp the value to the corresponding dimension bound
      }
    }

  }
}
