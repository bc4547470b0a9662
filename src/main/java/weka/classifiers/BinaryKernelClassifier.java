package weka.classifiers;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Statistics;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.NormalizationFilter;
import weka.filters.ReplaceMissingValuesFilter;
import weka.filters.StandardizeFilter;

/**
 * Base of binary kernel classifiers (IVM): a kernel, the filtering of the data (missing values
 * replaced, then attributes standardized or normalized to [0,1]), and the decision function
 * f(x) = sum_i m_dweights[i] K(m_selectedInstances[i], x) + m_dbias, positive for class index
 * 1. The distribution is {1 - Phi(f(x)), Phi(f(x))} (probit). Subclasses fill the weights,
 * the selected instances and the bias in buildClassifier.
 * <pre>
 * -K kernel: 0 polynomial (x.y [+1 with -O])^E (default), 2 RBF exp(-G ||x-y||^2)
 * -E exponent (default 1), -G gamma (default 0.01), -O lower-order terms
 * -F filtering: 0 none, 1 normalize to [0,1], 2 standardize (default: with the bias fixed, as
 *    in IVM, centred data suit a kernel without constant term)
 * </pre>
 */
public abstract class BinaryKernelClassifier extends DistributionClassifier implements RawScorer
{
  /** A kernel between instances; the class attribute is left out. */
  public static class Kernel implements Serializable
  {
    private int m_ntype;
    private double m_dexponent;
    private double m_dgamma;
    private boolean m_olowerOrder;

    public Kernel(int ntype, double dexponent, double dgamma, boolean olowerOrder)
    {
      m_ntype = ntype;
      m_dexponent = dexponent;
      m_dgamma = dgamma;
      m_olowerOrder = olowerOrder;
    }

    public boolean isAGaussianKernel()
    {
      return m_ntype == 2;
    }

    public double calculateKernel(Instance x, Instance y)
    {
      int nclassIndex = x.classIndex();
      double dsum = 0;
      for (int k = 0; k < x.numAttributes(); k++)
      {
        if (k == nclassIndex)
          continue;
        if (m_ntype == 2)
        {
          double d = x.value(k) - y.value(k);
          dsum += d * d;
        }
        else
          dsum += x.value(k) * y.value(k);
      }
      if (m_ntype == 2)
        return Math.exp(-m_dgamma * dsum);
      if (m_olowerOrder)
        dsum += 1;
      return (m_dexponent == 1.0) ? dsum : Math.pow(dsum, m_dexponent);
    }

    public String toString()
    {
      if (m_ntype == 2)
        return "RBF K(x,y) = exp(-" + m_dgamma + " ||x-y||^2)";
      return "polynomial K(x,y) = (<x,y>" + (m_olowerOrder ? " + 1" : "") + ")^" + m_dexponent;
    }
  }

  protected Kernel m_kernel = new Kernel(0, 1.0, 0.01, false);
  /** Description of the kernel, for printing. */
  protected String m_kernelOptions = m_kernel.toString();
  protected double m_dbias;
  /** One weight per selected instance. */
  protected double[] m_dweights;
  protected Instances m_selectedInstances;
  /** Indices, in the filtered training set, of the selected (support) instances. */
  protected int[] m_nsupportVectorIndicesInBinaryInstances;

  private int m_nkernelType = 0;
  private double m_dexponent = 1.0;
  private double m_dgamma = 0.01;
  private boolean m_olowerOrder = false;
  private int m_nfilterType = 2;
  private ReplaceMissingValuesFilter m_replaceMissingValuesFilter;
  private Filter m_filter;

  /** Throws unless the class is nominal with two values and there is data. */
  protected void checkInstances(Instances instances) throws Exception
  {
    if (instances.classIndex() < 0 || !instances.classAttribute().isNominal()
        || instances.numClasses() != 2)
      throw new Exception(getClass().getName() + " needs a nominal class with two values");
    if (instances.numInstances() == 0)
      throw new Exception(getClass().getName() + ": no training instances");
    for (int i = 0; i < instances.numInstances(); i++)
      if (instances.instance(i).classIsMissing())
        throw new Exception(getClass().getName() + ": instance " + i + " has a missing class");
  }

