package edu.ucsd.tree;

import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.util.ArrayList;

/**
 * The search of FrameDecoder, keeping the phone and word boundaries of the best path: its
 * backpointers link every phone to the one before it, with the frames both start and end at.
 * Given a Decoder.AlignedSentence as context, mostLikelySentence fills it with the phones and
 * words of the result (frames relative to the data; the phones of the sentence end are left out,
 * and a silence between words is given as the silence phone). A search that reached no sentence
 * end gives an empty alignment.
 */
public class PhoneDecoder extends FrameDecoder {

    /**
     * The backpointer entering a phone at frame m_nstartTime. Backpointer2 gives the previous
     * phone and its start; it ended at m_npreviousPhoneEndTime emitting m_npreviousOutput, and
     * m_previousLink entered it. m_context and m_ntime are the word end the current word follows.
     */
    protected static class PhoneLink extends Backpointer2 {
	int       m_nstartTime;
	int       m_npreviousPhoneEndTime;
	short     m_npreviousOutput;
	PhoneLink m_previousLink;

	PhoneLink( Vertex context, int contextTime, Edge previousPhone, int previousPhoneStartTime,
		   int previousPhoneEndTime, short previousOutput, PhoneLink previousLink, int startTime ){
	    super( context, contextTime, previousPhone, previousPhoneStartTime );
	    m_npreviousPhoneEndTime = previousPhoneEndTime;
	    m_npreviousOutput = previousOutput;
	    m_previousLink = previousLink;
	    m_nstartTime = startTime;
	}
    }

    public PhoneDecoder( String dir, Network network ){
	super( dir, network );
    }

    protected Backpointer getStartBackpointer(){
	return new PhoneLink( m_network.m_root, -1, null, -1, -1, (short)-1, null, 0 );
    }

    protected Backpointer getExitBackpointer( Edge e, Backpointer bp, int time, short output ){
	PhoneLink l = (PhoneLink)bp;
	return new PhoneLink( l.m_context, l.m_ntime, e, l.m_nstartTime, time, output, l, time + 1 );
    }

    protected Backpointer getWordBackpointer( Vertex v, int time, WordValues wv ){
	PhoneLink l = (PhoneLink)wv.previous;
	return new PhoneLink( v, time, l.m_previousPhone, l.m_npreviousPhoneStartTime,
			      l.m_npreviousPhoneEndTime, l.m_npreviousOutput, l.m_previousLink, time + 1 );
    }

    protected String getResult( WordValues end, Object context ){
	ArrayList links = new ArrayList();
	for( PhoneLink l = ( end == null ) ? null : (PhoneLink)end.previous ; l != null && l.m_previousPhone != null ; l = l.m_previousLink )
	    links.add( 0, l );
	ArrayList phones = new ArrayList(), words = new ArrayList();
	String sentence = "";
	int wordStart = -1;
	for( int i = 0 ; i < links.size() ; i ++ ){
	    PhoneLink l = (PhoneLink)links.get( i );
	    if( l.m_npreviousOutput == 1 )
		break;
	    if( l.m_previousLink.m_npreviousPhoneEndTime + 1 < l.m_npreviousPhoneStartTime )
		phones.add( new PhoneLink( null, -1, null, l.m_previousLink.m_npreviousPhoneEndTime + 1,
					   l.m_npreviousPhoneStartTime - 1, (short)-1, null, 0 ) );
	    phones.add( l );
	    if( wordStart < 0 )
		wordStart = l.m_npreviousPhoneStartTime;
	    if( l.m_npreviousOutput > 1 ){
		words.add( new int[]{ l.m_npreviousOutput, wordStart, l.m_npreviousPhoneEndTime } );
		sentence += " " + m_network.getOutput( l.m_npreviousOutput );
		wordStart = -1;
	    }
	}
	if( context instanceof AlignedSentence ){
	    AlignedSentence as = (AlignedSentence)context;
	    as.m_phones = new String[ phones.size() ];
	    as.m_nphoneStart = new int[ phones.size() ];
	    as.m_nphoneEnd = new int[ phones.size() ];
	    for( int i = 0 ; i < phones.size() ; i ++ ){
		PhoneLink l = (PhoneLink)phones.get( i );
		as.m_phones[ i ] = m_network.getInput( ( l.m_previousPhone == null ) ? (short)m_nsilence : l.m_previousPhone.m_input );
		as.m_nphoneStart[ i ] = l.m_npreviousPhoneStartTime;
		as.m_nphoneEnd[ i ] = l.m_npreviousPhoneEndTime;
	    }
	    as.m_words = new String[ words.size() ];
	    as.m_nwordStart = new int[ words.size() ];
	    as.m_nwordEnd = new int[ words.size() ];
	    for( int i = 0 ; i < words.size() ; i ++ ){
		int[] w = (int[])words.get( i );
		as.m_words[ i ] = m_network.getOutput( (short)w[ 0 ] );
		as.m_nwordStart[ i ] = w[ 1 ];
		as.m_nwordEnd[ i ] = w[ 2 ];
	    }
	}
	return ( end == null ) ? super.getResult( end, context ) : sentence.trim() + ". " + end.probability;
    }
}
