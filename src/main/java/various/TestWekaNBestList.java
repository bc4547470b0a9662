/*
 * main takes a train ARFF path, a test ARFF path and a file of classifier lines, each a class name
 * followed by its options. For every line not starting with #, it reopens and reparses both files,
 * builds and trains the classifier by reflection, and prints the result of
 * Evaluation.evaluateNBestList for the train data and then the test data. The class must be both a
 * DistributionClassifier and an OptionHandler.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import weka.classifiers.Classifier;
import weka.classifiers.DistributionClassifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/** 
 * Trains each classifier on the train dataset, and displays for train and test datasets:
 * - The N-best list results (1-best, 2-best, etc). 
 * - 1-best / 2-best error
 */
public class TestWekaNBestList {

  private static String m_trainTest;
  private static String m_classifiers[];

  public static void main(String args[]) {
    if (args.length != 3) {
      Print.dialog("Example of usage: train.arff test.arff <file_with_classifiers.txt>");
      System.exit(1);
    } else {
	  m_trainTest = "-t " + args[0] + " -T " + args[1];
	  m_classifiers = IO.readArrayOfStringsFromFile(args[2]);
	}
	
    Instances trainInstances = null;
    Instances testInstances = null;
    Reader trainReader = null;
    Reader testReader = null;
	  
    // Train classifiers
    for (int i=0; i<m_classifiers.length; i++) {
      if (m_classifiers[i].trim().startsWith("#")) {
        Print.dialog("Skipping " + m_classifiers[i]);
        continue;
      }
      // Retrieve training instances
      try {
        // Each parse consumes a reader, so both files are reopened for every classifier line and
        // closed in the finally.
        trainReader = new BufferedReader(new FileReader(args[0]));
        testReader = new BufferedReader(new FileReader(args[1]));
        trainInstances =  new Instances(trainReader);
        trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
      } catch (IOException e) {
        e.printStackTrace();
        Print.error("Could not open " + args[0] + " or " + args[1]);
        IO.close(trainReader);
        IO.close(testReader);
        continue;
      }
	   
      // Extract options
      int nindex = m_classifiers[i].indexOf(" ");
      // Options start at the first space, so "weka.classifiers.J48 -C 0.25" gives class
      // weka.classifiers.J48 and options "  -C 0.25"; a line without spaces gets no options.
      String options = "";
      String classifierString;
      if (nindex == -1) {
        classifierString = m_classifiers[i];
      } else {
        classifierString = m_classifiers[i].substring(0,nindex);
	    options = options + " " + m_classifiers[i].substring(nindex,m_classifiers[i].length());
      }
      Print.dialog((i+1) + " => " + classifierString + " " + options);

      // Build and test classifier
	   	 
      try {
        // A class that is not a DistributionClassifier or an OptionHandler throws
        // ClassCastException, which the catch below turns into aborting only this line.
        DistributionClassifier classifier = (DistributionClassifier) constructClassifier(classifierString);
        ((OptionHandler)classifier).setOptions(Utils.splitOptions(options));
        classifier.buildClassifier(trainInstances);
		
		double dNbestList[] = Evaluation.evaluateNBestList(classifier,trainInstances);
		Print.dialog("For train data");
		IO.DisplayVector(dNbestList);
		// Ratio of the first to the second entry of the N-best array; as double division, a zero
		// second entry gives Infinity or NaN rather than an exception.
		Print.dialog("Error of N=1-best / N=2-best = " + dNbestList[0]/dNbestList[1] );
		
        // Training data is dropped before the test set is parsed, so both need not be in memory at
        // once.
        trainInstances = null;
        System.gc();
        testInstances = new Instances(testReader);
        testInstances.setClassIndex(testInstances.numAttributes() - 1);
		dNbestList = Evaluation.evaluateNBestList(classifier,testInstances);;
		Print.dialog("For test data");
		IO.DisplayVector(dNbestList);
		Print.dialog("Error of N=1-best / N=2-best = " + dNbestList[0]/dNbestList[1] );		
      } catch (Exception e) {
        e.printStackTrace(System.out);
        System.err.println("Aborting this classifier: " + e.getMessage());
      } finally {
        IO.close(trainReader);
        IO.close(testReader);
      }
    } // for
    Print.dialog("Happy end!");
  }

  /**
   * An unknown class name leaves c null, so newInstance throws and the program exits with status
   * 1.
   */
  private static Classifier constructClassifier(String classifierString) {
    // Create classifier
    Class c = null;
    try {
      c = Class.forName(classifierString);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.err.println("Can't find class called: " + classifierString);
    }
    Classifier classifier = null;
    try {
      classifier = (Classifier) c.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    return classifier;
  }
}
