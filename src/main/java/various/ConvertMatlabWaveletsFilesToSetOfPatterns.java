/*
 * Builds ten .sop files, one per digit suffix, from wavelet coefficient files at fixed paths: for
 * each suffix it reads the .coe and .len pair of every speaker name from index 46 on at level 5,
 * wraps each result in a Pattern and writes the collected set.
 */
package various;

import edu.ucsd.asr.DSP;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.SetOfPatterns;

public class ConvertMatlabWaveletsFilesToSetOfPatterns {
    public static void main ( String[] args ) {
        String[] filenames = {
            "ah", "ar", "at", "bc", "be", "bm", "bn", "cc", "ce", "cp",
            "df", "dj", "ed", "ef", "et", "fa", "fg", "fh", "fm", "fp", "fr", "fs", "ft",
            "ga", "gp", "gs", "gw",
            "hc", "hj", "hm", "hr",
            "ia", "ib", "im", "ip",
            "ja", "jh", "ka", "ke", "kg",
            "le", "lg",
            "mi",
            "nl", "np", "nt",
            "pc", "pg", "ph", "pr",
            "rk",
            "sa", "sl", "sr", "sw",
            "tc" };

        // Position in this array, not the suffix itself, numbers the output file, so the z files
        // go to the set ending 0.sop and the 1 files to the one ending 1.sop.
        String[] extensions = { "z", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

        String directory = "C:/Akclass/ECE259/";
        String wavelet = "db7";
        String levelOfInterest = "L5_";
        int nL = 5; // level of interest

        String initialDirectory = "..\\..\\..\\Databases\\Digits\\Test\\";
        String fileNameInitial = wavelet+"test_"+levelOfInterest;

        // the first 46 files form the training sequence and are skipped here
        int nnumOfFilesInTrainingSequence = 46;
        // With 56 names and 46 skipped, each digit set gets the ten names pc through tc.
        if ( nnumOfFilesInTrainingSequence > filenames.length ) {
            System.out.println ( "ERROR" );
            System.exit ( 1 );
        }

        int nparametricRepresentationType = 0; // 0 = matlab
        for ( int i = 0; i < 10; i++ ) {
            // create one set of patterns per digit
            System.out.println ( "Generating SOP for digit " + extensions[i] );
            PatternGenerator patternGenerator = null;
            // Each digit gets a fresh set with no generator attached, later written with
            // writeToFile given only the path.
            SetOfPatterns setOfPatterns = new SetOfPatterns ( patternGenerator );

            for ( int j = nnumOfFilesInTrainingSequence; j < filenames.length; j++ ) {
                // For example pc with suffix z gives C:/Akclass/ECE259/pczdb7, to which .coe and
                // .len are appended.
                String thisFileName = directory + filenames[j] + extensions[i] + wavelet;
                double[][] dcoef = DSP.readWaveletFile (
                                                        thisFileName + ".coe", // filename containing coefficients
                                                        thisFileName + ".len", // filename containing length
                                                        nL
                                                        );
                Pattern p = new Pattern ( dcoef );
                if ( p == null )
                    System.out.println ( "Error in " + thisFileName + ": null Pattern !" );
                else
                    setOfPatterns.addPattern ( p );
            }
            // For i = 0 this ends in Test\db7test_L5_0.sop under the relative Databases path.
            String patternsfile = initialDirectory + fileNameInitial + i + ".sop";
            setOfPatterns.writeToFile ( patternsfile );
            System.out.println ( setOfPatterns.getNumberOfPatterns() + " patterns wrote to " + patternsfile + "." );
        }
    }
}
