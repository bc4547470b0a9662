package weka.classifiers;

/**
 * One SVM parameter set (kernel, C, exponent, gamma, lower-order terms) taken from a configured
 * SMO and rendered as the training options of four packages: Weka's SMO, SVMTorch, SVM-light
 * and SvmFu. Kernel types are SMO's: 0 and 1 polynomial (x.y [+1])^E (linear for E = 1 without
 * lower-order terms), 2 RBF exp(-G ||x-y||^2), 4 normalized polynomial. The other packages have
 * no normalized polynomial kernel, so type 4 is rendered there as the polynomial of the same
 * exponent.
 */
public class SVMOptions
{
  private int m_nkernelType;
  private double m_dC;
  private double m_dexponent;
  private double m_dgamma;
  private boolean m_olowerOrder;

  public SVMOptions(int nkernelType, double dC, double dexponent, double dgamma, boolean olowerOrder)
  {
    m_nkernelType = nkernelType;
    m_dC = dC;
    m_dexponent = dexponent;
    m_dgamma = dgamma;
    m_olowerOrder = olowerOrder;
  }

  public static SVMOptions getSVMOptions(SMO smo)
  {
    return new SVMOptions(smo.getKernelType(), smo.getC(), smo.getExponent(), smo.getGamma(),
        smo.getLowerOrderTerms());
  }

  private boolean isRBF()
  {
    return m_nkernelType == 2;
  }

  private boolean isLinear()
  {
    return !isRBF() && m_dexponent == 1.0 && !m_olowerOrder;
  }

  private String degree()
  {
    return (m_dexponent == Math.rint(m_dexponent)) ? String.valueOf((int) m_dexponent) : String.valueOf(m_dexponent);
  }

  /** SMO options, e.g. "-K 2 -C 10.0 -E 1.0 -G 1.0". */
  public String toWeka()
  {
    return "-K " + m_nkernelType + " -C " + m_dC + " -E " + m_dexponent + " -G " + m_dgamma
        + (m_olowerOrder ? " -O" : "");
  }

  /**
   * SVMTorch: -c C; -t 0 linear, -t 1 -d degree [-b 1] polynomial (a x.y + b)^d, -t 2 -std
   * sigma Gaussian exp(-||x-y||^2 / sigma^2), so sigma = 1 / sqrt(gamma).
   */
  public String toTorch()
  {
    String kernel;
    if (isRBF())
      kernel = "-t 2 -std " + (1.0 / Math.sqrt(m_dgamma));
    else if (isLinear())
      kernel = "-t 0";
    else
      kernel = "-t 1 -d " + degree() + (m_olowerOrder ? " -b 1" : " -b 0");
    return "-c " + m_dC + " " + kernel;
  }

  /**
   * SVM-light (svm_learn): -c C; -t 0 linear, -t 1 -d degree -s 1 -r 0|1 polynomial
   * (s x.y + r)^d, -t 2 -g gamma RBF exp(-gamma ||x-y||^2).
   */
  public String toLight()
  {
    String kernel;
    if (isRBF())
      kernel = "-t 2 -g " + m_dgamma;
    else if (isLinear())
      kernel = "-t 0";
    else
      kernel = "-t 1 -d " + degree() + " -s 1 -r " + (m_olowerOrder ? "1" : "0");
    return "-c " + m_dC + " " + kernel;
  }

  /**
   * SvmFu (svmfutrain): -c C; -k linear, -k polynomial -d degree -o offset, -k gaussian -g
   * sigma with exp(-||x-y||^2 / sigma^2).
   */
  public String toFu()
  {
    String kernel;
    if (isRBF())
      kernel = "-k gaussian -g " + (1.0 / Math.sqrt(m_dgamma));
    else if (isLinear())
      kernel = "-k linear";
    else
      kernel = "-k polynomial -d " + degree() + " -o " + (m_olowerOrder ? "1" : "0");
    return "-c " + m_dC + " " + kernel;
  }

  public String toString()
  {
    return toWeka();
  }
}
