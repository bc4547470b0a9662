package weka.classifiers;

import edu.ucsd.asr.FileNamesAndDirectories;

import java.io.File;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Multi-class classifier made of binary "score" classifiers arranged by a TrinaryECOCMatrix:
 * binary classifier j is trained on the instances whose class has a nonzero entry in code j,
 * with class index 1 (positive) for the +1 classes. Its score (the raw score of a RawScorer,
 * else 2 p(positive) - 1) is positive for them. The scores are decoded into a class by the
 * method chosen at prediction time (-D, setClassificationMethod):
 * <pre>
 * 0: Hamming distance of the score signs to the codes
 * 1: loss-based, SVM (hinge) loss max(0, 1 - z)
 * 2: loss-based, linear loss -z
 * 3: loss-based, exponential loss exp(-z)
 * 4: victories (votes of the binary classifiers whose sign agrees with the code)
 * 5: DDAG (all-pairs matrix; other matrices are decoded by victories)
 * 6: loss-based, logistic loss log(1 + exp(-z))
 * 7: loss-based, bounded linear loss -z clipped to [-1, 1]
 * 8: loss-based, squared hinge loss max(0, 1 - z)^2
 * </pre>
 * z is the product of the code entry and the score.
 */
public class ScoreMultiClassClassifier extends DistributionClassifier implements OptionHandler
{
  /** Names of the decoding methods, by index. */
  public static final String[] m_DECODING_METHODS = {
    "Hamming distance", "SVM loss", "linear loss", "exponential loss", "victories", "DDAG",
    "logistic loss", "bounded linear loss", "squared SVM loss"};

  /** 0: one-vs-rest, 1: all-pairs. */
  private int m_nmatrixMode = 0;
  private int m_nclassificationMethod = 1;
  /** 1: raw scores of RawScorer binary classifiers; 0: always 2 p(positive) - 1. */
  private int m_nscoreType = 1;
  private String m_binaryClassifierName = "weka.classifiers.SMO";
  private String[] m_binaryClassifierOptions = new String[0];

  private TrinaryECOCMatrix m_trinaryECOCMatrix;
  private Classifier[] m_binaryClassifiers;
  /** Per binary classifier, the indices in the training set of the instances it was trained on. */
  private int[][] m_nindicesOfTrainingInstances;
  private Instances m_header;
  private Instances m_binaryHeader;

  public void buildClassifier(Instances data) throws Exception
  {
    if (data.classIndex() < 0 || !data.classAttribute().isNominal())
      throw new Exception("ScoreMultiClassClassifier needs a nominal class");
    m_header = new Instances(data, 0);
    m_trinaryECOCMatrix = new TrinaryECOCMatrix(m_nmatrixMode, data.numClasses(), null);
    m_binaryHeader = getBinaryHeader(data);
    int B = m_trinaryECOCMatrix.getNumberOfBinaryClassifiers();
    m_binaryClassifiers = new Classifier[B];
    m_nindicesOfTrainingInstances = new int[B][];
    for (int j = 0; j < B; j++)
    {
      Vector indices = new Vector();
      Instances binaryData = getBinaryInstances(data, j, indices);
      m_nindicesOfTrainingInstances[j] = new int[indices.size()];
      for (int i = 0; i < indices.size(); i++)
        m_nindicesOfTrainingInstances[j][i] = ((Integer) indices.elementAt(i)).intValue();
      m_binaryClassifiers[j] = Classifier.forName(m_binaryClassifierName,
          m_binaryClassifierOptions.clone());
      m_binaryClassifiers[j].buildClassifier(binaryData);
    }
  }

  /** The header of the binary problems: the same attributes, the class made {negative, positive}. */
  private static Instances getBinaryHeader(Instances data)
  {
    FastVector attributes = new FastVector(data.numAttributes());
    for (int i = 0; i < data.numAttributes(); i++)
    {
      if (i == data.classIndex())
      {
        FastVector values = new FastVector(2);
        values.addElement("negative");
        values.addElement("positive");
        attributes.addElement(new Attribute(data.attribute(i).name(), values));
      }
      else
        attributes.addElement(copyAttribute(data.attribute(i)));
    }
    Instances header = new Instances(data.relationName(), attributes, 0);
    header.setClassIndex(data.classIndex());
    return header;
  }

