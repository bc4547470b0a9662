/*
 * Exercises TableOfLabels by building tables from predefined types and from label arrays,
 * printing, querying, saving and reloading them; static helpers print IPA characters and format
 * bytes and chars as hex.
 */
package debug;

import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

import java.io.UnsupportedEncodingException;

/**
 * Tests input/output and query operations of {@link TableOfLabels}.
 */
public class TableOfLabelsTest {

  public static void main( String[] args ) {

    TableOfLabels.Type type = null;
    TableOfLabels tableOfLabels = null;

    type = TableOfLabels.Type.ISIP41;
    tableOfLabels = new TableOfLabels( type );
    Print.dialog( type.toString() );
    Print.dialog( tableOfLabels );
    // System.exit ends the program here with status 1, so main's remaining statements do not run.
    System.exit( 1 );

    String[][] silTable = {{"sil"}};
    TableOfLabels singleEntryTableOfLabels = new TableOfLabels( silTable );
    Print.dialog( singleEntryTableOfLabels.toString() );
    System.exit( 1 );

    type = TableOfLabels.Type.TIMIT39;
    tableOfLabels = new TableOfLabels( type );
    System.out.println( type.toString() );
    System.out.println( tableOfLabels.toString() );

    type = TableOfLabels.Type.TIMIT48;
    tableOfLabels = new TableOfLabels( type );
    System.out.println( type.toString() );
    System.out.println( tableOfLabels.toString() );
    System.exit( 1 );
    
    // Each inner array lists the labels of one table entry, so the fourth row holds s, z, t and v.
    String[][] table = { {"ah","ay","az"}, {"b"}, {"p"}, {"s","z","t","v"} };
    tableOfLabels = new TableOfLabels( table );
    System.out.println( tableOfLabels.toString() );

    int nentryNumber = 3;
    int nnumberOfLabels = tableOfLabels.getNumberOfLabels( nentryNumber );
    String[] labels = tableOfLabels.getLabels( nentryNumber );
    for( int i = 0; i < nnumberOfLabels; i++ ) {
      System.out.println( "Table entry " + nentryNumber 
                        + " corresponds to label: "
                        + labels[i]
                        );
    }
    String label = "uw";
    nentryNumber = tableOfLabels.getEntry( label );
    System.out.println( "Label " + label + " corresponds to table entry: "
                      + nentryNumber
                      );
    tableOfLabels.writeToFile( "test" );
    tableOfLabels = new TableOfLabels( "test.TBL.txt" );
    System.out.println( "test reading table from file" );
    System.out.println( tableOfLabels.toString() );
  }
  /**
   * Print all the IPA phon UNICODE symbols.
   */
  private static void printIPAUnicode() {

    // The loop covers 0x250 up to but not including 0x2AF (687), the IPA range named above, one
    // character per step.
    int nstart = 592;
    int nend = 687;
    try {
      for( int i = nstart; i < nend; i++ ) {
        // Splitting i into high and low bytes and decoding them as UTF-16BE yields the single char
        // with code point i, e.g. 0x250 gives bytes 0x02, 0x50.
        byte[] bytes = { (byte)( i >> 8 ), (byte)( i & 0xff ) }; 
        String t = new String( bytes, "UTF-16BE" );
        System.out.print( t );
        System.out.print( "\u0250 " + Integer.toHexString( i ) + " " );
      }
    } catch( UnsupportedEncodingException e ) {
    }
  }

  public static String byteToHex( byte b )
  {
    // Returns hex String representation of byte b

    char hexDigit[] =
            {
            '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
                };

    // The & 0x0f after the shift drops the sign bits a negative byte carries: for (byte)0xAB,
    // which is -85, b >> 4 is -6 and masking leaves 0xA, so the result is "ab".
    char[] array =
      {
      hexDigit[ ( b >> 4 ) & 0x0f],
          hexDigit[ b & 0x0f]
          };

    return new String( array );
  }

  public static String charToHex( char c )
  {
    // Returns hex String representation of char c
    byte hi = (byte) (c >>> 8);
    byte lo = (byte) (c & 0xff);
    return byteToHex( hi ) + byteToHex( lo );
  }

}
