package edu.ucsd.tree;

import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Frame-synchronous Viterbi search over the network: every frame, each active edge (one phone
 * HMM) is advanced one frame, the edges left are entered at the next frame, and word ends are
 * kept per frame and vertex for the backtrack. The active edges are kept in a plain hashtable
 * and pruned once per frame by the decoder's PruningType. The models, the phone score cache and
 * the silence model come from RBTDecoder.
 */
public class FrameDecoder extends RBTDecoder {

    /** edge -> PhoneValues of the frame being decoded, and of the next frame */
    protected Hashtable m_active, m_next;
    /** per frame: vertex -> WordValues of the best word end there */
    protected Hashtable[] m_wordEnds;

    public FrameDecoder( String dir, Network network ){
	super( dir, network );
    }

    /** The backpointer the search starts with (time -1 ends the backtrack). */
    protected Backpointer getStartBackpointer(){
	return new Backpointer( m_network.m_root, -1 );
    }

    /**
     * The backpointer carried out of edge e, left at frame time with backpointer bp, towards the
     * next phone (output < 0) or into a word end (the given output).
     */
    protected Backpointer getExitBackpointer( Edge e, Backpointer bp, int time, short output ){
	return bp;
    }

    /** The backpointer of the words entered from the word end wv at vertex v, frame time. */
    protected Backpointer getWordBackpointer( Vertex v, int time, WordValues wv ){
	return new Backpointer( v, time );
    }

    public String mostLikelySentence( float[][] data, Object context ){
	m_fO = data;
	m_nT = data.length;
	m_wordEnds = new Hashtable[ m_nT ];
	for( int t = 0 ; t < m_nT ; t ++ )
	    m_wordEnds[ t ] = new Hashtable();
	m_next = new Hashtable();
	enter( m_network.m_root, 0.0f, getStartBackpointer() );
	float[] out = new float[ 2 ];
	for( int t = 0 ; t < m_nT ; t ++ ){
	    prune( m_next );
	    m_active = m_next;
	    m_next = new Hashtable( (int)( m_dhashFactor*m_active.size() ) + 1 );
	    for( int i = 0 ; i < m_nphoneNumber ; i ++ )
		m_oisCalculated[ i ] = false;
	    Enumeration en = m_active.keys();
	    while( en.hasMoreElements() ){
		Edge e = (Edge)en.nextElement();
		PhoneValues pv = (PhoneValues)m_active.get( e );
		short phone = e.m_input;
		if( !m_oisCalculated[ phone ] ){
		    m_phoneModel[ phone ].getScoresForOneFrame( data[ t ], m_fphoneProbabilities[ phone ] );
		    m_oisCalculated[ phone ] = true;
		}
		Object history = ( pv.history == null ) ? m_phoneModel[ phone ].getDefaultContext() : pv.history;
		Backpointer bp = (Backpointer)m_phoneModel[ phone ].updateContext( history, pv.inputProbability,
										   pv.inputContext, m_fphoneProbabilities[ phone ], out );
		if( out[ 0 ] > m_flogDomainZero )
		    getValues( e, out[ 0 ] ).history = history;
		if( out[ 1 ] > m_flogDomainZero )
		    leave( e, out[ 1 ], bp, t );
	    }
	    // the words ended at this frame start the next words, directly or after one frame of
	    // silence (a word end carried to the next frame)
	    if( t < m_nT - 1 ){
		m_phoneModel[ m_nsilence ].getScoresForOneFrame( data[ t + 1 ], m_fphoneProbabilities[ m_nsilence ] );
		en = m_wordEnds[ t ].keys();
		while( en.hasMoreElements() ){
		    Vertex v = (Vertex)en.nextElement();
		    WordValues wv = (WordValues)m_wordEnds[ t ].get( v );
		    enter( v, wv.probability, getWordBackpointer( v, t, wv ) );
		    insertWordEnd( v, wv.probability + m_fphoneProbabilities[ m_nsilence ][ 0 ], wv.output,
				   wv.previous, t + 1 );
		}
	    }
	}
	return getResult( getSentenceEnd(), context );
    }

