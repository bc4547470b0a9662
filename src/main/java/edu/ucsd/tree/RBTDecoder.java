/*
 * Decodes a sequence of feature frames against a network of phone-HMM edges using a
 * time-synchronous beam search, and returns each complete word sequence with its score. Edges
 * active in the next frame live in two paired structures: m_nextMap is ordered by score, and
 * m_nextHash gives each edge's current score. insertEdge fills them for edges that stay active,
 * and setInputValue fills them for edges being entered; both cap the set at m_nmaxNumBest and
 * tighten m_fnextThreshold. Word ends go into per-frame m_traceBack tables through
 * insertTraceback. recombineTraceBack carries those word ends into the next frame, and backtrack
 * follows their backpointers to spell out each hypothesis.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMsFile;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

/** This class implements the decoder functionality.
 */
class RBTDecoder extends Decoder {

    /** number of distinct phones in the network*/
    protected int m_nphoneNumber;
    /** Label number for ``silence''*/
    protected int m_nsilence;
    /** Array holding output probabilities from each state j to symbol k at 
	time T and state.  For speed reasons, this is treated as a 
	2-dimensional array. It has logs of probabilities*/
    protected float[][] m_fphoneProbabilities;
    /** At each time step, whenever the probability of a phone is to be 
	calculated, we must make sure it has not been already calculated. 
	This is the boolean array for checking that. The idea is to calculate 
	the output probabilities each phone at any given time only once - and 
	far most only once per frame.*/
    protected boolean[] m_oisCalculated;
    /**
     * Active edges keyed by RBTNode (score, edge) in ascending score order, so firstKey is the
     * weakest and lastKey the strongest; m_currentMap is the frame being expanded and m_nextMap
     * the one being filled.
     */
    private TreeMap m_currentMap, m_nextMap;
    /**
     * Maps each edge in m_nextMap to its present score; a TreeMap key can only be found by
     * rebuilding an RBTNode with that exact score, so both structures must change together.
     */
    private Hashtable m_nextHash;
    /** the time-symbol-symbol 2-tuple storage */
    private Hashtable[] m_traceBack;
    /** recombination threshold of the previous time state. previous refers
	to the value with which pruning took place in the previous time*/
    public float m_fcurrentThreshold;
    /** recombination threshold for current input symbol*/
    public float m_fnextThreshold;

    /** Constructor does not do much, just that it picks up the HMMs and 
	fills up data arrays.
	@param dir The directory from which HMMs are picked up.
    */
    public RBTDecoder( String dir, Network network ){
	int i;
	SetOfPlainContinuousHMMs set;
	m_network = network;
	m_tol = m_network.getTableOfLabels( true );
	m_nphoneNumber = m_tol.getNumberOfEntries();
	Print.dialog("network uses: "+ 
		     m_tol.getType().toString() + 
		     " as inputs.");
	// Index of the label "pau"; its model is scored on every carried-over frame in
	// recombineTraceBack so finished words can wait through silence.
	m_nsilence = m_network.getTableOfLabels( true ).getEntry( "pau" );
	// dir is concatenated directly with the file name, so it must end with a path separator.
	set = SetOfHMMsFile.getPlainHMMsFromFile( dir + "hmms.zip" );
	m_phoneModel = set.getHMMs();
	// Model i serves label i, and each phone gets a score buffer sized by its own model,
	// overwritten whenever that phone is scored on a new frame.
	m_fphoneProbabilities = new float[ m_nphoneNumber ][];
	for( i = 0 ; i < m_nphoneNumber ; i ++ )
	    m_fphoneProbabilities[ i ] = 
		m_phoneModel[ i ].getProperSizeVectorForOneFrameScore();
	m_oisCalculated = new boolean[ m_nphoneNumber ];
    }

