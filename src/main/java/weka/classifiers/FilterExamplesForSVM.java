package weka.classifiers;

import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.MixtureOfGaussianPDFs;

import java.util.Random;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * This class is a filter that receives a set of training examples and returns
 * a subset of them. The number of examples kept is at most about two
 * times the number of final examples per class.
 *
 * Positive example: sample of class 1.
 * Negative example: sample of class 0.
 * 
 * There are three possibilities (selected by m_nfilteringMethod):
 *   1: Select a random subset.
 *   2: Approximate the distribution of each class with GMM,
 *      and discard examples from each Gaussian proportionally to its
 *      number of examples.
 *   3: Rank all the examples according to the value
 *      (margin of the sample) in the output of the GMM classifier, and
 *      discard the ones with the lowest margins (or the highest ones if
 *      m_odiscardWithHighMargin is true).
 */
public class FilterExamplesForSVM
{
    //*
    // Specific variables
    //*
    private GaussiansMixture m_gaussiansMixture = new GaussiansMixture();

    //*
    // User defined variables
    //*
    public int         m_nfinalNumberOfExamplesPerClass = 100;
    /**
     * Only filterExamplesByMargin reads this flag.
     */
    public boolean     m_odiscardWithHighMargin = false; 
    /**
     * getMixtures drops the first token, so the leading class name is never passed on as an
     * option.
     */
    public String      m_optionsForGMM = "weka.classifiers.GaussiansMixture -I 10";    
    public int         m_nfilteringMethod = 1; // See above for codes.

    //****************************************************************  Public

    /**
     * Filters examples according to the filtering method specified by
     * the user.
     *
     * @throws  Exception  If filtering method is unknown.
     */
    public Instances filterExamples (Instances inputInstances) throws Exception
    {
        // Discard if we want to return more examples than we really have.
        if (inputInstances.numInstances() <= 2 * m_nfinalNumberOfExamplesPerClass) {
            // If the set has no more than twice the per-class target, the same object is returned
            // unfiltered and no classifier is trained.
            System.out.println("Warning: cannot select "+
                (2*m_nfinalNumberOfExamplesPerClass)+ " from only "+
                inputInstances.numInstances()+" examples! Returning original set");

        // Do filtering.
        } else
        {
            switch (m_nfilteringMethod)
            {
                case 1:
                    // This method ignores class labels, so the kept set need not hold equal
                    // numbers of each class.
                    return filterExamplesByRandomlySampling (inputInstances);

                case 2:
                    return filterExamplesUsingGMM (inputInstances);

                case 3:
                    return filterExamplesByMargin (inputInstances);

                default:
                    throw new Exception ("Unknown filtering method = "+
                        m_nfilteringMethod);
            }
        }

        // If we get here, we did not filter the training set.
        return inputInstances;
    }