    /** The best word end with output 1 (sentence end) at the last frame, or null. */
    protected WordValues getSentenceEnd(){
	WordValues best = null;
	Enumeration en = m_wordEnds[ m_nT - 1 ].elements();
	while( en.hasMoreElements() ){
	    WordValues wv = (WordValues)en.nextElement();
	    if( wv.output == 1 && ( best == null || wv.probability > best.probability ) )
		best = wv;
	}
	return best;
    }

    /** "<words>. <score>"; a search that reached no sentence end gives an empty sentence at log zero. */
    protected String getResult( WordValues end, Object context ){
	if( end == null )
	    return ". " + m_flogDomainZero;
	return backtrack( end.previous ).trim() + ". " + end.probability;
    }

    private String backtrack( Backpointer bp ){
	if( bp.m_ntime < 0 )
	    return "";
	WordValues wv = (WordValues)m_wordEnds[ bp.m_ntime ].get( bp.m_context );
	return backtrack( wv.previous ) + " " + m_network.getOutput( wv.output );
    }

    /** The values of edge e for the next frame (made if missing), keeping the best score. */
    private PhoneValues getValues( Edge e, float score ){
	PhoneValues pv = (PhoneValues)m_next.get( e );
	if( pv == null ){
	    pv = new PhoneValues();
	    pv.comparativeValue = score;
	    m_next.put( e, pv );
	}
	else if( score > pv.comparativeValue )
	    pv.comparativeValue = score;
	return pv;
    }

    /** Enters the edges of v at the next frame with the given score, following links (input -1). */
    private void enter( Vertex v, float score, Backpointer bp ){
	int n = v.getNumberOfEdges();
	for( int k = 0 ; k < n ; k ++ ){
	    Edge e = v.getEdge( k );
	    float value = score + e.m_fedgeProbability;
	    if( e.m_input < 0 )
		enter( e.getOutputContext( 0 ).m_vertex, value, bp );
	    else{
		PhoneValues pv = getValues( e, value );
		if( value > pv.inputProbability ){
		    pv.inputProbability = value;
		    pv.inputContext = bp;
		}
	    }
	}
    }

    /** Edge e is left after frame time: into the next phones, or into word ends. */
    private void leave( Edge e, float score, Backpointer bp, int time ){
	int n = e.getNumberOfVertices();
	for( int j = 0 ; j < n ; j ++ ){
	    Edge.OutputContext oc = e.getOutputContext( j );
	    float value = score + oc.m_fscore;
	    if( oc.m_output < 0 ){
		if( time < m_nT - 1 )
		    enter( oc.m_vertex, value, getExitBackpointer( e, bp, time, oc.m_output ) );
	    }
	    else
		insertWordEnd( oc.m_vertex, value + m_fwordPenalty, oc.m_output,
			       getExitBackpointer( e, bp, time, oc.m_output ), time );
	}
    }

    /**
     * Keeps the best word end per vertex and frame: words (outputs above 1) before the last frame,
     * only the sentence end (output 1) at the last frame.
     */
    private void insertWordEnd( Vertex v, float score, short output, Backpointer bp, int time ){
	if( ( time < m_nT - 1 ) ? output <= 1 : output != 1 )
	    return;
	WordValues wv = (WordValues)m_wordEnds[ time ].get( v );
	if( wv == null )
	    m_wordEnds[ time ].put( v, new WordValues( score, output, bp ) );
	else if( score > wv.probability ){
	    wv.probability = score;
	    wv.output = output;
	    wv.previous = bp;
	}
    }

    /** Drops the edges of the table whose score is under the threshold of the pruning type. */
    private void prune( Hashtable table ){
	int n = table.size();
	if( n == 0 )
	    return;
	float[] scores = new float[ n ];
	float best = m_flogDomainZero;
	int i = 0;
	Enumeration en = table.elements();
	while( en.hasMoreElements() ){
	    PhoneValues pv = (PhoneValues)en.nextElement();
	    if( pv.inputProbability > pv.comparativeValue )
		pv.comparativeValue = pv.inputProbability;
	    scores[ i ++ ] = pv.comparativeValue;
	    if( pv.comparativeValue > best )
		best = pv.comparativeValue;
	}
	float threshold = getThreshold( this, scores, n, best );
	en = table.keys();
	while( en.hasMoreElements() ){
	    Object e = en.nextElement();
	    if( ( (PhoneValues)table.get( e ) ).comparativeValue < threshold )
		table.remove( e );
	}
    }

