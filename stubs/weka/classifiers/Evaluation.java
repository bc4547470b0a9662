/*
 * Replacement of weka.classifiers.Evaluation (Weka 3.2-era, as extended by the author), written
 * from its callers: the statistics of a classifier on some data, the command-line evaluation of
 * Weka classifiers (-t -T -c -x -s -o -v -i -d -l -p), the author's evaluation of an already built
 * classifier on given data, and N-best error rates.
 */
package weka.classifiers;

import java.util.Random;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

public class Evaluation {

  private final int m_NumClasses;
  private final boolean m_ClassIsNominal;
  private final String[] m_ClassNames;
  private final double[][] m_ConfusionMatrix;
  private double m_WithClass;
  private double m_Unclassified;
  private double m_Correct;
  private double m_Incorrect;
  private double m_SumErr;
  private double m_SumAbsErr;
  private double m_SumSqrErr;
  private double m_SumClass;
  private double m_SumSqrClass;
  private double m_SumPredicted;
  private double m_SumSqrPredicted;
  private double m_SumClassPredicted;

  public Evaluation(Instances data) throws Exception {
    if (data.classIndex() < 0) {
      throw new Exception("Class index is not set");
    }
    m_ClassIsNominal = data.classAttribute().isNominal();
    m_NumClasses = data.numClasses();
    m_ClassNames = new String[m_NumClasses];
    for (int i = 0; m_ClassIsNominal && i < m_NumClasses; i++) {
      m_ClassNames[i] = data.classAttribute().value(i);
    }
    m_ConfusionMatrix = new double[m_NumClasses][m_NumClasses];
  }

  /** Evaluates a built classifier on every instance of the data. */
  public void evaluateModel(Classifier classifier, Instances data) throws Exception {
    for (int i = 0; i < data.numInstances(); i++) {
      evaluateModelOnce(classifier, data.instance(i));
    }
  }

  /** Evaluates a built classifier on one instance; returns the prediction. */
  public double evaluateModelOnce(Classifier classifier, Instance instance) throws Exception {
    double[] dist = null;
    double prediction;
    if (classifier instanceof DistributionClassifier && m_ClassIsNominal) {
      dist = ((DistributionClassifier) classifier).distributionForInstance(instance);
      prediction = Utils.maxIndex(dist);
      if (!(dist[(int) prediction] > 0)) {
        prediction = Double.NaN;
      }
    } else {
      prediction = classifier.classifyInstance(instance);
    }
    if (instance.classIsMissing()) {
      return prediction;
    }
    double weight = instance.weight();
    double actual = instance.classValue();
    m_WithClass += weight;
    if (m_ClassIsNominal) {
      if (Double.isNaN(prediction)) {
        m_Unclassified += weight;
        return prediction;
      }
      int predicted = (int) prediction;
      m_ConfusionMatrix[(int) actual][predicted] += weight;
      if (predicted == (int) actual) {
        m_Correct += weight;
      } else {
        m_Incorrect += weight;
      }
      // probability errors: against the distribution, or a 0/1 one for other classifiers
      double absErr = 0;
      double sqrErr = 0;
      for (int k = 0; k < m_NumClasses; k++) {
        double p = dist != null ? dist[k] : (k == predicted ? 1 : 0);
        double e = p - (k == (int) actual ? 1 : 0);
        absErr += Math.abs(e);
        sqrErr += e * e;
      }
      m_SumAbsErr += weight * absErr / m_NumClasses;
      m_SumSqrErr += weight * sqrErr / m_NumClasses;
    } else {
      if (Double.isNaN(prediction)) {
        m_Unclassified += weight;
        return prediction;
      }
      double err = prediction - actual;
      m_SumErr += weight * err;
      m_SumAbsErr += weight * Math.abs(err);
      m_SumSqrErr += weight * err * err;
      m_SumClass += weight * actual;
      m_SumSqrClass += weight * actual * actual;
      m_SumPredicted += weight * prediction;
      m_SumSqrPredicted += weight * prediction * prediction;
      m_SumClassPredicted += weight * actual * prediction;
    }
    return prediction;
  }

  /**
   * Stratified cross-validation (the data's order is kept: randomize before if wanted): each
   * fold gets a new classifier of the named class with a copy of the options.
   */
  public void crossValidateModel(String classifierString, Instances data, int numFolds, String[] options)
      throws Exception {
    data = new Instances(data);
    if (m_ClassIsNominal) {
      data.stratify(numFolds);
    }
    for (int i = 0; i < numFolds; i++) {
      Classifier classifier = Classifier.forName(classifierString, options == null ? null : options.clone());
      classifier.buildClassifier(data.trainCV(numFolds, i));
      evaluateModel(classifier, data.testCV(numFolds, i));
    }
  }

