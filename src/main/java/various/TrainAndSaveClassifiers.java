package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import weka.classifiers.Classifier;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Trains every classifier line on every dataset line and saves each model under <output>/<dataset
 * name>/. A failure in one classifier is reported and the loop moves on to the next one.
 */
public class TrainAndSaveClassifiers {
        
    // options to be used with all classifiers
    private static final String m_optionsForAllClassifiers = "";
    
    public static void main(String[] args) { 
                                               
        if (args.length != 3) {
            Print.dialog("Usage: <file_with_classifiers.txt> " + 
                    "<file_with_datasets.txt> <output_root_directory>");
            System.exit(1);
        }
            
        String classifiersFileName = args[0];      
        String datasetsFileName = args[1];
        String outputDirectory = args[2];
        // The trailing slash lets the output path be built by plain concatenation with the dataset
        // name.
        outputDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(outputDirectory); 
        
        // read arguments
        String[] classifiers = IO.readArrayOfStringsFromFile(classifiersFileName);       
        String[] datasets = IO.readArrayOfStringsFromFile(datasetsFileName);
        Print.dialog(classifiers.length + " classifiers and " + datasets.length + " datasets.");               
                
        // for each dataset
        for (int i = 0; i < datasets.length; i++) {            
            
            // Lines that start with "#" after trimming are treated as commented out.
            if (datasets[i].trim().startsWith("#")) {
                // ignore this dataset
                Print.dialog("Skipping " + datasets[i]);
                continue;
            }
            Print.dialog("Using dataset " + (i+1) + " / " + datasets.length + 
                    " => " + datasets[i]);
            
            // remove extension and the "_train" part from dataset name
            String datasetName = FileNamesAndDirectories.deleteExtension(datasets[i]);
            // A null result leaves the name unchanged. So "x_train.arff" gives the directory "x",
            // while "x.arff" gives "x".
            String temp = FileNamesAndDirectories.replacePartOfString(datasetName, "_train", "");            
            if (temp != null) {
                datasetName = temp;
            }
            
            // create dataset directory if doesn't exist
            FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory + datasetName);
            
            // read the training instances
            BufferedReader trainReader = null;
            Instances trainInstances = null;
            try {
                trainReader = new BufferedReader(new FileReader(datasets[i]));
                trainInstances = new Instances(trainReader); 
                // The class must be the last attribute of every dataset.
                trainInstances.setLastAttributeAsClass();
            }
            catch (IOException e) {
                e.printStackTrace();
                Print.error("Could not open dataset " + datasets[i]);
                continue;
            }
            finally {
                IO.close(trainReader);
            }              
                       
            // for each classifier chosen
            for (int j = 0; j < classifiers.length; j++) { 
                
                // This check must come before the single "#" check, because "##" also starts with
                // "#". "##" lines are skipped silently, and "#" lines are skipped with a message.
                if (classifiers[j].trim().startsWith("##")) {
                    continue;                    
                }
                if (classifiers[j].trim().startsWith("#")) {
                    Print.dialog("Skipping " + classifiers[j]);
                    continue;
                }
                
                Print.dialog("Training " + classifiers[j]);
                 
                // j+1 is the 1-based line number in the classifiers file, counting skipped lines.
                // So the third line always saves as "3classifier.gz", even if the lines before it
                // are commented out.
                String outputClassifier = outputDirectory + datasetName +
                    "/" + (j+1) + "classifier.gz";

                // split classifier name and the classifier options
                String[] splitLine = splitOnFirstBlankSpace(classifiers[j]);                            
                // splitLine[1] is either "" or already starts with a blank, so options.trim() is
                // empty exactly when the line has no options.
                String options = " " + splitLine[1];

                Classifier classifier = null;
                try {
                    classifier = Classifier.constructClassifier(
                            splitLine[0]);
                    // A classifier that is not an OptionHandler is accepted only when no options
                    // are given. Otherwise the exception aborts just this classifier.
                    if (options.trim().length() > 0) {
                        if (classifier instanceof OptionHandler) {

                            // note that some of those options may contain parameters with quotation marks, 
                            // meaning that it should be preserved, 
                            // so we must do two things:
                            // 1) call splitOptions
                            // 2) to concatenate options enclosed in quotation marks, 
                            // using Utils.concatenateOptionsBetweenQuotes  
                            String[] splitOptions = Utils.splitOptions(options);                             
                            // This is called until it returns false, so that every quoted group is
                            // rejoined before setOptions sees the tokens.
                            while (Utils.concatenateOptionsBetweenQuotes(splitOptions)) { }
                            
                            ((OptionHandler)classifier).setOptions(splitOptions);                            
                        }                                         
                        else {
                            Print.dialog(options.length() + " Tried to set the following options\n" + options);
                            throw (new Exception(classifier.getClass().toString() + " is not an instance of OptionHandler"));    
                        }
                    }

                    // The model is saved only after a successful build. Any exception skips saving
                    // this classifier.
                    classifier.buildClassifier(trainInstances);                        
                    
                    Classifier.saveClassifier(outputClassifier, classifier);
                    
                    // print information for some classifiers
                    if (classifier instanceof ScoreMultiClassClassifier) {
                        Print.dialog("Number of support vectors per binary classifier:");
                        Print.dialog(((ScoreMultiClassClassifier)classifier).numberOfSupportVectorsToString());
                    }
                }
                catch (Exception e) {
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
    private static String[] splitOnFirstBlankSpace(String line) {
        // Only the space character separates the two parts, not a tab. For example,
        // "weka.classifiers.SMO -C 1" gives {"weka.classifiers.SMO", " -C 1"}, with the blank kept
        // on the options. A line starting with a blank gives an empty name.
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
