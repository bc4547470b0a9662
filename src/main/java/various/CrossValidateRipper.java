package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;

import java.io.File;
import java.util.Random;
import java.util.Vector;

import weka.core.Instances;

/**
 * Imitates the cross validation strategy of Weka/J48. Takes in a data file and runs, say, ripper multiple times to find a good classifier using cross validation.
 * Resorts instances randomly and by class and uses Weka/J48 to split the data appopriately. 
 * Outputs data files and test files in C4.5 format.
 * 
 */
public class CrossValidateRipper {

  /** Universal random number generator.  */
  private static Random m_random;
  /** The number of folds to use. */
  private static int m_numberOfFolds;
  /** The name of the temporary files that we create. */
  private static final String m_temporaryFileName = "crossVal222_temp";
  /** A file we read that stores the command string to execute, e.g. ripper. */
  private static final String m_commandFileName = "commandFile.txt";
  /** The command we execute, e.g. ripper, or a script that runs ripper. */
  private static final String m_command;
  /** The name of the dataset we are using. (Does not include path). Has no extensions either. */
  private static String m_dataset;
  
  
  static {
    // This runs when the class loads, before the usage check. The first line of the file is taken
    // as the command.
    String[] temp = IO.readArrayOfStringsFromFile(m_commandFileName);
    m_command = temp[0];
  }
  
  /**
   * Run ripper on the training and test set of each fold, and combine the classifications.
   * @param args must be <input arff file> <number of folds> <seed>
   */
  public static void main(String[] args) throws Exception {
  		if (args.length != 3) {
  			Print.dialog("Usage: <input arff file> <# folds> <random seed>");
  			Print.dialog("Example: car.arff 10 1");
  			Print.dialog("Obs: Weka's Evaluation class uses random seed = 1 by default.");
  			Print.dialog("Obs: Command string (e.g. ripper) should be in first line of file " + m_commandFileName);
  			Print.dialog("This way I run ripper, R^3, etc. using some script xripper.bat");
  			System.exit(1);
  		}
  
  		// I. Parse arguments
  		m_numberOfFolds = Integer.parseInt(args[1]);
  		int seed = Integer.parseInt(args[2]);
  		Random m_random = new Random(seed);		
  		m_random.setSeed(seed);
  
  
  		// II. Read in instances
  		Instances instances = null;
  		try {
  			instances = new Instances(args[0]);
  		} catch (Exception e) {
  			Print.dialog("Error reading input file " + args[0]);
  			e.printStackTrace(System.out);
  			System.exit(1);
  		}
  		// The class must be set before stratify, which reads the class attribute.
  		instances.setLastAttributeAsClass();
  		// The shuffle is seeded, so the same seed gives the same folds on every run.
  		instances.randomize(m_random);
  		
  		// III. Rename attributes.
  		ConvertARFFToC45.renameAttributes(instances);
  
  		// IV. Copy *.names files
      m_dataset = FileNamesAndDirectories.getFileNameFromPath(args[0]);
      m_dataset = FileNamesAndDirectories.deleteExtension(m_dataset);
      // This stem must match the one rebuilt in the command, so the external program finds the
      // .names, .data and .test files of each fold.
      String prefix = m_temporaryFileName + m_dataset;
      String in = FileNamesAndDirectories.substituteExtension(args[0], "names");
      // Folds are numbered from 1 in file names, while the loops below count from 0 and add 1.
      for (int i = 1; i <= m_numberOfFolds; i++) {
        String out = prefix + "fold" + i + ".names";
        IO.copyFile(in, out);
      }
  
  		// V. Cross-validate model
  		crossValidateModel(instances, prefix);
  }
  
  /**
   * Take in instances and output the training and test set of each fold in C4.5 format.
   * Prefix is typically of the format crossVal222_tempU001. I.e., prefix + "fold" + number + extension.
   * @throws Exception if something goes wrong
   */
  public static void crossValidateModel(Instances data, String prefix) throws Exception {
    
    // I. Stratify data if the class is nominal.
    if (data.classAttribute().isNominal()) {
      // Only nominal classes are stratified; numeric ones are split in randomized order only.
      data.stratify(m_numberOfFolds);
    }
    
    // II. Output individual test/train files and run ripper.
    for (int i = 0; i < m_numberOfFolds; i++) {

      // A. Create training, test sets, and output to C4.5 format.
      Instances train = data.trainCV(m_numberOfFolds, i);
      // The test folds partition the data, so each instance is held out exactly once.
      Instances held = data.testCV(m_numberOfFolds, i);
      ConvertARFFToC45.write(train, prefix + "fold" + (i + 1) + ".data");
      ConvertARFFToC45.write(held, prefix + "fold" + (i + 1) + ".test");

      // B. Run the external command
      System.out.println("################");
      System.out.println("Processing fold # " + (i+1) + " / " + m_numberOfFolds);
      System.out.println("################");

      // The argument is the fold's file stem with no extension, e.g. crossVal222_tempcarfold3.
      String command = m_command + " " + m_temporaryFileName + m_dataset + "fold" + (i+1);
      System.out.println(command);
      new RunExternalProgram(command, true);
    }
    
    // III. Combine classifications in an output file.
    Vector outVector = new Vector(10000);
    for (int i = 0; i < m_numberOfFolds; i++) {
      // This is the file the external command is expected to write for each fold. Results are
      // appended in fold order, and each file is deleted after reading.
      String fileName = m_temporaryFileName + m_dataset + "fold" + (i+1) + ".r3labs.ripper";
      Vector vector = IO.readVectorOfStringsFromFile(fileName);
      new File(fileName).delete();
      outVector.addAll(vector);
    }
    // The combined result has no temporary prefix and goes to the current directory.
    IO.writeVectorOfStringsToFile(m_dataset + ".r3labs.ripper", outVector);
  }
  

}
