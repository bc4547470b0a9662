/*
 * Trains a two-stage classifier. The base classifier named by -B is built on all the data. A
 * cross-validation then builds fresh base classifiers on all but one fold and records their
 * outputs for the held-out fold, so the meta classifier named by -M learns from outputs on
 * instances the producing model never saw. Each output vector, followed by the true class, becomes
 * one meta instance under a header with one numeric attribute per output plus a copy of the class
 * attribute. At prediction time the fully trained base classifier produces the outputs and the
 * meta classifier turns them into a distribution, so buildClassifier must run first with meta
 * training enabled.
 */
package weka.classifiers;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Stacking in two stages: the outputs of a base multi-class classifier (the scores of the binary
 * classifiers of a ScoreMultiClassClassifier, else its class distribution) are the attributes of
 * a meta classifier, trained on the outputs for held-out folds of a cross-validation.
 * <pre>
 * -B "class and options of the base classifier" (default weka.classifiers.ScoreMultiClassClassifier)
 * -X folds of the cross-validation (default 10)
 * -S seed of the cross-validation (default 1)
 * -M "class and options of the meta classifier" (default weka.classifiers.SMO)
 * </pre>
 * Other options are ignored.
 */
public class TwoStagesMultiClassClassifier extends DistributionClassifier implements OptionHandler
{
  /**
   * A specification is a class name, optionally followed by one space and that classifier's option
   * string; construct splits it at the first space.
   */
  private String m_baseClassifierString = "weka.classifiers.ScoreMultiClassClassifier";
  private String m_metaClassifierString = "weka.classifiers.SMO";
  /**
   * Folds and seed shape only the cross-validation that produces the meta data, not the final base
   * classifier.
   */
  private int m_nnumberOfFolds = 10;
  private int m_nseed = 1;
  /**
   * When false, buildClassifier leaves the meta classifier null and distributionForInstance
   * throws.
   */
  private boolean m_otrainMetaClassifier = true;

  /**
   * Base classifier trained on all the training data; it supplies the meta attributes at
   * prediction time.
   */
  private Classifier m_baseClassifier;
  private Classifier m_metaClassifier;
  /**
   * Header for meta instances at prediction time, built lazily on the first call and cleared by
   * each buildClassifier.
   */
  private Instances m_metaHeader;

  private static Classifier construct(String classifierString) throws Exception
  {
    String s = classifierString.trim();
    // Everything after the first space is passed on as the option string, e.g.
    // "weka.classifiers.SMO -C 2" gives class weka.classifiers.SMO with options "-C 2".
    int nindex = s.indexOf(' ');
    if (nindex == -1)
      return Classifier.constructClassifier(s);
    return Classifier.constructClassifier(s.substring(0, nindex), s.substring(nindex + 1));
  }

  /** Trains the base classifier on all the data and, if enabled, the meta classifier. */
  public void buildClassifier(Instances data) throws Exception
  {
    m_baseClassifier = construct(m_baseClassifierString);
    m_baseClassifier.buildClassifier(data);
    // Cleared so that a model from an earlier build is not kept when meta training is disabled,
    // and so the header is rebuilt for the new number of outputs.
    m_metaClassifier = null;
    m_metaHeader = null;
    if (m_otrainMetaClassifier)
    {
      // The meta data come from the cross-validation, not from m_baseClassifier, so each meta
      // instance holds outputs of a model that did not train on that instance.
      Instances metaData = convertToMetaDataUsingCrossValidation(data);
      m_metaClassifier = construct(m_metaClassifierString);
      m_metaClassifier.buildClassifier(metaData);
    }
  }

  /** False: buildClassifier trains the base stage only. */
  public void setTrainMetaClassifier(boolean otrainMetaClassifier)
  {
    m_otrainMetaClassifier = otrainMetaClassifier;
  }

