/*
 * Builds and trains an absolute-discounting n-gram model from the word-count tree inherited from
 * GramModel. The table m_ddiscount holds the discounts, one row per level and indexed by count.
 * createAbsoluteDiscountingFixed fills it from count-of-counts formulas. runTraining instead lets
 * a PowellSearch minimise evaluateFunction, which maps each candidate vector into m_ddiscount
 * through interpretParameter and scores the held-out data. In either case
 * createProbabilityStructure must build the empty probability tree before recalculateDistributions
 * fills it, level by level from unigrams upward, through discount.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.Print;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * AbsDiscounting implements absolute discounting for the n-gram model,
 * with a set of count-dependent discounting parameters per level.
 * Parameters are either computed in closed form or estimated on
 * held-out data with Powell's search.
 */
public class AbsDiscounting extends GramModel implements ExtremumFinder
{
	/**
	 * True: unigrams are absolutely discounted and the freed mass is spread uniformly over the
	 * vocabulary. False: unigrams use additive smoothing with coefficient m_ddiscount[0][0]. The
	 * flag also fixes how a search vector is laid out.
	 */
	private boolean            	m_oisLowestLevelZerogram	= true;
	/**
	 * Row l holds the level-l discounts, indexed by count; counts at or above the last index share
	 * the last entry. Index 0 is used only for the additive unigram coefficient in non-zerogram
	 * mode.
	 */
	private double[][]            	m_ddiscount;
	/**
	 * Count-of-counts scratch array: entry k holds how many n-grams were seen exactly k times.
	 */
	private int[]   m_ncounts;
	
	// When set, held-out scoring uses precomputed per-word
	// sufficient statistics instead of the full model.
	private boolean 				m_olistTraining				= false;
	/**
	 * Indexed [held-out word][level][]. Slot 0 is the word's count, slot 1 the total count of its
	 * context, and slot k+1 the number of continuations seen k times. A null level means the
	 * context is absent, and scoring stops there.
	 */
	private int[][][] 			m_nheldOutStat;
	
	private PowellSearch 			m_search;
	/**
	 * Holds the start time while training runs and the elapsed milliseconds afterwards.
	 */
	private long					m_trainingTime;
	/**
	 * Counts calls to evaluateFunction since the last runTraining started.
	 */
	private int m_nnumberOfIterations;


	public AbsDiscounting(final int nmodelDepth, final BackoffType backoffType)
	{
		super(nmodelDepth,backoffType);
	    // Rows stay null until a training method allocates them with the requested number of
	    // parameters.
	    m_ddiscount = new double[nmodelDepth][];
	}


	/**
	* Loads a model from a file.
	*/	
	public AbsDiscounting(final String sfileName)
	{
		super(sfileName);
		m_ddiscount	= new double[m_nmodelDepth][];
	}


	/**
	 * Single-parameter variant of the ExtremumFinder interface.
	 * Not supported by this class.
	 */
	public double evaluateFunction(double dparameter)
	{
		// Searches here are always multi-dimensional, so a scalar evaluation is rejected and ends
		// the program.
		Print.error(
			"Single parameter estimation not included in AbsDiscounting class.");
		End.exit();
		return 0.0;
	}


