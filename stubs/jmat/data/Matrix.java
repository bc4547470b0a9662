/*
 * Replacement of jmat.data.Matrix (the JMAT matrix library), written from its callers (IVM,
 * various.JMATTest). It hands the work on to JAMA (gov.nist.math:jama). Only the members called
 * are here.
 */
package jmat.data;

public class Matrix implements java.io.Serializable {

  private Jama.Matrix m_matrix;

  private Matrix(Jama.Matrix matrix) {
    m_matrix = matrix;
  }

  /** A column vector holding a copy of the values. */
  public Matrix(double[] values) {
    m_matrix = new Jama.Matrix(values, values.length);
  }

  /** A matrix on the given array itself (no copy): later changes to the array show in it. */
  public Matrix(double[][] values) {
    m_matrix = new Jama.Matrix(values);
  }

  /**
   * With byReference true the matrix uses the given array itself (no copy), so changes made to
   * the array afterwards, e.g. an in-place transpose, show in the matrix; false copies it.
   */
  public Matrix(double[][] values, boolean byReference) {
    m_matrix = byReference ? new Jama.Matrix(values) : Jama.Matrix.constructWithCopy(values);
  }

  /** An m x n matrix of uniform random values in [0,1). */
  public static Matrix random(int m, int n) {
    return new Matrix(Jama.Matrix.random(m, n));
  }

  public Matrix times(Matrix b) {
    return new Matrix(m_matrix.times(b.m_matrix));
  }

  /** Element-by-element product, done in place; returns this matrix. */
  public Matrix elementwiseMultiply(Matrix b) {
    m_matrix.arrayTimesEquals(b.m_matrix);
    return this;
  }

  public Matrix minus(Matrix b) {
    return new Matrix(m_matrix.minus(b.m_matrix));
  }

  /** The solution X of this * X = b (least squares if this is not square). */
  public Matrix solve(Matrix b) {
    return new Matrix(m_matrix.solve(b.m_matrix));
  }

  /** The absolute values, in a new matrix. */
  public Matrix abs() {
    double[][] a = m_matrix.getArrayCopy();
    for (int i = 0; i < a.length; i++) {
      for (int j = 0; j < a[i].length; j++) {
        a[i][j] = Math.abs(a[i][j]);
      }
    }
    return new Matrix(a);
  }

  public double[][] getArrayCopy() {
    return m_matrix.getArrayCopy();
  }

  public double[] getColumnArrayCopy(int j) {
    double[] column = new double[m_matrix.getRowDimension()];
    for (int i = 0; i < column.length; i++) {
      column[i] = m_matrix.get(i, j);
    }
    return column;
  }
}
