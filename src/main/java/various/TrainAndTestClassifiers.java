/*
 * Trains each listed Weka classifier on each listed training set, then evaluates it on that
 * training set and on a test set whose path is made by putting "test" in place of "train" in the
 * training path. Both list files are read as lines, and a line starting with "#" is skipped. Each
 * classifier line is split by splitOnFirstBlankSpace into a class name and an option string. Each
 * classifier is built, reports its support vector counts when it is of an SVM type, and is
 * evaluated on both sets. When the third argument is true, it can also write per-binary-classifier
 * scores to ARFF files. An exception aborts only the current classifier, and a dataset that fails
 * to load is skipped.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SMO;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

public class TrainAndTestClassifiers {
        
    // options to be used with all classifiers
    private static final String m_optionsForAllClassifiers = "";
    /**
     * Passed as the only element of the options array given to each Evaluation.evaluateModel call
     * below.
     */
    private static final String m_testOptions = "-o";
    
    public static void main(String[] args) {                                                
        if (args.length != 3) {
            Print.dialog("Usage: <file_with_classifiers.txt> " + 
                    "<file_with_datasets.txt> <true / false>");
            Print.dialog("If third argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
            Print.dialog("Obs: it assumes the dataset name has string \"train\" " +
                    "and substitute it by \"test\"."); 
            System.exit(1);
        }
            
        String classifiersFileName = args[0];      
        String datasetsFileName = args[1];
        // Only the text "true", in any letter case, gives true; any other value, such as "yes" or
        // "1", turns off writing binary decisions.
        boolean owriteBinaryDecisions = (new Boolean(args[2])).booleanValue();
                
        // read arguments
        String[] classifiers = IO.readArrayOfStringsFromFile(classifiersFileName);       
        String[] datasets = IO.readArrayOfStringsFromFile(datasetsFileName);
        Print.dialog(classifiers.length + " classifiers and " + datasets.length + " datasets.");               
                
        // for each dataset
        for (int i = 0; i < datasets.length; i++) {                                                 
            if (datasets[i].trim().startsWith("#")) {
                // ignore this dataset
                Print.dialog("Skipping " + datasets[i]);
                continue;
            }                        
            Print.dialog("Using dataset " + (i+1) + " / " + datasets.length + 
                    " => " + datasets[i]);
                                                                                    
            // derive the test dataset name from the train dataset name
            String datasetName = datasets[i];
            // Both derived names come from the full dataset path; a null result is handled below
            // as the path lacking "train". For example, "vtrain" gives test name "vtest" and
            // prefix "v".
            String testDatasetName = FileNamesAndDirectories.replacePartOfString(
                    datasets[i], "train", "test");
            // The prefix is used only to name the binary-decision ARFF files written later.
            String datasetPrefix = FileNamesAndDirectories.replacePartOfString(
                    datasets[i], "train", "");
            if (testDatasetName == null) {
                Print.dialog("ERROR: " + datasets[i] + " doesn't contain string 'train'!");
                continue;
            }
            
            // read the train and test instances
            Instances trainInstances = null;
            Instances testInstances = null;
            try {                
                // Train and test files are loaded in one try block, so failing to read either one
                // skips the whole dataset, including the classifier loop.
                trainInstances = new Instances(datasetName);
                testInstances = new Instances(testDatasetName);
                // The last attribute must be the class before buildClassifier and evaluateModel
                // are called.
                trainInstances.setLastAttributeAsClass();
                testInstances.setLastAttributeAsClass();
            }
            catch (Exception e) {
                e.printStackTrace();
                Print.error("Could not open train dataset " + datasetName);
                Print.error("or could not open test dataset " + testDatasetName);
                continue;
            }        
                       
            // for each classifier chosen
            for (int j = 0; j < classifiers.length; j++) { 
                
                // The "##" test must come before the "#" test, since "##" lines also start with
                // "#"; "##" lines are skipped without a message.
                if (classifiers[j].trim().startsWith("##")) {
                    continue;                    
                }
                if (classifiers[j].trim().startsWith("#")) {
                    Print.dialog("Skipping " + classifiers[j]);
                    continue;
                }
                
                Print.dialog("Training " + classifiers[j]);                 
                
                // split classifier name and the classifier options
                String[] splitLine = splitOnFirstBlankSpace(classifiers[j]);                            
                // A leading blank is added so the option string is never empty. For a line "SMO -C
                // 1" the name is "SMO" and options is "  -C 1". For a bare "SMO" options is " ",
                // which trims to empty, so setOptions is never called.
                String options = " " + splitLine[1];

                Classifier classifier = null;
                try {
                    classifier = Classifier.constructClassifier(
                            splitLine[0]);
                    if (options.trim().length() > 0) {
                        if (classifier instanceof OptionHandler) {
                            // note that some of those options may contain parameters with quotation marks, 
                            // meaning that it should be preserved, 
                            // so we must do two things:
                            // 1) call splitOptions
                            // 2) to concatenate options enclosed in quotation marks, 
                            // using Utils.concatenateOptionsBetweenQuotes  
                            String[] splitOptions = Utils.splitOptions(options);                             
                            // The loop body is empty: the call repeats until it returns false. Its
                            // effect reaches setOptions only through the splitOptions array, since
                            // the variable is never reassigned.
                            while (Utils.concatenateOptionsBetweenQuotes(splitOptions)) { }                            
                            ((OptionHandler)classifier).setOptions(splitOptions);                                                                        
                        }                                         
                        else {
                            Print.dialog(options.length() + " Tried to set the following options\n" + options);
                            // Thrown into the catch below, so only this classifier is abandoned
                            // and the loop goes on to the next line.
                            throw (new Exception(classifier.getClass().toString() + " is not an instance of OptionHandler"));    
                        }
                    }

                    // Only the training set is used for fitting; the test instances are used only
                    // for evaluation and score output.
                    classifier.buildClassifier(trainInstances);                                         
                    
                    // print information for some classifiers
                    if (classifier instanceof ScoreMultiClassClassifier) {
                        // Report is printed right after training, before evaluation, for the
                        // ScoreMultiClassClassifier and SMO types only.
                        Print.dialog("Number of support vectors per binary classifier:" + 
                                ((ScoreMultiClassClassifier)classifier).numberOfSupportVectorsToString());
                        Print.dialog("Number of distinct support vectors:" + 
                                ((ScoreMultiClassClassifier)classifier).getNumberOfDistinctSupportVectors());
                    }
                    if (classifier instanceof SMO) {
                        Print.dialog("Number of support vectors per binary classifier:" + 
                                ((SMO)classifier).getNumberOfSupportVectors());                        
                    }                                
                    
                    // evaluate trained classifier in train set and test set      
                    String[] testOptions = new String[1];                    
                              
                    // train set                                         
                    testOptions[0] = m_testOptions;
                    // evaluateModel returns its report as a string, which is printed under a
                    // heading naming the set.
                    System.out.println("Training set");
                    System.out.println(Evaluation.evaluateModel(classifier,                            
                            testOptions, trainInstances));                                                            
                    
                    // test set
                    testOptions[0] = m_testOptions;
                    System.out.println("Test set");
                    System.out.println(Evaluation.evaluateModel(classifier,                            
                            testOptions, testInstances));                                                            
                            
                    // write binary decisions of train set and test set
                    if (owriteBinaryDecisions && classifier instanceof ScoreMultiClassClassifier) {
                        // The index j of the classifier line goes into the name, so different
                        // classifiers on the same dataset write separate files. For example,
                        // prefix "v" and j = 2 give "metavtrain2.arff" and "metavtest2.arff".
                        String outputFileName = "meta" + datasetPrefix + "train" + j + ".arff";
                        ((ScoreMultiClassClassifier)classifier).writeScoresOfBinaryClassifiersToFile(
                                trainInstances, outputFileName);
                        outputFileName = "meta" + datasetPrefix + "test" + j + ".arff";
                        ((ScoreMultiClassClassifier)classifier).writeScoresOfBinaryClassifiersToFile(
                                testInstances, outputFileName);
                    }                    
                }                
                catch (Exception e) {
                    // The stack trace goes to standard output and the short message to standard
                    // error.
                    e.printStackTrace(System.out);
                    System.err.println("Aborting this classifier: " + e.getMessage());
                }                                
            } // ...for each classifier            
        } // ...for each dataset                
    }
        
    /**
     * Split on the first blank space found in a string, 
     * in contrast to weka.core.Utils.splitOptions (see Weka) 
     * which splits into tokens. Therefore, useful when one wants to keep
     * spaces inside quotation marks.
     * @return the substring up to the first blank found and what is after
     */
    public static String[] splitOnFirstBlankSpace(String line) {
        // Only a space character separates the parts, so a tab is kept inside the name. A line
        // starting with a space gives an empty name and the whole line as options. The options
        // part keeps its leading blank.
        int nindex = line.indexOf(" ");
        String classifierString;
        String options = "";
        if (nindex == -1) {
            // only classifier there, no options
            classifierString = line;
        }
        else {
            // remove classifier name and separate the options
            classifierString = line.substring(0, nindex);
            options = line.substring(nindex, line.length());
        }
        
        String[] out = new String[2];
        out[0] = classifierString;
        out[1] = options;
        return out;
    }
    
}
