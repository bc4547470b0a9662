package various;

import edu.ucsd.asr.Print;

import weka.classifiers.Classifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Trains a classifier on an ARFF file (class last) and saves the model, as the training scripts
 * written by CompareSVMSoftware run it:
 * <pre>
 * java various.BuildAndSaveClassifier -W weka.classifiers.SMO [classifier options] -t train.arff -d model
 * </pre>
 * Prints the time taken to build the model.
 */
public class BuildAndSaveClassifier
{
  public static void main(String[] args)
  {
    try
    {
      String classifierName = Utils.getOption('W', args);
      String trainFileName = Utils.getOption('t', args);
      String modelFileName = Utils.getOption('d', args);
      if (classifierName.length() == 0 || trainFileName.length() == 0 || modelFileName.length() == 0)
      {
        Print.dialog("Usage: -W <classifier class> [classifier options] -t <train.arff> -d <model file>");
        System.exit(1);
      }
      Classifier classifier = Classifier.constructClassifier(classifierName);
      if (classifier instanceof OptionHandler)
        ((OptionHandler) classifier).setOptions(args);
      Instances data = new Instances(trainFileName);
      data.setLastAttributeAsClass();
      long lstart = System.currentTimeMillis();
      classifier.buildClassifier(data);
      long lend = System.currentTimeMillis();
      Classifier.saveClassifier(modelFileName, classifier);
      System.out.println("Time taken to build model: " + Utils.doubleToString((lend - lstart) / 1000.0, 2) + " seconds");
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
