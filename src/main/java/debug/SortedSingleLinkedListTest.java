package debug;

import edu.ucsd.asr.Print;
import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.SortedSingleLinkedList;
import edu.ucsd.tree.tokens.TokenList;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class validates the behavior of ragged arrays of hypotheses 
 * and its supporting classes.
 * @see SortedSingleLinkedList
 */

public class SortedSingleLinkedListTest
{
  //-- constants
  /// number of test cases 
  final static int testCases = 100;

  /**
   * The main function checks the behavior of SortedSingleLinkedList
   * by comparing its behavior with a reliable generic implementation
   * of sorted maps--the TreeMap.
   */
  public static void main( String[] args )
  {
    Random indexRandom = new Random(); // random number generator for index
    Random scoreRandom = new Random(); // random number generator for scores
    TreeMap tree = new TreeMap(); // reference implementation
    SortedSingleLinkedList list = new SortedSingleLinkedList(); // implementation under test

    // generate a repeated test case
    int repeatNumber = Math.abs( indexRandom.nextInt() );
    // The repeat token goes into the list now and again after the loop, but into the tree only
    // once. The counts below line up only if the list keeps a single entry for that index.
    float repeatDecimal = scoreRandom.nextFloat();
    System.out.println( "\n/***** TEST FOR INSERTION *****/\n" );
    list.insertObject( new SimpleToken( repeatNumber, repeatDecimal, "repeat" ) );

    // generate many test cases
    for( int i = 0; i < testCases; i++ )
    {
      int number = Math.abs( indexRandom.nextInt() );
      float decimal = scoreRandom.nextFloat();
      SimpleToken token = new SimpleToken( number, decimal, "dummy" );
      // TreeMap keeps one value per key, in ascending key order, so walking it gives the order the
      // list should have when sorted by index.
      tree.put( new Integer( number ), new Float( decimal ) );
      list.insertObject( token );
    }
    // Second insert with the same index and score. If the list recombines tokens with equal index,
    // the equal score leaves the stored entry unchanged.
    list.insertObject( new SimpleToken( repeatNumber, repeatDecimal, "repeat" ) );
    tree.put( new Integer( repeatNumber ), new Float( repeatDecimal ) );

    // check 
    Collection values = tree.values(); // get scores in implementation sorted order
    Set keys = tree.keySet();   // get indices in implementation sorted order
    Iterator cIterator = values.iterator();
    Iterator kIterator = keys.iterator();
    boolean flag = true;

    System.out.println( "Testing sorted single link list vs TreeMap\nA dot (.) in status means that entries are equal\nList Index | List Score | String | Tree Map Key | Tree Map Value | Status" );
    // testCases+1 rows: 100 random tokens plus the repeat, assuming no two random indices
    // collided. A collision shrinks the tree, and its iterators then throw NoSuchElementException.
    for( int i = 0; i < ( testCases+1 ); i++ )
    {
      SimpleToken st = (SimpleToken) list.getNext();
      Object o1 = kIterator.next();
      Object o2 = cIterator.next();

      System.out.print( st.toString() + "\t    " + o1.toString() + "\t  " + o2.toString() );

      /* status:
         sorted properly (that's what we hope)
      */
      System.out.print( "\t    " );
      // Integer.equals is true only for another Integer of the same value, so the index is boxed
      // before comparing.
      if( !( o1.equals( new Integer( st.getIndex() ) ) ) )
      {
        flag = false;
        System.out.print( "Indeces DON'T match " );
      }
      
      // Float.equals compares bit patterns, so scores must come back exactly as stored.
      if( !( o2.equals( new Float( st.getScore() ) ) ) )
      {
        System.out.print( "Scores DON'T match " );
        flag = false;
      }
      System.out.println( "." );
    }
    if( flag )
    {
      System.out.println( "\n\tEverything seems to be OK" );
    }
    else
    {
      System.out.println( "\n\tSome results don't match." );
    }

    // test addoffset
    System.out.println( "\n/***** TEST FOR ADDOFFSET; ADDING RANDOM OFFSET *****/\n" );
    System.out.println( "       Orginal Values        |     Offset Values             |   Offset" );
    // The offset lies in [0, 1). The last column is the original score minus the new one. If every
    // score gets the offset, each row shows the same negative value: 0.5 with offset 0.25 gives
    // 0.75 and -0.25.
    TokenList offsetList = list.addOffset( indexRandom.nextFloat() );
    // Both lists are rewound because the check above already walked list to its end.
    offsetList.resetIterator();
    list.resetIterator();
    for( int i = 0; i < ( testCases+1 ); i++ )
    {
      SimpleToken st1 = (SimpleToken)list.getNext();
      SimpleToken st2 = (SimpleToken)offsetList.getNext();
      System.out.println( st1.toString() + "\t" + st2.toString() + "\t" + ( st1.getScore() - st2.getScore() ) );
    }
    
    // test addlist
    System.out.println( "\n/***** TEST FOR ADDLIST *****/\n" );
    TokenList newList = new SortedSingleLinkedList();
    TokenList currentList = new SortedSingleLinkedList();

    // These tokens also go into the tree, so the tree holds the expected contents after the merge.
    for( int i = 0; i < testCases; i++ )
    {
      int number = Math.abs( scoreRandom.nextInt() );
      float decimal = indexRandom.nextFloat();
      SimpleToken token = new SimpleToken( number, decimal, "new" );
      tree.put( new Integer( number ), new Float( decimal ) );
      newList.insertObject( token );
    }
    // Only list is checked afterwards; the list made for currentList above is replaced on the next
    // line.
    list.addListAndInitialize( newList );
    currentList = list;

    // check 
    values = tree.values(); // get scores in implementation sorted order
    keys = tree.keySet();   // get indeces in implementation sorted order
    cIterator = values.iterator();
    kIterator = keys.iterator();
    flag = true;
   
    System.out.println( "Adding a new list to the previous one\nList Index | List Score | String | Tree Map Key | Tree Map Value | Status" );
    currentList.resetIterator();
    // The loop stops when the tree runs out, so extra entries in the list are not visited here.
    // The size lines at the end show that case.
    for( int i = 0; cIterator.hasNext(); i++ )
    {
      SimpleToken st = (SimpleToken) currentList.getNext();
      Object o1 = kIterator.next();
      Object o2 = cIterator.next();

      System.out.print( st.toString() + "\t    " + o1.toString() + "\t  " + o2.toString() );

      /* status:
         sorted properly (that's what we hope)
      */
      System.out.print( "\t    " );
      if( !( o1.equals( new Integer( st.getIndex() ) ) ) )
      {
        flag = false;
        System.out.print( "Indeces DON'T match " );
      }
      
      if( !( o2.equals( new Float( st.getScore() ) ) ) )
      {
        System.out.print( "Scores DON'T match " );
        flag = false;
      }
      System.out.println( "." );
    }
    if( flag )
    {
      System.out.println( "\n\tEverything seems to be OK" );
    }
    else
    {
      System.out.println( "\n\tSome results don't match." );
    }

    // get and print size and see if there is an off-by-one error
    System.out.println( "\nSize of list is " + list.size() + "." );
    System.out.println( "Size of tree is " + tree.size() + "." ); 
  }

