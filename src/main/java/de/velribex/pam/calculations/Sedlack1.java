package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.gui.SedlackOutput;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Derives the pressure coefficient BETA of viscosity from this measurement and the material's type
 * 101 measurement. BETA is written to the material only when the result is accepted.
 */
public class Sedlack1 {

	private final Material material;
	private final Measurement measurement;
	private Measurement measurementgamma;

	private double bezugsTemperatur =0;
	// Daten fuer Berechnungn:
	private double[] t;
	private double[] Temperaturen;
	private double[] x;
	private double[] y;
	private double[] g;
	private static final Logger LOGGER = Utils.getLogger(Sedlack1.class);

	// Daten fuer isobare Berechnungen:
	// Referenzpunkt
	private double[] v1;
	private double[] vsch;
	private double[] z;
	private double[] zsch;
	private double[] tsch;
	private double[] h;
	private double[] hsch;
	private double vre;
	private double pre;
	private double tre;

	// Berechnungskonstanten
	private final double a0 = -0.10346;
	private final double a1 = 23.8345;
	private final double a2 = -0.132;
	private final double a3 = -333.7;
	private final double a4 = 1032.5;
	private final double a5 = -1329.9;
	private final double gk = 8.314472;

	private double[] viso;
	private double[] vschiso;
	private double[] ziso;
	private double[] zschiso;
	private double[] hiso;
	private double[] hschiso;

	private double[][] etaiso;

	private final double h0 = 1.203;
	private final double h1 = -1.929;
	private final double h2 = 10.039;
	private final double h3 = 0.729;
	private final double h4 = -218.42;
	private final double c3 = 0.25;

	// Carreaudaten
	private double[] tc;
	private double[] xc;
	private double[] yc;
	private double[] etac;

	// Parameter fuer isobaren Berechnungen
	private final double[] piso = {0.1, 10};

	// Parameter fuer beta berechnungen
	private double[] betaa;

	private double[] xVal;
	private double[] yVal;
	private double[] tVal;
	double ti;
	private double selgammas;
	private double selgammae;

	public boolean done = false;


	//Konstruktor
	public Sedlack1(Material material, Measurement measurement) {
		this.material = material;
		this.measurement = measurement;
	}

	/**
	 * The order of the steps matters. getgamma sets measurementgamma, which getcarreau reads.
	 * getGammafest then replaces g with fixed shear rates, and getcarreau builds etac from that g.
	 * calch supplies vre, tre and pre for getiso. getiso fills etaiso, which caclbeta reads.
	 */
	public void getdata() throws PAMException, PressureControlledRehologyRegressionDoesNotTerminateExcpetion {
		setDone(false);
		ResultTripel[] tripel = measurement.resTripelRefs;
		int n = tripel.length;
		int length = 0; // Stellt die Punkte verringerte Laenge der Arrays dar
		for (int i = 0; i < n; i++) {
			// falls die RegressionLine nicht geloescht ist und der Messpunkt nicht
			// ausgeschlossen ist
			if (!RegressionLines.isRegressionLineDeleted(tripel[i].input1) && !RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) {
				length = length + 1;

			}
		}
		t = new double[length];
		x = new double[length];
		y = new double[length];
		// Felder werden gefuellt und geloeschte Punkte auschliessen
		int j = 0;
		for (int i = 0; i < n; i++) {
			if (!RegressionLines.isRegressionLineDeleted(tripel[i].input1) && !RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) {
				t[j] = tripel[i].input1;
				x[j] = tripel[i].input2;
				// y holds the reciprocal of the measured output, for example 1.25 becomes 0.8.
				// calch receives it as V.
				y[j] = 1d / tripel[i].output;
				j++;
			}

		}
		getgamma();
		if (measurementgamma == null) {
			throw new PAMException("No measurement of type 101");
		}
		getTemperaturen();
		getGammafest();
		getcarreau();
		calch(t, x, y);
		getiso();
		caclbeta();
	}

