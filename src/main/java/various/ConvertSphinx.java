package various;

import edu.ucsd.asr.IO;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
   ConvertSphinx:

   A simple application that reads the triphone entries of a Sphinx
   mdef file and counts them.

*/

public class ConvertSphinx {
    /**
     * Counts distinct triphone keys in the file. A repeated key ends the run with exit code 1.
     */
    public static void main ( String argv[] ) {
        // check arguments
        if ( argv.length != 1 ) {
            System.out.println ( "Usage: <Sphinx mdef file>" );
            System.exit ( 1 );
        }

        // read whole mdef file
        String   file = argv[0];
        String[] lines = IO.readArrayOfStringsFromFile ( file );
        System.out.println ( "Read " + lines.length + " lines" );
        // create a map between triphone string and an integer counter
        HashMap hashMap = new HashMap ( 3 * lines.length );
        // create triphones list
        int ncounter = 0;
        // The first 10 lines are skipped. Every line from there on must parse as an Entry.
        for ( int i = 10; i < lines.length; i++ ) {
            IO.showCounter ( i );
            Entry entry = new Entry ( lines[i] );
            // The key is built from the fields in parse order. For the example line in Entry it is
            // "aa-CD+em".
            String  triphone = entry.lft + "-" + entry.base + "+" + entry.ri;
            if ( hashMap.containsKey( triphone ) ) {
                System.out.println ( "ERROR" );
                System.exit ( 1 );
            }
            else {
                hashMap.put( triphone, new Integer( ncounter ) );
                ncounter++;
            }
        }
        System.out.println ( ncounter + " triphones" );


    }


    private static class Entry {
        public String base;
        public String lft;
        public String ri;
        public String p;
        public String attribute;
        public int    ntmat;
        public int[]  nstates;

        /**
         * Splits on whitespace. The first six fields are required in this order, or
         * NoSuchElementException is thrown, and the sixth must parse as an int.
         */
        public Entry ( String line ) {
            // for instance:
            // CD      aa      em      n       SEEN    3       0       3       4       196     0       0
            StringTokenizer stringTokenizer = new StringTokenizer( line );
            base       = stringTokenizer.nextToken().trim();
            lft        = stringTokenizer.nextToken().trim();
            ri         = stringTokenizer.nextToken().trim();
            p          = stringTokenizer.nextToken().trim();
            attribute  = stringTokenizer.nextToken().trim();
            ntmat      = Integer.parseInt ( stringTokenizer.nextToken().trim() );
            // read the nstates, which is a variable number of unknown numbers up to
            // both end of line OR cross coarticulation triphone number ( see Kai-Fu thesis )
            StringBuffer stringBuffer = new StringBuffer( "" );
            while ( stringTokenizer.hasMoreTokens() ) {
                stringBuffer.append( stringTokenizer.nextToken() + " " );
            }
            // need to reparse, to count states
            stringTokenizer = new StringTokenizer( stringBuffer.toString() );
            // last one is crossctx_id which we do not use
            nstates = new int[ stringTokenizer.countTokens() - 1 ];
            // All remaining tokens except the last become nstates. The example line leaves 0 3 4
            // 196 0 0, giving five entries. A line with no tokens after the sixth makes the length
            // -1 and throws NegativeArraySizeException.
            for ( int i = 0; i < nstates.length; i++ ) {
                nstates[i] = Integer.parseInt ( stringTokenizer.nextToken().trim() );
            }
        }
        public String toString() {
            return base + " " + lft + " " + ri + " " + p + " " + attribute + " " + ntmat + " nstates = "
                   + nstates.length;
        }
    }
}