  private static double[] getBaseOutputs(Classifier base, Instance instance) throws Exception
  {
    // ScoreMultiClassClassifier is checked first, so its raw scores (one per binary classifier)
    // are used. Other distribution classifiers give one probability per class, and any other
    // classifier gives a single output, the predicted class index.
    if (base instanceof ScoreMultiClassClassifier)
      return ((ScoreMultiClassClassifier) base).getRawScoresFromBinaryClassifiers(instance);
    if (base instanceof DistributionClassifier)
      return ((DistributionClassifier) base).distributionForInstance(instance);
    return new double[] {base.classifyInstance(instance)};
  }

  private Instances getMetaHeader(Instances data, int nnumberOfOutputs)
  {
    // One numeric attribute per base output, named output1, output2 and so on. A nominal class
    // attribute follows with the same values in the same order, so class indices carry over
    // unchanged.
    FastVector attributes = new FastVector(nnumberOfOutputs + 1);
    for (int k = 0; k < nnumberOfOutputs; k++)
      attributes.addElement(new Attribute("output" + (k + 1)));
    FastVector values = new FastVector(data.numClasses());
    for (int c = 0; c < data.numClasses(); c++)
      values.addElement(data.classAttribute().value(c));
    attributes.addElement(new Attribute(data.classAttribute().name(), values));
    // The capacity is only a size hint; the class is the last attribute, at position
    // nnumberOfOutputs.
    Instances header = new Instances("meta_" + data.relationName(), attributes, data.numInstances());
    header.setClassIndex(nnumberOfOutputs);
    return header;
  }

  private Instance toMetaInstance(Instance instance, double[] doutputs)
  {
    // Outputs are narrowed to float. The last slot holds the class index, or NaN when the class is
    // missing, and the original weight is kept. The new instance has no dataset until a caller
    // adds it to a header or sets one.
    float[] values = new float[doutputs.length + 1];
    for (int k = 0; k < doutputs.length; k++)
      values[k] = (float) doutputs[k];
    values[doutputs.length] = instance.classIsMissing() ? Float.NaN : (float) instance.classValue();
    return new Instance(instance.weight(), values);
  }

  /**
   * The outputs of base classifiers trained on X - 1 folds for the instances of the held-out
   * fold (data randomized with seed S and stratified), then the class; instances in fold order.
   */
  public Instances convertToMetaDataUsingCrossValidation(Instances data) throws Exception
  {
    // Works on a copy so the caller's data keep their order; randomizing with the seed and then
    // stratifying makes the folds repeatable and keeps class proportions per fold.
    Instances copy = new Instances(data);
    copy.randomize(new Random(m_nseed));
    copy.stratify(m_nnumberOfFolds);
    Instances metaData = null;
    for (int nfold = 0; nfold < m_nnumberOfFolds; nfold++)
    {
      Instances train = copy.trainCV(m_nnumberOfFolds, nfold);
      Instances test = copy.testCV(m_nnumberOfFolds, nfold);
      // A new base classifier for every fold, trained without the held-out instances.
      Classifier base = construct(m_baseClassifierString);
      base.buildClassifier(train);
      for (int i = 0; i < test.numInstances(); i++)
      {
        double[] doutputs = getBaseOutputs(base, test.instance(i));
        // The header is sized from the first output vector produced. If no fold yields a test
        // instance, metaData stays null and null is returned.
        if (metaData == null)
          metaData = getMetaHeader(data, doutputs.length);
        // Instances are appended fold by fold, so the meta data hold every input instance once, in
        // shuffled order.
        metaData.add(toMetaInstance(test.instance(i), doutputs));
      }
    }
    return metaData;
  }