	/**
	 * Method to estimate parameters, and return score.
	 * @param dparameter    Array of parameters which is to be evaluated
	 * @return              The negated held-out score for the parameters in dparameter.
	 */
	public double evaluateFunction(double[] dparameter)
	{
		// Update the discounting parameters with ones supplied in dparameter.
		m_nnumberOfIterations++;

		// Must come before scoring, so that both scoring paths read the discounts for this
		// candidate point.
		String 	sinfo	= interpretParameter(dparameter);
		double 	dscore	= 0.0;
		
		if(m_olistTraining == true)
		{
			// Highest discount index; counts at or above it use the last discount.
			int		nmax	= m_ddiscount[0].length - 1;
			double dunigramBackoff = 0;
			int[][]	ncurWord;
			
			// Zerogram: the uniform share is the total discounted mass divided by (total count ×
			// vocabulary size); it is read from word 0 because every word carries the same unigram
			// statistics. Otherwise the variable holds the additive denominator, total +
			// coefficient × vocabulary size.
			if(m_oisLowestLevelZerogram == true)
			{
				for(int k = 1; k <= nmax; k++)
					dunigramBackoff	+= 
						m_ddiscount[0][k] * m_nheldOutStat[0][0][k + 1];
				dunigramBackoff /= 
					(double)m_nheldOutStat[0][0][1] * m_statistics.size();
			}
			else
				dunigramBackoff	= 
					m_statistics.size() * m_ddiscount[0][0] +
					m_nheldOutStat[0][0][1];
				
			
			for(int i = 0; i < m_nwordsInHeldOut; i++)
			{
				ncurWord	= m_nheldOutStat[i];
				int n;
				double dprob;
				// Unigram probability: the uniform share plus (count − D)/total, or (count +
				// coefficient)/denominator in additive mode, matching recalculateDistributions
				// without building the tree.
				if(m_oisLowestLevelZerogram == true)
				{
					n = ncurWord[0][0];
					if(n > 0)
					{
						if(n < nmax)
							dprob	= dunigramBackoff + 
								(n - m_ddiscount[0][n]) / ncurWord[0][1];
						else
							dprob	= dunigramBackoff + 
								(n - m_ddiscount[0][nmax]) / 
								 ncurWord[0][1];
					}
					else
						dprob	= dunigramBackoff;
				}
				else
					dprob = (ncurWord[0][0] + m_ddiscount[0][0]) / 
						dunigramBackoff;
				
				// Each level gives p = (backoff mass × p_lower + max(n − D_n, 0)) / context total.
				// Example with D1=0.5, D2=0.8, nmax=2 and context counts {1,1,1,7}: mass = 0.5×3 +
				// 0.8×1 = 2.3, and for the word seen 7 times p = (2.3·p_lower + 6.2)/10.
				for(int j = 1; j < m_nmodelDepth && ncurWord[j] != null; j++)
				{
					// Calculate the backoff.
					double dbackoff  = 0.0;
				
					
					for(int k = 1; k <= nmax; k++)
						dbackoff	+= 
							m_ddiscount[j][k] * ncurWord[j][k + 1];
					dprob	*= dbackoff;	// Normalized by the total below.
				
					// Add on the single probability
					n = ncurWord[j][0];
					if(n > 0) // Otherwise, no added mass.	
					{
						if(n < nmax)
							dprob	+= n - m_ddiscount[j][n];
						else
							dprob	+= n - m_ddiscount[j][nmax];
					}	
						
					// Divides by the context total only after the backoff term has been added,
					// which normalises both parts at once.
					dprob	/= (double)ncurWord[j][1];
				}
		
				// Sums log probabilities, so the score is the held-out log-likelihood.
				dscore	+= LogDomainCalculator.calculateLog(dprob);
			}	
		}
		else
		{
			// Slow path: rebuilds the full probability tree for these discounts and queries it.
			recalculateDistributions();
			
			for (int i = 0; i < m_heldOutData.size(); i++)
			{
				Word[] sentence = (Word[]) m_heldOutData.get(i);
								
				// Scores the first words with shorter contexts. For depth 3 and length 5, this
				// predicts word 1 from [0] and word 2 from [0,1]; the next loop then predicts word
				// 3 from [1,2] and word 4 from [2,3]. Each position from 1 onward is scored once.
				for (int j = 1; j < m_nmodelDepth; j++)
					if(sentence.length > j)
					{
						Word[] temp = new Word[j];
						for(int k = 0; k < j; k++)
							temp[k] = sentence[k];
						dscore += LogDomainCalculator.calculateLog(
							getProbability(temp, sentence[j]));
					}
						
				int l = m_nmodelDepth - 1;
					
				for (int j = 1; j <= sentence.length - m_nmodelDepth; j++)
				{
					Word[] temp = new Word[l];
					for(int k = 0; k < l; k++)
						temp[k] = sentence[j + k];

						dscore += LogDomainCalculator.calculateLog(
							getProbability(temp, sentence[j + l]));
				}
			}
		}		
				
		// Now we have got the total score for the parameter set in dparameter.
		// Print the result to screen.
	 	
	 	Print.dialog(sinfo + dscore);
	 	// Negated because PowellSearch minimises, while a higher likelihood is better.
	 	return -dscore;
	} 


