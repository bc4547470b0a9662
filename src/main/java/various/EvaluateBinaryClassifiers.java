/*
 * Runs command-line experiments on multiclass classifiers built from binary ones, and main picks
 * one of four modes from the number and content of the arguments. Two modes read training and test
 * ARFF pairs from list files, build each listed classifier and print its evaluation on both sets.
 * For a ScoreMultiClassClassifier they also print per-binary-classifier error statistics and write
 * vote counts to text files. Another mode writes all-pairs and one-vs-rest decompositions of
 * optionally normalized datasets to ARFF files. The alpha-vs-beta mode draws random one-row
 * ternary codes from a shared fixed-seed generator, relabels the training data for each code and
 * reports the mean and standard deviation of the training error per alpha.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

import java.io.File;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SMO;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.classifiers.TrinaryECOCMatrix;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.InstanceFilter;
import weka.filters.MakeIndicatorFilter;
import weka.filters.NormalizationFilter;
import weka.filters.ReplaceMissingValuesFilter;
import weka.filters.StandardizeFilter;

/**
 * Holds only static members, so the random generator, the indicator filter and the error-rate
 * table are shared by every call within one run.
 */
public class EvaluateBinaryClassifiers {

    private final static String m_optionsForAllClassifiers = "";
    /**
     * The single evaluation option passed to Evaluation.evaluateModel in resultsForClassifier; it
     * also initializes m_fixed, the options prefix used in the alpha-vs-beta mode.
     */
    private final static String m_testOptions = "-o";
    /**
     * Options placed before each classifier's own options in evaluateAlphaVsBetaCodes; since it
     * starts as m_testOptions, every classifier there receives "-o" first.
     */
    private static String m_fixed = m_testOptions;
    /**
     * Fixed seed, so the same inputs processed in the same line order produce the same sequence of
     * random alpha and beta sets on every run.
     */
    private final static int lseed = 1;
    /**
     * Number of distinct codes drawn for each alpha; evaluateAlphaVsBetaCodes refuses to run when
     * it exceeds K(K-1)/2, so 40 passes for K = 10 (45) but fails for K = 8 (28).
     */
    private static int m_numberOfSimulationsPerAlpha = 40;
    /**
     * Shared by all draws and never reseeded, so the codes chosen for one classifier line depend
     * on how many draws the earlier lines consumed.
     */
    private static Random m_randomNumberGenerator = new Random(lseed);
    /**
     * Replaced by a fresh filter on every call to updateMakeIndicatorFilterAndGetInstances; only
     * the latest one is kept.
     */
    private static MakeIndicatorFilter m_makeIndicatorFilter;
    /**
     * Training error rates of the alpha-vs-beta runs, indexed by [alpha - 1][simulation]; it is
     * reallocated for each classifier line, so it holds only the last line's results.
     */
    private static double[][] m_derrorRates;