    /**
     * Records that edge e stays active into the next frame with a score and HMM context. An edge
     * already present keeps the higher score, re-keyed when it rises, and takes the new context
     * either way. A new edge is added while fewer than m_nmaxNumBest are held. Once the set is
     * full, it replaces the lowest entry only if it beats it; m_fnextThreshold then becomes the
     * dropped score, or the lowest kept score when the new one loses.
     */
    private void insertEdge( Edge e, float score, Object context ){
	float value;
	if( m_nextHash.containsKey( e ) ){
	    value = ( (Float) m_nextHash.get( e ) ).floatValue();
	    // Rebuilt with the stored score so the comparator finds the existing key.
	    RBTNode old = new RBTNode( e, value );
	    if( score > value ){
		RBTPhoneValues pv = 
		    (RBTPhoneValues)m_nextMap.remove( old );
		pv.history = context;
		m_nextHash.put( e, new Float( score ) );
		old.m_value = score;
		m_nextMap.put( old, pv );
	    }
	    else{
		RBTPhoneValues pv = (RBTPhoneValues)m_nextMap.get( old );
		pv.history = context;		
	    }
	}
	else if( m_nextHash.size() < m_nmaxNumBest ){
	    m_nextHash.put( e, new Float( score ) );
	    RBTPhoneValues pv = new RBTPhoneValues();
	    pv.history = context;
	    m_nextMap.put( new RBTNode( e, score ), pv );
	}
	else{
	    RBTNode old = (RBTNode)m_nextMap.firstKey();
	    if( old.m_value < score ){
		m_nextMap.remove( old );
		m_nextHash.remove( old.m_edge );
		if( old.m_value > m_fnextThreshold )
		    m_fnextThreshold = old.m_value;
		RBTPhoneValues pv = new RBTPhoneValues();
		pv.history = context;
		// The evicted node object is reused as the new key only after its removal, so the TreeMap
		// never holds it under a stale score.
		old.m_edge = e;
		old.m_value = score;
		m_nextMap.put( old, pv );		
		m_nextHash.put( e, new Float( score ) );
	    }
	    else
		m_fnextThreshold = old.m_value;
	}
    }

    /**
     * Same capped bookkeeping as insertEdge, but for a score entering edge e from a predecessor,
     * stored as inputProbability with the LMcontext backpointer. The key keeps the best score the
     * edge has seen, while inputProbability keeps the best entry score alone. For example, with
     * key -3 and inputProbability -6, an entry score of -5 leaves the key at -3 and sets
     * inputProbability to -5.
     */
    private void setInputValue( Edge e, float score, Backpointer LMcontext ){
	float value;
	if( m_nextHash.containsKey( e ) ){
	    value = ((Float)m_nextHash.get( e )).floatValue();
	    RBTNode old = new RBTNode( e, value );
	    if( score > value ){
		RBTPhoneValues pv = 
		    (RBTPhoneValues)m_nextMap.remove( old );
		pv.inputContext = LMcontext;
		pv.inputProbability = score;
		m_nextHash.put( e, new Float( score ) );
		old.m_value = score;
		m_nextMap.put( old, pv );
	    }
	    else{
		RBTPhoneValues pv = (RBTPhoneValues)m_nextMap.get( old );
		if( score > pv.inputProbability ){
		    pv.inputProbability = score;	
		    pv.inputContext = LMcontext;
		}
	    }
	}
	else if( m_nextHash.size() < m_nmaxNumBest ){
	    m_nextHash.put( e, new Float( score ) );
	    RBTPhoneValues pv = new RBTPhoneValues();
	    pv.inputContext = LMcontext;
	    pv.inputProbability = score;
	    m_nextMap.put( new RBTNode( e, score ), pv );

	}
	else{
	    RBTNode old = (RBTNode)m_nextMap.firstKey();
	    if( old.m_value < score ){
		m_nextMap.remove( old );		
		m_nextHash.remove( old.m_edge );
		if( old.m_value > m_fnextThreshold )
		    m_fnextThreshold = old.m_value;
		
		RBTPhoneValues pv = new RBTPhoneValues();
		pv.inputContext = LMcontext;
		pv.inputProbability = score;
		old.m_edge = e;
		old.m_value = score;
		m_nextMap.put( old, pv );		
		m_nextHash.put( e, new Float( score ) );
	    }
	    else
		m_fnextThreshold = old.m_value;
	}  
    }

