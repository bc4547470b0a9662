package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SuperType;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;
import edu.ucsd.tree.tokens.VertexG;
import edu.ucsd.util.HeapSort;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;

//
// Class for processing word n-Gram information
//
public class GramModel
{
    //
    // Attributes
    //

    // log value treated as an absolute zero
    protected static float m_fabsoluteZeroLog = (float)-1.0E10;

    // smallest argument accepted by the logarithm
    protected static double m_dminimumLogArgument = 2.45E-308;

    // used factor for loading data
    private static float m_flogTen = (float)Math.log( 10.0 );

    // hash table correction used to load data
    protected final static double m_dhashFactor = 1.3333333333333333;

    // statistics of the n-Gram model
    protected Hashtable m_statistics;

    // probabilities from the n-Gram model
    protected Hashtable m_probabilities;

    // used held out data
    protected ArrayList m_heldOutData;

    // overall number of words in the held-out part of the data
    protected int m_nwordsInHeldOut;

    // size of the n-Gram model
    int m_nmodelDepth;

    // type of backoff smoothing method
    protected BackoffType m_backoffType;

    // dummy unigram context 
    protected Vertex m_unigramContext;

    // flag indicating whether the held out data is part of the training data
    protected boolean m_oisHeldOutPartOfTraining = false;

    // flag indicating whether the contexts are to be changed in the future --
    // false means we do not know how to handle contexts that will fluctuate
    protected final boolean m_oshouldContextsFluctuate = false;

    //
    // For nonlinear backoff
    //

    // parameter of the nonlinear backoff
    private static double m_dBC = 1.0;

    // log( 1.0 + m_dBC ) used for scaling
    private static double m_dscale = Math.log( m_dBC + 1.0 );

    // indicator for computing the nonlinear operation in log domain
    private static boolean m_olog = true;

    //
    // Operations
    //

    // get parameters of the n-gram model
    public String getFinalParameters()
    {
        return "Wrong place to look for parameters. Refer to class extensions.\n";
    }

    // constructor
    public GramModel( int modelDepth, BackoffType backoffType )
    {
        m_nmodelDepth = modelDepth;
        m_backoffType = backoffType;
        m_statistics = new Hashtable();
        m_heldOutData = new ArrayList();
    }

    // constructor
    public GramModel( String filename )
    {
        DataInputStream din;
        long memory;
        int size;
        long initmem;

        // The memory reading also covers the vocabulary just loaded.
        initmem = ObjectScale.getUsedMemory();

        // add the ".WRD" extension to the filename
        String vocabfile = FileNamesAndDirectories.substituteExtension( filename, "WRD" );

        // The vocabulary must be loaded before the tree, because the tree stores word identifiers
        // that are resolved through Word.getWord.
        Word.loadVocabulary( vocabfile );

        m_heldOutData = new ArrayList();

        File file = new File( filename );
        try
        {
            // The file holds the depth, the backoff type index and a counts/probabilities flag,
            // followed by that tree in the layout written by saveGramStatistics or
            // saveGramProbabilities.
            din = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );

            // depth of the model
            m_nmodelDepth = din.readInt();

            // type of backoff
            m_backoffType = BackoffType.m_types[ din.readInt() ];

            // get information whether counts or probabilities are loaded
            boolean dataType = din.readBoolean();
            // True means a count tree. False means a log flag followed by a probability tree.
            if( dataType )
            {
                Print.dialog( new StringBuffer( "Loading counts from file: " ).
                              append( filename ).toString() );

                // size of the counts model
                size = din.readInt();

                // With Hashtable's default load factor of 0.75, a capacity of size·4/3+1 holds
                // size entries without rehashing. For example, 300 entries give a capacity of 401.
                m_statistics = new Hashtable((int)(m_dhashFactor*((double)size)) + 1);

                // load data from the file
                loadCounts( m_statistics, din, size );
            }
            else
            {
                Print.dialog( new StringBuffer( "Loading probabilities from file: " ).
                              append( filename ).toString() );

                // type of probability data
                ProbabilityNode.m_oisLogProbability = din.readBoolean();

                // size of the probabilities model
                size = din.readInt();

                // Only the probability tree is filled in this branch. m_statistics stays unset.
                m_probabilities = new Hashtable((int)(m_dhashFactor*((double)size)) + 1);

                // load probabilities from the file
                loadProbabilities( m_probabilities, din, size );

                // check the integrity of the language model
                checkLanguageModel();
            }

            din.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
            Print.error( new StringBuffer( "Unable to load the model from file: " ).
                         append( filename ).toString() );
            End.exit();
        }