  /**
    * This class is the ragged hypotheses representation.
    * Each hypotheses is represented by an integer index
    * and a score.
    * The index represents an integer index.
    */

  public static class SimpleToken implements SmartComparable
  {
    //----CONSTANTS
    final private static int m_ndisplay = 6;
    /**
     * Padding for toString, filled once when the class loads.
     */
    final private static byte[] m_spaces = new byte[m_ndisplay];
    static
    {
      for( int i = 0; i < m_ndisplay; i++ )
      {
	m_spaces[i] = 32;
      }
    }

    /// displays value of an entry
    public String toString()
    {
      String score = String.valueOf( m_fscore );
      int n = score.length();
      // Pads or cuts the score text to exactly m_ndisplay characters: "0.5" gains three padding
      // bytes and "0.12345678" becomes "0.1234".
      if( n < m_ndisplay )
      {
	score += new String( m_spaces, 0, m_ndisplay-n );
      }
      else
      {
	score = score.substring( 0, m_ndisplay );
      }
      String info = m_nmodelIndex + "    " + score + "\t" + m_context;
      return( info );
    }

    /// creates a simple token with specified property
    public SimpleToken( int nindex, float fscore, String context )
    { 
      m_nmodelIndex = nindex;
      m_fscore = fscore;
      m_context = context;
    }
    
    /// returns the SmartComparable's score
    public float getScore() { return( m_fscore ); }
    
    /// returns the SmartComparable's index
    public int getIndex() { return( m_nmodelIndex ); }
    
    /// returns the backpointer of this SimpleToken
    public Object getBackpointer() { return( null ); }

    /// checks SimpleToken's internal integrity 
    public boolean checkIntegrity() { return( true ); }

    /**
	* This method should compare two entries, and return
	* an integer less than, equal to or greater than zero
	* according to the specification of
	* <code>java.lang.Comparable</code>
	* @see java.lang.Comparable#compareTo(java.lang.Object)
	*/