	private void getGammafest() {
		// Ist dann immer:

		double[] schergeschwindigkeiten = {10,
			20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1500, 2000, 2500, 3000};

		g = new double[schergeschwindigkeiten.length];
		for (int j = 0; j < schergeschwindigkeiten.length; j++) {
			g[j] = (schergeschwindigkeiten[j]);
		}
	}

	private void getgamma() {
		// A failure here is only logged; getdata then throws, as measurementgamma stays null.
		try {
			measurementgamma = material.getMeasurementOfType(101);
			ResultTripel[] tripel = measurementgamma.resTripelRefs;
			int n = tripel.length;
			int length = 0; // Stellt die Punkte verringerte Laenge der Arrays dar
			for (int i = 0; i < n; i++) {
				// falls die RegressionLine nicht geloescht ist und der Messpunkt nicht
				// ausgeschlossen ist
				if (!RegressionLines.isRegressionLineDeleted(tripel[i].input1) && !RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) {
					length++;

				}
			}
			g = new double[length];
			// Felder werden gefuellt und geloeschte Punkte auschliessen
			int j = 0;
			for (int i = 0; i < n; i++) {
				if (!RegressionLines.isRegressionLineDeleted(tripel[i].input1) && !RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) {
					g[j] = tripel[i].input2;
					j++;
				}

			}
		} catch (PAMException e) {
			measurementgamma = null;
			LOGGER.log(Level.WARNING, "Encountered Exception", e);
		}

	}

	/**
	 * Only adjacent repeats are dropped. For example, 200, 200, 220, 200 °C gives 473.15, 493.15
	 * and 473.15 K.
	 */
	private void getTemperaturen() throws PAMException {
		double[] temp = new double[t.length];
		int j = 0;
		for (int i = 0; i < t.length; i++) {
			// Eine Temperatur wird nur uebernommen, wenn sie sich von der vorherigen unterscheidet
			if (i == 0) {
				temp[j] = t[i];
				j++;
			} else if (t[i] != t[i - 1]) {
				temp[j] = t[i];
				j++;
			}
		}
		Temperaturen = new double[j];
		for (int w = 0; w < j; w++) {
			Temperaturen[w] = 273.15 + temp[w];
		}
		// The reference temperature is in Kelvin and is the temperature used throughout getiso.
		bezugsTemperatur = 273.15 + material.getDoubleNonNull(Attrs.BEZUGSTEMP);
	}


	private void calch(double[] T, double[] P, double[] V) throws PressureControlledRehologyRegressionDoesNotTerminateExcpetion {

		// Umrechnung von C nach K bzw. von bar nach MPa
		for (int i = 0; i < T.length; i++) {
			T[i] += 273.15;
			P[i] *= 0.1;
		}

		// Starting guess for vStern, tStern and pStern.
		PressureControlledRehologyRegression.Result startValue = new PressureControlledRehologyRegression.Result(1.2076, 9753, 513.1);
		final PressureControlledRehologyRegression.Result resultRegression = PressureControlledRehologyRegression.regression(startValue, V, T, P);

		vre = resultRegression.vStern();
		tre = resultRegression.tStern();
		pre = resultRegression.pStern();

	}