        // memory spent in this model
        memory = ObjectScale.getUsedMemory() - initmem;
        Print.dialog( new StringBuffer( "Used memory is: " ).append( memory ).toString() );
    }

    // get "n" in n-grams
    public int getModelDepth()
    {
        return( m_nmodelDepth );
    }

    // get the size of the vocabulary
    public int getVocabularySize()
    {
        // Returns the size of the top-level count table, so it needs counts to be present.
        return( m_statistics.size() );
    }

    // load counts from the stream
    private void loadCounts( Hashtable context, DataInputStream din, int size ) throws IOException
    {
        // Each node is stored pre-order: word id, count, child table size, then the children. It
        // must match saveCounts.
        int wordID;
        Word word;
        StatisticsNode sn;
        int nextSize;

        for( int i = 0; i < size; i ++ )
        {
            // one statistics node - load word
            wordID = din.readInt();
            word = Word.getWord( wordID );

            sn = new StatisticsNode();

            // load value of count
            if( m_backoffType.equals( BackoffType.NONLINEAR ) )
            {
                // Nonlinear counts are fractional and are stored as floats. All other types store
                // integers.
                sn.m_fcount = din.readFloat();
            }
            else
            {
                sn.m_fcount = (float)din.readInt();
            }

            context.put( word, sn );

            // load next sub-level of the model
            nextSize = din.readInt();

            // A size of 0 marks a leaf, so m_nextGram stays null. An empty table that was saved
            // also comes back as null.
            if( nextSize > 0 )
            {
                sn.m_nextGram = new Hashtable((int)(m_dhashFactor*((double)nextSize)) + 1);
                loadCounts( sn.m_nextGram, din, nextSize );
            }
        }
    }

    // load probabilities from binary stream 
    private void loadProbabilities( Hashtable context, DataInputStream din, int size ) 
        throws IOException
    {
        // The same pre-order layout as loadCounts, with two floats per node.
        int wordID;
        Word word;
        ProbabilityNode pn;
        int nextSize;

        for( int i = 0; i < size; i ++ )
        {
            // one probability node -- load word
            wordID = din.readInt();
            word = Word.getWord( wordID );

            pn = new ProbabilityNode();

            // read probabilities
            pn.m_fprobability = din.readFloat();
            pn.m_fnextBackoffProbability = din.readFloat();

            context.put( word, pn );

            // next sub-level of the model
            nextSize = din.readInt();

            if( nextSize > 0 )
            {
                pn.m_nextGram = new Hashtable((int)(m_dhashFactor*((double)nextSize)) + 1);
                loadProbabilities( pn.m_nextGram, din, nextSize );
            }
        }
    }

    // get the type of the backoff of the gram model
    public BackoffType getBackoffType()
    {
        return( m_backoffType );
    }

    // add the sentence "sentence" (in a string form) to the list of used for held out estimates:
    //
    // 1. the sentence should not be empty, otherwise serious errors will apear
    // 2. one should also check the vocabulary
    public void addTextToHeldOutSet( String[] sentence )
    {
        int len = sentence.length;

        // The sentence is wrapped in end-of-sentence markers, so [a,b] becomes [</s>,a,b,</s>] and
        // an empty one becomes [</s>,</s>]. m_nwordsInHeldOut is not updated here.
        Word[] words = new Word[len+2];

        // convert this string to a set of integers
        words[0] = Word.endOfSentence;
        for( int i = 0; i < len; i ++ )
        {
            words[i+1] = Word.getWord( sentence[i] );
        }
        words[len+1] = Word.endOfSentence;

        // store this sentence
        m_heldOutData.add( words );

    }

    // add all the held-out sentences to the current model
    // this operation is needed for leave-one-out cross validation estimation of parameters
    public void foldBackForLeaveOneOutReestimation()
    {
        Word[] words;

        // The flag is set even if no sentence is stored. Calling this twice adds the held-out data
        // twice.
        m_oisHeldOutPartOfTraining = true;

        for( int i = 0; i < m_heldOutData.size(); i ++ )
        {
            words = (Word[])(m_heldOutData.get( i ));

            addWords( words );
        }
    }

    // is leave one out in use?
    public boolean isLeaveOneOutUsed()
    {
        return( m_oisHeldOutPartOfTraining );
    }

    // save the held out data to the specified file
    public void saveHeldOutData( String filename )
    {
        DataOutputStream dout;

        // save a model
        File file = new File( filename );

        try 
        {
            FileOutputStream fileOutputStream = new FileOutputStream( file );
            dout = new DataOutputStream( new BufferedOutputStream( fileOutputStream ) );
        
            // write the size of the held out data
            dout.writeInt( m_heldOutData.size() );

            // go through the all the sentences
            for( int i = 0; i < m_heldOutData.size(); i ++ )
            {
                Word[] w = (Word[])(m_heldOutData.get( i ));

                // Only the inner words are saved. The two markers are added again by
                // loadHeldOutData.
                int k = w.length - 2;
                dout.writeInt( k );
                for( int j = 1; j <= k; j ++ )
                {
                    dout.writeInt( w[j].getID() );
                }
            }

            // close the file
            dout.close();

        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    // loads the held out data from the specified file
    public void loadHeldOutData( String filename )
    {
        DataInputStream din;
        int hosize;
        int wsize;
        Word[] w;

        File file = new File( filename );

        m_heldOutData = new ArrayList();

        m_nwordsInHeldOut = 0;

        try
        {
            din = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );

            // get amount of the held out sentences
            hosize = din.readInt();
            for( int i = 0; i < hosize; i ++ )
            {
                // size of the word string
                wsize = din.readInt() + 2;
                // Adds the inner words plus the final marker. For example, 3 words give wsize 5
                // and add 4, the same token count used in getAverageCodingLengthOfHeldOutData.
                m_nwordsInHeldOut = m_nwordsInHeldOut + (wsize - 1);

                w = new Word[wsize];

                w[0] = Word.endOfSentence;
                w[wsize-1] = Word.endOfSentence;
                
                // read all the words
                for( int j = 1; j < wsize - 1; j ++ )
                {
                    w[j] = Word.getWord( din.readInt() );
                }
                
                // store this sentence
                m_heldOutData.add( w );
            }

            // close the file
            din.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        Print.dialog( new StringBuffer( "Sentences in held-out portion: " ).append(
                          m_heldOutData.size() ).toString() );

        Print.dialog( new StringBuffer( "Words in held-out portion: " ).append(
                          m_nwordsInHeldOut ).toString() );
    }

    // load the probabilities of the model from a file in ARPA format
    public void loadARPAFormat( String filename )
    {
        // overwrite the default reading from files
        ProbabilityNode.m_oisLogProbability = true;

        File file = new File( filename );

        // check whether the file exits and can be open:
        if( !file.exists() || !file.canRead() )
        {
            Print.error( new StringBuffer( "Illegal filename: " ).append( filename ).toString() );
            End.exit();
        }

        BufferedReader bre = null;
        String line;
        String first;
        String second;
        int lev;
        int value;
        int levelMax = 10;
        int level = 1;
        // Indexed by n-gram order, so slot 0 is unused and orders up to levelMax-1 fit.
        int[] counts = new int[levelMax];
        int[] ldcnt;
        boolean ocounts;
        boolean warning;
        String keyline;
        boolean ongram;
        StringTokenizer strtok;

        try
        {
            bre = new BufferedReader( new FileReader( file ) );

            // skip the initial lines with no importance:
            do 
            {
                line = bre.readLine();
            }
            while( !line.equals( "\\data\\" ) );

            // read statistics
            for( int i = 0; i < counts.length; i ++ )
            {
                counts[i] = 0;
            }

            ocounts = true;
            level = 1;
            // The loop stops at the first non-empty line that is not an "ngram" line. That line,
            // normally the first section header, stays in line for the header check below.
            while( ocounts )
            {
                line = bre.readLine();

                strtok = new StringTokenizer( line, " " );

                if( strtok.countTokens() == 0 )
                {
                    // nothing to do...
                }
                else
                {
                    first = strtok.nextToken();

                    if( first.equals( "ngram" ) )
                    {
                        // correct format of the token, one can read the following counts:
                        second = strtok.nextToken( " =" );

                        // The two-argument nextToken changes the delimiter set to space and '='.
                        // So "ngram 2=5000" yields "2" here and "5000" on the next call, which
                        // keeps the new delimiters.
                        lev = Integer.parseInt( second );

                        if( lev != level )
                        {
                            Print.warning( new StringBuffer( "Unexpected level: " ).
                                           append( lev ).append( "; expected was: " ).
                                           append( level ).toString() );

                            if( counts[lev] > 0 )
                            {
                                Print.warning( "Count already specified. This is buggy..." );
                            }
                        }

                        // The number of n-grams declared for order lev.
                        second = strtok.nextToken();

                        value = Integer.parseInt( second );

                        // perform double checking on the result
                        if( value <= 0 )
                        {
                            Print.warning( new StringBuffer( "Bad number of tokens: " ).
                                           append( value ).toString() );
                        }
                        else
                        {
                            counts[lev] = value;
                        }

                        // level advances with each header line, whatever order it declared. It is
                        // used only to warn about headers out of sequence.
                        level ++;
                    }
                    else
                    {
                        // break out of this while cycle
                        ocounts = false;
                    }
                }
            }

            // check the counts:
            for( int i = 1; i < counts.length; i ++ )
            {
                // The depth is the highest order before the first missing count. For example,
                // nonzero counts for orders 1 to 3 and none for order 4 give a 3-gram model.
                if( counts[i] == 0 )
                {
                    m_nmodelDepth = i - 1;
                    break;
                }
                else
                {
                    Print.dialog( new StringBuffer( "Expected number of tokens at level " ).
                                  append( i ).append( " is " ).append( counts[i] ).toString() );
                }
            }

            Print.dialog( new StringBuffer( "Model depth is " ).append( m_nmodelDepth ).
                          append( "-gram." ).toString() );

            // create the level one probability hash:
            m_probabilities = new Hashtable((int)(m_dhashFactor*((double)counts[1])) + 1);

            // read the rest of the file:
            level = 1;
            // On entry to each pass, line holds the header of the section about to be read. The
            // inner loop stops at the next line that starts with a backslash, which becomes the
            // next header or the terminator.
            while( level <= m_nmodelDepth )
            {
                // read a header:
                keyline = (new StringBuffer( "\\" ).append( level ).append( "-grams" )).toString();

                Print.dialog( keyline );

                // startsWith allows the trailing colon of ARPA headers, such as "\2-grams:".
                if( !line.startsWith( keyline ) )
                {
                    Print.error( new StringBuffer( "Wrong start for the level " ).append( level ).
                                 append( ":\t" ).append( line ).toString() );
                    End.exit( 0 );
                }

                // read all given n-grams:
                ongram = true;
                while( ongram )
                {
                    line = bre.readLine();

                    strtok = new StringTokenizer( line );

                    if( strtok.countTokens() == 0 )
                    {
                        // skipp this line
                    }
                    else
                    {
                        if( line.startsWith( "\\" ) )
                        {
                            // one level is done... go to the next one:
                            ongram = false;
                            level ++;
                        }
                        else
                        {
                            // add the n-gram to the hashtable
                            interpretARPALine( line, strtok, level );
                        }
                    }
                }
            }

            // After the last section, line must hold the terminator.
            if( line.startsWith( "\\end\\" ) )
            {
                Print.dialog( "Model successfully loaded with following statistics: " );
                // check the tested counts with the actually found ones:
                ldcnt = getNumberOfPNodes();

                warning = false;
                for( int i = 1; i <= m_nmodelDepth; i ++ )
                {
                    Print.dialog( new StringBuffer( "In " ).append( i ).append( "-gram: " ).
                                  append( ldcnt[i-1] ).append( " and expected was: " ).
                                  append( counts[i] ).toString() );
                    // ldcnt is zero-based by order and counts is one-based.
                    if( ldcnt[i-1] != counts[i] )
                    {
                        warning = true;
                    }
                }

                if( warning )
                {
                    Print.warning( "Expected and loaded counts do not match!" );
                }

                // final check of the loaded model
                checkLanguageModel();
            }
            else
            {
                Print.error( new StringBuffer( "Unexpected finishing line: " ).append( line ).
                             toString() );
                End.exit( 0 );
            }
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            if( bre != null )
            {
                try
                {
                    bre.close();
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // parse one n-gram line of an ARPA file and store it in the probability tree
    private void interpretARPALine( String line, StringTokenizer strtok, int level )
    {
        float score;
        float backoff;

        String temp;

        Hashtable current;
        ProbabilityNode pn;

        Word[] words;

        // ARPA scores are base-10 logs. Multiplying by ln 10 stores natural logs, so -0.30103
        // becomes about -0.6931, that is ln 0.5.
        score = m_flogTen * Float.parseFloat( strtok.nextToken() );

        // read the corresponding words:
        words = new Word[level];
        for( int i = 0; i < level; i ++ )
        {
            temp = strtok.nextToken();
            
            words[i] = Word.getWord( temp );
        }

        // read the backoff if exists with the corresponding scale
        backoff = 0.0F;
        // A missing backoff field stays 0, which in the log domain is a weight of one.
        if( strtok.hasMoreTokens() )
        {
            backoff = m_flogTen * Float.parseFloat( strtok.nextToken() );

            if( strtok.hasMoreTokens() )
            {
                Print.warning( new StringBuffer( "There should be no more elements in the line... " ).
                               append( line ).toString() );
            }
        }

        // now read this into the hash table:
        current = m_probabilities;
        pn = null;

        // The walk needs every prefix of the n-gram to be loaded already, so the sections must
        // come in increasing order. A prefix node gets a successor table the first time a longer
        // n-gram passes through it.
        for( int i = 0; i < level - 1; i ++ )
        {
            pn = (ProbabilityNode)(current.get( words[i] ));

            if( pn.m_nextGram == null )
            {
                pn.m_nextGram = new Hashtable();
            }

            current = pn.m_nextGram;
        }

        // now the last element:
        pn = new ProbabilityNode();
        pn.m_fprobability = score;
        pn.m_fnextBackoffProbability = backoff;

        // check probability one more time:
        if( current.containsKey( words[level-1] ) )
        {
            // A repeated n-gram ends the program, because keeping the first or the second value
            // silently would be arbitrary.
            Print.error( new StringBuffer( "We are repeating an n-gram: " ).append( line ).
                         toString() );
            End.exit( 0 );
        }
        else
        {
            current.put( words[level-1], pn );
        }
    }

    // count the probability nodes on each level of the model
    private int[] getNumberOfPNodes()
    {
        int[] result;
        LinkedList list;
        ProbabilityNode pn;

        // initialization of the result:
        result = new int[m_nmodelDepth];
        // result[i] is the number of nodes of order i+1, so result[0] is the size of the unigram
        // table.
        result[0] = m_probabilities.size();         // amount of the 1st order probability nodes

        pn = null;
        for( int i = 1; i < m_nmodelDepth; i ++ )
        {
            // create list of probability nodes with the level one lower:
            list = new LinkedList();
            // The nodes of order i are collected, and the sizes of their successor tables give the
            // count of order i+1.
            createListOfPNodes( list, m_probabilities, i );

            // now read how many nodes will be added to the i+1 level:
            result[i] = 0;
            while( !( list.isEmpty() ) )
            {
                // take one node
                pn = (ProbabilityNode)(list.removeFirst());

                if( pn.m_nextGram != null )
                {
                    // add the number of the nodes on level i + 1:
                    result[i] = result[i] + pn.m_nextGram.size();
                }
            }
        }

        return( result );
    }

    // collect all probability nodes of the given level into the list
    private void createListOfPNodes( LinkedList list, Hashtable hash, int level )
    {
        Enumeration e;
        Word w;
        ProbabilityNode pn;

        if( level < 1 )
        {
            Print.error( new StringBuffer( "Illegal level in function " ).
                         append( "createListOfPNodes(...): " ).append( level ).toString() );
            End.exit( 0 );            
        }

        e = hash.keys();

        // Level 1 collects this table. Each higher level descends one table per step.
        if( level == 1 )
        {
            // collect this level
            while( e.hasMoreElements() )
            {
                w = (Word)(e.nextElement());

                pn = (ProbabilityNode)(hash.get( w ));

                list.add( pn );
            }
        }
        else
        {
            while( e.hasMoreElements() )
            {
                w = (Word)(e.nextElement());

                pn = (ProbabilityNode)(hash.get( w ));

                if( pn.m_nextGram != null )
                {
                    // go through its child nodes:
                    createListOfPNodes( list, pn.m_nextGram, level - 1 );
                }
            }
        }
    }

    // add the sentence "sentence" (in a string form) to the model:
    //
    // 1. the sentence should not be empty, otherwise serious errors will apear
    // 2. one should also check the vocabulary
    public void addText( String[] sentence )
    {
        int len = sentence.length;

        Word[] words = new Word[len+2];

        // convert this string to a set of integers
        words[0] = Word.endOfSentence;
        for( int i = 0; i < len; i ++ )
        {
            words[i+1] = Word.getWord( sentence[i] );
        }
        words[len+1] = Word.endOfSentence;

        // add the text to the model:
        addWords( words );

    }

    // add the n-grams of a word string to the statistics
    protected void addWords( Word[] words )
    {
        Word[] temp;
        int len;

        // check whether this is the use for a new/standard model or for the held-out data
        if( m_backoffType.equals( BackoffType.STANDARD ) )
        {
            // go through all n-grams
            temp = new Word[m_nmodelDepth];

            // The windows are the full n-grams of the sentence, and addGramStd also counts every
            // prefix of each window. The last n-2 start positions have no full window, so the loop
            // below adds their shorter suffixes. Example with n=3 and [</s>, a, b, </s>]: the
            // windows are (</s>,a,b) and (a,b,</s>), then (b,</s>) is added, so the top-level
            // counts of </s>, a and b are one each.
            len = words.length - m_nmodelDepth;

            // store all real n-grams:
            for( int i = 0; i <= len; i ++ )
            {
                // update temporary array:
                for( int j = 0; j < m_nmodelDepth; j ++ )
                {
                    temp[j] = words[i+j];
                }

                addGramStd( temp );
            }

            // now go through the beginning of the  sentence:
            for( int size = m_nmodelDepth - 1; size >= 2; size -- )
            {
                temp = new Word[size];

                // len now points at the next start position without a full window, and each pass
                // takes one word less. The final word never gets a top-level count of its own, so
                // the end-of-sentence marker is counted once per sentence through the leading
                // copy.
                len ++;

                for( int j = 0; j < size; j ++ )
                {
                    temp[j] = words[len+j];
                }

                // update the stats of the current n-gram:
                addGramStd( temp );
            }
        }
        else if( m_backoffType.equals( BackoffType.KNESSERNEY ) )
        {
            // special case for the bigrams....
            for( int size = 2; size < m_nmodelDepth; size ++ )
            {
                // create dummy n-grams for the Knesser-Ney unigrams
                temp = new Word[size];

                // fill in the temporary value
                for( int j = 0; j < size; j ++ )
                {
                    temp[j] = words[j];
                }

                // update the counts
                addGramKN( temp );
            }

            // Knesser-Ney backoff counts
            temp = new Word[m_nmodelDepth];

            // Each full window is added once. addGramKN pushes a count to the lower order only the
            // first time a window is seen.
            len = words.length - m_nmodelDepth;

            // store all real n-grams:
            for( int i = 0; i <= len; i ++ )
            {
                // update temporary array:
                for( int j = 0; j < m_nmodelDepth; j ++ )
                {
                    temp[j] = words[i+j];
                }

                addGramKN( temp );
            }
        }
        else
        {
            Print.error( "Impossible to input directly... build first standard structure" );
            End.exit();
        }

    }

    // add text, mapping the words outside the vocabulary to the out-of-vocabulary token
    public void addTextWithConstrainedVocabulary( String[] sentence )
    {
        // first convert sentence into the string of words:
        for( int i = 0; i < sentence.length; i ++ )
        {
            // The caller's array is changed in place.
            if( !Word.isWord( sentence[i] ) )
            {
                // convert this word to the non-vocabulary token
                sentence[i] = Word.outOfVocabulary.getName();
            }
        }

        // now add text using the fixed vocabulary:
        addText( sentence );
    }

    // add the counts of one n-gram and all its prefixes
    private void addGramStd( Word[] words )
    {
        StatisticsNode sn;
        Hashtable current;

        // store i-gram to the actual model:

        // go as long as is required
        sn = getStatisticsNode( m_statistics, words[0] );

        // update the counts:
        sn.m_fcount ++;

        // deeper trees:
        current = sn.m_nextGram;
        // Every node on the path is incremented, so (a,b,c) adds one to a, to a→b and to a→b→c.
        for( int i = 1; i < words.length; i ++ )
        {
            // sn is the node just counted. A missing successor table is created before descending.
            if( current == null )
            {
                // first cooming here, create the next node:
                sn.m_nextGram = new Hashtable();
                current = sn.m_nextGram;
            }

            sn = getStatisticsNode( current, words[i] );

            // update the count
            sn.m_fcount ++;

            // get the next node:
            current = sn.m_nextGram;

        }
    }

    // add the Kneser-Ney counts of one n-gram
    private void addGramKN( Word[] words )
    {
        Hashtable h;
        StatisticsNode sn;
        Word[] temp;
        float m_fcount;

        // A single word is a top-level entry and is always incremented, with no further recursion.
        if( words.length == 1 )
        {
            if( m_statistics.containsKey( words[0] ) )
            {
                sn = (StatisticsNode)(m_statistics.get( words[0] ));
            }
            else
            {
                sn = new StatisticsNode();
                m_statistics.put( words[0], sn );
            }
            
            // increase the count:
            sn.m_fcount ++;
            
            return;
        }

        // general case
        h = m_statistics;

        // The nodes along the history are created with a count of zero. Only the last word's node
        // is incremented.
        int len = words.length - 1;
        for( int i = 0; i < len; i ++ )
        {
            // return appropriate sub-level 
            if( h.containsKey( words[i] ) )
            {
                sn = (StatisticsNode)(h.get( words[i] ));

                if( sn.m_nextGram == null )
                {
                    sn.m_nextGram = new Hashtable();
                }
            }
            else
            {
                sn = new StatisticsNode();
                sn.m_nextGram = new Hashtable();

                // add this value to the model
                h.put( words[i], sn );
            }

            h = sn.m_nextGram;
        }

        // now we are in the last sub-level, where we need to update the counts
        if( h.containsKey( words[len] ) )
        {
            sn = (StatisticsNode)(h.get( words[len] ));
        }
        else
        {
            sn = new StatisticsNode();
            h.put( words[len], sn );
        }

        // the lower order is updated only when this n-gram is seen for the first time
        m_fcount = sn.m_fcount;

        // update count value
        sn.m_fcount = m_fcount + 1.0F;

        // A previous count of zero means this n-gram is new. Only then does its suffix, the words
        // without the first one, get one more continuation count. For example, the first (x,a,b)
        // adds one to (a,b), and if (a,b) was new too, one to (b).
        if( m_fcount == 0 )
        {
            // update the parent counts
            temp = new Word[len];
            for( int i = 0; i < len; i ++ )
            {
                temp[i] = words[i+1];
            }            

            addGramKN( temp );
        }
    }

    // return the log-probability score of the sentence
    public double getPerplexity( Word[] sentence )
    {
        Word[] context;
        Word[] temp;
        double score;

        if( !ProbabilityNode.m_oisLogProbability )
        {
            Print.error( "function getPerplexity() can work only when probabilities are in logaritms!" );
            End.exit();
        }

        // make score in a log scale
        score = 0.0;

        // The context starts with the leading end-of-sentence marker, so the sentence itself must
        // not contain it. The context grows to n-1 words and then slides. For n=3 and [a,b,c] the
        // contexts are [</s>], [</s>,a], [a,b].
        if( m_nmodelDepth > 1 )
        {
            context = new Word[1];

            // go through the sentence
            context[0] = Word.endOfSentence;
            for( int i = 0; i < sentence.length; i ++ )
            {
                // The result is the sum of log-probabilities of the sentence, not a perplexity.
                score += getProbability( context, sentence[i] );
                
                // update the context string
                if( context.length < m_nmodelDepth - 1 )
                {
                    temp = new Word[context.length + 1];
                    
                    for( int j = 0; j < context.length; j ++ )
                    {
                        temp[j] = context[j];
                    }
                    temp[context.length] = sentence[i];
                    
                    context = temp;
                }
                else
                {
                    // shift and add the last word
                    temp = new Word[context.length];
                    
                    // add the last element that one should consider
                    for( int j = 0; j < context.length - 1; j ++ )
                    {
                        temp[j] = context[j + 1];
                    }
                    temp[temp.length - 1] = sentence[i];

                    context = temp;
                }
            }
        }
        else
        {
            // in the case of the 1-gram, one switch for all the cases:
            for( int i = 0; i < sentence.length; i ++ )
            {
                // With one-word models, every word of the sentence must be a unigram entry.
                score = score + ((ProbabilityNode)(m_probabilities.get( sentence[i] ))).m_fprobability;
            }
        }

        return( score );
    }

    // average coding length per token of the held-out data
    public double getAverageCodingLengthOfHeldOutData()
    {
        Word[] sentence;
        double score;
        double s;
        int l;
        Word[] temp;
        int ntokens;

        // The conversion changes the model for good and switches the static flag for all models.
        if( !ProbabilityNode.m_oisLogProbability )
        {
            // switch current log probabilities and if it is not possible then throw the error
            toLogProbabilities();
        }

        score = 0.0;
        ntokens = 0;
        // go through all the held out data to compute the perplexity
        for( int i = 0; i < m_heldOutData.size(); i ++ )
        {
            sentence = (Word[])(m_heldOutData.get( i ));

            s = 0.0;

            // Every word after the leading marker is scored once, including the final marker, so a
            // sentence array of length L gives L-1 tokens. This matches the count made in
            // loadHeldOutData.
            ntokens = ntokens + (sentence.length - 1);

            // switch to the table of probabilities and find an appropriate entry:
            for( int j = 1; j < m_nmodelDepth; j ++ )
            {
                // The first n-1 predictions use the growing history starting at the leading
                // marker, skipping orders the sentence is too short for.
                if( sentence.length > j )
                {
                    // create this happy history String sized j
                    temp = new Word[j];
                    for( int k = 0; k < j; k ++ )
                   {
                        temp[k] = sentence[k];
                    }

                    s = s + getProbability( temp, sentence[j] );
                }
            }

            // go through the rest of the sentence
            l = m_nmodelDepth - 1;
            // The rest use full n-1 word histories, covering positions n to L-1.
            for( int j = 1; j <= sentence.length - m_nmodelDepth; j ++ )
            {
                // update the present context:
                temp = new Word[l];
                for( int k = 0; k < l; k ++ )
                {
                    temp[k] = sentence[j+k];
                }

                s = s + getProbability( temp, sentence[j+l] );
            }

            // add the score for the accomplished sentence
            score += s;
        }

        // normalize the score
        score = score / ntokens / Math.log( 2.0 );

        // The result is the mean log-probability in bits per token. For example, a total of -27.73
        // nats over 10 tokens gives -4.0.
        return( score );
    }

    // not supported here: reports an error and exits
    public void foldBackHeldOut( String filename )
    {
        Print.error( "foldBack method not yet implemented in the GramModel class.\n" +
                     "Known implementations so far in the AbsDiscounting and DirichletModel.");
        End.exit( 0 );
    }

    // return a node from the context. If no, then create the new one
    private static StatisticsNode getStatisticsNode( Hashtable current, Word word )
    {
        StatisticsNode sn;

        // A missing word is created with a count of zero. The caller does the increment.
        if( current.containsKey( word ) )
        {
            // return the pointer to the corresponding node
            return( (StatisticsNode)(current.get( word )) );
        }
        else
        {
            // create statistics node for the this word
            sn = new StatisticsNode();
            current.put( word, sn );

            return( sn );
        }
    }

    // trace the load of a one huge context
    protected StatisticsNode getFullContextStatisticsNode( Word[] word )
    {
        StatisticsNode sn;

        // something... the first word requires special treatment
        if( word == null || !m_statistics.containsKey( word[0] ) )
        {
            // probably, nothing was added to the current context
            Print.error( "Empty word string or no first word" );
            End.exit();
        }

        sn = (StatisticsNode)(m_statistics.get( word[0] ));

        // trace the load of a one huge context
        for( int i = 1; i < word.length; i ++ )
        {
            // go to the one level below:
            if( sn.m_nextGram == null || !sn.m_nextGram.containsKey( word[i] ) )
            {
                return( null );
            }
            
            sn = (StatisticsNode)(sn.m_nextGram.get( word[i] ));
        }

        return( sn );
    }

    // return node for the history, shortening the history until a node with a next word list is found
    protected ProbabilityNode getProbabilityNode( Word[] history )
    {
        int len;
        Hashtable current;
        ProbabilityNode pn;

        // create the recipe for prediction
        len = history.length;

        // here the history length should be smaller than the model depth
        if( len >= m_nmodelDepth )
        {
            Print.error( new StringBuffer( "unexpected history length: " ).append( 
                             len ).append( " for NGram of depth: " ).append( 
                                 m_nmodelDepth ).toString() );
            End.exit();
        }

        // first time, the top level of the hash table should be searched
        current = m_probabilities;
        pn = null;

        // Missing histories, and histories whose node has no successor table, are shortened from
        // the front and retried, so (a,b,c) is tried as (b,c) and then (c). Null is returned only
        // when the last single word fails too.
        while( pn == null )
        {
            // search the context tree for an appropriate probability node 
            for( int i = 0; i < len; i ++ )
            {
                // context is known up to the current history:
                
                if( current != null && current.containsKey( history[i] ) )
                {
                    // there exists this history in the training set:
                    pn = (ProbabilityNode)(current.get( history[i] ));
                    current = pn.m_nextGram;
                }
                else
                {
                    // the history hasn't been found:
                    pn = null;
                    break;
                }
            }

            if( pn == null || pn.m_nextGram == null )
            {
                // no such history or pn has no next word list---we need to search the probability node
                // for a shorter history
                if( len == 1 )
                {
                    // this is a unigram case and we do not have any other probabilities of lower order
                    // return null
                    return( null );
                }

                // trace the previous history
                len --;
                Word[] temp = new Word[len];
                for( int j = 0; j < len; j ++ )
                {
                    temp[j] = history[j+1];
                }
                history = temp;
                
                pn = null;
                
                // mark the next loop to start from the root node
                current = m_probabilities;
            }
        }
        
        // return this ProbabilityNode
        return( pn );
    }

    // return node for the FULL history
    protected ProbabilityNode getFullContextProbabilityNode( Word[] history )
    {
        int len;
        Hashtable current;
        ProbabilityNode pn;

        // create the recipe for prediction
        len = history.length;

        // here the history length should be smaller than the model depth
        if( len >= m_nmodelDepth )
        {
            Print.error( new StringBuffer( "unexpected history length: " ).append( 
                             len ).append( " for NGram of depth: " ).append( 
                                 m_nmodelDepth ).toString() );
            End.exit();
        }

        // first time, the top level of the hash table should be searched
        current = m_probabilities;
        pn = null;

        // search the context tree for an appropriate probability node 
        for( int i = 0; i < len; i ++ )
        {
            // context is known up to the current history:
            if( current != null && current.containsKey( history[i] ) )
            {
                // there exists this history in the training set:
                pn = (ProbabilityNode)(current.get( history[i] ));
                current = pn.m_nextGram;
            }
            else
            {
                // the history hasn't been found
                return( null );
            }
        }
        
        // The node is returned only when the full history exists and has a successor table. A leaf
        // node gives null.
        if( current != null )
        {
            // we need the last node here, where we have the ProbabilityNode 
            // with valid m_nextGram Hashtable
            return( pn );
        }
        
        return( null );
    }

    // set the parameters of the nonlinear operation
    public static void setNonlinearBackoff( double param, boolean isLog )
    {
        m_dBC = param;
        m_olog = isLog;
        
        // m_dscale is recomputed only in log mode. The power form does not use it. These settings
        // are static and apply to every model.
        if( m_olog )
        {
            m_dscale = Math.log( m_dBC + 1.0 );
        }
    }
    
    // nonlinear computation of the count for the backoff distribution
    private float getNonlinearContribution( float arg )
    {
        if( m_olog )
        {            
            // The log form maps a count of 1 to 1. With m_dBC = 1, a count of 3 gives ln 4 / ln 2
            // = 2, and a count of 0 gives 0.
            return( (float)( Math.log( m_dBC + arg ) / m_dscale ) );
        }
        else
        {
            return( (float)( Math.pow( arg, m_dBC ) ) );
        }
    }

    // transform the standard backoff counts to the nonlinear formatom:
    public void transformBackoff2NonLinear()
    {
        Word w;
        Word w2;
        Word w1;
        StatisticsNode sn;
        StatisticsNode sn1;
        StatisticsNode sn2;
        Enumeration e;
        Enumeration e1;
        Task2 t2;

        // first checkings
        if( m_nmodelDepth < 2 )
        {
            Print.error( new StringBuffer( "Illegal model depth for Nonlinear backoff model: " ).
                         append( m_nmodelDepth ).toString() );
            End.exit();
        }

        // check the current type of counts:
        if( !m_backoffType.equals( BackoffType.STANDARD ) )
        {
            Print.warning( "Not in STANDARD format for backoff counts!!!" );
            Print.warning( "Transformation aborted" );
            return;
        }
        else
        {
            // set the backoff type to match the changes that will be done
            m_backoffType = BackoffType.NONLINEAR;
        }

        // now transfer the information in the model with the depth less than or equal 
        // to this level, that is not equal to depth 1 of the model
        e = m_statistics.keys();
        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());
            
            // get statistics node
            sn = (StatisticsNode)(m_statistics.get( w ));
            
            // clear the counts:
            sn.m_fcount = 0;
            
            // Orders 1 to n-1 are zeroed and only the highest order keeps its raw counts. Contexts
            // starting with the end-of-sentence marker are skipped, because every sentence carries
            // the marker only at its ends, so no longer n-gram has such a context as its suffix.
            // They would get no counts back in the steps below.
            if( w != Word.endOfSentence && 
                sn.m_nextGram != null && 2 < m_nmodelDepth )
            {
                // go down the tree and erase the information there:
                clearBackoffs( sn, 2 );
            }
        }

        // these are the counts we need to fill in
        for( int level = m_nmodelDepth - 1; level > 1; level -- )
        {
            // create list of tasks to update the backoff levels
            LinkedList list = new LinkedList();
            // Levels run from high to low, so the counts of order level+1 are complete before they
            // are pushed into order level. Each task pairs a context of length level with the same
            // context minus its oldest word.
            createListForKNBackoff( list, m_statistics, null, level );
            
            while( !(list.isEmpty()) )
            {
                // take one task:
                t2 = (Task2)(list.removeFirst());

                // now update the corresponding counts:
                e = t2.m_context.m_nextGram.keys();
                while( e.hasMoreElements() )
                {
                    w = (Word)(e.nextElement());
                    
                    // now increase feature w in the backoff:
                    sn = (StatisticsNode)(t2.m_context.m_nextGram.get( w ));

                    // Every successor of a context must also appear under its backoff context.
                    // Counts built by addWords with STANDARD backoff keep this rule, because every
                    // suffix position is counted.
                    sn2 = (StatisticsNode)(t2.m_backoff.m_nextGram.get( w ));

                    // update the counts:
                    sn2.m_fcount += getNonlinearContribution( sn.m_fcount );
                }
            }
        }

        // now we also have the whole counts of the current situation pushed down and we have to create an appropriate 
        // distribution

        // now add the counts from the level 2 to level 1 of the model
        e = m_statistics.keys();
        while( e.hasMoreElements() )
        {
            // one word of the e(1)
            w1 = (Word)(e.nextElement());
            
            // get the corresponding node
            sn1 = (StatisticsNode)(m_statistics.get( w1 ));
            
            // if the grammar depth is bigger than two, then one need to push the counts further...
            if( sn1.m_nextGram != null )
            {
                e1 = sn1.m_nextGram.keys();
                while( e1.hasMoreElements() )
                {
                    w2 = (Word)(e1.nextElement());
                    
                    // one word could  be in many constructs
                    sn = (StatisticsNode)(sn1.m_nextGram.get( w2 ));
                    
                    // push this level value to the level 1
                    sn2 = (StatisticsNode)(m_statistics.get( w2 ));
                    // The last step pushes the bigram counts into the unigrams. Each bigram adds
                    // its transformed count to the unigram of its second word.
                    sn2.m_fcount += getNonlinearContribution( sn.m_fcount );
                }
            }
        }
    }

    // transform the standard backoff counts to the KN format:
    public void transformBackoff2KnesserNey()
    {
        Word w;
        Word w2;
        Word w1;
        StatisticsNode sn;
        StatisticsNode sn1;
        StatisticsNode sn2;
        Enumeration e;
        Enumeration e1;
        Task2 t2;

        // first checkings
        if( m_nmodelDepth < 2 )
        {
            Print.error( new StringBuffer( "Illegal model depth for Knesser-Ney model: " ).
                         append( m_nmodelDepth ).toString() );
            End.exit();
        }

        // check the current type of counts:
        if( m_backoffType.equals( BackoffType.KNESSERNEY ) )
        {
            Print.warning( "Already in KNESSERNEY format for backoff counts!!!" );
            Print.warning( "Transformation aborted" );
            return;
        }
        else
        {
            // set the backoff type to match the changes that will be done
            m_backoffType = BackoffType.KNESSERNEY;
        }

        // now transfer the information in the model with the depth less than or equal 
        // to this level, that is not equal to depth 1 of the model
        e = m_statistics.keys();
        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());
            
            // get statistics node
            sn = (StatisticsNode)(m_statistics.get( w ));
            
            // clear the counts:
            sn.m_fcount = 0;
            
            if( w != Word.endOfSentence && 
                sn.m_nextGram != null && 2 < m_nmodelDepth )
            {
                // go down the tree and erase the information there:
                clearBackoffs( sn, 2 );
            }
        }

        // these are the counts we need to fill in
        for( int level = m_nmodelDepth - 1; level > 1; level -- )
        {
            // create list of tasks to update the backoff levels
            LinkedList list = new LinkedList();
            createListForKNBackoff( list, m_statistics, null, level );
            
            while( !(list.isEmpty()) )
            {
                // take one task:
                t2 = (Task2)(list.removeFirst());

                // now update the corresponding counts:
                e = t2.m_context.m_nextGram.keys();
                while( e.hasMoreElements() )
                {
                    w = (Word)(e.nextElement());
                    
                    // now increase feature w in the backoff:
                    sn2 = (StatisticsNode)(t2.m_backoff.m_nextGram.get( w ));

                    // update the counts:
                    sn2.m_fcount ++;
                }
            }
        }

        // now we also have the whole counts of the current situation pushed down and we have to create an appropriate 
        // distribution

        // now add the Knesser-Ney counts from the level 2 to level 1 of the model
        e = m_statistics.keys();
        while( e.hasMoreElements() )
        {
            // one word of the e(1)
            w1 = (Word)(e.nextElement());
            
            // get the corresponding node
            sn1 = (StatisticsNode)(m_statistics.get( w1 ));
            
            // if the grammar depth is bigger than two, then one need to push the counts further...
            if( sn1.m_nextGram != null )
            {
                e1 = sn1.m_nextGram.keys();
                while( e1.hasMoreElements() )
                {
                    w2 = (Word)(e1.nextElement());
                    
                    // push this level value to the level 1
                    sn2 = (StatisticsNode)(m_statistics.get( w2 ));
                    // Each distinct bigram adds exactly one to the unigram of its second word, so
                    // unigram counts become the number of distinct left neighbours.
                    sn2.m_fcount ++;
                }
            }
        }
    }

    // recursive procedure for finding the counts from higher level to be updated by Kneser-Ney. 
    private void createListForKNBackoff( LinkedList list, Hashtable hash, Word[] word, int level )
    {
        Enumeration e;
        Word w;
        StatisticsNode sn;
        Word[] w2;
        StatisticsNode backoff;
        Task2 t2;

        e = hash.keys();

        // History word has the length of the tables being visited, minus one. When it reaches
        // level-1, the nodes here are contexts of length level. Each is paired with the node for
        // its history without the oldest word, followed by w. For example, at level 3 node (x,a,b)
        // is paired with (a,b).
        if( word != null &&
            word.length + 1 >= level )
        {            
            // go down the tree
            while( e.hasMoreElements() )
            {
                w = (Word)(e.nextElement());
                
                sn = (StatisticsNode)(hash.get( w ));
                
                if( sn.m_nextGram != null )
                {
                    // now update the appropriate statistics node with the node of one order lower
                    // create here the string minus one word in front
                    w2 = new Word[word.length];
                    
                    // first one is omitted:
                    for( int i = 1; i < w2.length; i ++ )
                    {
                        // The oldest word is dropped and the remaining words shift left by one
                        // place.
                        w2[i-1] = word[i];
                    }
                    
                    // last one is w:
                    w2[w2.length-1] = w;

                    // return corresponding node at the one level lower:
                    backoff = getFullContextStatisticsNode( w2 );
                    
                    if( backoff != null )
                    {
                        // now the corresponding nodes sn and backoff need to be put to the list 
                        // for further changes
                        t2 = new Task2();
                        
                        t2.m_context = sn;
                        t2.m_backoff = backoff;
                        
                        list.add( t2 );                    
                    }
                    else
                    {
                        // works for KN as long as the context is not fluctuating 
                        // KN backoffs are the same and this model can handle them
                        Print.error( "backoff for this context must exist!!!" );
                        End.exit();
                    }
                }
            }
        }
        else
        {
            // just go down the tree
            while( e.hasMoreElements() )
            {
                w = (Word)(e.nextElement());
                
                sn = (StatisticsNode)(hash.get( w ));
                
                if( sn.m_nextGram != null )
                {
                    // create the appropriate history
                    if( word != null )
                    {
                        w2 = new Word[word.length + 1];

                        // first "length" elements are from the original string:
                        for( int i = 0; i < word.length; i ++ )
                        {
                            w2[i] = word[i];
                        }

                        // last one is the current word:
                        w2[word.length] = w;
                    }
                    else
                    {
                        w2 = new Word[1];

                        // last one is the current word:
                        w2[0] = w;
                    }

                    createListForKNBackoff( list, sn.m_nextGram, w2, level );
                }
            }
        }
    }

    // change the counts of the backoff only
    private void clearBackoffs( StatisticsNode sn, int depth )
    {
        Enumeration e;
        Word w;
        StatisticsNode sn1;

        e = sn.m_nextGram.keys();

        // depth becomes the order of the children being cleared. Recursion stops before order n,
        // so the highest order keeps its counts.
        depth ++;

        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());

            sn1 = (StatisticsNode)(sn.m_nextGram.get( w ));
            sn1.m_fcount = 0;

            if( sn1.m_nextGram != null &&
                depth < m_nmodelDepth )
            {
                clearBackoffs( sn1, depth );
            }
        }
    }

    // simple placing of the counts to the LM
    public void transform2CountsLM()
    {
        m_probabilities = new Hashtable((int)(m_dhashFactor*((double)m_statistics.size())) + 1);

        keepCounts( m_statistics, m_probabilities );

        ProbabilityNode.m_oisLogProbability = false;
    }

    // place counts to probabilities in recursive manner
    private void keepCounts( Hashtable counts, Hashtable probs )
    {
        Enumeration e;
        Word w;
        StatisticsNode sn;
        ProbabilityNode pn;

        // go to this level and make the preparations
        e = counts.keys();
        while( e.hasMoreElements() )
        {
            // one element on this level
            w = (Word)(e.nextElement());
            
            sn = (StatisticsNode)(counts.get( w ));
            
            // create an entry in the probabilities table
            pn = new ProbabilityNode();
            // Raw counts are stored as probability values without normalizing, and the backoff of
            // every node is fixed at 0.5.
            pn.m_fprobability = sn.m_fcount;
            
            // dirty & easy solution
            pn.m_fnextBackoffProbability = 0.5F;
            
            probs.put( w, pn );
                
            // if this one has entries one on the lower level, then take the counts of lower order as well
            if( sn.m_nextGram != null )
            {                    
                // create a next level:
                pn.m_nextGram = new Hashtable((int)(m_dhashFactor*((double)sn.m_nextGram.size())) + 1);
                    
                // restart the level down:
                keepCounts( sn.m_nextGram, pn.m_nextGram );
            }
        }
    }

    // simple maximum likelihood estimates:
    public void transform2MaximumLikelihood()
    {
        m_probabilities = new Hashtable((int)(m_dhashFactor*((double)m_statistics.size())) + 1);

        maximumLikelihood( m_statistics, m_probabilities );
    }

    // MLE estimates:
    private void maximumLikelihood( Hashtable counts, Hashtable probs )
    {
        double total;
        Enumeration e;
        Word w;
        StatisticsNode sn;
        ProbabilityNode pn;

        // first count total amount of events
        total = 0.0;
        e = counts.keys();
        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());

            sn = (StatisticsNode)(counts.get( w ));

            // update the total counts
            total += (double)(sn.m_fcount);
        }

        e = counts.keys();
        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());
            
            sn = (StatisticsNode)(counts.get( w ));
            
            // normalize the counts:
            pn = new ProbabilityNode();
            // Each table is normalized by the sum of its own entries, not by its parent's count.
            // For example, counts 3 and 1 give 0.75 and 0.25. Backoff weights stay 0, and the
            // domain flag is left unchanged.
            pn.m_fprobability = (float)(((double)sn.m_fcount) / total);

            probs.put( w, pn );

            // if this one has entries one on the lower level, then take the counts of lower order as well
            if( sn.m_nextGram != null )
            {                    
                // create a next level:
                pn.m_nextGram = new Hashtable((int)(m_dhashFactor*((double)sn.m_nextGram.size())) + 1);
                    
                // restart the level down:
                maximumLikelihood( sn.m_nextGram, pn.m_nextGram );
            }
        }
    }

    // NPLM estimates:
    public void transform2NPLM()
    {
        LinkedList list;
        Task task;
        Word[] backoff;
        ProbabilityNode pn;

        ProbabilityNode.m_oisLogProbability = false;

        // memory allocation here
        m_probabilities = new Hashtable((int)(m_dhashFactor*((double)m_statistics.size())) + 1);
        // The top level is filled first because the level-1 contexts back off to these unigram
        // probabilities.
        NPLM( m_statistics, m_probabilities, null );

        // all parameters of the level 1 are filled in. Now we have to go down the tree:
        for( int level = 1; level < m_nmodelDepth; level ++ )
        {
            // create list of the tasks to be done
            list = new LinkedList();
            // Levels go in increasing order. A context of length level backs off to the context
            // without its oldest word, and that context's table was filled in the previous
            // iteration.
            createListOfTasks( list, level, null, m_statistics, m_probabilities );

            while( !( list.isEmpty() ) )
            {
                // one task:
                task = (Task)(list.removeFirst());
                
                if( task.m_history.length != level )
                {
                    Print.error( "history must be of the same length." );
                    End.exit(0);
                }

                // put NPLM estimates for the entries of the corresponding node:
                task.m_probabilityNode.m_nextGram = new Hashtable((int)(m_dhashFactor*((double)task.m_statisticsNode.m_nextGram.size())) + 1);

                // One-word contexts back off to the unigram table itself.
                if( level == 1 )
                {
                    // using only the local entries
                    task.m_probabilityNode.m_fnextBackoffProbability = (float)NPLM( 
                            task.m_statisticsNode.m_nextGram,
                            task.m_probabilityNode.m_nextGram,
                            m_probabilities );
                }
                else
                {
                    // using local and by the backoff distribution
                    backoff = new Word[level-1];

                    // computing entries of the local context
                    for( int i = 0; i < backoff.length; i ++ )
                    {
                        // The backoff history drops the oldest word. For example, (a,b,c) backs
                        // off to (b,c).
                        backoff[i] = task.m_history[i+1];
                    }

                    // search for the appropriate probability node
                    pn = getFullContextProbabilityNode( backoff );

                    if( pn != null && pn.m_nextGram != null )
                    {
                        // use found entries:
                        task.m_probabilityNode.m_fnextBackoffProbability = (float)NPLM( 
                                task.m_statisticsNode.m_nextGram,
                                task.m_probabilityNode.m_nextGram,
                                pn.m_nextGram );
                    }
                    else
                    {
                        Print.error( "backoff must exist!" );
                        End.exit( 0 );
                    }
                }
            }
        }

        checkLanguageModel();
    }

    // does some simple NPLM 
    private double NPLM( Hashtable counts, Hashtable probs, Hashtable backoffProbs )
    {
        // Good-Turing style estimate for one context table. It fills probs and returns the backoff
        // weight of the context, or 0 at the top level, where backoffProbs is null.
        int[] ntype;
        double[] dprob;
        double zeroProb;
        Enumeration e;
        Word w;
        StatisticsNode sn;
        ProbabilityNode pn;
        int type;
        double backoffProbability = 0.0;
        double dsum;

        // first do nplm on level one and estimate parameters of the new distribution
        ntype = getType( counts );
        dprob = getNPLMprob( ntype );
        zeroProb = 0.0;    // dummy definition
        if( ntype[0] > 0 )
        {
            Print.dialog( new StringBuffer( "This should be unigram, " ).append( 
                              backoffProbs == null ).toString() );
            
            // Words that sit in the table with a zero count share the unseen mass evenly.
            zeroProb = dprob[0] / ((double)ntype[0]);
        }
        else
        {
            // Without a backoff distribution, the unseen mass is spread evenly over every word in
            // the table, so the level still sums to one. In the example zeroProb is 0.3/3 = 0.1,
            // and dprob[1..2] become 0.3 and 0.4, giving a + b + c = 0.3 + 0.3 + 0.4 = 1.0.
            if( backoffProbs == null )
            {
                // add NPLM entries to the probabilities that are correctly defined:
                zeroProb = dprob[0] / counts.size();

                // distribution is a normalized probability one and one need to take 
                // only unseen events, this will do
                for( int i = 1; i < dprob.length; i ++ )
                {
                    dprob[i] += zeroProb;
                }
            }
        }

        // deallocate memory?
        ntype = null;

        if( backoffProbs == null )
        {
            // zero order
            e = counts.keys();

            while( e.hasMoreElements() )
            {
                w = (Word)(e.nextElement());

                // get statistics node
                sn = (StatisticsNode)(counts.get( w ));

                // create the corresponding entry
                pn = new ProbabilityNode();

                type = (int)(sn.m_fcount);

                // check whether this is a zero node:
                if( type == 0 )
                {
                    pn.m_fprobability = (float)zeroProb;
                }
                else
                {
                    pn.m_fprobability = (float)(dprob[type]);
                }

                // add this to the probability hash table
                probs.put( w, pn );
            }

            // pseudo backoff
            backoffProbability = 0.0;
        }
        else
        {
            e = counts.keys();

            dsum = 0.0;

            // first order
            while( e.hasMoreElements() )
            {
                w = (Word)(e.nextElement());

                // get statistics node
                sn = (StatisticsNode)(counts.get( w ));

                // create the corresponding entry
                pn = new ProbabilityNode();

                // now sum up the backoff probabilities
                type = (int)(sn.m_fcount);

                // check whether this is a zero node:
                if( type == 0 )
                {
                    Print.error( "Illegal case: count 0 with proper backoff" );
                    End.exit(0);
                    pn.m_fprobability = (float)zeroProb;
                }
                else
                {
                    pn.m_fprobability = (float)(dprob[type]);
                }

                // add this to the probability hash table
                probs.put( w, pn );

                // dsum collects the backoff probability of every word already seen in this
                // context. Every word here must have an entry in backoffProbs.
                pn = (ProbabilityNode)(backoffProbs.get( w ));

                // add this value to the backoff
                dsum += (double)(pn.m_fprobability);
            }

            // dsum is the normalizing value and one has the contribution of the backoff distribution
            backoffProbability = dprob[0] / ( 1.0 - dsum );
        }

        // The backoff weight is dprob[0] / (1 - dsum), which makes seen mass plus weighted unseen
        // backoff mass equal one. For example, with dprob[0] = 0.3 and dsum = 0.4 the weight is
        // 0.5, and 0.7 + 0.5·0.6 = 1.0, which is the sum that checkContext tests.
        return( backoffProbability );
    }

    // return histogram of the context
    public static int[] getType( Hashtable context )
    {
        int[] ntype;
        Enumeration e;
        StatisticsNode sn;
        int type;

        // dummy ntype
        type = 0;

        // Builds the count-of-counts histogram: ntype[r] is the number of words in this table
        // whose count is r.
        e = context.elements();

        // search for the highest count type
        while( e.hasMoreElements() )
        {
            sn = (StatisticsNode)(e.nextElement());

            // check the count
            if( sn.m_fcount > type )
            {
                type = (int)(sn.m_fcount);
            }
        }

        // create the appropriate length of the ntype
        ntype = new int[type+1];

        // go again through the context and update the ntype
        e = context.elements();

        while( e.hasMoreElements() )
        {
            sn = (StatisticsNode)(e.nextElement());

            // check the count
            type = (int)(sn.m_fcount);

            // Counts are truncated to int. Fractional counts, for example from the nonlinear
            // transform, fall into the class below, so 2.7 is counted as 2.
            ntype[type] ++;
        }

        return( ntype );
    }

    // according to the standard NPLM estimates, define the probabilities
    public static double[] getNPLMprob( int[] ntype )
    {
        double[] dprob;
        double total;

        // dprob is indexed by count value, the same way as the histogram from getType.
        dprob = new double[ntype.length];

        // compute the first type separately, as there is a good bound for it's value,
        // this would reduce possible double precision errors later
        total = ((double)(ntype[1])) + 1.0;
        // The unseen mass starts as n(1)+1 and is scaled by the same total as every other class.
        dprob[0] = total;

        // compute the estimates of all the other types
        for( int i = 1; i < ntype.length - 1; i ++ )
        {
            if( ntype[i] > 0 )
            {
                // Each seen count class i gets (i+1)·(n(i+1)+1)/n(i), with one added to the next
                // class size so a gap in the histogram does not give zero. Worked example for
                // counts {a:1, b:1, c:2}: ntype is [0,2,1], so dprob[0] is 3, dprob[1] is 2·2/2 =
                // 2, dprob[2] is 3/1 = 3, and total is 3 + 2·2 + 1·3 = 10.
                dprob[i] = ((double)(i+1)) * ( ((double)(ntype[i+1])) + 1.0 ) / ((double)(ntype[i]));
                total += ((double)(ntype[i])) * dprob[i];
            }
        }
        
        // here comes the least accurate value, so use it the last
        int imax = dprob.length - 1;
        // The highest count class has no class above it, so it uses (imax+1)/n(imax) on its own.
        // n(imax) is at least one whenever imax is above zero, because imax is the largest count
        // in the table.
        dprob[imax] = ((double)imax + 1.0) / ((double)(ntype[imax]));
        total += ((double)(ntype[imax])) * dprob[imax];

        // apply normalization to the probabilities
        for( int i = 0; i < dprob.length; i ++ )
        {
            // After this step dprob[0] is the whole mass kept for unseen words, and dprob[i] is
            // the probability of one word seen i times. In the example dprob becomes [0.3, 0.2,
            // 0.3], and 0.3 + 2·0.2 + 1·0.3 = 1.0.
            dprob[i] /= total;
        }

        return( dprob );
    }

    // recursive procedure to add Task entries to the list
    protected void createListOfTasks( LinkedList list, int nsteps, Word[] curHistory, 
                                      Hashtable counts, Hashtable probs )
    {
        Enumeration e;
        Word w;
        StatisticsNode sn;
        ProbabilityNode pn;
        Word[] history;
        Task task;

        // nsteps counts the levels still to descend. Tasks are made only at depth nsteps, and only
        // for nodes that have successors to estimate.
        nsteps --;

        e = counts.keys();

        // go through all the elements on this level to build the history appropriately
        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());

            sn = (StatisticsNode)(counts.get( w ));
            pn = (ProbabilityNode)(probs.get( w ));
            
            history = null;

            // update the current value of the history
            if( curHistory != null )
            {
                history = new Word[curHistory.length+1];

                for( int i = 0; i < curHistory.length; i ++ )
                {
                    history[i] = curHistory[i];
                }
                history[curHistory.length] = w;
            }
            else
            {
                history = new Word[1];
                history[0] = w;
            }

            // check whether strings of the desired size are already saved:
            if( nsteps == 0 )
            {
                // in the case that there is some future then add this

                if( sn.m_nextGram != null )
                {
                    // add task entries
                    task = new Task();

                    task.m_history = history;
                    task.m_statisticsNode = sn;
                    task.m_probabilityNode = pn;

                    // add this value to the list
                    list.add( task );
                }
            }
            else
            {
                // The descent follows the probability tree, which holds only the levels already
                // filled by transform2NPLM.
                if( pn.m_nextGram != null )
                {
                    // go further down the tree:
                    createListOfTasks( list, nsteps, history, sn.m_nextGram, pn.m_nextGram );
                }
            }
        }
    }

    // return probability for the context+word
    protected double getProbability( Word[] context, Word target )
    {
        ProbabilityNode pn;
        double probability;
        Word[] nextC;
        int len;

        // check whether there is some entry in the current NGram context
        pn = null;

        // The first loop looks for the longest suffix of the context that has a node with
        // successors. A hit on the target there returns with no backoff. At length one without a
        // node, the unigram value is returned.
        while( pn == null )
        {
            pn = getFullContextProbabilityNode( context );

            if( pn == null )
            {
                len = context.length;
                
                // not a very first occurance of this node, one needs to shorten the length of this node to get
                // appropriate scores
                if( len > 1 )
                {
                    len --;
                    nextC = new Word[len];
                    for( int i = 0; i < len; i ++ )
                    {
                        nextC[i] = context[i+1];
                    }

                    context = nextC;
                }
                else
                {
                    // this is the end of our reduction, we want to get at least to the unigram entries of the 
                    // model
                    if( !(m_probabilities.containsKey( target )) )
                    {
                        // even a unigram entry is not in the grammar
                        Print.error( new StringBuffer( "Not even unigram exists for: " ).append( 
                                         target.getName() ).toString() );
                        End.exit();
                    }
                    
                    // here now is a fine place to return the value:
                    return( ((ProbabilityNode)(m_probabilities.get( target ))).m_fprobability );
                }
            }
            else
            {
                // here a small check is needed to see whether this target word is in the vocabulary
                if( pn.m_nextGram.containsKey( target ) )
                {
                    return( ((ProbabilityNode)(pn.m_nextGram.get( target ))).m_fprobability );
                }
            }
        }

        // The accumulated backoff starts at the neutral value of the domain: 0 for log values and
        // 1 for plain ones.
        if( ProbabilityNode.m_oisLogProbability )
        {
            probability = 0.0;
        }
        else
        {
            probability = 1.0;
        }

        // so long until some words will be found or context is empty
        while( !(pn.m_nextGram.containsKey( target )) )
        {
            // none history for this context, go to the one level lower to look for more specific history
            if( ProbabilityNode.m_oisLogProbability )
            {
                // Each context that exists but lacks the target adds its backoff weight. Contexts
                // with no node add nothing. For example, -0.5 at (a,b) and a score of -2.0 found
                // under (b) give -2.5.
                probability += pn.m_fnextBackoffProbability;
            }
            else
            {
                probability *= pn.m_fnextBackoffProbability;
            }

            len = context.length;

            // not a very first occurance of this node, one needs to shorten the length of this node to get
            // appropriate scores
            if( len > 1 )
            {
                len --;
                nextC = new Word[len];
                for( int i = 0; i < len; i ++ )
                {
                    nextC[i] = context[i+1];
                }

                context = nextC;

                // The shortened context must have a node whenever the longer one had one.
                // Consistent backoff models keep this rule.
                pn = getFullContextProbabilityNode( context );
            }
            else
            {
                // this is the end of our reduction, we want to get at least to the unigram entries of the 
                // model
                if( !(m_probabilities.containsKey( target )) )
                {
                    // even a unigram entry is not in the grammar
                    Print.error( new StringBuffer( "Not even unigram exists for: " ).append( 
                                     target.getName() ).toString() );
                    End.exit();
                }
                    
                if( ProbabilityNode.m_oisLogProbability )
                {
                    return( ((ProbabilityNode)(m_probabilities.get( target ))).m_fprobability + probability );
                }
                else
                {
                    // here now is a fine place to return the value:
                    return( ((ProbabilityNode)(m_probabilities.get( target ))).m_fprobability * probability );
                }
            }
        }

        if( ProbabilityNode.m_oisLogProbability )
        {
            return( ((ProbabilityNode)(pn.m_nextGram.get( target ))).m_fprobability + probability );
        }
        else
        {
            return( ((ProbabilityNode)(pn.m_nextGram.get( target ))).m_fprobability * probability );
        }
    }

    // move all probability values to the logarithmic domain:
    public void toLogProbabilities()
    {
        Enumeration e;
        Word w;
        ProbabilityNode pn;

        // check the correctness of this operation!
        if( ProbabilityNode.m_oisLogProbability )
        {
            Print.warning( "Already Log probability..." );
            return;
        }            

        Print.dialog( "Switching to log-probabilities." );
        e = m_probabilities.keys();

        // The flag is set before the walk and is static, so every model is treated as log from
        // here on.
        ProbabilityNode.m_oisLogProbability = true;
        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());
            
            pn = (ProbabilityNode)(m_probabilities.get( w ));
            logProbs( pn );
        }
    }

    // convert one probability node to logarithmic scale
    private void logProbs( ProbabilityNode pn )
    {
        // convert the current value to the desired one:
        pn.m_fprobability = LogDomainCalculator.calculateLog( pn.m_fprobability );

        // The backoff weight is converted only for nodes with successors. Leaf backoff values stay
        // as they are.
        if( pn.m_nextGram != null )
        {
            pn.m_fnextBackoffProbability = LogDomainCalculator.calculateLog( pn.m_fnextBackoffProbability );
            
            Enumeration e = pn.m_nextGram.keys();
            while( e.hasMoreElements() )
            {
                Word w = (Word)(e.nextElement());
                
                // one more depth down...
                ProbabilityNode pn2 = (ProbabilityNode)(pn.m_nextGram.get( w ));
                logProbs( pn2 );
            }
        }
    }

    // check the input language model. The actual probabilities needs to sum to 1 as well
    public void checkLanguageModel()
    {
        double tolerance = 0.00001;
        double total;
        Enumeration e;
        Word w;
        ProbabilityNode pn;
        Word[] context;

        // align the probabilities, check whether they sum to one:
        e = m_probabilities.keys();
        
        // In the log domain, -1.0E10 stands for log zero, and the unigram log total must end near
        // 0.
        if( ProbabilityNode.m_oisLogProbability )
        {
            total = -1.0E10;
        }
        else
        {
            total = 0.0;
        }

        while( e.hasMoreElements() )
        {
            w = (Word)(e.nextElement());
                
            pn = (ProbabilityNode)(m_probabilities.get( w ));
            
            // first-level always has some words
            if( ProbabilityNode.m_oisLogProbability )
            {
                total = LogDomainCalculator.add( total, pn.m_fprobability );
            }
            else
            {
                if( pn.m_fprobability < 0.0 )
                {
                    Print.error( new StringBuffer( "Negative unigram probability!!! word:" ).
                                 append( w.getName() ).append( "\t prob:" ).
                                 append( pn.m_fprobability ).toString() );
                    End.exit(0);
                }

                total += (double)(pn.m_fprobability);
            }

            // space allocation:
            context = new Word[1];
            context[0] = w;

            // check the psecific context:
            if( pn.m_nextGram != null )
            {                
                // One-word contexts back off to the unigram table. Deeper contexts use the
                // successor table of their backoff node, as passed on in checkContext.
                checkContext( pn, m_probabilities, tolerance, context );
            }
        }
        
        if( ProbabilityNode.m_oisLogProbability )
        {
            if( Math.abs( total ) > tolerance )
            {
                Print.error( new StringBuffer( "Error in log-unigram probabilities:" ).
                             append( total ).toString() );
                End.exit();
            }
        }
        else
        {
            if( Math.abs( total - 1.0 ) > tolerance )
            {
                Print.error( new StringBuffer( "Error in unigram probabilities:" ).
                             append( total ).toString() );
                End.exit();
            }
        }
        
        if( Double.isInfinite( total ) || Double.isNaN( total ) )
        {
            Print.error( new StringBuffer( "NaN for unigram:" ).append( total ).toString() );
            End.exit();
        }

        Print.dialog( "Probabilities successfully passed the test!" );
    }

    // full recursive checking:
    private void checkContext( ProbabilityNode pn, Hashtable backoff, double tolerance, Word[] context )
    {
        Word w;
        Enumeration e;
        ProbabilityNode pn2;
        ProbabilityNode pn3;
        double total;
        double back;
        Word[] context2;
        String scontext;

        // current level of the recursion has to have proper nextgram
        e = pn.m_nextGram.keys();

        if( ProbabilityNode.m_oisLogProbability )
        {
            total = -1.0E10;
            back = -1.0E10;
        }
        else
        {
            total = 0.0;
            back = 0.0;
        }

        while( e.hasMoreElements() )
        {
            // take the current key
            w = (Word)(e.nextElement());

            // from the probability node
            pn2 = (ProbabilityNode)(pn.m_nextGram.get( w ));
            
            // from the backoff node
            pn3 = (ProbabilityNode)(backoff.get( w ));

            // container to check the Kneser-Ney discounting before normalization
            if( ProbabilityNode.m_oisLogProbability )
            {
                 // The log totals start at -1.0E10 as log zero and are combined with
                 // LogDomainCalculator.add.
                 total = LogDomainCalculator.add( total, pn2.m_fprobability );
                 back = LogDomainCalculator.add( back, pn3.m_fprobability );
            }
            else
            {
                // check whether probability is a negative one, in that case some problems
                // can be encoured
                if( pn2.m_fprobability < 0.0 )
                {
                    scontext = "Context ";
                    scontext += context[0].getName();

                    for( int i = 1; i < context.length; i ++ )
                    {
                        scontext += "-" + context[i].getName();
                    }
                    scontext += "-" + w.getName();

                    // print the word string of the current node:
                    Print.error( scontext );

                    Print.error( new StringBuffer( "Negative n-gram probability!!! prob:" ).
                                 append( pn2.m_fprobability ).toString() );
                    End.exit(0);
                }                    

                total += (double)(pn2.m_fprobability);
                back += (double)(pn3.m_fprobability);
            }

            // check the next nodes
            if( pn2.m_nextGram != null )
            {
                // go to the next node, that needs to be checked too
                context2 = new Word[context.length+1];
                
                for( int i = 0; i < context.length; i ++ )
                {
                    context2[i] = context[i];
                }
                
                context2[context.length] = w;
                
                // The backoff of context plus w is the backoff node of w. It must have a successor
                // table whenever pn2 does.
                checkContext( pn2, pn3.m_nextGram, tolerance, context2 );
            }
        }

        // we finished here with the checking of the current level, where now
        // the backoff has to be normalized
        if( ProbabilityNode.m_oisLogProbability )
        {
            // calculate the prior for this branch and compare it with the actual value
            back = LogDomainCalculator.calculateLog( 1.0 - LogDomainCalculator.calculateExp( back ) ) + 
                pn.m_fnextBackoffProbability;
            
            // check the correctness...
            total = LogDomainCalculator.add( total, back );

            // Seen mass plus the backoff weight times the unseen backoff mass must come to log 1,
            // that is 0.
            if( Math.abs( total ) > tolerance )
            {
                scontext = "Context ";
                scontext += context[0].getName();

                for( int i = 1; i < context.length; i ++ )
                {
                    scontext += "-" + context[i].getName();
                }

                Print.error( scontext );

                Print.error( new StringBuffer( "Error in log-n-gram probabilities: " ).
                             append( total ).toString() );
            }
        }
        else
        {
            // The same rule with plain probabilities: seen plus weight times (1 - seen backoff
            // mass) must be one within tolerance.
            back = pn.m_fnextBackoffProbability * ( 1.0 - back );
            
            // check the correctness...
            total += back;
                
            if( Math.abs( total - 1.0 ) > tolerance )
            {
                scontext = "Context ";
                scontext += context[0].getName();
                    
                for( int i = 1; i < context.length; i ++ )
                {
                    scontext += "-" + context[i].getName();
                }
                    
                Print.error( scontext );
                    
                Print.error( new StringBuffer( "Error in n-gram probabilities: " ).
                             append( total ).toString() );
                End.exit();
            }
        }

        if( Double.isInfinite( total ) || Double.isNaN( total ) )
        {
            scontext = "Context ";
            scontext += context[0].getName();

            for( int i = 1; i < context.length; i ++ )
            {
                scontext += "-" + context[i].getName();
            }

            Print.error( scontext );

            Print.error( new StringBuffer( "NaN for n-gram: " ).append( total ).toString() );
            End.exit();
        }
    }

    // build a network from the existing probabilities
    public void generateNetwork( Network net )
    {
        // first delete the network
        net.clear();

        // set probabilities to the same domain as the current language model
        net.m_oisProbabilityInLogDomain = ProbabilityNode.m_oisLogProbability;

        // this recursion function needs from a working structure
        net.createInputOutputFromWordClass();

        // create the vertex for a unigram context
        m_unigramContext = net.getNewVertex();

        // create the matrix for the appropriate representation
        int nedges = m_probabilities.size();
        Edge[] edges = new Edge[nedges];

        // go through all the entries of the first level and create appropriate links;
        // the backoff
        Enumeration e = m_probabilities.keys();

        for( int i = 0; i < nedges; i ++ )
        {
            // single word
            Word w = (Word)(e.nextElement());
            
            // get the entry of the first level
            ProbabilityNode pn = (ProbabilityNode)(m_probabilities.get( w ));

            // one measure more robust... get the regular input out of the 
            // stored word of the language model
            short input = net.getInput( w.getName() );
            
            float inprob = pn.m_fprobability;
            
            Vertex destination;

            // if there is some future, then create here an appropriate backoff
            if( pn.m_nextGram != null )
            {
                // call for a recursive analysis
                Word[] context = new Word[1];
                context[0] = w;
                
                connect( pn, net, context );
                
                destination = pn.m_vertex;
            }
            else
            {
                // A word with no successors leads back to the unigram context vertex.
                destination = m_unigramContext;
            }

            // create the edge:
            Edge edge = net.getNewEdge( input, input, inprob, destination );
            
            // add the created edge to the backoff list
            edges[i] = edge;
        }

        // Now add edges to the converging vertex of the unigram:
        HeapSort.sort( edges );    
        
        // now this general vertex is set up with corresponsing edges
        ((VertexG)m_unigramContext).setEdges( edges );

        // define the start point of the lattice:
        ProbabilityNode pn = (ProbabilityNode)(m_probabilities.get( Word.endOfSentence ));
        
        // Decoding starts after the end-of-sentence marker, which must be a unigram entry. Its
        // context vertex exists only when it has successors, since connect created it in the loop
        // above.
        if( pn.m_nextGram == null )        
        {
            // in the case of the unigram, there is some easy way to find the starting point
            // Disadvantage to this is that special unigram context is used. To avoid this one
            // make use of the first order probabilities
            // However, in the case of a bigram, the second level of a tree should reveal presence
            // of such bigram 
            net.m_root = m_unigramContext;
        }
        else
        {
            net.m_root = pn.m_vertex;
        }
    }

    // connects the node to its appropriate backoffs
    private void connect( ProbabilityNode pn, Network net, Word[] context )
    {
        Word w;
        ProbabilityNode pn2;
        Vertex destination;
        Enumeration e;
        Vertex backoff;
        Edge edge;
        float threshold;
        int len;

        // A vertex may already exist, because another node's edges can point here before this node
        // is expanded. Reusing it keeps those edges valid.
        if( pn.m_vertex == null )
        {
            pn.m_vertex = net.getNewVertex();
        }

        if( ProbabilityNode.m_oisLogProbability )
        {
            threshold = m_fabsoluteZeroLog;
        }
        else
        {
            threshold = 0.0F;
        }

        Edge[] edges;
        int nedge;

        // A backoff edge is made only when the weight is above zero in the current domain. The log
        // threshold -1.0E10 serves as log zero. The edge array is sized for it.
        if( pn.m_fnextBackoffProbability > threshold )
        {
            // get the destination vertex
            if( context.length != 1 )
            {
                len = context.length - 1;
                Word[] nextContext = new Word[len];
                for( int i = 0; i < len; i ++ )
                {
                    nextContext[i] = context[i+1];
                }

                // return the corresponding ProbabilityNode
                pn2 = getProbabilityNode( nextContext );
                
                // the destination vertix has to be defined at the time of the call:
                if( pn2.m_vertex == null )
                {
                    pn2.m_vertex = net.getNewVertex();
                }
                // The backoff of a context goes to the vertex of the context without its oldest
                // word, or a shorter one found by getProbabilityNode. That node always has a
                // successor table, so connect reaches it from generateNetwork and fills its edges.
                backoff = pn2.m_vertex;
            }
            else
            {
                backoff = m_unigramContext;
            }
        
            // create binary edge associated to this node:
            short input = net.getInput( Word.backoff.getName() );
            edge = net.getNewEdge( input, input, pn.m_fnextBackoffProbability, backoff );
            
            // now take normal edges, but also take care for the backoff
            edges = new Edge[pn.m_nextGram.size()+1];        

            // number of connections
            edges[0] = edge;
            nedge = 1;
        }
        else
        {
            // now take normal edges
            nedge = 0;

            edges = new Edge[pn.m_nextGram.size()];            
        }

        // one element on this level
        e = pn.m_nextGram.keys();        
        while( e.hasMoreElements() )
        {
            // take one element and create the connection to it:
            w = (Word)(e.nextElement());

            pn2 = (ProbabilityNode)(pn.m_nextGram.get( w ));

            // edge parameters:
            short input = net.getInput( w.getName() );
            float inprob = pn2.m_fprobability;
            
            // if this one has entries one on the lower level, then take the counts of lower order as well
            if( pn2.m_nextGram != null )
            {
                // go deeper if this one has further history:        
                len = context.length;
                    
                Word[] nextContext = new Word[len+1];
                    
                for( int i = 0; i < len; i ++ )
                {
                    nextContext[i] = context[i];
                }
                nextContext[len] = w;
                    
                // go down the recursion
                connect( pn2, net, nextContext );
                    
                destination = pn2.m_vertex;
            }
            else
            {
                // get the probability node of the shorter order (not backoff)
                len = context.length;

                // After a leaf word the next state is the context without its oldest word,
                // followed by the word. For example, (a,b) then c leads to (b,c), or to a shorter
                // history if (b,c) has no successors.
                Word[] nextContext = new Word[len];
                for( int i = 0; i < len - 1; i ++ )
                {
                    nextContext[i] = context[i+1];
                }                    
                nextContext[len-1] = w;

                // now search for any legal probability node for this context, not necessarily the backoff
                pn2 = getProbabilityNode( nextContext );

                // No history with successors remains, so the path continues from the unigram
                // context.
                if( pn2 == null )
                {
                    destination = m_unigramContext;
                }
                else
                {
                    // no recursion here, anyway this is directed straight to the ProbabilityNode
                    if( pn2.m_vertex == null )
                    {
                        pn2.m_vertex = net.getNewVertex();
                    }
                    
                    destination = pn2.m_vertex;
                }
            }
            
            // create the edge:
            edge = net.getNewEdge( input, input, inprob, destination );
            
            // add the created edge to the backoff list
            edges[nedge++] = edge;
        }

        // now add edges to the converging vertex:
        HeapSort.sort( edges );

        // now this general vertex is set up with corresponding edges
        ((VertexG)pn.m_vertex).setEdges( edges );
    }

    // save this model to the file:
    public void saveGramStatistics( String filename )
    {
        DataOutputStream dout;

        // add the ".WRD" extension to the filename
        String vocabfile = FileNamesAndDirectories.substituteExtension( filename, "WRD" );

        Word.saveVocabulary( vocabfile );

        // save a model
        File file = new File( filename );

        try
        {
            // create the output stream
            FileOutputStream fileOutputStream = new FileOutputStream( file );
            dout = new DataOutputStream( new BufferedOutputStream( fileOutputStream ) );
        
            // depth of the model
            dout.writeInt( m_nmodelDepth );

            // type of backoff
            dout.writeInt( BackoffType.getTypeIndex( m_backoffType.toString() ) );

            // set the parameter to load counts
            dout.writeBoolean( true );

            // save counts
            saveCounts( m_statistics, dout );
            
            dout.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
            Print.error( new StringBuffer( "Unable to save the model to file: " ).
                         append( filename ).toString() );
            End.exit();
        }
    }

    // save the probabilities of the n-gram model:
    public void saveGramProbabilities( String filename )
    {
        DataOutputStream dout;

        // add the ".WRD" extension to the filename
        String vocabfile = FileNamesAndDirectories.substituteExtension( filename, "WRD" );

        Word.saveVocabulary( vocabfile );

        // save a model
        File file = new File( filename );

        try
        {
            // create the output stream
            FileOutputStream fileOutputStream = new FileOutputStream( file );
            dout = new DataOutputStream( new BufferedOutputStream( fileOutputStream ) );
        
            // depth of the model
            dout.writeInt( m_nmodelDepth );

            // type of backoff
            dout.writeInt( BackoffType.getTypeIndex( m_backoffType.toString() ) );

            // set the parameter to load probabilities
            dout.writeBoolean( false );

            // type of probabilities
            dout.writeBoolean( ProbabilityNode.m_oisLogProbability );
            
            // save probabilities
            saveProbabilities( m_probabilities, dout );

            dout.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
            Print.error( new StringBuffer( "Unable to save the model to file: " ).
                         append( filename ).toString() );
            End.exit();
        }
    }

    // save counts to the stream
    private void saveCounts( Hashtable context, DataOutputStream dout ) throws IOException
    {
        StatisticsNode sn;
        Enumeration e;
        Word word;
        
        // A null table is written as size 0, which the loaders read as a leaf.
        if( context != null )
        {
            // write size of the hash table
            dout.writeInt( context.size() );
            
            // go through the elements one-by-one
            e = context.keys();
            
            while( e.hasMoreElements() )
            {
                // define the current word
                word = (Word)(e.nextElement());
                
                // save its identifier
                dout.writeInt( word.getID() );
                
                // get the StatisticsNode
                sn = (StatisticsNode)(context.get( word ));
                
                // save its count
                // different number types for non linear backoff
                if( m_backoffType.equals( BackoffType.NONLINEAR ) )
                {
                    dout.writeFloat( sn.m_fcount );
                }
                else
                {
                    // Counts are written as integers except for nonlinear backoff, so any fraction
                    // is dropped.
                    dout.writeInt( (int)(sn.m_fcount) );
                }
                
                // go to the next level
                saveCounts( sn.m_nextGram, dout );
            }
        }
        else
        {
            // terminate that way
            dout.writeInt( 0 );
        }
    }

    // save probabilities to the stream
    private void saveProbabilities( Hashtable context, DataOutputStream dout ) throws IOException
    {
        ProbabilityNode pn;
        Enumeration e;
        Word word;
        
        if( context != null )
        {
            // write size of the hash table
            dout.writeInt( context.size() );
            
            // go through the elements one-by-one
            e = context.keys();
            
            while( e.hasMoreElements() )
            {
                // define the current word
                word = (Word)(e.nextElement());
                
                // save its identifier
                dout.writeInt( word.getID() );
                
                // get the ProbabilityNode
                pn = (ProbabilityNode)(context.get( word ));
                
                // save its probability
                dout.writeFloat( pn.m_fprobability );
                dout.writeFloat( pn.m_fnextBackoffProbability );
                
                // go to the next level
                saveProbabilities( pn.m_nextGram, dout );
            }
        }
        else
        {
            // terminate that way
            dout.writeInt( 0 );
        }
    }

    // nested class to hold intermediate values of n-gram model:
    public static class StatisticsNode
    {
        // local attributes
        
        // count for the arrived node
        public float m_fcount = 0.0F;
        
        // hash-table with entries for the next level n-gram counts
        Hashtable m_nextGram = null;
    }

    // nested class to hold intermediate values of n-gram model:
    public static class ProbabilityNode
    {
        // local attributes

        // static flag indicating the domain of storage
        static boolean m_oisLogProbability = false;
        
        // probability value for the currently arrived node
        float m_fprobability = 0.0F;
        
        // backoff probability for the next level in a table
        float m_fnextBackoffProbability = 0.0F;
        
        // hash-table with entries for the next level n-gram counts
        Hashtable m_nextGram = null;

        // dummy vertex for the construction of the network
        Vertex m_vertex;

        // constructor
        protected ProbabilityNode()
        {
        }
    }

    // dummy class to store the information during the NPLM process
    public class Task
    {
        StatisticsNode m_statisticsNode;
        ProbabilityNode m_probabilityNode;
        Word[] m_history;
    }

    // pair of a context node and its backoff node used for the backoff count transformations
    private class Task2
    {
        StatisticsNode m_context;
        StatisticsNode m_backoff;

        public Task2()
        {
        }
    }

    // class for the backoff type used
    public static class BackoffType extends SuperType
    {
        // possible types of the backoff:
        public static final BackoffType STANDARD    = new BackoffType( "STANDARD" );
        public static final BackoffType KNESSERNEY  = new BackoffType( "KNESSERNEY" );
        public static final BackoffType NONLINEAR   = new BackoffType( "NONLINEAR" );

        protected static BackoffType[] m_types;

        static
        {            
            // The array order is the type index written to model files. Reordering it changes how
            // saved models are read.
            m_types = new BackoffType[3];

            m_types[0] = BackoffType.STANDARD;
            m_types[1] = BackoffType.KNESSERNEY;
            m_types[2] = BackoffType.NONLINEAR;
        }

        protected BackoffType( String strName )
        {
            m_strName = strName;
        }

        // test whether it is a valid backoff type from the list of the fixed possibilities:
        public static boolean isValid( String typeIdentifierString )
        {
            for( int i = 0; i < m_types.length; i ++ )
            {
                if( typeIdentifierString.equals( m_types[i].toString() ) )
                {
                    return( true );
                }
            }
            return( false );
        }

        // return the index of the backoff type identifier string in the list of the fixed possibilities:
        protected static int getTypeIndex( String typeIdentifierString )
        {
            for( int i = 0; i < m_types.length; i ++ )
            {
                if( typeIdentifierString.equals( m_types[i].toString() ) )
                {
                    return( i );
                }
            }
            // -1 marks an unknown name, and getType checks isValid first to avoid it.
            return( -1 );
        }

        // turn a backoff type identifier string to the BackoffType object:
        public final static BackoffType getType( String typeIdentifierString )
        {
            if( isValid( typeIdentifierString ) )
            {
                int nindex = getTypeIndex( typeIdentifierString );
                return( BackoffType.m_types[nindex] );
            }

            // not a valid data type identifier
            return( null );
        }

        // turn a backoff type identifier string to the BackoffType object
        // and exit in case of an error
        public final static BackoffType getTypeAndExitOnError( String typeIdentifierString )
        {
            if( isValid( typeIdentifierString ) )
            {
                // get index of the required backoff type
                int nindex = getTypeIndex( typeIdentifierString );

                // return appropriate BackoffType
                return( BackoffType.m_types[nindex] );
            }

            // not a valid identifier, in this case the following ends the application
            End.throwError( String.valueOf( typeIdentifierString ) + " is not a valid database type." );
            // Reached only if End.throwError returns.
            return( null );
        }
    }
}
