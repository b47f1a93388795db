package de.velribex.pam.calculations;

import java.util.Arrays;

public class LevenbergMarquardtOptimization {
	/**
	 * Identity mapping: the parameter is used as is, with no bound.
	 */
	public record UnboundedParameter() implements BoundMapper {
		@Override
		public double fromBounded(double pBounded) {
			return pBounded;
		}

		@Override
		public double toBounded(double pInternal) {
			return pInternal;
		}
	}

	public record MinBoundedParameter(double min) implements BoundMapper {
		@Override
		public double fromBounded(double pBounded) {
			return pBounded;
		}

		/**
		 * Values below min are mirrored back above it, e.g. min=2, 0.5 becomes 3.5.
		 */
		@Override
		public double toBounded(double pInternal) {
			if (pInternal >= min) {
				return pInternal;
			}
			return min - pInternal + min;
		}
	}

	public record MaxBoundedParameter(double max) implements BoundMapper {
		@Override
		public double fromBounded(double pBounded) {
			return pBounded;
		}

		/**
		 * Values above max are mirrored back below it, e.g. max=10, 12 becomes 8.
		 */
		@Override
		public double toBounded(double pInternal) {
			if (pInternal <= max) {
				return pInternal;
			}
			return max - (pInternal - max);
		}
	}

	public record DualBoundedParameter(double min, double max) implements BoundMapper {
		@Override
		public double fromBounded(double pBounded) {
			return pBounded;
		}

		/**
		 * Folds any value into [min, max] by reflecting at both ends. With min=0 and max=10: 23
		 * gives 3, 15 gives 5 and -3 gives 3. min must be below max; equal bounds make the modulo
		 * yield NaN.
		 */
		@Override
		public double toBounded(double pInternal) {
			double span = max - min;
			// Java's % keeps the dividend's sign, so 2*span is added to bring negative offsets
			// into [0, 2*span).
			double in2 = ((pInternal - min) % (2 * span) + (2 * span)) % (2 * span);
			if (in2 <= span) {
				return min + in2;
			}
			return min + (span - (in2 - span));
		}
	}

	public interface BoundMapper {
			double fromBounded(double pBounded);
			double toBounded(double pInternal);
	}

	public interface MarquardtOptimizationFunction {
		/**
		 * Compute-values and first derivative of function for the Marquardt algorithm
		 *
		 * @param b An array with the function's parameters
		 */
		MarquardtEvaluateResults evaluate(double[] b);
	}

	public record MarquardtEvaluateResults(double[] ymod, double[][] dyDa){
	}

	private record MarquardtCoefficientsResult(double chiSqr, double[] beta, double[][] alpha) {
	}

	private double[][] alpha; // matrix to store curvature
	private double[] beta; // gradient
	double chiSqr = 0.0;
	private double alamda = 0.0;
	private double[] b; // current parameters

	/**
	 * Prepares the fitting with the LM algorithm.
	 *
	 * @param func  Marquardt-Evaluator providing the function values and derivatives for given parameters.
	 * @param y     The points of the function to fit the parameters onto
	 * @param b     b is the initial guess for the parameters
	 */
	public LevenbergMarquardtOptimization(MarquardtOptimizationFunction func, double[] y, double[] b) {
		int nPara = b.length;
		MarquardtCoefficientsResult coefficients = marquardtCoefficients(func, y, b, new double[nPara][nPara]);
		chiSqr = coefficients.chiSqr();
		alamda = 1e-3;
		// Initialize
		alpha = coefficients.alpha();
		beta = coefficients.beta();
		this.b = b;
	}

	public boolean step(MarquardtOptimizationFunction func, double[] y) {
		int nPara = b.length;
		// A new matrix each step: it later becomes the curvature buffer for the trial. A rejected
		// trial therefore leaves the stored alpha intact.
		double[][] coVar = new double[nPara][nPara];
		for (int j = 0; j < nPara; j++) {
			for (int k = 0; k < nPara; k++) {
				coVar[j][k] = alpha[j][k];
			}
			// Marquardt damping: a larger alamda inflates the diagonal and gives a shorter step.
			coVar[j][j] = alpha[j][j] * (1.0 + alamda);
		}
		// solved in place, afterwards holds the parameter increment
		double[] oneda = Arrays.copyOf(beta, beta.length);
		gaussJordan(coVar, oneda);
		// Next step: find new minimum
		double[] bTry = new double[nPara];
		for (int j = 0; j < nPara; j++) {
			bTry[j] = b[j] + oneda[j];
		}

		MarquardtCoefficientsResult coeff = marquardtCoefficients(func, y, bTry, coVar);

		// Strict comparison: an unchanged chi-square counts as a rejected step.
		if (coeff.chiSqr() < chiSqr) {
			alamda *= 0.1;
			chiSqr = coeff.chiSqr();
			alpha = coeff.alpha();
			beta = coeff.beta();
			b = bTry;
			return true;
		} else { // Nochmal, gleiche alpha/chiSqr, höheres lamda usw.
			// b, alpha, beta and chiSqr stay as they were; only the damping grows for the next
			// try.
			alamda *= 10;
			return false;
		}
	}

