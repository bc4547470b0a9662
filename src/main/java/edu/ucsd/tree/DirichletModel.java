package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.ContextInfo;
import edu.ucsd.tree.tokens.NGramInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;

public class DirichletModel extends GramModel implements ExtremumFinder
{
	
	/**
	 * Which estimation procedure last ran: 0 trains only the weights with fixed constants, 1 runs
	 * one Powell search over all constants together, and 2 to 5 are list-based per-cluster
	 * searches (single or multiple constants, held-out or leave-one-out). It selects the output
	 * layout in getFinalParameters, the branch in both evaluateFunction methods and the rebuild
	 * path in foldBackHeldOut.
	 */
	private int m_nestimationType = 0;
	/**
	 * When true, the level-0 distribution is itself mixed with a uniform distribution over the
	 * vocabulary using weight m_fbackoffProbability[0][0], so every word gets that weight divided
	 * by the vocabulary size; the level-0 accumulators and constants then take part in training
	 * like those of higher levels.
	 */
	private boolean m_oisLowestLevelZerogram = true;
	
	/**
	 * True when any level was configured with more than one additive constant;
	 * runEMExternalTraining uses it to choose between the one-dimensional and the Powell
	 * procedures.
	 */
	private boolean m_oisMultiLevelDirichlet;
	
	// Training statistics
	/**
	 * So that we can just compare timings, we should be able to measure how long did we need for the 
	 * training. 
	 */
	private long m_trainingTime;
	/**
	 * Kept as a double because list-based training adds, per outer iteration, the average number
	 * of function evaluations per context, and adds the outer iteration count at the end.
	 */
	private double m_dnumberOfIterations;
	/**
	 * Per level and Dirichlet cluster, the number of evaluateFunction calls made by the current
	 * search; it is reset to zero before each search and later weighted by that cluster's context
	 * count.
	 */
	private int[][] m_niterations;
	
	// Search method and search variables
	private PowellSearch m_search;
	/**
	 * Line search for the single constant of a cluster; it holds this object and calls back
	 * evaluateFunction(double), which reads the current level and cluster fields.
	 */
	private GoldenSection m_goldenSearch;
	
	
	// Variables needed for the bucketing to reduce the number of parameters
	private int m_nbucketType;
	/**
	 * Per level, the minimum held-out weight a cluster must collect before it is closed; m_ncmax
	 * gives the number of score bins used by createClustersAndInitialize. Both arrays have one
	 * entry per level.
	 */
	private int[] m_ncmin;
	private int[] m_ncmax;
	/**
	 * Per level, the highest bucket score over all contexts plus one, used to scale scores into
	 * bins.
	 */
	private double[] m_ddynamicRange;
	
	/**
	 * Score boundaries between the clusters at each level.
	 */
	private double[][] m_dboundaryArray;
	/**
	 * Per level, maps a backoff cluster index to the Dirichlet cluster whose constants it uses,
	 * spreading clusters evenly as j*numDir/numClasses; with 5 backoff clusters and 2 Dirichlet
	 * clusters the map is 0,0,0,1,1.
	 */
	private int[][] m_nclusterTransform;
	
	/**
	 * Clustering of everything into clusters with equal number of events, or
	 * into clusters weighted by the stored per-context weights.
	 */
	private boolean m_oequalClusters = true;
	
	// Main variables describing the model.
	private double[][] m_dbeta;
	/**
	 * m_dbeta3[level][cluster] holds a Dirichlet cluster's constants as running sums: entry k
	 * applies to words seen k+1 times, and the last entry applies to all higher counts. The
	 * searches move their differences (getParameters) and convert back with getAdditives. Level 0
	 * has one cluster.
	 */
	private double[][][] m_dbeta3;
	/**
	 * The point each cluster held before its latest search; the one-dimensional search takes it as
	 * a second starting point, and the Powell search derives its initial step lengths from the
	 * difference to the current point.
	 */
	private double[][][] m_doldBeta3;
	
	// Directions to be optimized later
	private double[][][][] m_deigenDirections;
	
	// Additional data for evaluating the performance of the additive parameters.
	private LinkedList[][] m_contexts;
	
	/**
	 * One NGramInfo per held-out target position, built by createLists; each expectation step
	 * walks this list and sums the log of every entry's update result.
	 */
	private LinkedList m_ngrams;
	
	/**
	 * Level, cluster and direction that evaluateFunction evaluates; the training loops set level
	 * and cluster before each search, because the search objects pass only the point.
	 */
	private int m_ncontextLevel;
	private int m_ncontextBucket;
	private int m_ncontextDirection;
	
	/**
	 * MAP effect regime.
	 */
	private boolean m_oisMAPPerformed = true;
	/**
	 * MAP prior exponent; bias minus one (0.5 by default) is the pseudo-count seeded into every
	 * backoff and current accumulator before an expectation step, and getMApBias reports that
	 * value.
	 */
	private double m_dmapBias = 1.5;
	
	// Backoff probabilities per level and cluster, with their training accumulators.
	float[][] m_fbackoffProbability;
	/**
	 * m_fbackoffProbability[level][cluster] is the interpolation weight given to the lower level.
	 * The two accumulators collect, per level and cluster, the expected held-out mass explained by
	 * backing off and by the current level; the new weight is backoff/(backoff+current).
	 */
	double[][] m_dtrainingBackoff;
	double[][] m_dtrainingCurrent;
	
	/**
	 * Rows of m_dbeta are left empty here and are filled by runEMTraining.
	 */
	public DirichletModel(int modelDepth, BackoffType backoffType)
	{
		super(modelDepth, backoffType);
		m_dbeta = new double[modelDepth][];
	}
	
	public DirichletModel(String filename)
	{
		super(filename);
		m_dbeta = new double[m_nmodelDepth][];
	}
	
	public boolean isLowestLevelZerogram()
	{
		return m_oisLowestLevelZerogram;
	}
	
	/**
	 * Reports the pseudo-count the MAP term adds to every accumulator, or zero when MAP is
	 * switched off.
	 */
	public double getMApBias()
	{
		if (m_oisMAPPerformed)
			return m_dmapBias - 1.0;
		else
			return 0.0;
	}
	
	/**
	 * Formats the trained weights or constants as text. The header lists the number of clusters
	 * per level after colons, and each following line starts with that level's m_ncmin. m_ncmin is
	 * read whenever bucketing is on, so setCminCmax must have run first.
	 */
	public String getFinalParameters()
	{
		String output = "";
		if (m_nbucketType == 0)
		{
			output = "Parameters for Jelinek-Mercer_baseline_" + m_nmodelDepth;
			for (int i = 0; i < m_nmodelDepth; i++)
				output += "\nLevel " + i + ":" + m_fbackoffProbability[i][0];
		}
		else 
		{
			if (m_nestimationType == 0)	
			{
				// For estimation type 0 only the first constant of each cluster is printed, one
				// column per cluster.
				output = "Parameters for Jelinek-Mercer_" + m_nmodelDepth;
				for (int i = 0; i < m_nmodelDepth; i++)
					output += ":" + m_dbeta3[i].length;
				for (int i = 0; i < m_nmodelDepth; i++)
				{
					output += "\n" + m_ncmin[i];
					for (int j = 0; j < m_dbeta3[i].length; j++)
						output += "\t" + m_dbeta3[i][j][0];
				}	
			}
			else if (m_nestimationType == 1)
			{
				// The uni-parameter run keeps its constants in m_dbeta, so every entry of each
				// level row is printed, including entry 0.
				output = "Parameters for Dirichlet_" + m_nmodelDepth;
				for (int i = 0; i < m_nmodelDepth; i++)
				{
					output += "\n" + m_ncmin[i];
					for (int j = 0; j < m_dbeta[i].length; j++)
						output += "\t" + m_dbeta[i][j];
				}	
			}
			else if (m_nestimationType == 2 || m_nestimationType == 3)
			{
				output = "Parameters for Dirichlet_" + m_nmodelDepth;
				for (int i = 0; i < m_nmodelDepth; i++)
					output += ":" + m_dbeta3[i].length;
				for (int i = 0; i < m_nmodelDepth; i++)
				{
					output += "\n" + m_ncmin[i];
					for (int j = 0; j < m_dbeta3[i].length; j++)
						output += "\t" + m_dbeta3[i][j][0];
				}	
			}
			else if (m_nestimationType == 4 || m_nestimationType == 5)
			{
				// With several constants per cluster, each cluster starts with a semicolon
				// followed by all of its running-sum constants.
				output = "Parameters for Dirichlet_" + m_nmodelDepth;
				for (int i = 0; i < m_nmodelDepth; i++)
					output += ":" + m_dbeta3[i].length;
				for (int i = 0; i < m_nmodelDepth; i++)
				{
					output += "\n" + m_ncmin[i];
					for (int j = 0; j < m_dbeta3[i].length; j++)
					{
						output += ";";
						for (int k = 0; k < m_dbeta3[i][j].length; k++)
							output += "\t" + m_dbeta3[i][j][k];
					}	
				}	
			}
		}
		
		output += "\nTraining time: " + m_trainingTime 
		+ "\tNumber of iterations: " + m_dnumberOfIterations + "\n";
		
		return output;
	}

	/**
	 * Both arrays need one entry per level, or the process exits. The level-0 weight and
	 * accumulators are used only with a zerogram; higher levels are sized later by clustering.
	 */
	protected void setCminCmax(int[] cmin, int[] cmax, int nbucketType, boolean oisZerogram)
	{
		if (cmin.length != m_nmodelDepth)
		{
			Print.error("Illegal size for cmin (" + cmin.length + ") for n-gram LM, n=" + m_nmodelDepth);
			End.exit();
			return;
		}
		if (cmax.length != m_nmodelDepth)
		{
			Print.error("Illegal size for cmax (" + cmax.length + ") for n-gram LM, n=" + m_nmodelDepth);
			End.exit();
			return;
		}
		// The arrays are kept by reference, so later changes made by the caller are seen by the
		// clustering methods.
		m_ncmin = cmin;
		m_ncmax = cmax;
		m_nbucketType = nbucketType;
		m_oisLowestLevelZerogram = oisZerogram;
		m_ddynamicRange = new double[m_nmodelDepth];
		
		m_fbackoffProbability = new float[m_nmodelDepth][];
		m_dtrainingBackoff = new double[m_nmodelDepth][];
		m_dtrainingCurrent = new double[m_nmodelDepth][];
		
		// Level 0 has exactly one cluster; the higher-level arrays are sized later by the
		// clustering methods from the number of boundaries they find.
		m_fbackoffProbability[0] = new float[1];
		m_dtrainingBackoff[0] = new double[1];
		m_dtrainingCurrent[0] = new double[1];
	}
	