  /** Stratified cross-validation with copies of the given (configured) classifier. */
  public void crossValidateModel(Classifier classifier, Instances data, int numFolds) throws Exception {
    data = new Instances(data);
    if (m_ClassIsNominal) {
      data.stratify(numFolds);
    }
    for (int i = 0; i < numFolds; i++) {
      Classifier copy = Classifier.makeCopies(classifier, 1)[0];
      copy.buildClassifier(data.trainCV(numFolds, i));
      evaluateModel(copy, data.testCV(numFolds, i));
    }
  }

  public double numInstances() {
    return m_WithClass;
  }

  public double correct() {
    return m_Correct;
  }

  public double incorrect() {
    return m_Incorrect;
  }

  public double unclassified() {
    return m_Unclassified;
  }

  public double pctCorrect() {
    return m_WithClass > 0 ? 100 * m_Correct / m_WithClass : 0;
  }

  public double pctIncorrect() {
    return m_WithClass > 0 ? 100 * m_Incorrect / m_WithClass : 0;
  }

  /** The share of misclassified instances (root mean squared error for a numeric class). */
  public double errorRate() {
    if (!m_ClassIsNominal) {
      return rootMeanSquaredError();
    }
    return m_WithClass > 0 ? m_Incorrect / m_WithClass : 0;
  }

  private double classified() {
    return m_WithClass - m_Unclassified;
  }

  public double meanAbsoluteError() {
    return classified() > 0 ? m_SumAbsErr / classified() : 0;
  }

  public double rootMeanSquaredError() {
    return classified() > 0 ? Math.sqrt(m_SumSqrErr / classified()) : 0;
  }

  public String toSummaryString() {
    return toSummaryString("", false);
  }

  /**
   * The title and the printComplexityStatistics argument are used differently from Weka's
   * Evaluation: this stub ignores the flag and writes no relative absolute error or root relative
   * squared error lines. Weka's Evaluation includes those two error lines and, when the flag is
   * set, adds the complexity statistics as well.
   */
  public String toSummaryString(String title, boolean printComplexityStatistics) {
    StringBuffer text = new StringBuffer(title).append('\n');
    if (m_WithClass > 0) {
      if (m_ClassIsNominal) {
        text.append("Correctly Classified Instances     ").append(Utils.doubleToString(correct(), 12, 4))
            .append("     ").append(Utils.doubleToString(pctCorrect(), 12, 4)).append(" %\n");
        text.append("Incorrectly Classified Instances   ").append(Utils.doubleToString(incorrect(), 12, 4))
            .append("     ").append(Utils.doubleToString(pctIncorrect(), 12, 4)).append(" %\n");
      } else {
        text.append("Correlation coefficient            ").append(Utils.doubleToString(correlation(), 12, 4))
            .append('\n');
      }
      text.append("Mean absolute error                ").append(Utils.doubleToString(meanAbsoluteError(), 12, 4))
          .append('\n');
      text.append("Root mean squared error            ").append(Utils.doubleToString(rootMeanSquaredError(), 12, 4))
          .append('\n');
      if (m_Unclassified > 0) {
        text.append("UnClassified Instances             ").append(Utils.doubleToString(m_Unclassified, 12, 4))
            .append("     ").append(Utils.doubleToString(100 * m_Unclassified / m_WithClass, 12, 4)).append(" %\n");
      }
    }
    text.append("Total Number of Instances          ").append(Utils.doubleToString(m_WithClass, 12, 4))
        .append('\n');
    return text.toString();
  }

  private double correlation() {
    double n = classified();
    double varActual = m_SumSqrClass - m_SumClass * m_SumClass / n;
    double varPredicted = m_SumSqrPredicted - m_SumPredicted * m_SumPredicted / n;
    double covariance = m_SumClassPredicted - m_SumClass * m_SumPredicted / n;
    return varActual > 0 && varPredicted > 0 ? covariance / Math.sqrt(varActual * varPredicted) : 0;
  }

