package de.velribex.pam.calculations;

import java.util.Vector;

/**
 * Fits a Carreau curve to each temperature series, then finds the WLF standard temperature Ts that
 * best shifts all series onto the reference series. Finally it fits one master Carreau curve to
 * all shifted points.
 */
public class DosCarreauRegression {

  private final DoubleTripelVector[] measurmentTripelTemp;
  // per temperature series: {a, b, c}
  private Vector<Double>[] carreauParameter;
  private final double[][] gammaCalculation; // Array of Gamma Vectors
  private final double[][] etaCalculation; //  Array of etas Vectors
  private int referenceIndex = -1;

  /**
   * The array must not be empty, because index 0 is read. Each series' temperature is the T value
   * of its first point.
   */
  public DosCarreauRegression(DoubleTripelVector[] measurmentTripelTemp) {
    this.measurmentTripelTemp = measurmentTripelTemp;
    gammaCalculation = new double[measurmentTripelTemp.length][0];
    etaCalculation = new double[measurmentTripelTemp.length][0];
    copyMesurments(this.measurmentTripelTemp);
    calculateReferenceIndex(measurmentTripelTemp);
  }

  /**
   * Returns {a, b, c, Ts, Tb} of the master curve.
   */
  public Vector<Double> calculate() {

    carreauParameter = new Vector[measurmentTripelTemp.length];
    for (int i = 0; i < measurmentTripelTemp.length; i++) {
      carreauParameter[i] = carreauParameterCalculation(measurmentTripelTemp[i].getXArray(), measurmentTripelTemp[i].getYArray());
    }

    return wlfCalculation();
  }

  private Vector<Double> wlfCalculation() {

    double Tb = bezugsTemp();   // Retrieving the value for the base temperature
    double a = carreauParameter[referenceIndex].get(0);
    double b = carreauParameter[referenceIndex].get(1);
    double c = carreauParameter[referenceIndex].get(2);

    double a1 = -200;
    double a2 = 1;
    double a3 = 0;
    double Ts = a1;

    // coarse scan in steps of 10 to find a start range for the interval search
    double maxMesuredTemp = measurmentTripelTemp[measurmentTripelTemp.length - 1].getTValue(0) + 101.6;
    // The coarse scan stops at the first 10-degree step where the variance rises, so Ts ends just
    // past a local minimum.
    while (a2 > a3 && Ts < maxMesuredTemp) {
      a2 = variance(Ts, Tb, a, b, c);
      Ts = Ts + 10.;
      a3 = variance(Ts, Tb, a, b, c);
    }

    // calculating range for the interval search
    a1 = Ts - 20.;
    maxMesuredTemp = Ts + 10.;

    // interval search for the standard temperature Ts
    double ts_ = 0.;
    double delta = 0.;
    double deltaB = 0.;
    double Ts1 = 0.;
    int golden = 10000;
    int m = 0;
    do {
      Ts1 = ts_;
      ts_ = a1 + (maxMesuredTemp - a1) / 2.;
      Ts = ts_;
      // Probes lie one tenth inside each half of the midpoint. For example, a1 = 0 and an upper
      // bound of 30 give a midpoint of 15 and probes at 13.5 and 16.5.
      delta = Ts - ((Ts - a1) / 10.);
      deltaB = Ts + ((maxMesuredTemp - Ts) / 10.);

      a2 = variance(delta, Tb, a, b, c);
      a3 = variance(deltaB, Tb, a, b, c);

      if (a2 < a3) {
        maxMesuredTemp = ts_;
      } else {
        a1 = ts_;
      }
      m++;
    } while (Math.abs(Ts1 - Ts) > 1.e-9 && m < golden);

    //Carreau Parameterfit WLF
    Vector<Double> ga = new Vector<>();  // Gamma
    Vector<Double> et = new Vector<>();  // Eta

    // This runs shift() for the final Ts, so the gamma and eta arrays hold the shifted points
    // collected below.
    a2 = variance(Ts, Tb, a, b, c);

    //convert Array to Vector
    for (int i = 0; i < gammaCalculation.length; i++) {
      for (int j = 0; j < gammaCalculation[i].length; j++) {
        ga.add(gammaCalculation[i][j]);
        et.add(etaCalculation[i][j]);
      }
    }
    //bubble sort of the gammas and their corresponding etas
    for (int i = 0; i < ga.size(); i++) {
      for (int j = 1; j < (ga.size() - i); j++) {
        if (ga.get(j - 1) > ga.get(j)) {
          if (ga.get(j) != 0.) {
            double gaold = ga.get(j - 1);
            double etold = et.get(j - 1);
            ga.set(j - 1, ga.get(j));
            et.set(j - 1, et.get(j));
            ga.set(j, gaold);
            et.set(j, etold);
          }
        }
      }
    }
    //convert Vector to array
    double[] gaArray = new double[ga.size()];
    double[] etaArray = new double[et.size()];
    for (int i = 0; i < gaArray.length; i++) {
      gaArray[i] = ga.get(i);
      etaArray[i] = et.get(i);
    }
    Vector<Double> result = carreauParameterCalculation(gaArray, etaArray);
    result.add(Ts);
    result.add(Tb);
    return result;
  }

