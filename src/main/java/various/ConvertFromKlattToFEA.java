/*
 * Reads each .klatt text file under the input directory, where a header line precedes one line of
 * 48 numbers per frame, keeps 24 of the 48 columns in their original order, and writes them as one
 * pattern in an FEA file with the same base name in the output directory. The static block builds
 * the shared frame buffer and column mask once; per file, readKlattFile fills the buffer and
 * returns the frame count, and main compacts the kept columns into a right-sized array before
 * writing.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;

import java.io.BufferedReader;
import java.util.StringTokenizer;

/**
 *   Remove extra columns from Klatt parameters and transform it to FEA file
 */
public class ConvertFromKlattToFEA {

    /**
     * Row capacity of the shared buffer; a file with more frame lines than this makes
     * readKlattFile hit an index error, which it catches, so only the frames stored before it are
     * returned.
     */
    private static final int    m_maximumNumberOfFrames = 3000;
    /**
     * Overwritten on each read and shared across files; rows past the current frame count still
     * hold data from earlier files, so callers must stop at the count readKlattFile returns.
     */
    private static       float[][]  m_fparameters;
    private static final int      m_nnumOfInputParameters = 48;
    /**
     * Entries default to false, so only indices set true in the static block are copied to the
     * output.
     */
    private static        boolean[]  m_okeepParameter;
    private static        int      m_nnumOfOutputParameters;

    // static constructo invoked only once
    static {
        m_fparameters = new float[ m_maximumNumberOfFrames ][ m_nnumOfInputParameters ];
        m_okeepParameter = new boolean[ m_nnumOfInputParameters ];

        // set which parameters to keep (from 0 to 47)
        m_okeepParameter[   0 ] = true;
        m_okeepParameter[   1 ] = true;
        m_okeepParameter[   2 ] = true;

        m_okeepParameter[   4 ] = true;

        m_okeepParameter[   6 ] = true;
        m_okeepParameter[   7 ] = true;
        m_okeepParameter[   8 ] = true;
        m_okeepParameter[   9 ] = true;
        m_okeepParameter[  10 ] = true;

        m_okeepParameter[  13 ] = true;
        m_okeepParameter[  14 ] = true;
        m_okeepParameter[  15 ] = true;
        m_okeepParameter[  16 ] = true;

        m_okeepParameter[  18 ] = true;

        m_okeepParameter[  20 ] = true;

        m_okeepParameter[  23 ] = true;
        m_okeepParameter[  24 ] = true;
        m_okeepParameter[  25 ] = true;
        m_okeepParameter[  26 ] = true;

        m_okeepParameter[  31 ] = true;
        m_okeepParameter[  32 ] = true;
        m_okeepParameter[  33 ] = true;
        m_okeepParameter[  34 ] = true;

        m_okeepParameter[  36 ] = true;

        // Counts the true entries, 24 here, which sizes each output row and the generator
        // dimension.
        m_nnumOfOutputParameters = 0;
        for ( int i = 0; i < m_okeepParameter.length; i++ )
            if ( m_okeepParameter[i] )
                m_nnumOfOutputParameters++;
    }
    public static void main ( String[] args ) {
        if ( args.length != 2 ) {
            Print.dialog("Usage: <input directory with .klatt files> <output FEA directory>");
            System.exit(1);
        }
        String    indir  = args[0];
        String    outdir = FileNamesAndDirectories.replaceAndForceEndingWithSlash( args[1] );
        DirectoryTree dt     = new DirectoryTree ( indir, "klatt" );
        String[]  files  = dt.getFilesAsStrings();
        for ( int i = 0; i < files.length; i++ ) {
            String    onlyFile = FileNamesAndDirectories.getFileNameFromPath( files[i] );
            IO.showCounter( i );
            // generate output file name
            String    outFile  = outdir + FileNamesAndDirectories.substituteExtension( onlyFile, "FEA" );
            // load parameters to m_fparameters
            int       nnumberOfFrames = readKlattFile ( files[i] );
            // delete columns from parameters
            float[][] fparameters = new float[ nnumberOfFrames ][ m_nnumOfOutputParameters ];
            // shift is the next free output column, so kept columns keep their order: input column
            // 4 lands in output column 3 and column 6 in column 4, since 3 and 5 are skipped.
            for ( int j = 0; j < nnumberOfFrames; j++ ) {
                int shift = 0;
                for ( int k = 0; k < m_nnumOfInputParameters; k++ ) {
                    if ( m_okeepParameter[k] ) {
                        fparameters[j][shift] = m_fparameters[j][k];
                        shift++;
                    }
                }
            }
            // write processed parameters in FEA format
            Pattern          pattern  = new Pattern ( fparameters );
            // Dimension and name follow the mask count, so with 24 kept columns the generator is
            // named klatt_24.
            PatternGenerator patternGenerator = new EmptyPatternGenerator ( m_nnumOfOutputParameters, "klatt_"+m_nnumOfOutputParameters );
            SetOfPatterns    setOfPatterns    = new SetOfPatterns ( patternGenerator );
            setOfPatterns.addPattern ( pattern );
            // write file to disk
            setOfPatterns.writeToFile (
                                       outFile,
                                       FileNamesAndDirectories.substituteExtension( onlyFile, "klatt" ),
                                       "SENTENCE"
                                       );
        }
    }

    /**
     * Skips the first line, then parses each later line into the next buffer row; a line with
     * other than 48 tokens, an empty one included, throws, and any exception is printed and the
     * reader closed, so the return value counts only complete rows stored before the failure.
     */
    private static int readKlattFile ( String fileName ) {
        int nframeIndex = 0;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = IO.openBufferedReader( fileName );
            String line = null;
            /* skip the header: */
            bufferedReader.readLine();
            /* read the rest: */
            while ( ( line = bufferedReader.readLine() ) != null ) {
                StringTokenizer stringTokenizer = new StringTokenizer ( line );
                String number;
                int    count = 0;
                while ( stringTokenizer.hasMoreTokens() ) {
                    number = stringTokenizer.nextToken();
                    m_fparameters[nframeIndex][count] = Float.parseFloat( number );
                    count++;
                }
                if ( count != m_nnumOfInputParameters ) {
                    throw ( new Exception ( "Error in logic: " + count + " != " + m_nnumOfInputParameters ) );
                }
                nframeIndex++;
            }
            bufferedReader.close();
        }
        catch ( Exception e ) {
            e.printStackTrace();
            IO.close( bufferedReader );
        }
        return nframeIndex;
    }
}
