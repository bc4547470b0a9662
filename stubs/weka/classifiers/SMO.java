/*
 * Replacement of weka.classifiers.SMO (Weka 3.2-era, as extended by the author), written from its
 * callers: a support vector machine for nominal classes, one binary machine per pair of classes
 * (decided by votes). The quadratic optimisation is handed to libsvm (tw.edu.ntu.csie:libsvm)
 * with a precomputed kernel matrix; the kernels, the support-vector indices and the count of
 * kernel evaluations are this class's own. As in Weka 3.2, missing values are replaced, nominal
 * attributes made binary and all attributes normalized to [0,1] before training.
 *
 * Kernel types (-K): 0 and 1 polynomial (<x,y> [+1 with -O])^E (linear for E = 1), 2 RBF
 * exp(-G ||x-y||^2), 4 normalized polynomial K(x,y)/sqrt(K(x,x)K(y,y)).
 * The training kernel matrix of each pair of classes is held in memory.
 */
package weka.classifiers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.NominalToBinaryFilter;
import weka.filters.NormalizationFilter;
import weka.filters.ReplaceMissingValuesFilter;

public class SMO extends DistributionClassifier implements OptionHandler, RawScorer {

  /** The machine of one pair of classes: f(x) = sum coef_k K(sv_k, x) + bias, positive for the second class. */
  private static class BinarySVM implements Serializable {
    int m_First;
    int m_Second;
    float[][] m_SupportVectors;
    double[] m_Coefficients;
    int[] m_Indices;
    double m_Bias;
    /** The winner when one of the classes has no training instance (-1: none). */
    int m_Constant = -1;
  }

  private int m_KernelType = 0;
  private double m_C = 1.0;
  private double m_Exponent = 1.0;
  private double m_Gamma = 0.01;
  private boolean m_LowerOrder = false;
  private int m_CacheSize = 1000003;
  private double m_Tolerance = 1.0e-3;
  private double m_Epsilon = 1.0e-12;
  private double m_CacheMB = 100;

  private ReplaceMissingValuesFilter m_ReplaceMissing;
  private NominalToBinaryFilter m_NominalToBinary;
  private NormalizationFilter m_Normalize;
  private Instances m_Header;
  private BinarySVM[][] m_Machines;
  private long m_KernelEvaluations;

  static {
    svm.svm_set_print_string_function(s -> { });
  }

  public void buildClassifier(Instances insts) throws Exception {
    if (!insts.classAttribute().isNominal()) {
      throw new Exception("SMO: the class must be nominal");
    }
    if (m_KernelType != 0 && m_KernelType != 1 && m_KernelType != 2 && m_KernelType != 4) {
      throw new Exception("SMO: unknown kernel type " + m_KernelType);
    }
    Instances data = new Instances(insts);
    m_ReplaceMissing = new ReplaceMissingValuesFilter();
    m_ReplaceMissing.setInputFormat(data);
    data = Filter.useFilter(data, m_ReplaceMissing);
    m_NominalToBinary = new NominalToBinaryFilter();
    m_NominalToBinary.setInputFormat(data);
    data = Filter.useFilter(data, m_NominalToBinary);
    m_Normalize = new NormalizationFilter();
    m_Normalize.setInputFormat(data);
    data = Filter.useFilter(data, m_Normalize);
    m_Header = new Instances(data, 0);
    m_KernelEvaluations = 0;

    int numClasses = data.numClasses();
    ArrayList<ArrayList<Integer>> byClass = new ArrayList<ArrayList<Integer>>();
    for (int c = 0; c < numClasses; c++) {
      byClass.add(new ArrayList<Integer>());
    }
    float[][] vectors = new float[data.numInstances()][];
    for (int i = 0; i < data.numInstances(); i++) {
      Instance inst = data.instance(i);
      vectors[i] = vector(inst);
      if (!inst.classIsMissing()) {
        byClass.get((int) inst.classValue()).add(i);
      }
    }
    m_Machines = new BinarySVM[numClasses][numClasses];
    for (int i = 0; i < numClasses; i++) {
      for (int j = i + 1; j < numClasses; j++) {
        m_Machines[i][j] = trainPair(i, j, byClass.get(i), byClass.get(j), vectors);
      }
    }
  }