  private static Attribute copyAttribute(Attribute attribute)
  {
    if (!attribute.isNominal())
      return new Attribute(attribute.name());
    FastVector values = new FastVector(attribute.numValues());
    for (int i = 0; i < attribute.numValues(); i++)
      values.addElement(attribute.value(i));
    return new Attribute(attribute.name(), values);
  }

  /**
   * The instances of the classes with a nonzero entry in code j, the class replaced by the
   * indicator of the +1 entries. The indices of the chosen instances go to nindices if not null.
   */
  private Instances getBinaryInstances(Instances data, int j, Vector nindices)
  {
    Instances binaryData = new Instances(m_binaryHeader, data.numInstances());
    int nclassIndex = data.classIndex();
    for (int i = 0; i < data.numInstances(); i++)
    {
      Instance instance = data.instance(i);
      if (instance.classIsMissing())
        continue;
      int ncode = m_trinaryECOCMatrix.getEntry(j, (int) instance.classValue());
      if (ncode == 0)
        continue;
      float[] values = instance.toFloatArray();
      values[nclassIndex] = (ncode == 1) ? 1 : 0;
      binaryData.add(new Instance(instance.weight(), values));
      if (nindices != null)
        nindices.addElement(Integer.valueOf(i));
    }
    return binaryData;
  }

  /** The instance in the format of the binary problems, with a missing class. */
  private Instance toBinaryInstance(Instance instance)
  {
    float[] values = instance.toFloatArray();
    values[m_binaryHeader.classIndex()] = Float.NaN;
    Instance binaryInstance = new Instance(instance.weight(), values);
    binaryInstance.setDataset(m_binaryHeader);
    return binaryInstance;
  }

