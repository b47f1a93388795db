package de.velribex.pam.calculations;

/**
 * Exception that is thrown if regression algorithm for the viscosity function did not terminate after 10000 iterations
 */
public class PressureControlledRehologyRegressionDoesNotTerminateExcpetion extends Exception {
}