  /** The outputs of the base classifier trained on all the training data, then the class. */
  public Instances convertToMetaDataUsingFinalBaseClassifier(Instances data) throws Exception
  {
    // Needs buildClassifier to have run, because the outputs come from the stored base model.
    if (m_baseClassifier == null)
      throw new Exception("TwoStagesMultiClassClassifier: no base classifier built yet");
    Instances metaData = null;
    // If data is the training set, these outputs come from a model that saw these very instances,
    // unlike the cross-validated ones.
    for (int i = 0; i < data.numInstances(); i++)
    {
      double[] doutputs = getBaseOutputs(m_baseClassifier, data.instance(i));
      if (metaData == null)
        metaData = getMetaHeader(data, doutputs.length);
      metaData.add(toMetaInstance(data.instance(i), doutputs));
    }
    // With no instances, a header holding only the class attribute is returned instead of null.
    if (metaData == null)
      metaData = getMetaHeader(data, 0);
    return metaData;
  }

  public double[] distributionForInstance(Instance instance) throws Exception
  {
    if (m_metaClassifier == null)
      throw new Exception("TwoStagesMultiClassClassifier: no meta classifier built");
    double[] doutputs = getBaseOutputs(m_baseClassifier, instance);
    // Built once from the first instance's dataset; later calls reuse it as it stands.
    if (m_metaHeader == null)
      m_metaHeader = getMetaHeader(instance.dataset(), doutputs.length);
    Instance metaInstance = toMetaInstance(instance, doutputs);
    // The meta classifier reads attribute types and the class index from this dataset.
    metaInstance.setDataset(m_metaHeader);
    if (m_metaClassifier instanceof DistributionClassifier)
      return ((DistributionClassifier) m_metaClassifier).distributionForInstance(metaInstance);
    // A meta classifier without a distribution gets a one-hot vector, e.g. predicted class 2 of 4
    // gives {0, 0, 1, 0}.
    double[] ddistribution = new double[instance.numClasses()];
    ddistribution[(int) m_metaClassifier.classifyInstance(metaInstance)] = 1.0;
    return ddistribution;
  }

  public String toString()
  {
    if (m_baseClassifier == null)
      return "TwoStagesMultiClassClassifier: No model built yet.";
    return "TwoStagesMultiClassClassifier\n\nBase classifier: " + m_baseClassifierString + "\n"
        + m_baseClassifier.toString() + "\nMeta classifier: " + m_metaClassifierString + "\n"
        + (m_metaClassifier == null ? "not trained" : m_metaClassifier.toString()) + "\n";
  }

  public Enumeration listOptions()
  {
    Vector vector = new Vector(4);
    vector.addElement(new Option("\tBase classifier and its options, in quotes.", "B", 1, "-B \"<class> [options]\""));
    vector.addElement(new Option("\tFolds for the meta data (default 10).", "X", 1, "-X <int>"));
    vector.addElement(new Option("\tSeed for the folds (default 1).", "S", 1, "-S <int>"));
    vector.addElement(new Option("\tMeta classifier and its options, in quotes.", "M", 1, "-M \"<class> [options]\""));
    return vector.elements();
  }

  public void setOptions(String[] options) throws Exception
  {
    String value = Utils.getOption('B', options);
    // Each absent option falls back to its default, so setOptions also undoes values set by an
    // earlier call.
    m_baseClassifierString = value.length() != 0 ? value : "weka.classifiers.ScoreMultiClassClassifier";
    value = Utils.getOption('X', options);
    m_nnumberOfFolds = value.length() != 0 ? Integer.parseInt(value) : 10;
    value = Utils.getOption('S', options);
    m_nseed = value.length() != 0 ? Integer.parseInt(value) : 1;
    value = Utils.getOption('M', options);
    m_metaClassifierString = value.length() != 0 ? value : "weka.classifiers.SMO";
  }

  public String[] getOptions()
  {
    // Specifications are returned whole, so they round-trip through setOptions.
    return new String[] {"-B", m_baseClassifierString, "-X", "" + m_nnumberOfFolds,
        "-S", "" + m_nseed, "-M", m_metaClassifierString};
  }

  public static void main(String[] argv)
  {
    try
    {
      // evaluateModel parses the standard evaluation options and passes the rest to setOptions.
      System.out.println(Evaluation.evaluateModel(new TwoStagesMultiClassClassifier(), argv));
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }
}
