/*
 * Treats every .gz file under a root directory as a saved ScoreMultiClassClassifier and, depending
 * on the task ID given to main, writes the scores of its binary classifiers, decodes those scores,
 * draws histograms of them or reports support-vector counts. Each file name is a number followed
 * by "classifier.gz", and that number picks the matching line of a descriptions file, which is
 * only printed. Task 1 writes the scores to the classifier's path with the extension changed to
 * arff. Tasks 2 and 3 read that same path through the same substituteExtension call, so task 1
 * must run on the tree first.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.classifiers.ZeroR;
import weka.core.Instances;
import weka.core.Utils;

public class TestSavedClassifiers {

  /**
   * Needs exactly three arguments. A wrong count prints the usage and exits with status 1, and an
   * ID other than 1 to 4 only prints a message.
   */
  public static void main(String args[]) {
    if (args.length != 3) {
      Print.dialog("Usage: <task ID> <classifiers file used when training> <root_directory>");
      Print.dialog("task ID: 1 - saveBinaryDecisionsToARFFFile");
      Print.dialog("task ID: 2 - getResultsForDecodingMethods");
      Print.dialog("task ID: 3 - generateHistograms");
      Print.dialog("task ID: 4 - show number of SVM's");
      System.exit(1);
    }

    // A non-numeric ID makes parseInt throw NumberFormatException before any task runs.
    int ntaskID = Integer.parseInt(args[0]);
    switch (ntaskID) {
    case 1:
      saveBinaryDecisionsToARFFFile(args[1],args[2]);
      break;
    case 2:
      getResultsForDecodingMethods(args[1],args[2]);
      break;
    case 3:
      generateHistograms(args[1],args[2]);
      break;   
    case 4:
      countSVMS(args[1],args[2]);
      break;      
    default:
      Print.dialog("Unsupported task ID = " + ntaskID);
    }
  }

  /**
   * Loads each saved classifier together with the test ARFF named after its directory, and writes
   * the scores of its binary classifiers beside the .gz file.
   */
  public static void saveBinaryDecisionsToARFFFile(String classifiersFileName, String rootDirectory) {
    DirectoryTree directoryTree = new DirectoryTree(rootDirectory,"gz");
    String classifiers[] = directoryTree.getFilesAsStrings();

    // Read the classifier descriptions, one per line, from the file
    String names[] = null;
    // Line k of this file, counting from 1, describes the classifier stored as kclassifier.gz, so
    // the file needs at least as many lines as the largest such number.
    names = IO.readArrayOfStringsFromFile(classifiersFileName);
    
    Print.dialog(classifiers.length + " classifiers");
    for (int i=0; i<classifiers.length; i++) {
      // Extract file number
      String lineNumber = FileNamesAndDirectories.getFileNameFromPath(classifiers[i]);
      // For 12classifier.gz the index is 2 and the prefix is "12"; a name lacking "classifier.gz"
      // gives -1, and substring throws.
      int nindex = lineNumber.indexOf("classifier.gz");
      lineNumber = lineNumber.substring(0,nindex);
      // The - 1 turns the 1-based number in the file name into a 0-based index into names, so "12"
      // selects names[11].
      int nlineNumber = Integer.parseInt(lineNumber) - 1;

      // Retrieve test instances
      String datasetName = FileNamesAndDirectories.getPathFromFileName(classifiers[i]);
      // After the path is made to end in a slash, that slash is dropped so lastIndexOf finds the
      // separator before the last directory; /data/letter/ yields "letter" and then
      // "letter_test.arff".
      datasetName = FileNamesAndDirectories.replaceAndForceEndingWithSlash(datasetName);
      datasetName =  datasetName.substring(0,datasetName.length()-1);
      nindex = datasetName.lastIndexOf("/");
      datasetName = datasetName.substring(nindex+1);
      Print.dialog(datasetName);
      datasetName = datasetName + "_test.arff";
      Instances testInstances = null;
      Reader testReader = null;
      try {
        // The test file is opened relative to the working directory, not the classifier's
        // directory.
        testReader = new BufferedReader(new FileReader(datasetName));
        testInstances =  new Instances(testReader);
        testInstances.setLastAttributeAsClass();
      } catch (IOException e) {
        e.printStackTrace();
        Print.error("Could not open " + datasetName);
      } finally {
        IO.close(testReader);
      }

      // Decode each dataset.
      System.out.println("Decoding test set with:");
      System.out.println(names[nlineNumber]);

      // Print Output file name
      String outputFileName = FileNamesAndDirectories.substituteExtension(classifiers[i],"arff");
      System.out.println("Writing file: " + outputFileName);

      // Load the saved classifier and write the scores of its binary classifiers out
      try {
        // Any exception from loading, from the cast or from writing is printed, and the loop moves
        // on to the next file.
        ScoreMultiClassClassifier classifier = (ScoreMultiClassClassifier) Classifier.readClassifier(classifiers[i]);
		classifier.writeScoresOfBinaryClassifiersToFile(testInstances, outputFileName);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Decodes the score files written by task 1 with the matrix held by each saved classifier, so
   * the .arff beside each .gz must already exist.
   */
  public static void getResultsForDecodingMethods(String classifiersFileName, String rootDirectory) {
    DirectoryTree directoryTree = new DirectoryTree(rootDirectory,"gz");
    String classifiers[] = directoryTree.getFilesAsStrings();

    // Read the classifier descriptions, one per line, from the file
    String names[] = null;
    names = IO.readArrayOfStringsFromFile(classifiersFileName);
    
    Print.dialog(classifiers.length + " classifiers");
    for (int i=0; i<classifiers.length; i++) {
      // Extract file number
      String lineNumber = FileNamesAndDirectories.getFileNameFromPath(classifiers[i]);
      int nindex = lineNumber.indexOf("classifier.gz");
      lineNumber = lineNumber.substring(0,nindex);
      int nlineNumber = Integer.parseInt(lineNumber) - 1;

      // Name of file containing test Instances 
      String testInstancesFileName = FileNamesAndDirectories.substituteExtension(classifiers[i],"arff");
	  
	  ScoreMultiClassClassifier classifier = (ScoreMultiClassClassifier) Classifier.readClassifier(classifiers[i]);	

      // Decode each dataset.
      System.out.println("Decoding test set with:");
      System.out.println(names[nlineNumber]);
      System.out.println("File: " + classifiers[i]);
	  
      // decode receives only the score file name and the classifier's matrix; no test instances
      // are loaded in this method.
      DecodeMetaFeatures.decode(testInstancesFileName,classifier.getTrinaryECOCMatrixReference());
    }
  }
  
  /**
   * Prints, for each saved classifier, the support-vector count of each of its binary classifiers,
   * their total, mean and standard deviation, and the number of distinct support vectors the
   * classifier reports.
   */
  public static void countSVMS(String classifiersFileName, String rootDirectory) {
    DirectoryTree directoryTree = new DirectoryTree(rootDirectory,"gz");
    String classifiers[] = directoryTree.getFilesAsStrings();

    // Read the classifier descriptions, one per line, from the file
    String names[] = null;
    names = IO.readArrayOfStringsFromFile(classifiersFileName);
    
    Print.dialog(classifiers.length + " classifiers");
    for (int i=0; i<classifiers.length; i++) {
      // Extract file number
      String lineNumber = FileNamesAndDirectories.getFileNameFromPath(classifiers[i]);
      int nindex = lineNumber.indexOf("classifier.gz");
      lineNumber = lineNumber.substring(0,nindex);
      int nlineNumber = Integer.parseInt(lineNumber) - 1;

      // Name of file containing test Instances 
      String testInstancesFileName = FileNamesAndDirectories.substituteExtension(classifiers[i],"arff");
	  
	  ScoreMultiClassClassifier classifier = (ScoreMultiClassClassifier) Classifier.readClassifier(classifiers[i]);	

      // Decode each dataset.
      System.out.println("Decoding test set with:");
      System.out.println(names[nlineNumber]);
      System.out.println("File: " + classifiers[i]);
	  
	  String svmsString = classifier.numberOfSupportVectorsToString();
      System.out.println(svmsString + " support vectors.");
	  StringTokenizer stringTokenizer = new StringTokenizer(svmsString);
	  // The count string is read as whitespace-separated numbers, one per array slot; a
	  // non-numeric token makes parseDouble throw.
	  double dcount[] = new double [stringTokenizer.countTokens()];
	  int ntotal = 0;
	  for (int j=0; j<dcount.length; j++) {
		String s = stringTokenizer.nextToken();
		dcount[j] = Double.parseDouble(s);
		// The compound += narrows the sum back to int, so the total is an integer; for "12 30 7"
		// it is 49, and the mean is 16.33.
		ntotal += dcount[j]; 
	  }
	  System.out.println("Total: " +  ntotal);
	  System.out.println("Mean: " +  IO.format(Utils.mean(dcount)));
	  // Standard deviation is the square root of Utils.variance over the same array.
	  System.out.println("Standard deviation: " + IO.format(Math.sqrt(Utils.variance(dcount))));
	  System.out.println("Number of distinct support vectors: " + classifier.getNumberOfDistinctSupportVectors());
    }
  }
  
  /**
   * Evaluates each saved model on the test ARFF of its directory through Weka's command-line style
   * evaluation.
   */
  public static void getResultsForDefaultDecoding(String classifiersFileName, String rootDirectory) {
    DirectoryTree directoryTree = new DirectoryTree(rootDirectory,"gz");
    String classifiers[] = directoryTree.getFilesAsStrings();

    // Read the classifier descriptions, one per line, from the file
    String names[] = null;
    names = IO.readArrayOfStringsFromFile(classifiersFileName);

    Print.dialog(classifiers.length + " classifiers");
    for (int i=0; i<classifiers.length; i++) {
      // Extract file number
      String lineNumber = FileNamesAndDirectories.getFileNameFromPath(classifiers[i]);
      int nindex = lineNumber.indexOf("classifier.gz");
      lineNumber = lineNumber.substring(0,nindex);
      int nlineNumber = Integer.parseInt(lineNumber) - 1;

	  // Retrieve test instances
      String datasetName = FileNamesAndDirectories.getPathFromFileName(classifiers[i]);
      datasetName = FileNamesAndDirectories.replaceAndForceEndingWithSlash(datasetName);
      datasetName =  datasetName.substring(0,datasetName.length()-1);
      nindex = datasetName.lastIndexOf("/");
      datasetName = datasetName.substring(nindex+1);
      Print.dialog(datasetName);
      datasetName = datasetName + "_test.arff";
      Instances testInstances = null;
      Reader testReader = null;
      try {
        testReader = new BufferedReader(new FileReader(datasetName));
        testInstances =  new Instances(testReader);
        testInstances.setLastAttributeAsClass();
      } catch (IOException e) {
        e.printStackTrace();
        Print.error("Could not open " + datasetName);
      } finally {
        IO.close(testReader);
      }
	  
      // -l names the saved model file and -T the test file, so evaluateModel uses the loaded model
      // and the ZeroR passed below only fills the first parameter.
      String options = "-o -l " + classifiers[i] + " -T " + datasetName;
	  
      // Decode each dataset.
      System.out.println("Decoding test set with:");
      System.out.println(names[nlineNumber]);
      System.out.println("File: " + classifiers[i]);

      // Evaluate classifier
      try {
        System.out.println(Evaluation.evaluateModel(new ZeroR(), Utils.splitOptions(options)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * For each saved classifier, passes its task 1 score file and matrix to
   * DecodeMetaFeatures.histogram with decoding method 2, calling IO.pause after each one.
   */
  public static void generateHistograms(String classifiersFileName, String rootDirectory) {
    DirectoryTree directoryTree = new DirectoryTree(rootDirectory,"gz");
    String classifiers[] = directoryTree.getFilesAsStrings();

    // Read the classifier descriptions, one per line, from the file
    String names[] = null;
    names = IO.readArrayOfStringsFromFile(classifiersFileName);
    
    for (int i=0; i<classifiers.length; i++) {
      // Extract file number
      String lineNumber = FileNamesAndDirectories.getFileNameFromPath(classifiers[i]);
      int nindex = lineNumber.indexOf("classifier.gz");
      lineNumber = lineNumber.substring(0,nindex);
      int nlineNumber = Integer.parseInt(lineNumber) - 1;

      // Name of file containing test Instances 
      String testInstancesFileName = FileNamesAndDirectories.substituteExtension(classifiers[i],"arff");
	  
	  ScoreMultiClassClassifier classifier = (ScoreMultiClassClassifier) Classifier.readClassifier(classifiers[i]);	

      // Decode each dataset.
      System.out.println("Decoding test set with:");
      System.out.println(names[nlineNumber]);
      System.out.println("File: " + classifiers[i]);
	  
	  int ndecodingMethod = 2;
      DecodeMetaFeatures.histogram(testInstancesFileName,classifier.getTrinaryECOCMatrixReference()
	                              ,ndecodingMethod);
	  IO.pause();
    }
  }

}
