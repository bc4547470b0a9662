package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HeaderProperties;

import garnotro.CMPropertiesSet;

public class ConvertSPK2TRN {

    /**
     * Copies the header properties of an SPK file into a file with the same base name and
     * extension TRN, e.g. a.spk becomes a.TRN. Only the header properties are carried over.
     */
    public static void main ( String[] args ) {
        // check arguments
        if ( args.length != 1 ) {
            System.out.println ( "Usage: ConvertSPK2TRN <SPK file name>" );
            System.exit ( 1 );
        }
        // get args
        String    fileName = args[0];
        // check extenion
        if ( ! FileNamesAndDirectories.getExtension ( fileName ).equalsIgnoreCase ( "SPK" ) ) {
            System.out.println ( "Input file MUST have extension (case ignored) = SPK" );
            System.exit ( 1 );
        }
        // form file name for training model file .TRN
        String    outputFileName = FileNamesAndDirectories.substituteExtension( fileName, "TRN" );

        // load SPK file
        CMPropertiesSet newCMPropertiesSet = new CMPropertiesSet( fileName );

        // get set of header properties
        HeaderProperties headerProperties = newCMPropertiesSet.getHeaderProperties();

        // write to new file with header 
        headerProperties.writeToFileWithHeader( outputFileName );

        System.out.println ( "Wrote " + outputFileName );
    }
}