  public double bezugsTemp() {
    return measurmentTripelTemp[referenceIndex].getTValue(0);
  }

  /**
   * calculate the index of a temperature vector which contains the middle (+-) temperature of all vectors
   */
  private void calculateReferenceIndex(DoubleTripelVector[] measurmentTripelTemp) {

    double middleTemp = 0;
    // calculating mean temp
    for (DoubleTripelVector d : measurmentTripelTemp) {
      middleTemp = middleTemp + d.getTValue(0);
    }
    // For example, series at 150, 180 and 230 have a mean of 186.67, so 180 becomes the reference.
    // The strict < keeps the earliest series on ties.
    middleTemp = middleTemp / measurmentTripelTemp.length;

    // searching the temperature vector which is the closest to the the middle T
    double min = Math.abs(middleTemp - measurmentTripelTemp[0].getTValue(0));
    referenceIndex = 0;
    for (int i = 0; i < measurmentTripelTemp.length; i++) {
      double diffrence = Math.abs(middleTemp - measurmentTripelTemp[i].getTValue(0));
      if (diffrence < min) {
        min = diffrence;
        referenceIndex = i;
      }
    }
  }


  /**
   * Sum of squared absolute errors of the shifted points against the reference Carreau curve. Any
   * series whose temperature equals Tb exactly is skipped.
   */
  private double variance(double T_s, double Tb, double a, double b, double c) {
    // Must run first: it overwrites gammaCalculation and etaCalculation for this Ts.
    shift(T_s, Tb);  //Function for the shifting of the measuring points in order to calculate the vectors "gamma" and "etaCalculation"
    double mi = 0;
    double m_ = 0;
    double m = 0;

    for (int i = 0; i < measurmentTripelTemp.length; i++) {
      // calculating the sum of squared errors of all temperatur series which are not equal to the temperature of the reference series
      if (measurmentTripelTemp[i].getTValue(0) != Tb) {
        for (int j = 0; j < measurmentTripelTemp[i].length(); j++) {
          mi = etaCalculation[i][j] - ((a / Math.pow((1 + b * gammaCalculation[i][j]), c)));
          m_ = mi * mi;
          m = m + m_;
        }
      }
    }
    return m;
  }

  private void shift(double t_s, double tb) {

    // WLF: log aT = 8.86(Tb−Ts)/(101.6+Tb−Ts) − 8.86(T−Ts)/(101.6+T−Ts), which is zero at T = Tb.
    double z1 = 8.86 * (tb - t_s) / (101.6 + tb - t_s);
    double z2 = 0;
    double[] logat = new double[measurmentTripelTemp.length];
    double[] at = new double[measurmentTripelTemp.length];

    for (int i = 0; i < measurmentTripelTemp.length; i++) {
      if (measurmentTripelTemp[i].getTValue(0) != tb) {
        z2 = 8.86 * (measurmentTripelTemp[i].getTValue(0) - t_s) / (101.6 + measurmentTripelTemp[i].getTValue(0) - t_s);
        logat[i] = z1 - z2;
        at[i] = Math.pow(10, logat[i]);
      } else {
        logat[i] = 0.;
        at[i] = 1.;
      }
    }

    int i = 0;
    for (int j = 0; j < measurmentTripelTemp.length; j++) {  //looping through the vectors
      if (measurmentTripelTemp[j].getTValue(0) != tb) {  //Getting inside if the vector does not contain the basic temperature "Tb"
        // Series with equal temperatures share one aT, so any matching index i yields the same
        // shift.
        for (int p = 0; p < measurmentTripelTemp.length; p++) { //looping through the vectors again
          if (measurmentTripelTemp[j].getTValue(0) == measurmentTripelTemp[p].getTValue(0)) {
            i = p;
          }
          for (int k = 0; k < measurmentTripelTemp[j].length(); k++) {
            gammaCalculation[j][k] = measurmentTripelTemp[j].getXValue(k) * (at[i]); //shift method
            etaCalculation[j][k] = measurmentTripelTemp[j].getYValue(k) / (at[i]); //shift method
          }
        }
      } else {
        for (int k = 0; k < measurmentTripelTemp[j].length(); k++) {
          gammaCalculation[j][k] = measurmentTripelTemp[j].getXValue(k);
          etaCalculation[j][k] = measurmentTripelTemp[j].getYValue(k);
        }
      }
    }
  }