  /** The attribute values of a filtered instance, class left out. */
  private float[] vector(Instance inst) {
    float[] values = inst.getAttributesReference();
    int classIndex = m_Header.classIndex();
    float[] x = new float[values.length - 1];
    for (int k = 0, n = 0; k < values.length; k++) {
      if (k != classIndex) {
        x[n++] = values[k];
      }
    }
    return x;
  }

  private BinarySVM trainPair(int first, int second, ArrayList<Integer> a, ArrayList<Integer> b, float[][] vectors) {
    BinarySVM machine = new BinarySVM();
    machine.m_First = first;
    machine.m_Second = second;
    if (a.isEmpty() || b.isEmpty()) {
      machine.m_Constant = a.isEmpty() ? (b.isEmpty() ? -1 : second) : first;
      return machine;
    }
    int m = a.size() + b.size();
    int[] index = new int[m];
    svm_problem problem = new svm_problem();
    problem.l = m;
    problem.y = new double[m];
    problem.x = new svm_node[m][m + 1];
    for (int k = 0; k < m; k++) {
      index[k] = k < a.size() ? a.get(k) : b.get(k - a.size());
      problem.y[k] = k < a.size() ? -1 : 1;
      problem.x[k][0] = node(0, k + 1);
    }
    m_KernelEvaluations += (long) m * (m + 1) / 2;
    for (int k = 0; k < m; k++) {
      for (int l = 0; l <= k; l++) {
        double value = kernel(vectors[index[k]], vectors[index[l]]);
        problem.x[k][l + 1] = node(l + 1, value);
        problem.x[l][k + 1] = node(k + 1, value);
      }
    }
    svm_parameter param = new svm_parameter();
    param.svm_type = svm_parameter.C_SVC;
    param.kernel_type = svm_parameter.PRECOMPUTED;
    param.C = m_C;
    param.eps = m_Tolerance;
    param.cache_size = m_CacheMB;
    param.shrinking = 1;
    param.probability = 0;
    param.nr_weight = 0;
    param.weight_label = new int[0];
    param.weight = new double[0];
    svm_model model = svm.svm_train(problem, param);

    // libsvm's decision value is positive for its first label; ours for the second class (+1)
    double sign = model.label[0] == 1 ? 1 : -1;
    int numSV = model.l;
    machine.m_SupportVectors = new float[numSV][];
    machine.m_Coefficients = new double[numSV];
    machine.m_Indices = new int[numSV];
    for (int k = 0; k < numSV; k++) {
      int local = (int) model.SV[k][0].value - 1;
      machine.m_Indices[k] = index[local];
      machine.m_SupportVectors[k] = vectors[index[local]];
      machine.m_Coefficients[k] = sign * model.sv_coef[0][k];
    }
    machine.m_Bias = -sign * model.rho[0];
    return machine;
  }

  private static svm_node node(int index, double value) {
    svm_node node = new svm_node();
    node.index = index;
    node.value = value;
    return node;
  }

  private double kernel(float[] x, float[] y) {
    if (m_KernelType == 2) {
      double distance = 0;
      for (int k = 0; k < x.length; k++) {
        double d = x[k] - y[k];
        distance += d * d;
      }
      return Math.exp(-m_Gamma * distance);
    }
    if (m_KernelType == 4) {
      double xy = polynomial(x, y);
      double xx = polynomial(x, x);
      double yy = polynomial(y, y);
      return xx > 0 && yy > 0 ? xy / Math.sqrt(xx * yy) : 0;
    }
    return polynomial(x, y);
  }

  private double polynomial(float[] x, float[] y) {
    double dot = 0;
    for (int k = 0; k < x.length; k++) {
      dot += x[k] * (double) y[k];
    }
    if (m_LowerOrder) {
      dot += 1;
    }
    return m_Exponent == 1.0 ? dot : Math.pow(dot, m_Exponent);
  }

  private double decision(BinarySVM machine, float[] x) {
    double sum = machine.m_Bias;
    for (int k = 0; k < machine.m_SupportVectors.length; k++) {
      sum += machine.m_Coefficients[k] * kernel(machine.m_SupportVectors[k], x);
    }
    return sum;
  }

