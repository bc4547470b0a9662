package edu.ucsd.tree.tokens;

import edu.ucsd.tree.DirichletModel;

import java.util.LinkedList;

/**
 * One held-out target word with the ContextInfo of each of its context levels (0 = unigram),
 * and the shared state of the EM training of the interpolated additive model: the backoff
 * weights lambda[level][cluster], their accumulators and the additive constants
 * [level][dirCluster][class].
 * The model is p_0 = lambda_0/V + (1-lambda_0)*d_0 with a zerogram (d_0 otherwise) and
 * p_k = lambda_k*p_(k-1) + (1-lambda_k)*d_k, d_k being the additive estimate of level k.
 */
public class NGramInfo
{
	private static DirichletModel m_gramModel;
	private static int m_nvocabularySize;
	private static double[][] m_dbackoff;
	private static double[][] m_dtrainingBackoff;
	private static double[][] m_dtrainingCurrent;
	private static double[][][] m_dadditives;

	private ContextInfo[] m_contexts;

	public NGramInfo()
	{
		m_contexts = new ContextInfo[m_gramModel.getModelDepth()];
	}

	public void setContextInfo(int level, ContextInfo ci)
	{
		ci.level = level;
		m_contexts[level] = ci;
	}

	/**
	 * Number of levels holding a context.
	 */
	public int getNumberOfContexts()
	{
		int count = 0;
		for (int i = 0; i < m_contexts.length; i++)
			if (m_contexts[i] != null)
				count++;
		return count;
	}

	/**
	 * E-step for this target: computes its interpolated probability with the current weights
	 * and constants, adds the posterior shares of backoff and current estimate of every level
	 * to the accumulators, and keeps each level's current share in its ContextInfo.
	 * @return the interpolated probability of the target
	 */
	public double updateExpectationStep()
	{
		boolean ozerogram = isLowestLevelZerogram();
		int top = 0;
		while (top + 1 < m_contexts.length && m_contexts[top + 1] != null)
			top++;

		double[] current = new double[top + 1];
		double[] p = new double[top + 1];
		ContextInfo ci = m_contexts[0];
		current[0] = ci.getProbability(m_dadditives[0][0], 0.0);
		if (ozerogram)
			p[0] = m_dbackoff[0][0] / m_nvocabularySize + (1.0 - m_dbackoff[0][0]) * current[0];
		else
			p[0] = current[0];
		for (int k = 1; k <= top; k++)
		{
			ci = m_contexts[k];
			double lambda = m_dbackoff[k][ci.cluster];
			current[k] = ci.getProbability(m_dadditives[k][ci.dirCluster], 0.0);
			p[k] = lambda * p[k - 1] + (1.0 - lambda) * current[k];
		}

		double total = p[top];
		double scaling = 1.0;
		for (int k = top; k > 0; k--)
		{
			ci = m_contexts[k];
			double lambda = m_dbackoff[k][ci.cluster];
			m_dtrainingBackoff[k][ci.cluster] += scaling * lambda * p[k - 1] / total;
			ci.weight = scaling * (1.0 - lambda) * current[k] / total;
			m_dtrainingCurrent[k][ci.cluster] += ci.weight;
			scaling *= lambda;
		}
		ci = m_contexts[0];
		if (ozerogram)
		{
			double lambda = m_dbackoff[0][0];
			m_dtrainingBackoff[0][0] += scaling * lambda / m_nvocabularySize / total;
			ci.weight = scaling * (1.0 - lambda) * current[0] / total;
			m_dtrainingCurrent[0][0] += ci.weight;
		}
		else
			ci.weight = scaling * current[0] / total;
		return total;
	}

	/**
	 * Moves the contexts of levels 1 and up into the search lists of their new Dirichlet
	 * clusters (lists[level][dirCluster]); targets unseen in a context stay out of the lists.
	 */
	public void updateDirichletBuckets(int[][] clusterTransform, LinkedList[][] lists)
	{
		for (int k = 1; k < m_contexts.length; k++)
		{
			ContextInfo ci = m_contexts[k];
			if (ci == null)
				continue;
			ci.dirCluster = clusterTransform[k][ci.cluster];
			if (ci.n > 0)
				lists[k][ci.dirCluster].add(ci);
		}
	}

	public static void setGramModel(DirichletModel gm)
	{
		m_gramModel = gm;
		m_nvocabularySize = gm.getVocabularySize();
	}

	static boolean isLowestLevelZerogram()
	{
		return m_gramModel.isLowestLevelZerogram();
	}

	static int getVocabularySize()
	{
		return m_nvocabularySize;
	}

	/**
	 * Copies the weights and sizes the accumulators alike.
	 */
	public static void setBackoffProbabilities(float[][] fbackoff)
	{
		m_dbackoff = new double[fbackoff.length][];
		m_dtrainingBackoff = new double[fbackoff.length][];
		m_dtrainingCurrent = new double[fbackoff.length][];
		for (int i = 0; i < fbackoff.length; i++)
		{
			if (fbackoff[i] == null)
				continue;
			m_dbackoff[i] = new double[fbackoff[i].length];
			for (int j = 0; j < fbackoff[i].length; j++)
				m_dbackoff[i][j] = fbackoff[i][j];
			m_dtrainingBackoff[i] = new double[fbackoff[i].length];
			m_dtrainingCurrent[i] = new double[fbackoff[i].length];
		}
	}

	/**
	 * Keeps the reference: the searches change the constants in place.
	 */
	public static void setAdditiveConstants(double[][][] dadditives)
	{
		m_dadditives = dadditives;
	}

	/**
	 * Starts every used accumulator at the MAP pseudo-count b and returns the log prior term
	 * b * (1 + sum of ln(lambda * (1 - lambda))).
	 */
	public static double getMAPAdjustment()
	{
		double param = m_gramModel.getMApBias();
		double adjustment = 1.0;
		int first = isLowestLevelZerogram() ? 0 : 1;
		for (int i = first; i < m_dbackoff.length; i++)
		{
			for (int j = 0; j < m_dbackoff[i].length; j++)
			{
				m_dtrainingBackoff[i][j] = param;
				m_dtrainingCurrent[i][j] = param;
				adjustment += Math.log(m_dbackoff[i][j] * (1.0 - m_dbackoff[i][j]));
			}
		}
		if (param == 0.0)
			return 0.0;
		return param * adjustment;
	}

	/**
	 * M-step for the weights: lambda = backoff / (backoff + current) for every used level and
	 * cluster; a cluster that gathered nothing keeps its weight.
	 */
	public static void calculateBackoffProbabilities()
	{
		int first = isLowestLevelZerogram() ? 0 : 1;
		for (int i = first; i < m_dbackoff.length; i++)
		{
			for (int j = 0; j < m_dbackoff[i].length; j++)
			{
				double denominator = m_dtrainingBackoff[i][j] + m_dtrainingCurrent[i][j];
				if (denominator > 0.0)
					m_dbackoff[i][j] = m_dtrainingBackoff[i][j] / denominator;
			}
		}
	}

	public static double[][] getBackoffProbabilities()
	{
		return m_dbackoff;
	}
}