	/**
	 * Sets ncounts[i] Dirichlet clusters with nadditives[i] constants each for the levels above 0;
	 * ncounts[0] is not read, and level 0 gets one cluster. Any level asking for fewer than one
	 * constant ends the process.
	 */
	protected void setAdditiveParameters(int[] ncounts, int[] nadditives)
	{
		// this is just a small check that everything went well, and determination
		// whether we actually deal with the multi-level Dirichlet or not.
		m_oisMultiLevelDirichlet = false;
		for (int i = 0; i < nadditives.length; i++)
		{
			if (nadditives[i] > 1)
				m_oisMultiLevelDirichlet = true;
			else if (nadditives[i] < 1)
			{
				Print.error("Must have at least one parameter...");
				End.exit(0);
			}
		}
			
		// in this case we initialize with some implicit assumption 
		m_dbeta3 = new double[m_nmodelDepth][][];
		m_doldBeta3 = new double[m_nmodelDepth][][];
		m_dbeta3[0] = new double[1][];
		m_doldBeta3[0] = new double[1][];
		
		// unigram
		double[] template = new double[nadditives[0]];
		// Every difference starts at -0.5 and the previous point at -0.6. With three constants the
		// running sums are -0.5, -1.0, -1.5 and the old ones -0.6, -1.2, -1.8; the 0.1 gap per
		// difference becomes the initial Powell step.
		double[] oldTemplate = new double[nadditives[0]];
		for (int j = 0; j < nadditives[0]; j++)
		{
			template[j] = -0.5;
			oldTemplate[j] = -0.6;
		}
		m_dbeta3[0][0] = getAdditives(template);
		m_doldBeta3[0][0] = getAdditives(oldTemplate);
		
		// all other levels
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			template = new double[nadditives[i]];
			oldTemplate = new double[nadditives[i]];
			for (int j = 0; j < nadditives[i]; j++)
			{
				template[j] = -0.5;
				oldTemplate[j] = -0.6;
			}
			m_dbeta3[i] = new double[ncounts[i]][];
			m_doldBeta3[i] = new double[ncounts[i]][];
			for (int j = 0; j < ncounts[i]; j++)
			{
				m_dbeta3[i][j] = getAdditives(template);
				m_doldBeta3[i][j] = getAdditives(oldTemplate);
			}
		}
	}
	
	/**
	 * This is a method to calculate the expected function in the MAP adjustment
	 * and the final adjustment amount. When we are performing actual estimation
	 * steps, MAP adjustment is evaluated iteratively.
	 *
	 */
	private double getMAPAdjustment()
	{
		// Returns param*(1 + sum of log(w(1-w))) over every interpolation weight w, which is the
		// log prior term added to the training score; a single weight of 0.5 with param 0.5 gives
		// 0.5*(1 + log 0.25) = -0.193. It also resets every accumulator to param, so it must be
		// called at the start of an iteration, before any updateJoint call adds expectations.
		double adjustment = 1.0;
		double param = (m_dmapBias - 1.0);
		
		if (m_oisLowestLevelZerogram)
		{
			// Level 0 takes part only with a zerogram; otherwise its accumulators are left as they
			// are.
			m_dtrainingBackoff[0][0] = param;
			m_dtrainingCurrent[0][0] = param;
			adjustment += Math.log(m_fbackoffProbability[0][0] * (1.0 - m_fbackoffProbability[0][0]));
		}
		// let's just skip the unigram...
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			for (int j = 0; j < m_dtrainingBackoff[i].length; j++)
			{
				m_dtrainingBackoff[i][j] = param;
				m_dtrainingCurrent[i][j] = param;
				adjustment += Math.log(m_fbackoffProbability[i][j] * (1.0 - m_fbackoffProbability[i][j]));
			}
		}

		return param * adjustment;
	}
	
	/**
	 * Scores a context (its following words and their counts) under the criterion in
	 * m_nbucketType: -3 counts singletons, -2 distinct words, -1 the total count, 1 the mean
	 * count, and 2 singletons over the total count. Counts {1,1,3} give 2, 3, 5, 1.667 and 0.4. An
	 * empty context, type 0 or an unknown type ends the process.
	 */
	protected double getBucketScore(Hashtable context, int nbucketType)
	{
		if (context.isEmpty())
		{
			Print.error("Empty context in the bucket evaluation");
			End.exit();
		}
		
		Enumeration e;
		double score = 0.0;
		
		switch (m_nbucketType) {
			case -3: 
				// number of words seen once
				e = context.elements();
				while (e.hasMoreElements())
				{
					StatisticsNode sn = (StatisticsNode) e.nextElement();
					// Counts are floats; a singleton is a count exactly equal to 1.
					if (sn.m_fcount == 1.0f)
						score++;
				}
				return score;
			case -2:
				// number of distinct words
				return (double) context.size();
			case -1:
				// total count
				e = context.elements();
				while (e.hasMoreElements())
				{
					StatisticsNode sn = (StatisticsNode) e.nextElement();
					score += sn.m_fcount;
				}
				return score;
			case 1:
				// average count
				e = context.elements();
				while (e.hasMoreElements())
				{
					StatisticsNode sn = (StatisticsNode) e.nextElement();
					score += sn.m_fcount;
				}
				return score / context.size();
			case 2:
				// words seen once relative to the total count
				double sum = 0;
				e = context.elements();
				while (e.hasMoreElements())
				{
					StatisticsNode sn = (StatisticsNode) e.nextElement();
					sum += sn.m_fcount;
					if (sn.m_fcount == 1.0f)
						score++;
				}
				return score / sum;
			default: 
				Print.error("Unimplemented bucketing criterion: " + m_nbucketType);
				if (m_nbucketType == 0)
					Print.error("Illegal function call to getBucketScore with Jelinek-Mercer baseline!");
				End.exit();
				return 0.0;
		}
	}
	
	/**
	 * This is a method to remove contribution of some given target to the score 
	 * of the given context, in case we are going to perform leave-one-out style.
	 * 
	 * @param oldScore is the full score we have. 
	 * 
	 * @param context context from which we are removing target.
	 * 
	 * @param target count of which is being removed. This is the one that will be kept
	 * out when calculating the new statistics.
	 *  
	 * @return returns the new score.
	 */
	
	private double removeTargetContribution(double oldScore, Hashtable context, Word target)
	{
		StatisticsNode sn;
		int nwords;
		
		// Gives the score the context would have with one occurrence of target removed, for the
		// count-based criteria; the target must be present in the context.
		switch (m_nbucketType) {
			// For distinct words the entry disappears only when the target was a singleton, which
			// lowers the score by one; the singleton criterion shares this branch.
			case -3: 
			case -2:
				sn = (StatisticsNode) context.get(target);
				if (sn.m_fcount == 1.0f)
					return (oldScore - 1.0);
				else
					return oldScore;
			// The total count loses exactly the one occurrence.
			case -1:
				// just decrement.
				return (oldScore - 1.0);
			case 0:
				// should never get here really
				return oldScore;
			// Mean count: removing a singleton lowers the total and the word count by one each, so
			// a mean of 2 over 3 words becomes (6-1)/2 = 2.5; otherwise only the total drops,
			// giving 2 - 1/3.
			case 1:
				nwords = context.size();
				sn = (StatisticsNode) context.get(target);
				if (sn.m_fcount == 1.0f)
					return (((oldScore * nwords) - 1.0) / (nwords - 1.0));
				else
					return oldScore - (1.0/nwords);
			case 2:
				Print.error("Can not implement this one efficiently: " + m_nbucketType);
				End.exit(0);
				return 0;
			default:
				Print.error("Unimplemented bucketing criterion: " + m_nbucketType);
				if (m_nbucketType == 0)
					Print.error("Illegal function call to getBucketScore with Jelinek-Mercer baseline!");
				End.exit();
				return 0.0;
		}
	}
	
	
	/**
	 * Decides whether a context keeps any mass once one occurrence is left out. It is useful when
	 * it has more than one entry or its only entry was seen at least twice, and not useful when it
	 * holds a single word seen once. The context must be non-empty.
	 */
	private boolean isContextUseful(Hashtable context)
	{
		int nvariant = 1; 
		
		switch (nvariant) {
			case 1:
				// just check if there is only one entry in the context, and it occurs
				// once in the context. This is the case when the subsequent level is
				// also going to be emptied by the held-out / trainingset partition.
				if (context.size() > 1)
					return true;
				Enumeration e = context.elements();
				StatisticsNode sn = (StatisticsNode) e.nextElement();
				if (sn.m_fcount >= 2.0f)
					return true;
				break;
			case 2:
				// useful only if some element of the context occurs at least twice
				e = context.elements();
				while (e.hasMoreElements())
				{
					sn = (StatisticsNode) e.nextElement();
					if (sn.m_fcount >= 2.0f)
						return true;
				}
				return false;
			default:
				Print.error("Did not set the variant properly.");
				End.exit(0);
		}
		return false;
	}
	
	
	/**
	 * Method for the list based training and evaluation of a unique parameter set to the model
	 * @param dbeta
	 * @param precision
	 */
	public void runEMListTraining(double[][] dbeta, double precision)
	{
		// Precision comes in per held-out word in bits; multiplying by ln 2 and the word count
		// converts it to natural-log units of the total score, so 0.001 with 10000 words becomes
		// about 6.93.
		precision *= (Math.log(2.0) * m_nwordsInHeldOut);
		m_nestimationType = 0;
		
		NGramInfo.setGramModel(this);

		// One Dirichlet cluster per level. Entry 0 of each dbeta row is skipped and the rest
		// become the constants, except at level 0 without a zerogram, where only dbeta[0][0] is
		// used as the single unigram constant.
		m_dbeta3 = new double[m_nmodelDepth][1][];
		if (m_oisLowestLevelZerogram)
		{
			double[] additives = new double[dbeta[0].length-1];
			for (int i = 1; i < dbeta[0].length; i++)
				additives[i-1] = dbeta[0][i];
			m_dbeta3[0][0] = additives;
		}
		else
		{
			m_dbeta3[0][0] = new double[]{dbeta[0][0]};
		}
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			double[] additives = new double[dbeta[i].length-1];
			for (int j = 1; j < dbeta[i].length; j++)
				additives[j-1] = dbeta[i][j];
			m_dbeta3[i][0] = additives;
		}
		// With estimation type 0 this clusters the contexts and builds the NGramInfo list, but
		// creates no per-cluster context lists and leaves an all-zero cluster transform.
		alternativeClusteringExternal();
		initializeBackoffWithGT();
		
		// NGramInfo receives the weight and constant arrays themselves; the expectation steps run
		// inside NGramInfo, and its resulting weights are copied back after training.
		NGramInfo.setBackoffProbabilities(m_fbackoffProbability);
		NGramInfo.setAdditiveConstants(m_dbeta3);
		
		m_dnumberOfIterations = 0.0;
		double score = 0.0;
		double oldscore = 0.0;
		double difference = 0.0;
		
		// for the timing we should start measuring at this point so that we exclude 
		//additional actions from timing measurements
		m_trainingTime = System.currentTimeMillis();
		
		// At least three iterations run, since the first difference is measured from zero; after
		// that, training stops once an iteration gains no more than the scaled precision.
		while ((m_dnumberOfIterations <= 2.0) || difference > precision)
		{
			score = NGramInfo.getMAPAdjustment();
			
			ListIterator li = m_ngrams.listIterator();
			// An iteration's score is the prior term plus the log of every held-out n-gram's
			// update result.
			while (li.hasNext())
				score += Math.log(((NGramInfo)li.next()).updateExpectationStep());
			
			NGramInfo.calculateBackoffProbabilities();
			
			difference = score - oldscore;
			oldscore = score;
			m_dnumberOfIterations++;
			if (m_dnumberOfIterations > 1)
				Print.dialog("Finished iteration " + m_dnumberOfIterations + ", score = " 
						+ oldscore + ", difference = " + difference);
			else
				Print.dialog("Finished iteration 1, score = " + oldscore);
		}

		// get timing and the number of iterations and exit...
		m_trainingTime = System.currentTimeMillis() - m_trainingTime;
		
		// Weights are held in double precision during training and narrowed to floats here.
		double[][] dbackoff = NGramInfo.getBackoffProbabilities();
		for (int i = 0; i < m_nmodelDepth; i++)
			for (int j = 0; j < m_fbackoffProbability[i].length; j++)
				m_fbackoffProbability[i][j] = (float)dbackoff[i][j];
		
		Print.dialog("Training finished successfully.");
		// The distributions are built from the constants, mixed with the backoff weights, and the
		// result is checked.
		createExternalProbabilities();
		createFinalModel(false);
		checkLanguageModel();
		Print.dialog("Models finalized and ready for saving...");
				
	}

	
	
	/**
	 * Method for the training and evaluation of a unique parameter set to the model
	 * @param dbeta
	 * @param precision
	 */
	public void runEMTraining(double[][] dbeta, double precision)
	{
		// This variant walks the held-out sentences directly and has no leave-one-out counts, so
		// leave-one-out setups end the process.
		if (m_oisHeldOutPartOfTraining)
		{
			Print.error("Training not able to handle held-out through leave-one-out");
			End.exit(0);
		}
		
		precision *= (Math.log(2.0) * m_nwordsInHeldOut);
		m_nestimationType = 0;
		
		// The caller's array is kept and is read by recalculateDistributions for the constants.
		m_dbeta = dbeta;
		
		alternativeClustering();
		
		Print.dialog("Bucketing operation complete.");

		// set constants
		m_dbeta3 = new double[m_nmodelDepth][1][];
		// Every backoff cluster maps to the single Dirichlet cluster at every level.
		m_nclusterTransform = new int[m_nmodelDepth][];
		m_nclusterTransform[0] = new int[1];
		if (m_oisLowestLevelZerogram)
		{
			double[] additives = new double[dbeta[0].length-1];
			for (int i = 1; i < dbeta[0].length; i++)
				additives[i-1] = dbeta[0][i];
			m_dbeta3[0][0] = additives;
		}
		else
		{
			m_dbeta3[0][0] = new double[]{dbeta[0][0]};
		}
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			double[] additives = new double[dbeta[i].length-1];
			for (int j = 1; j < dbeta[i].length; j++)
				additives[j-1] = dbeta[i][j];
			m_dbeta3[i][0] = additives;
			m_nclusterTransform[i] = new int[m_fbackoffProbability[i].length];
			for (int j = 0; j < m_fbackoffProbability[i].length; j++)
				m_nclusterTransform[i][j] = 0;
		}
		// get Good-Turing estimates and recalculate probabilities
		initializeBackoffWithGT();
		// The per-context distributions are built once from m_dbeta and stay fixed while the loop
		// below retrains only the weights.
		recalculateDistributions();
		
		int niterations = 0;
		double score = 0.0;
		double oldscore = 0.0;
		double difference = 0.0;
		
		// for the timing we should start measuring at this point so that we exclude 
		//additional actions from timing measurements
		m_trainingTime = System.currentTimeMillis();
		
		while (niterations <= 2 || (difference > precision))
		{
			// Without MAP the accumulators are zeroed; with MAP, getMAPAdjustment seeds them with
			// the prior pseudo-count and returns the prior term as the starting score.
			if (!m_oisMAPPerformed)
			{
				score = 0.0;
				if (m_oisLowestLevelZerogram)
				{
					m_dtrainingBackoff[0][0] = 0.0;
					m_dtrainingCurrent[0][0] = 0.0;
				}
				// let's just skip the unigram...
				for (int i = 1; i < m_nmodelDepth; i++)
				{
					for (int j = 0; j < m_dtrainingBackoff[i].length; j++)
					{
						m_dtrainingBackoff[i][j] = 0.0;
						m_dtrainingCurrent[i][j] = 0.0;
					}
				}
			}
			else
				score = getMAPAdjustment();
			
			// evaluation on the held-out data
			for (int i = 0; i < m_heldOutData.size(); i++)
			{
				Word[] sentence = (Word[])m_heldOutData.get(i);
			
				// Sentence-initial n-grams shorter than the full order are added first; for order
				// 3 and five words these are [w0 w1] and [w0 w1 w2]. The full-order windows below
				// start at 1 because the window at 0 is already the longest prefix.
				for (int j = 2; j <= m_nmodelDepth; j++)
				{
					if (sentence.length >= j)
					{
						Word[] temp = new Word[j];
						for (int k = 0; k < j; k++)
							temp[k] = sentence[k];
						
						score += Math.log(updateJoint(temp, false));
					}
				}
				
				for (int j = 1; j <= sentence.length - m_nmodelDepth; j++)
				{
					Word[] temp = new Word[m_nmodelDepth];
					for (int k = 0; k < m_nmodelDepth; k++)
						temp[k] = sentence[j + k];
					
					score += Math.log(updateJoint(temp, false));
				}
			}
			
			difference = score - oldscore;
			oldscore = score;
			
			niterations++;
			if (niterations > 1)
				Print.dialog("Finished iteration " + niterations + ", score = " 
						+ oldscore + ", difference = " + difference);
			else
				Print.dialog("Finished iteration 1, score = " + oldscore);

			
			// M-step: each weight becomes its cluster's share of expected backoff mass among both
			// accumulators.
			if (m_oisLowestLevelZerogram)
			{
				m_fbackoffProbability[0][0] = (float)(m_dtrainingBackoff[0][0] / (m_dtrainingBackoff[0][0] + m_dtrainingCurrent[0][0]));
			}
	
			// let's just skip the unigram...
			for (int i = 1; i < m_nmodelDepth; i++)
			{
				for (int j = 0; j < m_dtrainingBackoff[i].length; j++)
				{
					m_fbackoffProbability[i][j] = (float)(m_dtrainingBackoff[i][j] / (m_dtrainingBackoff[i][j] + m_dtrainingCurrent[i][j]));
				}
			}
		}

		// get timing and the number of iterations and exit...
		m_trainingTime = System.currentTimeMillis() - m_trainingTime;
		Print.dialog("Training finished successfully.");
		// createFinalModel(false) scales each stored probability by one minus its weight before
		// adding the backoff part.
		createFinalModel(false);
		checkLanguageModel();
		m_dnumberOfIterations = niterations;
		Print.dialog("Models finalized and ready for saving...");
				
	}
	
	/**
	 * This is a method to train a model using the precomputed lists of n-gram and
	 * context information, either held-out or leave-one-out style, with single or
	 * multiple level additive parameters.
	 *
	 */
	public void runEMExternalTraining(double precision)
	{
		// first we determine what kind of run are we going to be performing, just handy info for future
		if (m_oisMultiLevelDirichlet)
			if (m_oisHeldOutPartOfTraining)
			{
				// Held-out data counted as part of training means leave-one-out counts; the type
				// chosen here also steers createLists, evaluateFunction and foldBackHeldOut.
				m_nestimationType = 5;
				Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, leave-one-out style.");
			}
			else
			{
				m_nestimationType = 4;
				Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, held-out style.");
			}
		else
			if (m_oisHeldOutPartOfTraining)
			{
				m_nestimationType = 3;
				Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, leave-one-out style.");
			}
			else
			{
				m_nestimationType = 2;
				Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, held-out style.");
			}
		
		NGramInfo.setGramModel(this);

		// setAdditiveParameters must have sized m_dbeta3 and m_doldBeta3, since clustering trims
		// them and builds per-cluster context lists from their sizes.
		alternativeClusteringExternal();
		initializeBackoffWithGT();
		
		NGramInfo.setBackoffProbabilities(m_fbackoffProbability);
		NGramInfo.setAdditiveConstants(m_dbeta3);
		
		// Types 4 and 5 use the Powell search over several constants per cluster; types 2 and 3
		// use the one-dimensional search.
		if (m_nestimationType > 3)	
			runMultiLevelTraining(precision);
		else
			runSingleLevelTraining(precision);
		
		checkLanguageModel();
		
		Print.dialog("Models finalized and ready for saving...");
	}
	
	/**
	 * Contains the single level training procedure that is only using the full context
	 * list training, and thus works in the fast held-out / leave-one-out style.
	 *
	 */
	private void runSingleLevelTraining(double precision)
	{
		precision *= (Math.log(2.0) * m_nwordsInHeldOut);
		
		// precision that the algorithm is going to use for its contexts from each of the buckets
		int numParams = 0;
		m_niterations = new int[m_nmodelDepth][];
		m_niterations[0] = new int[1];
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			m_niterations[i] = new int[m_dbeta3[i].length];
			numParams += m_dbeta3[i].length;
		}
		
		double loopPrecision = precision / numParams;
		m_goldenSearch = new GoldenSection(this);
		
		int niterations = 0;
		double score = 0.0;
		double oldscore = 0.0;
		double difference = 0.0;
		
		int numContexts = 0;
		// Total number of contexts over all n-grams, used to turn the per-cluster evaluation
		// counts into an average per context.
		ListIterator li = m_ngrams.listIterator();
		while (li.hasNext())
		{
			numContexts += ((NGramInfo) li.next()).getNumberOfContexts();
		}
		
		m_trainingTime = System.currentTimeMillis();
		while ((niterations <= 2) || (difference > precision))
		{
			score = NGramInfo.getMAPAdjustment();
			
			li = m_ngrams.listIterator();
			while (li.hasNext())
				score += Math.log(((NGramInfo)li.next()).updateExpectationStep());
			
			NGramInfo.calculateBackoffProbabilities();
			
			// Search bounds for a constant: above -1, so that a constant plus a count of one stays
			// positive, and at most 500.
			double argmin = -0.9999;
			double argmax = 500;
			double dbuffer = 0;
			double dtotal = 0;
			for (int i = 0; i < m_nmodelDepth; i++)
				for (int j = 0; j < m_dbeta3[i].length; j++)
				{
					// evaluateFunction reads these fields to know which cluster's contexts to
					// score.
					m_ncontextLevel = i;
					m_ncontextBucket = j;
					m_niterations[i][j] = 0;
					// Maximises the summed EM contribution of this cluster's contexts, starting
					// from the current and the previous constant.
					GoldenSection.Point point = 
						m_goldenSearch.findMaximum(m_dbeta3[i][j][0],
								m_doldBeta3[i][j][0],
								argmin, argmax, loopPrecision);
					// If the constant barely moved, the previous point is placed 0.001 beyond the
					// new one, so the next search still starts from two distinct points.
					if (Math.abs(point.x - m_dbeta3[i][j][0]) > 0.001)
					{
						m_doldBeta3[i][j][0] = m_dbeta3[i][j][0];
					}
					else
					{
						// keep the previous point at some distance from the new one
						m_doldBeta3[i][j][0] = point.x + 0.001;
					}
					m_dbeta3[i][j][0] = point.x;
					// Evaluation calls are weighted by the cluster's context count; divided by the
					// total, this gives the average number of evaluations per context for this
					// iteration.
					dbuffer += m_niterations[i][j] * m_contexts[i][j].size();
				}
			
			m_dnumberOfIterations += (dbuffer / numContexts);
			difference = score - oldscore;
			oldscore = score;
			niterations++;
			if (niterations > 1)
				Print.dialog("Finished iteration " + niterations + ", score = " 
						+ oldscore + ", difference = " + difference);
			else
				Print.dialog("Finished iteration 1, score = " + oldscore);
		}
		m_trainingTime = System.currentTimeMillis() - m_trainingTime;
		
		// backoff probabilities from the training
		double[][] dbackoff = NGramInfo.getBackoffProbabilities();
		for (int i = 0; i < m_nmodelDepth; i++)
			for (int j = 0; j < m_fbackoffProbability[i].length; j++)
				m_fbackoffProbability[i][j] = (float)dbackoff[i][j];
		
		Print.dialog("Training finished successfully.");
		
		// The outer iterations are added on top of the accumulated per-context averages.
		m_dnumberOfIterations += niterations;
		// update all probabilities and discount probabilities...
		createExternalProbabilities();
		createFinalModel(false);
		
		
	}
	
	/**
	 * Turns running-sum constants into successive differences, so {0.2, 0.5, 0.9} gives {0.2, 0.3,
	 * 0.4}; getAdditives is its inverse. An empty array throws, since entry 0 is always read.
	 */
	private double[] getParameters(double[] additives)
	{
		double[] parameters = new double[additives.length];
		parameters[0] = additives[0];
		for (int i = 1; i < parameters.length; i++)
		{
			parameters[i] = additives[i] - additives[i-1];
		}
		return parameters;
	}
	
	/**
	 * Prefix sums of the parameters, so {0.2, 0.3, 0.4} gives {0.2, 0.5, 0.9}.
	 */
	private double[] getAdditives(double[] parameters)
	{
		double[] additives = new double[parameters.length];
		additives[0] = parameters[0];
		for (int i = 1; i < parameters.length; i++)
		{
			additives[i] = parameters[i] + additives[i-1];
		}
		return additives;
	}
	
	/**
	 * Method to retrain the model in an attempt to cheaply test how
	 * would additive parameters work on different numbers of buckets. It needs
	 * the lists created by a previous list based training run. The 
	 * data contains the number of clusters that is to be tested.
	 * 
	 *
	 */
	protected void retrainMultilevel(int[] ncounts, int[] nadditives, double precision)
	{
		// Reuses the NGramInfo list and context lists of a previous list-based run; without them
		// the process ends.
		if (m_ngrams == null || m_contexts == null)
		{
			Print.error("No lists exist from previous run for the multilevel training!");
			End.exit(0);
		}
		
		// this is just a small check that everything went well, and determination
		// whether we actually deal with the multi-level Dirichlet or not.
		m_oisMultiLevelDirichlet = false;
		boolean oshouldRebuildContexts = false;

		for (int i = 0; i < nadditives.length; i++)
		{
			// ContextInfo objects hold count classes shaped by the number of constants, so any
			// change in that number forces the lists to be rebuilt rather than only rebucketed.
			if (nadditives[i] != m_dbeta3[i][0].length)
				oshouldRebuildContexts = true;
			
			if (nadditives[i] > 1)
				m_oisMultiLevelDirichlet = true;
			else if (nadditives[i] < 1)
			{
				Print.error("Must have at least one parameter...");
				End.exit(0);
			}
		}
			
		// unigram
		double[] template = new double[nadditives[0]];
		double[] oldTemplate = new double[nadditives[0]];
		for (int j = 0; j < nadditives[0]; j++)
		{
			template[j] = -0.5;
			oldTemplate[j] = -0.6;
		}
		m_dbeta3[0][0] = getAdditives(template);
		m_doldBeta3[0][0] = getAdditives(oldTemplate);
		
		// all other levels
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			// A level cannot have more Dirichlet clusters than backoff clusters; the request is
			// cut down, and the caller's ncounts array is changed with it.
			if (ncounts[i] > m_fbackoffProbability[i].length)
			{
				Print.warning("Too many dirichlet clusters required: " + ncounts[i]);
				Print.warning("There were only " + m_fbackoffProbability[i].length 
						+ " JM clusters for n-gram " + i);
				ncounts[i] = m_fbackoffProbability[i].length;
			}
			template = new double[nadditives[i]];
			oldTemplate = new double[nadditives[i]];
			for (int j = 0; j < nadditives[i]; j++)
			{
				template[j] = -0.5;
				oldTemplate[j] = -0.6;
			}
			m_dbeta3[i] = new double[ncounts[i]][];
			m_doldBeta3[i] = new double[ncounts[i]][];
			for (int j = 0; j < ncounts[i]; j++)
			{
				m_dbeta3[i][j] = getAdditives(template);
				m_doldBeta3[i][j] = getAdditives(oldTemplate);
			}
		}
		
		// first we determine what kind of run are we going to be performing, just handy info for future
		if (m_oisMultiLevelDirichlet)
			if (m_oisHeldOutPartOfTraining)
			{
				m_nestimationType = 5;
				Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, leave-one-out style.");
			}
			else
			{
				m_nestimationType = 4;
				Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, held-out style.");
			}
		else
			if (m_oisHeldOutPartOfTraining)
			{
				m_nestimationType = 3;
				Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, leave-one-out style.");
			}
			else
			{
				m_nestimationType = 2;
				Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, held-out style.");
			}
		
		// now, first let's do some fancy trimming to obtain the cluster transforms the way we wish
		computeClusteringScores();
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			int numDir = ncounts[i];
			int numClasses = m_fbackoffProbability[i].length;
			m_contexts[i] = new LinkedList[numDir];
			for (int j = 0; j < numDir; j++)
				m_contexts[i][j] = new LinkedList();
			m_nclusterTransform[i] = new int[numClasses];
			// Fresh per-cluster context lists are created; level 0 keeps its single list, which is
			// reset only when the lists are rebuilt.
			for (int j = 0; j < numClasses; j++)
				m_nclusterTransform[i][j] = j * numDir / numClasses;
		}
		// retrain... exactly as before
		if (!oshouldRebuildContexts)
		{
			// The same n-gram list is kept; only the Dirichlet cluster of each context moves
			// according to the new transform.
			ListIterator li = m_ngrams.listIterator();
			while (li.hasNext())
			{
				NGramInfo ngram = (NGramInfo) li.next();
				// now the method to update the dirichlet buckets...
				ngram.updateDirichletBuckets(m_nclusterTransform, m_contexts);
			}
		}
		else
		{
			// createLists appends level-0 contexts to m_contexts[0][0], so that list is emptied
			// first to avoid duplicates.
			m_ngrams = new LinkedList();
			m_contexts[0][0] = new LinkedList();
			createLists();
		}

		// set the initial position...
		initializeBackoffWithGT();
		NGramInfo.setAdditiveConstants(m_dbeta3);
		NGramInfo.setBackoffProbabilities(m_fbackoffProbability);
		
		// retrain the model as we did before...
		if (m_nestimationType > 3)	
			runMultiLevelTraining(precision);
		else
			runSingleLevelTraining(precision);
		
		checkLanguageModel();
	}
	
	
	private void computeClusteringScores()
	{
		if (m_nbucketType == 0)
		{
			Print.error("This method is intended only for multiple runs of Interpolated Additive");
			End.exit(0);
		}

		// Recomputes each context's bucket score. Held-out mode stores the bucket number through
		// the existing boundaries, while leave-one-out mode keeps the raw score for later lookup;
		// m_dboundaryArray must exist from an earlier clustering.
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			// and now computation of all the contexts scores
			LinkedList list = new LinkedList();
			createListOfTasks(list, i, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				if (task.m_probabilityNode.m_nextGram != null)
				{
					double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
					
					// leave-one-out keeps the raw score, otherwise the bucket is stored
					if (m_oisHeldOutPartOfTraining)
					{
						task.m_probabilityNode.m_fnextBackoffProbability = (float)score;
						continue;
					}
					task.m_probabilityNode.m_fnextBackoffProbability = getBucket(i, score);
				}
			}
		}
	}
	
	private void runMultiLevelTraining(double precision)
	{
		precision *= (Math.log(2.0) * m_nwordsInHeldOut);
		// Precision is shared across every constant of every cluster above level 0; each cluster's
		// search then gets that share times its dimension.
		int numParams = 0;
		m_niterations = new int[m_nmodelDepth][];
		m_niterations[0] = new int[1];
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			m_niterations[i] = new int[m_dbeta3[i].length];
			for (int j = 0; j < m_dbeta3[i].length; j++)
				numParams += m_dbeta3[i][j].length;
		}
		
		// precision that the algorithm is going to use for its contexts from each of the buckets
		double loopPrecision = precision / numParams;
		
		// The multiparameter model is searched with the Powell search, which performs
		// uni-dimensional searches along each of the directions.
		
		// 1) initialization of the eigen directions along the natural axes.
		boolean osimpleSearch = false;
		
		// The initial Powell directions lie along the axes of each cluster's difference space,
		// with a length equal to the gap between the current and previous differences; with the
		// starting templates this is 0.1 per axis. They are built once, before the loop, and
		// reused in every iteration.
		m_deigenDirections = new double[m_nmodelDepth][][][];
		for (int i = 0; i < m_nmodelDepth; i++)
		{
			m_deigenDirections[i] = new double[m_dbeta3[i].length][][];
			for (int j = 0; j < m_dbeta3[i].length; j++)
			{
				int len = m_dbeta3[i][j].length;
				m_deigenDirections[i][j] = new double[len][len];
				
				// central point...
				double[] dparameters = getParameters(m_dbeta3[i][j]);
				double[] doldParameters = getParameters(m_doldBeta3[i][j]);
				// do filling of the matrix, finally...
				for (int k = 0; k < len; k++)
				{
					// Only the diagonal is filled, so direction k moves difference k alone.
					m_deigenDirections[i][j][k][k] = (dparameters[k] - doldParameters[k]);
				}
			}
		}
		
		int niterations = 0;
		double score = 0.0;
		double oldscore = 0.0;
		double difference = 0.0;
		
		int numContexts = 0;
		ListIterator li = m_ngrams.listIterator();
		while (li.hasNext())
			numContexts += ((NGramInfo) li.next()).getNumberOfContexts();
		
		m_trainingTime = System.currentTimeMillis();
		while ((niterations <= 2) || (difference > precision))
		{
			score = NGramInfo.getMAPAdjustment();
			
			li = m_ngrams.listIterator();
			while (li.hasNext())
				score += Math.log(((NGramInfo)li.next()).updateExpectationStep());
			
			NGramInfo.calculateBackoffProbabilities();
	
			double argmin = -0.9999;
			double argmax = 500;
			
			double dbuffer = 0;
			double dtotal = 0;
			for (int i = 0; i < m_nmodelDepth; i++)
				for (int j = 0; j < m_dbeta3[i].length; j++)
				{
					m_ncontextLevel = i;
					m_ncontextBucket = j;
					m_niterations[i][j] = 0;
					// Each difference is kept within (-0.9999, 500), the same box as the
					// single-constant search.
					double[] minValues = new double[m_dbeta3[i][j].length];
					double[] maxValues = new double[minValues.length];
					for (int k = 0; k < minValues.length; k++)
					{
						minValues[k] = -0.9999;
						maxValues[k] = 500;
					}
					// A new search is created per cluster, since its dimension and bounds depend
					// on the cluster's number of constants; the search calls back
					// evaluateFunction(double[]).
					m_search = new PowellSearch(minValues.length, this, minValues, maxValues);
					
					// prepare the starting point
					double[] dstart = getParameters(m_dbeta3[i][j]);
					
					// prepare it for Powell search, where each of the individual dimension searches is actually
					// bounded.
					ArrayList directions = new ArrayList();
					for (int k = 0; k < m_deigenDirections[i][j].length; k++)
						directions.add(m_deigenDirections[i][j][k]);
					
					// Minimises the negated EM contribution, which maximises the contribution; the
					// result is in difference space.
					PowellSearch.HyperPoint hp = 
						m_search.findMinimum(dstart, directions, 
								(loopPrecision * minValues.length));
					
					double[] dadditives = getAdditives(hp.m_dposition);
					
					// The previous constants become the old point, and the search result,
					// converted back to running sums, becomes the current constants.
					for (int k = 0; k < m_deigenDirections[i][j].length; k++)
					{
						m_doldBeta3[i][j][k] = m_dbeta3[i][j][k];
						m_dbeta3[i][j][k] = dadditives[k];
					}
					
					// Evaluation calls are weighted by the cluster's context count, as in the
					// single-constant loop.
					dbuffer += (m_niterations[i][j] * m_contexts[i][j].size());
				}
			// average number of function evaluations per context
			m_dnumberOfIterations += (dbuffer / numContexts);
			
			difference = score - oldscore;
			oldscore = score;
			
			niterations++;
			if (niterations > 1)
				Print.dialog("Finished iteration " + niterations + ", score = " 
						+ oldscore + ", difference = " + difference);
			else
				Print.dialog("Finished iteration 1, score = " + oldscore);
		}
		m_trainingTime = System.currentTimeMillis() - m_trainingTime;

		// backoff probabilities from the training
		double[][] dbackoff = NGramInfo.getBackoffProbabilities();
		for (int i = 0; i < m_nmodelDepth; i++)
			for (int j = 0; j < m_fbackoffProbability[i].length; j++)
				m_fbackoffProbability[i][j] = (float)dbackoff[i][j];
		
		Print.dialog("Training finished successfully.");
		m_dnumberOfIterations += niterations;
		createExternalProbabilities();
		createFinalModel(false);
	}
	
	/**
	 * This is a method to create a final model from the held-out training, in the
	 * case when the model was trained with external list / full list structures.
	 *
	 */
	private void createExternalProbabilities()
	{
		// just remember to set the class to the proper value.
		ProbabilityNode.m_oisLogProbability = false;
		
		// Rebuilds every context distribution from the trained constants: levels above 0 through
		// Dirichlet with the constants of the context's Dirichlet cluster, then the unigram. The
		// probability flag is reset first, so probabilities are plain values rather than logs.
		double[] beta = null;
		for (int level = m_nmodelDepth - 1; level > 0; level--)
		{
			// set contexts
			LinkedList list = new LinkedList();
			createListOfTasks(list, level, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				if (task.m_probabilityNode.m_nextGram != null)
				{
					int index;
					// The cluster index comes from the context node: 0 without bucketing; in
					// leave-one-out mode, the raw stored score looked up in the boundaries and
					// written back as a bucket number for createFinalModel; otherwise, the stored
					// bucket number.
					if (m_nbucketType == 0)
						index = 0;
					else
					{
						if (m_oisHeldOutPartOfTraining)
						{
							index = getBucket(level, 
									(double)task.m_probabilityNode.m_fnextBackoffProbability);
							task.m_probabilityNode.m_fnextBackoffProbability = index;
						}
						else
						{
							index = (int)task.m_probabilityNode.m_fnextBackoffProbability;
						}
					}
					
					index = m_nclusterTransform[level][index];

					// Constants are shifted by one so that beta[n] is the constant for count n,
					// and beta[0] = 0 is not read by Dirichlet. With constants {c1, c2}, words
					// seen once get c1 and all others get c2.
					beta = new double[m_dbeta3[level][index].length + 1];
					beta[0] = 0;
					for (int i = 1; i < beta.length; i++)
						beta[i] = m_dbeta3[level][index][i-1];
					
					Dirichlet(task.m_statisticsNode, task.m_probabilityNode, 1.0, beta);
				}
			}
		}
		// With a zerogram the unigram uses the same shifted layout; otherwise only beta[0], the
		// single unigram constant, is set, and unigramDirichlet reads only that entry.
		beta = new double[m_dbeta3[0][0].length + 1];
		if (m_oisLowestLevelZerogram)
		{
			beta[0] = 0;
			for (int i = 1; i < beta.length; i++)
				beta[i] = m_dbeta3[0][0][i-1];
		}
		else
			beta[0] = m_dbeta3[0][0][0];
		unigramDirichlet(1.0, beta);
	}
	
	/**
	 * Uni-parameter estimation: one Powell search over the constants of all levels together. Each
	 * evaluation re-runs EM for the weights on the held-out data (evaluateFunction with type 1)
	 * and returns the negated log-likelihood.
	 */
	public void runEMTraining(int size, double precision)
	{
		if (m_oisHeldOutPartOfTraining)
		{
			Print.error("Training not able to handle held-out through leave-one-out");
			End.exit(0);
		}
		
		precision *= (Math.log(2.0) * m_nwordsInHeldOut);
		m_trainingTime = System.currentTimeMillis();
		m_nestimationType = 1;
		
		// Keeps the lower bounds strictly above -1 for the constants, and above 0 for a lone
		// unigram constant, which is added even for words with no count.
		double dseparator = 0.0001;
		
		Print.dialog("Specified size is: " + size);
		
		// Every level starts with size zero constants; the clustering below then sizes the weight
		// arrays.
		for (int i = 0; i < m_nmodelDepth; i++)
		{
			double[] beta = new double[size];
			
			for (int j = 0; j < size; j++)
				beta[j] = 0.0;
			
			m_dbeta[i] = beta;
		}
		
		alternativeClustering();
		
		Print.dialog("Bucketing operation complete.");
		
		// get Good-Turing estimates for initialization of the system.
		initializeBackoffWithGT();
		
		// One dimension per constant after entry 0 at each level above 0, plus the unigram
		// constant; with a zerogram the unigram uses size-1 constants instead of one. Order 3 and
		// size 3 give 2*2+1 = 5 dimensions, or 6 with a zerogram. interpretParameter maps a point
		// back into m_dbeta.
		int dimension = (m_nmodelDepth - 1) * (size - 1) + 1;
		if (m_oisLowestLevelZerogram)
			dimension += size - 2;
		double[] minValues = new double[dimension];
		double[] maxValues = new double[dimension];
		for (int i = 0; i < dimension; i++)
		{
			minValues[i] = -1.0 + dseparator;
			maxValues[i] = 1000.0;
		}
		// Without a zerogram the first dimension is the unigram constant, which must stay
		// positive.
		if (!m_oisLowestLevelZerogram)	
			minValues[0] = dseparator;
		
		m_search = new PowellSearch(dimension, this, minValues, maxValues);
		double[] startPoint = new double[dimension];
		for (int i = 0; i < dimension; i++)
			startPoint[i] = 0.0;
		
		// starting value for the unigram dirichlet coefficient
		if (!m_oisLowestLevelZerogram)
			startPoint[0] = 0.50922;
		
		ArrayList eigenDirections = new ArrayList();
		
		// The initial directions are the coordinate axes, each with step 0.2.
		for (int i = 0; i < dimension; i++)
		{
			double[] vector = new double[dimension];
			for (int j = 0; j < dimension; j++)
				vector[j] = 0.0;
			vector[i] = 0.2;
			
			eigenDirections.add(i, vector);
		}
		
		// perform the minimization...
		PowellSearch.HyperPoint hp = 
			m_search.findMinimum(startPoint, eigenDirections, precision);
		
		// Position and score are reported as returned by the search.
		double[] position = hp.getPosition();
		double score = hp.getValue();
			
		String output = "";
		if (m_oisLowestLevelZerogram)
		{
			for (int i = 1; i <= dimension; i++)
				output += "Discount coefficient " + i + " = " + position[i-1] + "\n";
			output += "Total score = " + score;
		}
		else
		{
			output += "Unigram dirichlet coefficient = " + position[0] + "\n";
			for (int i = 1; i < dimension; i++)
				output += "Discount coefficient " + i + " = " + position[i] + "\n";
			output += "Total score = " + score;
		}
		
		Print.dialog(output);
		
		// finalize and print out the entropy value
		createFinalModel(false);
		// The measured time also covers the clustering and Good-Turing seeding, which here run
		// after the timer starts.
		m_trainingTime = System.currentTimeMillis() - m_trainingTime;
		
		checkLanguageModel();
	}
	
	
	/**
	 * Objective of the one-dimensional and direction-bound searches: the summed EM contribution of
	 * the contexts in the current cluster, returned unnegated because it is maximised. Each call
	 * counts toward that cluster's evaluation count.
	 */
	public double evaluateFunction(double x)
	{
		// Single additive parameter: evaluate the contexts of the current bucket at x.
		// Multiple additive parameters: evaluate at the point moved by x along the
		// current direction.
		if (m_nestimationType < 4)
		{
			LinkedList list;
			
			// get the pointer to the data structure
			list = m_contexts[m_ncontextLevel][m_ncontextBucket];
			
			m_niterations[m_ncontextLevel][m_ncontextBucket]++;
			
			double score = 0.0;
			ListIterator it = list.listIterator();
			while (it.hasNext())
			{
				ContextInfo ci = (ContextInfo) it.next();
				score += ci.evaluateEMContribution(x);
			}
			
			return score;
		}
		else
		{
			LinkedList list;
			
			// get the pointer to the data structure
			list = m_contexts[m_ncontextLevel][m_ncontextBucket];
			
			m_niterations[m_ncontextLevel][m_ncontextBucket]++;
			
			// multiple values need to be adjusted, so a temporary vector is
			// generated from the current one, moved along the direction.
			
			double[] dvector = m_deigenDirections[m_ncontextLevel][m_ncontextBucket][m_ncontextDirection];
			// The direction is stored as differences, so it is turned into running sums before
			// scaling; direction {0.1, 0} becomes {0.1, 0.1}, and x = 2 raises both constants by
			// 0.2.
			double[] dpoint = getAdditives(dvector);
			for (int i = 0; i < dpoint.length; i++)
				dpoint[i] = m_dbeta3[m_ncontextLevel][m_ncontextBucket][i] + dpoint[i] * x;
			
			double score = 0.0;
			ListIterator it = list.listIterator();
			while (it.hasNext())
			{
				ContextInfo ci = (ContextInfo) it.next();
				score += ci.evaluateEMContribution(dpoint);
			}
			
			return score;
		}
	}
	
	/**
	 * Objective of the Powell searches, negated so that minimising it maximises the score. For
	 * type 1 the point is written into m_dbeta and the whole held-out EM is rerun; for the other
	 * types the point is a vector of differences for the current cluster only.
	 */
	public double evaluateFunction(double[] p)
	{
		// For the uni-parameter Dirichlet estimation the whole model is re-evaluated
		// on the held-out data; otherwise only the contexts of the current bucket.
		
		if (m_nestimationType == 1)
		{
			interpretParameter(p);
			recalculateDistributions();
			
			// get Good-Turing estimates for initialization of the system.
			initializeBackoffWithGT();
			
			int niterations = 0;
			double score = 0.0;
			double oldscore = 0.0;
			double difference = 0.0;
			
			// Inner EM on the weights: at least two passes, then more until a pass gains no more
			// than 0.001.
			while ((niterations < 2) || (difference > 0.001))
			{
				if (m_oisLowestLevelZerogram)
				{
					m_dtrainingBackoff[0][0] = 0.0;
					m_dtrainingCurrent[0][0] = 0.0;
				}
				// let's just skip the unigram...
				for (int i = 1; i < m_nmodelDepth; i++)
				{
					for (int j = 0; j < m_dtrainingBackoff[i].length; j++)
					{
						m_dtrainingBackoff[i][j] = 0.0;
						m_dtrainingCurrent[i][j] = 0.0;
					}
				}

				// evaluation on the held-out data
				for (int i = 0; i < m_heldOutData.size(); i++)
				{
					Word[] sentence = (Word[])m_heldOutData.get(i);
				
					for (int j = 2; j <= m_nmodelDepth; j++)
					{
						if (sentence.length >= j)
						{
							Word[] temp = new Word[j];
							for (int k = 0; k < j; k++)
								temp[k] = sentence[k];
							
							score += Math.log(updateJoint(temp, false));
						}
					}
					
					for (int j = 1; j <= sentence.length - m_nmodelDepth; j++)
					{
						Word[] temp = new Word[m_nmodelDepth];
						for (int k = 0; k < m_nmodelDepth; k++)
							temp[k] = sentence[j + k];
						
						score += Math.log(updateJoint(temp, false));
					}
				}
				
				difference = score - oldscore;
				oldscore = score;
				// The score is reset for each pass, because the accumulators are zeroed at the
				// start of every pass and no prior term is added.
				score = 0.0;
				niterations++;
				
				if (m_oisLowestLevelZerogram)
				{
					m_fbackoffProbability[0][0] = (float)(m_dtrainingBackoff[0][0] / (m_dtrainingBackoff[0][0] + m_dtrainingCurrent[0][0]));
				}
		
				// let's just skip the unigram...
				for (int i = 1; i < m_nmodelDepth; i++)
				{
					for (int j = 0; j < m_dtrainingBackoff[i].length; j++)
					{
						m_fbackoffProbability[i][j] = (float)(m_dtrainingBackoff[i][j] / (m_dtrainingBackoff[i][j] + m_dtrainingCurrent[i][j]));
					}
				}
			}

			Print.dialog("Finished iteration " + niterations + ", score = " 
					+ oldscore + ", difference = " + difference);

			m_dnumberOfIterations += niterations;
			
			// Negated log-likelihood of the last pass.
			return -oldscore;
		}
		
		// Differences become running sums before ContextInfo evaluates them.
		double[] dadditives = getAdditives(p);
		LinkedList list;
		
		// get the pointer to the data structure
		list = m_contexts[m_ncontextLevel][m_ncontextBucket];
		
		m_niterations[m_ncontextLevel][m_ncontextBucket]++;
		
		double score = 0.0;
		ListIterator it = list.listIterator();
		while (it.hasNext())
		{
			ContextInfo ci = (ContextInfo) it.next();
			score += ci.evaluateEMContribution(dadditives);
		}
		
		return -score;
	}
	
	private void interpretParameter(double[] p)
	{
		// With a zerogram every level, level 0 included, takes p.length/depth consecutive values
		// into entries 1 onward; order 3 with six values gives level 0 p0,p1, level 1 p2,p3 and
		// level 2 p4,p5. Without a zerogram p[0] is the unigram constant and the rest fill entries
		// 1 onward of levels 1 and up, two per level for five values.
		if (m_oisLowestLevelZerogram)
		{
			int n = p.length / m_nmodelDepth;
			for (int i = 0; i < m_nmodelDepth; i++)
			{
				for (int j = 1; j < m_dbeta[0].length; j++)
					m_dbeta[i][j] = p[i * n + j - 1];
			}
		}
		else
		{
			int n = (p.length - 1) / (m_nmodelDepth - 1);
			m_dbeta[0][0] = p[0]; 
			for (int i = 1; i < m_nmodelDepth; i++)
			{
				for (int j = 1; j < m_dbeta[0].length; j++)
					m_dbeta[i][j] = p[(i-1) * n + j];
			}
		}
		
		String point = "";
		for (int i = 0; i < m_nmodelDepth; i++)
		{
			point += "\n level " + i + ": ";
			for (int j = 0; j < m_dbeta[i].length; j++)
				point += m_dbeta[i][j] + "\t";
		}
		Print.dialog(point);
	}
	
	private void createFinalModel(boolean oscalingIncluded)
	{
		for (int i = 0; i < m_nmodelDepth; i++)
			Print.dialog("Level " + i + " has " + m_fbackoffProbability[i].length + " clusters.");
		
		// With a zerogram each unigram probability p becomes (1 - w0) * p + w0 / V, V being the
		// vocabulary size; with oscalingIncluded the (1 - w) scaling is taken as already applied.
		if (m_oisLowestLevelZerogram)
		{
			double p1 = (double) m_fbackoffProbability[0][0] / m_statistics.size();
	
			Enumeration e = m_probabilities.elements();
			while (e.hasMoreElements())
			{
				ProbabilityNode pn = (ProbabilityNode) e.nextElement();
				if (oscalingIncluded)
				{
					pn.m_fprobability += p1;
				}
				else
				{
					pn.m_fprobability *= (1.0f - m_fbackoffProbability[0][0]);
					
					pn.m_fprobability += p1;
				}
			}
		}
		
		Hashtable backoffNode = null;
		
		// Levels go upward because each context mixes with its backoff context one level down,
		// which must already hold final probabilities.
		for (int level = 1; level < m_nmodelDepth; level++)
		{
			// set contexts
			LinkedList list = new LinkedList();
			createListOfTasks(list, level, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				
				ProbabilityNode pn = task.m_probabilityNode;

				if (pn.m_nextGram != null)
				{
					if (level != 1)
					{
						// The backoff context drops the oldest word of the history; level 1 backs
						// off to the unigram table.
						Word[] backoffHistory = new Word[level - 1];
						for (int i = 0; i < backoffHistory.length; i++)
							backoffHistory[i] = task.m_history[i+1];
						backoffNode = (getFullContextProbabilityNode(backoffHistory)).m_nextGram;
					}
					else
						backoffNode = m_probabilities;
					
					if (backoffNode == null)
					{
						Print.error("Backoff context must exist; error in createFinalModel( "
								+ oscalingIncluded + " )");
						End.exit(0);
					}
					
					// Before this step the field holds the context's bucket number; afterwards it
					// holds that bucket's weight. A non-integral or out-of-range value is only
					// reported.
					int index = (int)pn.m_fnextBackoffProbability;
					
					if (index >= m_fbackoffProbability[level].length 
							|| index < 0 
							|| Math.abs(pn.m_fnextBackoffProbability - index) > 0.01f)
					{
						Print.dialog("Unexpected index: " + index 
								+ " derived from " + pn.m_fnextBackoffProbability);
					}	
					pn.m_fnextBackoffProbability = m_fbackoffProbability[level][index];

					Enumeration e = pn.m_nextGram.keys();
					while (e.hasMoreElements())
					{
						Word w = (Word) e.nextElement();
						ProbabilityNode pn2 = (ProbabilityNode) pn.m_nextGram.get(w);
						// Every word of a context must also appear in its backoff context, because
						// its probability is read there; each probability becomes (1 - w) * p + w
						// * p_backoff.
						ProbabilityNode pnb = (ProbabilityNode) backoffNode.get(w);

						if (!oscalingIncluded)
							pn2.m_fprobability *= (1.0f - pn.m_fnextBackoffProbability);
						
						pn2.m_fprobability += pnb.m_fprobability * pn.m_fnextBackoffProbability;
					}
				}
			}
		}
	}
	
	private void initializeBackoffWithGT()
	{
		// get Good-Turing estimates for initialization of the system. 
		if (m_oisLowestLevelZerogram)
		{
			// Seeds the weights with a Good-Turing style ratio. The zerogram weight is the share
			// of singleton words among all tokens, so 30 singletons out of 200 tokens give 0.15;
			// with no singletons, or only singletons, it falls back to 0.5.
			m_dtrainingBackoff[0][0] = 0.0;
			m_dtrainingCurrent[0][0] = 0.0;
			
			Enumeration e = m_statistics.elements();
			int n1 = 0;
			double total = 0.0;
			while (e.hasMoreElements())
			{
				StatisticsNode sn = (StatisticsNode) e.nextElement();
				if (sn.m_fcount == 1.0f)
					n1++;
				total += sn.m_fcount;
			}
			m_fbackoffProbability[0][0] = (float)((double)n1 / total);
			if (n1 == 0 || n1 == total)
			{
				m_fbackoffProbability[0][0] = 0.5f;
				Print.dialog("unexpected failure of Good-Turing estimate for unigram!: n1=" 
						+ n1 + ", total=" + total);
			}
		}
		
		// For each higher-level context, singleton followers add to the cluster's backoff
		// accumulator and the summed counts of the other followers add to its current accumulator;
		// a lone context with counts {1, 1, 4} gives 2 / (2 + 4) = 0.333. A cluster with either
		// sum zero gets 0.5.
		for (int level = 1; level < m_nmodelDepth; level++)
		{
			// set contexts
			LinkedList list = new LinkedList();
			createListOfTasks(list, level, null, m_statistics, m_probabilities);
			
			for (int i = 0; i < m_fbackoffProbability[level].length; i++)
			{
				m_dtrainingBackoff[level][i] = 0.0;
				m_dtrainingCurrent[level][i] = 0.0;
			}
			
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				
				if (task.m_probabilityNode.m_nextGram != null)
				{
					int n1 = 0;
					double total = 0.0;
					Enumeration e = task.m_statisticsNode.m_nextGram.elements();
					while (e.hasMoreElements())
					{
						StatisticsNode sn = (StatisticsNode) e.nextElement();
						if (sn.m_fcount == 1.0f)
							n1++;
						else
							total += sn.m_fcount;
					}
					
					int bucket;
					
					// Cluster lookup works as in createExternalProbabilities, since leave-one-out
					// contexts still hold raw scores here.
					if (m_nbucketType == 0)
						bucket = 0;
					else
					{
						if (m_oisHeldOutPartOfTraining)
						{
							bucket = getBucket(level, 
										(double)task.m_probabilityNode.m_fnextBackoffProbability);
						}
						else
							bucket = (int)task.m_probabilityNode.m_fnextBackoffProbability;
					}
					
					m_dtrainingBackoff[level][bucket] += n1;
					m_dtrainingCurrent[level][bucket] += total;
				
				}
			}
			for (int i = 0; i < m_fbackoffProbability[level].length; i++)
			{
				m_fbackoffProbability[level][i] = 
					(float)(m_dtrainingBackoff[level][i] / 
						(m_dtrainingBackoff[level][i] + m_dtrainingCurrent[level][i]));
				if (m_dtrainingBackoff[level][i] == 0.0 
						|| m_dtrainingCurrent[level][i] == 0.0)
				{
					Print.dialog("Good-Turing failed for level=" + level 
							+ ", cluster=" + i 
							+ ", backoff prob.=" + m_fbackoffProbability[level][i]);
					m_fbackoffProbability[level][i] = 0.5f;
				}
			}
		}
	}
	
	private void recalculateDistributions()
	{
		// just remember to set the class to the proper value.
		ProbabilityNode.m_oisLogProbability = false;
		
		unigramDirichlet(1.0, m_dbeta[0]);
		for (int level = 1; level < m_nmodelDepth; level++)
		{
			// set contexts
			LinkedList list = new LinkedList();
			createListOfTasks(list, level, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				if (task.m_probabilityNode.m_nextGram != null)
					Dirichlet(task.m_statisticsNode, task.m_probabilityNode, 1.0, m_dbeta[level]);

			}
		}
	}
	
	/**
	 * Clustering of the contexts into buckets of fixed score ranges, filled up
	 * from the held-out data.
	 */
	private void createClustersAndInitialize()
	{
		createProbabilityStructure();
		
		if (m_nbucketType == 0)
		{
			baselineJM();
			return;
		}
		
		// Bins every context's score, counts held-out occurrences per bin, and closes a cluster
		// whenever the running count reaches m_ncmin; contexts are then labelled with the cluster
		// that contains their bin.
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			m_ddynamicRange[i] = 0;
			LinkedList list = new LinkedList();
			createListOfTasks(list, i, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
				
				if (score > m_ddynamicRange[i])
					m_ddynamicRange[i] = score;
			}
			
			// set this in order to avoid problems with did-not-exist contexts... 
			// WARNING: this has potential problem: some contexts would get scores far
			// off those problematic ones of the real maximum!
			m_ddynamicRange[i] += 1.0;
			
			// Negative criteria are integer-valued, so the bin is the score itself, capped at
			// m_ncmax - 1, and no more bins than the range are needed. Positive criteria are
			// scaled, so range 10 with 5 bins maps 4.0 to (int)(4 * 4 / 10) = 1.
			int[] examples;
			if (m_nbucketType < 0)
			{
				int examplesLength = (int) (m_ddynamicRange[i] > m_ncmax[i] ? m_ncmax[i] : m_ddynamicRange[i]);
				examples = new int[examplesLength];
			}
			else
				examples = new int[m_ncmax[i]];

			Print.dialog("***Bucketing information for: level=" + i + "\t m_nbucketType=" + m_nbucketType 
					+ "\t maxvalue=" + m_ddynamicRange[i] + "\t" + examples.length);

			Word[] context = new Word[i];
			
			for (int j = 0; j < m_heldOutData.size(); j++)
			{
				Word[] sentence = (Word[])m_heldOutData.get(j);
			
				// Each held-out window of i words that has a following word counts as a context
				// occurrence.
				for (int k = 0; k < sentence.length - context.length; k++)
				{
					for (int l = 0; l < i; l++)
						context[l] = sentence[k + l];
					
					StatisticsNode sn = getFullContextStatisticsNode(context);
					ProbabilityNode pn = getFullContextProbabilityNode(context);
					
					if (pn != null && pn.m_nextGram != null)
					{
						double score = getBucketScore(sn.m_nextGram, m_nbucketType);
						int index;
						
						if (m_nbucketType < 0) 
						{
							if (score >= m_ncmax[i])
								index = m_ncmax[i] - 1;
							else index = (int)score;
						}
						else
							index = (int) ((score * (m_ncmax[i]-1)) / m_ddynamicRange[i]);

						examples[index]++;
					}
				}
			}
			
			LinkedList boundaries = new LinkedList();
			
			int buffer = 0;
			String s1 = "boundaries:";
			String s2 = "bnd. sizes:";
			
			for (int j = 0; j < examples.length; j++)
			{
				buffer += examples[j];
				if (buffer >= (m_ncmin[i]))
				{
					s1 += "\t" + j;
					s2 += "\t" + buffer;
					buffer = 0;
					boundaries.add(new Integer(j));
				}
			}
			
			s2 = (s2 + "+" + buffer); 

			Print.dialog(s1);
			Print.dialog(s2);
			
			// The last boundary is dropped, so the final cluster extends up to the highest bin; at
			// least one boundary must have been found.
			boundaries.removeLast();
			
			int size = boundaries.size() + 1;

			int[] boundaryArray = new int[size-1];
			for (int j = 0; j < boundaryArray.length; j++)
				boundaryArray[j] = ((Integer)boundaries.get(j)).intValue();
			
			m_fbackoffProbability[i] = new float[size];
			m_dtrainingBackoff[i] = new double[size];
			m_dtrainingCurrent[i] = new double[size];
			
			// assign each of the contexts its bucket number
			
			list = new LinkedList();
			createListOfTasks(list, i, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				
				if (task.m_probabilityNode.m_nextGram != null)
				{
					double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
					int index;
					
					if (m_nbucketType < 0) 
					{
						if (score >= m_ncmax[i])
							index = m_ncmax[i] - 1;
						else index = (int)score;
					}
					else
						index = (int)((score * (m_ncmax[i]-1)) / m_ddynamicRange[i]);
				
					// Contexts above every boundary go to the last cluster; otherwise the first
					// boundary bin at or above the context's bin decides.
					task.m_probabilityNode.m_fnextBackoffProbability = boundaryArray.length;
					for (int j = 0; j < boundaryArray.length; j++)
					{
						if (boundaryArray[j] >= index)
						{
							task.m_probabilityNode.m_fnextBackoffProbability = j;
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method is a baseline Jelinek-Mercer model implementation.
	 */
	private void baselineJM()
	{
		Print.dialog("Creating Jelinek-Mercer baseline; single bucket per level");
		
		// Jelinek-Mercer baseline: one weight per level, and every context node stores bucket 0.
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			m_fbackoffProbability[i] = new float[1];
			m_dtrainingBackoff[i] = new double[1];
			m_dtrainingCurrent[i] = new double[1];
			
			LinkedList list = new LinkedList();
			createListOfTasks(list, i, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				
				if (task.m_probabilityNode.m_nextGram != null)
					task.m_probabilityNode.m_fnextBackoffProbability = 0.0f;
			}
			
		}
	}
	
	/**
	 * Adds the counts of a held-out file to the training statistics and rebuilds the model with
	 * the trained constants and weights. The current held-out set is swapped out for the file and
	 * restored at the end.
	 */
	public void foldBackHeldOut(String filename)
	{
		Print.dialog("Folding back the data from: " + filename);
		Print.dialog("Using the following parameters:\n" + getFinalParameters());

		// When set, the cluster assignments are recalculated while folding back;
		// otherwise the original cluster assignments are kept.
		boolean orecluster = false;
		
		// keep the current held-out set, it is restored at the end
		ArrayList oldHO = m_heldOutData;
	
		loadHeldOutData(filename);
		
		// Without bucketing the words are added through addWords, and the probability structure is
		// rebuilt empty.
		if (m_nbucketType == 0)
		{
			// in Jelinek-Mercer baseline case the words are simply added
			for (int i = 0; i < m_heldOutData.size(); i++)
			{
				Word[] words = (Word[])m_heldOutData.get(i);
				addWords(words);
			}
			createProbabilityStructure();
		}
		else
		{
			// set the clusters with the proper values...
			for (int level = 1; level < m_nmodelDepth; level++)
			{
				// With bucketing, every context's bucket number is recomputed from the training
				// counts through the existing boundaries before any held-out count is added, so
				// m_dboundaryArray must exist.
				LinkedList list = new LinkedList();
				createListOfTasks(list, level, null, m_statistics, m_probabilities);
				while (!list.isEmpty())
				{
					Task task = (Task) list.removeFirst();
					if (task.m_probabilityNode.m_nextGram != null)
					{
						double dscore = getBucketScore(task.m_statisticsNode.m_nextGram, 
														m_nbucketType);
						task.m_probabilityNode.m_fnextBackoffProbability = 
							getBucket(level, dscore);
					}
				}
			}
			
			for (int i = 0; i < m_heldOutData.size(); i++)
			{
				Word[] words = (Word[])m_heldOutData.get(i);
				foldBackWords(words, orecluster);
			}
			
		}
		
		// reset the held-out data set...
		m_heldOutData = oldHO;
		
		// recreate the final distributions with the updated statistics
		
		switch (m_nestimationType) {
			// The rebuild follows the estimation type; leave-one-out runs end the process, because
			// their held-out data was already counted as training.
			case 0: // JM estimation
				createExternalProbabilities();
				createFinalModel(false);
				break;
			case 1: // uni-parameter Dirichlet
				recalculateDistributions();
				createFinalModel(false);
				break;
			case 2: // single level Dirichlet held-out style
				createExternalProbabilities();
				createFinalModel(false);
				break;
			case 3: // single level Dirichlet leave-one-out style
				Print.error("Estimation was leave-one-out, and therefore foldback is error!");
				End.exit(0);
				break;
			case 4: // multi level Dirichlet held-out style
				createExternalProbabilities();
				createFinalModel(false);
				break;
			case 5: // multi level Dirichlet leave-one-out style
				Print.error("Estimation was leave-one-out, and therefore foldback is error!");
				End.exit(0);
				break;
			default:
				Print.error("Unknown estimationType: " + m_nestimationType);
				End.exit(0);
		}
	}
	
	private void foldBackWords(Word[] words, boolean orecluster)
	{
		// Standard counting adds every full-order window, then the trailing windows too short for
		// the full order, down to length 2; foldBackStd counts every prefix of a window. Order 3
		// with five words adds [w0 w1 w2], [w1 w2 w3], [w2 w3 w4] and then [w3 w4].
		if (m_backoffType.equals(BackoffType.STANDARD))
		{
			Word[] temp = new Word[m_nmodelDepth];
	
			int len = words.length - m_nmodelDepth;
			
			for (int i = 0; i <= len; i++)
			{
				for (int j = 0; j < m_nmodelDepth; j++)
					temp[j] = words[i+j];
				
				foldBackStd(temp, orecluster);
			}
	
			for (int size = m_nmodelDepth - 1; size >= 2; size--)
			{
				temp = new Word[size];
				
				len++;
				
				for (int j = 0; j < size; j++)
					temp[j] = words[len+j];
				
				foldBackStd(temp, orecluster);
			}
		}
		else if (m_backoffType.equals(BackoffType.KNESSERNEY))
		{
			// Kneser-Ney counting first adds the sentence-initial prefixes of lengths 2 up to
			// order - 1, then every full-order window; foldBackKN updates only the full n-gram and
			// recurses to shorter ones when it was new.
			for (int size = 2; size < m_nmodelDepth; size++)
			{
				Word[] temp = new Word[size];
	
				for (int j = 0; j < size; j++)
						temp[j] = words[j];
				
				foldBackKN(temp, orecluster);
			}
			
			Word[] temp = new Word[m_nmodelDepth];
	
			int len = words.length - m_nmodelDepth;
			
			for (int i = 0; i <= len; i++)
			{
				for (int j = 0; j < m_nmodelDepth; j++)
					temp[j] = words[i+j];
				
				foldBackKN(temp, orecluster);
			}
		}
	}
	
	/**
	 * Adds the counts of the given n-gram and all of its prefixes to the statistics,
	 * creating the missing statistics and probability nodes.
	 */
	private void foldBackStd(Word[] words, boolean orecluster)
	{
		// Every first word must already be in both unigram tables; a held-out word outside the
		// vocabulary ends the process.
		if (!m_statistics.containsKey(words[0])
				|| !m_probabilities.containsKey(words[0]))
		{
			Print.error("Expected was to find all symbols in the unigram!");
			End.exit(0);
		}
		
		
		StatisticsNode sn = (StatisticsNode) m_statistics.get(words[0]);	
		ProbabilityNode pn = (ProbabilityNode) m_probabilities.get(words[0]);
		// Walks down the tree increasing the count of each prefix, creating missing statistics and
		// probability nodes along the way.
		sn.m_fcount++;
		
		for (int i = 1; i < words.length; i++)
		{
			// A node without followers gets new tables; its bucket is set to 0 and is not
			// rescored, even with orecluster.
			if (sn.m_nextGram == null)
			{
				sn.m_nextGram = new Hashtable();
				pn.m_nextGram = new Hashtable();
				StatisticsNode sn2 = new StatisticsNode();
				sn2.m_fcount = 1.0f;
				sn.m_nextGram.put(words[i], sn2);
				sn = sn2;
				ProbabilityNode pn2 = new ProbabilityNode();
				pn.m_fnextBackoffProbability = 0.0f;
				pn.m_nextGram.put(words[i], pn2);
				pn = pn2;
			}
			else
			{
				StatisticsNode sn2;
				ProbabilityNode pn2;
				if (sn.m_nextGram.containsKey(words[i]))
				{
					sn2 = (StatisticsNode) sn.m_nextGram.get(words[i]);
					pn2 = (ProbabilityNode) pn.m_nextGram.get(words[i]);
				}
				else
				{
					sn2 = new StatisticsNode();
					sn.m_nextGram.put(words[i], sn2);
					pn2 = new ProbabilityNode();
					pn.m_nextGram.put(words[i], pn2);
				}
				sn2.m_fcount++;
				
				// With orecluster the context's bucket is rescored from its updated counts; a
				// context of i words belongs to level i.
				if (orecluster)
				{
					double dscore = getBucketScore(sn.m_nextGram, m_nbucketType);
					pn.m_fnextBackoffProbability = getBucket(i, dscore);
				}
				
				sn = sn2;
				pn = pn2;
			}
		}
	}
	
	/**
	 * Folds the n-gram back in the Kneser-Ney manner: the count of the full n-gram
	 * is updated, and the shorter n-gram is folded back only when the full one was
	 * not seen before.
	 */
	private void foldBackKN(Word[] words, boolean orecluster)
	{
		if (!m_statistics.containsKey(words[0])
				|| !m_probabilities.containsKey(words[0]))
		{
			Print.error("Expected was to find all symbols in the unigram!");
			End.exit(0);
		}
		
		StatisticsNode sn = (StatisticsNode) m_statistics.get(words[0]);	
		ProbabilityNode pn = (ProbabilityNode) m_probabilities.get(words[0]);

		// For an n-gram of two or more words, walks to the node of its first len words, which must
		// already exist, and adds one to the last word's count there.
		if (words.length != 1)
		{
			int len = words.length - 1;
			
			for (int i = 1; i < len; i++)
			{
				sn = (StatisticsNode) sn.m_nextGram.get(words[i]);
				pn = (ProbabilityNode) pn.m_nextGram.get(words[i]);
			}
			
			boolean ocallRecursive = false;
			
			// A context without followers gets new tables and bucket 0; the n-gram is new, so its
			// suffix is folded back too.
			if (sn.m_nextGram == null)
			{
				sn.m_nextGram = new Hashtable();
				pn.m_nextGram = new Hashtable();
				
				StatisticsNode sn2 = new StatisticsNode();
				sn2.m_fcount = 1.0f;
				sn.m_nextGram.put(words[len], sn2);
				
				ProbabilityNode pn2 = new ProbabilityNode();
				pn.m_fnextBackoffProbability = 0.0f;
				pn.m_nextGram.put(words[len], pn2);
				// new n-gram, so the shorter one has to be folded back as well
				ocallRecursive = true;
			}
			else
			{
				if (sn.m_nextGram.containsKey(words[len]))
				{
					StatisticsNode sn2 = (StatisticsNode) sn.m_nextGram.get(words[len]);
					sn2.m_fcount++;
				}
				else
				{
					StatisticsNode sn2 = new StatisticsNode();
					sn2.m_fcount = 1.0f;
					sn.m_nextGram.put(words[len], sn2);
					
					ProbabilityNode pn2 = new ProbabilityNode();
					pn.m_nextGram.put(words[len], pn2);
					
					ocallRecursive = true;
				}
				
				if (orecluster)
				{
					double dscore = getBucketScore(sn.m_nextGram, m_nbucketType);
					pn.m_fnextBackoffProbability = getBucket(len, dscore);
				}
			}

			// The recursion drops the first word, so a new [a b c] leads to [b c]; a single-word
			// call increments the unigram count.
			if (ocallRecursive)
			{
				Word[] temp = new Word[len];
				for (int i = 0; i < len; i++)
					temp[i] = words[i+1];
				foldBackKN(temp, orecluster);
			}
		}
		else
		{
			sn.m_fcount++;
		}
	}
	
	/**
	 * Clustering method that balances the number of held-out items in every cluster
	 * and creates intervals based on the score boundary points, so that the clusters
	 * are compact ranges of scores.
	 *
	 */
	private void alternativeClustering()
	{
		long time = System.currentTimeMillis();
		
		// Builds score-range clusters per level: every context's score is stored in its node,
		// held-out occurrences are tallied per distinct score, and clusters are closed in score
		// order once they reach m_ncmin.
		createProbabilityStructure();
				
		if (m_nbucketType == 0)
		{
			baselineJM();
			return;
		}
		
		m_dboundaryArray = new double[m_nmodelDepth][];
	
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			// and now computation of all the contexts scores
			LinkedList list = new LinkedList();
			createListOfTasks(list, i, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				if (task.m_probabilityNode.m_nextGram != null)
				{
					// The raw score is parked in m_fnextBackoffProbability until it is replaced by
					// a bucket number below (held-out mode) or looked up later (leave-one-out
					// mode).
					double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
					// just remember it here for future reference.
					task.m_probabilityNode.m_fnextBackoffProbability = (float)score;
					// For weighted clusters a second score, folded into [0, 0.5] by taking one
					// minus any value above 0.5 and floored at 0.1, is parked in m_fprobability as
					// that context's weight.
					if (!m_oequalClusters)
					{
						score = getBucketScore(task.m_statisticsNode.m_nextGram, 2);
						if (score > 0.5)
							score = 1.0 - score;
						if (score < 0.1)
							task.m_probabilityNode.m_fprobability = 0.1f;
						else
							task.m_probabilityNode.m_fprobability = (float)score;
					}
				}
			}
			
			// for storing the counts
			TreeMap data = new TreeMap();
			
			Word[] context = new Word[i];
			
			// Tallies the held-out occurrences of each context by its score, in a TreeMap ordered
			// by score.
			for (int j = 0; j < m_heldOutData.size(); j++)
			{
				Word[] sentence = (Word[])m_heldOutData.get(j);
			
				for (int k = 0; k < sentence.length - i; k++)
				{
					for (int l = 0; l < i; l++)
						context[l] = sentence[k + l];

					boolean[] oshouldLeaveOut = null;
					
					if (m_oisHeldOutPartOfTraining)
						oshouldLeaveOut = shouldLeaveOut(sentence, k + i);
					
					StatisticsNode sn = getFullContextStatisticsNode(context);
					ProbabilityNode pn = getFullContextProbabilityNode(context);
					
					if (pn != null && pn.m_nextGram != null)
					{
						if (m_oisHeldOutPartOfTraining)
						{
							// In leave-one-out mode top-level contexts are counted only when
							// useful, and when the target is left out, a context whose only
							// occurrence is the target is skipped.
							if (i < m_nmodelDepth - 1 || isContextUseful(sn.m_nextGram))
							{
								if (oshouldLeaveOut[i])
								{
									// a context emptied by leaving the target out is skipped
									if (sn.m_nextGram.size() > 1
											|| ((StatisticsNode) sn.m_nextGram.get(sentence[k+i])).m_fcount > 1.0f)
									{
										double score = pn.m_fnextBackoffProbability;
									
										BucketItem bi = new BucketItem(score);
										if (data.containsKey(bi))
										{
											BucketItem bi2 = (BucketItem) data.get(bi);
											if (m_oequalClusters)
												bi2.m_dcount++;
											else
												bi2.m_dcount += (double)pn.m_fprobability;
										}
										else
										{
											if (m_oequalClusters)
												bi.m_dcount = 1.0;
											else
												bi.m_dcount = (double)pn.m_fprobability;
											data.put(bi, bi);
										}
									}
								}
								else
								{
									double score = (double) pn.m_fnextBackoffProbability;
								
									BucketItem bi = new BucketItem(score);
									if (data.containsKey(bi))
									{
										BucketItem bi2 = (BucketItem) data.get(bi);
										if (m_oequalClusters)
											bi2.m_dcount++;
										else
											bi2.m_dcount += (double)pn.m_fprobability;
									}
									else
									{
										if (m_oequalClusters)
											bi.m_dcount = 1.0;
										else
											bi.m_dcount = (double)pn.m_fprobability;
										data.put(bi, bi);
									}
								}
							}
						}
						else
						{
							double score = (double) pn.m_fnextBackoffProbability;
						
							BucketItem bi = new BucketItem(score);
							if (data.containsKey(bi))
							{
								BucketItem bi2 = (BucketItem) data.get(bi);
								if (m_oequalClusters)
									bi2.m_dcount++;
								else
									bi2.m_dcount += (double)pn.m_fprobability;
							}
							else
							{
								if (m_oequalClusters)
									bi.m_dcount = 1.0;
								else
									bi.m_dcount = (double)pn.m_fprobability;
								data.put(bi, bi);
							}
						}
					}
				}
			}
			
			Print.dialog("***Bucketing information for: level=" + i + "\t m_nbucketType=" 
						+ m_nbucketType + "\t number of different scores:" + data.size());
			
			LinkedList boundaries = new LinkedList();

			double dbuffer = 0;
			String s1 = "boundaries: ";
			String s2 = "bnd. sizes: ";
			int classes = 0;
			
			// Takes scores from lowest to highest and closes a cluster once its weight reaches
			// m_ncmin, placing the boundary midway to the next score; with m_ncmin 100 and weights
			// 60, 50, 30, 90 at scores 1, 2, 3, 4, the boundary is 2.5 and two clusters form.
			while (!data.isEmpty())
			{
				BucketItem bi = (BucketItem) data.firstKey();
				data.remove(bi);
				dbuffer += bi.m_dcount;
				if (dbuffer >= (m_ncmin[i]))
				{
					classes++;
					dbuffer = 0;
					if (!data.isEmpty())
					{
						BucketItem bi2 = (BucketItem) data.firstKey();
						boundaries.add(new Double((bi.m_dscore + bi2.m_dscore)/2));
					}
				}
			}
			
			// finish the printing-up
			s2 = (s2 + "+" + dbuffer); 
			Print.dialog(s1 + classes);
			Print.dialog(s2);

			// the incomplete last cluster is merged with the previous one
			if (dbuffer > 0 && !boundaries.isEmpty())
				boundaries.removeLast();
			
			// The cluster count is the number of boundaries plus one, and the weight and
			// accumulator arrays are sized to it.
			int size = boundaries.size() + 1;

			m_dboundaryArray[i] = new double[size-1];
			for (int j = 0; j < size-1; j++)
				m_dboundaryArray[i][j] = ((Double)boundaries.get(j)).doubleValue();
			
			m_fbackoffProbability[i] = new float[size];
			m_dtrainingBackoff[i] = new double[size];
			m_dtrainingCurrent[i] = new double[size];
			
			// In held-out mode the scores become bucket numbers now; in leave-one-out mode they
			// stay raw and are looked up through getBucket wherever they are needed.
			if (!m_oisHeldOutPartOfTraining)
			{
				// replace the stored scores with the bucket numbers
				
				list = new LinkedList();
				createListOfTasks(list, i, null, m_statistics, m_probabilities);
				while (!list.isEmpty())
				{
					Task task = (Task) list.removeFirst();
					
					if (task.m_probabilityNode.m_nextGram != null)
					{
						double score = task.m_probabilityNode.m_fnextBackoffProbability; 
						
						task.m_probabilityNode.m_fnextBackoffProbability = getBucket(i, score);
					}
				}
			}
		}
		time = System.currentTimeMillis() - time;
		Print.dialog("It took " + time + " milliseconds to create buckets.");
	}
	
	/**
	 * Returns the index of the first boundary at or above the score, so a score on a boundary goes
	 * to the lower cluster, and a score above all boundaries gets the last cluster. Boundaries
	 * {2.5, 7.0} map 2.5 to 0, 3 to 1 and 8 to 2.
	 */
	private int getBucket(int level, double dscore)
	{
		for (int j = 0; j < m_dboundaryArray[level].length; j++)
		{
			if (m_dboundaryArray[level][j] >= dscore)
				return j;
		}
		return m_dboundaryArray[level].length;
	}
	
	private void alternativeClusteringExternal()
	{
		// Clusters the contexts, then sets up the cluster transform and per-cluster context lists,
		// and builds the NGramInfo list for list-based training.
		alternativeClustering();
		
		long time = System.currentTimeMillis();
		
		m_ngrams = new LinkedList(); // initializes the list of items...
		m_contexts = null;
		m_nclusterTransform = null;

		// do preparations for faster runs
		if (m_nestimationType > 0)
		{
			// only create if it's going to be needed... 
			// otherwise it's just a useless memory load
			m_contexts = new LinkedList[m_nmodelDepth][];
			
			// the cluster transform maps the backoff clusters onto the Dirichlet clusters
			m_nclusterTransform = new int[m_nmodelDepth][];
			// m_dbeta3 and m_doldBeta3 must already be sized by the caller. A level asking for
			// more Dirichlet clusters than it has backoff clusters keeps only the first ones;
			// level 0 has one backoff cluster.
			for (int i = 0; i < m_nmodelDepth; i++)
			{
				int numDir = m_dbeta3[i].length;
				int numClasses = m_fbackoffProbability[i].length;
				
				if (numDir > numClasses)
				{
					Print.warning("Too many dirichlet clusters required: " + numDir);
					Print.warning("There were only " + numClasses + " JM clusters for n-gram " + i);
					
					numDir = numClasses;
					double[][] beta = new double[numDir][];
					double[][] oldBeta = new double[numDir][];
					for (int k = 0; k < numDir; k++)
					{
						beta[k] = m_dbeta3[i][k];
						oldBeta[k] = m_doldBeta3[i][k];
					}
					m_dbeta3[i] = beta;
					m_doldBeta3[i] = oldBeta;
				}
				
				m_contexts[i] = new LinkedList[numDir];
				for (int j = 0; j < numDir; j++)
					m_contexts[i][j] = new LinkedList();
				m_nclusterTransform[i] = new int[numClasses];
				for (int j = 0; j < numClasses; j++)
					m_nclusterTransform[i][j] = j * numDir / numClasses;
			}
		}
		else
		{
			// all backoff clusters map onto the single Dirichlet cluster
			m_nclusterTransform = new int[m_nmodelDepth][];
			// Estimation type 0: every backoff cluster maps to Dirichlet cluster 0, because new
			// int arrays are zero, and no per-cluster context lists exist.
			for (int i = 0; i < m_nmodelDepth; i++)
				m_nclusterTransform[i] = new int[m_fbackoffProbability[i].length];
		}
		
		createLists();
		time = System.currentTimeMillis() - time;
		Print.dialog("Finished lists creation! Time needed: " + time + " milliseconds.");
	}
	
	private void createLists()
	{
		StatisticsNode sn;
		Enumeration e;
		int n;
		
		// Cumulative count-of-counts of the unigram table: uni_n1 counts words seen at least once,
		// uni_n2 at least twice, up to uni_n4 at least four times, and uni_N counts tokens.
		int uni_N = 0;
		int uni_n1 = 0;
		int uni_n2 = 0;
		int uni_n3 = 0;
		int uni_n4 = 0;
		
		e = m_statistics.elements();
		while (e.hasMoreElements())
		{
			sn = (StatisticsNode)e.nextElement();
			n = (int)sn.m_fcount;
			
			switch (n) {
				case 0:
					continue;
				case 1:
					uni_n1++;
					uni_N++;
					continue;
				case 2:
					uni_n1++;
					uni_n2++;
					uni_N += 2;
					continue;
				case 3: 
					uni_n1++;
					uni_n2++;
					uni_n3++;
					uni_N += n;
					continue;
				default:
					uni_n1++;
					uni_n2++;
					uni_n3++;
					uni_n4++;
					uni_N += n;
			}
		}

		// One NGramInfo per held-out position that has a preceding word; position 0 of each
		// sentence has no history and is skipped.
		for (int i = 0; i < m_heldOutData.size(); i++)
		{
			Word[] sentence = (Word[])m_heldOutData.get(i);
		
			for (int j = 1; j < sentence.length; j++)
			{
				NGramInfo ngram = new NGramInfo();
				
				boolean[] oshouldLeaveOut = null;
				
				if (m_oisHeldOutPartOfTraining)
					oshouldLeaveOut = shouldLeaveOut(sentence, j);

				// Every held-out word must be in the unigram statistics.
				sn = (StatisticsNode) m_statistics.get(sentence[j]);
				n = (int) sn.m_fcount;
				ContextInfo ci = null;
				// Leave-one-out: the target's count drops by one, so it moves to the next lower
				// count class. ContextInfo gets the target count, the total count, the number of
				// words in each exact count class from 1 up and the rest, then two cluster
				// indexes. Two constants with counts {1,1,2,5} and target count 2 give (1, 8, 3,
				// 1).
				if (m_oisHeldOutPartOfTraining && oshouldLeaveOut[0])
				{
					switch (m_dbeta3[0][0].length) {
						case 1:
							if (n == 1) ci = ContextInfo.getContextInfo(0, uni_N-1, uni_n1-1, 0, 0);
							else ci = ContextInfo.getContextInfo(n-1, uni_N-1, uni_n1, 0, 0);
							break;
						case 2:
							if (n == 1) 
								ci = ContextInfo.getContextInfo(0, uni_N-1, uni_n1-uni_n2-1, uni_n2, 0, 0);
							else if (n == 2)
								ci = ContextInfo.getContextInfo(1, uni_N-1, uni_n1-uni_n2+1, uni_n2-1, 0, 0);
							else ci = ContextInfo.getContextInfo(n-1, uni_N-1, uni_n1-uni_n2, uni_n2, 0, 0);
							break;
						case 3: 
							if (n == 1)
								ci = ContextInfo.getContextInfo(0, uni_N-1, uni_n1-uni_n2-1, uni_n2-uni_n3, uni_n3, 0, 0);
							else if (n == 2) 
								ci = ContextInfo.getContextInfo(1, uni_N-1, uni_n1-uni_n2+1, uni_n2-uni_n3-1, uni_n3, 0, 0);
							else if (n == 3)
								ci = ContextInfo.getContextInfo(2, uni_N-1, uni_n1-uni_n2, uni_n2-uni_n3+1, uni_n3-1, 0, 0);
							else ci = ContextInfo.getContextInfo(n-1, uni_N-1, uni_n1-uni_n2, uni_n2-uni_n3, uni_n3, 0, 0);
							break;
						case 4: 
							if (n == 1)
								ci = ContextInfo.getContextInfo(0, uni_N-1, uni_n1-uni_n2-1, uni_n2-uni_n3, uni_n3-uni_n4, uni_n4, 0, 0);
							else if (n == 2) 
								ci = ContextInfo.getContextInfo(1, uni_N-1, uni_n1-uni_n2+1, uni_n2-uni_n3-1, uni_n3-uni_n4, uni_n4, 0, 0);
							else if (n == 3)
								ci = ContextInfo.getContextInfo(2, uni_N-1, uni_n1-uni_n2, uni_n2-uni_n3+1, uni_n3-uni_n4-1, uni_n4, 0, 0);
							else if (n == 4) 
								ci = ContextInfo.getContextInfo(3, uni_N-1, uni_n1-uni_n2, uni_n2-uni_n3, uni_n3-uni_n4+1, uni_n4-1, 0, 0);
							else ci = ContextInfo.getContextInfo(n-1, uni_N-1, uni_n1-uni_n2, uni_n2-uni_n3, uni_n3-uni_n4, uni_n4, 0, 0);
							break;
						default:
							Print.error("Wrong size for the number of additive constants: "
									+ m_dbeta3[0][0].length);
							End.exit(0);
					}

					// Only types above 0 optimise constants from m_contexts. With a zerogram, a
					// target whose count drops to zero is not listed, though its ContextInfo is
					// still attached to the n-gram.
					if (m_nestimationType > 0 && (!m_oisLowestLevelZerogram || n > 1))
						m_contexts[0][0].add(ci);
					ngram.setContextInfo(0, ci);
				}
				else
				{
					// Held-out counts are used as they are: the classes are the exact low counts
					// and a last class for all higher counts.
					switch (m_dbeta3[0][0].length) {
						case 1:
							ci = ContextInfo.getContextInfo(n, uni_N, uni_n1, 0, 0);
							break;
						case 2: 
							ci = ContextInfo.getContextInfo(n, uni_N, uni_n1-uni_n2, uni_n2, 0, 0);
							break;
						case 3:
							ci = ContextInfo.getContextInfo(n, uni_N, uni_n1-uni_n2, uni_n2-uni_n3, uni_n3, 0, 0);
							break;
						case 4: 
							ci = ContextInfo.getContextInfo(n, uni_N, uni_n1-uni_n2, uni_n2-uni_n3, uni_n3-uni_n4, uni_n4, 0, 0);
							break;
						default:
							Print.error("Wrong size for the number of additive constants: "
									+ m_dbeta3[0][0].length);
							End.exit(0);
					}
					// With a zerogram, unseen targets are not listed.
					if (m_nestimationType > 0 && (!m_oisLowestLevelZerogram || n > 0))
						m_contexts[0][0].add(ci);
					ngram.setContextInfo(0, ci);
				}
				
				// A context is taken only where the sentence offers k preceding words, and only if
				// it was seen in training with followers.
				for (int k = 1; k < m_nmodelDepth; k++)
				{
					
					if (k > j) continue;
					Word[] history = new Word[k];
					for (int l = 0; l < k; l++)
						history[l] = sentence[j-k+l];
					sn = getFullContextStatisticsNode(history);
			
					if (sn == null || sn.m_nextGram == null)
						continue;
					
					// In leave-one-out mode, top-level contexts that would be emptied are skipped
					// entirely, as in clustering.
					if (m_oisHeldOutPartOfTraining && 
							k == (m_nmodelDepth - 1) && 
							!isContextUseful(sn.m_nextGram))
						continue;
							
					ProbabilityNode pn = getFullContextProbabilityNode(history);
					
					int ncluster;
					// Leave-one-out contexts still hold raw scores, which getBucket maps through
					// the boundaries; held-out contexts already hold bucket numbers.
					if (m_oisHeldOutPartOfTraining)
					{
						if (m_nbucketType == 0)
							ncluster = 0; // just one dirichlet cluster in baseline JM case
						else
						{
							if (oshouldLeaveOut[k])
								ncluster = getBucket(k, (double)pn.m_fnextBackoffProbability);
							else
								ncluster = getBucket(k, (double)pn.m_fnextBackoffProbability);
						}
					}
					else
						ncluster = (int) pn.m_fnextBackoffProbability;
					
					int ndirCluster;
					// Type 0 trains only the weights, with one Dirichlet cluster.
					if (m_nestimationType == 0)
						ndirCluster = 0;
					else
						ndirCluster = m_nclusterTransform[k][ncluster];
					
					// count-of-counts of the context

					e = sn.m_nextGram.elements();
					int sum = 0;
					// Every entry was seen at least once, so n1 starts at the entry count and the
					// loop adds the higher classes.
					int n1 = sn.m_nextGram.size();
					int n2 = 0;
					int n3 = 0;
					int n4 = 0;
					while (e.hasMoreElements())
					{
						
						StatisticsNode sn2 = (StatisticsNode)e.nextElement();
						n = (int)sn2.m_fcount;
						sum += n;
						if (n > 1)
						{
							n2++;
							if (n > 2)
							{
								n3++;
								if (n > 3)
									n4++;
							}
						}
					}
					
					// The target comes from training data here, so its entry exists; the class
					// shifts are the same as for the unigram.
					if (m_oisHeldOutPartOfTraining && oshouldLeaveOut[k])
					{
						StatisticsNode sn2 = (StatisticsNode)sn.m_nextGram.get(sentence[j]);
						n = (int) sn2.m_fcount;

						switch (m_dbeta3[k][ndirCluster].length) {
							case 1:
								if (n == 1)
									ci = ContextInfo.getContextInfo(0, sum-1, n1-1, ncluster, ndirCluster);
								else
									ci = ContextInfo.getContextInfo(n-1, sum-1, n1, ncluster, ndirCluster);
								break;
							case 2: 
								if (n == 1) 
									ci = ContextInfo.getContextInfo(0, sum-1, n1-n2-1, n2, ncluster, ndirCluster);
								else if (n == 2)
									ci = ContextInfo.getContextInfo(1, sum-1, n1-n2+1, n2-1, ncluster, ndirCluster);
								else 
									ci = ContextInfo.getContextInfo(n-1, sum-1, n1-n2, n2, ncluster, ndirCluster);
								break;
							case 3: 
								if (n == 1)
									ci = ContextInfo.getContextInfo(0, sum-1, n1-n2-1, n2-n3, n3, ncluster, ndirCluster);
								else if (n == 2) 
									ci = ContextInfo.getContextInfo(1, sum-1, n1-n2+1, n2-n3-1, n3, ncluster, ndirCluster);
								else if (n == 3)
									ci = ContextInfo.getContextInfo(2, sum-1, n1-n2, n2-n3+1, n3-1, ncluster, ndirCluster);
								else 
									ci = ContextInfo.getContextInfo(n-1, sum-1, n1-n2, n2-n3, n3, ncluster, ndirCluster);
								break;
							case 4: 
								if (n == 1)
									ci = ContextInfo.getContextInfo(0, sum-1, n1-n2-1, n2-n3, n3-n4, n4, ncluster, ndirCluster);
								else if (n == 2) 
									ci = ContextInfo.getContextInfo(1, sum-1, n1-n2+1, n2-n3-1, n3-n4, n4, ncluster, ndirCluster);
								else if (n == 3)
									ci = ContextInfo.getContextInfo(2, sum-1, n1-n2, n2-n3+1, n3-n4-1, n4, ncluster, ndirCluster);
								else if (n == 4)
									ci = ContextInfo.getContextInfo(3, sum-1, n1-n2, n2-n3, n3-n4+1, n4-1, ncluster, ndirCluster);
								else 
									ci = ContextInfo.getContextInfo(n-1, sum-1, n1-n2, n2-n3, n3-n4, n4, ncluster, ndirCluster);
								break;
							default:
								Print.error("Wrong size for the number of additive constants: "
										+ m_dbeta3[k][ndirCluster].length);
								End.exit(0);
						}

						// In leave-one-out mode only targets seen more than once join the
						// optimisation list.
						if (m_nestimationType > 0 && n > 1)
							m_contexts[k][ndirCluster].add(ci);
					}
					else	
					{
									
						if (sn.m_nextGram.containsKey(sentence[j]))
						{
							StatisticsNode sn2 = (StatisticsNode)sn.m_nextGram.get(sentence[j]);
							n = (int) sn2.m_fcount;
						}
						else n = 0;
						
						switch (m_dbeta3[k][ndirCluster].length) {
							case 1:
								ci = ContextInfo.getContextInfo(n, sum, n1, ncluster, ndirCluster);
								break;
							case 2: 
								ci = ContextInfo.getContextInfo(n, sum, n1-n2, n2, ncluster, ndirCluster);
								break;
							case 3:
								ci = ContextInfo.getContextInfo(n, sum, n1-n2, n2-n3, n3, ncluster, ndirCluster);
								break;
							case 4: 
								ci = ContextInfo.getContextInfo(n, sum, n1-n2, n2-n3, n3-n4, n4, ncluster, ndirCluster);
								break;
							default:
								Print.error("Wrong size for the number of additive constants: "
										+ m_dbeta3[k][ndirCluster].length);
								End.exit(0);
						}
						
						// In held-out mode only targets the context has seen join the optimisation
						// list.
						if (m_nestimationType > 0 && n > 0)
							m_contexts[k][ndirCluster].add(ci);
						
					}
					// Every level reached gets its ContextInfo on the n-gram, whether or not it
					// joined a list.
					ngram.setContextInfo(k, ci);
				}
				
				m_ngrams.add(ngram);
			}
		}
		
	}
	
	
	private boolean[] shouldLeaveOut(Word[] sentence, int target)
	{
		// Flags, per level, whether the held-out target counts as removed from that level's
		// training counts. Standard backoff removes it everywhere. Kneser-Ney removes it at the
		// top level and moves down only while the n-gram ending at the target is missing, was seen
		// once, or would start before the sentence.
		boolean[] result = new boolean[m_nmodelDepth];
		
		
		if (m_backoffType.equals(BackoffType.STANDARD))
		{
			// signifies that we are interested in ALL the context information
			// currently available as given by the full history/forecast setup
			for (int i = 0; i < m_nmodelDepth; i++)
				result[i] = true;
		}
		else if (m_backoffType.equals(BackoffType.KNESSERNEY))
		{
			// signifies that only the highest level is of interest
			for (int i = 0; i < m_nmodelDepth - 1; i++)
				result[i] = false;
			result[m_nmodelDepth - 1] = true;

			for (int i = m_nmodelDepth - 1; i > 0; i--)
			{
				if (result[i])
				{
					// With order 3 and target 5, the trigram over positions 3 to 5 is checked; if
					// it was seen once, the bigram over positions 4 to 5 is checked next.
					int zero = target - i;
					if (zero >= 0)
					{
						Word[] context = new Word[i+1];
						for (int j = 0; j < context.length; j++)
							context[j] = sentence[zero + j];
						
						StatisticsNode sn = getFullContextStatisticsNode(context);
						if (sn == null || sn.m_fcount == 1.0f)
							// the shorter context is affected as well
							result[i - 1] = true;
					}
					else
					{
						// beginning of the sentence, the shorter context is of
						// interest as well
						result[i - 1] = true;
					}
				}
			}
		}
		else
		{
			Print.error("Unsupported backoff distribution.");
			End.exit(0);
		}
		return result;
	}
	
	/**
	 * Builds every distribution from scratch with one additive constant beta. Pure Dirichlet gives
	 * each word (beta + c) / (total + V beta); otherwise zero-count words share the mass of the
	 * smallest nonzero count class, and the other words are rescaled to fill what remains.
	 */
	public void transform2Dirichlet(double beta, boolean isUnigramPureDirichlet)
	{
		// Just create the probability structure from the statistics struct
		
		int N = m_statistics.size();
		
		// A capacity of 4N/3 + 1 holds N entries under Hashtable's default load factor of 0.75
		// without rehashing.
		m_probabilities = new Hashtable((int)(1.3333333333333333 * N) + 1);
		double total = 0;

		if (isUnigramPureDirichlet)
		{
			Enumeration e = m_statistics.keys();
			while (e.hasMoreElements())
			{
				Word w = (Word) e.nextElement();
				StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
				total += sn.m_fcount;
			}
			total += N * beta;
			e = m_statistics.keys();
			while (e.hasMoreElements())
			{
				Word w = (Word)e.nextElement();
				StatisticsNode sn = (StatisticsNode)m_statistics.get(w);
				ProbabilityNode pn = new ProbabilityNode();
				pn.m_fprobability = (float)((beta + sn.m_fcount)/total);
				m_probabilities.put(w, pn);
			}
		}
		else
		{
			int l = 15;
			int[] n = new int[l];
			
			Enumeration e = m_statistics.keys();
			while (e.hasMoreElements())
			{
				Word w = (Word) e.nextElement();
				StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
				total += sn.m_fcount;
				if (sn.m_fcount < l)
					n[(int)sn.m_fcount]++;
			}
			
			double zeroprob = 0.0;
			double p0 = 0.0;
			double dcount;
			// With 20 zero-count words, the smallest nonzero count 1 held by 50 words and 1000
			// tokens, the zero mass is 0.05, each zero-count word gets 0.0025, and the denominator
			// is (1000 + (V - 20) beta) / 0.95.
			if (n[0] != 0)
			{
				dcount = total + (N - n[0]) * beta;
				// find the first non-zero element... do nothing with 0-level.
				int first = 0;
				for (int i = 1; i < l; i++)
					if (n[i] > 0)
					{
						first = i;
						break;
					}
				zeroprob = (double) first * n[first] / total;
				p0 = zeroprob / n[0];
				
				// scale up
				dcount = dcount / (1.0 - zeroprob);
			}
			else
				dcount = total + N * beta;
			
			double present = 0;
			e = m_statistics.keys();
			while (e.hasMoreElements())
			{
				Word w = (Word)e.nextElement();
				StatisticsNode sn = (StatisticsNode)m_statistics.get(w);
				ProbabilityNode pn = new ProbabilityNode();
				double probability;
				// Counts below one take the shared zero mass plus their fractional count.
				if (sn.m_fcount < 1.0f)
					probability = p0 + ((double)sn.m_fcount / dcount);
				else
					probability = (beta + sn.m_fcount) / dcount;
				pn.m_fprobability = (float)probability;
				m_probabilities.put(w, pn);
				present += probability;
			}
			// sanity check that the unigram sums up to one
			if (Math.abs(1.0 - present) > 0.00001)
				Print.warning("Total probability assigned is: " + Double.toString(present));
		}
		
		// Levels ascend because each context's backoff weight reads probabilities of its shorter
		// history.
		for (int level = 1; level < m_nmodelDepth; level++)
		{
			// set contexts
			LinkedList list = new LinkedList();
			createListOfTasks(list, level, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				Dirichlet(task.m_statisticsNode, task.m_probabilityNode, task.m_history, beta);
			}
		}
		
	}
	
	/**
	 * Builds one context's distribution with a single constant: the mass of the smallest nonzero
	 * count class is held back, and the present words share (beta + c) / denominator. The backoff
	 * weight spreads the held-back mass over the backoff probabilities of words the context lacks.
	 * A context left with nothing, such as three words each seen once, gets no table.
	 */
	private void Dirichlet(StatisticsNode counts, ProbabilityNode probs, Word[] history, double beta)
	{
		Enumeration e;
		Word w;
		StatisticsNode sn;
		ProbabilityNode pn;
				
		Word[] backoffHistory = null;
		if (history.length > 1)
		{
			backoffHistory = new Word[history.length - 1];
			for (int i = 0; i < backoffHistory.length; i++)
				backoffHistory[i] = history[i+1];
		}
		

		// Count-of-counts is kept up to 14; higher counts are summed but not classified.
		int l = 15;
		int[] n = new int[l];

		double total = 0;
		
		for (int i = 0; i < l; i++)
			n[i] = 0;
		
		e = counts.m_nextGram.keys();
		while (e.hasMoreElements())
		{
			w = (Word) e.nextElement();
			sn = (StatisticsNode) counts.m_nextGram.get(w);
			total += sn.m_fcount;
			if (sn.m_fcount < l)
				n[(int)sn.m_fcount]++;
		}
		
		int first = 0;
		for (int i = 1; i < l && first == 0; i++)
			if (n[i] > 0) 
				first = i;

		int zerocount = first * n[first];
		if (zerocount < total)
		{
			// otherwise the ProbabilityNode structure would only yield 0 values
			int N = counts.m_nextGram.size();
			probs.m_nextGram = new Hashtable((int)(1.3333333333333333 * N) + 1);

			double zeroprob = (double)zerocount / (double) total;
			double scaling = (1.0 - zeroprob);
			
			// Dividing the denominator by (1 - zero share) makes the present words sum to 1 - zero
			// share.
			double dcount = (N * beta) + total;
			dcount = dcount / scaling;
			
			double present = 0;
			double backoffPresent = 0;
			
			e = counts.m_nextGram.keys();
			while (e.hasMoreElements())
			{
				w = (Word) e.nextElement();
				sn = (StatisticsNode) counts.m_nextGram.get(w);
				
				pn = new ProbabilityNode();
				// this should be < 1
				pn.m_fprobability = (float)((beta + sn.m_fcount) / dcount);
				probs.m_nextGram.put(w, pn);
				present += pn.m_fprobability;

				if (backoffHistory == null)
					backoffPresent += ((ProbabilityNode)m_probabilities.get(w)).m_fprobability;
				else
					backoffPresent += getProbability(backoffHistory, w);

			}
			
			if (Math.abs((1.0 - zeroprob) - present) > 0.00001)
				Print.warning("Total probability assigned is: " + Double.toString(zeroprob + present));

			probs.m_fnextBackoffProbability = (float)((1.0f - present) / (1.0f - backoffPresent));
		}
		else
			probs.m_nextGram = null;
	}
	
	/**
	 * Fills one context's existing probability table with (beta[n] + c) / total, where n is the
	 * word's count capped at the last index and total is the counts plus the constants of every
	 * word, divided by scale. With beta {0, 0.5, -0.2} and counts {1, 1, 3}, total = 5 + 2*0.5 -
	 * 0.2 = 5.8, giving 1.5/5.8 twice and 2.8/5.8.
	 */
	private void Dirichlet(StatisticsNode counts, ProbabilityNode probs, double scale, double[] beta)
	{
		Enumeration e;
		Word w;
		StatisticsNode sn;
		ProbabilityNode pn;
		
		if (probs.m_nextGram != null)
		{
			int[] nwords = new int[beta.length];
			for (int i = 0; i < beta.length; i++)
				nwords[i] = 0;
			int nmax = nwords.length - 1;
			double total = 0;
			
			e = counts.m_nextGram.elements();
			while (e.hasMoreElements())
			{
				sn = (StatisticsNode) e.nextElement();
				// Counts at or above the last index share the last constant.
				if (sn.m_fcount >= nmax)
					nwords[nmax]++;
				else nwords[(int)sn.m_fcount]++;
				total += sn.m_fcount;
			}
		
			for (int i = 1; i <= nmax; i++)
			{
				// NOTE: coefficients beta[0] not here, as they should be!
				total += beta[i] * nwords[i];
			}
			
			total = total / scale;
			e = counts.m_nextGram.keys();
			while (e.hasMoreElements())
			{
				w = (Word) e.nextElement();
				sn = (StatisticsNode) counts.m_nextGram.get(w);
				pn = (ProbabilityNode) probs.m_nextGram.get(w);
				
				if (sn.m_fcount >= nmax)
					pn.m_fprobability = (float)((beta[nmax] + sn.m_fcount) / total);
				else
				{
					int n = (int) sn.m_fcount;
					if (n == 0)
					{
						Print.error("All counts should be at least one! count=" 
								+ Float.toString(sn.m_fcount));
						End.exit();
					}
					pn.m_fprobability = (float)((beta[n] + sn.m_fcount) / total);
				}
			}
		}
		else
		{
			Print.error("Dirichlet(...) function called for nonexisting probability node context");
			End.exit(0);
		}
	}
	
	/**
	 * Unigram version. With a zerogram, zero-count words get probability 0, their mass coming from
	 * the uniform part in createFinalModel, and the other words follow the count-dependent
	 * constants. Without one, the single constant beta[0] goes to every word, seen or not, so the
	 * probabilities sum to one over the vocabulary.
	 */
	private void unigramDirichlet(double scaling, double[] beta)
	{
		Enumeration e;
		Word w;
		StatisticsNode sn;
		ProbabilityNode pn;
		double total = 0;
		int[] nwords = new int[beta.length];
		int nmax = nwords.length - 1;
		
		for (int i = 0; i < nwords.length; i++)
			nwords[i] = 0;
		
		if (m_oisLowestLevelZerogram)
		{
			e = m_statistics.elements();
			while (e.hasMoreElements())
			{
				sn = (StatisticsNode) e.nextElement();
				if (sn.m_fcount >= nmax)
				{
					nwords[nmax]++;
					total += sn.m_fcount;
				}
				else if (sn.m_fcount > 0.0f)
				{
					nwords[(int)sn.m_fcount]++;
					total += sn.m_fcount;
				}
			}
			
			// additive constants for the low counts
			for (int i = 1; i < nwords.length; i++)
				total += beta[i] * nwords[i];

			total = total / scaling;
		}
		else
		{
			// we only have one beta, but we have got a bigger vocabulary...
			nwords[0] = m_statistics.size();
			e = m_statistics.elements();
			while (e.hasMoreElements())
			{
				sn = (StatisticsNode) e.nextElement();
				total += sn.m_fcount;
			}
			total += beta[0] * nwords[0];
		}
		
		e = m_statistics.keys();
		while (e.hasMoreElements())
		{
			w = (Word) e.nextElement();
			sn = (StatisticsNode) m_statistics.get(w);
			pn = (ProbabilityNode) m_probabilities.get(w);
			
			if (m_oisLowestLevelZerogram)
			{
				if (sn.m_fcount > nmax)
					pn.m_fprobability = (float)((beta[nmax] + sn.m_fcount) / total);
				else
				{
					if (sn.m_fcount == 0.0f)
						pn.m_fprobability = 0.0f;
					else
					{
						int n = (int) sn.m_fcount;
						if (n == 0)
						{
							Print.error("All counts should be at least one! count=" 
									+ Float.toString(sn.m_fcount));
							End.exit();
						}
						pn.m_fprobability = (float)((beta[n] + sn.m_fcount) / total);
					}
				}
			}
			else
			{
				// this will just sum up to unity and nothing to worry about...
				pn.m_fprobability = (float)((beta[0] + sn.m_fcount) / total);
			}
		}
		
		
	}
	
	/**
	 * Calculates the interpolated probability of the last word of the given n-gram
	 * and accumulates the expected backoff and current level contributions for the
	 * EM update of the backoff probabilities.
	 * 
	 * @param ngram
	 * @param oscalingIncluded
	 * @return value
	 */
	private double updateJoint(Word[] ngram, boolean oscalingIncluded)
	{
		// can contain null elements
		ProbabilityNode[] pn = new ProbabilityNode[ngram.length - 1];
		// just the target: most right hand element 
		Word target = ngram[ngram.length - 1];

		// pn[i] is the context node of the i+1 words before the target, so pn[0] is the bigram
		// context; missing contexts stay null.
		for (int i = 0; i < pn.length; i++)
		{
			Word[] w = new Word[i + 1];
			for (int j = 0; j < w.length; j++)
				w[j] = ngram[ngram.length - 1 - w.length + j];
			
			pn[i] = getFullContextProbabilityNode(w);
		}
		
		// scaling[i] is the probability of backing off past level i+1, the product of the weights
		// of the deeper levels used.
		double[] scaling = new double[pn.length + 1];
		for (int i = 0; i < scaling.length; i++)
			scaling[i] = 1.0;
		
		double total = 0.0;
		// Top-down pass: total is the sum over levels of scaling * (1 - w) * p, plus the scaled
		// unigram part. A bigram with weight 0.4, bigram probability 0.2 and unigram 0.05 gives
		// 0.6*0.2 + 0.4*0.05 = 0.14.
		for (int i = pn.length - 1; i >= 0; i--)
		{
			if (pn[i] != null && pn[i].m_nextGram != null)
			{
				// During training the node's field holds its bucket number.
				int bucket = (int) pn[i].m_fnextBackoffProbability;
				if (pn[i].m_nextGram.containsKey(target))
				{
					ProbabilityNode temppn = (ProbabilityNode) pn[i].m_nextGram.get(target);
					if (oscalingIncluded)
						total += scaling[i + 1] * temppn.m_fprobability;
					else
						total += scaling[i + 1] * 
							(1.0 - m_fbackoffProbability[i + 1][bucket]) 
							* temppn.m_fprobability;
				}
				// total probability of backing off to the lower levels
				scaling[i] = scaling[i + 1] * m_fbackoffProbability[i + 1][bucket];
			}
			else if (total != 0 || scaling[i + 1] != 1)
			{
				Print.error("we must have this context if we have deeper ones...");
				End.exit(0);
			}
		}
		
		if (m_oisLowestLevelZerogram)
			total += scaling[0] 
			           * ((double)m_fbackoffProbability[0][0] / m_statistics.size()
			        		   + ((1.0 - m_fbackoffProbability[0][0]) 
			        				   * ((ProbabilityNode) m_probabilities.get(target)).m_fprobability));
		else
			total += scaling[0] * ((ProbabilityNode) m_probabilities.get(target)).m_fprobability;
		
		// now the same probability is built up from the lowest level, while
		// the expected contributions are accumulated
		double interpolated = 0;

		if (m_oisLowestLevelZerogram)
		{
			// Bottom-up pass: rebuilds the same mixture and credits each level's backoff and
			// current parts in proportion to their share of total, scaled by the chance of
			// reaching that level. In the bigram example, the backoff part 0.02 adds 0.143 and the
			// current part 0.12 adds 0.857.
			double p1 = (double) m_fbackoffProbability[0][0] / m_statistics.size();
			double p2 = ((ProbabilityNode) m_probabilities.get(target)).m_fprobability;
			if (!oscalingIncluded)
				p2 = p2 * (1.0 - m_fbackoffProbability[0][0]);
			
			// update the probabilities
			m_dtrainingBackoff[0][0] += scaling[0] * p1 / total;
			m_dtrainingCurrent[0][0] += scaling[0] * p2 / total;
			interpolated = p1 + p2;
		}
		else
			interpolated = ((ProbabilityNode) m_probabilities.get(target)).m_fprobability;
		
		for (int i = 0; i < pn.length; i++)
		{
			// The first missing context ends the walk, since no deeper context can exist above it.
			if (pn[i] == null || pn[i].m_nextGram == null)
			{
				interpolated *= scaling[i];
				break;
			}
			else
			{
				int bucket = (int) pn[i].m_fnextBackoffProbability;
				double p1 = m_fbackoffProbability[i+1][bucket] * interpolated;
				double p2 = 0.0;
				if (pn[i].m_nextGram.containsKey(target))
				{
					p2 = ((ProbabilityNode) pn[i].m_nextGram.get(target)).m_fprobability;
					if (!oscalingIncluded)
						p2 = p2 * (1.0 - m_fbackoffProbability[i+1][bucket]);
				}

				// update the probabilities
				m_dtrainingBackoff[i+1][bucket] += scaling[i + 1] * p1 / total;
				m_dtrainingCurrent[i+1][bucket] += scaling[i + 1] * p2 / total;
				interpolated = p1 + p2;
			}
		}

		// sanity check that both ways of calculation give the same probability
		if (Math.abs((interpolated - total)/total) > 0.0001)
		{
			// Both passes must agree within a relative 1e-4; otherwise details are printed and the
			// process ends.
			Print.error("This is too big difference in probability calculation: " 
							+ total + " vs. " + interpolated);
			String temp = "ngram: ";
			for (int i = 0; i < ngram.length; i++)
				temp = temp + ngram[i].getName() + " ";
			Print.dialog(temp);
			Print.dialog("unigram-> probability: " 
					+((ProbabilityNode) m_probabilities.get(target)).m_fprobability);

			if (ngram.length > 1)
				if (pn[0] != null && pn[0].m_nextGram != null)
				{
					ProbabilityNode p = (ProbabilityNode) pn[0].m_nextGram.get(target);
					float sc;
					if (p != null) sc = p.m_fprobability; else sc = 0.0f;
					int x = (int) pn[0].m_fnextBackoffProbability;
					Print.dialog("bigram-> probability: " 
							+ sc + ", backoff: " + m_fbackoffProbability[1][x]);
				}

			if (ngram.length > 2)
				if (pn[1] != null && pn[1].m_nextGram != null)
				{
					ProbabilityNode p = (ProbabilityNode) pn[1].m_nextGram.get(target);
					float sc;
					if (p != null) sc = p.m_fprobability; else sc = 0.0f;
					int x = (int) pn[1].m_fnextBackoffProbability;
					Print.dialog("bigram-> probability: " 
							+ sc + ", backoff: " + m_fbackoffProbability[2][x]);
				}
			End.exit();
			return total;
		}
		return total;
	}
	
	/**
	 * Creates empty probability nodes mirroring the statistics structure.
	 *
	 */
	private void createProbabilityStructure()
	{
		// Mirrors the statistics tree with empty probability nodes: the unigram table first, then
		// one child table per context at each level.
		int N = m_statistics.size();
		
		m_probabilities = new Hashtable((int)(1.3333333333333333 * N) + 1);
		
		Word w;
		
		Enumeration e = m_statistics.keys();
		while (e.hasMoreElements())
		{
			w = (Word)e.nextElement();
			ProbabilityNode pn = new ProbabilityNode();
			m_probabilities.put(w, pn);
		}
		
		for (int i = 1; i < m_nmodelDepth; i++)
		{
			// set the contexts
			LinkedList list = new LinkedList();
			createListOfTasks(list, i, null, m_statistics, m_probabilities);
			while (!list.isEmpty())
			{
				Task task = (Task) list.removeFirst();
				createContext(task.m_statisticsNode, task.m_probabilityNode);
			}
		}
	}

	
	private void createContext(StatisticsNode sn, ProbabilityNode pn)
	{

		// The context must have followers; it gets one empty node per following word.
		int n = sn.m_nextGram.size();
		
		pn.m_nextGram = new Hashtable((int)(1.3333333333333333 * n) + 1);
		
		Enumeration e = sn.m_nextGram.keys();
		while (e.hasMoreElements())
		{
			Word w = (Word)e.nextElement();
			ProbabilityNode tpn = new ProbabilityNode();
			pn.m_nextGram.put(w, tpn);
		}
	}
	
	/**
	 * Score key for the held-out tallies in alternativeClustering. The same object serves as key
	 * and value, so counts are updated in place, and ordering and equality both compare only the
	 * score.
	 */
	private class BucketItem implements Comparable
	{
		double m_dscore;
		double m_dcount;
		
		public BucketItem(double dscore)
		{
			m_dscore = dscore;
			m_dcount = 0;
		}
		
		public int compareTo(Object o)
		{
			BucketItem bi = (BucketItem) o;
			// <0 if this score is smaller than bi's; 0 if equal; >0 if larger
			if (bi.m_dscore == m_dscore)
				return 0;
			else if (bi.m_dscore > m_dscore)
				return -1;
			else return 1;
		}
		
		public boolean equals(Object o)
		{
			BucketItem bi = (BucketItem) o;
			if (m_dscore == bi.m_dscore)
				return true;
			else return false;
		}
		
	}

}
