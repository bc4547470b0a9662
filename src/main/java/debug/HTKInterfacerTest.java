/*
 * Converts an HMM file in HTK format to the Spock zip format, then reads the same HTK file into a
 * SetOfPlainContinuousHMMs and writes it back out in HTK format. Both steps build an
 * MFCCPatternGenerator with the same four arguments. The code after the first exit converts a data
 * locator file into an MLF label file, reads HMMs with a 39-value EmptyPatternGenerator and writes
 * them to a JAR, and converts an MLF label file back into a data locator file.
 */
package debug;

import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.MFCCPatternGenerator;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

/**
 *  Converts HTK HMMs to Spock HMMs, and back.
 */
public class HTKInterfacerTest
{
   /**
    *  The main method.
    */
   public static void main(String[] args)
   {
      String inputFileInHTKFormat = "G:/hmms.txt";
      String outputFileInSpockFormat = "g:/hmms_digits.zip";
      HTKInterfacer.convertHMMs(inputFileInHTKFormat, outputFileInSpockFormat,
         new MFCCPatternGenerator(640, 200, 20000, 1024));

      // The rewrite goes to a separate file, so the HTK input is left in place next to the
      // regenerated copy.
      SetOfPlainContinuousHMMs hmms = HTKInterfacer.getPlainHMMsFromFile(
      inputFileInHTKFormat, new MFCCPatternGenerator(640, 200, 20000, 1024));
      hmms.writeToHTKFile("g:/hmms_v2.txt");


      System.exit(1);
      // Create a files with all the labels for each utterance of the training
      // set
      String outputMLFFileName = "C:/simulations/htk_mfcc_e_d_a/" +
         "transcriptions/monophones/train/Transcriptions.txt";
      String inputDataLocatorFileName = "C:/simulations/mfcc_e_d_a/" +
      "transcriptions/monophones/sentences/train.DTL";
      float samplingFrequency = 16000;
      // Labels come from the TIMIT48 table, and 16000 Hz is passed as the sampling frequency for
      // the conversion.
      TableOfLabels tableOfLabels = new TableOfLabels(
         TableOfLabels.Type.TIMIT48);
      HTKInterfacer.convertDataLocatorToMLFLabelFile(outputMLFFileName,
         inputDataLocatorFileName, samplingFrequency, tableOfLabels);
      System.exit(1);

      // Test that the HTKInferface can read the HMMs with no errors
      String hmmsFileName = "C:/timit_simulations/htk_mfcc_e_d_a/" +
         "hmms/monophones/isolated/finalmodels/hmms.txt";
      PatternGenerator patternGenerator = new EmptyPatternGenerator(39);
      SetOfPlainContinuousHMMs setOfPlainContinuousHMMs =
         HTKInterfacer.getPlainHMMsFromFile(hmmsFileName, patternGenerator);
      setOfPlainContinuousHMMs.writeToJARFile("besta.jar");
      System.exit(1);

      String dir = "c:/htk/transcriptions/triphones/test/";
      String input = dir + "Transcriptions.txt";
      String output = dir + "Transcriptions.DTL";
      String dataDir = "c:/htk/mfcc/mfcc_e_d_a/test/data/";
      HTKInterfacer.convertMLFLabelFileToDataLocatorFile(input, "mfc", dataDir,
         output, 16000, true);
   }
}
