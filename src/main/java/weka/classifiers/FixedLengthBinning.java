package weka.classifiers;

import edu.ucsd.asr.End;

import java.io.Serializable;

import weka.core.Utils;

/**
 * Build a histogram to convert a score to a probability.
 *
 * After buildConverter is called, the class is ready to receive
 * scores.
 */
public class FixedLengthBinning implements ScoreToProbabilityConverter,
    Serializable
{
    //**************************************************************  Private
    // Variables
    private int      m_nnumberOfBins = 10;
    /**
     * The array is indexed [bin][class], and column 1 is the fraction of positive examples in the
     * bin. It stays null until buildConverter runs, so every lookup before that fails.
     */
    private double[][]   m_dnormalizedHistogram;
    private double   m_dminimumScore;
    private double   m_dbinWidth;

    //***************************************************************  Public

    /**
     * Get probability, given the score.
     *
     * @param dscore    Score.
     */
    public double toProbability (double dscore)
    {
        // Get bin.
        int nindex = getIndex (dscore);

        // Return probability = histogram.
        return m_dnormalizedHistogram [nindex][1];
    }

    //**
    // Build
    //**
    /**
     * Build histogram and normalize it.
     *
     * @param dscores             Scores.
     * @param oisPositiveExample  Whether each example is positive.
     */
    public void buildConverter (double[] dscores, boolean[] oisPositiveExample)
    {
        // Auxiliar variables.
        int nnumberOfClasses = 2;
        // The minimum and maximum training scores fix the binned range. Later scores outside it
        // are clamped to the end bins.
        double dmax = dscores [ Utils.maxIndex (dscores)];
        m_dminimumScore = dscores [ Utils.minIndex (dscores)]; // actually a member variable

        // Get bin width.
        m_dbinWidth = (dmax - m_dminimumScore) / m_nnumberOfBins;

        // Convert boolean information to doubles.
        double[] dclassValues = new double [ oisPositiveExample.length ];
        for (int i=0; i < dclassValues.length; i++)
        {
            // Positive examples map to column 1. All others keep the default 0 and map to column
            // 0.
            if (oisPositiveExample[i]) dclassValues [i] = 1;
        }

        // Histogram.
        long[][] lhistogram          = new long [ m_nnumberOfBins ][ nnumberOfClasses ];
        long[]   lpopulationPerBin   = new long [ m_nnumberOfBins ];

        // Compute populations.
        for (int i=0; i < dscores.length; i++)
        {
            // Get index.
            int nindex = getIndex (dscores[i]);

            // Increment counters.
            lhistogram[nindex][(int) dclassValues[i]]++;
            lpopulationPerBin[nindex]++;
        }

        // Allocate memory.
        m_dnormalizedHistogram = new double [ m_nnumberOfBins ][ nnumberOfClasses ];

        // Normalize histogram.
        double duniform = 1.0 / nnumberOfClasses;
        for (int i=0; i < m_nnumberOfBins; i++)
        {
            double ddivisor = lpopulationPerBin[i];
            // Empty bins get 1 / nnumberOfClasses per class, 0.5 each, instead of a 0/0 division.
            if (ddivisor > 0)
            {
                for (int j=0; j < nnumberOfClasses; j++) {
                    m_dnormalizedHistogram [i][j] = lhistogram[i][j] / ddivisor;
                }
            } else
            {
                for (int j=0; j < nnumberOfClasses; j++) {
                    m_dnormalizedHistogram [i][j] = duniform;
                }
            }
        }
    }

    //******************************************************   Public: access

    /**
     * Return estimated probability of the draw.
     *
     * @param drawInput Draw from some distribution.
     * @param doutput   Vector where the probabilities should be stored.
     */
    public void getEstimatedProbability (double drawInput, double[] doutput)
    {
        // Get bin.
        int nindex = getIndex (drawInput);

        // Check.
        if (doutput.length != m_dnormalizedHistogram[nindex].length)
        {
            // doutput must have one entry per class, that is two.
            End.throwError ("Vectors should have same length, but "+
                doutput.length+ " != "+ m_dnormalizedHistogram[nindex].length);
        }

        // Return probability = histogram.
        System.arraycopy ( m_dnormalizedHistogram[nindex], 0, doutput, 0, doutput.length);
    }

    /**
     * Return estimated probability of the draw.
     *
     * @param  drawInput Draw from some distribution.
     * @return Probabilities for each class. E.g.,
     * Given the score, we many have that it has xx%
     * for class 0 and (1-xx%) for class 1.
     */
    public double[] getEstimatedProbability (double drawInput)
    {
        // Get bin.
        int nindex = getIndex (drawInput);

        // Return probability = histogram.
        double[] doutput = new double [ m_dnormalizedHistogram[nindex].length ];
        System.arraycopy ( m_dnormalizedHistogram[nindex], 0, doutput, 0, doutput.length);
        return doutput;
    }

    /**
     * Get normalized histogram. Dimensions are
     * [# bins, # classes].
     *
     * @return Normalized histogram. First index is bin number
     * and second index is class index.
     */
    public double[][] getNormalizedHistogramReference ()
    {
        // The internal array is returned, so any change to it alters later lookups.
        return m_dnormalizedHistogram;
    }

    /**
     * Get bin number.
     *
     * @param drawInput Draw from some distribution.
     */
    private int getIndex (double drawInput)
    {
        // Get and fix bin.
        int nindex = (int) ( (drawInput - m_dminimumScore) / m_dbinWidth );
        // If all training scores are equal, the width is 0. The division then gives NaN or an
        // infinity, which the cast and these clamps send to bin 0 or the last bin.
        if (nindex < 0) nindex = 0;
        // Example: min -2 and max 3 with 10 bins give a width of 0.5. Score 0.9 falls in bin 5,
        // and score 3.0 computes to 10, which is clamped to 9, so the maximum lands in the last
        // bin.
        if (nindex >= m_nnumberOfBins) nindex = m_nnumberOfBins-1;
        return nindex;
    }

    //********************************************************   Public access

    public double getMinimumScore () {
        return m_dminimumScore;
    }

    public double getBinWidth () {
        return m_dbinWidth;
    }

    public double getBinCenter (int nbinNumber) {
        // Example: min -2 and width 0.5 put the centre of bin 0 at -1.75.
        return m_dminimumScore + (nbinNumber+0.5) * m_dbinWidth;
    }

    public double[] getAllBinCenters ()
    {
        double[] dcenters = new double [ m_dnormalizedHistogram.length ];

        for (int i=0; i < dcenters.length; i++)
        {
            dcenters [i] = getBinCenter (i);
        }

        return dcenters;
    }

    /**
     * Get the probability of the given class number vs
     * bin number.
     *
     * @param nclassNumber The class number from 0 to (n-1).
     * @return Vector with n components. The i-th bin
     * will have the vector with the probability of the
     * given class.
     */
    public double[] getProbabilityOfGivenClass (int nclassNumber)
    {
        double[] dout = new double [ m_nnumberOfBins ];
        for (int i=0; i < dout.length; i++)
        {
            // nclassNumber must be 0 or 1, the only columns built.
            dout[i] = m_dnormalizedHistogram [i] [ nclassNumber ];
        }
        return dout;
    }

}