    /**
     * Filters examples by using the output of the GMM classifier and
     * eliminating examples at one extreme of the margin distribution.
     */
    public Instances filterExamplesByMargin (Instances inputInstances) throws Exception
    {
        // 0. Train the classifier.
        getMixtures (inputInstances);

        // 1. For each sample in the training set compute the margin so that
        // positive samples have a positive one and negative samples a negative one.
        int N = inputInstances.numInstances();
        boolean[] oisPositive = new boolean [N];
        double[] dmargins = new double [N];
        int nnumOfPositiveExamples = 0;
        for (int i=0; i < N; i++)
        {
            Instance instance = inputInstances.instance (i);
            // Class values are used as 0/1 labels, so any value other than 1 counts as negative.
            int nclass = (int) instance.classValue();
            oisPositive [i] = (nclass == 1);

            // Get value of each learned function.
            double[] dtemp = 
                m_gaussiansMixture.distributionForInstance (instance);

            // Compute margin.
            double dmargin = dtemp[1] - dtemp[0];

            // Fix margin.
            if (oisPositive[i]) {
                nnumOfPositiveExamples++;
            } else {
                // Flipping the sign for negatives means a larger margin always favours the true
                // class. Example: a distribution of [0.8, 0.2] gives 0.2 - 0.8 = -0.6, which
                // becomes 0.6 for a negative example.
                dmargin *= -1;
            }
            dmargins [i] = dmargin;
        }

        //**
        // 2. Eliminate samples with the lowest margin (if flag
        //    m_odiscardWithHighMargin is false) or with the highest
        //    margin (if m_odiscardWithHighMargin is true).
        //**
        boolean[] odiscardExample = new boolean [N];

        // 2a. Get number of positive examples to discard.
        int neliminateFromClass = nnumOfPositiveExamples - m_nfinalNumberOfExamplesPerClass;

        // 2b. Get margin for positive examples.
        double[] dmarginsForClass = new double [nnumOfPositiveExamples];
        // Maps a position in the per-class arrays back to its row in inputInstances.
        int[] nindexInTrainingSet = new int [nnumOfPositiveExamples];
        int ncounter = 0;
        for (int i=0; i < N; i++)
        {
            if (oisPositive[i]) {
                nindexInTrainingSet [ncounter] = i;
                dmarginsForClass[ncounter] = dmargins [i];
                ncounter++;
            }
        }

        // 2c. Sort margin for positive examples.
        int[] nsorted = Utils.sort (dmarginsForClass);
        /*Utils de weka hace la siguiente operacion: si el vector de entrada es
          = [3.50, 1.23, -0.006, 11.5]
          retorna [2, 1, 0, 3].*/

        // 2d. Discard the desired amount.
        if (m_odiscardWithHighMargin)
        {
            // Discard with highest margin.
            for (int j=0; j < neliminateFromClass; j++)
            {
                // Utils.sort returns indices in ascending order of margin, so counting from the
                // end visits the highest margins first.
                odiscardExample [ nindexInTrainingSet [ nsorted[ nsorted.length-1-j ] ] ] = true;
            }
        } else
        {
            // Discard with lowest margin.
            for (int j=0; j < neliminateFromClass; j++) {
                // The lowest margins are the examples the mixture scores most against their own
                // class.
                odiscardExample [ nindexInTrainingSet [ nsorted[j] ] ] = true;
            }
        }

        // 2e. Discard negative samples using the same procedure.
        int nnumOfNegativeExamples = N - nnumOfPositiveExamples;
        // If a class has no more than m_nfinalNumberOfExamplesPerClass examples, this is zero or
        // negative and the loops below discard nothing from it. The same holds for the positive
        // class above.
        neliminateFromClass = nnumOfNegativeExamples - m_nfinalNumberOfExamplesPerClass;
        dmarginsForClass = new double [nnumOfNegativeExamples];
        nindexInTrainingSet = new int [nnumOfNegativeExamples];
        ncounter = 0;
        for (int i=0; i < N; i++)
        {
            if (!oisPositive[i]) {
                nindexInTrainingSet [ncounter] = i;
                dmarginsForClass[ncounter] = dmargins [i];
                ncounter++;
            }
        }
        nsorted = Utils.sort (dmarginsForClass);
        if (m_odiscardWithHighMargin)
        {
            // Discard with highest margin.
            for (int j=0; j < neliminateFromClass; j++)
            {
                odiscardExample [ nindexInTrainingSet [ nsorted[ nsorted.length-1-j] ] ] = true;
            }
        } else
        {
            // Discard with lowest margin.
            for (int j=0; j < neliminateFromClass; j++) {
                odiscardExample [ nindexInTrainingSet [nsorted[j]] ] = true;
            }   
        }

        //**
        // 3. Collect chosen samples and increment amount.
        //**
        Instances outputInstances = new Instances (
            inputInstances, 2 * m_nfinalNumberOfExamplesPerClass);
        int nfinalNumExamples = 0;
        for (int i=0; i < N; i++)
        {
            if (!odiscardExample[i])
            {
                // Kept examples stay in their original relative order.
                outputInstances.add (inputInstances.instance (i));
                nfinalNumExamples++;
            }
        }
        return outputInstances;
    }