	/**
	 * Updates the discounting parameters which are used, with the ones specified
	 * within the array dparameter. It then returns a String feedback-info on the
	 * parameter being evaluated in this iteration.
	 * It uses m_oisLowestLevelZerogram to tell how the parameters are laid out.
	 *
	 * @param dparameter    Array of parameters which is to be evaluated
	 *                      in this iteration
	 * @return              String with feedback-info on the parameters chosen in this iteration
	 */
	private String interpretParameter(final double[] dparameter)
	{
		String 	sinfo = "discount: ";
		
		for (int i = 0; i < dparameter.length; i++)
			sinfo += dparameter[i] + "\t";
		
		// Zerogram layout: n = parameters per level, for every level. Each row entry is a running
		// sum of its increments, so discounts never fall as the count rises. Example with depth 2
		// and n=2: [a,b,c,d] gives row 0 = [·,a,a+b] and row 1 = [·,c,c+d].
		if(m_oisLowestLevelZerogram == true)
		{
			// Update of the absolute discount parameters
			int n	= dparameter.length / m_nmodelDepth	;
			
			for (int i = 0; i < m_nmodelDepth; i++)
			{
				double dsum = 0.0;
				for (int j = 1; j < m_ddiscount[0].length; j++)
				{
					dsum					+= dparameter[i * n + j - 1];
					m_ddiscount[i][j]	= dsum;
				}
			}
						
			return sinfo;
		}
		
		// Otherwise the first parameter is the unigram coefficient.
		int n	= (dparameter.length - 1) / (m_nmodelDepth - 1);
			
		// Non-zerogram layout: element 0 is the unigram coefficient, then n increments per level
		// from 1 upward. Example with depth 3 and n=2: [α,a,b,c,d] gives D1=[·,a,a+b] and
		// D2=[·,c,c+d].
		m_ddiscount[0][0]	= dparameter[0];
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			double dsum = 0.0;
			for (int j = 1; j < m_ddiscount[0].length; j++)
			{
				dsum					+= dparameter[(i - 1) * n + j];
				m_ddiscount[i][j]	= dsum;
			}
		}
					
