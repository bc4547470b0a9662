package run;

import edu.ucsd.asr.SetOfSharedContinuousHMMs;
import edu.ucsd.asr.SphinxInterfacer;

/**
 * Convert a directory with models in 
 * the ISIP format into an output dir with files in the Sphinx format.
 */
public class ConvertISIPModelsToSphinx
{
  /**
   * See class description.
   */
  public static void main(String [] args)
  {
    if (args.length != 2) {
      System.out.println("Usage: <input dir> <output dir>");
      System.exit(1);
    }
    String dir = args[0];
    String outDir = args[1];

    // The file names are appended to dir with no separator, so the input directory argument must
    // end with a slash.
    String transitionsTextFileName = dir+"transitions.txt";
    String statesBinaryFileName = dir+"states.bin";
    String tiedModelsTextFileName = dir+"tied_models.txt";
    String tiedPhonesTextFileName = dir+"tied_phones.txt";

    // Load the HMMs
    SetOfSharedContinuousHMMs hmms =
      new SetOfSharedContinuousHMMs(transitionsTextFileName,
          statesBinaryFileName,
          tiedModelsTextFileName,
          tiedPhonesTextFileName);

    SphinxInterfacer.writeSetOfSharedHMMs(hmms, outDir);
  }
}