  /** True-positive rate, false-positive rate, precision, recall and F-measure per class. */
  public String toClassDetailsString() {
    if (!m_ClassIsNominal) {
      return "";
    }
    StringBuffer text = new StringBuffer("=== Detailed Accuracy By Class ===\n\n");
    text.append("TP Rate   FP Rate   Precision   Recall  F-Measure   Class\n");
    double total = 0;
    for (int i = 0; i < m_NumClasses; i++) {
      for (int j = 0; j < m_NumClasses; j++) {
        total += m_ConfusionMatrix[i][j];
      }
    }
    for (int c = 0; c < m_NumClasses; c++) {
      double tp = m_ConfusionMatrix[c][c];
      double actual = 0;
      double predicted = 0;
      for (int j = 0; j < m_NumClasses; j++) {
        actual += m_ConfusionMatrix[c][j];
        predicted += m_ConfusionMatrix[j][c];
      }
      double fp = predicted - tp;
      double tpRate = actual > 0 ? tp / actual : 0;
      double fpRate = total - actual > 0 ? fp / (total - actual) : 0;
      double precision = predicted > 0 ? tp / predicted : 0;
      double f = precision + tpRate > 0 ? 2 * precision * tpRate / (precision + tpRate) : 0;
      text.append(Utils.doubleToString(tpRate, 7, 3)).append("   ").append(Utils.doubleToString(fpRate, 7, 3))
          .append("    ").append(Utils.doubleToString(precision, 7, 3)).append("   ")
          .append(Utils.doubleToString(tpRate, 7, 3)).append("    ").append(Utils.doubleToString(f, 7, 3))
          .append("    ").append(m_ClassNames[c]).append('\n');
    }
    return text.toString();
  }

  public String toMatrixString() {
    return toMatrixString("=== Confusion Matrix ===\n");
  }

  /** The confusion matrix: rows are actual classes, columns predictions. */
  public String toMatrixString(String title) {
    if (!m_ClassIsNominal) {
      return "";
    }
    double maxval = 0;
    boolean fractional = false;
    for (int i = 0; i < m_NumClasses; i++) {
      for (int j = 0; j < m_NumClasses; j++) {
        maxval = Math.max(maxval, m_ConfusionMatrix[i][j]);
        fractional |= m_ConfusionMatrix[i][j] != Math.rint(m_ConfusionMatrix[i][j]);
      }
    }
    int idWidth = 1 + Math.max((int) (Math.log(Math.max(maxval, 1)) / Math.log(10) + (fractional ? 3 : 0)),
        (int) (Math.log(m_NumClasses) / Math.log(26)));
    StringBuffer text = new StringBuffer(title).append('\n');
    for (int i = 0; i < m_NumClasses; i++) {
      text.append(' ').append(Utils.padLeft(shortID(i), idWidth));
    }
    text.append("   <-- classified as\n");
    for (int i = 0; i < m_NumClasses; i++) {
      for (int j = 0; j < m_NumClasses; j++) {
        text.append(' ').append(Utils.doubleToString(m_ConfusionMatrix[i][j], idWidth, fractional ? 2 : 0));
      }
      text.append(" | ").append(Utils.padLeft(shortID(i), idWidth)).append(" = ").append(m_ClassNames[i])
          .append('\n');
    }
    return text.toString();
  }

  /** a, b, ..., z, ba, bb, ... */
  private static String shortID(int num) {
    StringBuffer id = new StringBuffer();
    do {
      id.insert(0, (char) ('a' + num % 26));
      num /= 26;
    } while (num > 0);
    return id.toString();
  }

  /**
   * Entry n-1 is the share of instances whose class is not among the n most probable classes
   * of the classifier (ties go to the lower class index).
   */
  public static double[] evaluateNBestList(DistributionClassifier classifier, Instances data) throws Exception {
    int numClasses = data.numClasses();
    double[] errors = new double[numClasses];
    int count = 0;
    for (int i = 0; i < data.numInstances(); i++) {
      Instance instance = data.instance(i);
      if (instance.classIsMissing()) {
        continue;
      }
      double[] dist = classifier.distributionForInstance(instance);
      int actual = (int) instance.classValue();
      int rank = 0;
      for (int k = 0; k < numClasses; k++) {
        if (dist[k] > dist[actual] || (dist[k] == dist[actual] && k < actual)) {
          rank++;
        }
      }
      for (int n = 0; n < rank; n++) {
        errors[n]++;
      }
      count++;
    }
    for (int n = 0; n < numClasses && count > 0; n++) {
      errors[n] /= count;
    }
    return errors;
  }