    public static void main(String[] args) throws Exception {

        // Accepts two or three arguments; any other count prints the usage of all four modes and
        // exits with status 1.
        if (args.length < 2 || args.length > 3) {

            Print.dialog("Options: 1, 2, 3 or 4");
            Print.dialog("1- Usage: <file_with_dataset_and_classifier.txt> <true / false>");
            Print.dialog("Obs: if second argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
            Print.dialog("\n2- Usage: <file_with_classifiers.txt> <file_with_datasets.txt> <true / false>");
            Print.dialog("If third argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
            Print.dialog("Obs: it assumes the dataset name has string \"train\" and substitute it by \"test\".");
            Print.dialog("\n3- Example of usage: tr.arff te.arff <file_with_classifiers.txt>");
            Print.dialog("Obs: option 3 is for alpha vs. beta codes.");
            Print.dialog("\n4- <file_with_datasets> <normalization method>");
            Print.dialog("0 - no normalization, 1 - to [0,1] based on min and max, 2 - to G(0,1) based on mean and std");
            Print.dialog("Obs: decompose train and test sequences and write to ARFF files");
            System.exit(1);
        }

        // With two arguments the second one decides the mode: a case-insensitive true or false
        // selects the single-file evaluation, and any other value is taken as a normalization mode
        // number for the decomposition mode, where a non-numeric value makes Integer.parseInt
        // throw.
        if (args.length == 2) {

            String t = args[1].toLowerCase().trim();
            if (t.equals("true") || t.equals("false")) {
                evaluateAnyCodeUsing1File(args);
            }
            else {
                decomposeAndWriteARFF(args);
            }
        }
        else {

            // With three arguments, a readable file as the third argument selects the
            // alpha-vs-beta mode, which reads its classifier list from that file; otherwise the
            // third argument is read as the true/false flag of the two-file mode.
            if (new File(args[2]).canRead()) {
                evaluateAlphaVsBetaCodes(args);
            }
            else {
                evaluateAnyCodeUsing2Files(args);
            }
        }
    } // main

    //////////////////

    public static void decomposeAndWriteARFF(String[] args) {
        if (args.length != 2) {

            Print.dialog("Usage: <file_with_dataset_and_classifier.txt> <normalization mode>");
            System.exit(1);
        }

        String[] classifiers = IO.readArrayOfStringsFromFile(args[0]);
        // Mode 1 selects min-max normalization and 2 selects standardization; any other number,
        // including 0, leaves the attributes unscaled.
        int nnormalizationMode = Integer.parseInt(args[1]);

        Print.dialog("" + classifiers.length + " datasets.");

        for (int i = 0; i < classifiers.length; i++) {

            // Lines that start with # after trimming are skipped, but the count printed above
            // still includes them.
            if (classifiers[i].trim().startsWith("#")) {

                Print.dialog("Skipping " + classifiers[i]);
            }
            else { // not commented out...

                // Each remaining line needs at least three whitespace-separated tokens: training
                // file, test file and a prefix that names the output directory; any further tokens
                // are ignored.
                StringTokenizer stringTokenizer = new StringTokenizer(classifiers[i]);
                if (stringTokenizer.countTokens() < 3) {
                    End.throwError("Error parsing line: " + classifiers[i]);
                }

                String train = stringTokenizer.nextToken();
                String test = stringTokenizer.nextToken();
                String prefix = stringTokenizer.nextToken();

                // For the prefix abc the outputs go to ./binarff/abc/allpairs/train/,
                // ./binarff/abc/onevsrest/train/ and the matching test directories, relative to
                // the working directory.
                String rootDirectory = "./binarff/" + prefix + "/";

                Print.dialog("Writing " + train + " and " + test + " to " + rootDirectory);

                // Any exception for this line, such as an unreadable file, is printed, and the
                // loop moves on to the next line.
                try {
                    // read train
                    Instances insts = new Instances(train);
                    if (insts == null) {
                        Print.error("Error reading " + train);
                    }
                    else {

                        // Missing values are replaced before normalization, so the scaling filters
                        // only see complete data.
                        ReplaceMissingValuesFilter replaceMissingValuesFilter =
                                new ReplaceMissingValuesFilter();
                        replaceMissingValuesFilter.setInputFormat(insts);
                        insts = Filter.useFilter(insts, replaceMissingValuesFilter);

                        // normalize
                        Filter filter = null;
                        if (nnormalizationMode == 1) {

                            filter = new NormalizationFilter();
                        }
                        else if (nnormalizationMode == 2) {

                            filter = new StandardizeFilter();
                        }
                        if (filter != null) {

                            filter.setInputFormat(insts);
                            insts = Filter.useFilter(insts, filter);
                        }

                        // One scheme object is reused: switching its code matrix between writes
                        // yields both decompositions from the same filtered data, with 1 selecting
                        // all-pairs and 0 one-vs-rest as the comments state.
                        ScoreMultiClassClassifier scheme = new ScoreMultiClassClassifier();

                        // for all-pairs
                        scheme.setECOCMatrix(1);
                        String outDir = rootDirectory + "allpairs/train/";
                        scheme.decomposeAndWriteARFF(insts, outDir);

                        // for 1-vs-rest
                        scheme.setECOCMatrix(0);
                        outDir = rootDirectory + "onevsrest/train/";
                        scheme.decomposeAndWriteARFF(insts, outDir);

                        // read test
                        insts = new Instances(test);
                        // The test set below passes through the same replace-missing and scaling
                        // filter objects that were prepared with the training set, not newly
                        // configured ones.
                        if (insts == null) {
                            Print.error("Error reading " + test);
                        }
                        else {

                            // filter missing
                            insts = Filter.useFilter(insts, replaceMissingValuesFilter);
                            // normalize
                            if (filter != null) {

                                insts = Filter.useFilter(insts, filter);
                            }

                            scheme.setECOCMatrix(1);
                            outDir = rootDirectory + "allpairs/test/";
                            scheme.decomposeAndWriteARFF(insts, outDir);

                            scheme.setECOCMatrix(0);
                            outDir = rootDirectory + "onevsrest/test/";
                            scheme.decomposeAndWriteARFF(insts, outDir);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } // for
    }


    //////



    public static void evaluateAnyCodeUsing1File(String[] args) {

        if (args.length != 2) {

            Print.dialog("Usage: <file_with_dataset_and_classifier.txt> <true / false>");
            Print.dialog("If second argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
            System.exit(1);
        }

        String classifiersFileName = args[0];
        // Parsing with Boolean gives true only for a case-insensitive "true"; any other text, such
        // as yes, means false.
        boolean owriteBinaryDecisions = new Boolean(args[1]).booleanValue();
        String[] classifiers = IO.readArrayOfStringsFromFile(classifiersFileName);

        String datasetName, testDatasetName, datasetPrefix, originalClassifierString, options;
        String[] splitLine;
        StringTokenizer stringTokenizer;

        Print.dialog("" + classifiers.length + " classifiers and datasets.");

        for (int i = 0; i < classifiers.length; i++) {

            if (classifiers[i].trim().startsWith("#")) {

                Print.dialog("Skipping " + classifiers[i]);
                continue;
            }

            // Each line needs at least four tokens: training file, test file and output prefix,
            // followed by the classifier class name and any options.
            stringTokenizer = new StringTokenizer(classifiers[i]);
            if (stringTokenizer.countTokens() < 4) {
                End.throwError("Error parsing line: " + classifiers[i]);
            }

            // get the dataset names
            String train = stringTokenizer.nextToken();
            String test = stringTokenizer.nextToken();
            String prefix = stringTokenizer.nextToken();

            // get the classifier
            StringBuffer sb = new StringBuffer("");
            // The classifier tokens are rejoined with single blanks and a trailing blank, so runs
            // of blanks, including those inside quoted option values, are collapsed to one.
            while (stringTokenizer.hasMoreTokens()) {

                sb.append(stringTokenizer.nextToken() + " ");
            }
            originalClassifierString = sb.toString();

            datasetName = train;

            testDatasetName = test;
            datasetPrefix = prefix;

            Instances trainInstances = null;
            Instances testInstances = null;

            // Both sets take their last attribute as the class; if either file fails to open, only
            // this line is skipped.
            try {

                trainInstances = new Instances(datasetName);
                testInstances = new Instances(testDatasetName);

                trainInstances.setLastAttributeAsClass();
                testInstances.setLastAttributeAsClass();
            }
            catch (Exception e) {

                e.printStackTrace();
                Print.error("Could not open train dataset " + datasetName);
                Print.error("or could not open test dataset " +
                        testDatasetName);
                continue;
            }

            Print.dialog("Train dataset = " + datasetName + ", test dataset = " +
                    testDatasetName);

            // The rejoined string is split at its first blank into the class name and the options;
            // the options get a leading blank and are checked after trimming in
            // resultsForClassifier.
            splitLine =
                    TrainAndTestClassifiers.splitOnFirstBlankSpace(originalClassifierString);
            options = " " + splitLine[1];
            resultsForClassifier(splitLine, options, trainInstances, testInstances,
                    datasetPrefix, owriteBinaryDecisions);
        }
    } // evaluateAnyCodeUsing1File


    public static void evaluateAnyCodeUsing2Files(String[] args) {
        if (args.length != 3) {
            Print.dialog("Usage: <file_with_classifiers.txt> <file_with_datasets.txt> <true / false>");
            Print.dialog("If third argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
            Print.dialog("Obs: it assumes the dataset name has string \"train\" and substitute it by \"test\".");
            System.exit(1);
        }

        String classifiersFileName = args[0];
        String datasetsFileName = args[1];
        boolean owriteBinaryDecisions = new Boolean(args[2]).booleanValue();
        String[] classifiers = IO.readArrayOfStringsFromFile(classifiersFileName);
        String[] datasets = IO.readArrayOfStringsFromFile(datasetsFileName);

        String datasetName, testDatasetName, datasetPrefix, options;
        String[] splitLine;

        Print.dialog("" + classifiers.length + " classifiers and " + datasets.length + " datasets.");

        // Datasets form the outer loop, so each training and test pair is loaded once and shared
        // by every classifier line.
        for (int i = 0; i < datasets.length; i++) {
            if (datasets[i].trim().startsWith("#")) {
                Print.dialog("Skipping " + datasets[i]);
            }
            else {
                Print.dialog("Using dataset " + (i + 1) + " / " + datasets.length + " => " + datasets[i]);
                datasetName = datasets[i];
                // For iris_train.arff the test file becomes iris_test.arff and the prefix becomes
                // iris_.arff; a null test name is reported as a name that lacks "train".
                testDatasetName = FileNamesAndDirectories.
                        replacePartOfString(datasets[i], "train", "test");
                datasetPrefix = FileNamesAndDirectories.
                        replacePartOfString(datasets[i], "train", "");
                if (testDatasetName != null) {
                    Instances trainInstances = null;
                    Instances testInstances = null;
                    try {

                        // If either file fails to open, the continue below skips every classifier
                        // for this dataset.
                        trainInstances = new Instances(datasetName);
                        testInstances = new Instances(testDatasetName);

                        trainInstances.setLastAttributeAsClass();
                        testInstances.setLastAttributeAsClass();
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                        Print.error("Could not open train dataset " + datasetName);
                        Print.error("or could not open test dataset " + testDatasetName);
                        continue;
                    }

                    Print.dialog("Train dataset = " + datasetName + ", test dataset = " + testDatasetName);

                    for (int j = 0; j < classifiers.length; j++) {
                        // Lines starting with ## are skipped silently, and a single # logs the
                        // skip; the ## test must come first because such lines also start with #.
                        if (classifiers[j].trim().startsWith("##")) {
                            continue;
                        }
                        else if (classifiers[j].trim().startsWith("#")) {
                            Print.dialog("Skipping " + classifiers[j]);
                        }
                        else { // not commented out...
                            Print.dialog("Training " + classifiers[j]);
                            splitLine = TrainAndTestClassifiers.splitOnFirstBlankSpace(classifiers[j]);
                            options = " " + splitLine[1];
                            resultsForClassifier(splitLine, options, trainInstances, testInstances, datasetPrefix, owriteBinaryDecisions);
                        }
                    } // loop for classifiers (inner loop)
                }
                else {
                    Print.dialog("ERROR: " + datasets[i] + " doesn't contain string 'train'!");
                }
            }
        } // loop for datasets (outer loop)
    }

    private static void resultsForClassifier(String[] splitLine, String options,
                                             Instances trainInstances,
                                             Instances testInstances,
                                             String datasetPrefix,
                                             boolean owriteBinaryDecisions) {
        // The class count is read before training and is used only to lay out the all-pairs table.
        int nnumberOfClasses = trainInstances.numClasses();
        Classifier classifier = null;

        try {

            // Builds the class named by the first token; options are applied only when they
            // contain something other than blanks.
            classifier = Classifier.constructClassifier(splitLine[0]);

            if (options.trim().length() > 0) {

                if (classifier instanceof OptionHandler) {

                    // The options are tokenized, and concatenateOptionsBetweenQuotes is then
                    // called repeatedly until it returns false, merging the quoted fragments.
                    String[] splitOptions = Utils.splitOptions(options);
                    while (Utils.concatenateOptionsBetweenQuotes(splitOptions)) {
                        ;
                    }
                    ((OptionHandler) classifier).setOptions(splitOptions);
                }
                else {

                    // Options given to a classifier that cannot accept them abort only this
                    // classifier, through the catch below, not the whole run.
                    Print.dialog("" + options.length() + " Tried to set the following options\n" + options);
                    throw new Exception(
                            classifier.getClass().toString() +
                            " is not an instance of OptionHandler");
                }
            }

            // Wall-clock time around buildClassifier only; a difference of 2500 ms gives 2.5
            // before formatting.
            long lstart = System.currentTimeMillis();
            classifier.buildClassifier(trainInstances);
            long lend = System.currentTimeMillis();

            Print.dialog("\n\n#####################\n");
            Print.dialog(classifier.getClass().toString());
            if (classifier instanceof OptionHandler) {

                Print.dialog(((OptionHandler) classifier).getOptions());
            }

            Print.dialog("Time to train classifier: " + IO.format(
                    (lend - lstart) / (double) 1000) + " sec.");
            // The file name is built from the dataset prefix alone, so every classifier run on the
            // same dataset targets the same file.
            IO.writeStringToFile(datasetPrefix + "_source.txt",
                    classifier.toString());

            if (classifier instanceof ScoreMultiClassClassifier) {

                Print.dialog("Number of support vectors per binary classifier:" + ((ScoreMultiClassClassifier) classifier).numberOfSupportVectorsToString());
                Print.dialog("Number of distinct support vectors:" + ((ScoreMultiClassClassifier) classifier).getNumberOfDistinctSupportVectors());
            }

            if (classifier instanceof SMO) {

                Print.dialog("Number of support vectors for this SVM:" + ((SMO) classifier).getNumberOfSupportVectors());
            }

            // The option array holds only m_testOptions; the training set is evaluated first, then
            // the test set.
            String[] testOptions = new String[1];

            testOptions[0] = m_testOptions;
            System.out.println("Training set");
            System.out.println(Evaluation.evaluateModel(classifier, testOptions,
                    trainInstances));

            testOptions[0] = m_testOptions;
            System.out.println("Test set");
            System.out.println(Evaluation.evaluateModel(classifier, testOptions,
                    testInstances));

            // The binary-level analysis needs the code matrix and raw binary scores, so it runs
            // only for a ScoreMultiClassClassifier.
            if (classifier instanceof ScoreMultiClassClassifier) {

                Print.dialog("For training");

                Vector vector = evaluateBinaryErrors(trainInstances,
                        (ScoreMultiClassClassifier) classifier);
                double[] dtr = (double[]) vector.elementAt(0);
                Double ttr = (Double) vector.elementAt(1);

                Print.dialog("For test");
                Vector vector2 = evaluateBinaryErrors(testInstances,
                        (ScoreMultiClassClassifier) classifier);
                double[] dte = (double[]) vector2.elementAt(0);
                Double tte = (Double) vector2.elementAt(1);

                // save victories only for test
                saveVictories(vector2, datasetPrefix);

                // All-pairs results are printed labelled by class pair; other codes are printed as
                // a plain vector in binary-classifier order.
                if (((ScoreMultiClassClassifier) classifier).
                        getTrinaryECOCMatrixReference().isAllPairs()) {

                    Print.dialog("Average binary error for training set per binary classifier:");
                    showForAllPairsMatrix(dtr, nnumberOfClasses);
                    Print.dialog("\nAverage binary error for test set per binary classifier:");
                    showForAllPairsMatrix(dte, nnumberOfClasses);
                    Print.dialog("");
                }
                else {

                    Print.dialog("Average binary error for training set per binary classifier:");
                    IO.DisplayVector(dtr);
                    Print.dialog("Average binary error for test set per binary classifier:");
                    IO.DisplayVector(dte);
                }

                Print.dialog("Average: train = " + IO.format(ttr.doubleValue()) + ", test = " + IO.format(tte.doubleValue()));
                // The spread, minimum and maximum are taken across binary classifiers, not
                // instances, whereas the Average line pools all binary decisions, so classifiers
                // involved more often weigh more there.
                Print.dialog("Standard deviation: train = " + IO.format(Math.
                        sqrt(Utils.variance(dtr))) + ", test = " + IO.format(Math.sqrt(Utils.variance(dte))));
                Print.dialog("Min: train = " + IO.format(dtr[Utils.minIndex(dtr)]) + ", test = " + IO.format(dte[Utils.minIndex(dte)]));
                Print.dialog("Max: train = " + IO.format(dtr[Utils.maxIndex(dtr)]) + ", test = " + IO.format(dte[Utils.maxIndex(dte)]));
            }

            // Binary-classifier scores for both sets become meta-level ARFF files named "meta"
            // plus the prefix plus train.arff or test.arff.
            if (owriteBinaryDecisions &&
                    classifier instanceof ScoreMultiClassClassifier) {

                String outputFileName = "meta" + datasetPrefix + "train.arff";
                ((ScoreMultiClassClassifier) classifier).
                        writeScoresOfBinaryClassifiersToFile(trainInstances,
                            outputFileName);
                outputFileName = "meta" + datasetPrefix + "test.arff";
                ((ScoreMultiClassClassifier) classifier).
                        writeScoresOfBinaryClassifiersToFile(testInstances,
                            outputFileName);
            }
        }
        catch (Exception e) {

            // Any exception during construction, training or evaluation ends only this classifier,
            // and the caller continues with its next line.
            e.printStackTrace(System.out);
            System.err.println("Aborting this classifier: " + e.getMessage());
        }
    } // resultsForClassifier

    //////////////////////////////////////////////////

    /**
     *  Evaluates alpha vs. beta codes for alpha from 1 to alpha_max = k / 2.
     *  Each code has +1 for the alpha classes, -1 for the beta classes and 0 for the rest.
     *  m_numberOfSimulationsPerAlpha different codes are generated for each alpha.
     */

    public static void evaluateAlphaVsBetaCodes(String[] args) throws Exception {

        if (args.length != 3) {

            Print.dialog("Example of usage: tr.arff te.arff <file_with_classifiers.txt>");
            System.exit(1);
        }

        String trainTest = null;
        if (args[0].equals(args[1])) {

            trainTest = " -t " + args[0];
        }
        else {

            trainTest = " -t " + args[0] + " -T " + args[1];
        }

        String[] classifiers = IO.readArrayOfStringsFromFile(args[2]);

        for (int i = 0; i < classifiers.length; i++) {

            if (classifiers[i].trim().startsWith("#")) {

                Print.dialog("Skipping " + classifiers[i]);
                continue;
            }

            // get the classifier
            int nindex = classifiers[i].indexOf(" ");
            String classifierString;
            // Options always start with m_fixed, and everything from the first blank on, including
            // that blank, is appended: "weka.classifiers.SMO -C 2" gives the class
            // weka.classifiers.SMO and the options "-o  -C 2".
            String options = m_fixed;
            if (nindex == -1) {

                classifierString = classifiers[i];
            }
            else {

                classifierString = classifiers[i].substring(0, nindex);
                options = options + " " + classifiers[i].substring(nindex,
                        classifiers[i].length());
            }

            Print.dialog(String.valueOf(i + 1) + " => " + classifierString + " " + options);
            // The options are split and their quotes merged once per line, and the array is
            // reused, cloned, for every simulation of that line.
            String[] splitOptions = Utils.splitOptions(options);
            while (Utils.concatenateOptionsBetweenQuotes(splitOptions)) {
                ;
            }

            // The training file is reread for each classifier line; with the last attribute as
            // class, K below is its number of class values.
            Instances trainInstances = new Instances(args[0]);
            trainInstances.setLastAttributeAsClass();
            int nnumberOfClasses = trainInstances.numClasses();

            // The draw count is checked against K(K-1)/2 before anything is trained; the
            // unique-code loop below keeps drawing until it finds an unused code.
            if (m_numberOfSimulationsPerAlpha >
                    nnumberOfClasses * (nnumberOfClasses - 1) * 0.5) {

                Print.dialog("m_numberOfSimulationsPerAlpha = " +
                        m_numberOfSimulationsPerAlpha +
                        " cannot be bigger than K(K-1)/2 = " +
                        nnumberOfClasses * (nnumberOfClasses - 1) * 0.5);

                throw new Exception(
                        "You need to reduce m_numberOfSimulationsPerAlpha");
            }

            // k/2 is maximum alpha value
            int nmaximumAlpha = nnumberOfClasses / 2;
            // Integer division keeps the alpha and beta sets within K classes: K = 7 allows alphas
            // 1 to 3 using at most 6 classes, and K = 10 allows up to 5, where every class falls
            // in a set.
            m_derrorRates = new double[nmaximumAlpha][
                    m_numberOfSimulationsPerAlpha];

            // The repetition table is rebuilt for each alpha, starting from that alpha's first
            // code, so codes are unique only within one alpha.
            for (int nalpha = 1; nalpha <= nmaximumAlpha; nalpha++) {

                // to check repetitions
                TableOfLabels tableOfLabels = null;

                // run the classifier m_numberOfSimulationsPerAlpha times
                for (int j = 0; j < m_numberOfSimulationsPerAlpha; j++) {

                    // create random alpha and beta sets with indices of alpha and beta codes
                    // each row contains the indices of an alpha or beta set
                    int[][] nclasses = null;

                    // create new matrix, avoiding to tread twice the same matrix
                    while (true) {

                        // Drawing repeats until the ordered ID is new, and the first draw of each
                        // alpha always starts a fresh table; because alpha and beta fill separate
                        // halves of the ID, swapping the two sets counts as a different code.
                        nclasses =
                                getTwoSetsOfClasses(nnumberOfClasses, nalpha);

                        // check whether matrix has been sampled
                        String classesID = convertToStringOrderingClasses(nclasses);

                        // create new id table
                        if (j == 0) {

                            tableOfLabels = new TableOfLabels(classesID, false);
                            break;
                        }

                        if (!tableOfLabels.isLabelInTable(classesID)) {

                            tableOfLabels.addNewEntryToEndOfTable(classesID);
                            break;
                        }
                    } // searching for new id table


                    // create a new TrinaryECOCMatrix with -1 in the beta set positions, 1 in the alpha,
                    // 0 for the rest.

                    TrinaryECOCMatrix trinaryECOCMatrix = getTrinaryECOCMatrix(
                            nnumberOfClasses, nclasses);

                    // set number of indices of alpha and number of indices of beta for filters.
                    Instances newInstances = updateMakeIndicatorFilterAndGetInstances(
                            trinaryECOCMatrix, trainInstances);

                    // A new classifier instance is built for each simulation, and the option array
                    // is cloned because Weka option parsing commonly blanks the entries it
                    // consumes, which would leave nothing for the next run.
                    Classifier classifier = constructClassifier(classifierString);
                    if (classifier instanceof OptionHandler) {

                        ((OptionHandler) classifier).setOptions(splitOptions.clone());
                    }

                    // The model is trained and then scored on the same relabelled data, so the
                    // stored figure is a training error; a -1 from a failed evaluation enters the
                    // average below unchanged.
                    classifier.buildClassifier(newInstances);

                    // collects error rate in train
                    m_derrorRates[nalpha - 1][j] = evaluateModel(classifier, newInstances);
                }

                // Mean and standard deviation are taken across the simulations of this alpha only,
                // that is, across one row of m_derrorRates.
                double daverageErrorRate = Utils.mean(m_derrorRates[nalpha - 1]);
                Print.dialog("Alpha = " + nalpha + " => " + IO.format(daverageErrorRate) + ", standard deviation = " + IO.format(Math.sqrt(Utils.variance(m_derrorRates[nalpha - 1]))));
            }
        }

        Print.dialog("Happy end!");
    }

    /**
     *  it assumes that the class implements the interface Classifier
     */

    public static Classifier constructClassifier(String classifierString) {

        Class c = null;
        try {

            c = Class.forName(classifierString);
        }
        catch (Exception ex) {

            ex.printStackTrace();
            System.err.println("Can't find class called: " + classifierString);
        }
        Classifier classifier = null;

        try {

            classifier = (Classifier) c.newInstance();
        }
        catch (Exception e) {

            e.printStackTrace();
            System.exit(1);
        }
        return classifier;
    }

    /**
     *  Returns random number at least 0 and less than the size of the input vector.
     */

    private static int drawANumber(Vector validIndices) {

        // Random.nextInt throws for a size of zero; callers draw at most 2 * alpha <= K times from
        // K entries, so the list never runs empty here.
        int n = validIndices.size();
        return m_randomNumberGenerator.nextInt(n);
    }

    /**
     *  Returns random class number (don't have to add -1) and removes it from validIndices.
     */

    private static int getClassNumberAndUpdateList(Vector validIndices) {

        // get a number to index the elements in validIndices
        int nindex = drawANumber(validIndices);

        // get an int value from the Integer object
        int nclass = ((Integer) validIndices.elementAt(nindex)).intValue();

        // remove number from vector
        validIndices.removeElementAt(nindex);

        // Removing the drawn entry makes the draws sampling without replacement, so a class
        // appears at most once across the alpha and beta sets.
        return nclass;
    }

    /**
     *  Begins with k classes and returns two sets of alpha and beta from these k classes,
     *  without repetitions.
     */

    private static int[][] getTwoSetsOfClasses(int nnumberOfClasses,
                                               int alpha) {

        // [0][i] are the alphas and [1][i] are the betas

        int[][] noutputSets = new int[2][alpha];
        // Starts with the indices 0 to K-1; the alpha draws come first, then the beta draws from
        // what remains. With K = 5 and alpha = 2 a result could be {{3, 0}, {4, 1}}, leaving class
        // 2 out, with each row in draw order.
        Vector validIndices = new Vector(nnumberOfClasses);

        for (int i = 0; i < nnumberOfClasses; i++) {

            validIndices.addElement(new Integer(i));
        }

        // first add alpha classes
        for (int i = 0; i < alpha; i++) {

            noutputSets[0][i] = getClassNumberAndUpdateList(validIndices);
        }

        // now add beta classes
        for (int i = 0; i < alpha; i++) {

            noutputSets[1][i] = getClassNumberAndUpdateList(validIndices);
        }

        return noutputSets;
    }

    //////////////////////////////////////////////////

    private static TrinaryECOCMatrix getTrinaryECOCMatrix(
            int nnumberOfClasses, int[][] ntwoSets) {

        // One code row of length K whose entries default to 0, so unchosen classes stay out of the
        // binary problem; K = 5 with alpha {3, 0} and beta {4, 1} gives [1, -1, 0, 1, -1].
        int[][] nmatrix = new int[1][nnumberOfClasses];

        // positive classes
        for (int i = 0; i < ntwoSets[0].length; i++) {

            nmatrix[0][ntwoSets[0][i]] = 1;
        }

        // negative classes
        for (int i = 0; i < ntwoSets[1].length; i++) {

            nmatrix[0][ntwoSets[1][i]] = -1;
        }

        TrinaryECOCMatrix trinaryECOCMatrix = new TrinaryECOCMatrix(nmatrix);

        return trinaryECOCMatrix;
    }

    //////////////////////////////////////////////////

    private static Instances updateMakeIndicatorFilterAndGetInstances(
            TrinaryECOCMatrix trinaryECOCMatrix, Instances insts) throws
            Exception {

        // The indicator filter turns the class attribute into a nominal two-valued indicator that
        // is positive for the classes marked +1 in the code row.
        m_makeIndicatorFilter = new MakeIndicatorFilter();
        m_makeIndicatorFilter.setAttributeIndex(insts.classIndex());
        m_makeIndicatorFilter.setValueIndices(trinaryECOCMatrix.
                getIndicesOfPositiveEntries(0));
        m_makeIndicatorFilter.setNumeric(false);

        // Its input format comes from the full data; the instance filter below removes rows but
        // keeps the attributes, so the same format fits the reduced set.
        m_makeIndicatorFilter.setInputFormat(insts);

        // calculate indices based on last column
        // matrix has only one row
        String zeros = trinaryECOCMatrix.getIndicesOfZeroEntries(0);

        Instances newInsts = null;

        // An empty zero-index string means every class is in the alpha or beta set, as with K = 10
        // and alpha 5, so no rows need removing.
        if (zeros.length() != 0) {

            // remove instances of classes with zeros
            InstanceFilter zerosFilter = new InstanceFilter();
            zerosFilter.setAttributeIndex(insts.classIndex());
            zerosFilter.setNominalIndices(trinaryECOCMatrix.getIndicesOfZeroEntries(0));
            zerosFilter.setInputFormat(insts);
            // Inverted selection drops the instances whose class has 0 in the code and keeps only
            // the alpha and beta rows; this happens before relabelling because once relabelled,
            // the zero classes could no longer be told apart.
            zerosFilter.setInvertSelection(true);
            newInsts = Filter.useFilter(insts, zerosFilter);

            newInsts = Filter.useFilter(newInsts, m_makeIndicatorFilter);
        }
        else {

            newInsts = Filter.useFilter(insts, m_makeIndicatorFilter);
        }
        return newInsts;
    }

    /**
     *  Returns the error rate of the classifier on the data, or -1 on failure.
     */

    private static double evaluateModel(Classifier classifier, Instances data) {
        // Feeds each instance to evaluateModelOnce and returns the fraction misclassified; 6 wrong
        // out of 120 gives 0.05.
        try {

            Evaluation evaluation = new Evaluation(data);
            for (int i = 0; i < data.numInstances(); i++) {

                evaluation.evaluateModelOnce(classifier, data.instance(i));
            }
            return evaluation.errorRate();
        }
        catch (Exception e) {

            e.printStackTrace(System.out);
            System.err.println("Aborting this classifier: " + e.getMessage());
            return -1;
        }
    }

    /**
     *  Sort each row and build a string concatenating the sorted rows.
     *  A single blank space separates the sorted entiries of the two rows.
     *  For consistency, the matrix must have two rows.
     */

    private static String convertToStringOrderingClasses(int[][] classes) {

        // Utils.sort returns the indices that put the array in ascending order, so
        // classes[0][nsorted0[i]] walks the values from smallest to largest.
        int[] nsorted0 = Utils.sort(classes[0]);
        int[] nsorted1 = Utils.sort(classes[1]);

        StringBuffer stringBuffer = new StringBuffer();

        // Sorting makes the ID independent of draw order: alpha {3, 0} with beta {4, 1} gives "0 3
        // 1 4", the same as alpha {0, 3} with beta {1, 4}.
        for (int i = 0; i < nsorted0.length; i++) {

            stringBuffer.append(classes[0][nsorted0[i]] + " ");
        }

        for (int i = 0; i < nsorted1.length - 1; i++) {

            stringBuffer.append(classes[1][nsorted1[i]] + " ");
        }

        stringBuffer.append(classes[1][nsorted1[nsorted1.length - 1]]); // last entry, no trailing blank

        return stringBuffer.toString();
    }

    private static Vector evaluateBinaryErrors(Instances instances,
                                               ScoreMultiClassClassifier scoreMultiClassClassifier) {

        // Returns a Vector that holds, by position, the per-binary-classifier error rates, the
        // pooled error rate as a Double, and four int arrays of per-instance vote counts that
        // saveVictories reads from positions 2 to 5.
        int n = instances.numInstances();

        TrinaryECOCMatrix matrix =
                scoreMultiClassClassifier.getTrinaryECOCMatrixReference();

        // get the  number of classes from instances
        Attribute attribute = instances.attribute(instances.classIndex());
        int nnumberOfClasses = attribute.numValues();

        // get the number of binary classifiers from matrix
        int nnumberOfBinaryClassifiers =
                matrix.getNumberOfBinaryClassifiers();

        // The class attribute must have as many values as the code matrix has columns; otherwise
        // End.throwError is called with both counts.
        if (nnumberOfClasses != matrix.getNumberOfClasses()) {

            End.throwError("Inconsistent ! # of classes: " +
                    nnumberOfClasses + " and " +
                    matrix.getNumberOfClasses());
        }

        // gather information about binary errors
        long[] lerrors = new long[nnumberOfBinaryClassifiers];
        long[] loccurrences = new long[nnumberOfBinaryClassifiers];

        // gather information about matches and errors
        // number of votes for the winner (which is the right label!)
        int nmatches_winner[] = new int[n];
        // number of votes for the second best class. ignored if error
        int nmatches_second[] = new int[n];

        // number of votes for the winner, when this is wrong
        int nerrors_winner[] = new int[n];
        // number of votes for the right label, when system made a mistake
        int nerrors_correct[] = new int[n];

        // number of matches in which the winner got K, K-1 and K-2 victories
        long lmatches_k_victories = 0;
        long lmatches_kminus1_victories = 0;
        long lmatches_kminus2_victories = 0;

        // number of errors in which the wrong winner got K, K-1 and K-2 victories
        long lerrors_k_victories = 0;
        long lerrors_kminus1_victories = 0;
        long lerrors_kminus2_victories = 0;


        long lerrorsTotal = 0;

        // Each instance contributes to two tallies: the binary results against its true class, and
        // the multiclass outcome from counting victories per class.
        for (int i = 0; i < n; i++) {

            // get the results from the binary classifiers
            Instance instance = instances.instance(i);

            double[] dscores =
                    scoreMultiClassClassifier.getRawScoresFromBinaryClassifiers(instance);

            // determine the right results for each binary problem
            int nclass = (int) instance.classValue();

            // Nonzero binary results count as occurrences of that binary classifier and -1 results
            // as its errors; a zero marks a classifier that is not counted for this instance.
            int[] nresults = matrix.getBinaryResultsGivenRawScores(dscores, nclass);

            // find the right results and errors
            for (int j = 0; j < nresults.length; j++) {

                // found something other than a zero
                if (nresults[j] != 0) {

                    // found one more
                    loccurrences[j]++;

                    // found an error, increment num of errors
                    if (nresults[j] == -1) {

                        lerrors[j]++;
                    }
                }
            }

            // evaluate winners for regular classification
            int[] nvictories = matrix.getNumberOfVictoriesPerClassGivenRawScores(dscores);
            // The winner is the class with the most victories; Weka's maxIndex takes the lowest
            // index among ties, so a tie in which the true class has the lower index counts as a
            // match.
            int nwinner = Utils.maxIndex(nvictories);

            if (nwinner == (int) instance.classValue()) {

                // store votes for the winner and second
                nmatches_winner[i] = nvictories[nwinner];

                // figure out how the winner won

                // K = number of classes
                if (nvictories[nwinner] == nnumberOfClasses) {

                    lmatches_k_victories++;
                }
                else if (nvictories[nwinner] == nnumberOfClasses - 1) {

                    lmatches_kminus1_victories++;
                }
                else if (nvictories[nwinner] == nnumberOfClasses - 2) {

                    lmatches_kminus2_victories++;
                }

                // find second (alternative) winner
                nvictories[nwinner] = -1;
                int nsecond = Utils.maxIndex(nvictories);

                nmatches_second[i] = nvictories[nsecond];
            }
            // classification error
            else {

                // For an error the counts of the wrong winner and of the true class are stored;
                // match arrays keep 0 at this instance, just as error arrays keep 0 at matched
                // instances.
                lerrorsTotal++;

                // store votes for winner and correct
                nerrors_winner[i] = nvictories[nwinner];
                nerrors_correct[i] = nvictories[(int) instance.classValue()];

                // figure out how the wrong class won

                // K = number of classes
                if (nvictories[nwinner] == nnumberOfClasses) {

                    lerrors_k_victories++;
                }
                else if (nvictories[nwinner] == nnumberOfClasses - 1) {

                    lerrors_kminus1_victories++;
                }
                else if (nvictories[nwinner] == nnumberOfClasses - 2) {

                    lerrors_kminus2_victories++;
                }
            }
        }

        // average errors
        double[] daverages = new double[nnumberOfBinaryClassifiers];

        long ltotalError = 0;
        long ltotalOccurrences = 0;

        for (int i = 0; i < daverages.length; i++) {

            // Each rate is errors over the instances in which that classifier took part, so 3
            // errors in 60 occurrences gives 0.05; a classifier that never took part gives 0/0,
            // which is NaN in double arithmetic.
            daverages[i] = (double) lerrors[i] / loccurrences[i];

            ltotalOccurrences += loccurrences[i];
            ltotalError += lerrors[i];
        }

        // create vector to store results and return it

        Vector vector = new Vector(6);

        vector.add(daverages);
        // The pooled rate sums errors and occurrences over all binary classifiers before dividing,
        // so it weights each classifier by its occurrences instead of averaging the per-classifier
        // rates.
        vector.add(new Double((double) ltotalError / ltotalOccurrences));

        vector.add(nmatches_winner);
        vector.add(nmatches_second);
        vector.add(nerrors_winner);
        vector.add(nerrors_correct);


        // show summary of victories

        long lmatches = n - lerrorsTotal;

        // This error rate is over instances under the winner rule, unlike the binary rates above;
        // with no instances, the division yields NaN.
        Print.dialog("K = " + nnumberOfClasses + ", total # instances = " + n +
                ", errors = " + lerrorsTotal + ", matches = " + lmatches +
                ", error rate (%) = " + IO.format(100 * lerrorsTotal / (double) n));

        Print.dialog("Matches");
        Print.dialog("Numbers - K: " + lmatches_k_victories +
                " K-1: " + lmatches_kminus1_victories + " K-2: " + lmatches_kminus2_victories);
        // Match percentages divide by the match count, so with no matches they come out as NaN.
        Print.dialog("Percent (%) - K: " + IO.format(100 * lmatches_k_victories / (double) lmatches) +
                " K-1: " + IO.format(100 * lmatches_kminus1_victories / (double) lmatches) +
                " K-2: " + IO.format(100 * lmatches_kminus2_victories / (double) lmatches));

        // The error breakdown is printed only when at least one instance was misclassified, which
        // keeps its divisor nonzero.
        if (lerrorsTotal > 0) {

            Print.dialog("Errors");
            Print.dialog("Numbers - K: " + lerrors_k_victories +
                    " K-1: " + lerrors_kminus1_victories + " K-2: " + lerrors_kminus2_victories);
            Print.dialog("Percent (%) - K: " + IO.format(100 * lerrors_k_victories / (double) lerrorsTotal) +
                    " K-1: " + IO.format(100 * lerrors_kminus1_victories / (double) lerrorsTotal) +
                    " K-2: " + IO.format(100 * lerrors_kminus2_victories / (double) lerrorsTotal));
        }

        return vector;
    } // evaluateBinaryErrors

    /////

    private static void showForAllPairsMatrix(double[] daverages,
                                              int nnumberOfClasses) {

        // Entries are taken in row-major order of pairs (i, j) with i < j and printed 1-based: for
        // K = 4 the six entries map to (1,2), (1,3), (1,4), (2,3), (2,4), (3,4). No line break is
        // printed at the end.
        int ncurrentLine = 0;

        for (int i = 0; i < nnumberOfClasses - 1; i++) {

            for (int j = i + 1; j < nnumberOfClasses; j++) {

                System.out.print("(" + (i + 1) + "," + (j + 1) + ")=" +
                        IO.format(daverages[ncurrentLine]) + " ");
                ncurrentLine++;
            }
        }
    }


    private static void saveVictories(Vector vector, String datasetPrefix) {

        // votes of the winner, the second best, the wrong winner and the true label when error
        int[] nvector;

        // Reads positions 2 to 5 of the Vector built by evaluateBinaryErrors and writes each
        // per-instance array to a text file named from the dataset prefix, so these positions must
        // stay in step with that method.
        nvector = (int[]) vector.elementAt(2);
        IO.writeVectortoASCIIFile(datasetPrefix + "matches_winner.txt", nvector);
        nvector = (int[]) vector.elementAt(3);
        IO.writeVectortoASCIIFile(datasetPrefix + "matches_second.txt", nvector);
        nvector = (int[]) vector.elementAt(4);
        IO.writeVectortoASCIIFile(datasetPrefix + "errors_winner.txt", nvector);
        nvector = (int[]) vector.elementAt(5);
        IO.writeVectortoASCIIFile(datasetPrefix + "errors_correct.txt", nvector);
    }
}
