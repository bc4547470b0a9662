package various;

import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.WekaInterfacer;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SVM;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Classifiers to model speakers as opposed to a complementary entire
 * speech population (UBM). We assume input vectors of fixed-dimension (MFCC for example)
 * parameterizing a speech frame. 
 *
 *
 */

public class CreateSpeakerClassifier {

/** Training data. */
protected static Instances m_trainingInstances;

/** Data used to select a model. */
protected static Instances m_modelSelectionInstances;

/** If true, trained model is evaluated on the model selection data. */
protected static boolean m_otestEnabled;

/** Number of feature vectors allocated for training step, or -1, if all vectors
 *  available on input file are used. */
protected static int m_nnumberOfFramesForTrain;

/** Number of feature vectors allocated for validation or model selection step, or -1, per the same logic above. */
protected static int m_nnumberOfFramesForValidation;


/* ---- Initialize ---- */
static {
  m_otestEnabled = false;
}


/**
 * Main program.
 * @param args   command-line inputs.
 * @throws Exception
 */
public static void main(String[] args) throws Exception  {
  /* ---- Parse command line ---- */
  parseCommandLine(args);

  // This must follow parseCommandLine. That call fills the static training and model selection
  // data. Weka's Utils.getOption also blanks each option it reads, so the classifier only sees
  // options not consumed there.
  trainClassifier(args);
}



/* ======= Examples of command line arguments ==============

 -C 2.0 -V 3 -E 2 -D -t devel-a.htk -T mixsp1_134s N devel-b.htk -N mixsp1_134s -d myclassifier1.htk -W weka.classifiers.SVM -Z true -a -1 -b -1 -o true

 -C 1.0 -G 1.0 -k 0 -t devel-a.htk -T mixsp1_134s -W weka.classifiers.SVM -Z true -a 500 -b 200 -o false

 -C 1.0 -L 0.0010 -k 1 -t devel-a.htk -T mixsp1_134s -W weka.classifiers.SVM -Z true -a 100 -b 8 -o false

 =======================================================  */

/**
 * Returns a speaker-dependent Weka instance for a TWO-CLASS classifier.
 * @param  speakerFile    name of input HTK speaker file.
 * @param  ubmFile        name of input HTK universal background mode (UBM) file.
 * @return                instance.
 */
public static Instances getWekaInstance(String speakerFile, String ubmFile) {
  // Index 0 labels speaker frames and index 1 labels UBM frames, following the order of allLabels.
  String[] allLabels = {"speaker", "ubm"};
  Pattern pattern = HTKInterfacer.getPatternFromFile(speakerFile);
  Instances instances = WekaInterfacer.getInstances(allLabels, pattern, 0);
  pattern = HTKInterfacer.getPatternFromFile(ubmFile);
  WekaInterfacer.addInstances(allLabels, pattern, 1, instances);
  return instances;
}


/**
 * Returns a speaker-dependent Weka instance for a TWO-CLASS classifier, and such
 * that only part of the original (HTK) files are used.
 *
 * @param    speakerFile  name of input HTK speaker file.
 * @param    ubmFile      name of input HTK universal background mode (UBM) file.
 * @param    nnumberOfFrames number of feature vectors used from each file.
 * @param    ouseLastFrames  if true, the last <em>nnumberOfFrames</em> vectors are used,
 *                        otherwise the first ones.
 * @return   instance.
 * @throws   Exception if an input file has fewer than <em>nnumberOfFrames</em> vectors.
 */
public static Instances getWekaInstanceUsingPartOfFiles(String speakerFile, String ubmFile, int nnumberOfFrames,
  boolean ouseLastFrames) throws Exception {
  String[] allLabels = {"speaker", "ubm"};

  Pattern pattern = HTKInterfacer.getPatternFromFile(speakerFile);
  if (pattern.getNumOfFrames() < nnumberOfFrames)
    throw new Exception(new StringBuffer(speakerFile).append(" has ").append(pattern.getNumOfFrames())
    .append(", less than ").append(nnumberOfFrames).append(" frames!").toString());

   // Training takes the first frames and validation the last frames of the same file. A file
   // shorter than train+validation therefore makes the two blocks overlap, and this only warns.
   // With 600 frames, -a 500 and -b 200, frames 400 to 499 fall in both.
   if (pattern.getNumOfFrames() < m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation)
    System.err.println(new StringBuffer("TOO SHORT: ").append(speakerFile).append(" has ")
    .append(pattern.getNumOfFrames()).append(" frames while valid+train = ")
    .append(m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation).toString());

   if (ouseLastFrames) {
    System.out.println(new StringBuffer("Using ").append(nnumberOfFrames).append(" last frames ")
       .append("to compose validation data").toString());
   } else {
     System.out.println(new StringBuffer("Using ").append(nnumberOfFrames).append(" first frames ")
       .append("to compose training data").toString());
   }

  System.out.println(new StringBuffer("Speaker file ").append(speakerFile).append(" has ")
    .append(pattern.getNumOfFrames()).append(" frames.").toString());

  // For 1000 frames and nnumberOfFrames 200, the last block spans frames 800 to 999 and the first
  // block 0 to 199.
  if (ouseLastFrames)
    pattern = pattern.getPartOfPattern(pattern.getNumOfFrames() - nnumberOfFrames,
      pattern.getNumOfFrames() - 1);
  else
    pattern = pattern.getPartOfPattern(0, nnumberOfFrames - 1);
  Instances instances = WekaInterfacer.getInstances(allLabels, pattern, 0);

  /* ---- Add UBM data ---- */
  pattern = HTKInterfacer.getPatternFromFile(ubmFile);

  System.out.println(new StringBuffer("UBM file ").append(ubmFile).append(" has ")
    .append(pattern.getNumOfFrames()).append(" frames.").toString());


  // The UBM file follows the same length rule as the speaker file, so both classes get equally
  // many frames.
  if (pattern.getNumOfFrames() < nnumberOfFrames)
    throw new Exception(new StringBuffer(ubmFile).append(" has ").append(pattern.getNumOfFrames())
    .append(", less than ").append(nnumberOfFrames).append(" frames!").toString());

  if (pattern.getNumOfFrames() < m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation)
   System.err.println(new StringBuffer("UBM TOO SHORT: ").append(ubmFile).append(" has ")
    .append(pattern.getNumOfFrames()).append(" frames while valid+train = ")
    .append(m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation).toString());

  if (ouseLastFrames)
    pattern = pattern.getPartOfPattern(pattern.getNumOfFrames() - nnumberOfFrames, pattern.getNumOfFrames() - 1);
  else
    pattern = pattern.getPartOfPattern(0, nnumberOfFrames - 1);

  WekaInterfacer.addInstances(allLabels, pattern, 1, instances);

  return instances;
}


/* =========================================================
               PRIVATE
   ========================================================= */

/**
 * Trains a classifier given its parameters, which are specified through
 * the command-line, and if option 'Z' is true, tests the generated model on the
 * model selection data. Errors are printed and rethrown.
 *
 * @param args   command-line parameters.
 */
private static void trainClassifier(String[] args) throws Exception {
  try {
    boolean oprintOnlyStatistics = Utils.getOption('o', args).equals("true");
    String  saveClassifer = Utils.getOption('d', args);
    String  classifierString = Utils.getOption('W', args);
    // joinOptions passes every option still left in args. The classifier therefore receives only
    // its own options, such as -C or -G, once -Z, -a, -b, -t, -T, -n, -N, -o, -d and -W have been
    // consumed.
    Classifier scheme = Classifier.constructClassifier(classifierString, Utils.joinOptions(args));

    // Instance 400 is printed only when there are at least 401 training instances.
    if (m_trainingInstances.numInstances() > 400)
      System.out.println(new StringBuffer("HERE2 ").append(m_trainingInstances.instance(400).toString()).toString());
    System.out.println(new StringBuffer("HERE ").append(m_trainingInstances.toSummaryString()).toString());
    // ---- Train model ----
    long t1 = System.currentTimeMillis();
    scheme.buildClassifier(m_trainingInstances);
    long t2 = System.currentTimeMillis();
    // Converts milliseconds to seconds with two decimals, so 2345 ms prints as 2.35.
    System.out.println(new StringBuffer("Time taken to train model: ")
      .append(Utils.doubleToString((t2 - t1) / 1000.0, 2)).append(" seconds").toString());

    /* ---- Print statistics only? ---- */
    if (!oprintOnlyStatistics) {
       System.out.println(scheme.toString());
    }

    // An empty -d value means no classifier file is written.
    if (!saveClassifer.equals(""))
      Classifier.saveClassifier(saveClassifer, scheme);

    if (m_otestEnabled) {

      /* Header of the model selection data, with no instances. */
       Instances header = new Instances(m_modelSelectionInstances, 0, 0);
       // Create evaluation object from the model selection header
       Evaluation evaluation = new Evaluation(header);
       t1 = System.currentTimeMillis();
       // Evaluate on the model selection data
       evaluation.evaluateModel(scheme, m_modelSelectionInstances);
       t2 = System.currentTimeMillis();
       System.out. println(new StringBuffer("Time taken to test model on validation data: ")
         .append(Utils.doubleToString((t2 - t1) / 1000.0, 2)).append(" seconds").toString());
       System.out. println(new StringBuffer(String.valueOf(IO.m_NEW_LINE)).append("Results:").toString());
       System.out. println(evaluation.toClassDetailsString());
       System.out. println(evaluation.toMatrixString());
       System.out. println(evaluation.toSummaryString());
    }

    // setting to null, in order to be released from memory.
    // Assuming there's no other reference to it!
    m_trainingInstances = null;
    // Support vector counts are printed only for an SVM with debug enabled.
    if (!(scheme instanceof SVM))
      return;
    SVM svm = (SVM) scheme;
    if (svm.getDebug()) {
      System.out.println(
      new StringBuffer("Number of support vectors per binary classifier: ").
          append(svm.numberOfSupportVectorsToString()).toString());
      System.out.println(
      new StringBuffer("Number of distinct support vectors: ").
          append(svm.getNumberOfDistinctSupportVectors()).toString());
    }
  } catch (Exception e) {
    System.err.println(e.getMessage());
    e.printStackTrace();
    throw e;
  }
}


/**
 * Parses the command line and reads the training and model selection data.
 *
 * @param args     command-line parameters.
 * @throws         Exception if a required option is missing or the data cannot be read.
 */
protected static void parseCommandLine(String[] args) throws Exception {
  /* ---- (a) Check if -Z option is properly defined ---- */
  String test = Utils.getOption('Z', args).trim();
  if (test.equals("")) {
    System.out.println("This class requires the option -Z true or -Z false, where true presents the test error for the training sequence.");
    System.exit(1);  
  }
  // Any value other than "true", including "false", leaves testing off.
  if (test.equals("true"))
    m_otestEnabled = true;

  /* ---- (a) Check if -a option is properly defined ---- */
  test = Utils.getOption('a', args).trim();
  if (test.equals("")) {
    System.out.println("This class requires the option -a <# frames train>");
    System.exit(1);
  }
  // -1 means all frames of the file. Any other value must be a number, or parseInt throws.
  m_nnumberOfFramesForTrain = Integer.parseInt(test);

  /* ---- (b) Check if -b option is properly defined ---- */
  test = Utils.getOption('b', args).trim();
  if (test.equals("")) {
    System.out.println("This class requires the option -b <# frames validation>");
    System.exit(1);
  }
  m_nnumberOfFramesForValidation = Integer.parseInt(test);

    /* ---- (a) Check if is a training set ---- */

  String speakerFile = Utils.getOption('t',args);
  String ubmFile = Utils.getOption('T',args);
  if (speakerFile.equals(""))
    throw new Exception("Option 't' is required!");
  if (ubmFile.equals(""))
    throw new Exception("Option 'T' is required!");

  // With -1 both files are used whole. Otherwise the first m_nnumberOfFramesForTrain frames of
  // each file are used.
  if (m_nnumberOfFramesForTrain == -1)
    m_trainingInstances = getWekaInstance(speakerFile, ubmFile);
  else {
    boolean ouseLastFrames = false;
    m_trainingInstances = getWekaInstanceUsingPartOfFiles(speakerFile, ubmFile, m_nnumberOfFramesForTrain,
      ouseLastFrames);
  }

  m_trainingInstances.setLastAttributeAsClass();

  /* ---- (b) Check if is a validation set ---- */
   if (m_nnumberOfFramesForValidation == -1) {
    String modelSelectionSpeakerFile = Utils.getOption('n',args);
    String modelSelectionUBMFile = Utils.getOption('N',args);
    if (modelSelectionSpeakerFile.equals(""))
      throw new Exception("Option 'n' is required!");
    if (modelSelectionUBMFile.equals(""))
      throw new Exception("Option 'N' is required!");
     m_modelSelectionInstances = getWekaInstance(modelSelectionSpeakerFile, modelSelectionUBMFile);
   } else {
     // Picks last frames
     boolean ouseLastFrames = true;
     m_modelSelectionInstances = getWekaInstanceUsingPartOfFiles(speakerFile, ubmFile,
       m_nnumberOfFramesForValidation, ouseLastFrames);
   }

  // ---- Guarantee that last attribute is considered the class type ----
  m_modelSelectionInstances.setLastAttributeAsClass();
}



}
