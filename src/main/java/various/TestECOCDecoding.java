/*
 * Runs each Weka classifier spec listed in a file, training it on the training ARFF and then
 * scoring it on the training set and the test set under every decoding method in
 * m_decodingMethods. Results go to stdout. Lines starting with "#" are skipped. The train and test
 * readers are reopened for each classifier and closed in the finally block. main fills the static
 * fields m_trainTest and m_classifiers, and mainForVaryingParameters reads both, so it depends on
 * main having run first.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

public class TestECOCDecoding
{
  /*
   * The train and test set
   */
  private static String m_trainTest;

  /**
   * Appended after the train/test options to every option string handed to the classifier and to
   * evaluation.
   */
  private static String m_fixed = "-o";

  /*
   * The classifiers
   */
  private static String[] m_classifiers;

  /*
   * Indices with the decoding methods to use
   */
  private static int[] m_decodingMethods =
  {
    1,
    2,
    3,
    4,
    5,
    7,
    8,
  };
  
  public static void main(String[] args)
  {
    // Exactly three arguments are required (train ARFF, test ARFF, classifier list); any other
    // count exits with status 1.
    if (args.length != 3)
    {
      Print.dialog("Example of usage: train.arff test.arff <file_with_classifiers.txt>");
      System.exit(1);
    } else
    {
      m_trainTest = "-t " + args[0] + " -T " + args[1];
      m_classifiers = IO.readArrayOfStringsFromFile(args[2]);
    }

    Instances trainInstances = null, testInstances = null;
    Reader trainReader = null, testReader = null;

    // For each classifier
    for (int i = 0; i < m_classifiers.length; i++)
    {
      // Skip comments
      if (m_classifiers[i].trim().startsWith("#"))
      {
        Print.dialog("Skipping " + m_classifiers[i]);
        continue;
      } else
      {
        // Read train and test sets
        try
        {
          // The readers are reopened on every iteration because the previous iteration's finally
          // block closed them.
          trainReader = new BufferedReader(new FileReader(args[0]));
          testReader = new BufferedReader(new FileReader(args[1]));

          trainInstances = new Instances(trainReader);
          // The class is taken to be the last attribute.
          trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
        } catch (IOException e)
        {
          e.printStackTrace();
          Print.error("Could not open " + args[0] + " or " + args[1]);
        }
      }

      // The first space separates the class name from its own options; e.g. "weka.classifiers.X -A
      // 1" gives class "weka.classifiers.X" and options "-t train -T test -o  -A 1", since the
      // substring keeps its leading space.
      int nindex = m_classifiers[i].indexOf(" ");
      String options = m_trainTest + " " + m_fixed;
      String classifierString;
      // There are no options for the classifier
      if (nindex == -1)
      {
        classifierString = m_classifiers[i];
        // There are options for the classifier
      } else
      {
        classifierString = m_classifiers[i].substring(0, nindex);
        options += " " + m_classifiers[i].substring(nindex, m_classifiers[i].length());
      }

      Print.dialog((i + 1) + " => " + classifierString + " " + options);

      try
      {
        // A classifier that is not an OptionHandler fails the cast on the next line; the outer
        // catch then aborts only this classifier.
        Classifier classifier = Classifier.constructClassifier(classifierString);
        ((OptionHandler) classifier).setOptions(Utils.splitOptions(options));
        // Build classifier
        classifier.buildClassifier(trainInstances);
        // Evaluate on train set with all decoding methods
        for (int j = 0; j < m_decodingMethods.length; j++)
        {
          // 1) Force ScoreMultiClassClassifier for this class since it can
          //    choose between several decoding methods
          // 2) Change decoding method for ScoreMultiClassClassifier
          try
          {
            ((ScoreMultiClassClassifier) classifier).setClassificationMethod(m_decodingMethods[j]);
          } catch (ClassCastException e)
          {
            // Unlike other failures, a classifier that is not a ScoreMultiClassClassifier ends the
            // whole program, not just this entry.
            e.printStackTrace();
            System.out.println("This class requires a ScoreMultiClassClassifier!");
            System.exit(1);
          }
          System.out.println("Decoding train set with method " + m_decodingMethods[j]);
          System.out.println(Evaluation.evaluateModel(classifier, Utils.splitOptions(options), trainInstances));
        }
        trainInstances = null;
        System.gc();
        testInstances = new Instances(testReader);
        // Evaluate on test set with all decoding methods
        for (int j = 0; j < m_decodingMethods.length; j++)
        {
          ((ScoreMultiClassClassifier) classifier).setClassificationMethod(m_decodingMethods[j]);
          System.out.println("Decoding test set with method " + m_decodingMethods[j]);
          System.out.println(Evaluation.evaluateModel(classifier, Utils.splitOptions(options), testInstances));
        }
      } catch (Exception e)
      {
        e.printStackTrace(System.out);
        System.err.println("Aborting this classifier: " + e.getMessage());
      } finally
      {
        IO.close(trainReader);
        IO.close(testReader);
      }
    }
    /*
     * Tell user that program reached its end happily!
     */
    Print.dialog("Happy end!");
  }

  /**
   * Runs 90 evaluations of m_classifiers[5], sweeping -N from 1 to 10 and the inner -I from 1 to
   * 9; it needs at least six classifier lines already loaded by main.
   */
  public static void mainForVaryingParameters(String[] args)
  {
    String classifier = m_classifiers[5];
    for (int i = 1; i < 11; i++)
    {
      for (int j = 1; j < 10; j++)
      {
        String variable = "-F false -N " + i
            + " -I weka.classifiers.GaussiansMixture -D weka.classifiers.ScoreMultiClassClassifier -- -I " + j
            + " -P false -M 0.0 -C 1.0E-4 -R false";
        variable += " -- -A 1 -E 1 -D 1 -W weka.classifiers.SMO -- -C 1.0 -E 1.0 -A 1000003 -T 0.0010 -P 1.0E-12";
        System.out.println(variable);
        String command = m_trainTest + " " + m_fixed + " " + variable;
        String[] options = Utils.splitOptions(command);
        try
        {
          System.out.println(Evaluation.evaluateModel(Classifier.constructClassifier(classifier), options));
        } catch (Exception e)
        {
          e.printStackTrace();
          System.err.println(e.getMessage());
          // A single failing combination stops the whole sweep.
          System.exit(1);
        }
      }
    }
  }
}
