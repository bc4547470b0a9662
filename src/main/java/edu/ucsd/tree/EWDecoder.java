package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMs;
import edu.ucsd.asr.SetOfSharedContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.SortedList;
import edu.ucsd.tree.tokens.SortedSingleLinkedList;
import edu.ucsd.tree.tokens.TokenList;
import edu.ucsd.tree.tokens.Vertex;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Token-passing decoder with word and cross-word triphone expansion over tied-state models
 * (SetOfSharedContinuousHMMs read from an ISIP model folder). The network's inputs are
 * monophones whose labels are in the ISIP41 table, "sil" among them; its words end on edges
 * whose destinations emit them, and "&lt;EOS&gt;" (output 1), pronounced "sil", ends the sentence.
 * <p>
 * Each active edge keeps a TokenList of tokens, one per left and right context: the token of
 * phone c between l and r is scored with the model l-c+r (the monophone c when the triphone is
 * not in the models, or c has no triphones). A token leaving an edge enters the next edges whose
 * phone is its right context; one leaving a word end becomes a cross-word token at the vertex
 * the word leads to, keeping its last phone and the next one, and enters the first phones of the
 * next words, or an optional silence at that vertex. Every frame the tokens are pruned by the
 * decoder's PruningType (see FrameDecoder.getThreshold).
 */
public class EWDecoder extends Decoder
{
	/** milliseconds spent on the state (mixture) scores of the last sentence */
	public double m_dmixtureTime;

	private SetOfSharedContinuousHMMs m_hmms;
	private TableOfLabels m_models;
	private int m_nstates;
	private boolean m_odoubleLinked;
	/** ISIP41 index of every network input */
	private short[] m_nmonophone;
	private short m_nsilence;
	private int m_ntime;
	private float m_fcurrentThreshold, m_fnextThreshold;
	private float m_fbestScore, m_fpreviousBestScore;

	/** edge -> TokenList of its phone tokens; vertex -> TokenList of its silence tokens */
	private IdentityHashMap m_active, m_silence;
	private IdentityHashMap m_rightContexts = new IdentityHashMap();
	private Token m_prototype;
	private float m_ffinalScore;
	private Object m_finalBackpointer;

	/** A word that ended at a frame, and the word link before it (null at the start). */
	private static class WordLink
	{
		short    m_nword;
		int      m_ntime;
		WordLink m_previous;

		WordLink(short word, int time, WordLink previous)
		{
			m_nword = word;
			m_ntime = time;
			m_previous = previous;
		}
	}

	/**
	 * @param nstates   number of emitting states of the models (models with another number are
	 *                  reported and decoded as they are)
	 * @param nlistType token list kind: 1 SortedSingleLinkedList, 2 SortedList
	 * @param network   a merged network on ISIP41 monophones
	 * @param modelsDir ISIP model folder
	 */
	public EWDecoder(int nstates, int nlistType, Network network, String modelsDir)
	{
		if(nlistType != 1 && nlistType != 2)
			End.throwError("Token list type must be 1 (single linked) or 2 (double linked), not "+nlistType);
		m_nstates = nstates;
		m_odoubleLinked = (nlistType == 2);
		m_network = network;
		m_tol = network.getTableOfLabels(true);
		m_hmms = new SetOfSharedContinuousHMMs(modelsDir, SetOfSharedContinuousHMMs.ExternalFormatType.ISIP);
		m_models = m_hmms.getTableOfLabels();
		TableOfLabels isip = new TableOfLabels(TableOfLabels.Type.ISIP41);
		m_nmonophone = new short[m_tol.getNumberOfEntries()];
		for(short i = 0; i < m_nmonophone.length; i++){
			m_nmonophone[i] = (short)isip.getEntry(network.getInput(i));
			if(m_nmonophone[i] < 0)
				End.throwError("Network input "+network.getInput(i)+" is not an ISIP41 monophone");
		}
		for(int i = 0; i < m_hmms.getNumberOfLogicalModels(); i++)
			if(m_hmms.getStateIndices(i).length != nstates)
				Print.dialog("Model "+m_models.getFirstLabel(i)+" has "+m_hmms.getStateIndices(i).length+" emitting states.");
		m_nsilence = network.getInput("sil");
		if(m_nsilence < 0)
			End.throwError("The network has no input sil");
		m_prototype = new Token((short)-1, m_nsilence, (short)-1, m_flogDomainZero, null, false);
		m_prototype.setDecoder(this);
		Print.dialog("EWDecoder: "+m_hmms.getNumberOfLogicalModels()+" logical models, "+
			m_hmms.getNumberOfStates()+" tied states, "+m_tol.getNumberOfEntries()+" network inputs.");
	}

