package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.filters.AttributeFilter;
import weka.filters.Filter;

/**
 * Evaluates each classifier on decreasing numbers of attributes, either by cross-validation or
 * with a test set.
 */
public class TestFeatureSelection
{
  private static String m_fixed = "-o";

  /**
   * Evaluates the classifiers on decreasing numbers of attributes, either by
   * cross-validation or with a test set.
   * 
   * @param args ARFF file, file with numbers of attributes, file with classifiers,
   *             number of folds or test ARFF file
   * @throws Exception
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length != 4)
    {
      Print.dialog("For cross-validation");
      Print.dialog("Usage: <ARFF file all attributes> < file with numbers of attributes> < file with classifiers> <# folds for cross validation>");
      Print.dialog("of when using a test set");
      Print.dialog("Usage: <train ARFF file> < file with numbers of attributes> < file with classifiers> <test ARFF file>");
      Print.dialog("Obs: prints to stdout");
      System.exit(1);
    }

    Instances instances = null;
    try
    {
      instances = new Instances(args[0]);
      instances.setLastAttributeAsClass();
    } catch (Exception e)
    {
      e.printStackTrace();
      Print.dialog("Problem reading " + args[0]);
      System.exit(1);
    }

    // File with numbers of attributes desired to be used
    int[] nnumberOfFeatures = toInt(IO.readArrayOfStringsFromFile(args[1]));

    String[] classifiers = IO.readArrayOfStringsFromFile(args[2]);

    // Flag to indicate use of a test set or cross-validation
    boolean ouseCrossValidation = true;

    // Folds used in cross-validation
    int nnumberOfFolds = -1;

    // Test instances, used when not running cross-validation
    Instances testInstances = null;

    // Check if fourth argument is an integer i.e. number of folds or file with instances
    try
    {
      // If fourth argument is an integer, run a cross-validation; otherwise,
      // run with test set
      nnumberOfFolds = Integer.parseInt(args[3]);
    } catch (Exception ex)
    {
      // Any fourth argument that does not parse as an integer is taken as the path of the test
      // ARFF file.
      ouseCrossValidation = false;
    }

    if ( ! ouseCrossValidation)
    {
      try
      {
        testInstances = new Instances(args[3]);
        testInstances.setLastAttributeAsClass();
      } catch (Exception e)
      {
        e.printStackTrace();
        Print.dialog("Problem reading " + args[3]);
        System.exit(1);
      }
    }

    // Randomize learn instances if CV
    if (ouseCrossValidation)
    {
      // A fixed seed makes the shuffle, and so the folds, the same on every run.
      int nseed = 1;
      Random random = new Random(nseed);
      random.setSeed(nseed);
      instances.randomize(random);
    }

    /*
     * For each set of features specified in the nnumberOfFeatures array.
     * 
     * The array is processed from its last element to its first one, so it should be
     * sorted in increasing order of the number of desired features e.g.
     * 10 | 50 | 100 | 200 | 519 | 710
     */
    int noriginalNumberOfFeatures = instances.numAttributes() - 1;
    // Counts attributes without the class, which is the last attribute.
    int ncurrentNumberOfFeatures = noriginalNumberOfFeatures;
    int[] ntoDelete = (int[]) null;
    // Each pass filters the already reduced set, so the list must be ascending. A larger value
    // after a smaller one gives a negative discard, and the run stops.
    for (int i = nnumberOfFeatures.length - 1; i >= 0; i--)
    {
      // For example, 710 attributes with the list 10|50|100 discards 610 to reach 100, then 50 to
      // reach 50.
      int nnumberOfFeaturesToDiscard = (ncurrentNumberOfFeatures - nnumberOfFeatures[i]);
      if (nnumberOfFeaturesToDiscard < 0)
      {
        Print.error("Cannot select " + nnumberOfFeatures[i] + " features from " + ncurrentNumberOfFeatures);
        return;
      }

      // Removes the attributes just before the class, e.g. keeping 3 of 5 removes indices 4 and 3.
      // The class at index 5 and the first attributes are kept.
      ntoDelete = new int[nnumberOfFeaturesToDiscard];
      for (int j = 0; j < ntoDelete.length; j++)
        ntoDelete[j] = ncurrentNumberOfFeatures - 1 - j;

      AttributeFilter attributeFilter = new AttributeFilter();
      attributeFilter.setAttributeIndicesArray(ntoDelete);
      // With the selection not inverted, the listed indices are removed.
      attributeFilter.setInvertSelection(false);
      // The input format must be set before useFilter.
      attributeFilter.setInputFormat(instances);

      instances = Filter.useFilter(instances, attributeFilter);
      instances.setLastAttributeAsClass();
      if (!ouseCrossValidation)
      {
        // The filter is built from the train format, so the test file must have the same attribute
        // layout.
        testInstances = Filter.useFilter(testInstances, attributeFilter);
        testInstances.setLastAttributeAsClass();
      }

      Print.dialog("###### Results when using " + nnumberOfFeatures[i] + " attributes #####\n");
      ncurrentNumberOfFeatures -= nnumberOfFeaturesToDiscard;

      for (int j = 0; j < classifiers.length; j++)
      {
        int nindex = classifiers[j].indexOf(" ");
        String options = "";
        String classifierString;

        if (nindex == -1)
        {
          classifierString = classifiers[j];
        } else
        {
          classifierString = classifiers[j].substring(0, nindex);
          options += " " + classifiers[j].substring(nindex, classifiers[j].length());
        }

        Print.dialog((j + 1) + " => " + classifierString + " " + options);

        String[] splitOptions = Utils.splitOptions(options);
        // Called repeatedly until it returns false.
        while (Utils.concatenateOptionsBetweenQuotes(splitOptions))
          ;

        if (ouseCrossValidation)
        {
          Evaluation evaluation = new Evaluation(instances);

          // Use cross-validation estimated class
          long testTimeStart = System.currentTimeMillis();
          // Passing the class name and options lets each fold build its own classifier.
          evaluation.crossValidateModel(classifierString, instances, nnumberOfFolds, splitOptions);
          
          long testTimeElapsed = System.currentTimeMillis() - testTimeStart;

          // Print results
          Print.dialog("\n" + evaluation.toSummaryString());
          Print.dialog("Time taken to cross validate (" + nnumberOfFolds + "-folds) model : " + Utils.doubleToString(testTimeElapsed / 1000.0,2) + " seconds\n");
        } else
        {
          // Get the classifier
          Classifier classifier = Classifier.constructClassifier(classifierString);

          // Set its options
          if (classifier instanceof OptionHandler)
            ((OptionHandler) classifier).setOptions(splitOptions);

          // Create model using training data
          long testTimeStart = System.currentTimeMillis();
          classifier.buildClassifier(instances);
          long testTimeElapsed = System.currentTimeMillis() - testTimeStart;
          Print.dialog("Time taken to build model : " + Utils.doubleToString(testTimeElapsed / 1000.0,2) + " seconds\n");

          //  Re-evaluate the train set
          Print.dialog("\nTraining data");
          // Only m_fixed is passed, so the evaluation uses the given instances rather than files.
          System.out.println(Evaluation.evaluateModel(classifier, Utils.splitOptions(m_fixed), instances));
          
          Print.dialog("\nTest data");
          System.out.println(Evaluation.evaluateModel(classifier, Utils.splitOptions(m_fixed), testInstances));          
        }
      }
    }
  }

  /**
   * A line that is not an integer throws NumberFormatException, which main passes on.
   */
  private static int[] toInt(String[] numbers)
  {
    int[] nvalues = new int[numbers.length];

    for (int i = 0; i < nvalues.length; i++)
    {
      nvalues[i] = Integer.parseInt(numbers[i]);
    }
    return nvalues;
  }
}