  /**
   * Evaluates an already built classifier on the given data and returns the text: the model
   * (unless -o is among the options), the statistics and the confusion matrix. Other options
   * are ignored. Data without a class index get the last attribute as class.
   */
  public static String evaluateModel(Classifier classifier, String[] options, Instances data) throws Exception {
    if (data.classIndex() < 0) {
      data.setClassIndex(data.numAttributes() - 1);
    }
    boolean noOutput = false;
    for (int i = 0; options != null && i < options.length; i++) {
      noOutput |= options[i].equals("-o");
    }
    StringBuffer text = new StringBuffer();
    if (!noOutput) {
      text.append("\n=== Classifier model ===\n\n").append(classifier.toString()).append('\n');
    }
    Evaluation evaluation = new Evaluation(data);
    evaluation.evaluateModel(classifier, data);
    text.append('\n').append(evaluation.toSummaryString("=== Error on given data ===\n", false));
    if (data.classAttribute().isNominal()) {
      text.append('\n').append(evaluation.toMatrixString());
    }
    return text.toString();
  }

  private static String makeOptionString(Classifier classifier) {
    StringBuffer text = new StringBuffer("\n\nGeneral options:\n\n");
    text.append("-t <name of training file>\n\tSets training file.\n");
    text.append("-T <name of test file>\n\tSets test file. If missing, a cross-validation"
        + " will be performed on the training data.\n");
    text.append("-c <class index>\n\tSets index of class attribute (default: last).\n");
    text.append("-x <number of folds>\n\tSets number of folds for cross-validation (default: 10).\n");
    text.append("-s <random number seed>\n\tSets random number seed for cross-validation (default: 1).\n");
    text.append("-l <name of input file>\n\tSets model input file.\n");
    text.append("-d <name of output file>\n\tSets model output file.\n");
    text.append("-v\n\tOutputs no statistics for training data.\n");
    text.append("-o\n\tOutputs statistics only, not the classifier.\n");
    text.append("-i\n\tOutputs detailed information-retrieval statistics for each class.\n");
    text.append("-p <attribute range>\n\tOnly outputs predictions for test instances"
        + " (index, predicted class, [probability,] actual class).\n");
    if (classifier instanceof OptionHandler) {
      text.append("\nOptions specific to ").append(classifier.getClass().getName()).append(":\n\n");
      java.util.Enumeration e = ((OptionHandler) classifier).listOptions();
      while (e.hasMoreElements()) {
        Option option = (Option) e.nextElement();
        text.append(option.synopsis()).append('\n').append(option.description()).append('\n');
      }
    }
    return text.toString();
  }

  private static void setClassIndex(String classIndex, Instances data) {
    if (classIndex.length() != 0) {
      data.setClassIndex(classIndex.equals("last") ? data.numAttributes() - 1
          : classIndex.equals("first") ? 0 : Integer.parseInt(classIndex) - 1);
    } else {
      data.setClassIndex(data.numAttributes() - 1);
    }
  }