	public SetOfHMMs getAcousticModels()
	{
		return m_hmms;
	}

	/** The logical model of a label such as "k-ae+t" or "sil" (-1 if absent). */
	public int getPhysicalModelIndex(String label)
	{
		return m_models.getEntry(label);
	}

	/** The backpointer of a word ending now after the history oldBackpointer. */
	public Object getBackpointer(Object oldBackpointer, short word)
	{
		return new WordLink(word, m_ntime, (WordLink)oldBackpointer);
	}

	private TokenList newList()
	{
		return m_odoubleLinked ? (TokenList)new SortedList() : new SortedSingleLinkedList();
	}

	private static TokenList getList(IdentityHashMap map, Object key, EWDecoder d)
	{
		TokenList list = (TokenList)map.get(key);
		if(list == null){
			list = d.newList();
			map.put(key, list);
		}
		return list;
	}

	/** The logical model of phone c between l and r (network inputs; -1 = no context). */
	private int getModel(short l, short c, short r)
	{
		int model = -1;
		if(l >= 0 && r >= 0)
			model = m_models.getTriphoneEntry(m_nmonophone[l], m_nmonophone[c], m_nmonophone[r]);
		if(model < 0)
			model = m_models.getTriphoneEntry(m_nmonophone[c]);
		if(model < 0)
			End.throwError("No model for phone "+m_network.getInput(c));
		return model;
	}

	private boolean isContextIndependent(short c)
	{
		return m_models.m_physicalIndex[m_nmonophone[c]].length == 1;
	}

	/** Inputs of the edges of v, following links (input -1). */
	private void addInputs(Vertex v, TreeSet set)
	{
		for(int k = 0; k < v.getNumberOfEdges(); k++){
			Edge e = v.getEdge(k);
			if(e.m_input < 0)
				addInputs(e.getOutputContext(0).m_vertex, set);
			else
				set.add(Short.valueOf(e.m_input));
		}
	}

	/** The right contexts of the phone of e: the phones that can follow it ({-1} if it has no triphones). */
	private short[] getRightContexts(Edge e)
	{
		short[] rights = (short[])m_rightContexts.get(e);
		if(rights != null)
			return rights;
		TreeSet set = new TreeSet();
		if(!isContextIndependent(e.m_input)){
			for(int j = 0; j < e.getNumberOfVertices(); j++){
				Edge.OutputContext oc = e.getOutputContext(j);
				addInputs(oc.m_vertex, set);
				if(oc.m_output >= 0)
					set.add(Short.valueOf(m_nsilence));
			}
		}
		if(set.isEmpty())
			set.add(Short.valueOf((short)-1));
		rights = new short[set.size()];
		int i = 0;
		for(Iterator it = set.iterator(); it.hasNext(); )
			rights[i++] = ((Short)it.next()).shortValue();
		m_rightContexts.put(e, rights);
		return rights;
	}

	/** Enters the tokens of input (right context -1) into edge e, one per right context of e. */
	private void expand(TokenList input, Edge e)
	{
		short[] rights = getRightContexts(e);
		TokenList list = getList(m_active, e, this);
		input.resetIterator();
		for(Token x = (Token)input.getNext(); x != null; x = (Token)input.getNext())
			for(int i = 0; i < rights.length; i++)
				list.insertObject(x.getPhone(x.m_fscore, new short[]{x.m_nleft, x.m_ncentral, rights[i]}, x.m_backpointer));
	}

	/** The words ended at vertex v (crossword) may go through a silence before the next words. */
	private void enterSilence(Vertex v, TokenList crossword)
	{
		TokenList input = newList();
		m_prototype.createInputListFromCrossWordList(crossword, null, m_nsilence, 0.0f, input);
		TokenList list = getList(m_silence, v, this);
		input.resetIterator();
		for(Token x = (Token)input.getNext(); x != null; x = (Token)input.getNext())
			list.insertObject(x.getPhone(x.m_fscore, new short[]{(short)-1, m_nsilence, (short)-1}, x.m_backpointer));
	}