    /**
     * Keeps, per frame and vertex, the best-scoring word end with its output and backpointer.
     * Before the last frame, only outputs greater than 1 are stored, and the vertex is followed
     * along edge 0 while that edge consumes no input (m_input == -1), adding edge scores and
     * recording every vertex reached. On the last frame, only output 1 is stored; these are the
     * records mostLikelySentence reads as complete hypotheses.
     */
    private void insertTraceback( Vertex v, float score, short output, 
				  Backpointer bp, int curTime ){
	WordValues wv;
	if( curTime < m_nT - 1 ){
	    if( output > 1 ){
		if( m_traceBack[ curTime ].containsKey( v ) ){
		    WordValues wv1 = 
			(WordValues)m_traceBack[ curTime ].get( v );
		    if( score > wv1.probability ){
			wv1.previous = bp;
			wv1.output = output;
			wv1.probability = score;
		    }
		}
		else{
		    wv = new WordValues( score, output, bp );
		    m_traceBack[ curTime ].put( v, wv );
		}
		while( v.getNumberOfEdges() != 0 && v.getEdge( 0 ).m_input == -1 ){
		    Edge e = v.getEdge( 0 );
		    score += e.m_fedgeProbability;
		    v = e.getOutputContext( 0 ).m_vertex;
		    if( m_traceBack[ curTime ].containsKey( v ) ){
			wv = (WordValues)m_traceBack[ curTime ].get( v );
			if( score > wv.probability ){
			    wv.previous = bp;
			    wv.output = output;
			    wv.probability = score;
			}
		    }
		    else{
			wv = new WordValues( score, output, bp );
			m_traceBack[ curTime ].put( v, wv );
		    }
		}
	    }
	}
	else{
	    if( output == 1 ){
		if( m_traceBack[ curTime ].containsKey( v ) ){
		    wv = (WordValues)m_traceBack[ curTime ].get( v );
		    if( score > wv.probability ){
			wv.previous = bp;
			wv.output = output;
			wv.probability = score;
		    }
		}
		else{
		    wv = new WordValues( score, output, bp );
		    m_traceBack[ curTime ].put( v, wv );
		}	  
	    }	    	    
	}
    }