  /** The instance filtered as the training data were. */
  private float[] filtered(Instance instance) throws Exception {
    m_ReplaceMissing.input(instance);
    Instance inst = m_ReplaceMissing.output();
    m_NominalToBinary.input(inst);
    inst = m_NominalToBinary.output();
    m_Normalize.input(inst);
    return vector(m_Normalize.output());
  }

  /** The votes of the pairwise machines, normalized to sum 1. */
  public double[] distributionForInstance(Instance instance) throws Exception {
    if (m_Machines == null) {
      throw new Exception("SMO: no model built yet");
    }
    float[] x = filtered(instance);
    int numClasses = m_Machines.length;
    double[] votes = new double[numClasses];
    for (int i = 0; i < numClasses; i++) {
      for (int j = i + 1; j < numClasses; j++) {
        BinarySVM machine = m_Machines[i][j];
        if (machine.m_Constant >= 0) {
          votes[machine.m_Constant]++;
        } else if (machine.m_SupportVectors != null) {
          votes[decision(machine, x) > 0 ? j : i]++;
        }
      }
    }
    if (numClasses == 1) {
      votes[0] = 1;
    }
    Utils.normalize(votes);
    return votes;
  }

  /**
   * The output of the machine of a two-class problem before thresholding: positive for class
   * index 1.
   */
  public double getRawScore(Instance instance) throws Exception {
    if (m_Machines == null || m_Machines.length != 2) {
      throw new Exception("SMO: a raw score needs a model of a two-class problem");
    }
    BinarySVM machine = m_Machines[0][1];
    if (machine.m_Constant >= 0) {
      return machine.m_Constant == 1 ? 1 : -1;
    }
    return decision(machine, filtered(instance));
  }

  private TreeSet<Integer> supportVectorIndices() {
    TreeSet<Integer> indices = new TreeSet<Integer>();
    for (int i = 0; m_Machines != null && i < m_Machines.length; i++) {
      for (int j = i + 1; j < m_Machines.length; j++) {
        int[] machineIndices = m_Machines[i][j].m_Indices;
        for (int k = 0; machineIndices != null && k < machineIndices.length; k++) {
          indices.add(machineIndices[k]);
        }
      }
    }
    return indices;
  }

  /** The number of training instances that are a support vector of any pairwise machine. */
  public int getNumberOfSupportVectors() {
    return supportVectorIndices().size();
  }

  /** The 0-based training indices of the support vectors, in ascending order, blank-separated. */
  public String getSupportVectorIndicesAsString() {
    StringBuffer text = new StringBuffer();
    for (int i : supportVectorIndices()) {
      if (text.length() > 0) {
        text.append(' ');
      }
      text.append(i);
    }
    return text.toString();
  }

  /** The number of kernel evaluations made in training. */
  public String getKernelEvaluations() {
    return "Number of kernel evaluations: " + m_KernelEvaluations;
  }

  private String kernelDescription() {
    String polynomial = "<x,y>" + (m_LowerOrder ? " + 1" : "");
    if (m_Exponent != 1.0) {
      polynomial = "(" + polynomial + ")^" + m_Exponent;
    }
    switch (m_KernelType) {
      case 2:
        return "RBF kernel: K(x,y) = e^-(" + m_Gamma + "* ||x-y||^2)";
      case 4:
        return "Normalized polynomial kernel: K(x,y) = P(x,y)/sqrt(P(x,x)P(y,y)), P(x,y) = " + polynomial;
      default:
        return (m_Exponent == 1.0 && !m_LowerOrder ? "Linear" : "Polynomial") + " kernel: K(x,y) = " + polynomial;
    }
  }

  /**
   * The model text gives only the kernel, the number of support vectors and the bias of each pair.
   * Weka's SMO writes out each pairwise machine instead: attribute weights for a linear kernel, or
   * the weighted support-vector terms otherwise.
   */
  public String toString() {
    if (m_Machines == null) {
      return "SMO: No model built yet.";
    }
    StringBuffer text = new StringBuffer("SMO\n\n");
    text.append(kernelDescription()).append("\n\n");
    for (int i = 0; i < m_Machines.length; i++) {
      for (int j = i + 1; j < m_Machines.length; j++) {
        BinarySVM machine = m_Machines[i][j];
        text.append("Classifier for classes: ").append(m_Header.classAttribute().value(i)).append(", ")
            .append(m_Header.classAttribute().value(j)).append('\n');
        if (machine.m_SupportVectors == null) {
          text.append("  No training instances of one class\n\n");
        } else {
          text.append("  Number of support vectors: ").append(machine.m_SupportVectors.length).append('\n');
          text.append("  Bias: ").append(Utils.doubleToString(machine.m_Bias, 6)).append("\n\n");
        }
      }
    }
    text.append("Number of support vectors: ").append(getNumberOfSupportVectors()).append('\n');
    text.append(getKernelEvaluations()).append('\n');
    return text.toString();
  }