	private void getcarreau() throws PAMException {
		ResultTripel[] tripel = measurementgamma.resTripelRefs;
		int n = tripel.length;
		int length = 0; // Stellt die Punkte verringerte Laenge der Arrays dar
		for (int i = 0; i < n; i++) {
			// falls die RegressionLine nicht geloescht ist und der Messpunkt nicht
			// ausgeschlossen ist
			if (!RegressionLines.isRegressionLineDeleted(tripel[i].input1) && !RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) {
				length = length + 1;

			}
		}
		tc = new double[length];
		xc = new double[length];
		yc = new double[length];
		// Felder werden gefuellt und geloeschte Punkte auschliessen
		int j = 0;
		for (int i = 0; i < n; i++) {
			//Wenn kein Regressionsverlauf oder der Messpunkt zum spaeteren Berechnen verwendet werden soll:

			if (!RegressionLines.isRegressionLineDeleted(tripel[i].input1) && !RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) {
				tc[j] = 273.15 + tripel[i].input1;
				xc[j] = tripel[i].input2;
				yc[j] = tripel[i].output;
				j++;
			}
		}
		// Berechnen der Carreaukurve.
		double a = material.getDoubleNonNull(Attrs.NULLVISKOSITAET);
		double b = material.getDoubleNonNull(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
		double c = material.getDoubleNonNull(Attrs.STEIGUNG);
		etac = new double[g.length];
		for (int z = 0; z < g.length; z++) {
			// Carreau law eta = A / (1 + B·gamma)^C. For example, A=1000, B=0.01, C=0.5 and
			// gamma=300 give 1000 / 4^0.5 = 500.
			etac[z] = a / Math.pow((1 + b * g[z]), c);
		}

	}

	/**
	 * Zeigt die Auswertung der Sedlackberechnung an
	 */
	public void showOutputDialog(Material material) {
		SedlackOutput OutputDialog = new SedlackOutput(material.getDoubleOrElseNaN(Attrs.BETA));
		OutputDialog.setLocationRelativeTo(PAMFrame.pamFrame);
		OutputDialog.setVisible(true);
	}





	private void getiso() {

		// ------Berechnung der isothermen Kurve bei p=10MPa-------
		double pm = 10;
		v1 =  new double[g.length];
		vsch = new double[g.length];
		z = new double[g.length];
		zsch = new double[g.length];
		tsch = new double[g.length];
		h = new double[g.length];
		hsch = new double[g.length];
		// Berechnungen fuer h
		for (int i = 0; i < g.length; i++) {
			// None of the inputs depend on i, so every entry of v1 through hsch is the same.
			v1[i] = vre
				* Math.exp(
				a0
					+ a1 * (Math.pow((bezugsTemperatur / tre), 1.5))
					+ (pm / pre)
					* (a2
					+ Math.pow((bezugsTemperatur / tre), 2)
					* (a3 + a4 * (pm / pre))
					+ a5 * (Math.pow(((pm) / pre), 2))));

			vsch[i] = v1[i] / vre;

			z[i] = (pm * v1[i]) / (gk * bezugsTemperatur);

			double mo = (gk * tre) / (3 * pre * vre);

			zsch[i] = 3 * z[i] * mo;

			tsch[i] = bezugsTemperatur / tre;

			h[i] = h0
				+ h1 / vsch[i]
				+ h2 * Math.pow(tsch[i],1.5)
				+ h3 / Math.pow(vsch[i],2)
				+ h4 * Math.pow(tsch[i],3);

			hsch[i] = 1 - (h[i] * c3 * zsch[i]);
		}

		// Returns one row per etac entry in the form {c1, c2}. The loops below rely on it having
		// g.length rows.
		double[][] c1c2 = PressureControlledRehologyRegression.regressionC1C2(4.0, 0.8, etac, h, hsch);

		double[] c1b = new double[etac.length];
		double[] c2b = new double[etac.length];
		for (int i = 0; i < etac.length; i++) {
			c1b[i] = c1c2[i][0];
			c2b[i] = c1c2[i][1];
		}

		viso = new double[piso.length];
		vschiso = new double[piso.length];
		ziso = new double[piso.length];
		zschiso = new double[piso.length];
		double tschiso = bezugsTemperatur / tre;
		hiso = new double[piso.length];
		hschiso = new double[piso.length];

		for (int i = 0; i < piso.length; i++) {
			viso[i] = vre
				* Math.exp(
				a0
					+ a1 * (Math.pow((bezugsTemperatur / tre), 1.5))
					+ (piso[i % piso.length] / pre)
					* (a2
					+ Math.pow((bezugsTemperatur / tre), 2)
					* (a3 + a4 * (piso[i % piso.length] / pre)
					+ a5 * (Math.pow(((piso[i % piso.length]) / pre), 2)))));

			vschiso[i] = viso[i] / vre;

			ziso[i] = (piso[i % piso.length] * viso[i]) / (gk * bezugsTemperatur);

			double mo = (gk * tre) / (3 * pre * vre);

			zschiso[i] = 3 * ziso[i] * mo;

			hiso[i] = h0
				+ h1 / vschiso[i]
				+ h2 * Math.pow(tschiso,1.5)
				+ h3 / Math.pow(vschiso[i],2)
				+ h4 * Math.pow(tschiso,3);

			hschiso[i] = 1 - (hiso[i] * c3 * zschiso[i]);
		}

		double[][] calcEtaiso = new double[g.length][piso.length];
		for (int i = 0; i < piso.length; i++) {
			for (int j = 0; j < g.length; j++) {
				// Berechnen der etaiso
				calcEtaiso[j][i] = Math.exp(Math.log(c1b[j]) + c2b[j] * Math.log((hschiso[i]) / hiso[i]));
			}
		}

		setEtaiso(calcEtaiso);
	}

		private void caclbeta() {

		// Fuer die beiden isobaren Verlaeufe der Viskositaeten muessen die Steigungen b
		// bestimmt werden
		double sum = 0;

		betaa = new double[g.length];
		for (int j = 0; j < betaa.length; j++) {

			// Slope of ln eta per MPa between the two isobars: ln(eta at 10 / eta at 0.1) / 9.9.
			// For example, a ratio of e^0.99 gives 0.1.
			betaa[j] = Math.log(etaiso[j][1] / etaiso[j][0]) * (1 / (piso[1] - piso[0]));

			sum = sum + betaa[j];
		}

		double calcBeta = sum / g.length;
		// Falls ein sinnvolles Beta aus der Regression hervorging
		if (0 < calcBeta && calcBeta < 1) {
			// Runde Beta auf 6 Nachkommastellen

			calcBeta = Math.round(calcBeta * 1000000d) / 1000000d;

			material.setDouble(Attrs.BETA, calcBeta);
			setDone(true);

		} else {

			Utils.showErrorMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("BetaRegressionError"));
		}

	}



