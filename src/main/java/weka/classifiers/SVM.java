package weka.classifiers;

import edu.ucsd.asr.IO;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Multi-class support vector machine: one binary SMO machine per pair of classes (a
 * ScoreMultiClassClassifier with the all-pairs matrix, decoded by victories). For two classes
 * its raw score is positive for class index 1.
 * <pre>
 * -C complexity (default 1)
 * -k kernel: 0 RBF exp(-G ||x-y||^2), 1 polynomial (x.y [+1 with -O])^E (default 1)
 * -E exponent (default 1), -G gamma (default 0.01), -O lower-order terms
 * -L tolerance of the optimization (default 0.001)
 * -V folds of an internal cross-validation for logistic models (accepted, not used: see
 *    SVMWithSigmoid)
 * -D debug: support-vector counts and the error on the model-selection data are reported
 * -W class of another binary classifier, with its options after --, used instead of SMO
 * </pre>
 * Other options are ignored.
 */
public class SVM extends DistributionClassifier implements OptionHandler, RawScorer
{
  private double m_dC = 1.0;
  private int m_nkernelType = 1;
  private double m_dexponent = 1.0;
  private double m_dgamma = 0.01;
  private boolean m_olowerOrder = false;
  private double m_dtolerance = 1.0e-3;
  private int m_nfolds = -1;
  private boolean m_odebug = false;
  private String m_binaryClassifierName = null;
  private String[] m_binaryClassifierOptions = new String[0];

  private transient Instances m_modelSelectionInstances;
  private ScoreMultiClassClassifier m_scoreMultiClassClassifier;

  public void buildClassifier(Instances data) throws Exception
  {
    Vector options = new Vector();
    options.addElement("-E");
    options.addElement("1");
    options.addElement("-D");
    options.addElement("4");
    options.addElement("-W");
    if (m_binaryClassifierName != null)
    {
      options.addElement(m_binaryClassifierName);
      options.addElement("--");
      for (int i = 0; i < m_binaryClassifierOptions.length; i++)
        options.addElement(m_binaryClassifierOptions[i]);
    }
    else
    {
      options.addElement("weka.classifiers.SMO");
      options.addElement("--");
      String smo = "-K " + (m_nkernelType == 0 ? 2 : 1) + " -C " + m_dC + " -E " + m_dexponent
          + " -G " + m_dgamma + " -T " + m_dtolerance + (m_olowerOrder ? " -O" : "");
      String[] smoOptions = Utils.splitOptions(smo);
      for (int i = 0; i < smoOptions.length; i++)
        options.addElement(smoOptions[i]);
    }
    m_scoreMultiClassClassifier = new ScoreMultiClassClassifier();
    m_scoreMultiClassClassifier.setOptions((String[]) options.toArray(new String[0]));
    m_scoreMultiClassClassifier.buildClassifier(data);
    if (m_odebug && m_modelSelectionInstances != null)
    {
      Evaluation evaluation = new Evaluation(m_modelSelectionInstances);
      evaluation.evaluateModel(this, m_modelSelectionInstances);
      System.out.println("SVM: error rate on the " + m_modelSelectionInstances.numInstances()
          + " model-selection instances = " + IO.format(100 * evaluation.errorRate()) + " %");
    }
  }

  public double[] distributionForInstance(Instance instance) throws Exception
  {
    return m_scoreMultiClassClassifier.distributionForInstance(instance);
  }

  /** For a two-class problem, the machine's output: positive for class index 1. */
  public double getRawScore(Instance instance) throws Exception
  {
    if (m_scoreMultiClassClassifier == null)
      throw new Exception("SVM: no model built yet");
    if (m_scoreMultiClassClassifier.getTrinaryECOCMatrixReference().getNumberOfClasses() != 2)
      throw new Exception("SVM: a raw score needs a two-class problem");
    // the only machine has +1 for class 0
    return -m_scoreMultiClassClassifier.getRawScoresFromBinaryClassifiers(instance)[0];
  }

  /** Held-out data for model selection; with -D the error on it is reported after training. */
  public void setTestInstanceForModelSelectionFileName(Instances instances)
  {
    m_modelSelectionInstances = instances;
  }

  public boolean getDebug()
  {
    return m_odebug;
  }

  public String numberOfSupportVectorsToString()
  {
    return m_scoreMultiClassClassifier == null ? "" : m_scoreMultiClassClassifier.numberOfSupportVectorsToString();
  }

  public int getNumberOfDistinctSupportVectors()
  {
    return m_scoreMultiClassClassifier == null ? 0 : m_scoreMultiClassClassifier.getNumberOfDistinctSupportVectors();
  }