    /**
     * Filters examples by random sampling.
     *
     * @param  inputInstances  Instances matrix in arff format.
     * @throws Exception       Thrown if error.
     */
    public Instances filterExamplesByRandomlySampling (Instances inputInstances)
    throws Exception
    {
        Instances data = new Instances (inputInstances);
        // The shuffle is applied to data, not inputInstances. The fixed seed makes repeated runs
        // pick the same subset.
        data.randomize (new Random (10));

        // This takes the first 2 * m_nfinalNumberOfExamplesPerClass rows of the shuffled copy.
        // filterExamples only calls this when more rows than that exist.
        Instances outputInstances = new Instances ( 
            data, 0, 2 * m_nfinalNumberOfExamplesPerClass);
        return outputInstances;
    }

    /**
     * Filters examples by random sampling using Train via Stratified CV.
     *
     * @param  inputInstances  Instances matrix in arff format.
     * @throws Exception       Thrown if error.
     */
    public Instances filterExamplesByRandomlySamplingUsingStratifiedCV (Instances inputInstances)
    throws Exception
    {
        Instances data = new Instances (inputInstances);
        data.randomize (new Random (1));

        // Compute # folds.
        int N = data.numInstances ();
        int num1 = 2 * m_nfinalNumberOfExamplesPerClass;
        // Example: N = 1000 and num1 = 200 give 5 folds of about 200 rows. N = 90 gives (int) 0.95
        // = 0, which the check below rejects.
        int numberOfFolds = (int) ( .5 + ((double) N) / num1 ); // round to closest
        // Stratification runs only for a nominal class. Fold 0 then holds about N / numberOfFolds
        // rows.
        if (numberOfFolds < 1) throw new Exception ("a) Error: # folds < 1");

        // Stratify.
        if (data.classAttribute().isNominal()) data.stratify (numberOfFolds);

        // Get selected fold.
        return data.testCV (numberOfFolds, 0);
    }

    /**
     * Filters examples by modeling each class with a GMM and discarding
     * examples from each Gaussian proportionally to its number of examples.
     *
     * @param  inputInstances           Instances matrix of labeled examples.
     * @throws Exception                Thrown if error.
     */
    public Instances filterExamplesUsingGMM (Instances inputInstances) throws Exception
    {
        //**
        // 0. Train GMM for positive and negative examples.
        //    Get Gaussians in each GMM.
        //**
        MixtureOfGaussianPDFs[] mixtures = getMixtures (inputInstances);
        GaussianPDF[][] gaussians = new GaussianPDF [2][];
        // getMixtures returns exactly two mixtures, and index 0 is used for class 0.
        gaussians [0] = mixtures[0].getGaussians ();
        gaussians [1] = mixtures[1].getGaussians ();

        //**
        // 1. Get for each example to which Gaussian is closer.
        //**
        int N = inputInstances.numInstances ();
        double[] output = new double [2];
        int[] ngaussianIndex = new int [N];
        double[] dscores = new double [N];
        for (int i=0; i < N; i++)
        {
            Instance instance = inputInstances.instance (i);
            // The class value indexes gaussians and nnumOfExamples, so it must be 0 or 1.
            int nclass = (int) instance.classValue();

            // output[0]: index of closest Gaussian.
            // output[1]: log probability of instance of given the Gaussian.
            getClosestGaussian (gaussians [nclass], instance, output);
            // output is reused on every pass, so both values are copied out before the next call.
            ngaussianIndex [i] = (int) output[0];
            dscores [i] = output[1];
        }

        //**
        // 2. Get number of examples of each Gaussian.
        //**
        int[][] nnumOfExamples = new int [2][];
        nnumOfExamples[0] = new int [ gaussians[0].length ];
        nnumOfExamples[1] = new int [ gaussians[1].length ];
        int[] totalNumExamples = new int [2];
        for (int i=0; i < N; i++)
        {
            int nclass = (int) inputInstances.instance(i).classValue();
            nnumOfExamples [nclass] [ ngaussianIndex[i] ]++;
            totalNumExamples [nclass]++;
        }

        //**
        // 3. Sort according to score for each Gaussian and drop.
        //**
        boolean[] odiscardExample = new boolean [N];
        for (int i=0; i < 2; i++)
        {
            // If this class does not has to many examples, keep everything.
            int neliminateFromClass = totalNumExamples[i]-m_nfinalNumberOfExamplesPerClass;
            if ( neliminateFromClass > 0 )
            {
                chooseExamplesToDiscard (i, neliminateFromClass, nnumOfExamples,
                    totalNumExamples, odiscardExample, dscores, ngaussianIndex, inputInstances);
            }
        }

        //**
        // 4. Collect chosen samples and increment amount.
        //**
        Instances outputInstances = new Instances (inputInstances, 2 * m_nfinalNumberOfExamplesPerClass);
        int nfinalNumExamples = 0;
        for (int i=0; i < N; i++)
        {
            if (!odiscardExample[i])
            {
                outputInstances.add (inputInstances.instance (i));
                nfinalNumExamples++;
            }
        }
        return outputInstances;
    }