  public Enumeration listOptions() {
    Vector<Option> options = new Vector<Option>();
    options.addElement(new Option("\tThe kernel type: 0 or 1 polynomial, 2 RBF, 4 normalized polynomial.\n"
        + "\t(default 0)", "K", 1, "-K <type>"));
    options.addElement(new Option("\tThe complexity constant C. (default 1)", "C", 1, "-C <double>"));
    options.addElement(new Option("\tThe exponent of the polynomial kernels. (default 1)", "E", 1, "-E <double>"));
    options.addElement(new Option("\tGamma of the RBF kernel. (default 0.01)", "G", 1, "-G <double>"));
    options.addElement(new Option("\tUse lower-order terms (+1) in the polynomial kernels.", "O", 0, "-O"));
    options.addElement(new Option("\tThe size of the kernel cache in Weka 3.2 (accepted, not used)."
        + " (default 1000003)", "A", 1, "-A <int>"));
    options.addElement(new Option("\tThe tolerance of the stopping criterion. (default 1.0e-3)", "T", 1,
        "-T <double>"));
    options.addElement(new Option("\tThe epsilon for round-off error in Weka 3.2 (accepted, not used)."
        + " (default 1.0e-12)", "P", 1, "-P <double>"));
    options.addElement(new Option("\tThe memory of libsvm's kernel cache in MB. (default 100)", "M", 1,
        "-M <double>"));
    return options.elements();
  }

  public void setOptions(String[] options) throws Exception {
    String value = Utils.getOption('K', options);
    m_KernelType = value.length() != 0 ? Integer.parseInt(value) : 0;
    value = Utils.getOption('C', options);
    m_C = value.length() != 0 ? Double.parseDouble(value) : 1.0;
    value = Utils.getOption('E', options);
    m_Exponent = value.length() != 0 ? Double.parseDouble(value) : 1.0;
    value = Utils.getOption('G', options);
    m_Gamma = value.length() != 0 ? Double.parseDouble(value) : 0.01;
    value = Utils.getOption('A', options);
    m_CacheSize = value.length() != 0 ? Integer.parseInt(value) : 1000003;
    value = Utils.getOption('T', options);
    m_Tolerance = value.length() != 0 ? Double.parseDouble(value) : 1.0e-3;
    value = Utils.getOption('P', options);
    m_Epsilon = value.length() != 0 ? Double.parseDouble(value) : 1.0e-12;
    value = Utils.getOption('M', options);
    m_CacheMB = value.length() != 0 ? Double.parseDouble(value) : 100;
    m_LowerOrder = Utils.getFlag('O', options);
  }

  public String[] getOptions() {
    ArrayList<String> options = new ArrayList<String>();
    options.add("-K");
    options.add("" + m_KernelType);
    options.add("-C");
    options.add("" + m_C);
    options.add("-E");
    options.add("" + m_Exponent);
    options.add("-G");
    options.add("" + m_Gamma);
    options.add("-A");
    options.add("" + m_CacheSize);
    options.add("-T");
    options.add("" + m_Tolerance);
    options.add("-P");
    options.add("" + m_Epsilon);
    options.add("-M");
    options.add("" + m_CacheMB);
    if (m_LowerOrder) {
      options.add("-O");
    }
    return options.toArray(new String[0]);
  }

  public int getKernelType() {
    return m_KernelType;
  }

  public double getC() {
    return m_C;
  }

  public double getExponent() {
    return m_Exponent;
  }

  public double getGamma() {
    return m_Gamma;
  }

  public boolean getLowerOrderTerms() {
    return m_LowerOrder;
  }

  public static void main(String[] argv) {
    try {
      System.out.println(Evaluation.evaluateModel(new SMO(), argv));
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }
}
