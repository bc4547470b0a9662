package various;

import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;

import garnotro.CMPropertiesSet;

/*
 Converts a file following the HeaderProperties convention to the garnotro format
 */

public class ConvertTRN2SPK {

    /**
     * Reverse of ConvertSPK2TRN. Reads the header properties of the input and writes them in the
     * garnotro format. The output name is used as given, with no extension check.
     */
    public static void main ( String argv[] ) {
        if ( argv.length != 2 ) {
            System.out.println ( "Usage: <input file name following HeaderProperties convention> <output file following garnotro>" );
            System.exit ( 1 );
        }

        String inputFileName  = argv[0];
        String outputFileName = argv[1];

        // get header properties from file
        HeaderProperties headerProperties = new FileWithHeaderReader( inputFileName ).getHeaderProperties();

        // write to new file
        CMPropertiesSet newCMPropertiesSet = new CMPropertiesSet( headerProperties );
        newCMPropertiesSet.writeToFile( outputFileName );

        System.out.println ( "Wrote " + outputFileName );
    }
}
