/*
 * Scores verification trials listed in a text file, one trial per line, each giving a model ID, an
 * owner label and a parameter file. Classifier files in a directory are indexed by the number in
 * their file names, and each trial loads the classifier matching its model ID. The parameter file
 * is read through HTKInterfacer into a Pattern and turned into Weka instances, one per frame. Each
 * frame is scored, and the frame scores are summed raw, clipped to a symmetric threshold, or
 * quantized to +1/-1, then averaged over the frames. A classifier is read from disk only when the
 * model ID differs from the previous line's, so grouping lines by model avoids repeated loads.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.WekaInterfacer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import weka.classifiers.Classifier;
import weka.classifiers.DistributionClassifier;
import weka.classifiers.RawScorer;
import weka.classifiers.SVM;
import weka.core.Instance;
import weka.core.Instances;

public class SVMVerification
{
  public static void main(String[] args) throws Exception
  {
    //
	// read command line arguments
	//
	if (args.length != 4){
		System.out.println("Usage: "+
		                    "< file with list of tests> "+
		                    "<directory with Classifiers (Weka format)> " +
		                    "<extension, e.g., 'svm' or 'gmm'> " +
		                    "<score saturation threshold, or 0 for +1/-1 quantization, or 'no' for no saturation>");
		System.exit(0);		                    
	}
	
	String listOfTests  = args[0];
	String svmDir = args[1];
    svmDir = FileNamesAndDirectories. replaceAndForceEndingWithSlash(svmDir);
    String extension = args[2];
    // The literal "no" turns clipping off. Any other value must parse as a double, and a parse
    // failure escapes main because it happens before the try block. A threshold of exactly 0
    // selects sign counting instead of clipping.
    boolean odoesNotUseSaturation = args[3].equals("no"); 
    double dsaturationThresold = Double.MAX_VALUE;
    if (!odoesNotUseSaturation){
        dsaturationThresold =  Double.parseDouble(args[3]);
		if (dsaturationThresold < 0.0){
		    System.out.println("Saturation threshold must be non-negative!");
    		System.exit(1);		                    
		}
    }

    DirectoryTree directoryTree = new DirectoryTree(svmDir, extension);
    String[] svmFiles = directoryTree. getFilesAsStrings();
    // Built before the try block, so a malformed or duplicate classifier file name ends main with
    // an uncaught exception rather than the exit-status-1 path.
    Hashtable hashtable = createHashtable(svmFiles);
    String[] allLabels = new String[] {"speaker", "ubm"};

    try{
        BufferedReader bufferedReader = new BufferedReader(new FileReader(listOfTests));
        String line = null;
        // Tokens from StringTokenizer are never empty, so the first trial always differs from this
        // value and always loads a classifier.
        String previousModelID = "";
        Classifier classifier = null;
        while ((line = bufferedReader.readLine()) != null){
             
             
             //
             // Get parameters
             //
             String[] tokens = getTokens(line);
             String modelID             = tokens[0];
             String parameterFileOwner  = tokens[1];
             String parameterFileName   = tokens[2];
             //
             // Check whether new model must be loaded from disk
             //
             if (!previousModelID.equals(modelID)){
                  //
                  // Get model ID as an integer number
                  //
                  Integer id = new Integer(modelID);
                  //
                  // Look-up the hashtable
                  //
                  if (hashtable.containsKey(id)){
                      int nfileIndex = ((Integer)(hashtable.get(id))).intValue();
                      String svmFile = svmFiles[nfileIndex];
                      // The loaded classifier stays in use for every following line with the same
                      // model ID.
                      classifier = Classifier.readClassifier(svmFile);
                 } else {
                     // Caught below: the stack trace is printed and the program exits with status
                     // 1, so results already printed remain but later trials are not scored.
                     throw new Exception("Hashtable does not contain the ID = "+modelID+" listed in file "+listOfTests);
                 } 
            }

 
            previousModelID = modelID;
            Pattern pattern = HTKInterfacer.getPatternFromFile(parameterFileName);
            Instances instances = WekaInterfacer.getInstances(allLabels, pattern, -1);
            double dtotalScore = Double.NaN;

            if (odoesNotUseSaturation){
                dtotalScore = getTotalScore(instances, classifier);
            } else if (dsaturationThresold == 0.0){
                dtotalScore = getTotalScoreUsingHamming(instances, classifier);
            } else {
                dtotalScore = getTotalScoreWithSaturation(instances, classifier, dsaturationThresold);
            }

            // Turns the sum into a mean per frame. For example, with sign counting, 10 frames of
            // which 7 score at least zero give 7 - 3 = 4, and 4 / 10 = 0.4. With zero frames the
            // sum is zero and the division yields NaN.
            dtotalScore /= (double)instances.numInstances();
            // Prints model ID, owner, mean score and a constant trailing 0, separated by spaces.
            System.out.println(modelID+" "+parameterFileOwner+" "+ dtotalScore+" 0");
       }
       bufferedReader.close();
    } catch (Exception ex){
        ex.printStackTrace();    
        System.exit(1);
    }  
    
 }
 
 /**
  * SVM is tested first, so an SVM always takes the negated branch even if it also matches a later
  * check. Other raw scorers are used unchanged. Distribution classifiers give the first class
  * probability minus the second.
  */
 private final static double getScore(Instance instance, Classifier classifier) throws Exception
 {  
     double dscore = 0.0;
     if (classifier instanceof SVM){
        dscore =  -1.0 * ((SVM)classifier).getRawScore(instance);     
     } else if (classifier instanceof RawScorer){
        dscore = ((RawScorer)classifier).getRawScore(instance);    
     } else if (classifier instanceof DistributionClassifier){
       DistributionClassifier svm = (DistributionClassifier) classifier; 
       double[] x = svm.distributionForInstance(instance);
       dscore = x[0] - x[1];
     } else {
        throw new Exception("Classifier not supported!");
    }     
    return dscore;
 }
 
 
    private static double getTotalScoreWithSaturation(Instances instances,
                                                     Classifier classifier,
                                                     double dsaturationThresold)
        throws Exception
   {
        int nnumberOfFrames = instances.numInstances();
        double dtotalScore = 0.0;
        for (int i = 0; i < nnumberOfFrames; i++) {
            Instance instance = instances.instance(i);
            double dscore = getScore(instance, classifier);

            // Clips each frame before summing. With threshold 2, scores 3.5, -0.5 and -4 become 2,
            // -0.5 and -2, for a sum of -0.5.
            if (dscore > dsaturationThresold){
                dscore = dsaturationThresold;
            } else if (dscore < -dsaturationThresold){
                dscore = -dsaturationThresold;
            }

            dtotalScore += dscore;
        }
        return dtotalScore;
   }
 
 
 
    private static double getTotalScore(Instances instances,
                                        Classifier classifier)
        throws Exception
   {
        int nnumberOfFrames = instances.numInstances();
        double dtotalScore = 0.0;
        for (int i = 0; i < nnumberOfFrames; i++) {
            Instance instance = instances.instance(i);
            double dscore = getScore(instance, classifier);
            dtotalScore += dscore;
        }
        return dtotalScore;
   }
 
    private static double getTotalScoreUsingHamming(Instances instances,
                                        Classifier classifier)
        throws Exception
   {
        int nnumberOfFrames = instances.numInstances();
        long ltotalScore = 0;
        for (int i = 0; i < nnumberOfFrames; i++)
        {
            Instance instance = instances.instance(i);
            double dscore = getScore(instance, classifier);
            // A score of exactly zero counts as +1. The long total is widened to double on return.
            if (dscore < 0.0){
                ltotalScore--;
            } else {
                ltotalScore++;
            }
        }
        return ltotalScore;
   }
 
 
   private static String[] getTokens(String line)
   {
        StringTokenizer stringTokenizer = new StringTokenizer(line);
        // Any line without exactly three whitespace-separated tokens stops the program with status
        // 1, and this includes blank lines.
        if (stringTokenizer. countTokens() != 3){
            System.out.println(line+"\ndoes not has 3 strings!");
            System.exit(1);
        }
        String[] tokens = new String[3];
        for (int i = 0; i < 3; i++){
            tokens[i] = stringTokenizer. nextToken();
        }        
        return tokens;
   }
 
  private static Hashtable createHashtable(String[] wavFiles)  throws Exception
  {
        Hashtable hashtable = new Hashtable(wavFiles.length);
        for (int i = 0; i < wavFiles.length; i++){
            //
            // Get the filename without extension
            //
            String fileName = wavFiles[i];
            fileName = FileNamesAndDirectories.getFileNameFromPath(fileName);
            StringTokenizer stringTokenizer = new StringTokenizer(fileName, ".");
            // Keeps the text before the first dot of the bare file name.
            fileName = stringTokenizer. nextToken();
            // Drops the first two characters. The rest must parse as an int: "ab0123.svm" gives
            // "ab0123", then "0123", then 123. A shorter stem throws
            // StringIndexOutOfBoundsException, and a non-numeric one throws NumberFormatException.
            fileName = fileName.substring(2);
            //
            // Add it to hashtable
            //
            Integer id = new Integer(Integer.parseInt(fileName));
            // Distinct names can map to the same ID, such as "ab012" and "cd12" both giving 12.
            // The later file then raises an exception that names the earlier one.
            if (hashtable.containsKey(id)){
                int nfileIndex = ((Integer)(hashtable.get(id))).intValue();
                throw new Exception("Hashtable already contains the entry "+id+" " +
                                    "from file "+wavFiles[nfileIndex]);
            }
            // Maps the ID to the file's position in the input array, which main uses to index
            // svmFiles.
            hashtable.put(id, new Integer(i));
        }
        return hashtable;
  }
  
 
}