    /**
     * Called after all edges of frame time are expanded, so m_fnextThreshold already holds the
     * next frame's cutoff. Each word end except output 1 seeds every consuming edge of its vertex
     * into m_nextMap, with a backpointer to (v, time). Every record is then copied to frame time+1
     * with the silence model's first-state score for that frame added.
     */
    private void recombineTraceBack( int time ){
	int length;
	Enumeration e = m_traceBack[ time ].keys();
	// Needs frame time+1 to exist; both callers only call this when time is below m_nT-1.
	m_phoneModel[ m_nsilence ].getScoresForOneFrame( m_fO[ time + 1 ], 
							 m_fphoneProbabilities
							 [ m_nsilence ] );
	float initVal, endVal;
	Vertex v;
	Edge edge;
	while( e.hasMoreElements() ){
	    v = (Vertex)e.nextElement();    		
	    WordValues wv = (WordValues)m_traceBack[ time ].get( v );
	    if( wv.output != 1 ){
		endVal = wv.probability;
		length = v.getNumberOfEdges();
		for( int i = 0 ; i < length ; i ++ ){
		    edge = v.getEdge( i );
		    initVal = endVal + edge.m_fedgeProbability;
		    if( initVal > m_fnextThreshold 
			&& edge.m_input >= 0 )
			setInputValue( edge, initVal, 
				       new Backpointer( v, time ) );
		}
	    }
	    float newScore = wv.probability + 
		m_fphoneProbabilities[ m_nsilence ][ 0 ];
	    if( newScore > m_fnextThreshold )
		insertTraceback( v, newScore, 
				 wv.output, wv.previous, time + 1 );
	}  	
    }
    /** Runs the pruned search over all frames and returns every complete
	hypothesis with its score, one per line.
     */		
    public String mostLikelySentence( float[][] dO, 
				      Object wildCard ){
	int nthRun, i, j, k;
	Edge e1, bestScoring;
	Vertex v1, v2;
	Backpointer bp, currentHistory;
	m_nT = dO.length;
	m_fO = dO;
	// All per-utterance state is rebuilt here, so each call starts a fresh search.
	m_nextHash = new Hashtable();
	m_nextMap = new TreeMap( RBTNode.m_initializer );
	// -1.0E10 acts as minus infinity for log scores, so nothing is pruned until a real score sets
	// the beam.
	m_fnextThreshold = -1.0E10f;
	m_fcurrentThreshold = -1.0E10f;
	// Default best edge, kept if no frame-0 edge sets the threshold.
	bestScoring = m_network.m_root.getEdge( 0 );
	m_traceBack = new Hashtable[ m_nT ];
	for( i = 0 ; i < m_nT ; i ++ )
	    m_traceBack[ i ] = new Hashtable();

	for( i = 0 ; i < m_nphoneNumber ; i ++ )
	    m_oisCalculated[ i ] = false;

	// runs the prefix for the "root" vertex of the tree. 
	RBTPhoneValues pv;
	float value = 0.0f;
	short phone;
	float[] out;
	int startK, counter;
	Object context;
	v1 = m_network.m_root;
	// Time -1 marks the utterance start; backtrack stops at a record whose predecessor has
	// negative time.
	currentHistory = new Backpointer( v1, -1 );
	boolean shouldProcess = true; // Typically passes through loop once

	while( shouldProcess ){
	    counter = v1.getNumberOfEdges();
	    // An edge 0 that consumes no input is a pass-through: it is skipped here and followed
	    // below, so frame 0 is entered from every vertex on that chain, with the chain's edge
	    // scores accumulated in value.
	    startK = ( v1.getEdge( 0 ).m_input < 0 ) ? 1 : 0;
	    for( i = startK ; i < counter ; i ++ ){
		e1 = v1.getEdge( i );		
		phone = e1.m_input;
		// Each phone is scored on a frame at most once; the flags are cleared at the start of
		// every frame.
		if( !m_oisCalculated[ phone ] ){
		    m_phoneModel[ phone ].getScoresForOneFrame( dO[ 0 ], 
								m_fphoneProbabilities[ phone ] );
		    m_oisCalculated[ phone ] = true;
		}
		context = m_phoneModel[ phone ].getDefaultContext();
		out = new float[ 2 ]; 
		bp = (Backpointer)m_phoneModel[ phone ].updateContext( context, 
								       value + e1.m_fedgeProbability, 
								       currentHistory,
								       m_fphoneProbabilities[ phone ],
								       out );
		// out[0] is kept on the edge for the next frame, and out[1] is passed on through the
		// edge's output contexts.
		if( out[ 0 ] > m_fnextThreshold ){
		    // The beam cutoff is m_fthreshold below the best score so far; for example, a best of
		    // -120 with m_fthreshold 50 gives -170, and the edge producing it becomes bestScoring.
		    float thresholdCandidate = out[ 0 ] - m_fthreshold;
		    if( thresholdCandidate > m_fnextThreshold ){
			m_fnextThreshold = thresholdCandidate;
			bestScoring = e1;
		    }
		    insertEdge( e1, out[ 0 ], context );
		}

		if( out[ 1 ] > m_fnextThreshold ){
		    int len1 = e1.getNumberOfVertices(), len2; 		    
		    for( j = 0 ; j < len1 ; j ++ ){
			Edge.OutputContext oc = e1.getOutputContext( j );
			v2 = oc.m_vertex;
			float startVal1 = out[ 1 ] + oc.m_fscore, startVal2;
			
			// A context without a word output enters the successor vertex's edges directly; one
			// with an output ends a word, recorded with the word penalty added.
			if( oc.m_output < 0 ){
			    len2 = v2.getNumberOfEdges();
			    for( k = 0 ; k < len2 ; k ++ ){
				Edge e2 = v2.getEdge( k );
				startVal2 = startVal1 + e2.m_fedgeProbability;
				if( startVal2 > m_fnextThreshold )
				    setInputValue( e2, startVal2, bp );
			    }
			}
			else
			    // time = 0
			    insertTraceback( v2, startVal1 + m_fwordPenalty, 
					     oc.m_output, bp, 0 );
		    }
		} 
	    }
	    if( startK == 1 ){
		e1 = v1.getEdge( 0 );
		value += e1.m_fedgeProbability;
		v1 = e1.getOutputContext( 0 ).m_vertex;
		shouldProcess = true;
	    }
	    else
		shouldProcess = false;
	}
	// Frame-0 word ends are carried forward only if a second frame exists.
	if( m_nT > 1 )
	    recombineTraceBack( 0 );
	// first time input is processed

	float startVal1, startVal2;
	Edge.OutputContext oc;	
	// Each later frame moves the filled map into m_currentMap, inherits its threshold as the
	// stopping point, and starts an empty next map.
	for( nthRun = 1 ; nthRun < m_nT ; nthRun ++ ){
	    m_currentMap = m_nextMap;
	    m_fcurrentThreshold = m_fnextThreshold;	    
	    m_fnextThreshold = -1.0E10f;
	    m_nextMap = new TreeMap( RBTNode.m_initializer );
	    // The best edge's score must be read before m_nextHash is replaced. When the full table
	    // evicted the best edge, the table's highest entry is taken instead.
	    if( !m_nextHash.containsKey( bestScoring ) )
		bestScoring = ( (RBTNode)m_currentMap.lastKey() ).m_edge;
	    startVal1 = ( (Float) m_nextHash.get( bestScoring ) ).floatValue();
	    m_nextHash = 
		new Hashtable( (int) ( ( 4.0/3.0 )*m_currentMap.size() ) );
	    for( j = 0 ; j < m_nphoneNumber ; j ++ )
		m_oisCalculated[ j ] = false;
	    
	    // The previous frame's best edge is expanded first so its score sets a tight cutoff before
	    // the others are tried.
	    RBTNode cur = new RBTNode( bestScoring, startVal1 );
	    pv = (RBTPhoneValues)m_currentMap.remove( cur );

	    phone = bestScoring.m_input;
	    m_phoneModel[ phone ].getScoresForOneFrame( dO[ nthRun ], 
							m_fphoneProbabilities[ phone ] );
	    m_oisCalculated[ phone ] = true;
	    // history is null for an edge entered only through setInputValue, so its HMM starts from
	    // the default context.
	    if( pv.history == null )
		context = m_phoneModel[ phone ].getDefaultContext();
	    else
		context = pv.history;
	    out = new float[ 2 ]; 
	    bp = (Backpointer)m_phoneModel[ phone ].updateContext( context, 
								   pv.inputProbability, 
								   pv.inputContext,
								   m_fphoneProbabilities[ phone ],
								   out );
	    // Set unconditionally because the threshold was just reset and this first edge defines the
	    // frame's beam.
	    m_fnextThreshold = out[ 0 ] - m_fthreshold;		

	    insertEdge( bestScoring, out[ 0 ], context );

	    if( out[ 1 ] > m_fnextThreshold ){
		int len1 = bestScoring.getNumberOfVertices();
		for( j = 0 ; j < len1 ; j ++ ){
		    oc = bestScoring.getOutputContext( j );
		    v2 = oc.m_vertex;
		    startVal1 = out[ 1 ] + oc.m_fscore;
		    if( oc.m_output < 0 ){
			int len2 = v2.getNumberOfEdges();
			for( k = 0 ; k < len2 ; k ++ ){
			    Edge e2 = v2.getEdge( k );
			    startVal2 = startVal1 + e2.m_fedgeProbability;
			    if( startVal2 > m_fnextThreshold )
				setInputValue( e2, startVal2, bp );
			}
		    }
		    else
			insertTraceback( v2, startVal1 + m_fwordPenalty, 
					 oc.m_output, bp, nthRun );
		}
	    }	  

	    // Remaining edges are taken from the highest score down, and the loop stops at the first
	    // one not above the previous frame's threshold, leaving all lower ones unexpanded; a value
	    // of -1.0E10 ends the loop once the map is empty.
	    if( m_currentMap.size() > 0 )
		cur = (RBTNode)m_currentMap.lastKey();
	    else
		cur.m_value = -1.0E10f;
	    while( cur.m_value > m_fcurrentThreshold ){
		pv = (RBTPhoneValues)m_currentMap.remove( cur );
		e1 = cur.m_edge;
		phone = e1.m_input;
		if( !m_oisCalculated[ phone ] ){
		    m_oisCalculated[ phone ] = true;
		    m_phoneModel[ phone ].getScoresForOneFrame( dO[ nthRun ], 
								m_fphoneProbabilities[ phone ] );
		}

		if( pv.history == null )
		    context = m_phoneModel[ phone ].getDefaultContext();
		else
		    context = pv.history;
		
		out = new float[ 2 ];
		bp = (Backpointer)m_phoneModel[ phone ].updateContext( context, 
								       pv.inputProbability, 
								       pv.inputContext,
								       m_fphoneProbabilities[ phone ],
								       out );
		if( out[ 0 ] > m_fnextThreshold ){
		    float thresholdCandidate = out[ 0 ] - m_fthreshold;
		    if( m_fnextThreshold < thresholdCandidate ){
			m_fnextThreshold = thresholdCandidate;
			bestScoring = e1;
		    }
		    insertEdge( e1, out[ 0 ], context );
		}

		if( out[ 1 ] > m_fnextThreshold ){
		    int len1 = e1.getNumberOfVertices(), len2;		    
		    for( j = 0 ; j < len1 ; j ++ ){
			oc = e1.getOutputContext( j );
			v2 = oc.m_vertex;
			startVal1 = out[ 1 ] + oc.m_fscore;			
			if( oc.m_output < 0 ){
			    len2 = v2.getNumberOfEdges();
			    for( k = 0 ; k < len2 ; k ++ ){
				Edge e2 = v2.getEdge( k );
				startVal2 = startVal1 + e2.m_fedgeProbability;
				if( startVal2 > m_fnextThreshold )
				    setInputValue( e2, startVal2, bp );
			    }
			}
			else
			    insertTraceback( v2, startVal1 + m_fwordPenalty, 
					     oc.m_output, bp, nthRun );
		    }
		} 
		if( m_currentMap.size() > 0 )
		    cur = (RBTNode)m_currentMap.lastKey();
		else
		    cur.m_value = -1.0E10f;
	    }
	    // The last frame needs no carry-over; its output-1 records are read below.
	    if( nthRun < m_nT - 1 )
		recombineTraceBack( nthRun );
	}
	// Each last-frame record with output 1 becomes one line of words, a period and its score, in
	// Hashtable order rather than score order.
	String solution = "";
	Vertex v;
	WordValues wv;
	Enumeration e = m_traceBack[ m_nT - 1 ].keys();
	while( e.hasMoreElements() ){
	    v = (Vertex)e.nextElement();
	    wv = (WordValues)m_traceBack[ m_nT - 1 ].get( v );
	    if( wv.output == 1 ){
		solution += backtrack( wv.previous ) + ". " + 
		    wv.probability + m_endline;
	    }
	}
	return solution;
    }
    
    /**
     * Rebuilds a word sequence recursively: the backpointer names the frame and vertex of a
     * record, whose output word is placed after the words reached through that record's own
     * backpointer, stopping when the predecessor time is negative.
     */
    private String backtrack( Backpointer bp ){
	WordValues wv = (WordValues)m_traceBack[ bp.m_ntime ].get( bp.m_context );
	if( wv.previous.m_ntime < 0 )
	    return m_network.getOutput( wv.output );
	else
	    return backtrack( wv.previous ) + " " + m_network.getOutput( wv.output );
    }
}
