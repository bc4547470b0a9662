/*
 * Replacement of jmat.MatlabSyntax (the JMAT library's Matlab-like static functions), written
 * from its caller (various.JMATTest). Only the members called are here.
 */
package jmat;

import jmat.data.Matrix;

public class MatlabSyntax {

  /** a - b. */
  public static Matrix minus(Matrix a, Matrix b) {
    return a.minus(b);
  }
}