  /**
   * Sets up the filters on the training data and returns the filtered copy; the same filters are
   * applied to each instance at prediction time.
   */
  protected Instances setFiltering(Instances instances) throws Exception
  {
    m_replaceMissingValuesFilter = new ReplaceMissingValuesFilter();
    m_replaceMissingValuesFilter.setInputFormat(instances);
    Instances filtered = Filter.useFilter(instances, m_replaceMissingValuesFilter);
    m_filter = null;
    if (m_nfilterType == 1)
      m_filter = new NormalizationFilter();
    else if (m_nfilterType == 2)
      m_filter = new StandardizeFilter();
    if (m_filter != null)
    {
      m_filter.setInputFormat(filtered);
      filtered = Filter.useFilter(filtered, m_filter);
    }
    return filtered;
  }

  private Instance filter(Instance instance) throws Exception
  {
    m_replaceMissingValuesFilter.input(instance);
    Instance filtered = m_replaceMissingValuesFilter.output();
    if (m_filter != null)
    {
      m_filter.input(filtered);
      filtered = m_filter.output();
    }
    return filtered;
  }

  /** f(x), positive for class index 1. */
  public double getRawScore(Instance instance) throws Exception
  {
    if (m_dweights == null)
      throw new Exception(getClass().getName() + ": no model built yet");
    Instance x = filter(instance);
    double dscore = m_dbias;
    for (int i = 0; i < m_dweights.length; i++)
      dscore += m_dweights[i] * m_kernel.calculateKernel(m_selectedInstances.instance(i), x);
    return dscore;
  }

  public double[] distributionForInstance(Instance instance) throws Exception
  {
    double p = Statistics.normalCDF(getRawScore(instance));
    return new double[] {1.0 - p, p};
  }

  public Enumeration listOptions()
  {
    Vector vector = new Vector(5);
    vector.addElement(new Option("\tKernel: 0 polynomial, 2 RBF (default 0).", "K", 1, "-K <type>"));
    vector.addElement(new Option("\tExponent of the polynomial kernel (default 1).", "E", 1, "-E <double>"));
    vector.addElement(new Option("\tGamma of the RBF kernel (default 0.01).", "G", 1, "-G <double>"));
    vector.addElement(new Option("\tLower-order terms (+1) in the polynomial kernel.", "O", 0, "-O"));
    vector.addElement(new Option("\tFiltering: 0 none, 1 normalize to [0,1], 2 standardize (default 2).",
        "F", 1, "-F <type>"));
    return vector.elements();
  }

  public void setOptions(String[] options) throws Exception
  {
    String value = Utils.getOption('K', options);
    m_nkernelType = value.length() != 0 ? Integer.parseInt(value) : 0;
    if (m_nkernelType != 0 && m_nkernelType != 2)
      throw new Exception("Unknown kernel type " + m_nkernelType + " (0 polynomial, 2 RBF)");
    value = Utils.getOption('E', options);
    m_dexponent = value.length() != 0 ? Double.parseDouble(value) : 1.0;
    value = Utils.getOption('G', options);
    m_dgamma = value.length() != 0 ? Double.parseDouble(value) : 0.01;
    m_olowerOrder = Utils.getFlag('O', options);
    value = Utils.getOption('F', options);
    m_nfilterType = value.length() != 0 ? Integer.parseInt(value) : 2;
    m_kernel = new Kernel(m_nkernelType, m_dexponent, m_dgamma, m_olowerOrder);
    m_kernelOptions = m_kernel.toString();
  }

  public String[] getOptions()
  {
    Vector vector = new Vector();
    vector.addElement("-K");
    vector.addElement("" + m_nkernelType);
    vector.addElement("-E");
    vector.addElement("" + m_dexponent);
    vector.addElement("-G");
    vector.addElement("" + m_dgamma);
    if (m_olowerOrder)
      vector.addElement("-O");
    vector.addElement("-F");
    vector.addElement("" + m_nfilterType);
    return (String[]) vector.toArray(new String[0]);
  }
}