	/**
	 * The words ended (crossword) or the silence left (silence) at vertex v enter the next words
	 * at the next frame: the edges of v (following links), and the silence of v.
	 */
	private void enterWords(Vertex v, TokenList crossword, TokenList silence, float offset)
	{
		for(int k = 0; k < v.getNumberOfEdges(); k++){
			Edge e = v.getEdge(k);
			if(e.m_input < 0){
				enterWords(e.getOutputContext(0).m_vertex, crossword, silence, offset + e.m_fedgeProbability);
				continue;
			}
			TokenList input = newList();
			m_prototype.createInputListFromCrossWordList(crossword, silence, e.m_input, offset + e.m_fedgeProbability, input);
			expand(input, e);
		}
	}

	/** The tokens of out (leaving a phone) enter the phones of the edges of v, following links. */
	private void enterNextPhones(TokenList out, Vertex v, float offset)
	{
		for(int k = 0; k < v.getNumberOfEdges(); k++){
			Edge e2 = v.getEdge(k);
			if(e2.m_input < 0){
				enterNextPhones(out, e2.getOutputContext(0).m_vertex, offset + e2.m_fedgeProbability);
				continue;
			}
			short[] rights = getRightContexts(e2);
			for(int i = 0; i < rights.length; i++)
				m_prototype.createNextInputList(out, getList(m_active, e2, this),
					offset + e2.m_fedgeProbability, e2.m_input, rights[i]);
		}
	}

	public String mostLikelySentence(float[][] data, Object context)
	{
		long ltime = System.currentTimeMillis();
		m_hmms.initializeSentence(data);
		m_dmixtureTime = System.currentTimeMillis() - ltime;
		m_fO = data;
		m_nT = data.length;
		m_active = new IdentityHashMap();
		m_silence = new IdentityHashMap();
		m_ffinalScore = m_flogDomainZero;
		m_finalBackpointer = null;
		m_fbestScore = m_fpreviousBestScore = 0.0f;
		m_prototype.setThresholds(m_flogDomainZero, m_flogDomainZero, m_fgeneralThreshold);
		// the sentence starts as if a word had ended at the root, after silence
		TokenList start = newList();
		start.insertObject(new Token((short)-1, m_nsilence, (short)-1, 0.0f, null, false));
		m_ntime = -1;
		enterWords(m_network.m_root, start, null, 0.0f);
		enterSilence(m_network.m_root, start);

		for(m_ntime = 0; m_ntime < m_nT; m_ntime++){
			ltime = System.currentTimeMillis();
			m_hmms.initializeFrame(m_ntime);
			m_dmixtureTime += System.currentTimeMillis() - ltime;
			m_prototype.setThresholds(m_flogDomainZero, m_flogDomainZero, m_fgeneralThreshold);
			// 1. every token goes one frame on; what leaves its phone is kept per edge or vertex
			IdentityHashMap exits = new IdentityHashMap(), silenceExits = new IdentityHashMap();
			rescore(m_active, exits, false);
			rescore(m_silence, silenceExits, true);
			// 2. pruning
			float cut = prune();
			m_prototype.setThresholds(cut, cut, m_fgeneralThreshold);
			// 3. the tokens that left their phone enter the next phones, or end words
			IdentityHashMap crosswords = new IdentityHashMap();
			for(Iterator it = exits.keySet().iterator(); it.hasNext(); ){
				Edge e = (Edge)it.next();
				TokenList out = (TokenList)exits.get(e);
				for(int j = 0; j < e.getNumberOfVertices(); j++){
					Edge.OutputContext oc = e.getOutputContext(j);
					if(oc.m_output < 0){
						if(m_ntime == m_nT - 1)
							continue;
						enterNextPhones(out, oc.m_vertex, oc.m_fscore);
					}
					else if((m_ntime == m_nT - 1) == (oc.m_output == 1)){
						m_prototype.createCrossWordList(out, getList(crosswords, oc.m_vertex, this),
							oc.m_fscore + m_fwordPenalty, e.m_input, oc.m_output);
					}
				}
			}
			if(m_ntime == m_nT - 1)
				return getResult(crosswords);
			// 4. words ended and silences left at a vertex start the next words, or a silence
			for(Iterator it = crosswords.keySet().iterator(); it.hasNext(); ){
				Vertex v = (Vertex)it.next();
				enterWords(v, (TokenList)crosswords.get(v), (TokenList)silenceExits.remove(v), 0.0f);
				enterSilence(v, (TokenList)crosswords.get(v));
			}
			for(Iterator it = silenceExits.keySet().iterator(); it.hasNext(); ){
				Vertex v = (Vertex)it.next();
				enterWords(v, null, (TokenList)silenceExits.get(v), 0.0f);
			}
		}
		return getResult(null);
	}