  /** One score per binary classifier, in matrix order; positive for the +1 classes of its code. */
  public double[] getRawScoresFromBinaryClassifiers(Instance instance)
  {
    if (m_binaryClassifiers == null)
      throw new IllegalStateException("ScoreMultiClassClassifier: no model built yet");
    Instance binaryInstance = toBinaryInstance(instance);
    double[] dscores = new double[m_binaryClassifiers.length];
    try
    {
      for (int j = 0; j < dscores.length; j++)
      {
        Classifier classifier = m_binaryClassifiers[j];
        if (m_nscoreType == 1 && classifier instanceof RawScorer)
          dscores[j] = ((RawScorer) classifier).getRawScore(binaryInstance);
        else if (classifier instanceof DistributionClassifier)
          dscores[j] = 2 * ((DistributionClassifier) classifier).distributionForInstance(binaryInstance)[1] - 1;
        else
          dscores[j] = (classifier.classifyInstance(binaryInstance) == 1) ? 1 : -1;
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException("Could not score " + instance + ": " + e.getMessage(), e);
    }
    return dscores;
  }

  /**
   * Decodes the scores by the current method: the winner gets the largest entry. Distances d
   * become exp(-(d - dmin)), normalized to sum 1.
   */
  public double[] distributionForInstance(Instance instance) throws Exception
  {
    return getDistributionGivenScores(getRawScoresFromBinaryClassifiers(instance));
  }

  /** Per class a distance (smaller is better) by the current decoding method. */
  public double[] getDistancesGivenScores(double[] dscores)
  {
    TrinaryECOCMatrix matrix = m_trinaryECOCMatrix;
    int K = matrix.getNumberOfClasses();
    double[] ddistances;
    switch (m_nclassificationMethod)
    {
      case 0:
        double[] dprobabilities = new double[dscores.length];
        for (int j = 0; j < dscores.length; j++)
          dprobabilities[j] = (dscores[j] > 0) ? 1 : 0;
        return matrix.getHammingDistances(dprobabilities);
      case 5:
        if (matrix.isAllPairs())
        {
          double[] dprobs = new double[dscores.length];
          for (int j = 0; j < dscores.length; j++)
            dprobs[j] = (dscores[j] > 0) ? 1 : 0;
          ddistances = new double[K];
          java.util.Arrays.fill(ddistances, 1.0);
          ddistances[matrix.oldgetDDAGDecision(dprobs)] = 0.0;
          return ddistances;
        }
        // falls through to victories
      case 4:
        int[] nvictories = matrix.getNumberOfVictoriesPerClassGivenRawScores(dscores);
        ddistances = new double[K];
        for (int c = 0; c < K; c++)
          ddistances[c] = -nvictories[c];
        return ddistances;
      default:
        return matrix.getLossBasedDistancePerClass(dscores, getLossDistortion(m_nclassificationMethod));
    }
  }

  private double[] getDistributionGivenScores(double[] dscores)
  {
    double[] ddistances = getDistancesGivenScores(dscores);
    double dmin = ddistances[Utils.minIndex(ddistances)];
    double[] ddistribution = new double[ddistances.length];
    for (int c = 0; c < ddistances.length; c++)
      ddistribution[c] = Math.exp(-(ddistances[c] - dmin));
    Utils.normalize(ddistribution);
    return ddistribution;
  }

  /** The loss of a loss-based decoding method (1, 2, 3, 6, 7, 8). */
  public static LossDistortion getLossDistortion(final int nmethod)
  {
    return new LossDistortion()
    {
      public double loss(double z)
      {
        switch (nmethod)
        {
          case 1: return Math.max(0.0, 1.0 - z);
          case 2: return -z;
          case 3: return Math.min(Math.exp(-z), Double.MAX_VALUE);
          case 6: return (z < -30) ? -z : Math.log(1.0 + Math.exp(-z));
          case 7: return -Math.max(-1.0, Math.min(1.0, z));
          case 8: return Math.max(0.0, 1.0 - z) * Math.max(0.0, 1.0 - z);
          default: throw new IllegalArgumentException("Unknown decoding method " + nmethod);
        }
      }
      public String toString()
      {
        return m_DECODING_METHODS[nmethod];
      }
    };
  }

  /**
   * Writes one 2-class ARFF file per binary classifier into outputDirectory (created if
   * needed): the instances of the classes with a nonzero entry in its code, the class
   * {negative, positive} with positive for the +1 entries. The names depend only on the matrix
   * and the class labels, e.g. a_vs_b.arff (all-pairs) or a_vs_rest.arff (one-vs-rest). Without
   * a class index, the last attribute is the class.
   */
  public void decomposeAndWriteARFF(Instances data, String outputDirectory) throws Exception
  {
    if (data.classIndex() < 0)
      data.setLastAttributeAsClass();
    m_trinaryECOCMatrix = new TrinaryECOCMatrix(m_nmatrixMode, data.numClasses(), null);
    m_binaryHeader = getBinaryHeader(data);
    new File(outputDirectory).mkdirs();
    for (int j = 0; j < m_trinaryECOCMatrix.getNumberOfBinaryClassifiers(); j++)
    {
      Instances binaryData = getBinaryInstances(data, j, null);
      String name = getBinaryProblemName(data.classAttribute(), j);
      binaryData.writeToARFF(FileNamesAndDirectories.concatenateTwoPaths(outputDirectory, name + ".arff"));
    }
  }

  private String getBinaryProblemName(Attribute classAttribute, int j)
  {
    TrinaryECOCMatrix matrix = m_trinaryECOCMatrix;
    String positive = null, negative = null;
    int npositives = 0, nnegatives = 0;
    for (int c = 0; c < matrix.getNumberOfClasses(); c++)
    {
      if (matrix.getEntry(j, c) == 1) { npositives++; positive = classAttribute.value(c); }
      if (matrix.getEntry(j, c) == -1) { nnegatives++; negative = classAttribute.value(c); }
    }
    String name;
    if (npositives == 1 && nnegatives == 1)
      name = positive + "_vs_" + negative;
    else if (npositives == 1 && nnegatives == matrix.getNumberOfClasses() - 1)
      name = positive + "_vs_rest";
    else
      name = "code" + (j + 1);
    return name.replaceAll("[^A-Za-z0-9_.+-]", "_");
  }

  /**
   * Writes an ARFF file with the score of each binary classifier (numeric attributes, matrix
   * order) and the original class as last attribute, one line per instance.
   */
  public void writeScoresOfBinaryClassifiersToFile(Instances data, String arffFile) throws Exception
  {
    int B = m_binaryClassifiers.length;
    FastVector attributes = new FastVector(B + 1);
    for (int j = 0; j < B; j++)
      attributes.addElement(new Attribute(getBinaryProblemName(m_header.classAttribute(), j)));
    attributes.addElement(copyAttribute(data.classAttribute()));
    Instances scores = new Instances("scores_" + data.relationName(), attributes, data.numInstances());
    scores.setClassIndex(B);
    for (int i = 0; i < data.numInstances(); i++)
    {
      Instance instance = data.instance(i);
      double[] dscores = getRawScoresFromBinaryClassifiers(instance);
      float[] values = new float[B + 1];
      for (int j = 0; j < B; j++)
        values[j] = (float) dscores[j];
      values[B] = instance.classIsMissing() ? Float.NaN : (float) instance.classValue();
      scores.add(new Instance(1.0, values));
    }
    scores.writeToARFF(arffFile);
  }

  /** The support vectors of a binary classifier, as indices in the training set (null if unknown). */
  private int[] getSupportVectorIndices(int j)
  {
    Classifier classifier = m_binaryClassifiers[j];
    int[] nlocal = null;
    if (classifier instanceof SMO)
    {
      String[] indices = Utils.splitOptions(((SMO) classifier).getSupportVectorIndicesAsString());
      nlocal = new int[indices.length];
      for (int i = 0; i < indices.length; i++)
        nlocal[i] = Integer.parseInt(indices[i]);
    }
    else if (classifier instanceof BinaryKernelClassifier)
      nlocal = ((BinaryKernelClassifier) classifier).m_nsupportVectorIndicesInBinaryInstances;
    if (nlocal == null)
      return null;
    int[] nglobal = new int[nlocal.length];
    for (int i = 0; i < nlocal.length; i++)
      nglobal[i] = m_nindicesOfTrainingInstances[j][nlocal[i]];
    return nglobal;
  }

  /** The number of support vectors of each binary classifier, blank-separated (0 if it has none). */
  public String numberOfSupportVectorsToString()
  {
    StringBuffer stringBuffer = new StringBuffer();
    for (int j = 0; m_binaryClassifiers != null && j < m_binaryClassifiers.length; j++)
    {
      int[] nindices = getSupportVectorIndices(j);
      stringBuffer.append(" ").append(nindices == null ? 0 : nindices.length);
    }
    return stringBuffer.toString();
  }

  /** The number of training instances that are a support vector of any binary classifier. */
  public int getNumberOfDistinctSupportVectors()
  {
    TreeSet distinct = new TreeSet();
    for (int j = 0; m_binaryClassifiers != null && j < m_binaryClassifiers.length; j++)
    {
      int[] nindices = getSupportVectorIndices(j);
      for (int i = 0; nindices != null && i < nindices.length; i++)
        distinct.add(Integer.valueOf(nindices[i]));
    }
    return distinct.size();
  }

  public TrinaryECOCMatrix getTrinaryECOCMatrixReference()
  {
    return m_trinaryECOCMatrix;
  }

  public Classifier[] getBinaryClassifiersReference()
  {
    return m_binaryClassifiers;
  }

  /** 0: one-vs-rest, 1: all-pairs. Used by the next build or decomposition. */
  public void setECOCMatrix(int nmode)
  {
    m_nmatrixMode = nmode;
  }

  /** The decoding method (see the class comment); may be changed after building. */
  public void setClassificationMethod(int nmethod)
  {
    if (nmethod < 0 || nmethod >= m_DECODING_METHODS.length)
      throw new IllegalArgumentException("Unknown decoding method " + nmethod);
    m_nclassificationMethod = nmethod;
  }

  public int getClassificationMethod()
  {
    return m_nclassificationMethod;
  }

  public String toString()
  {
    if (m_binaryClassifiers == null)
      return "ScoreMultiClassClassifier: No model built yet.";
    StringBuffer stringBuffer = new StringBuffer("ScoreMultiClassClassifier\n\n");
    stringBuffer.append("ECOC matrix (classes x binary classifiers), ")
        .append(m_nmatrixMode == 1 ? "all-pairs" : "one-vs-rest").append(":\n")
        .append(m_trinaryECOCMatrix.toString());
    stringBuffer.append("Decoding: ").append(m_DECODING_METHODS[m_nclassificationMethod]).append("\n\n");
    for (int j = 0; j < m_binaryClassifiers.length; j++)
    {
      stringBuffer.append("Binary classifier ").append(j + 1).append(" (")
          .append(getBinaryProblemName(m_header.classAttribute(), j)).append("):\n")
          .append(m_binaryClassifiers[j].toString()).append("\n");
    }
    return stringBuffer.toString();
  }

  public Enumeration listOptions()
  {
    Vector vector = new Vector(5);
    vector.addElement(new Option("\tECOC matrix: 0 one-vs-rest, 1 all-pairs (default 0).",
        "E", 1, "-E <mode>"));
    StringBuffer methods = new StringBuffer("\tDecoding method (default 1):");
    for (int i = 0; i < m_DECODING_METHODS.length; i++)
      methods.append(" ").append(i).append(" ").append(m_DECODING_METHODS[i]).append(i + 1 < m_DECODING_METHODS.length ? "," : ".");
    vector.addElement(new Option(methods.toString(), "D", 1, "-D <method>"));
    vector.addElement(new Option("\tScores: 1 raw scores of binary classifiers that give them,"
        + " 0 always 2 p(positive) - 1 (default 1).", "A", 1, "-A <0|1>"));
    vector.addElement(new Option("\tFull class name of the binary classifier, followed by its"
        + " options after -- (default weka.classifiers.SMO).", "W", 1, "-W <class name>"));
    if (m_binaryClassifierName != null)
    {
      try
      {
        Classifier classifier = Classifier.constructClassifier(m_binaryClassifierName);
        if (classifier instanceof OptionHandler)
        {
          vector.addElement(new Option("", "", 0, "\nOptions specific to classifier "
              + m_binaryClassifierName + ":"));
          Enumeration enumeration = ((OptionHandler) classifier).listOptions();
          while (enumeration.hasMoreElements())
            vector.addElement(enumeration.nextElement());
        }
      }
      catch (Exception e)
      {
      }
    }
    return vector.elements();
  }

  /** Reads -E, -D, -A and -W ... -- ...; other options are left alone. */
  public void setOptions(String[] options) throws Exception
  {
    String value = Utils.getOption('E', options);
    m_nmatrixMode = value.length() != 0 ? Integer.parseInt(value) : 0;
    if (m_nmatrixMode != 0 && m_nmatrixMode != 1)
      throw new Exception("-E must be 0 (one-vs-rest) or 1 (all-pairs), not " + m_nmatrixMode);
    value = Utils.getOption('D', options);
    setClassificationMethod(value.length() != 0 ? Integer.parseInt(value) : 1);
    value = Utils.getOption('A', options);
    m_nscoreType = value.length() != 0 ? Integer.parseInt(value) : 1;
    value = Utils.getOption('W', options);
    m_binaryClassifierName = value.length() != 0 ? value : "weka.classifiers.SMO";
    m_binaryClassifierOptions = Utils.partitionOptions(options);
  }

  public String[] getOptions()
  {
    Vector vector = new Vector();
    vector.addElement("-E");
    vector.addElement("" + m_nmatrixMode);
    vector.addElement("-D");
    vector.addElement("" + m_nclassificationMethod);
    vector.addElement("-A");
    vector.addElement("" + m_nscoreType);
    vector.addElement("-W");
    vector.addElement(m_binaryClassifierName);
    vector.addElement("--");
    for (int i = 0; i < m_binaryClassifierOptions.length; i++)
      if (m_binaryClassifierOptions[i].length() != 0)
        vector.addElement(m_binaryClassifierOptions[i]);
    return (String[]) vector.toArray(new String[0]);
  }

  public static void main(String[] argv)
  {
    try
    {
      System.out.println(Evaluation.evaluateModel(new ScoreMultiClassClassifier(), argv));
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }
}