		return sinfo;
	}


	/**
	 * Calculates the absolute discounting discount-constants
	 * using the famous formulae
	 * D_k = k - (1 + k) * Y * n_(k+1) / n_k
	 * where Y = n_1 / (n_1 + 2 n_2).
	 *
	 * @param nparameters     Number of discount parameters per level
	 * @param oisZerogram     Whether the lowest level is discounted towards a zerogram
	 */
	public void createAbsoluteDiscountingFixed(final int nparameters,
		final boolean oisZerogram)
	{
		// Leave-one-out held-out data and nonlinear backoff are not supported; both end the
		// program.
		if(m_oisHeldOutPartOfTraining == true)
		{
			Print.error("Training not able to handle held-out through leave-one-out");
			End.exit(0);
		}
		
		if(m_backoffType.equals(BackoffType.NONLINEAR))
		{
			Print.error(
				"Incompatible backoff type for fixed absolute discounting model");
			End.exit();
		}
		
		Print.dialog("Specified size is: " + nparameters);
		
		m_oisLowestLevelZerogram	= oisZerogram;
		
		// Each level gets nparameters zeroed discounts; index nparameters−1 is the cap shared by
		// all higher counts.
		for(int i = 0; i < m_nmodelDepth; i++)
		{	
			double[] ddiscount	= new double[nparameters];
				
			for(int j = 0; j < nparameters; j++)
				ddiscount[j] = 0.0;
			
			m_ddiscount[i] = ddiscount;
		}
		
		// Create the probability structure.
		createProbabilityStructure();
		
		// Fill the discount parameters.
		
		if(m_oisLowestLevelZerogram == true)
		{		
			// Counts of counts over the unigrams. Counts above nparameters are skipped, because
			// the formula only needs n_k up to n_nparameters. In non-zerogram mode the unigram
			// coefficient is instead set to a fixed value, the same one runTraining starts from.
			m_ncounts = new int[nparameters + 1];
			for(int i = 0; i < m_ncounts.length; i++)
				m_ncounts[i]	= 0;
			
			Enumeration 		enumeration;
			enumeration	= m_statistics.keys();
			while(enumeration.hasMoreElements() == true)
			{
				Word currentKey			= 
					(Word)enumeration.nextElement();
				StatisticsNode sn	= (StatisticsNode)m_statistics.get(currentKey);
			
				if(sn.m_fcount <= nparameters)
					m_ncounts[(int)sn.m_fcount]++;
			}
		
			// Do the estimation
			double dY;
			
			// Example: n1=100, n2=40, n3=20 gives Y = 100/180 ≈ 0.556, D1 = 1 − 2·0.556·40/100 ≈
			// 0.556 and D2 = 2 − 3·0.556·20/40 ≈ 1.167.
			dY = (double)m_ncounts[1] / 
				(double)(m_ncounts[1] + 2 * m_ncounts[2]);
			
			for(int i = 1; i < nparameters; i++)
			{
				m_ddiscount[0][i]	= i - (1 + i) * dY * 
					(double)m_ncounts[i + 1] / (double)m_ncounts[i];
				// A zero n_k gives NaN or −Infinity; those values, and any negative discount,
				// become 0.
				if(m_ddiscount[0][i] < 0 || Double.isNaN(m_ddiscount[0][i]))
					m_ddiscount[0][i]	= 0.0;
			}
		}
		else
			m_ddiscount[0][0]	= 0.50922;
		
		// Repeats the estimate for each higher level, pooling the continuation counts of every
		// context at that level.
		for(int j = 1; j < m_nmodelDepth; j++)
		{
		
			m_ncounts = new int[nparameters + 1];
			for(int i = 0; i < m_ncounts.length; i++)
				m_ncounts[i]	= 0;
			
			LinkedList taskList = new LinkedList();
			createListOfTasks(taskList, j, null, m_statistics, m_probabilities);
    	
			Task               currentTask;		
			StatisticsNode	currentSNContext;
			Enumeration 		enumeration;
							
			while (true)
			{ 
				if(taskList.isEmpty() == false)
				{
					currentTask = (Task) taskList.removeFirst();
		
					// Contexts whose probability node has no continuation table add nothing to the
					// counts.
					if(((ProbabilityNode)currentTask.m_probabilityNode).m_nextGram != null)
					{
						currentSNContext	= currentTask.m_statisticsNode;
	
						enumeration	= currentSNContext.m_nextGram.keys();
						while(enumeration.hasMoreElements() == true)
						{
							Word currentKey			= 
								(Word)enumeration.nextElement();
							StatisticsNode sn	= (StatisticsNode)currentSNContext.m_nextGram.get(currentKey);
						
							if(sn.m_fcount <= nparameters)
								m_ncounts[(int)sn.m_fcount]++;
						}
					}
				}
				else
					break;
			}
			
			// Do the estimation
			
			double dY;
			
			dY = (double)m_ncounts[1] / (double)(m_ncounts[1] + 2 * m_ncounts[2]);
			
			for(int i = 1; i < nparameters; i++)
			{
				m_ddiscount[j][i]	= i - (1 + i) * dY * (double)m_ncounts[i + 1] / (double)m_ncounts[i];
				if(m_ddiscount[j][i] < 0 || Double.isNaN(m_ddiscount[j][i]))
					m_ddiscount[j][i]	= 0.0;
			}
		}
		
		// Recalculate the probability distributions. 
		recalculateDistributions();
		// Runs after the distributions have been rebuilt with the new discounts.
		checkLanguageModel();
		printParameterVector();
	}
	
	/**
	 * Prints every level's discount row, index 0 included.
	 */
	private void printParameterVector()
	{
		String soutput	= "Parameters for Absolute Discounting";
		
		for(int i = 0; i < m_nmodelDepth; i++)
		{
			soutput += "\nLevel " + i + ":";
			for(int j = 0; j < m_ddiscount[i].length; j++)
				soutput += "\t" + m_ddiscount[i][j];
		}
		
		Print.dialog(soutput);
	}
	
	/**
	 * Same listing as printParameterVector, plus the training duration in milliseconds and the
	 * number of evaluations.
	 */
	public String getFinalParameters()
	{
		String soutput	= "Parameters for Absolute_Discounting_" + m_nmodelDepth;
		
		for(int i = 0; i < m_nmodelDepth; i++)
		{
			soutput += "\nLevel " + i + ":";
			for(int j = 0; j < m_ddiscount[i].length; j++)
				soutput += "\t" + m_ddiscount[i][j];
		}
		
		soutput += 
			"\nTraining time: " + m_trainingTime + 
			"\tNumber of iterations: " + m_nnumberOfIterations + "\n";
		
		return soutput;
	}

	/**
	 * Returns [0, total, #count1, …, #count≥nplus]; slot 0 is left for the caller's word count.
	 * Example with nplus=2 and counts {1,1,5}: [0,7,2,1].
	 */
	private int[] getSufficientStatistics(Hashtable stat, int nplus)
	{
		int[]       ssn;	
		int         ncount;
		
		ssn         = new int[nplus + 2];
		
		for(int i = 0; i <= nplus; i++)
			ssn[i]	= 0;
	
		Enumeration elements = stat.elements();
		
		while (elements.hasMoreElements() == true)
		{
			StatisticsNode sn	= (StatisticsNode)elements.nextElement();
			
			ncount         = (int) sn.m_fcount;

			// ssn[1] holds the total count; counts at or above
			// nplus share the last bin.
			if (ncount > 0)
			{
				// Entries with a count of zero or less are ignored entirely.
				ssn[1] += ncount;
				if (ncount >= nplus)
					ssn[nplus + 1]++;
				else
					ssn[ncount + 1]++;	
			}
		}
		
		return ssn;
	}

	public void runTraining(int nsize, boolean oisZerogram, double dprecision)
	{	
		if(m_oisHeldOutPartOfTraining == true)
		{
			Print.error("Training not able to handle held-out through leave-one-out");
			End.exit(0);
		}
		
		// Scales the per-word tolerance to the summed held-out score: by ln 2 and by the held-out
		// word count.
		dprecision	*= Math.log(2.0) * m_nwordsInHeldOut;
		
		m_trainingTime	= System.currentTimeMillis();
		
		// By this bunch of code, a list containing all relevant
		// sufficient statistics is created for each held-out word.
		if(m_olistTraining == true)
		{
			Print.dialog("Creating lists for list training.");
			
			// Built once before the search, so that every evaluation is a lookup instead of a tree
			// walk.
			m_nheldOutStat	= new int[m_nwordsInHeldOut][m_nmodelDepth][];
			int[][]	ncurrentWord;

			int[]         uni_n;
			StatisticsNode sn;
			Word[]          sentence;
			Word[]          temp;
				
			// nplus = nsize−1 gives arrays of nsize+1 entries, whose bins line up with discount
			// indices 1..nsize−1.
			uni_n	= getSufficientStatistics(m_statistics,nsize - 1);
			int nwordIndex	= 0;
				
			for(int i = 0; i < m_heldOutData.size(); i++)
			{
				sentence         = (Word[]) m_heldOutData.get(i);
				
				for(int j = 1; j < sentence.length; j++)
				{
					// Every position after the first in every sentence takes one slot, in sentence
					// order.
					ncurrentWord	= m_nheldOutStat[nwordIndex++];
					ncurrentWord[0]	= new int[nsize + 1];	
					
					// Every held-out word must have a unigram statistics node here.
					sn	= (StatisticsNode)m_statistics.get(sentence[j]);
					ncurrentWord[0][0]	= (int)sn.m_fcount;		// word count
					
					for(int k = 1; k <= nsize; k++)
						ncurrentWord[0][k]	= uni_n[k];
					
					for(int k = 1; k < m_nmodelDepth; k++)
					{
						// Level k uses the k words before position j; shorter histories leave the
						// higher levels null.
						if(k <= j)
						{
							temp         = new Word[k];	
							for(int l = j - k, m = 0; l < j; l++, m++)
								temp[m]      = sentence[l];
								
							sn	= getFullContextStatisticsNode(temp);
		
							if(sn != null && sn.m_nextGram != null)
							{
								ncurrentWord[k]	= getSufficientStatistics(sn.m_nextGram,nsize - 1);
								
								if(sn.m_nextGram.containsKey(sentence[j]) == true)
								{
									sn	= (StatisticsNode)sn.m_nextGram.get(sentence[j]);
									ncurrentWord[k][0]	= (int)sn.m_fcount; // word count in context
								}
							}
							else
								ncurrentWord[k] = null;
						}
						else
							ncurrentWord[k] = null;
					}
				}
			}
			
			// The slot count must equal m_nwordsInHeldOut exactly, or the program ends.
			if(nwordIndex != m_nwordsInHeldOut)
			{
				Print.error("Did not include all words from the training. nwordIndex: " + nwordIndex);
				End.exit(0);
			}
			
			Print.dialog("List creation complete.");
		}
	 
		m_nnumberOfIterations	= 0;
		
		double dseparator	= 0.0001;
		
		Print.dialog("Specified size is: " + nsize);
		
		m_oisLowestLevelZerogram	= oisZerogram;
		
		for(int i = 0; i < m_nmodelDepth; i++)
		{	
			double[] ddiscount	= new double[nsize];
				
			for(int j = 0; j < nsize; j++)
				ddiscount[j] = 0.0;
			
			m_ddiscount[i] = ddiscount;
		}
		
		createProbabilityStructure();
		
		// Non-zerogram: nsize−1 increments per higher level plus one unigram coefficient.
		// Zerogram: adds nsize−2, giving depth × (nsize−1) in total. Example: depth 3 and nsize 4
		// give 7 or 9.
		int ndimension		= (m_nmodelDepth - 1) * (nsize - 1) + 1;
		
		if(m_oisLowestLevelZerogram == true)
			ndimension += nsize - 2;
			
		double[] dlowerLimit	= new double[ndimension];
		double[] dupperLimit	= new double[ndimension];
		
		for(int i = 0; i < ndimension; i++)
		{
			// Increments stay in (0,1), so D_k < k and every discounted count stays positive.
			dlowerLimit[i] = dseparator;
			dupperLimit[i] = 1.0 - dseparator;
		}
		
		// The additive unigram coefficient is not limited to (0,1).
		if(m_oisLowestLevelZerogram == false)
			dupperLimit[0]	= 1000.0;
		
    	m_search = new PowellSearch(ndimension, this, dlowerLimit, dupperLimit);
    	
    	double[] dstartPoint	= new double[ndimension];
    	
    	for(int i = 0; i < ndimension; i++)
			dstartPoint[i]	= 0.5;
		
		if(m_oisLowestLevelZerogram == false)
			dstartPoint[0]	= 0.50922;
	
		ArrayList eigenVectors	= new ArrayList();
		double[] 	deigenVector;
				
		// The initial search directions are the coordinate axes, each scaled to 0.1.
		for(int i = 0; i < ndimension; i++)
		{
			deigenVector = new double[ndimension];
		
			for(int j = 0; j < ndimension; j++)
				deigenVector[j] = 0.0;
				
			deigenVector[i] = 0.1;
			eigenVectors.add(i, deigenVector);
		}
		
		// Calls evaluateFunction repeatedly; each call overwrites m_ddiscount.
		PowellSearch.HyperPoint temp = 
			m_search.findMinimum(dstartPoint, eigenVectors, dprecision);
		
		m_trainingTime	= System.currentTimeMillis() - m_trainingTime;

		double[] dposition	= temp.getPosition();
		double dscore		= temp.getValue();
	 	
	 	String soutput	= "";
	 	
		// Writes the best point back into m_ddiscount, since the last point evaluated need not be
		// the best.
		interpretParameter(dposition);
		
		if(m_oisLowestLevelZerogram == true)
		{
			for(int i = 0; i < m_nmodelDepth; i++)
			{
				soutput += "\nLevel " + i + ":\tD1 = " + 
					(m_ddiscount[i][1]) + "\t";
				
				for(int j = 2; j < m_ddiscount[0].length; j++)
					soutput += "D" + j + " = " + 
						(m_ddiscount[i][j]) + "\t";
			}
				
			soutput	+=	"\nTotal score = " + dscore;
		}
		else
		{
			soutput += 
				"\nUnigram dirichlet coefficient = " + m_ddiscount[0][0];
			
			for(int i = 1; i < m_nmodelDepth; i++)
			{
				soutput += "\nLevel " + i + ":\tD1 = " + 
					(m_ddiscount[i][1]) + "\t";
				
				for(int j = 2; j < m_ddiscount[0].length; j++)
					soutput += "D" + j + " = " + 
						(m_ddiscount[i][j]) + "\t";
			}
			
			soutput	+=	"\nTotal score = " + dscore;
		}
		
		Print.dialog(soutput);

		// Rebuilds the stored model from the chosen discounts.
		recalculateDistributions();
		
		checkLanguageModel();
	}
	
	/**
	 * Adds the sentences from the given file to the training counts and rebuilds the model with
	 * the current discounts. The held-out set in use before the call is kept.
	 */
	public void foldBackHeldOut(String sfullFileName)
	{
		ArrayList oldHO	= m_heldOutData;
		
		loadHeldOutData(sfullFileName);
		
		for(int i = 0; i < m_heldOutData.size(); i++)
		{
			Word[] wTemp	= (Word[])m_heldOutData.get(i);
			addWords(wTemp);
		}
		
		createProbabilityStructure();
		
		// loadHeldOutData replaced the held-out list, so the earlier list is put back.
		m_heldOutData	= oldHO;
		
		recalculateDistributions();
	}
		
	/**
	 * Builds an empty probability tree that mirrors m_statistics, with one node per unigram and
	 * one per continuation at each level. It replaces any earlier tree, so it must run after
	 * counts change and before recalculateDistributions.
	 */
	private void createProbabilityStructure()
	{
		int  N	= m_statistics.size();
	  
     	// A capacity of 4/3 N + 1 holds N entries under Hashtable's default 0.75 load factor
     	// without rehashing.
     	m_probabilities	= new Hashtable((int)((4.0/3.0) * (double)N) + 1);
     	
     	Word		key;
     	ProbabilityNode tempNode;
     	Enumeration e;
     	
     	for(e = m_statistics.keys(); e.hasMoreElements() == true; )
		{
			key				= (Word)e.nextElement();
			tempNode        = new ProbabilityNode();
			m_probabilities.put(key,tempNode);
        }
		
		for(int level = 1; level < m_nmodelDepth; level++)
		{
			LinkedList              taskList = new LinkedList();
			createListOfTasks(taskList,level,null,m_statistics,m_probabilities);
		
			Task                    currentTask;
			StatisticsNode            currentSNContext;
			ProbabilityNode                  currentPNContext;
		
			while (taskList.isEmpty() == false) 
			{
          			currentTask = (Task) taskList.removeFirst();
            		currentSNContext = currentTask.m_statisticsNode;
            		currentPNContext = currentTask.m_probabilityNode;
				
            		createContext(currentSNContext, currentPNContext);
        	}
		}
	}
	

	//================================================================
	// method: createContext
	//================================================================
     private void createContext(StatisticsNode SN, ProbabilityNode PN)
     {
     	// Gives the probability node one empty child per continuation of the statistics node; the
     	// statistics node must have a continuation table.
     	int       N	= SN.m_nextGram.size();
	        
     	PN.m_nextGram    = new Hashtable((int)((4.0/3.0) * (double)N) + 1);
	    
     	ProbabilityNode tempNode;
     	Word		key;
     	Enumeration e;
     	
     	for(e = SN.m_nextGram.keys(); e.hasMoreElements() == true; )
     	{
			key				= (Word)e.nextElement();
			tempNode        = new ProbabilityNode();
			PN.m_nextGram.put(key,tempNode);
        }
	}

	
	private void recalculateDistributions()
	{
		// Stored values are plain probabilities, not logs.
		ProbabilityNode.m_oisLogProbability = false;
		
		if(m_backoffType.equals(BackoffType.NONLINEAR))
		{
			Print.error("Can't recalculate distributions for nonlinear backoff");
			End.exit();
		}
		
		// First the unigram distribution
		double dtotal			= 0.0;
		double ddiscount		= 0.0;
		
		Enumeration e;
     	Word key;
     	
     	StatisticsNode tempNode;
     	ProbabilityNode tempNodeProb;
     	
     	double[] dprob;
     	
		// Example: vocabulary 4, counts {5,3,1,1}, D=[·,0.5,0.8]. The discounts sum to
		// 0.8+0.8+0.5+0.5 = 2.6, so the uniform share is 2.6/40 = 0.065. The probabilities are
		// then 0.485, 0.285, 0.115 and 0.115, which sum to 1.
		if(m_oisLowestLevelZerogram == true)
		{
			int	nlimit	= m_ddiscount[0].length - 1;
			
			for(e = m_statistics.keys(); e.hasMoreElements() == true; )
     		{
				key				= (Word)e.nextElement();
				tempNode        = (StatisticsNode)m_statistics.get(key);
				dtotal			+= tempNode.m_fcount;
			
				if(tempNode.m_fcount > 0)
				{
					if(tempNode.m_fcount >= nlimit)
						ddiscount	+= m_ddiscount[0][nlimit];
					else
						ddiscount	+= 
							m_ddiscount[0][(int)tempNode.m_fcount];
			
				}
			
        	}
			
			dprob           = new double[nlimit + 1];
			// The uniform share is also the whole probability of a word with count 0.
			dprob[0]	= ddiscount/(dtotal * m_statistics.size());
		
			for(int i = 1; i <= nlimit; i++)
				dprob[i] = dprob[0] + 
					((double)i - m_ddiscount[0][i]) / dtotal;
	
			for(e = m_statistics.keys(); e.hasMoreElements() == true; )
			{
				key				= (Word)e.nextElement();
				tempNode        = (StatisticsNode)m_statistics.get(key);
				tempNodeProb        = (ProbabilityNode)m_probabilities.get(key);	
				// Counts up to nlimit use the precomputed table; larger counts use the capped
				// discount.
				if(tempNode.m_fcount > nlimit)
					tempNodeProb.m_fprobability 	= (float)(dprob[0] + 
						((double)tempNode.m_fcount - 
						m_ddiscount[0][nlimit]) / dtotal);
				else
					tempNodeProb.m_fprobability 	= 
						(float)dprob[(int)tempNode.m_fcount];
			}
		}
		else
		{
			for(e = m_statistics.keys(); e.hasMoreElements() == true; )
     		{
				key				= (Word)e.nextElement();
				tempNode        = (StatisticsNode)m_statistics.get(key);
				dtotal			+= tempNode.m_fcount;
        	}
			
			// Additive smoothing: p = (count + α) / (total + α × vocabulary size).
			dtotal	+= m_ddiscount[0][0] * (double)m_statistics.size();
    
    		// Counts up to 30 use the precomputed table; larger counts are computed directly.
    		int l	= 30; // Precomputed probabilities for small counts.
    		dprob	= new double[l + 1];
    		for(int i = 0; i <= l; i++)
    			dprob[i]        = (m_ddiscount[0][0] + i) / dtotal;
			
			for(e = m_statistics.keys(); e.hasMoreElements() == true; )
			{
				key				= (Word)e.nextElement();
				tempNode        = (StatisticsNode)m_statistics.get(key);
				tempNodeProb        = (ProbabilityNode)m_probabilities.get(key);	
				if(tempNode.m_fcount > l)
					tempNodeProb.m_fprobability 	=
						(float)((m_ddiscount[0][0] + 
						tempNode.m_fcount ) / dtotal);
				else
					tempNodeProb.m_fprobability 	= 
						(float)dprob[(int)tempNode.m_fcount];
			}
		}
		
		// Now the distributions for the n-grams.
		for(int level = 1; level < m_nmodelDepth; level++)
		{
			// Levels are processed upward, so the lower-order probabilities that discount reads
			// are already final.
			LinkedList              taskList = new LinkedList();
			createListOfTasks(taskList,level,null,m_statistics,m_probabilities);
		
			Task                    currentTask;
			StatisticsNode            currentSNContext;
			ProbabilityNode                  currentPNContext;
			Word[]                  history;
		
			while (taskList.isEmpty() == false)
			{ 
          			currentTask = (Task) taskList.removeFirst();
            		currentSNContext = currentTask.m_statisticsNode;
            		currentPNContext = currentTask.m_probabilityNode;
            		
            		// Contexts without continuations are skipped.
            		if(!((ProbabilityNode)currentPNContext).m_nextGram.isEmpty())
            		{
            			history = currentTask.m_history;
            					
            			discount(currentSNContext, currentPNContext, 
            				history);
            		}
			}
		} 
	}

	/**
	 * Fills the continuation probabilities of one context as p = (c − D_c)/total + w × p_lower,
	 * where w is the total discount over total. The lower order is this history without its oldest
	 * word, or the unigrams when the history has one word.
	 */
	private void discount(StatisticsNode SNcurrentContext, ProbabilityNode PNcurrentContext, Word[] history)
	{
		double  dtotal        = 0;
		double  ddiscount     = 0;
		double  dtemp, dref, dCheckSum;
		
		int l = history.length;
		
		if(PNcurrentContext.m_nextGram != null)
		{
			// The history length selects the discount row of this level.
			int nlimit = m_ddiscount[l].length - 1;
			
			Enumeration e;
     		Word key;
     	
     		StatisticsNode tempNode;
     		ProbabilityNode tempNodeProb;
			
			for(e = SNcurrentContext.m_nextGram.keys(); e.hasMoreElements() == true; )
			{
				key				= (Word)e.nextElement();
				tempNode        = (StatisticsNode)SNcurrentContext.m_nextGram.get(key);
				dtotal          += tempNode.m_fcount;	
				if(tempNode.m_fcount >= nlimit)
					ddiscount	+= m_ddiscount[l][nlimit];
				else
					ddiscount	+= m_ddiscount[l][(int)tempNode.m_fcount];
			}
			
      		// The discounted mass becomes the backoff weight and is stored on the context node.
      		ddiscount /= dtotal;
      		PNcurrentContext.m_fnextBackoffProbability = (float)ddiscount;
      		Hashtable nHashTable;
      		// The backoff context drops the oldest word. Example: history [a,b] backs off to [b].
      		if(l != 1)
      		{
      			// Backoff context drops the oldest word of the history.
      			Word[] backoffContext        = new Word[l - 1];
      					
   	        	for ( int i = 0; i < backoffContext.length; i++)
      					backoffContext[i] = history[i + 1];
      			nHashTable	= getProbabilityNode(backoffContext).m_nextGram;
      		}
      		else
      			nHashTable	= m_probabilities;
      			
      		double[]		dprob	= new double[nlimit + 1];
			
		    for(int i = 1; i <= nlimit; i++)
    			dprob[i]                = (i - m_ddiscount[l][i]) / dtotal;
    		
 			dCheckSum	= 0;
      			
			for(e = SNcurrentContext.m_nextGram.keys(); e.hasMoreElements() == true; )
       		{
       				key				= (Word)e.nextElement();
       				tempNode        = (StatisticsNode)SNcurrentContext.m_nextGram.get(key);
       				tempNodeProb        = (ProbabilityNode)PNcurrentContext.m_nextGram.get(key);
       				
       				if(tempNode.m_fcount > nlimit)
            			dtemp   = (tempNode.m_fcount - m_ddiscount[l][nlimit]) / dtotal;
            		else
            			dtemp   = dprob[(int)tempNode.m_fcount];
            		
            		// Every continuation seen here must also have a node in the lower-order table.
            		dref				= ((ProbabilityNode)nHashTable.get(key)).m_fprobability;

            		dCheckSum			+= dtemp;
            		
                    // Example: counts {1,1,1,7}, D1=0.5, D2=0.8. Then w = 2.3/10 = 0.23, and the
                    // word seen 7 times gets 0.62 + 0.23·p_lower.
                    tempNodeProb.m_fprobability      = (float) (dtemp + ddiscount * dref);
                  }
        
        	// The discounted parts plus w sum to 1 by construction, assuming the lower-order
        	// distribution is normalised. A gap above 1E-6 prints the total and ends the program.
        	if(Math.abs(dCheckSum + ddiscount - 1) > 1E-6)
        	{
        		dCheckSum	+= ddiscount;
        		Print.dialog("Error in probability computation! total=" + dCheckSum);
        		End.exit();
        	}	
		}
		else
			Print.warning("discount(...) function called for nonexisting probability node context");	
	}		
}
