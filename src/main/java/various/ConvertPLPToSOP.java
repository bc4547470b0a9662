/*
 * Builds ten .sop files, one per digit suffix, each holding one Pattern for each of the 46 speaker
 * names, read from that speaker's .binrasta file as an 8-column matrix; inputs and outputs share
 * one fixed directory.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.SetOfPatterns;

public class ConvertPLPToSOP {
    public static void main ( String[] args ) {

        String[] fileName = {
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
        String[] digit = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "z"};

        final int nspaceDimension = 8;
        String directory = "C:\\Akworks\\Databases\\Digits\\WithoutSilenceBigEndian\\Train\\";
        String extension = "binrasta";
        String sopFilename = "trrasta"; // without a digit in the extension and the final .sop
        int nparametricRepresentationType = 200;

        for  ( int j = 0; j < digit.length; j++ ) {
            // The loop index, not digit[j], goes into the name: suffix 1 writes 200trrasta0.sop
            // and suffix z writes 200trrasta9.sop, with 200 taken from
            // nparametricRepresentationType.
            String setOfPatternsFileName = directory + nparametricRepresentationType + sopFilename
                                           + j + ".sop";
            System.out.println ( "Creating file " + setOfPatternsFileName );
            PatternGenerator patternGenerator = null;
            SetOfPatterns    setOfPatterns    = new SetOfPatterns ( patternGenerator );
            for ( int i = 0; i < fileName.length; i++ ) {
                // read the next PLP file into dparameters
                String completePath = directory + fileName[i] + digit[j] + "." + extension;
                // nspaceDimension is passed as the column count of the returned matrix.
                double[][] dparameters = IO.readMatrixFromBinFile ( completePath, nspaceDimension );
                Pattern p = new Pattern ( dparameters );
                // store into the SetOfPatterns
                setOfPatterns.addPattern ( p );
            }
            setOfPatterns.writeToFile ( setOfPatternsFileName );
            System.out.println ( setOfPatterns.getNumberOfPatterns() + " patterns wrote." );
        }
    }
}
