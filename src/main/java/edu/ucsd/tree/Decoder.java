/*
 * Abstract base for decoders that search a Network of words and phones scored by per-phone
 * continuous HMMs; subclasses supply mostLikelySentence. It holds the pruning setup chosen through
 * setThresholdMode and setERPConstants, plus running counters that getRankEstimationStatistics and
 * getAverageNumberOfTokens turn into averages. The inner classes carry per-phone and per-word
 * token values and backpointers, and PruningType maps mode names and indices to shared constant
 * instances. Word penalty and language model bias are static fields, so every decoder instance
 * reads the value last set through any of them.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.End;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMs;
import edu.ucsd.asr.SuperType;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

public abstract class Decoder
{

	protected TableOfLabels          m_tol;
	protected Network                m_network;
	/**
	 * Indexed by the integer that m_tol.getEntry returns for a phone label, as both getProbability
	 * overloads do.
	 */
	protected ContinuousHMM[]        m_phoneModel;	// array of continuous HMMs indexed by phoneme
	
	protected PruningType m_pruningType = PruningType.PROBABILITY;
	protected float       m_fgeneralThreshold;
	protected float       m_fthreshold;

	/**
	 * Allocated with 256 bins by setThresholdMode only when the mode is HISTOGRAM or CUSTOM; other
	 * modes leave it as it was.
	 */
	protected int[]       m_nhistogramArray;

	protected int         m_nmaxNumBest;
	/**
	 * Natural logs of the hypothesis limits, set in setThresholdMode; a minimum of 0 gives a log
	 * of negative infinity.
	 */
	protected double      m_dlogMaxNumBest;
	protected int         m_nminNumBest;
	protected double      m_dlogMinNumBest;
	protected double      m_dlogExtraNumber;

	protected float m_fspread;
	protected float m_fspreadPlus;
	protected float m_fspreadMinus;

	/**
	 * Running totals read by getRankEstimationStatistics and getAverageNumberOfTokens; in this
	 * class they are only ever reset, by setThresholdMode.
	 */
	protected int m_ntotalWhenMax = 0;
	protected int m_ntotalWhenMin = 0;
	protected int m_ntotalWhenNeutral = 0;
	protected int m_ntotalTokens = 0;
	protected int m_ntotalFrames = 0;
	protected int m_ntotalRepeatedFrames = 0;

	protected int m_nabsMaxDiff = 0;
	protected int m_nabsMinDiff = 0;
	protected int m_nabsPeakMaxDiff = 0;
	protected int m_nabsPeakMinDiff = 0;
	protected int m_noverMax = 0;
	protected int m_npeakOverMax = 0;
	protected int m_nunderMin = 0;
	protected int m_npeakUnderMin = 0;

	protected static final String m_endline = System.getProperty("line.separator");
	/**
	 * Large negative value used as the log of a zero probability; phone values start their
	 * inputProbability at it.
	 */
	protected static final float m_flogDomainZero = -1e10f;

	protected static final double m_dhashFactor = 4.0/3.0;

	/**
	 * setWordPenalty stores the value unchanged, so it is already in the log domain.
	 */
	protected static float m_fwordPenalty = 0f;
	/**
	 * Current bias, starting at 1; setLanguageModelBias rescales the network by the ratio of the
	 * new value to this one.
	 */
	protected static float m_flanguageModelBias = 1f;
        
	protected float[][] m_fO;
	protected int       m_nT;

	protected boolean    m_oshouldSaveHypotheses;
	protected String     m_hypothesesFileName;

	/**
	 * comparativeValue is the rank used when pruning; inputProbability and inputContext keep the
	 * best word-level entry score and the backpointer it came with.
	 */
	protected class PhoneValues{
	 	float    comparativeValue;	// value used to rank tokens for pruning
	 	Object   history;
		float inputProbability = m_flogDomainZero;	// max word probability
		Backpointer inputContext;			// max word context

		public PhoneValues(){}
	}
	/**
	 * Same word-entry data as PhoneValues, without the pruning rank.
	 */
	protected class RBTPhoneValues {
		Object   history;
		float inputProbability = m_flogDomainZero;      // max word probability
		Backpointer inputContext;                       // max word context

		public RBTPhoneValues(){}
	}

	// static class with word.phone attributions
	public static class AlignedSentence{
		public int[]    m_nphoneStart, m_nphoneEnd;
		public String[] m_phones;
		public int[]    m_nwordStart, m_nwordEnd;
		public String[] m_words;
	}

	// Backpointer from a vertex and contains info required for backward movement
	public static class Backpointer {
		Vertex    m_context;
		int       m_ntime;

		public Backpointer(Vertex context, int time){
			m_context = context;
			m_ntime = time;
		}
	}

	// Backpointer from a vertex and contains more info required for backward movement
	public static class Backpointer2 extends Backpointer{
		Edge      m_previousPhone;
		int       m_npreviousPhoneStartTime;

		public Backpointer2(Vertex context, int contextTime, Edge previousPhone, int previousPhoneStartTime){
			super(context, contextTime);
			m_previousPhone = previousPhone;
			m_npreviousPhoneStartTime = previousPhoneStartTime;
		}
	}

	/**
	 * Maps the label to a model index through m_tol and returns that model's Viterbi score for the
	 * whole pattern.
	 */
	public float getProbability(String phnName, Pattern data){
		int model = m_tol.getEntry(phnName);
		return m_phoneModel[model].getScoreUsingViterbi(data);
	}
	
	public abstract String mostLikelySentence(float[][] data, Object context);

	/**
	 * The base versions of this method and the next two print an error and end the program through
	 * End.exit, so a subclass that is asked for them must override them.
	 */
	public Object getBackpointer(Object oldBackpointer, short word){
		Print.error("Method getBackpointer(...) not implemented in Decoder class.\nLook for implementations inside extending classes.");
		End.exit(0);
		return null;
	}

	public SetOfHMMs getAcousticModels(){ 
		Print.error("Method getAcousticModels() not implemented in Decoder class.\nLook for implementations inside extending classes.");			 
		End.exit(0);
		return null; 					
	}

	public int getPhysicalModelIndex(String label){ 
		Print.error("Method getPhysicalModelIndex(...) not implemented in Decoderclass.\nLook for implementations inside extending classes.");			 
		End.exit(0);
		return 0; 					
	}

	public void setWordPenalty(float logValue){
		m_fwordPenalty = logValue;
	}

	/**
	 * The network is rescaled by the ratio, not the absolute value: going from bias 1 to 2 passes
	 * 2, and a later change from 2 to 3 passes 1.5; setting the current value again changes
	 * nothing.
	 */
	public void setLanguageModelBias(float newBias){
		float correction = newBias/m_flanguageModelBias;
		if(correction != 1f){
			m_flanguageModelBias = newBias;
			m_network.changeLMBias(correction);
		}
	}

	/**
	 * The compensation is stored as a natural log, and the spread gets bounds at 1.5 and 0.5 times
	 * its value, e.g. spread 2 gives 3 and 1.
	 */
	public void setERPConstants(double compensation, float spread){
		m_dlogExtraNumber = Math.log(compensation);
		m_fspread = spread;
		m_fspreadPlus = 1.5f*spread;
		m_fspreadMinus = .5f*spread;
	}

	/**
	 * Requires a positive maximum that is at least the minimum, otherwise it exits; it stores both
	 * limits and their logs, sets the general and current thresholds to the same value, and zeroes
	 * most statistics counters.
	 */
	public void setThresholdMode(int maxNumberOfHypotheses, int minNumberOfHypotheses, PruningType pruningMode, float threshold){
		if(maxNumberOfHypotheses <= 0 || minNumberOfHypotheses > maxNumberOfHypotheses){
			Print.error("Wrong input to setThresholdMode() :"+maxNumberOfHypotheses+" "+minNumberOfHypotheses+" "+pruningMode.toString());
			End.exit();
		}
		m_nmaxNumBest = maxNumberOfHypotheses; 
		m_nminNumBest = minNumberOfHypotheses;
		m_dlogMaxNumBest = Math.log(m_nmaxNumBest); 
		m_dlogMinNumBest = Math.log(m_nminNumBest);
		m_pruningType = pruningMode;
		// Only the histogram-based modes need bins; the array is replaced on each call, so earlier
		// counts are lost.
		if(pruningMode == PruningType.HISTOGRAM || pruningMode == PruningType.CUSTOM) m_nhistogramArray = new int[256];
		m_fgeneralThreshold = threshold;
		m_fthreshold = threshold;
		m_ntotalFrames = 0;
		m_ntotalTokens = 0;
		m_ntotalWhenMax = 0;
		m_ntotalWhenMin = 0;
		m_nabsMaxDiff = 0;
		m_nabsMinDiff = 0;
		m_nabsPeakMaxDiff = 0;
		m_nabsPeakMinDiff = 0;
		m_noverMax = 0;
		m_nunderMin = 0;
		m_npeakOverMax = 0;
		m_npeakUnderMin = 0;
	}

	/**
	 * Builds tab-separated fields, each added only when its divisor is positive, so the number of
	 * fields varies: mean absolute max difference per max event, peak max difference per allowed
	 * hypothesis, over-max count per allowed hypothesis per frame, peak over-max per allowed
	 * hypothesis, and tokens per frame, e.g. 5000 tokens over 100 frames gives 50.0 followed by a
	 * newline.
	 */
	public String getRankEstimationStatistics(){
		String result = "";
		if(m_pruningType.isRankEstimated()){
			if(m_ntotalWhenMax > 0){
				double score = (double)m_nabsMaxDiff/(double)m_ntotalWhenMax;
				result += score+"\t";
			}
			if(m_nmaxNumBest > 0){
				double score = (double)m_nabsPeakMaxDiff/(double)m_nmaxNumBest;
				result += score+"\t";
			}
			if(m_ntotalFrames > 0 && m_nmaxNumBest > 0){
				double score = ((double)m_noverMax/(double)m_nmaxNumBest)/(double)m_ntotalFrames;
				result += score+"\t";
			}
			if(m_nmaxNumBest > 0){
				double score = ((double)m_npeakOverMax/(double)m_nmaxNumBest);
				result += score+"\t";
			}
			if(m_ntotalFrames > 0){
				double score = (double)m_ntotalTokens/(double)m_ntotalFrames;
				result += score+"\n";
			}
			return result;
		}
		return "No rank estimation was performed.";
	}

	/**
	 * Returns -1 before any frame is counted, avoiding a division by zero.
	 */
	public double getAverageNumberOfTokens(){
		if(m_ntotalFrames == 0) return -1;
		return (double)m_ntotalTokens/(double)m_ntotalFrames;
	}

	public boolean isRankEstimated(){
		return m_pruningType.isRankEstimated();
	}

	/**
	 * The model writes one value per frame into temp, and the value at the last frame is returned;
	 * empty data makes temp length 0, and reading index -1 then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public float getProbability(String phnName, float[][] data){
		int model = m_tol.getEntry(phnName);
		float[] temp = new float[data.length];
		m_phoneModel[model].calculateSequenceProbability(data, temp, 0);
		return temp[temp.length-1];
	}
		
	public boolean acceptSequence(String[] sequence){ return m_network.accept(sequence); }	

	/**
	 * PhoneValues with a frame stamp added.
	 */
	protected class PhoneValues2 extends PhoneValues{
		int m_ntimeStamp;
	}

	/**
	 * The constructor leaves timeStamp at 0; callers set it separately.
	 */
	protected class WordValues{
		float       probability;
		short       output;
		Backpointer previous;
		int         timeStamp;

		public WordValues(float nodeProbability, short currentOutput, Backpointer previousPointer){
			probability = nodeProbability;			
			output = currentOutput;
			previous = previousPointer;
		}
	}	

	/**
	 * Fixed set of pruning modes; each integer constant is both the mode's m_ntype and its slot in
	 * m_types.
	 */
	public static class PruningType extends SuperType{
		public final static int m_nprobability = 0;
		public final static int m_nERPConservative = 1;
		public final static int m_nERPEfficient = 2;
		public final static int m_nERPMinMax = 3;
		public final static int m_nhistogram = 4;
		public final static int m_ncustom = 5;

		public static final PruningType PROBABILITY = new PruningType("PROBABILITY", m_nprobability);   
		public static final PruningType ERP_CONSERVATIVE = new PruningType("ERP_CONSERVATIVE", m_nERPConservative);   
		public static final PruningType ERP_EFFICIENT = new PruningType("ERP_EFFICIENT", m_nERPEfficient);   
		public static final PruningType ERP_MINMAX = new PruningType("ERP_MINMAX", m_nERPMinMax);   
		public static final PruningType HISTOGRAM = new PruningType("HISTOGRAM", m_nhistogram);   
		public static final PruningType CUSTOM = new PruningType("CUSTOM", m_ncustom);   

		/**
		 * Static initializers run in textual order, so the six constants already exist when this
		 * block fills the table.
		 */
		protected static PruningType[] m_types = new PruningType[6];
		static{
			m_types[m_nprobability] = PROBABILITY;
			m_types[m_nERPConservative] = ERP_CONSERVATIVE;
			m_types[m_nERPEfficient] = ERP_EFFICIENT;
			m_types[m_nERPMinMax] = ERP_MINMAX;
			m_types[m_nhistogram] = HISTOGRAM;
			m_types[m_ncustom] = CUSTOM;
		}
		public final int m_ntype;

		protected PruningType(String strName, int ntype){
			m_strName = strName;
			m_ntype = ntype;
		}

		/**
		 * True for every mode except PROBABILITY.
		 */
		public boolean isRankEstimated(){
			if(this == ERP_CONSERVATIVE || this == ERP_EFFICIENT || this == ERP_MINMAX || this == HISTOGRAM || this == CUSTOM) return true;
			return false;
		}

		/**
		 * Compares the string with each type's toString(); a null argument throws on equals.
		 */
		public static boolean isValid(String typeIdentifierString){
			for(int i = 0; i < m_types.length; i++){
				if(typeIdentifierString.equals(m_types[i].toString())){
					return true;
				}
			}
			return false;
		}
		/**
		 * Gives -1 when no type matches.
		 */
		protected static int getTypeIndex(String typeIdentifierString){
			for(int i = 0; i < m_types.length; i++){
				if(typeIdentifierString.equals(m_types[i].toString())){
					return i;
				}
			}
			return -1;
		}
		/**
		 * Scans the table twice, once to validate and once for the index; returns null for an
		 * unknown name.
		 */
		public final static PruningType getType(String typeIdentifierString){
			if(isValid(typeIdentifierString)){
				int nindex = getTypeIndex(typeIdentifierString);
				return m_types[nindex];
			}
			return null;
		}
		/**
		 * Index-based lookup; anything outside 0 to 5 gives null rather than an exception.
		 */
		public final static PruningType getType(int nindex){
			if(nindex >= 0 && nindex < m_types.length) return m_types[nindex];
			else return null;
		}
		/**
		 * Like getType(String), but calls End.throwError for an unknown name instead of returning
		 * null.
		 */
		public final static PruningType getTypeAndExitOnError(String typeIdentifierString){
			if(isValid(typeIdentifierString)){
				int nindex = getTypeIndex(typeIdentifierString);
				return m_types[nindex];
			}
			End.throwError(typeIdentifierString+" is not a valid database type.");
			return null;
		}
	}
}