  /**
   * Evaluates a classifier from the command line (see makeOptionString). The options left over
   * go to the classifier. With -l the classifier given is replaced by the loaded one.
   */
  public static String evaluateModel(Classifier classifier, String[] options) throws Exception {
    Instances train = null;
    Instances test = null;
    String trainFileName;
    String testFileName;
    String objectInputFileName;
    String objectOutputFileName;
    int folds = 10;
    int seed = 1;
    boolean noOutput;
    boolean trainStatistics;
    boolean printClassDetails;
    boolean printPredictions;
    try {
      trainFileName = Utils.getOption('t', options);
      objectInputFileName = Utils.getOption('l', options);
      objectOutputFileName = Utils.getOption('d', options);
      testFileName = Utils.getOption('T', options);
      if (trainFileName.length() == 0) {
        if (objectInputFileName.length() == 0) {
          throw new Exception("No training file and no object input file given.");
        }
        if (testFileName.length() == 0) {
          throw new Exception("No training file and no test file given.");
        }
      } else if (objectInputFileName.length() != 0) {
        throw new Exception("Can't use both train and model file.");
      }
      String classIndex = Utils.getOption('c', options);
      String foldsString = Utils.getOption('x', options);
      if (foldsString.length() != 0) {
        folds = Integer.parseInt(foldsString);
      }
      String seedString = Utils.getOption('s', options);
      if (seedString.length() != 0) {
        seed = Integer.parseInt(seedString);
      }
      noOutput = Utils.getFlag('o', options);
      trainStatistics = !Utils.getFlag('v', options);
      printClassDetails = Utils.getFlag('i', options);
      // Only whether -p has a value matters here, and the attribute range given with it is
      // ignored. Weka's Evaluation prints the values of the attributes in that range beside each
      // prediction.
      printPredictions = Utils.getOption('p', options).length() != 0;
      if (objectInputFileName.length() != 0) {
        classifier = Classifier.readClassifier(objectInputFileName);
      } else if (classifier instanceof OptionHandler) {
        ((OptionHandler) classifier).setOptions(options);
      }
      Utils.checkForRemainingOptions(options);
      if (trainFileName.length() != 0) {
        train = new Instances(trainFileName);
        setClassIndex(classIndex, train);
      }
      if (testFileName.length() != 0) {
        test = new Instances(testFileName);
        setClassIndex(classIndex, test);
        if (train != null && train.numAttributes() != test.numAttributes()) {
          throw new Exception("Train and test files not compatible!");
        }
      }
    } catch (Exception e) {
      throw new Exception("\nWeka exception: " + e.getMessage() + makeOptionString(classifier));
    }

    StringBuffer text = new StringBuffer();
    Classifier template = null;
    if (train != null) {
      if (test == null && !printPredictions) {
        template = Classifier.makeCopies(classifier, 1)[0];
      }
      long start = System.currentTimeMillis();
      classifier.buildClassifier(train);
      long elapsed = System.currentTimeMillis() - start;
      if (objectOutputFileName.length() != 0) {
        Classifier.saveClassifier(objectOutputFileName, classifier);
      }
      if (printPredictions) {
        return predictionsText(classifier, test != null ? test : train);
      }
      if (!noOutput) {
        text.append("\n=== Classifier model ===\n\n").append(classifier.toString()).append('\n');
      }
      text.append("\nTime taken to build model: ").append(Utils.doubleToString(elapsed / 1000.0, 2))
          .append(" seconds\n");
      if (trainStatistics) {
        Evaluation evaluation = new Evaluation(train);
        evaluation.evaluateModel(classifier, train);
        text.append(evaluation.block("=== Error on training data ===\n", printClassDetails));
      }
    } else {
      if (objectOutputFileName.length() != 0) {
        Classifier.saveClassifier(objectOutputFileName, classifier);
      }
      if (printPredictions) {
        return predictionsText(classifier, test);
      }
      if (!noOutput) {
        text.append("\n=== Classifier model ===\n\n").append(classifier.toString()).append('\n');
      }
    }
    if (test != null) {
      Evaluation evaluation = new Evaluation(test);
      evaluation.evaluateModel(classifier, test);
      text.append(evaluation.block("=== Error on test data ===\n", printClassDetails));
    } else if (template != null) {
      Instances data = new Instances(train);
      data.randomize(new Random(seed));
      Evaluation evaluation = new Evaluation(data);
      evaluation.crossValidateModel(template, data, folds);
      text.append(evaluation.block("=== Stratified cross-validation ===\n", printClassDetails));
    }
    return text.toString();
  }

  private String block(String title, boolean printClassDetails) {
    StringBuffer text = new StringBuffer("\n").append(toSummaryString(title, false));
    if (printClassDetails && m_ClassIsNominal) {
      text.append('\n').append(toClassDetailsString());
    }
    if (m_ClassIsNominal) {
      text.append('\n').append(toMatrixString());
    }
    return text.toString();
  }

  /** One line per instance: index, predicted class, [probability of it,] actual class. */
  private static String predictionsText(Classifier classifier, Instances data) throws Exception {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < data.numInstances(); i++) {
      Instance instance = data.instance(i);
      double[] dist = null;
      double predicted;
      if (classifier instanceof DistributionClassifier && data.classAttribute().isNominal()) {
        dist = ((DistributionClassifier) classifier).distributionForInstance(instance);
        predicted = dist[Utils.maxIndex(dist)] > 0 ? Utils.maxIndex(dist) : Double.NaN;
      } else {
        predicted = classifier.classifyInstance(instance);
      }
      text.append(i).append(' ');
      if (Double.isNaN(predicted)) {
        text.append('?');
      } else if (data.classAttribute().isNominal()) {
        text.append(data.classAttribute().value((int) predicted));
        if (dist != null) {
          text.append(' ').append(Utils.doubleToString(dist[(int) predicted], 4));
        }
      } else {
        text.append(Utils.doubleToString(predicted, 6));
      }
      text.append(' ');
      if (instance.classIsMissing()) {
        text.append('?');
      } else if (data.classAttribute().isNominal()) {
        text.append(data.classAttribute().value((int) instance.classValue()));
      } else {
        text.append(Utils.doubleToString(instance.classValue(), 6));
      }
      text.append('\n');
    }
    return text.toString();
  }
}
