/*
 * Checks TIDigitsPathOrganizer by parsing one fixed file name first, then building an organizer
 * for every file a DirectoryTree collects under a root directory with the "WAV" filter, printing
 * each path, its toString and its unique name.
 */
package debug;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.TIDigitsPathOrganizer;

import java.util.Enumeration;
import java.util.Vector;

public class TIDigitsPathOrganizerTest {

  //////////////////////////////////////////////////////////////////////////////
  // public methods
  //////////////////////////////////////////////////////////////////////////////
  public static void main( String[] args ) {

    TIDigitsPathOrganizer tIDigitsPathOrganizer = null;

    tIDigitsPathOrganizer = 
      new TIDigitsPathOrganizer( "testwomancc192b.wav" );
    System.out.println( tIDigitsPathOrganizer.getUniqueName() );

    String directory = "g:\\tidigits\\";
    // The listing is written to test.txt before the walk, and the final count is the size of the
    // same vector that was enumerated.
    DirectoryTree directoryTree = new DirectoryTree( directory, "WAV" );
    directoryTree.writeToFile( "test.txt" );
    Vector filesVector = directoryTree.getFiles();
    Enumeration enumeration = filesVector.elements();
    while( enumeration.hasMoreElements() ) {
      String file = (String)enumeration.nextElement();
      System.out.println( file );
      tIDigitsPathOrganizer = 
        new TIDigitsPathOrganizer( file );
      System.out.println( tIDigitsPathOrganizer.toString() );
      System.out.println( tIDigitsPathOrganizer.getUniqueName() );
    }
    int nnumberOfFiles = filesVector.size();
    System.out.println( nnumberOfFiles + " files." );
  }
}
