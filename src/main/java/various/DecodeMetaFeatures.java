/*
 * Reads an ARFF file whose rows hold the real-valued outputs of the binary classifiers of an
 * error-correcting output code, followed by the true class. It decodes each row into a class with
 * a TrinaryECOCMatrix that main builds as either all-pairs or one-against-rest. decode runs
 * twenty-two decoders over every row and reports each one's error rate plus circular-triad
 * statistics. histogram runs one chosen decoder and sends the normalized winning and runner-up
 * distances to Matlab for plotting. Most decoders are LossDistortion objects that the matrix
 * applies per score; Hamming and DDAG are marker classes whose decoding is done through the matrix
 * directly, and in every decoder the class with the smallest distance is the decision.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;

import java.io.FileReader;

import weka.classifiers.LossDistortion;
import weka.classifiers.TrinaryECOCMatrix;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * <pre>
 * this program decodes meta-features (the scores of the binary classifiers)
 * stored in an arff file, whose last attribute is the actual class.
 *
 * ID = 1: compares the error rates of several decoding methods
 * ID = 2: plots in Matlab histograms of the distances for errors and matches
 * </pre>
 */
public class DecodeMetaFeatures
{
    /**
     * Expects four arguments, or five when a histogram method index is given; the matrix is built
     * before dispatching because both modes need it.
     */
    public static void main(String args[])
    {
        if (args.length != 4 && args.length != 5)
        {
            Print.dialog("Usage: <ID> <meta arff file name> <# classes> <allpairs / oneagainstrest> [method for histogram]");
            Print.dialog("ID = 1 => decoding with different methods");
            Print.dialog("ID = 2 => histogram");
            System.exit(1);
        }
        int nid = Integer.parseInt(args[0]);
        String fileName = args[1];
        int nnumberOfClasses = Integer.parseInt(args[2]);

        TrinaryECOCMatrix matrix = null;
        // The code name is lower-cased and trimmed, so " AllPairs" selects the all-pairs matrix;
        // any other name ends the program with status 1.
        String code = args[3].toLowerCase().trim();
        if (code.equals("allpairs"))
        {
            // As the two branches show, a first argument of 1 gives the all-pairs code and 0 gives
            // one-against-rest.
            matrix = new TrinaryECOCMatrix(1, nnumberOfClasses, null);
        }
        else if (code.equals("oneagainstrest"))
        {
            matrix = new TrinaryECOCMatrix(0, nnumberOfClasses, null);
        }
        else
        {
            Print.error("Code must be allpairs or oneagainstrest");
            System.exit(1);
        }

        if (nid == 1)
        {
            decode(fileName, matrix);
        }
        else if (nid == 2)
        {
            // Index into histogram's five-decoder table, from 0 to 4; without a fifth argument it
            // is 1, the OneMinusZ loss.
            int nmethod = 1;
            if (args.length == 5) nmethod = Integer.parseInt(args[4]);
            histogram(fileName, matrix, nmethod);
        }
        else
        {
            // An unknown ID only prints a message; no file is read.
            Print.dialog("Invalid ID = " + nid);
        }
    }

