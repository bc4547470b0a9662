/*
 * Replacement of weka.core.Statistics (Weka 3.2-era, as extended by the author), written from its
 * callers: the standard normal density and distribution function.
 */
package weka.core;

public class Statistics {

  private static final double SQRT_2PI = Math.sqrt(2 * Math.PI);

  /** Standard normal density at x. */
  public static double normalPDF(double x) {
    return Math.exp(-0.5 * x * x) / SQRT_2PI;
  }

  /** Standard normal distribution function Phi(x). */
  public static double normalCDF(double x) {
    return 0.5 * erfc(-x / Math.sqrt(2));
  }

  /** Complementary error function (Numerical Recipes' Chebyshev fit, relative error < 1.2e-7). */
  private static double erfc(double x) {
    double z = Math.abs(x);
    double t = 1.0 / (1.0 + 0.5 * z);
    double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
        + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
        + t * (-0.82215223 + t * 0.17087277)))))))));
    return x >= 0 ? r : 2.0 - r;
  }
}
