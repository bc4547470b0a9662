package edu.ucsd.tree;

/**
 * A function searched for its minimum by GoldenSection (one variable) and PowellSearch (several
 * variables). Both methods return the value to be minimised.
 */
public interface ExtremumFinder {

  double evaluateFunction(double x);

  double evaluateFunction(double[] x);
}