    /**
     * The score under which the n scores of one frame (best the highest) are pruned, by the
     * pruning type of decoder d, and the rank statistics of d updated with what is kept.
     * PROBABILITY keeps what lies within the threshold of the best. HISTOGRAM counts the scores
     * in 256 bins over the threshold and keeps the best bins holding at most the maximum number;
     * CUSTOM also keeps the bin in which the maximum falls. The ERP types estimate the rank of a
     * score from its distance to the best, taking the log of the rank as growing linearly with
     * the distance, and cut at the estimated rank of the maximum number: ERP_CONSERVATIVE with
     * the compensation added to its log, ERP_EFFICIENT with it taken away, ERP_MINMAX as
     * ERP_EFFICIENT but cutting again conservatively (a repeated frame) when fewer than the
     * minimum number are left. The cut never comes closer to the best than the lower spread.
     */
    static float getThreshold( Decoder d, float[] scores, int n, float best ){
	float beam = d.m_fgeneralThreshold;
	float cut = best - beam;
	int kept = count( scores, n, cut );
	PruningType type = d.m_pruningType;
	if( type == PruningType.HISTOGRAM || type == PruningType.CUSTOM ){
	    int[] histogram = d.m_nhistogramArray;
	    java.util.Arrays.fill( histogram, 0 );
	    for( int i = 0 ; i < n ; i ++ )
		if( scores[ i ] >= cut )
		    histogram[ Math.min( 255, (int)( 256*( best - scores[ i ] )/beam ) ) ] ++;
	    int total = 0, bin = 0;
	    for( ; bin < 256 ; bin ++ ){
		if( total + histogram[ bin ] > d.m_nmaxNumBest ){
		    if( type == PruningType.CUSTOM || bin == 0 )
			bin ++;
		    break;
		}
		total += histogram[ bin ];
	    }
	    if( bin < 256 )
		cut = best - beam*bin/256.0f;
	}
	else if( type != PruningType.PROBABILITY && kept > d.m_nmaxNumBest && kept > 1 ){
	    float worst = best;
	    for( int i = 0 ; i < n ; i ++ )
		if( scores[ i ] >= cut && scores[ i ] < worst )
		    worst = scores[ i ];
	    double slope = ( best - worst )/Math.log( kept );
	    double extra = ( type == PruningType.ERP_CONSERVATIVE ) ? d.m_dlogExtraNumber : -d.m_dlogExtraNumber;
	    float distance = (float)( slope*( d.m_dlogMaxNumBest + extra ) );
	    float estimate = best - Math.max( distance, d.m_fspreadMinus );
	    if( estimate > cut )
		cut = estimate;
	    if( type == PruningType.ERP_MINMAX && count( scores, n, cut ) < d.m_nminNumBest ){
		d.m_ntotalRepeatedFrames ++;
		distance = (float)( slope*( d.m_dlogMaxNumBest + d.m_dlogExtraNumber ) );
		cut = Math.max( best - beam, best - Math.max( distance, d.m_fspreadMinus ) );
	    }
	}
	kept = count( scores, n, cut );
	d.m_fthreshold = best - cut;
	d.m_ntotalFrames ++;
	d.m_ntotalTokens += kept;
	if( kept > d.m_nmaxNumBest ){
	    int over = kept - d.m_nmaxNumBest;
	    d.m_ntotalWhenMax ++;
	    d.m_nabsMaxDiff += over;
	    d.m_noverMax += over;
	    d.m_nabsPeakMaxDiff = Math.max( d.m_nabsPeakMaxDiff, over );
	    d.m_npeakOverMax = Math.max( d.m_npeakOverMax, over );
	}
	else if( kept < d.m_nminNumBest && n >= d.m_nminNumBest ){
	    int under = d.m_nminNumBest - kept;
	    d.m_ntotalWhenMin ++;
	    d.m_nabsMinDiff += under;
	    d.m_nunderMin += under;
	    d.m_nabsPeakMinDiff = Math.max( d.m_nabsPeakMinDiff, under );
	    d.m_npeakUnderMin = Math.max( d.m_npeakUnderMin, under );
	}
	return cut;
    }

    private static int count( float[] scores, int n, float cut ){
	int kept = 0;
	for( int i = 0 ; i < n ; i ++ )
	    if( scores[ i ] >= cut )
		kept ++;
	return kept;
    }
}