    public static void decode(String fileName, TrinaryECOCMatrix matrix)
    {
        // Must equal the number of entries filled below; each entry's position is also its counter
        // slot in lerrors and its line in the report.
        final int nnumberOfMethods = 22;
        // number of errors of each method
        long[] lerrors = new long[nnumberOfMethods];

        // creates LossDistortion objects
        LossDistortion[] distortions = new LossDistortion[nnumberOfMethods];
        distortions[ 0] = new SVMLoss();
        distortions[ 1] = new OneMinusZ();
        distortions[ 2] = new SumPerRow();
        distortions[ 3] = new Exponential();
        // Bounds are (min, max) applied to the score before negation; entries 5 to 19 differ only
        // in the upper clip, which sweeps from 0.0 to 2.0.
        distortions[ 4] = new BoundedSVMLoss(-10.0, 0.0);
        distortions[ 5] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.0);
        distortions[ 6] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.1);
        distortions[ 7] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.2);
        distortions[ 8] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.3);
        distortions[ 9] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.4);
        distortions[10] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.5);
        distortions[11] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.6);
        distortions[12] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.7);
        distortions[13] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.8);
        distortions[14] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 0.9);
        distortions[15] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 1.1);
        distortions[16] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 1.2);
        distortions[17] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 1.3);
        distortions[18] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 1.5);
        distortions[19] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 2.0);
        distortions[20] = new Hamming();
        distortions[21] = new DDAG();

        try
        {
            // accumulated number of circular triads
            long lcircularTriads = 0;

            // opens file and reads it
            FileReader fileReader = new FileReader(fileName);
            Print.dialog("Reading " + fileName);
            Instances instances = new Instances(fileReader);
            int n = instances.numInstances();
            Print.dialog("Finishing reading " + fileName + ". # instances = " + n);
            // The last attribute is taken as the class, and its number of nominal values must
            // equal the matrix's class count or End.throwError is called.
            instances.setClassIndex(instances.numAttributes() - 1);
            Attribute attribute = instances.attribute(instances.classIndex());
            int nnumberOfClasses = attribute.numValues();

            int nnumberOfBinaryClassifiers = matrix.getNumberOfBinaryClassifiers();
            if (nnumberOfClasses != matrix.getNumberOfClasses())
            {
                End.throwError("Inconsistent # of classes: " + nnumberOfClasses + " and " + matrix.getNumberOfClasses());
            }
            Print.dialog("# of classes = " + nnumberOfClasses + ", # of classifiers = " + nnumberOfBinaryClassifiers);

            for (int i = 0; i < n; i++)
            {
                Instance instance = instances.instance(i);
                // Weka stores a nominal class value in this array as the index of its label, so
                // the cast below yields a class index counted from 0.
                double[] dfeatures = instance.toDoubleArray();

                // gets actual class
                int nclass = (int) dfeatures[dfeatures.length - 1];
                attribute.value(nclass);
                // builds scores
                double[] dscores = new double[dfeatures.length - 1];
                // Every value except the last is copied as a classifier score, in attribute order.
                System.arraycopy(dfeatures, 0, dscores, 0, dscores.length);
                // builds probabilities (treats as scores = +1 or 0)
                double[] dprobs = new double[dscores.length];
                for (int j = 0; j < dprobs.length; j++)
                {
                    // Hard decisions for Hamming and DDAG: a positive score becomes 1, and zero or
                    // negative becomes 0; for example, scores {0.7, 0.0, -2} give {1, 0, 0}.
                    dprobs[j] = (dscores[j] > 0.0) ? +1 : 0;
                }

                // run each method available
                for (int nmethod = 0; nmethod < nnumberOfMethods; nmethod++)
                {
                    // DDAG can only decode all-pairs matrices, otherwise it counts as an error
                    if (distortions[nmethod] instanceof DDAG && matrix.isAllPairs() == false)
                    {
                        // DDAG on a one-against-rest matrix is charged an error on every instance,
                        // so its reported rate is 100%.
                        lerrors[nmethod]++;
                    }
                    else
                    {
                        double[] dresult = null;
                        if (distortions[nmethod] instanceof Hamming)
                        {
                            // computes Hamming distance
                            dresult = matrix.getHammingDistances(dprobs);
                            // just to keep track of the average number of circular triads
                            double[] dvictories = matrix.getNumberOfVictoriesPerClassGivenProbabilities(dprobs);
                            // The Hamming entry runs once per instance, so each instance adds one
                            // triad count; the cast truncates the running total to a whole number
                            // at each step.
                            lcircularTriads = (long) (lcircularTriads + getNumberOfCircularTriads(dvictories));
                        }
                        else if (distortions[nmethod] instanceof DDAG && matrix.isAllPairs() == true)
                        {
                            dresult = new double[matrix.getNumberOfClasses()];
                            // When no class is returned (-1), class 0 is marked so that the
                            // minimum search below still gives a decision; otherwise every other
                            // entry stays 0 and only the chosen class holds -1.
                            int nbestClass = matrix.oldgetDDAGDecision(dprobs);
                            if (nbestClass == -1)
                            {
                                dresult[0] = -1;
                            }
                            else
                            {
                                // the chosen class gets the smallest distance
                                dresult[nbestClass] = -1.0;
                            }
                        }
                        else
                        {
                            // get loss-based distances
                            dresult = matrix.getLossBasedDistancePerClass(dscores,
                                    distortions[nmethod]);
                        }

                        // checks error
                        int nwinner = Utils.minIndex(dresult);
                        // Utils.minIndex picks the smallest distance, and a winner that differs
                        // from the true class counts one error for this method.
                        if (nwinner != nclass)
                        {
                            lerrors[nmethod]++;
                        }
                    }
                } // for all methods
            } // for all instances

            // it finds best method(s) and eventually prints result
            long lsmallestErrors = Long.MAX_VALUE;
            // Every method that ties for the fewest errors is flagged as best, so more than one
            // line may carry the marker.
            for (int i = 0; i < lerrors.length; i++)
            {
                if (lerrors[i] < lsmallestErrors) lsmallestErrors = lerrors[i];
            }

            for (int i = 0; i < nnumberOfMethods; i++)
            {
                if (lerrors[i] == lsmallestErrors)
                {
                    // Error rate as a percentage of all instances; for example, 7 errors out of
                    // 200 prints 3.5.
                    Print.dialog("$$$_BEST_$$$ " + distortions[i].toString() + ". Error rate = " + IO.format(100.0 * lerrors[i] / n));
                }
                else
                {
                    Print.dialog(distortions[i].toString() + ". Error rate = " + IO.format(100.0 * lerrors[i] / n));
                }
            }

            // prints information about circular triads
            double daverageNumberOfCircularTriads = lcircularTriads / (double) n;
            // The per-instance average, not the total, feeds the consistency coefficient, together
            // with the file's number of classes.
            Print.dialog("Average # circular Triads per instance = " + IO.format(daverageNumberOfCircularTriads));
            // This second average also divides by the number of binary classifiers.
            Print.dialog("Average # circular Triads per instance and per binary classifier = " + IO.format(lcircularTriads / (double)(n * nnumberOfBinaryClassifiers)));
            Print.dialog("Average coefficient of consistency = " + IO.format(getCoefficientOfConsistency(daverageNumberOfCircularTriads, nnumberOfClasses)));
            // closes file
            fileReader.close();
        }
        catch (Exception ex)
        {
            // Any failure while reading or decoding prints the stack trace and ends the program
            // with status 1.
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Decodes with the single decoder at index ndecodingMethod (0 SVMLoss, 1 OneMinusZ, 2 Hamming,
     * 3 DDAG, 4 BoundedSVMLoss clipped above at 1.0) and fills two Matlab vectors. The matches
     * vector always receives the true class's distance. The errors vector receives the winner's
     * distance on a wrong decision, or the runner-up's distance on a right one.
     */
    public static void histogram(String fileName, TrinaryECOCMatrix matrix, int ndecodingMethod)
    {
        final int nnumberOfMethods = 5;

        // creates LossDistortion objects
        LossDistortion[] distortions = new LossDistortion[nnumberOfMethods];
        distortions[0] = new SVMLoss();
        distortions[1] = new OneMinusZ();
        distortions[2] = new Hamming();
        distortions[3] = new DDAG();
        distortions[4] = new BoundedSVMLoss(Double.NEGATIVE_INFINITY, 1.0);

        try
        {

            // opens file and reads it
            FileReader fileReader = new FileReader(fileName);
            Print.dialog("Reading " + fileName);
            Instances instances = new Instances(fileReader);
            int n = instances.numInstances();
            Print.dialog("Finishing reading " + fileName + ". # instances = " + n);
            instances.setClassIndex(instances.numAttributes() - 1);
            Attribute attribute = instances.attribute(instances.classIndex());
            int nnumberOfClasses = attribute.numValues();

            matrix.getNumberOfBinaryClassifiers();
            if (nnumberOfClasses != matrix.getNumberOfClasses())
            {
                End.throwError("Inconsistent # of classes: " + nnumberOfClasses + " and " + matrix.getNumberOfClasses());
            }

            // initializes vector for histogram
            // prepares histogram
            MatlabInterfacer.sendCommand("matches=[]; errors=[];");
            for (int i = 0; i < n; i++)
            {
                Instance instance = instances.instance(i);
                double[] dfeatures = instance.toDoubleArray();

                // gets actual class
                int nclass = (int) dfeatures[dfeatures.length - 1];
                attribute.value(nclass);
                // builds scores
                double[] dscores = new double[dfeatures.length - 1];
                System.arraycopy(dfeatures, 0, dscores, 0, dscores.length);
                // builds probabilities (treats as scores = +1 or 0)
                double[] dprobs = new double[dscores.length];
                for (int j = 0; j < dprobs.length; j++)
                {
                    // The same hard decision as in decode, used here only by Hamming and DDAG.
                    dprobs[j] = (dscores[j] > 0.0) ? +1 : 0;
                }

                // uses the selected method
                int nmethod = ndecodingMethod;
                {
                    double[] dresult = null;
                    if (distortions[nmethod] instanceof Hamming)
                    {
                        // computes Hamming distance
                        dresult = matrix.getHammingDistances(dprobs);
                    }
                    else if (distortions[nmethod] instanceof DDAG)
                    {
                        // DDAG can only decode all-pairs matrices, otherwise the instance is skipped
                        if (matrix.isAllPairs() == false) continue;
                        dresult = new double[matrix.getNumberOfClasses()];
                        int nbestClass = matrix.oldgetDDAGDecision(dprobs);
                        if (nbestClass == -1)
                        {
                            dresult[0] = -1;
                        }
                        else
                        {
                            dresult[nbestClass] = -1.0;
                        }
                    }
                    else
                    {
                        // get loss-based distances
                        dresult = matrix.getLossBasedDistancePerClass(dscores,
                                distortions[nmethod]);
                    }

                    // checks error
                    int nwinner = Utils.minIndex(dresult);
                    // Every value sent to Matlab is divided by the number of binary classifiers;
                    // for example, a distance of 3 with 6 classifiers becomes 0.5.
                    double dminimumDistance = dresult[nwinner] / matrix.getNumberOfBinaryClassifiers();
                    if (nwinner != nclass)
                    {
                        // it was an error
                        MatlabInterfacer.sendCommand("errors=[errors " + dminimumDistance + "];");
                        // it puts distance of the correct class
                        MatlabInterfacer.sendCommand("matches=[matches " + dresult[nclass] / matrix.getNumberOfBinaryClassifiers() + "];");
                    }
                    else
                    {
                        // it was a match, it finds the second best
                        dresult[nwinner] = Double.POSITIVE_INFINITY;
                        // With the winner set to infinity, the next minimum is the nearest wrong
                        // class; dresult is changed in place, so dresult[nwinner] no longer holds
                        // the winner's distance after this.
                        int nsecond = Utils.minIndex(dresult);
                        double dsecondMinimumDistance = dresult[nsecond] / matrix.getNumberOfBinaryClassifiers();

                        // For correct decisions the runner-up goes into errors, so errors holds
                        // the closest wrong-class distance in both cases.
                        MatlabInterfacer.sendCommand("errors=[errors " + dsecondMinimumDistance + "];");

                        // writes it as match
                        MatlabInterfacer.sendCommand("matches=[matches " + dminimumDistance + "];");
                    }

                }
            } // for all instances
            // closes file
            fileReader.close();

            // makes histogram and prints it
            MatlabInterfacer.sendCommand("[ne,xe]=hist(errors,50);");
            // Each vector is binned into 50 bins; matches are drawn in blue in the upper panel and
            // errors in red in the lower panel.
            MatlabInterfacer.sendCommand("[nm,xm]=hist(matches,50);");
            MatlabInterfacer.sendCommand("clf");
            MatlabInterfacer.sendCommand("subplot(211);");
            MatlabInterfacer.sendCommand("plot(xm,nm,'b')");
            MatlabInterfacer.sendCommand("title('Distortion. Errors => red, matches => blue');");
            MatlabInterfacer.sendCommand("subplot(212);");
            MatlabInterfacer.sendCommand("plot(xe,ne,'r')");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    public static class Exponential implements LossDistortion
    {
        public double loss(double z)
        {
            // Loss is exp(-z), capped at Double.MAX_VALUE when infinite so that it stays finite;
            // for example, z = 0 gives 1 and z = 2 gives about 0.135.
            double t = LogDomainCalculator.calculateExp(-z);
            if (t == Double.POSITIVE_INFINITY) t = Double.MAX_VALUE;
            return t;
        }
        public String toString()
        {
            return "Exponential";
         }
    }
    /**
     * Gives the SVM loss
     */

    public static class SVMLoss implements LossDistortion
    {
        public double loss(double z)
        {
            // Hinge form max(0, 1 - z): z = 0.3 gives 0.7, and any z of 1 or more gives 0.
            double t = (1.0 - z);
            return (t < 0.0 ? 0.0 : t);
        }
        public String toString()
        {
            return "SVMLoss";
         }
    }

    /**
     * Gives 1-z
     */

    public static class OneMinusZ implements LossDistortion
    {
        public double loss(double z)
        {
            // Unbounded linear loss that keeps decreasing for scores above 1; for example, z = 3
            // gives -2.
            return (1.0 - z);
        }
        public String toString()
        {
            return "OneMinusZ";
         }
    }

    /**
     * Imitates simple SumPerRow of classical error coding methods
     */

    public static class SumPerRow implements LossDistortion
    {
        public double loss(double z)
        {
            // Negated score; for example, z = 0.4 gives -0.4.
            return -z;
        }
        public String toString()
        {
            return "SumPerRow";
         }
    }

    /**
     * Hamming distance - it is implemented at a different level,
     * this class only marks the method.
     */
    public static class Hamming implements LossDistortion
    {
        public double loss(double t)
        {
            // decode and histogram send this class to the matrix's Hamming decoder before any loss
            // is taken, so reaching this point raises an error.
            End.throwError("It was implemented outside!");
            return -1;
        }
        public String toString()
        {
            return "Hamming";
         }
    }

   /**
     * DDAG - it is implemented at a different level,
     * this class only marks the method.
     */
    public static class DDAG implements LossDistortion
    {
        public double loss(double t)
        {
            // decode and histogram handle this class through the matrix's DDAG decision instead of
            // a loss, so reaching this point raises an error.
            End.throwError("It was implemented outside!");
            return -1;
        }
        public String toString()
        {
            return "DDAG";
         }
    }

    public static class BoundedSVMLoss implements LossDistortion
    {
        /**
         * Clip limits applied to the score before it is negated; either limit may be infinite to
         * leave that side open.
         */
        private double m_dmin, m_dmax;
        public BoundedSVMLoss(double dlossMin, double dlossMax)
        {
            m_dmin = dlossMin;
            m_dmax = dlossMax;
        }
        public double loss(double z)
        {
            // Clip, then negate: with bounds [-infinity, 0.5] a score of 2 gives -0.5 and -3 gives
            // 3; with [-10, 0] a score of -20 gives 10.
            if (z > m_dmax)z = m_dmax;
            if (z < m_dmin)z = m_dmin;
            return -z;
        }

        public String toString()
        {
             return "BoundedSVMLoss [" + m_dmin + ", " + m_dmax + "]";
         }
    }

    /**
     * Computes the number of circular triads from the victories of each class.
     * @param dpreferences, one entry per class, being the vector of victories of each class (eventually non-integer)
     * @return number of circular triads
     */
    private static double getNumberOfCircularTriads(double[] dpreferences)
    {

        // t is the number of classes, and dmean is (t - 1) / 2, the average victory count when
        // each pair of classes yields one victory.
        double t = dpreferences.length;
        double dmean = 0.5 * (t - 1);
        double T = 0.0;
        for (int i = 0; i < dpreferences.length; i++)
        {
            T += (dpreferences[i] - dmean) * (dpreferences[i] - dmean);
        }
        // More evenly spread victories give more triads: for 3 classes with victories {1, 1, 1}, T
        // = 0 and the result is 3*8/24 = 1; with {2, 1, 0}, T = 2 and the result is 1 - 1 = 0.
        return t * (t * t - 1.0) / 24.0 - 0.5 * T;
    }

    /**
     * Given the number of classes t Computes the coeficient of consistency.
     * A high value means less circular triads.
     * @param nnumberOfCircularTriads, dynamically obtained from testing files
     * @param nnumberOfClasses - true number of classes of the problem
     * @return coeficient of consistency
     */
    private static double getCoefficientOfConsistency(double nnumberOfCircularTriads,
                                                     int nnumberOfClasses)
    {
        int t = nnumberOfClasses;
        double coef = 0.0;
        // For t = 3 with 1 triad the coefficient is 1 - 24/24 = 0, and 0 triads give 1; for t = 4
        // with 2 triads it is 1 - 48/48 = 0.
        if (t % 2 == 0)
        {
            coef = 1.0 - (24.0 * nnumberOfCircularTriads) / (t * (t * t - 4.0));
        }
        else
        {
            coef = 1.0 - (24.0 * nnumberOfCircularTriads) / (t * (t * t - 1.0));
        }
        return coef;
    }
}
