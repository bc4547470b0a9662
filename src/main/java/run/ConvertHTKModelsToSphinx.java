package run;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.MFCCPatternGenerator;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.SetOfSharedContinuousHMMs;
import edu.ucsd.asr.SphinxInterfacer;

/**
 * Convert a file with models in the HTK format into an output dir with files
 * in the Sphinx format. 
 */
public class ConvertHTKModelsToSphinx
{
  /**
   * See class description.
   */
  public static void main(String [] args)
  {
    if (args.length != 2) {
      System.out.println("Usage: <input HTK file with plain set of HMMs> <output dir for Sphinx files>");
      System.exit(1);
    } 
    String inputFileInHTKFormat = args[0];
    // A trailing slash is forced so the Sphinx file names can be appended directly to the
    // directory.
    String outputDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);

    SetOfPlainContinuousHMMs hmms =  HTKInterfacer.getPlainHMMsFromFile(inputFileInHTKFormat,
        new MFCCPatternGenerator(512,
          160, 16000.0, 512));
    // The Sphinx writer takes a shared set, so the plain set is converted first.
    SetOfSharedContinuousHMMs sharedHMMs = hmms.convertToSharedHMMs(); 
    SphinxInterfacer.writeSetOfSharedHMMs(sharedHMMs, outputDir); 
    System.out.println("Wrote output files to directory "+outputDir);
  }
}