    //***************************************************************  Private

    /**
     * Discard examples based on log probability.
     *
     * @param nclass                 Class number.
     * @param neliminateFromClass    How many we want to eliminate.
     * @param nnumOfExamples         How many samples are there per Gaussian.
     * @param totalNumExamples       Total # samples per class.
     */
    private void chooseExamplesToDiscard (
        int nclass,
        int neliminateFromClass,
        int[][] nnumOfExamples,
        int[] totalNumExamples,
        boolean[] odiscardExample,
        double[] dscores,
        int[] ngaussianIndex,
        Instances inputInstances)
    {
        int N = inputInstances.numInstances ();

        // Compute proportional amount to eliminate from each Gaussian.
        int[] neliminate = getNumberOfExamplesToEliminateFromEachGaussian (
            neliminateFromClass, nnumOfExamples[nclass], totalNumExamples[nclass]);

        //**
        // Discard neliminate[i] from distribution #i.
        //**
        // Compute number eliminated.
        neliminateFromClass = 0;
        for (int i=0; i < neliminate.length; i++) {
            neliminateFromClass += neliminate[i];
        }
        for (int i=0; i < neliminate.length; i++)
        {
            // If we have to eliminate something from this Gaussian.
            if (neliminate[i] > 0)
            {
                // Allocate memory for this class.
                int numExamplesOfThisGaussian = nnumOfExamples[nclass][i];
                // These arrays are sized from the step-2 counts, which count the same (class,
                // Gaussian) pairs as the filter below, so ncounter fills them exactly.
                double[] dscoresOfThisClass = new double [numExamplesOfThisGaussian];
                int[] nindexInTrainingSet = new int [numExamplesOfThisGaussian];

                // Get log probability for the examples that came from this Gaussian.
                int ncounter = 0;
                for (int j=0; j < N; j++)
                {
                    // Get class and index.
                    int nclassOfThisInstance = (int) inputInstances.instance(j).classValue();
                    if ( (nclassOfThisInstance == nclass ) && ( ngaussianIndex[j] == i) )
                    {
                        dscoresOfThisClass [ncounter] = dscores [j];
                        nindexInTrainingSet [ncounter] = j;
                        ncounter++;
                    }
                }

                // Sort according to log probability and mark the
                // neliminate[i] with highest log probability as to be eliminated.
                int[] nsorted = Utils.sort (dscoresOfThisClass);
                for (int j=0; j < neliminate[i]; j++) {
                    // Within each Gaussian, the examples most likely under it go first, which
                    // leaves the less typical ones.
                    odiscardExample [ nindexInTrainingSet [ nsorted[ nsorted.length-1-j ] ] ] = true;
                }
            }
        }
    }