  /**
   * @param gammaCalc Gamma Vector
   * @param etaCalc etaCalculation Vector
   * @return Carreu Parameter a b c
   */
  private Vector<Double> carreauParameterCalculation(double[] gammaCalc, double[] etaCalc) {

    int nrMessurements = gammaCalc.length;
    double bo = 1000.; // start value for b
    double bu = 0.0009999999;
    Vector<Double> b = new Vector<>();
    Vector<Double> z = new Vector<>();
    Vector<Double> c = new Vector<>();
    Vector<Double> rq = new Vector<>();
    double er[] = new double[nrMessurements];
    double r[] = new double[nrMessurements];
    double[] x = new double[nrMessurements];
    double y[] = new double[nrMessurements];
    int i = 0;
    b.add(bo);
    int counter2 = 0;
    boolean counter = true;
    while (counter && i < 10000000) {
      // For example, with b = 1000 the step is about 200, so the next b is about 800.
      double db = (b.get(i) - bu) / 5.;
      for (int j = 0; j < nrMessurements; j++) {
        x[j] = Math.log(gammaCalc[j] * (b.get(i)) + 1.);
        // eta must be positive. Zero or negative values give −Infinity or NaN.
        y[j] = Math.log(etaCalc[j]);
      }

      Vector<Double> result = regression(x, y, nrMessurements); // Regression to determine of a and c of the Carreu equation
      //x ==> IN;   y ==> Out; result ==> out

      if (z.size() < i + 1) {
        z.add(Math.exp(result.get(1)));
        c.add(-result.get(0));
        rq.add(0.);
      } else {
        z.set(i, Math.exp(result.get(1)));
        c.set(i, -result.get(0));
        rq.set(i, 0.);
      }

      //Variance calculation
      for (int j = 0; j < nrMessurements; j++) {
        er[j] = (z.get(i)) / (Math.pow((1 + b.get(i) * gammaCalc[j]), (c.get(i))));
        // Relative error, so an eta of 0 makes it infinite or NaN.
        r[j] = (etaCalc[j] - er[j]) / (etaCalc[j]);
        rq.set(i, rq.get(i) + (r[j] * r[j]));
      }


      if (i == 0) {
        if (b.size() < i + 2) {
          b.add(b.get(i) - db);
        } else {
          b.set(i + 1, b.get(i) - db);
        }
        i++;
      } else {
        double de1 = rq.get(i) - rq.get(i - 1);
        // The error stopped falling. The new bracket is [b_i, b_i + 2·db], and the search restarts
        // from bo.
        if (de1 >= 0) {
          counter = false;
          if (i > 1) {
            bo = b.get(i) + 2. * db;
            bu = b.get(i);
            // Refinement continues while the bracket is wider than b/2,000,000.
            if (((bo - bu) > b.get(i) / 2000000)) {
              counter = true;
            } else {
              b.set(i, ((bo + bu) / 2.));
            }
          } else {
            if ((bo - b.get(i)) > (b.get(i) / 1000000)) {
              bu = b.get(i);
              counter = true;
            } else {
              b.set(i, (bo + b.get(i)) / 2.);
            }
          }

          if (counter) {
            i = 0;
            b.set(0, bo);
            counter2 = 0;
          } else {
            // The search ends only after 100 consecutive converged passes, or at the iteration
            // cap.
            counter2++;
            if (counter2 < 100) {
              i = 0;
              b.set(0, bo);
              counter = true;
            }
          }
        } else {
          if (b.size() < i + 2) {
            b.add(b.get(i) - db);
          } else {
            b.set(i + 1, b.get(i) - db);
          }
          i++;
        }
      }
    }

    Vector<Double> result = new Vector<>();
    result.add(z.get(0));
    result.add(b.get(0));
    result.add(c.get(0));
    return result;
  }

  /**
   * @param x            Input
   * @param y            Out
   * @param nrMesurements
   * @return Gradient at index 0 & Regression Value at index 1
   */
  private Vector<Double> regression(double[] x, double[] y, int nrMesurements) {

    double sumX = 0;
    double sumY = 0;
    double sumXX = 0;
    double sumXY = 0;

    for (int i = 0; i < nrMesurements; i++) {
      sumX = sumX + x[i];
      sumY = sumY + y[i];
      sumXX = sumXX + x[i] * x[i];
      sumXY = sumXY + x[i] * y[i];
    }
    // Least-squares slope. If all x values are equal the denominator is 0 and the result is NaN.
    double gradient = (sumXY - sumX * sumY / nrMesurements) / (sumXX - sumX * sumX / nrMesurements);
    double regr = (sumY - sumX * gradient) / nrMesurements;

    Vector<Double> result = new Vector<>();
    result.add(gradient);
    result.add(regr);
    return result;
  }


  /**
   * copy the given measurments into the calculation array
   *
   * @param measurements
   */
  private void copyMesurments(DoubleTripelVector[] measurements) {
    for (int index = 0; index < measurements.length; index++) {
      // These start as the unshifted measurements, and shift() overwrites them later.
      gammaCalculation[index] = measurements[index].getXArray();
      etaCalculation[index] = measurements[index].getYArray();
    }
  }


}