	/** Rescores the lists of the map for this frame; what leaves them goes into exits (same keys). */
	private void rescore(IdentityHashMap map, IdentityHashMap exits, boolean osilence)
	{
		for(Iterator it = map.keySet().iterator(); it.hasNext(); ){
			Object key = it.next();
			TokenList list = (TokenList)map.get(key);
			TokenList out = newList();
			if(osilence)
				m_prototype.rescoreCrossWordListAndSetNextStart(list, out);
			else
				m_prototype.rescoreAndCreateOutputList(list, out);
			if(out.size() > 0)
				exits.put(key, out);
		}
	}

	/** Prunes every list by the pruning type; returns the cut. */
	private float prune()
	{
		int n = 0;
		IdentityHashMap[] maps = {m_active, m_silence};
		for(int m = 0; m < 2; m++)
			for(Iterator it = maps[m].values().iterator(); it.hasNext(); )
				n += ((TokenList)it.next()).size();
		float[] scores = new float[n];
		float best = m_flogDomainZero;
		n = 0;
		for(int m = 0; m < 2; m++)
			for(Iterator it = maps[m].values().iterator(); it.hasNext(); ){
				TokenList list = (TokenList)it.next();
				list.resetIterator();
				for(SmartComparable x = list.getNext(); x != null; x = list.getNext()){
					scores[n++] = x.getScore();
					best = Math.max(best, x.getScore());
				}
			}
		m_fpreviousBestScore = m_fbestScore;
		m_fbestScore = best;
		if(n == 0)
			return m_flogDomainZero;
		float cut = FrameDecoder.getThreshold(this, scores, n, best);
		for(int m = 0; m < 2; m++)
			for(Iterator it = maps[m].values().iterator(); it.hasNext(); ){
				TokenList list = (TokenList)it.next();
				list.resetIterator();
				for(SmartComparable x = list.getNext(); x != null; x = list.getNext())
					if(x.getScore() < cut)
						list.removePrevious();
				if(list.size() == 0)
					it.remove();
			}
		return cut;
	}

	/** "<words>. <score>" of the best sentence end among the word ends of the last frame. */
	private String getResult(IdentityHashMap crosswords)
	{
		if(crosswords != null)
			for(Iterator it = crosswords.values().iterator(); it.hasNext(); ){
				TokenList list = (TokenList)it.next();
				list.resetIterator();
				for(SmartComparable x = list.getNext(); x != null; x = list.getNext())
					if(x.getScore() > m_ffinalScore){
						m_ffinalScore = x.getScore();
						m_finalBackpointer = x.getBackpointer();
					}
			}
		String words = "";
		for(WordLink l = (WordLink)m_finalBackpointer; l != null; l = l.m_previous)
			if(l.m_nword > 1)
				words = m_network.getOutput(l.m_nword) + " " + words;
		return words.trim()+". "+m_ffinalScore;
	}

	/**
	 * A token: phone m_ncentral between m_nleft and m_nright (network inputs, -1 = any). A phone
	 * token holds the Viterbi scores and backpointers of the model's emitting states and the
	 * score of entering the model at the current frame; a path token (a phone just left, a word
	 * just ended) holds a score and a backpointer. Tokens are ordered by their contexts.
	 */
	protected class Token implements SmartComparable
	{
		short    m_nleft, m_ncentral, m_nright;
		int      m_nmodel = -1;
		float[]  m_fstateScores;
		Object[] m_stateBackpointers;
		float    m_fentry = m_flogDomainZero;
		Object   m_entryBackpointer;
		float    m_fscore;
		Object   m_backpointer;

		Token(short left, short central, short right, float score, Object backpointer, boolean ophone)
		{
			m_nleft = left;
			m_ncentral = central;
			m_nright = right;
			if(ophone){
				m_nmodel = getModel(left, central, right);
				int n = m_hmms.getStateIndices(m_nmodel).length;
				m_fstateScores = new float[n];
				m_stateBackpointers = new Object[n];
				java.util.Arrays.fill(m_fstateScores, m_flogDomainZero);
				m_fentry = score;
				m_entryBackpointer = backpointer;
			}
			m_fscore = score;
			m_backpointer = backpointer;
		}