    /**
     * Compute how many examples do we have to eliminate from each Gaussian
     * so that the we delete the desired number of examples without changing 
     * the amount we have of each Gaussian.
     *
     * @param nnumEliminate          Number to eliminate.
     * @param nnumExamplesPerGaussian
     */
    private int[] getNumberOfExamplesToEliminateFromEachGaussian (
        int nnumEliminate, int[] nnumExamplesPerGaussian, int ntotalExamples)
    {
        double[] dprobabilities = new double [ nnumExamplesPerGaussian.length ];
        for (int i=0; i < nnumExamplesPerGaussian.length; i++)
        {
            // Each Gaussian's share of the class is used, so every Gaussian loses about the same
            // fraction of its examples.
            dprobabilities [i] = ((double) nnumExamplesPerGaussian[i]) / ntotalExamples;
        }

        int[] nout = new int [nnumExamplesPerGaussian.length];
        for (int i=0; i < nout.length; i++) {
            // Rounding each share separately means the total can differ from nnumEliminate.
            // Example: counts of 50, 30 and 20 out of 100 with 25 to eliminate give 12.5, 7.5 and
            // 5.0. These round to 13, 8 and 5, which sum to 26.
            nout[i] = (int) (0.5 + dprobabilities [i] * nnumEliminate);
        }

        return nout;
    }

    /**
     * Get the closest Gaussian to the given instance.
     *
     * @param gaussians   List of Gaussians to check.
     * @param instance    Instance to compare.
     * @param output      output[0] will be index of closest Gaussian.
     *                    output[1] will be log probability of the given instance.
     */
    private void getClosestGaussian (GaussianPDF[] gaussians, Instance instance,
    double[] output)
    {
        // Get best so far.
        int nbest = 0;
        // gaussians must hold at least one entry, because index 0 seeds the search.
        double dbestScore = gaussians[0].calculateLogProbabilityAsDouble (
            instance.getAttributesDiscardingLastOne ());

        // Check the rest.
        for (int i=1; i < gaussians.length; i++)
        {
            double dscore = 
                gaussians[i].calculateLogProbabilityAsDouble (
                instance.getAttributesDiscardingLastOne ());
            // Because the comparison is strict, the lower index wins on ties.
            if (dscore > dbestScore)
            {
                dbestScore = dscore;
                nbest = i;
            }
        }
        output[0] = nbest;
        output[1] = dbestScore;
    }

    /**
     * Train GMMs for positive and negative examples separately.
     */
    private MixtureOfGaussianPDFs[] getMixtures (Instances inputInstances)
    throws Exception
    {
        // Train Gaussians mixture.
        String[] options = Utils.splitOptions (m_optionsForGMM);
        // This removes the first token, the classifier name. For example,
        // "weka.classifiers.GaussiansMixture -I 10" becomes ["-I", "10"]. An empty option string
        // gives a size of -1, and the allocation throws.
        String[] newOptions = new String [ options.length-1 ];
        for (int i=0; i < newOptions.length; i++) {
            newOptions [i] = options [i+1];
        }

        // Build.
        m_gaussiansMixture.setOptions (newOptions);
        // The shared mixture is rebuilt on every call, so it reflects only the latest input.
        m_gaussiansMixture.buildClassifier (inputInstances);

        // Get mixtures.
        MixtureOfGaussianPDFs[] mixtures = m_gaussiansMixture.getMixturesReference();
        // Any count other than two is thrown to the caller as an exception.
        if ( mixtures.length != 2 )
        {
            System.err.println 
                ("Found "+mixtures.length+" classes instead of 2");
            throw new Exception ("Found "+mixtures.length+" classes instead of 2");
        }
        return mixtures;
    }

    /**
     * M A I N.
     */
    public static void main (String[] args)
    {
        new FilterExamplesForSVM();

        String classifier = "weka.classifiers.SVM -t iy-ih_train.arff -T iy-ih_test.arff -W weka.classifiers.SMO -G -H -V -- -K 2 -M 300";

        int nmin = 100;
        int nmax = 200;
    }
}
