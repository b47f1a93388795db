/*
 * Fits vStern, tStern and pStern of an exponential V(T, P) model, and fits C1 and C2 for each data
 * point of a power law. regression grid-searches with minGitter around the current best, scoring
 * candidates through squareError and function. It halves the radius once the moves get small, and
 * throws after MAX_ITERATIONS rounds. regressionC1C2 searches with regC1c2 at two radii and keeps
 * the better result.
 */
package de.velribex.pam.calculations;

public class PressureControlledRehologyRegression {
  private static final int MAX_ITERATIONS = 10000;
  public static record Result(double vStern, double tStern, double pStern) {}

  public static Result regression(Result startValue, double[] V, double[] T, double[] P) throws
  PressureControlledRehologyRegressionDoesNotTerminateExcpetion {

    Result min = startValue;
    double radius = 20;
    int points = 10;
    int zaehler = 0;

    Result minGitter = minGitter(min, radius, points, V, T, P);

    // The loop runs until every move is within tolerance and radius is at most 0.005. Starting
    // from 20, that needs 12 halvings (20/4096 ≈ 0.0049).
    while (Math.abs(min.vStern - minGitter.vStern) > 0.1 ||
      Math.abs(min.tStern - minGitter.tStern) > 10 ||
      Math.abs(min.pStern - minGitter.pStern) > 10   ||
      radius  > 0.005) {
      min = minGitter;
      zaehler++;
      if (zaehler > MAX_ITERATIONS) {
        throw new PressureControlledRehologyRegressionDoesNotTerminateExcpetion();
      }
      minGitter = minGitter(min, radius, points, V, T, P);

      // The radius halves only for small moves: below 100·radius for tStern and 50·radius for
      // pStern. Once the radius is under 0.1, the grid uses 15 points per axis, which is 3375
      // candidates per round.
      if (min.vStern - minGitter.vStern < radius * 0.1 &&
        Math.abs(min.tStern - minGitter.tStern) < radius * 100 &&
        Math.abs(min.pStern - minGitter.pStern) < radius * 50  ) {
        radius = radius / 2;
        if (radius < 0.1) points = 15;
      }
    }

    return minGitter;
  }

  // Hilfsmethode
  private static Result minGitter(Result startValue, double radius, double points, double[] V,
                                   double[] T, double[] P) {
    Result min = startValue;
    double squaremin = squareError(min, V, T, P);

  for (int v = 0; v < points; v++) {
      for (int p = 0; p < points; p++) {
        for (int t = 0; t < points; t++) {
          // Each axis spans start ± radius·scale (0.1, 500, 50) in steps of 2·radius/points·scale.
          // With radius 20 and 10 points, tStern runs from -10000 to +8000 in steps of 2000.
          Result value = new Result(startValue.vStern - radius * 0.1 + radius / (points / 2) * v * 0.1,
              startValue.tStern - radius * 500 + radius / (points / 2) * p * 500,
              startValue.pStern - radius * 50 + radius / (points / 2) * t * 50);
          double squareError = squareError(value, V, T, P);

          // Only a strictly lower error replaces the start, so the start is returned if nothing
          // beats it.
          if (squareError < squaremin) {
            min = value;
            squaremin = squareError;
          }
        }

      }
    }

    return min;
  }

  // square error of the model (value) to data points (V, T, P)
  private static double squareError(Result value, double[] V, double[] T, double[] P) {

    double sum = 0;

    for (int i = 0; i < T.length && i < V.length && i < P.length; i++) {
      double squareError = Math.pow((V[i] - function(value, T[i], P[i])), 2);
      sum = sum + squareError;
    }
    return sum;

  }

  // model value at temperature t and pressure p, using the reduced quantities t / tStern and p / pStern
  private static double function(Result value, double t, double p) {
    double a0 = -0.10346;
    double a1 = 23.8345;
    double a2 = -0.132;
    double a3 = -333.7;
    double a4 = 1032.5;
    double a5 = -1329.9;

    double fp = p / value.pStern;
    double ft = t / value.tStern;

    double f1 = a1 * Math.pow(ft, 1.5);
    double f2 = a2 + Math.pow(ft, 2) * (a3 + a4 * fp + a5 * Math.pow(fp, 2));
    // V = vStern·exp(a0 + a1·ft^1.5 + fp·(a2 + ft²·(a3 + a4·fp + a5·fp²))).
    double x = value.vStern * (Math.exp( a0 + f1 + fp * f2 ));
    return x;
  }

  /**
   * Ermittelt mit der Regression die Werte C1 und C2
   *
   */
  public static double[][] regressionC1C2(double startC1, double startC2, double[] etac, double[] h, double[] hsch) {
    double[][] c1C2 = new double[etac.length][2];

    for (int i = 0; i < etac.length; i++) {
      double[] regC1C2 = new double[2];
      regC1C2[0] = startC1;
      regC1C2[1] = startC2;
      double radius = 2;

      // Each point is fitted on its own, starting from startC1 and startC2. Going from 2 to at
      // most 0.0001 takes 15 halvings.
      while (radius > 0.0001) {
        double[] new1RegC1C2 = regC1c2(regC1C2, hsch[i], h[i], etac[i], radius);
        // A wider search at 3·radius reaches moves beyond the small grid, and the lower-error
        // result is kept.
        double[] new2RegC1C2 = regC1c2(regC1C2, hsch[i], h[i], etac[i], radius * 3);
        double[] newRegC1C2;

        // discard worse result
        if (c1C2SquareError(new1RegC1C2[0], new1RegC1C2[1], hsch[i], h[i], etac[i]) <
            c1C2SquareError(new2RegC1C2[0], new2RegC1C2[1], hsch[i], h[i], etac[i])) {
          newRegC1C2 = new1RegC1C2;
        } else {
          newRegC1C2 = new2RegC1C2;
        }

        // reduce radius if result does not improves
        if (Math.abs(regC1C2[0] - newRegC1C2[0]) < radius * 0.01 &&
            Math.abs(regC1C2[1] - newRegC1C2[1]) < radius * 0.01) {
          radius = radius / 2;
        }

        regC1C2 = newRegC1C2;
      }
      c1C2[i][0] = regC1C2[0];
      c1C2[i][1] = regC1C2[1];
    }

    return c1C2;
  }

  /**
   * Hilfsmethode
   * Grid search for optimal C1 and C2
   *
   */
  private static double[] regC1c2(double[] c1C2, double hsch, double h, double etac, double radius) {
    double minError = c1C2SquareError(c1C2[0], c1C2[1], hsch, h, etac);
    double[] minC1C2 = new double[2];
    minC1C2[0] = c1C2[0];
    minC1C2[1] = c1C2[1];
    int points = 50;

    for (int i = 0; i < points; i++) {
      for (int j = 0; j < points; j++) {
        // Steps of radius/50 from -radius/2, so i = j = 25 is the current point itself.
        double newC1 = c1C2[0] - radius / 2 + i * (radius/points);
        double newC2 = c1C2[1] - radius / 2 + j * (radius/points);
        double newError = c1C2SquareError(newC1, newC2, hsch, h, etac);

        // improve?
        if (newError < minError) {
          minC1C2[0] = newC1;
          minC1C2[1] = newC2;
          minError = newError;
        }
      }
    }
    return minC1C2;
  }

  private static double c1C2SquareError(double c1, double c2, double hsch, double h, double etac) {
    // Models etac as c1·(hsch/h)^c2. A non-positive c1 gives NaN, which never beats minError.
    double x = Math.pow((Math.exp(Math.log(c1) + c2 * Math.log(hsch/h)) - etac),2);
    return x;
  }

}