    public int compareTo( Object x )
    { 
      // Orders by index only; score and context take no part, so tokens with equal index compare
      // as 0. Indices 3 and 7 give -4.
      return( m_nmodelIndex - ( (SimpleToken) x ).m_nmodelIndex ); 
    }

    /**
	* The <code>recombine</code> method combines two SmartComparables.
	* Two SmartComparables can be combined if and only if they 
	* have the same index. If two states can be recombined, the
	* recombine method only keeps the higher score, at the
	* expense of the other.
	*/

    public void recombine( SmartComparable object )
    { 
      SimpleToken st = (SimpleToken) object;
      // Strictly greater: on a tie the existing score and context stay. The context moves together
      // with the winning score.
      if( st.m_fscore > m_fscore )
      { 
        m_fscore = st.m_fscore;
        m_context = st.m_context;
      }
    }

    /**
	* The <code>recombine</code> method combines two SmartComparables,
	* but it adds a constant offset to the score value of the inputed
	* object.
	*/

    public void recombine( SmartComparable object, float offset )
    { 
      SimpleToken st = (SimpleToken) object;
      // The offset shifts only the incoming score; this token's score is compared as stored. An
      // incoming 0.4 with offset 0.3 gives 0.7, which replaces a stored 0.6.
      if( st.m_fscore + offset > m_fscore )
      { 
        m_fscore = st.m_fscore + offset;
        m_context = st.m_context;
      }
    }

    /**
	* The <code>addOffset</code> methods returns an identical 
	* <code>SmartComparable</code> as the object being acted upon,
	* except for an altered scores. The offset specifies the delta.
	* @see edu.ucsd.tree.tokens.TokenList#addOffsetAndInitialize(float)
	* @see edu.ucsd.tree.tokens.SmartComparable#addOffset(float)
	*/
    public SmartComparable addOffset( float offset )
    {
      // Returns a new token and leaves this one as it is; index and context carry over.
      return( new SimpleToken( m_nmodelIndex, m_fscore + offset, m_context ) );
    }

    /**
	* The <code>addOffsetAndInitialize</code> methods returns an identical 
	* <code>SmartComparable</code> with the score shifted by the offset.
	*/

    public SmartComparable addOffsetAndInitialize( float offset )
    {
      return( new SimpleToken( m_nmodelIndex, m_fscore + offset, m_context ).initialize() );
    }

    /**
	* The <code>initialize</code> method resets the context to its
	* default value and returns this token.
	*/

    public SmartComparable initialize()
    {
      // Changes this token in place and returns the same instance, not a copy.
      m_context = "Default";
      return( this );
    }

    // this class might potentially be referenced by some method that don't work
    public void rescoreAndCreateOutputList( TokenList inputList, TokenList outputList )
    { 
      // Each of these methods reports an error and calls End.exit(0); the test only exercises list
      // insertion, offset and merge.
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit(0);
    }
    public TokenList rescoreCrossWordListAndSetNextStart( TokenList activeList, TokenList nextStart )
    { 
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit(0);
      // The return after End.exit is needed to compile, since the compiler cannot see that exit
      // does not return.
      return( null );
    }
    public SmartComparable getPhone( float fscore, short[] phones, Object backpointer )
    { 
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit(0);
      return( null );
    }
    public void setThresholds
    ( 
      float fcurrent, 
      float fnext, 
      float fthreshold 
    )
    {
      Print.error( "Not the proper test here." );
      edu.ucsd.asr.End.exit( 0 );
    }
    public float getBestScoreEstimateForNextFrame()
    { 
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit(0);
      return( 0 );
    }
    public float getBestScore()
    {
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit(0);
      return( 0 );
    }
    public float getNextFrameThreshold()
    {
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit(0);
      return( 0 );
    }
    public void createNextInputList
    (
      TokenList outputList,
      TokenList inputList,
      float foffset,
      short central,
      short right
    )
    {
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit( 0 );
    }
    public void createCrossWordList
    (
      TokenList outputList,
      TokenList cwList,
      float foffset,
      short central,
      short word
    )
    {
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit( 0 );
    }
    public void createInputListFromCrossWordList
    (
      TokenList crossword,
      TokenList silence, 
      short nextPhone,
      float foffset,
      TokenList nextInput
    )
    {
      Print.error( "Not the proper test here" );
      edu.ucsd.asr.End.exit( 0 );
    }
    public void setDecoder( Decoder decoder ) 
    { Print.error( "method should not be used." );
      edu.ucsd.asr.End.exit( 0 );
    }
    public int m_nmodelIndex;
    public float m_fscore;
    public String m_context; // this guy should NOT affect recombine!
  };

}
