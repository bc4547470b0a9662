/*
 * Converts a whitespace-separated table whose first line holds column names into WEKA ARFF text on
 * standard output: every column but the last is declared numeric, the last as nominal {Yes,No},
 * and each later line is echoed with commas between its tokens.
 */
package various;

import edu.ucsd.asr.IO;

import java.util.StringTokenizer;

// Convert PRMATTABLE matlab tables to arff for WEKA

public class ConvertMatlabTableToARFF {

    public static void main ( String[] args ) {
        if ( args.length != 1 ) {
            System.out.println ( "Usage: <table file>" );
            System.out.println ( "It will print to stdout." );
            System.exit ( 1 );
        }

        String   fullpath = args[0];
        // read table from disk
        String[] lines = IO.readArrayOfStringsFromFile ( fullpath );
        // tokenize the first row to get the number of attributes
        StringTokenizer stringTokenizer = new StringTokenizer ( lines[0] );
        // The header's token count fixes how many tokens are read from every data line; a shorter
        // line throws NoSuchElementException and tokens past that count are dropped.
        final int nnumberOfAttributes = stringTokenizer.countTokens();
        String[]  header = new String[ nnumberOfAttributes ];

        System.out.println ( "@relation '" + args[0] + "'\n" );
        for ( int i = 0; i < ( nnumberOfAttributes - 1 ); i++ ) {
            header[i] = (String) stringTokenizer.nextElement();
            System.out.println ( "@attribute " + header[i].trim() + " numeric" );
        }
        header[ nnumberOfAttributes - 1 ] = (String) stringTokenizer.nextElement();
        System.out.println ( "@attribute " + header[ nnumberOfAttributes - 1 ].trim() + " {Yes,No}" );
        System.out.println ( IO.m_NEW_LINE + "@data" );

        // now print all the rest

        for ( int i = 1; i < lines.length; i++ ) {
            stringTokenizer = new StringTokenizer ( lines[i] );
            for ( int j = 0; j < ( nnumberOfAttributes - 1 ); j++ ) {
                String t = (String) stringTokenizer.nextElement();
                System.out.print ( t + "," );
            }
            System.out.println ( (String) stringTokenizer.nextElement() );
        }
    }
}