	// Soll die Werte des gammanfeldes und des xFeldes und tFeldes anpassen auf die gemessenen Schergeschwindigkeiten
	public void resize(double[] x, double[] y, double[] t) throws RegressionException {

		// Da die xVal Felder den Umfang der Regression eingrenzen duennen sollte der Nutzer gewarnt werden, wenn leere Arrays auftreten sollten!
		if (x.length == 0) {
			throw new RegressionException(Translation.getDefault().getText("TermDynEmptyMeasurement"));
		}

		if (x.length != y.length) {

			throw new RegressionException(Translation.getDefault().getText("TermDynMeasuremtCorrupt"));
		}

		xVal = new double[x.length];
		yVal = new double[y.length];
		tVal = new double[t.length];
		int n = 0;
		for (int m = 0; m < x.length; m++) {

			if (x[m] >= selgammas && x[m] <= selgammae) {
				xVal[n] = x[m];
				yVal[n] = y[m];
				tVal[n] = t[m];
				n++;

			}

		}

		if (n == 0) {
			throw new RegressionException(Translation.getDefault().getText("TermDynIntervalError"));

		}

		if (n == 1) {
			throw new RegressionException(Translation.getDefault().getText("TermDynIntervalMeasurement"));

		}

		// Arrays kuerzen
		double[] tempx = new double[n];
		double[] tempy = new double[n];
		double[] tempt = new double[n];

		for (int m = 0; m < n; m++) {

			tempx[m] = xVal[m];
			tempy[m] = yVal[m];
			tempt[m] = tVal[m];
		}
		xc = tempx;
		yc = tempy;
		tc = tempt;

	}

	public boolean done() {
		return done;
	}

	private void setDone(boolean newDone) {

		done = newDone;
	}

	private void setEtaiso(double[][] newEtaiso) {

		etaiso = newEtaiso;
	}

}
