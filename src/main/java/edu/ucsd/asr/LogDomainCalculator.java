package edu.ucsd.asr;

/**
 * Arithmetic with natural logarithms. LOG_ZERO (-1.0E10) stands for log(0).
 */
public class LogDomainCalculator {

  public static final double LOG_ZERO = -1.0E10;

  /** Values below this one have a logarithm smaller than LOG_ZERO can tell apart. */
  private static final double SMALLEST_VALUE = 2.45E-308;

  public static double calculateLog(double x) {
    if (x < SMALLEST_VALUE) {
      return LOG_ZERO;
    }
    return Math.log(x);
  }

  public static float calculateLog(float x) {
    return (float) calculateLog((double) x);
  }

  public static double calculateExp(double x) {
    if (x <= LOG_ZERO) {
      return 0.0;
    }
    return Math.exp(x);
  }

  public static double calculateExp(float x) {
    return calculateExp((double) x);
  }

  /** log(exp(a) + exp(b)). */
  public static double add(double logA, double logB) {
    if (logA < logB) {
      double temp = logA;
      logA = logB;
      logB = temp;
    }
    if (logB <= LOG_ZERO) {
      return logA;
    }
    return logA + Math.log(1.0 + Math.exp(logB - logA));
  }

  public static double add(double logA, float logB) {
    return add(logA, (double) logB);
  }
}