		public int compareTo(Object o)
		{
			Token t = (Token)o;
			if(m_nleft != t.m_nleft)
				return m_nleft - t.m_nleft;
			if(m_ncentral != t.m_ncentral)
				return m_ncentral - t.m_ncentral;
			return m_nright - t.m_nright;
		}

		public float getScore()
		{
			return m_fscore;
		}

		public Object getBackpointer()
		{
			if(m_fstateScores == null)
				return m_backpointer;
			int best = 0;
			for(int i = 1; i < m_fstateScores.length; i++)
				if(m_fstateScores[i] > m_fstateScores[best])
					best = i;
			return (m_fstateScores[best] > m_fentry) ? m_stateBackpointers[best] : m_entryBackpointer;
		}

		public boolean checkIntegrity()
		{
			if(Float.isNaN(m_fscore) || (m_fstateScores == null) != (m_nmodel < 0))
				return false;
			return m_fstateScores == null || m_fstateScores.length == m_stateBackpointers.length;
		}

		public void recombine(SmartComparable object)
		{
			recombine(object, 0.0f);
		}

		/** The Viterbi merge: each score (entry, states) keeps the better of the two. */
		public void recombine(SmartComparable object, float offset)
		{
			Token t = (Token)object;
			if(t.m_fscore + offset > m_fscore){
				m_fscore = t.m_fscore + offset;
				m_backpointer = t.m_backpointer;
			}
			if(m_fstateScores == null || t.m_fstateScores == null)
				return;
			if(t.m_fentry + offset > m_fentry){
				m_fentry = t.m_fentry + offset;
				m_entryBackpointer = t.m_entryBackpointer;
			}
			for(int i = 0; i < m_fstateScores.length; i++)
				if(t.m_fstateScores[i] + offset > m_fstateScores[i]){
					m_fstateScores[i] = t.m_fstateScores[i] + offset;
					m_stateBackpointers[i] = t.m_stateBackpointers[i];
				}
		}

		public SmartComparable addOffset(float offset)
		{
			Token t = new Token(m_nleft, m_ncentral, m_nright, m_fscore + offset, m_backpointer, false);
			if(m_fstateScores != null){
				t.m_nmodel = m_nmodel;
				t.m_fentry = m_fentry + offset;
				t.m_entryBackpointer = m_entryBackpointer;
				t.m_fstateScores = new float[m_fstateScores.length];
				for(int i = 0; i < m_fstateScores.length; i++)
					t.m_fstateScores[i] = m_fstateScores[i] + offset;
				t.m_stateBackpointers = m_stateBackpointers.clone();
			}
			return t;
		}

		public SmartComparable addOffsetAndInitialize(float offset)
		{
			return addOffset(offset).initialize();
		}

		/** Forgets the history: the backpointers become the start of the sentence. */
		public SmartComparable initialize()
		{
			m_backpointer = null;
			m_entryBackpointer = null;
			if(m_stateBackpointers != null)
				java.util.Arrays.fill(m_stateBackpointers, null);
			return this;
		}

		/**
		 * One frame of Viterbi in the model. Returns the score of leaving the model after the
		 * frame; its backpointer is left in m_backpointer.
		 */
		private float step()
		{
			float[][] a = m_hmms.getTransitionMatrix(m_hmms.getTransitionMatrixIndex(m_nmodel));
			int[] states = m_hmms.getStateIndices(m_nmodel);
			int n = states.length;
			float[] previous = m_fstateScores.clone();
			Object[] previousBackpointers = m_stateBackpointers.clone();
			float exit = m_flogDomainZero;
			m_fscore = m_flogDomainZero;
			for(int j = 0; j < n; j++){
				float best = m_fentry + a[0][j + 1];
				Object bp = m_entryBackpointer;
				for(int i = 0; i < n; i++)
					if(previous[i] + a[i + 1][j + 1] > best){
						best = previous[i] + a[i + 1][j + 1];
						bp = previousBackpointers[i];
					}
				best = (best <= m_flogDomainZero) ? m_flogDomainZero : best + getStateScore(states[j]);
				m_fstateScores[j] = best;
				m_stateBackpointers[j] = bp;
				m_fscore = Math.max(m_fscore, best);
				if(best + a[j + 1][n + 1] > exit){
					exit = best + a[j + 1][n + 1];
					m_backpointer = bp;
				}
			}
			m_fentry = m_flogDomainZero;
			m_entryBackpointer = null;
			return exit;
		}

