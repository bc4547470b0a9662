package edu.ucsd.tree.tokens;

/**
 * Statistics of the context of one held-out target at one level, for the EM training that
 * DirichletModel drives through NGramInfo: the target's count n in the context, the context's
 * total count, and the count classes c_1..c_K (c_k words seen exactly k times, c_K words seen K
 * times or more), K being the number of additive constants.
 * The additive estimate is p = (n + a[min(n,K)-1]) / (sum + a[0]*c_1 + ... + a[K-1]*c_K), 0 for
 * n = 0. A unigram without zerogram uses one constant over the whole vocabulary V:
 * p = (n + a[0]) / (sum + a[0]*V).
 */
public class ContextInfo
{
	/**
	 * Stands for log(0) when a searched constant gives no probability.
	 */
	private static final double LOG_ZERO = -1.0e10;

	int n;
	int sum;
	int[] classes;
	int cluster;
	int dirCluster;
	int level;
	/**
	 * Posterior share of this level's own estimate in the target's probability, set by the last
	 * NGramInfo.updateExpectationStep().
	 */
	double weight;

	private ContextInfo(int n, int sum, int[] classes, int cluster, int dirCluster)
	{
		this.n = n;
		this.sum = sum;
		this.classes = classes;
		this.cluster = cluster;
		this.dirCluster = dirCluster;
	}

	public static ContextInfo getContextInfo(int n, int sum, int c1, int cluster, int dirCluster)
	{
		return new ContextInfo(n, sum, new int[]{c1}, cluster, dirCluster);
	}

	public static ContextInfo getContextInfo(int n, int sum, int c1, int c2, int cluster, int dirCluster)
	{
		return new ContextInfo(n, sum, new int[]{c1, c2}, cluster, dirCluster);
	}

	public static ContextInfo getContextInfo(int n, int sum, int c1, int c2, int c3,
			int cluster, int dirCluster)
	{
		return new ContextInfo(n, sum, new int[]{c1, c2, c3}, cluster, dirCluster);
	}

	public static ContextInfo getContextInfo(int n, int sum, int c1, int c2, int c3, int c4,
			int cluster, int dirCluster)
	{
		return new ContextInfo(n, sum, new int[]{c1, c2, c3, c4}, cluster, dirCluster);
	}

	/**
	 * The contribution weight * ln p of this context with a single additive constant.
	 */
	public double evaluateEMContribution(double beta)
	{
		if (weight == 0.0)
			return 0.0;
		return contribution(getProbability(null, beta));
	}

	/**
	 * The contribution weight * ln p of this context; additives[k-1] is the constant of class k.
	 */
	public double evaluateEMContribution(double[] additives)
	{
		if (weight == 0.0)
			return 0.0;
		return contribution(getProbability(additives, 0.0));
	}

	/**
	 * A constant that leaves the target no probability scores LOG_ZERO, lower still the more
	 * negative p is, so that a search started there finds its way back.
	 */
	private double contribution(double p)
	{
		if (Double.isNaN(p) || Double.isInfinite(p))
			return LOG_ZERO;
		if (p <= 0.0)
			return LOG_ZERO * (1.0 - p);
		return weight * Math.log(p);
	}

	/**
	 * The additive estimate of the target with the given constants (additives, or beta alone
	 * when additives is null).
	 */
	double getProbability(double[] additives, double beta)
	{
		if (level == 0 && !NGramInfo.isLowestLevelZerogram())
		{
			double a0 = (additives == null) ? beta : additives[0];
			return (n + a0) / (sum + a0 * NGramInfo.getVocabularySize());
		}
		if (n == 0)
			return 0.0;
		int nclasses = classes.length;
		double denominator = sum;
		for (int k = 0; k < nclasses; k++)
			denominator += ((additives == null) ? beta : additives[k]) * classes[k];
		double a = (additives == null) ? beta : additives[Math.min(n, nclasses) - 1];
		return (n + a) / denominator;
	}
}