	/**
	 * Returns the internal array; changes made by the caller affect later steps.
	 */
	public double[] getB() {
		return b;
	}


	/**
	 * Computes chi-square, gradient and curvature matrix for the given parameters
	 * @param b Parameters of the function to determine
	 * @param alpha Changed by method! Used as buffer for the curvature matrix
	 * @return Result of the optimization
	 */
	private static MarquardtCoefficientsResult marquardtCoefficients(MarquardtOptimizationFunction func,
			double[] y, double[] b, double[][] alpha) {
		// Only the lower triangle is zeroed and summed, then mirrored. ymod and dyDa need at least
		// y.length entries.
		int ma = b.length; // Nr of parameters
		double[] beta = new double[ma];
		int i;
		double dy;

		MarquardtEvaluateResults values;

		// Initialize (symmetric) alpha, beta
		for (int j = 0; j < ma; j++) {
			for (int k = 0; k <= j; k++) {
				alpha[j][k] = 0.0;
			}
		}
		values = func.evaluate(b);

		// Summation loop over all data
		double chiSqr = 0;

		for (i = 0; i < y.length; i++) {
			double[] dyDa = values.dyDa[i];
			dy = (y[i] - values.ymod[i]);
			// A dyDa row shorter than the parameter count only adds to the leading parameters.
			for (int j = 0; j < ma && j < dyDa.length; j++) {
				for (int k = 0; k <= j; k++) {
					alpha[j][k] += dyDa[j] * dyDa[k];
				}
				beta[j] += dy * dyDa[j];
			}

			if (!Double.isFinite(chiSqr) || !Double.isFinite(dy) || !Double.isFinite(
					y[i]) || !Double.isFinite(values.ymod[i])) {
				new Object();
			}
			// Unweighted sum of squared residuals.
			chiSqr += Math.pow(dy, 2.0);
		}
		// Fill in the symmetric side
		for (int j = 1; j < ma; j++) {
			for (int k = 0; k < j; k++) {
				alpha[k][j] = alpha[j][k];
			}
		}
		return new MarquardtCoefficientsResult(chiSqr, beta, alpha);
	}

	/**
	 * Solves Ax=b with the Gauss-Jordan method.
	 */
	private static void gaussJordan(double[][] a, double[] b) {

		int icol = 0;
		int irow = 0;
		int ma;
		ma = b.length;
		int[] IndexC = new int[ma];
		int[] IndexR = new int[ma];
		int[] ipiv = new int[ma];
		double big;
		double pivinv;


		// The integer arrays ipiv, indxr, and indxc are used for bookkeeping on the pivoting.
		for (int i = 0; i < ma; i++) {
			big = 0.0;
			for (int j = 0; j < ma; j++) {
				if (ipiv[j] != 1) {
					for (int k = 0; k < ma; k++) {
						if (ipiv[k] == 0) {
							if (Math.abs(a[j][k]) >= big) {
								big = Math.abs(a[j][k]);
								irow = j;
								icol = k;
							}
						} else if (ipiv[k] > 1) {
							// singular matrix
							return;
						}
					}
				}
			}
			// ipiv counts how often each column has been used as a pivot.
			++ipiv[icol];

			// Swaps rows so that the pivot lands on the diagonal.
			if (irow != icol) {
				for (int l = 0; l < ma; l++) {
					swap2(a, irow, l, icol, l);
				}
				swap(b, irow, icol);
			}
			IndexR[i] = irow;
			IndexC[i] = icol;
			if (a[icol][icol] == 0.0) {
				// singular matrix
				return;
			}
			pivinv = 1.0 / a[icol][icol];
			a[icol][icol] = 1.0;
			for (int l = 0; l < ma; l++) {
				a[icol][l] = a[icol][l] * pivinv;
			}

			b[icol] *= pivinv;
			for (int ll = 0; ll < ma; ll++) {
				if (ll != icol) {
					double dum = a[ll][icol];
					a[ll][icol] = 0.0;
					for (int l = 0; l < ma; l++) {
						a[ll][l] = a[ll][l] - a[icol][l] * dum;
					}
					b[ll] -= b[icol] * dum;
				}
			}
			for (int l = ma - 1; l == 0; l--) {
				if (IndexR[l] != IndexC[l]) {
					for (int k = 0; k < ma; k++) {
						swap2(a, k, IndexR[l], k, IndexC[l]);
					}
				}
			}
		}
	}


	private static void swap(double[] arr, int index0, int index1) {
		double tmpSwap = arr[index0];
		arr[index0] = arr[index1];
		arr[index1] = tmpSwap;
	}

	private static void swap2(double[][] arr, int index00, int index01, int index10, int index11) {
		double tmpSwap = arr[index00][index01];
		arr[index00][index01] = arr[index10][index11];
		arr[index10][index11] = tmpSwap;
	}

}
