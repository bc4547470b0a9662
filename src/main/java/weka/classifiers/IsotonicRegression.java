package weka.classifiers;

import edu.ucsd.asr.Cloner;
import edu.ucsd.asr.MatlabInterfacer;

import java.io.Serializable;

import weka.core.Utils;

/**
 * Maps classifier scores to probabilities with a non-decreasing step function fitted by pool
 * adjacent violators on the sorted scores.
 */
public class IsotonicRegression implements ScoreToProbabilityConverter,
					   Serializable {

  /** The score values (from lowest to highest) */
  private double[] m_dscores;

  /** The estimated probabilities for each score value*/
  private double[] m_dprobability;

  /** Determines whether the algorithm is to be run in Matlab*/
  private static boolean m_ouseMatlab = false;


  /**
   * Returns probability for a score value passed as an argument.
   * @param dscore the score for which the probability is required.
   * @return the probability estimate
   */
  public double toProbability(double dscore) {

    // Binary search is used to find probability
    boolean notFound = true;
    int firstItem = 0;
    int lastItem = m_dprobability.length - 1;
    int middle = -1;
    // Binary search over m_dscores, which is sorted ascending and has the same length as
    // m_dprobability.
    while ((notFound) && (firstItem <= lastItem)) {
      middle = (firstItem + lastItem) / 2;
      if (dscore ==  m_dscores[middle]) {
	notFound = false;
      } else if (dscore < m_dscores[middle]) {
	lastItem  = middle - 1;
      } else if (dscore > m_dscores[middle]) {
	firstItem  = middle + 1;
      }
    }
    // Without an exact match, middle is the last probed index: a neighbour of dscore, not
    // necessarily the nearest. Below the lowest score it is 0, and above the highest it is the
    // last index.
    return  m_dprobability[middle];
  }


  /**
   * Builds the converter.
   * @param out scores of instance in a test set.
   * @param target correct class attributions of instances in the test set.
   */
  public void buildConverter(double[] out, boolean[] target) {

    double[][] dpav = getVectorForIsotonicRegression(out,  target);

    // From this point onwards, we deal only with instances that appear in
    // the vector produced by the above method
     double[] dpav_targets = dpav[0];
     // Scores are stored in sorted order, so they line up index by index with the probabilities
     // set below.
     m_dscores = dpav[1];

    // The flag is static, so it applies to every converter in the JVM. The Matlab command uses
    // only the targets, just like the Java path.
    if (m_ouseMatlab) {
      // Send labels, scores and call PAV algorithm
      MatlabInterfacer.sendArray(dpav[0], "pav_targets");
      MatlabInterfacer.sendArray(dpav[1], "pav_scores");
      MatlabInterfacer.sendCommand("pav_out = isotonicRegression(pav_targets);");
      m_dprobability = MatlabInterfacer.getVector("pav_out");
    } else {
      m_dprobability = isotonicRegression(dpav[0]);
    }
  }


  /**
   * Produces a vector to be used by the Pool-adjacent-violators (PAV)
   * algorithm.
   */
  private double[][] getVectorForIsotonicRegression(double[] scoresOriginal,
						    boolean[] targetOriginal) {

    // Some auxiliary variables (to be used for sorting later)
    int N = scoresOriginal.length;
    // Two extra slots hold anchor examples, so the output always has at least two entries and both
    // labels, even for empty input.
    double[] scores = new double[N + 2];
    boolean[] target = new boolean[N + 2];

    System.arraycopy(scoresOriginal, 0, scores, 0, N);
    System.arraycopy(targetOriginal, 0, target, 0, N);

    // Add a negative and a positive example with scores close to zero
    double dsmallNumber = 1e-10;
    scores[N] = -dsmallNumber;
    scores[N + 1] = dsmallNumber;
    target[N] = false;
    target[N + 1] = true;

    // Sort scores and labels
    int[] nsorted =  Utils.sort(scores);
    // Produce labels (1 for positive, 0 otherwise) in sorted score order
    double[] dg = new double[scores.length];
    // dg[i] is 1 when the i-th smallest score belongs to a positive example. For example, scores
    // {0.5, -1} with targets {true, false} sort to -1, -1e-10, 1e-10, 0.5 and give {0, 0, 1, 1}.
    for (int i = 0; i < dg.length; i++) {
      if (target[nsorted[i]]) {
	dg[i] = 1;
      }
    }

    // Sort scores
    double[] dsortedScores = new double[scores.length];
    for (int i = 0; i < scores.length; i++)
      dsortedScores[i] = scores[nsorted[i]];

    // Return scores
    double[][] dout = new double[2][];
    dout[0] = dg;
    dout[1] = dsortedScores;

    return dout;

  }


  /**
   * Isotonic regression with unit weights, computed with the PAV
   * (pool adjacent violators) algorithm.
   * @param y observations
   * @return the fitted non-decreasing values
   */
  private double[] isotonicRegression(double[] y) {

    double[] weights = new double[y.length];
    for (int i = 0; i < weights.length; i++) {
      weights[i] = 1;
    }

    return weightedIsotonicRegression(y, weights);
  }


  /**
   * Weighted version of isotonic regression
   */
  private double[] weightedIsotonicRegression(double[] y, double[] weight) {

    // y must have at least one element. The weight array passed in is overwritten with pooled
    // sums.
    int n = y.length;
    int[] index = new int[n];
    double[] ghat = new double[n];

    int ci = 0;
    index[ci] = 0;
    ghat[ci] = y[0];
    for (int j = 1; j < n; j++) {
      ci++;
      index[ci] = j;
      ghat[ci] = y[j];
      weight[ci] = weight[j];
      // Pools while the previous block is greater than or equal to the new one, so equal
      // neighbours also merge and block values end strictly increasing.
      while (ci >= 1 &&
	     ghat[ci - 1 > 0 ? ci - 1: 0] >= ghat[ci]) {
	double nw = weight[ci - 1] + weight[ci];
	// Weighted mean of the two blocks. For example, y {1, 0} with unit weights pools to 1 + 0.5 *
	// (0 - 1) = 0.5.
	ghat[ci - 1] = ghat[ci-1] + (weight[ci] / nw) *
	  (ghat[ci] - ghat[ci - 1]);
	weight[ci - 1] = nw;
	ci--;
      }
    }

    // Expand the pooled blocks, from the last one backwards
    for (; n >= 1; ci--) {
      // index[ci] is the first position of block ci. Its value is copied up to the start of the
      // following block, and the loop ends once block 0, which starts at 0, is filled.
      for (int j = index[ci]; j < n; j++) {
	ghat[j] = ghat[ci];
      }
      n = index[ci];
    }
    return ghat;
  }


  public static void main(String[] args) {

    int N = 100;
    boolean[] otargets = new boolean[N];
    double[] out = new double[N];

    otargets[1] = true;
    otargets[5] = true;
    otargets[10] = true;
    otargets[4] = true;
    out[1] = 1.0;
    out[5] = 1.5;
    out[10] = 1.0;
    out[4] = 2.0;

    // Runs the Matlab and Java paths on the same data and prints the largest absolute difference
    // between their probabilities.
    m_ouseMatlab = true;
    IsotonicRegression isotonicRegression = new IsotonicRegression();
    isotonicRegression.buildConverter(out, otargets);
    double[] mat = Cloner.clone(isotonicRegression.m_dprobability);


    m_ouseMatlab = false;
    isotonicRegression = new IsotonicRegression();
    isotonicRegression.buildConverter(out, otargets);

    double[] diff = new double[N + 2];
    for (int i = 0; i < mat.length; i++) {
      diff[i] = Math.abs(mat[i] - isotonicRegression.m_dprobability[i]);
    }
    int nmax = Utils.maxIndex(diff);
    System.out.println("\nMax diff = " + diff[nmax]);

    System.exit(1);
  }

}