		/** Steps every token of inputList; the tokens leaving their phone go into outputList. */
		public void rescoreAndCreateOutputList(TokenList inputList, TokenList outputList)
		{
			inputList.resetIterator();
			for(Token t = (Token)inputList.getNext(); t != null; t = (Token)inputList.getNext()){
				float exit = t.step();
				if(t.m_fscore < m_fcurrentThreshold)
					inputList.removePrevious();
				if(exit > m_fnextThreshold)
					outputList.insertObject(new Token((short)-1, t.m_ncentral, t.m_nright, exit, t.m_backpointer, false));
			}
		}

		/** The same for a silence list (activeList): its exits start the next words (nextStart). */
		public TokenList rescoreCrossWordListAndSetNextStart(TokenList activeList, TokenList nextStart)
		{
			rescoreAndCreateOutputList(activeList, nextStart);
			return activeList;
		}

		/** A new phone token for the contexts phones (left, central, right), entered with fscore. */
		public SmartComparable getPhone(float fscore, short[] phones, Object backpointer)
		{
			return new Token(phones[0], phones[1], phones[2], fscore, backpointer, true);
		}

		public void setThresholds(float fcurrent, float fnext, float fthreshold)
		{
			m_fcurrentThreshold = fcurrent;
			m_fnextThreshold = fnext;
			m_fthreshold = fthreshold;
		}

		/** The best score of the frame, plus the change since the frame before. */
		public float getBestScoreEstimateForNextFrame()
		{
			return 2*m_fbestScore - m_fpreviousBestScore;
		}

		public float getBestScore()
		{
			return m_fbestScore;
		}

		public float getNextFrameThreshold()
		{
			return getBestScoreEstimateForNextFrame() - m_fthreshold;
		}

		/**
		 * The tokens of outputList (left phone central... of an edge) whose right context is
		 * central enter, with foffset added, the phone central in the contexts (their phone, right).
		 */
		public void createNextInputList(TokenList outputList, TokenList inputList, float foffset, short central, short right)
		{
			outputList.resetIterator();
			for(Token t = (Token)outputList.getNext(); t != null; t = (Token)outputList.getNext())
				if((t.m_nright == central || t.m_nright < 0) && t.m_fscore + foffset > m_fnextThreshold)
					inputList.insertObject(getPhone(t.m_fscore + foffset, new short[]{t.m_ncentral, central, right}, t.m_backpointer));
		}

		/** The tokens of outputList end the word: cross-word tokens (last phone central, next phone). */
		public void createCrossWordList(TokenList outputList, TokenList cwList, float foffset, short central, short word)
		{
			outputList.resetIterator();
			for(Token t = (Token)outputList.getNext(); t != null; t = (Token)outputList.getNext())
				if(t.m_fscore + foffset > m_fnextThreshold)
					cwList.insertObject(new Token((short)-1, central, t.m_nright, t.m_fscore + foffset,
						EWDecoder.this.getBackpointer(t.m_backpointer, word), false));
		}

		/**
		 * The cross-word tokens whose next phone is nextPhone, and the tokens leaving silence,
		 * enter nextPhone (right context still open, -1) with foffset added.
		 */
		public void createInputListFromCrossWordList(TokenList crossword, TokenList silence, short nextPhone,
			float foffset, TokenList nextInput)
		{
			TokenList[] lists = {crossword, silence};
			for(int i = 0; i < 2; i++){
				if(lists[i] == null)
					continue;
				lists[i].resetIterator();
				for(Token t = (Token)lists[i].getNext(); t != null; t = (Token)lists[i].getNext())
					if((t.m_nright == nextPhone || t.m_nright < 0) && t.m_fscore + foffset > m_fnextThreshold)
						nextInput.insertObject(new Token(t.m_ncentral, nextPhone, (short)-1, t.m_fscore + foffset,
							t.m_backpointer, false));
			}
		}

		public void setDecoder(Decoder decoder)
		{
			if(decoder != EWDecoder.this)
				End.throwError("A token works for the decoder that made it");
		}
	}

	private float getStateScore(int nstate)
	{
		long l = System.nanoTime();
		float f = m_hmms.getStateScore(nstate);
		m_dmixtureTime += (System.nanoTime() - l)/1e6;
		return f;
	}
}