  /**
   * Writes the data in SVMTorch's ASCII format: a line "<# examples> <# columns, target
   * included>", then one line per example with its attributes and the target (the class index,
   * or -1/+1 for class index 0/1 when isBinary). The class must be the last attribute.
   */
  public static void writeInSVMTorchFormat(Instances instances, String fileName, boolean oisBinary)
      throws IOException
  {
    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
    try
    {
      bufferedWriter.write(instances.numInstances() + " " + instances.numAttributes());
      bufferedWriter.newLine();
      for (int i = 0; i < instances.numInstances(); i++)
      {
        float[] x = instances.instance(i).toFloatArray();
        StringBuffer line = new StringBuffer();
        for (int k = 0; k < x.length - 1; k++)
          line.append(x[k]).append(' ');
        int nclass = (int) x[x.length - 1];
        line.append(oisBinary ? (nclass == 0 ? "-1" : "1") : String.valueOf(nclass));
        bufferedWriter.write(line.toString());
        bufferedWriter.newLine();
      }
    }
    finally
    {
      bufferedWriter.close();
    }
  }

  public String toString()
  {
    if (m_scoreMultiClassClassifier == null)
      return "SVM: No model built yet.";
    return "SVM\n\n" + m_scoreMultiClassClassifier.toString()
        + "Number of support vectors per binary classifier:" + numberOfSupportVectorsToString() + "\n";
  }

  public Enumeration listOptions()
  {
    Vector vector = new Vector(9);
    vector.addElement(new Option("\tComplexity C (default 1).", "C", 1, "-C <double>"));
    vector.addElement(new Option("\tKernel: 0 RBF, 1 polynomial (default 1).", "k", 1, "-k <type>"));
    vector.addElement(new Option("\tExponent of the polynomial kernel (default 1).", "E", 1, "-E <double>"));
    vector.addElement(new Option("\tGamma of the RBF kernel (default 0.01).", "G", 1, "-G <double>"));
    vector.addElement(new Option("\tLower-order terms in the polynomial kernel.", "O", 0, "-O"));
    vector.addElement(new Option("\tTolerance (default 0.001).", "L", 1, "-L <double>"));
    vector.addElement(new Option("\tFolds for logistic models (accepted, not used).", "V", 1, "-V <int>"));
    vector.addElement(new Option("\tDebug output.", "D", 0, "-D"));
    vector.addElement(new Option("\tAnother binary classifier, options after --.", "W", 1, "-W <class name>"));
    return vector.elements();
  }

  public void setOptions(String[] options) throws Exception
  {
    String value = Utils.getOption('C', options);
    m_dC = value.length() != 0 ? Double.parseDouble(value) : 1.0;
    value = Utils.getOption('k', options);
    m_nkernelType = value.length() != 0 ? Integer.parseInt(value) : 1;
    if (m_nkernelType != 0 && m_nkernelType != 1)
      throw new Exception("SVM: kernel -k must be 0 (RBF) or 1 (polynomial)");
    value = Utils.getOption('E', options);
    m_dexponent = value.length() != 0 ? Double.parseDouble(value) : 1.0;
    value = Utils.getOption('G', options);
    m_dgamma = value.length() != 0 ? Double.parseDouble(value) : 0.01;
    m_olowerOrder = Utils.getFlag('O', options);
    value = Utils.getOption('L', options);
    m_dtolerance = value.length() != 0 ? Double.parseDouble(value) : 1.0e-3;
    value = Utils.getOption('V', options);
    m_nfolds = value.length() != 0 ? Integer.parseInt(value) : -1;
    m_odebug = Utils.getFlag('D', options);
    value = Utils.getOption('W', options);
    m_binaryClassifierName = value.length() != 0 ? value : null;
    m_binaryClassifierOptions = (m_binaryClassifierName != null) ? Utils.partitionOptions(options) : new String[0];
  }

  public String[] getOptions()
  {
    Vector vector = new Vector();
    String s = "-C " + m_dC + " -k " + m_nkernelType + " -E " + m_dexponent + " -G " + m_dgamma
        + " -L " + m_dtolerance + " -V " + m_nfolds + (m_olowerOrder ? " -O" : "") + (m_odebug ? " -D" : "");
    String[] parts = Utils.splitOptions(s);
    for (int i = 0; i < parts.length; i++)
      vector.addElement(parts[i]);
    if (m_binaryClassifierName != null)
    {
      vector.addElement("-W");
      vector.addElement(m_binaryClassifierName);
      vector.addElement("--");
      for (int i = 0; i < m_binaryClassifierOptions.length; i++)
        if (m_binaryClassifierOptions[i].length() != 0)
          vector.addElement(m_binaryClassifierOptions[i]);
    }
    return (String[]) vector.toArray(new String[0]);
  }

  public static void main(String[] argv)
  {
    try
    {
      System.out.println(Evaluation.evaluateModel(new SVM(), argv));
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }
}
