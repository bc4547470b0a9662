/*
 * Fits A and B of P(positive | s) = 1 / (1 + exp(A s + B)) by Newton steps with backtracking on
 * the negative log-likelihood, then maps scores through that sigmoid. buildConverter must run
 * before toProbability; until then A and B are 0 and every score maps to 0.5.
 */
package weka.classifiers;

import java.io.Serializable;

/**
 * Platt's sigmoid P(positive | s) = 1 / (1 + exp(A s + B)), fitted to labelled scores by
 * maximum likelihood (Newton's method with backtracking, on Platt's regularized targets
 * (N+ + 1)/(N+ + 2) and 1/(N- + 2)).
 */
public class SigmoidFitting implements ScoreToProbabilityConverter, Serializable
{
  private double m_dA;
  private double m_dB;

  public void buildConverter(double[] dscores, boolean[] oisPositiveExample)
  {
    int n = dscores.length;
    int npositives = 0;
    for (int i = 0; i < n; i++)
      if (oisPositiveExample[i]) npositives++;
    int nnegatives = n - npositives;
    // With 3 positives and 2 negatives the targets are 4/5 = 0.8 and 1/4 = 0.25.
    double dhighTarget = (npositives + 1.0) / (npositives + 2.0);
    double dlowTarget = 1.0 / (nnegatives + 2.0);
    double[] t = new double[n];
    for (int i = 0; i < n; i++)
      t[i] = oisPositiveExample[i] ? dhighTarget : dlowTarget;

    double A = 0.0;
    // This B makes the starting prior (N+ + 1)/(n + 2); for 3 and 2 it is log(3/4), which gives p
    // = 4/7.
    double B = Math.log((nnegatives + 1.0) / (npositives + 1.0));
    double dvalue = objective(dscores, t, A, B);
    for (int niteration = 0; niteration < 100; niteration++)
    {
      // gradient and Hessian (plus a small ridge) of the negative log-likelihood
      double h11 = 1e-12, h22 = 1e-12, h21 = 0, g1 = 0, g2 = 0;
      for (int i = 0; i < n; i++)
      {
        double p = probability(dscores[i], A, B);
        double d2 = p * (1 - p);
        h11 += dscores[i] * dscores[i] * d2;
        h22 += d2;
        h21 += dscores[i] * d2;
        // t - p is the derivative of the objective with respect to f = A s + B, so g1 and g2 form
        // its gradient in A and B.
        double d1 = t[i] - p;
        g1 += dscores[i] * d1;
        g2 += d1;
      }
      if (Math.abs(g1) < 1e-5 && Math.abs(g2) < 1e-5)
        break;
      double det = h11 * h22 - h21 * h21;
      // Newton direction: solves H (dA, dB) = -g with the inverse of the 2x2 Hessian.
      double dA = -(h22 * g1 - h21 * g2) / det;
      double dB = -(-h21 * g1 + h11 * g2) / det;
      double gd = g1 * dA + g2 * dB;
      double dstep = 1.0;
      while (dstep >= 1e-10)
      {
        double newA = A + dstep * dA, newB = B + dstep * dB;
        double dnewValue = objective(dscores, t, newA, newB);
        // Armijo test: gd is negative for a descent direction, so the step must lower the
        // objective by a fraction of the predicted decrease.
        if (dnewValue < dvalue + 1e-4 * dstep * gd)
        {
          A = newA;
          B = newB;
          dvalue = dnewValue;
          break;
        }
        dstep /= 2;
      }
      if (dstep < 1e-10)
        break;
    }
    m_dA = A;
    m_dB = B;
  }

  private static double probability(double s, double A, double B)
  {
    double f = A * s + B;
    // Each branch exponentiates only a non-positive number, so large |f| cannot overflow.
    return (f >= 0) ? Math.exp(-f) / (1.0 + Math.exp(-f)) : 1.0 / (1.0 + Math.exp(f));
  }

  /** Negative log-likelihood of the targets. */
  private static double objective(double[] s, double[] t, double A, double B)
  {
    double dsum = 0;
    for (int i = 0; i < s.length; i++)
    {
      double f = A * s[i] + B;
      // Overflow-free form of -t log p - (1 - t) log(1 - p).
      dsum += (f >= 0) ? t[i] * f + Math.log(1 + Math.exp(-f)) : (t[i] - 1) * f + Math.log(1 + Math.exp(f));
    }
    return dsum;
  }

  public double toProbability(double dscore)
  {
    return probability(dscore, m_dA, m_dB);
  }

  public double getA()
  {
    return m_dA;
  }

  public double getB()
  {
    return m_dB;
  }

  public String toString()
  {
    return "Sigmoid P(positive | s) = 1 / (1 + exp(" + m_dA + " s + " + m_dB + "))";
  }
}
