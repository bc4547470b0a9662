/*
 * Reads job lines, each naming a train ARFF, a test ARFF, an output prefix and a
 * TwoStagesMultiClassClassifier command line, and processes them one at a time in main. main
 * splits each command line into a class name and options, builds the classifier by reflection
 * through constructClassifier, trains only its base classifiers, and writes prefix+"train.arff"
 * and prefix+"test.arff". The static fields are shared: main fills m_classifiers, and
 * mainForVaryingParameters reads its sixth line and sets m_trainTest, so m_classifiers must be
 * filled first. m_fixed is put in front of the options in both methods.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.TwoStagesMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/** 
 * For each line of the input file, trains the base classifiers of a
 * TwoStagesMultiClassClassifier on the train dataset and uses its
 * convertToMetaData methods to write the output of the base classifiers for the
 * train and test datasets as ARFF files, the data for the second stage.
 */
public class TestTwoStagesDecoding {

  /**
   * Weka evaluation options of the form "-t train -T test", set only by mainForVaryingParameters.
   */
  private static String m_trainTest;
  private static String m_fixed = "-o";
  /**
   * Lines of the input file as filled by main; lines that start with # after trimming are skipped.
   */
  private static String m_classifiers[];

  public static void main(String args[]) {
    if (args.length != 2) {
      Print.dialog("Example of usage: "
        + "<file_with_dataset_and_classifier.txt> <use cross-validation? true|false>");
      Print.dialog("A line of the input file looks like:");
      Print.dialog("train.arff test.arff outputprefix weka.classifiers.TwoStagesMultiClassClassifier"
                  +" -B \"weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO"
                  +" -- -E 4 -O\""
                  +" -X 2 -S 1 -M \"weka.classifiers.neural.FastNeuralNetwork -V 20\"");
      System.exit(1);
    }
	
    m_classifiers = IO.readArrayOfStringsFromFile(args[0]);
	// new Boolean(String) is true only for "true" in any letter case; any other text turns
	// cross-validation off.
	boolean ouseCrossValidation = new Boolean(args[1]).booleanValue();
	
    Print.dialog("\n" + m_classifiers.length + " valid lines were read."
	  + " Cross-validation = " + ouseCrossValidation + "\n");
	  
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
	   
      // Extract line components
  	  //    train.arff test.arff outputprefix weka.classifiers.TwoStagesMultiClassClassifier 
  	  // 	   -B "weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO 
      //	         -- -E 4 -O" -X 2 -S 1 -M "weka.classifiers.neural.FastNeuralNetwork -V 20"
      StringTokenizer stringTokenizer = new StringTokenizer(m_classifiers[i]);

      // A line with fewer than four whitespace tokens cannot hold the train file, test file,
      // prefix and class name.
      if (stringTokenizer.countTokens() < 4) {
        End.throwError("Error parsing line: " + m_classifiers[i]);
      }
							
      String train = stringTokenizer.nextToken();
	  String test = stringTokenizer.nextToken();
      String prefix = stringTokenizer.nextToken();
	  
	  // The rest is copied
      StringBuffer sb = new StringBuffer(""); // The rest
      // Joining the tokens again with single spaces collapses runs of whitespace, including inside
      // quoted options, and leaves a trailing space.
      while (stringTokenizer.hasMoreTokens()) {
        sb.append(stringTokenizer.nextToken() + " ");
      } 
      String originalClassifierString = sb.toString();						   
					   
      // Retrieve training instances
      try {
        // Both files are opened here, but only the train file is parsed now; the test reader is
        // parsed after the train meta data is written and trainInstances is cleared, so the two
        // datasets need not be held in memory together.
        trainReader = new BufferedReader(new FileReader(train));
        testReader = new BufferedReader(new FileReader(test));
        trainInstances =  new Instances(trainReader);
        trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
      } catch (IOException e) {
        e.printStackTrace();
        Print.error("Could not open " + train + " or " + test);
        IO.close(trainReader);
        IO.close(testReader);
        continue;
      }
	   
      // Extract options
      int nindex = originalClassifierString.indexOf(" ");
      // For "weka.classifiers.TwoStagesMultiClassClassifier -X 2 ", the class name is the text
      // before the first space and the options become "-o  -X 2 ", because the substring keeps the
      // space at nindex.
      String options = m_fixed;
      String classifierString = null;
      if (nindex == -1) {
        classifierString = originalClassifierString;
      } else {
        classifierString = originalClassifierString.substring(0,nindex);
	    options = options + " " + originalClassifierString.substring(nindex,originalClassifierString.length());
      }
      Print.dialog((i+1) + " " + prefix + " => " + classifierString + " " + options);
      // The nested classifier specifications arrive split at their inner spaces; the loop that
      // follows merges each quoted group back into one option before setOptions sees it.
      String splitOptions[] = Utils.splitOptions(options);

      // Handle multi-word weka options
      while (Utils.concatenateOptionsBetweenQuotes(splitOptions));					
	  						
      try {
        Classifier classifier = constructClassifier(classifierString);
        // From here on, any exception only aborts this line: the catch prints it, the finally
        // closes both readers, and the loop goes on.
        if (!(classifier instanceof TwoStagesMultiClassClassifier)) {
          End.throwError(classifierString + " is not an instance"
            + " of TwoStagesMultiClassClassifier!");
        }
        if (classifier instanceof OptionHandler) {
          ((OptionHandler)classifier).setOptions(splitOptions);
        }

        // Train only the base classifiers; the meta data for the second stage
        // is written to files instead.
	    ((TwoStagesMultiClassClassifier)classifier).setTrainMetaClassifier(false); 
	    classifier.buildClassifier(trainInstances);
		
		Instances metaTrain = null;
		// The flag only chooses how the training data becomes meta data; the test data below
		// always goes through convertToMetaDataUsingFinalBaseClassifier.
		if (ouseCrossValidation) {
		  metaTrain = 
		    ((TwoStagesMultiClassClassifier)classifier).convertToMetaDataUsingCrossValidation(trainInstances);
		} else {
		  metaTrain = 
		    ((TwoStagesMultiClassClassifier)classifier).convertToMetaDataUsingFinalBaseClassifier(trainInstances);
		}
		
		// With prefix out_ the files are out_train.arff and out_test.arff; the prefix is used as
		// given, so it may include a directory.
		metaTrain.writeToARFF(prefix + "train.arff");
		trainInstances = null;
		metaTrain = null;
		
		System.gc();
		
		testInstances = new Instances(testReader);
        testInstances.setClassIndex(testInstances.numAttributes() - 1);
		
		Instances metaTest = 
		  ((TwoStagesMultiClassClassifier)classifier).convertToMetaDataUsingFinalBaseClassifier(testInstances);
		
		metaTest.writeToARFF(prefix + "test.arff");
		
      } catch (Exception e) {
        e.printStackTrace(System.out);
        System.err.println("Aborting this classifier: " + e.getMessage());
      } finally {
        IO.close(trainReader);
        IO.close(testReader);
      }
      // Printed after every line that was not skipped, including lines aborted by an exception.
      Print.dialog("Happy end!");	  
	} // for
	Print.dialog("Happy end end!");	  
  }
  	
  
  /**
   * Runs evaluateModel over i from 1 to 10 and j from 1 to 9 placed into a fixed option string, 90
   * runs in all. It takes the train and test files (tokens one and two) and the class name (token
   * four) from the sixth entry of m_classifiers, so that array must hold at least six lines; args
   * is not read. Any exception exits with status 1.
   */
  public static void mainForVaryingParameters(String args[]) {
    StringTokenizer stringTokenizer = new StringTokenizer(m_classifiers[5]);
    m_trainTest = "-t " + stringTokenizer.nextToken() + " -T " + stringTokenizer.nextToken();
    stringTokenizer.nextToken();
    String classifier = stringTokenizer.nextToken();
   
    for (int i=1; i<11; i++) {
      for (int j=1; j<10; j++) {
	// Set the variables that you want:
        String variable = "-F false -N " + i 
	              + " -I weka.classifiers.GaussiansMixture -D "
	              + "weka.classifiers.ScoreMultiClassClassifier -- -I " + j
                 + " -P false -M 0.0 -C 1.0E-4 -R false -- -A 1 -E 1 -D 1 -W weka.classifiers.SMO -- -C " 
		        + 1.0
		        + " -E " + 1.0
		        + " -A 1000003 -T 0.0010 -P 1.0E-12";

	System.out.println(variable);
        String command = m_trainTest  + " " + m_fixed + " " + variable;
        String options[] = Utils.splitOptions(command);

        // Build and test classifier
        try {
	  System.out.println(Evaluation.evaluateModel(constructClassifier(classifier), options));
        } catch (Exception e) {
          e.printStackTrace();
          System.err.println(e.getMessage());
          System.exit(1);
        }
      }
    }
  }

  /**
   * Resolves the class by name and instantiates it with its no-argument constructor. An unknown
   * name is only reported and leaves c null, so newInstance then throws and the second catch exits
   * with status 1; otherwise the result is never null.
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
