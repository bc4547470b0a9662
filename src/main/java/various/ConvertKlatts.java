/*
 * Reads a whitespace number matrix with 40 columns per row and prints it to standard output as a
 * parameter listing: a comment header with the total duration, then one line per row stamped with
 * its time in 10 ms steps.
 */
package various;

import edu.ucsd.asr.IO;

public class ConvertKlatts {


    public static void main (String argv[]) {
        if ( argv.length != 1 ) {
            System.out.println ("Usage: <input par file>" );
            System.exit(-1);
        }

        // read par file into x
        float[][] x = IO.readTextFiletoFloatMatrix( argv[0] );

        // check number of parameter columns
        if ( x[0].length != 40 ) {
            System.err.println ("Error: line has not 40 numbers! Example:");
            System.exit(1);
        }

        // compute duration in ms
        int duration = x.length * 10;

        // print output file
        System.out.println ( "/* Produced by imskpe */" );
        // Duration is rows times 10 ms, so 250 rows print DU : 2500.
        System.out.println ( "/*  DU : " + duration + " */" );
        System.out.println ( "/*  UI : 10 */" );
        System.out.println ( "/*  SR : 16000 */" );
        System.out.println ( "/*  NF : 5 */" );
        System.out.println ( "/*  SS : 2 */" );
        System.out.println ( "/*  CP : 1 */" );
        //                     0: 13   58 -274  64  74 -15  -6   9  -8   1   0  -4   0  -1   1   1  -1  -1  -1  -1  -1   0   0   0   0   0   0   0   0   0   0   0   0   0   0   0   0
        int time = 0;
        for ( int i = 0; i < x.length; i++ ) {
            // The first column is divided by 10 and every value cast to int, truncating toward
            // zero: 1234.0 prints as 123, and -274.9 in another column as -274.
            int f0 = (int) (x[i][0] / 10);
            System.out.print ( " " + time + ": " + f0 );
            for ( int j = 1; j < 40; j++ ) {
                System.out.print ( " " + ((int) x[i][j]) );
            }
            System.out.println ( "" );
            time += 10;
        }
    }
}
