/*
 * Builds, trains and scores n-gram language models and word networks from speech-corpus
 * transcripts, all driven by a header-style configuration file. main loads the configuration into
 * the shared static m_headerProperties. It may first overwrite keys from command-line options
 * through parseInputLine, then branches on Grammar.StartPoint. DATABASE scans TIMIT, TIDIGITS or
 * WSJ text to write count statistics or networks, FILE loads a count file and turns it into the
 * selected distribution, and TEST scores a saved probability file against a corpus. Static fields
 * such as m_distributionType, m_oinclude_SA_sentences and m_oheldOut are set in main or the create
 * methods and then read by later helpers, so those helpers depend on that setup having run first.
 * Held-out and test sets are binary files of word IDs named heldOut.hot, heldOut2.hot and
 * test.hot, and the scoring steps load them into the model one after another.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.Database;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SuperType;
import edu.ucsd.asr.TIMITPathOrganizer;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Grammar creates n-gram count files, n-gram probability files and word
 * networks. Used as a main class, it is driven by the properties of a .TRN
 * configuration file. Grammar.StartPoint selects the input (DATABASE, FILE,
 * TEST) and Grammar.DistributionType selects the distribution. To let the .WND
 * network file be created, set, as a property, Grammar.ShouldCreateNetwork
 * true. Grammar.IsLowestLevelZerogram selects whether the lowest level backs
 * off to a zerogram.
 */
public class Grammar {
  /**
   * Configuration read from the .TRN header in main; parseInputLine overwrites keys here before
   * main reads them, and every build method reads its settings from it, so it must be loaded
   * before any other method runs.
   */
  private static HeaderProperties m_headerProperties;
  /**
   * Extension the configuration file name must carry; main checks it ignoring case and exits
   * otherwise.
   */
  private static String FILE_EXTENSION = "TRN";
  /**
   * Set only in createTIMITLanguageModel from Grammar.IncludeSA (default "true"); when false,
   * TIMIT files of text type "sa" are skipped by the scanners. On the TEST path it keeps the Java
   * default false, so "sa" files are skipped there.
   */
  private static boolean m_oinclude_SA_sentences;
  /**
   * When true at the end of the FILE branch, main scores the model on held-out, held-out-2 and
   * test data and appends those figures to the report line.
   */
  private static boolean m_oheldOut = false;
  /**
   * Chosen in main from Grammar.DistributionType; generateTreeGrammar reads it later to pick how
   * network weights are set.
   */
  private static DistributionType m_distributionType;
  private static DistributionStructure m_distributionStructure;
  private static Database.Type m_databaseType;

  /**
   * With exactly one argument it is the configuration path; with two or more the default
   * configuration is used and all arguments are parsed as options by parseInputLine, where args[0]
   * is "database" or "file".
   */
  public static void main(String[] args) {
    String filename;
    if (args.length == 1) {
      filename = args[0];
    } else {
      filename = "./config/Gram.TRN";
    }
    // Exits unless the name ends in TRN, ignoring case, so a mistyped path fails before any
    // reading.
    FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, FILE_EXTENSION);
    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(filename);
    // Both the open and the end-of-header marker must succeed; otherwise the run ends, since
    // everything below reads m_headerProperties.
    if (fileWithHeaderReader.wasFileOpenedSuccessfully()
        && fileWithHeaderReader.wasEndOfHeaderIdentifierFound()) {
      m_headerProperties = fileWithHeaderReader.getHeaderProperties();
    } else {
      Print.error("Could not read the header of " + filename);
      End.exit();
    }
    // outFileName and forWritingInFile hold the report path and a tab-separated report line; they
    // stay empty unless options came from the command line.
    String outFileName = "";
    String forWritingInFile = "";
    if (args.length > 1) { // options given on the command line
      // Runs before any property is read below, so the option values it writes replace those from
      // the file.
      StringBucket sb = parseInputLine(args);
      forWritingInFile = sb.s1;
      outFileName = sb.s2;
    }
    String outputdir = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.OutputDir");
    // Forced trailing slash lets file names be appended directly, e.g. "out" plus "a.ngp" becomes
    // "out/a.ngp".
    outputdir = FileNamesAndDirectories.forceEndingWithSlash(outputdir);
    // Defaults to true; the "file" command-line mode sets it to false so only reported scores, not
    // the .NGP model, are produced.
    boolean oshouldCreateFile = m_headerProperties.getBooleanProperty("Grammar.ShouldCreateFile", "true");
    if (oshouldCreateFile) {
      Print.dialog("Nothing to say, business as usuall, files will be saved.");
    } else {
      Print.dialog("Option for not creating output (model) file was selected."
          + " It only affects final LM structures.  Counts are saved.");
    }
    // filename is reused here and from now on holds the output file name, not the configuration
    // path.
    filename = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.OutputFileName");
    // Falls back to KEEP_COUNTS when the key is absent; an unknown name ends the run.
    String property = m_headerProperties.getProperty("Grammar.DistributionType", "KEEP_COUNTS");
    m_distributionType = DistributionType.getTypeAndExitOnError(property);
    property = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.StartPoint");
    if (property.equals("TRANSFORM")) {
      Print.dialog("Still not implemented option...");
      End.exit(0);
      String backoffType  = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.BackoffType");
      GramModel.BackoffType backoff = GramModel.BackoffType.getType(backoffType);
      GramModel.BackoffType rggBackoff = null;
      String inputdir = m_headerProperties.getProperty("Grammar.InputDir", outputdir);
      inputdir = FileNamesAndDirectories.forceEndingWithSlash(inputdir);
      String inputfile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.InputFile");
      inputfile = inputdir + inputfile;
      ReduxGramGenerator rgg = new ReduxGramGenerator(inputfile);
      rggBackoff = rgg.getBackoffType();
      if (!rggBackoff.equals(GramModel.BackoffType.STANDARD)) {
        Print.error("Not intended use of backoff change...");
        End.exit();
      } else {
        if (GramModel.BackoffType.KNESSERNEY.equals(backoff)) {
          Print.dialog("Transformed the backoff counts to kneser-ney.");
        } else {
          Print.dialog("Transformed the backoff counts to nonlinear.");
        }
        rgg.saveStructure(outputdir + filename, true);
      }
    } else if (property.equals("DATABASE")) {
      // Only TIMIT, TIDIGITS and WSJ0 have builders; any other database type ends the run.
      property = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.Database");
      m_databaseType = Database.Type.getTypeAndExitOnError(property);
      if (m_databaseType.equals(Database.Type.TIMIT)) {
        createTIMITLanguageModel(outputdir, filename);
      } else if (m_databaseType.equals(Database.Type.TIDIGITS)) {
        createTIDIGITSLanguageModel(outputdir, filename);
      } else if (m_databaseType.equals(Database.Type.WSJ0)) {
        createWSJReduxLanguageModel(outputdir, filename);
      } else {
        Print.error("Only TIMIT, TIDIGITS and WSJ have implementations at this time");
        End.exit();
      }
    } else if (property.equals("FILE")) {
      // The input directory defaults to the output directory, and held-out file names below are
      // resolved against it.
      String inputdir = m_headerProperties.getProperty("Grammar.InputDir", outputdir);
      inputdir = FileNamesAndDirectories.forceEndingWithSlash(inputdir);
      String inputfile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.InputFile");
      inputfile = inputdir + inputfile;
      GramModel gm = null;
      // The suffix test is case-sensitive, so ".ARPA" files go through the count-file branches
      // instead.
      if (inputfile.endsWith(".arpa")) {
        // The used-memory difference before and after loading gives the heap taken by the loaded
        // model, printed for inspection.
        long lmem = ObjectScale.getUsedMemory();
        gm = new GramModel(2, GramModel.BackoffType.STANDARD);
        gm.loadARPAFormat(inputfile);
        lmem = ObjectScale.getUsedMemory() - lmem;
        Print.dialog("Memory used for objects is: " + lmem);
      } else {
        // Every branch below builds a model from the count file and converts it in place; the
        // chosen model then flows on to network creation, saving and held-out scoring.
        if (m_distributionType == DistributionType.NPLM) {
          Print.dialog("Setting NPLM distribution");
          gm = new GramModel(inputfile);
          gm.transform2NPLM();
          gm.toLogProbabilities();
          gm.checkLanguageModel();
          // getPerplexityOfWSJData loads test.hot from outputdir into the model and returns its
          // average coding length; the sign is flipped before printing, as with every coding
          // length in this class.
          double score = -getPerplexityOfWSJData(gm, outputdir);
          Print.dialog("Created language model needs on avg. " + score + " bits for test data.");
        } else if (m_distributionType == DistributionType.MAXIMUM_LIKELIHOOD) {
          Print.dialog("Setting ML distribution");
          gm = new GramModel(inputfile);
          gm.transform2MaximumLikelihood();
        } else if (m_distributionType == DistributionType.KATZ) {
          Print.dialog("Setting Katz backoff distribution");
          gm = new KatzModel(inputfile);
          ((KatzModel) gm).transform2KatzModel(5);
        } else if (m_distributionType == DistributionType.KATZ2) {
          Print.dialog("Setting Katz backoff distribution");
          gm = new KatzModel(inputfile);
          ((KatzModel) gm).transform2Katz2Model(5);
        } else if (m_distributionType == DistributionType.ABSOLUTE_DISCOUNTING) {
          // Coefficients are whitespace-separated; for "0.0 0.0" beta has length 2. In this branch
          // the values are only printed and beta.length is what is passed on.
          property = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.DirichletCoefficient");
          StringTokenizer str = new StringTokenizer(property);
          double[] beta = new double[str.countTokens()];
          String p = "parameters are:";
          for (int i=0;i<beta.length;i++) {
            beta[i] = Double.parseDouble(str.nextToken());
            p += "\t"+beta[i];
          }
          Print.dialog("Setting Absolute discounting distribution: " + beta.length + "\n" + p);
          gm = new AbsDiscounting(inputfile);
          // With held-out data the parameters are trained to the given precision; without it a
          // fixed absolute-discounting model is built. Both append the final parameters to the
          // report line.
          m_oheldOut = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsThereHeldOutData");
          boolean oisZerogram = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsLowestLevelZerogram");
          if (m_oheldOut) {
            String heldOutFile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.HeldOutFileName");
            gm.loadHeldOutData(inputdir + heldOutFile);
            double precision = m_headerProperties.getDoublePropertyAndExitIfKeyNotFound("Grammar.Precision");
            ((AbsDiscounting) gm).runTraining(beta.length, oisZerogram, precision);
            forWritingInFile += gm.getFinalParameters();
          } else {
            ((AbsDiscounting) gm).createAbsoluteDiscountingFixed(beta.length, oisZerogram);
            forWritingInFile += gm.getFinalParameters();
          }
        } else if (m_distributionType == DistributionType.CUSTOM) {
          // CUSTOM takes its coefficients from this literal table rather than from the
          // configuration; each row's length minus one becomes that level's additive-constant
          // count, 1 for both rows here.
          double[][] dbeta = {{0.0,0.7160488}, {0.0,-0.707336}};
          gm = new DirichletModel(inputfile);
          String heldOutFile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.HeldOutFileName");
          gm.loadHeldOutData(inputdir + heldOutFile);
          // Expects depth-1 dash-separated values; for depth 3, "5-10" gives cmin {0,5,10} and
          // cmax {0,1000,1000}, with index 0 left at 0.
          String counts = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.MinimumSamplesPerBucket");
          int[] cmin = new int[gm.getModelDepth()];
          int[] cmax = new int[cmin.length];
          StringTokenizer str = new StringTokenizer(counts, "-");
          if (str.countTokens() != (cmin.length-1)) {
            Print.error("Wrong number of cmin parameters: " + counts);
            End.exit(0);
          }
          for (int i=1;i<cmin.length;i++) {
            cmin[i] = Integer.parseInt(str.nextToken());
            cmax[i] = 1000;
          }
          boolean oisZerogram = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsLowestLevelZerogram");
          int nbucketType = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.BucketType");
          // A non-positive first coefficient is only accepted when the lowest level backs off to a
          // zerogram; with the literal 0.0 above, IsLowestLevelZerogram must be true.
          if (!oisZerogram && dbeta[0][0]<=0.0) {
            Print.error("Must backoff to zerogram if Dirichlet coefficient[0] is smaller than 0: " + dbeta[0][0]);
            End.exit();
          }
          // Forced on so the held-out scoring after the branch runs, since this branch always
          // trains on held-out data.
          m_oheldOut = true;
          double precision = m_headerProperties.getDoublePropertyAndExitIfKeyNotFound("Grammar.Precision");
          ((DirichletModel) gm).setCminCmax(cmin, cmax, nbucketType, oisZerogram);
          int nbuckets = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.NumberOfDirichletClusters");
          int[] discountBuckets = new int[gm.getModelDepth()];
          int[] additiveConstants = new int[discountBuckets.length];
          // Every level gets the same number of Dirichlet clusters from the configuration.
          for (int i=0;i<discountBuckets.length;i++) { discountBuckets[i] = nbuckets; additiveConstants[i] = dbeta[i].length-1;}
          ((DirichletModel) gm).setAdditiveParameters(discountBuckets, additiveConstants);
          ((DirichletModel) gm).runEMTraining(dbeta, precision);
          forWritingInFile += gm.getFinalParameters();
        } else if (m_distributionType == DistributionType.DIRICHLET) {
          property = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.DirichletCoefficient");
          StringTokenizer str = new StringTokenizer(property);
          double[] beta = new double[str.countTokens()];
          String p = "parameters are:";
          for (int i=0;i<beta.length;i++) {
            beta[i] = Double.parseDouble(str.nextToken());
            p += "\t"+beta[i];
          }
          Print.dialog("Setting Dirichlet distribution: " + beta.length + "\n" + p);
          gm = new DirichletModel(inputfile);
          // Each level receives the same beta array object, so all levels start from identical
          // coefficients.
          double[][] dbeta = new double[gm.getModelDepth()][];
          for (int i=0;i<dbeta.length;i++) { dbeta[i] = beta; }
          m_oheldOut = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsThereHeldOutData");
          if (m_oheldOut) {
            String heldOutFile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.HeldOutFileName");
            gm.loadHeldOutData(inputdir + heldOutFile);
            // Defaults to false; when true the model is prepared for leave-one-out reestimation,
            // and isLeaveOneOutUsed later decides whether the fold-back test score is computed.
            boolean oleaveoneout = m_headerProperties.getBooleanProperty("Grammar.ShouldTrainUsingLeaveOneOut", "false");
            if (oleaveoneout) {
              gm.foldBackForLeaveOneOutReestimation();
            }
            // Same dash-separated layout as in CUSTOM: depth-1 values, index 0 stays 0 and every
            // cmax above index 0 is 1000.
            String counts = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.MinimumSamplesPerBucket");
            int[] cmin = new int[gm.getModelDepth()];
            int[] cmax = new int[cmin.length];
            str = new StringTokenizer(counts, "-");
            if (str.countTokens() != (cmin.length-1)) {
              Print.error("Wrong number of cmin parameters: " + counts);
              End.exit(0);
            }
            for (int i=1;i<cmin.length;i++) {
              cmin[i] = Integer.parseInt(str.nextToken());
              cmax[i] = 1000;
            }
            boolean oisZerogram = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsLowestLevelZerogram");
            int nbucketType = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.BucketType");
            if (!oisZerogram && beta[0]<=0.0) {
              Print.error("Must backoff to zerogram if Dirichlet coefficient[0] is smaller than 0: " + beta[0]);
              End.exit();
            }
            double precision = m_headerProperties.getDoublePropertyAndExitIfKeyNotFound("Grammar.Precision");
            // FixedDirichlet false runs external EM with per-level cluster and additive counts;
            // true trains from the beta list given in the configuration.
            boolean ofixed = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.FixedDirichlet");
            ((DirichletModel) gm).setCminCmax(cmin, cmax, nbucketType, oisZerogram);
            if (!ofixed) {
              int nbuckets = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.NumberOfDirichletClusters");
              int[] discountBuckets = new int[gm.getModelDepth()];
              int[] additiveConstants = new int[discountBuckets.length];
              for (int i=0;i<discountBuckets.length;i++) { discountBuckets[i] = nbuckets; additiveConstants[i] = dbeta[i].length-1;}
              ((DirichletModel) gm).setAdditiveParameters(discountBuckets, additiveConstants);
              ((DirichletModel) gm).runEMExternalTraining(precision);
            } else {
              ((DirichletModel) gm).runEMListTraining(dbeta, precision);
            }
            forWritingInFile += gm.getFinalParameters();
          } else {
            // Without held-out data only the first coefficient, beta[0], is used.
            boolean oisZerogram = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsLowestLevelZerogram");
            ((DirichletModel) gm).transform2Dirichlet(beta[0], oisZerogram);
          }
        } else if (m_distributionType == DistributionType.OPTIMAL_DIRICHLET) {
          // OPTIMAL_DIRICHLET and MANUAL append their own report line to outFileName and end the
          // run here, so network creation, model saving and the held-out scoring below never
          // happen for them.
          forWritingInFile += findOptimalDirichlet(inputdir, inputfile);
          try {
            FileWriter fw = new FileWriter(outFileName, true);
            fw.write(forWritingInFile);
            fw.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          End.exit(0);
        } else if (m_distributionType == DistributionType.MANUAL) {
          forWritingInFile += manualDirichletTraining(inputdir, inputfile);
          try {
            FileWriter fw = new FileWriter(outFileName, true);
            fw.write(forWritingInFile);
            fw.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          End.exit(0);
        } else if (m_distributionType == DistributionType.KEEP_COUNTS) {
          // KEEP_COUNTS turns the loaded counts into a counts-based model without smoothing
          // parameters.
          gm = new GramModel(inputfile);
          gm.transform2CountsLM();
        } else {
          Print.error("this distribution type not implemented with NGram: "
              + m_distributionType.toString() + " or no distribution required");
        }
      }
      // Defaults to "false"; when set, a word-to-word network is generated from the model and
      // written instead of the .NGP file.
      property = m_headerProperties.getProperty("Grammar.ShouldCreateNetwork", "false");
      if (property.equalsIgnoreCase("true")) {
        HeaderProperties hp = new HeaderProperties();
        hp.setProperty("Network.InputClass", "WORDS");
        hp.setProperty("Network.OutputClass", "WORDS");
        hp.setProperty("Network.InputWordsAndOutputWordsAreSame", "true");
        Network net = new Network(hp);
        Print.dialog("Generating Network");
        gm.generateNetwork(net);
        // The output name must end in WND, and the hash table name is the same path with HSH,
        // stripped of directories, e.g. "out/lm.WND" gives "lm.HSH".
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, "WND");
        String outputfile = outputdir + filename;
        Print.dialog("Saving network to: " + outputfile);
        String outputhashfile = FileNamesAndDirectories.substituteExtension(outputfile, "HSH");
        outputhashfile = (new File(outputhashfile)).getName();
        net.m_headerProperties.setProperty("Network.OutputHashtableFileName", outputhashfile);
        net.saveNetwork(outputfile);
        // Cleared so the .NGP save below is skipped once a network was written.
        oshouldCreateFile = false;
      }
      // The log flag is a static field shared by all models, so conversion happens only when no
      // earlier step already switched to log probabilities.
      if (!GramModel.ProbabilityNode.m_oisLogProbability) { gm.toLogProbabilities(); }
      if (oshouldCreateFile) {
        String outputfile = outputdir + filename;
        // Saving requires an NGP extension; any other name ends the run.
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(outputfile, "NGP");
        gm.saveGramProbabilities(outputfile);
      }
      // Scores in this order: the held-out set loaded during training, heldOut2.hot, test.hot,
      // then test again after folding heldOut.hot back in. This gives four tab-separated figures
      // ending in a newline, with "0.0" as the last when leave-one-out was used.
      if (m_oheldOut) {
        double codingLength = -gm.getAverageCodingLengthOfHeldOutData();
        Print.dialog("Created language model needs on avg. " + codingLength + " bits for held-out data.");
        forWritingInFile += codingLength + "\t";
        // heldOut2.hot is read from the output directory, while the first held-out file was
        // resolved against the input directory.
        String flnm = outputdir + "heldOut2.hot";
        gm.loadHeldOutData(flnm);
        codingLength = -gm.getAverageCodingLengthOfHeldOutData();
        Print.dialog("Created language model needs on avg. " + codingLength + " bits for held-out2 data.");
        forWritingInFile += codingLength + "\t";
        // getPerplexityOfWSJData leaves test.hot loaded, so the coding length computed after the
        // fold-back is measured on test data.
        codingLength = -getPerplexityOfWSJData(gm, outputdir);
        forWritingInFile += codingLength + "\t";
        if (!gm.isLeaveOneOutUsed()) {
          flnm = outputdir + "heldOut.hot";
          gm.foldBackHeldOut(flnm);
          // Checked again after the fold-back because conversion is guarded only by the shared
          // static flag.
          if (!GramModel.ProbabilityNode.m_oisLogProbability) { gm.toLogProbabilities(); }
          codingLength = -gm.getAverageCodingLengthOfHeldOutData();
          forWritingInFile += codingLength + "\n";
          Print.dialog("Created language model needs on avg. " + codingLength + " bits for test data after foldback.");
        } else {
          forWritingInFile += "0.0" + "\n";
        }
      }
    } else if (property.equals("TEST")) { // Otherwise may be for testing data...
      String inputdir = m_headerProperties.getProperty("Grammar.InputDir", outputdir);
      inputdir = FileNamesAndDirectories.forceEndingWithSlash(inputdir);
      String inputfile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.TestInputFile");
      FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(inputfile, "ngp");
      inputfile = inputdir + inputfile;
      GramModel gm = new GramModel(inputfile);
      if (!GramModel.ProbabilityNode.m_oisLogProbability) { gm.toLogProbabilities(); }
      property = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.Database");
      m_databaseType = Database.Type.getTypeAndExitOnError(property);
      property = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.TestRootDir");
      double result = 0.0;
      if (m_databaseType.equals(Database.Type.TIMIT)) {
        // For TIMIT the result is total log-probability divided by word count; for WSJ0 it is the
        // average coding length of test.hot in the test root.
        result = getPerplexityOfTIMITData(gm, property);
      } else if (m_databaseType.equals(Database.Type.WSJ0)) {
        result = getPerplexityOfWSJData(gm, property);
      } else {
        Print.error("Unknown database type (unimplemented maybe)");
        End.exit();
      }
      Print.dialog("Log probability on the test set is: " + result);
    }
    // The report is appended, not overwritten, because FileWriter is opened in append mode, so
    // repeated runs accumulate one block each.
    if (args.length > 1) { // options given on the command line
      try {
        FileWriter fw = new FileWriter(outFileName, true);
        fw.write(forWritingInFile);
        fw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Trains a DirichletModel with external EM using 6 clusters and 3 additive constants per level.
   * It scores it on heldOut.hot, heldOut2.hot and test.hot under inputDir and returns the final
   * parameters followed by those scores and a fold-back test score.
   */
  private static String findOptimalDirichlet(String inputDir, String inputFile) {
    String forWritingInFile = "";
    DirichletModel gm = new DirichletModel(inputFile);
    // Held-out file names are fixed; the inputFile argument only supplies the counts.
    gm.loadHeldOutData(inputDir+"heldOut.hot");
    boolean oleaveoneout = m_headerProperties.getBooleanProperty("Grammar.ShouldTrainUsingLeaveOneOut", "false");
    if (oleaveoneout) {
      gm.foldBackForLeaveOneOutReestimation();
    }
    // Same depth-1 dash-separated cmin layout as in main, with every cmax above index 0 set to
    // 1000.
    String counts = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.MinimumSamplesPerBucket");
    int[] cmin = new int[gm.getModelDepth()];
    int[] cmax = new int[cmin.length];
    StringTokenizer str = new StringTokenizer(counts, "-");
    if (str.countTokens() != (cmin.length-1)) {
      Print.error("Wrong number of cmin parameters: " + counts);
      End.exit(0);
    }
    for (int i=1;i<cmin.length;i++) {
      cmin[i] = Integer.parseInt(str.nextToken());
      cmax[i] = 1000;
    }
    boolean oisZerogram = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsLowestLevelZerogram");
    int nbucketType = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.BucketType");
    double precision = m_headerProperties.getDoublePropertyAndExitIfKeyNotFound("Grammar.Precision");
    gm.setCminCmax(cmin, cmax, nbucketType, oisZerogram);
    // Starting configuration: 6 discount buckets and 3 additive constants at every level.
    int nbuckets = 6, nbestBuckets = 6;
    int nadditives = 3, nbestAdditives = 3;
    int[] discountBuckets = new int[gm.getModelDepth()];
    int[] additiveConstants = new int[discountBuckets.length];
    for (int i = 0; i < discountBuckets.length; i++) {
      discountBuckets[i] = nbuckets;
      additiveConstants[i] = nadditives;
    }
    gm.setAdditiveParameters(discountBuckets, additiveConstants);
    gm.runEMExternalTraining(precision);
    // The report text is the parameter dump followed by three tab-terminated scores for
    // heldOut.hot, heldOut2.hot and test.hot.
    String currentModel = gm.getFinalParameters(), lineScore = "";
    double dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
    lineScore += dcodingLength + "\t";
    gm.loadHeldOutData(inputDir + "heldOut2.hot");
    // The held-out-2 score is kept as the reference best value for comparing configurations.
    double dbestScore = -gm.getAverageCodingLengthOfHeldOutData();
    lineScore += dbestScore + "\t";
    gm.loadHeldOutData(inputDir + "test.hot");
    dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
    lineScore += dcodingLength + "\t";
    Print.dialog(nbuckets + "\t" + nadditives + "\t" + lineScore + "\n");
    currentModel += lineScore;
    forWritingInFile = currentModel;
    boolean oisBest = false;
    while (oisBest) {
      gm.loadHeldOutData(inputDir + "heldOut.hot");
      nbuckets++;
      for (int i = 0; i < discountBuckets.length; i++) {
        discountBuckets[i] = nbuckets;
      }
      gm.retrainMultilevel(discountBuckets, additiveConstants, precision);
      dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
      lineScore = dcodingLength + "\t";
      gm.loadHeldOutData(inputDir + "heldOut2.hot");
      dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
      if (dcodingLength > dbestScore) {
        oisBest = false;
      } else {
        dbestScore = dcodingLength;
        nbestBuckets = nbuckets;
      }
      lineScore += dcodingLength + "\t";
      gm.loadHeldOutData(inputDir + "test.hot");
      dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
      lineScore = dcodingLength + "\t";
      currentModel += lineScore;
      Print.dialog(nbuckets + "\t" + nadditives + "\t" + lineScore + "\n");
      if (oisBest) {
        forWritingInFile = currentModel;
      }
    }
    // When held-out data was not already part of training, heldOut.hot is folded into the model
    // and test.hot is scored again; otherwise "0.0" ends the line so the column count stays the
    // same.
    if (!gm.m_oisHeldOutPartOfTraining) {
      gm.loadHeldOutData(inputDir+"heldOut.hot");
      gm.foldBackHeldOut(inputDir+"heldOut.hot");
      gm.loadHeldOutData(inputDir+"test.hot");
      dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
      forWritingInFile += dcodingLength + "\n";
    } else {
      forWritingInFile += "0.0"+"\n";
    }
    return forWritingInFile;
  }
  
 /**
  * Interactive search: each stdin line "nbuckets nadditives" retrains the same DirichletModel and
  * prints held-out, held-out-2 and test scores. The configuration with the lowest held-out-2 score
  * is kept for the returned report, and "q" ends the loop.
  */
 private static String manualDirichletTraining(String inputDir, String inputFile) {
    String forWritingInFile = "";
    String lineScore = "", bestLineScore = "";
    int nbestBuckets = 0, nbestAdditives = 0;
    // Starts at 100.0, so the first run scoring below 100 becomes the best; e.g. a first score of
    // 7.9 replaces it.
    double dbestScore = 100.0;
    DirichletModel gm = new DirichletModel(inputFile);
    gm.loadHeldOutData(inputDir+"heldOut.hot");
    boolean oleaveoneout = m_headerProperties.getBooleanProperty("Grammar.ShouldTrainUsingLeaveOneOut", "false");
    if (oleaveoneout) {
      gm.foldBackForLeaveOneOutReestimation();
    }
    String counts = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.MinimumSamplesPerBucket");
    int[] cmin = new int[gm.getModelDepth()];
    int[] cmax = new int[cmin.length];
    StringTokenizer str = new StringTokenizer(counts, "-");
    if (str.countTokens() != (cmin.length-1)) {
      Print.error("Wrong number of cmin parameters: " + counts);
      End.exit(0);
    }
    for (int i=1;i<cmin.length;i++) {
      cmin[i] = Integer.parseInt(str.nextToken());
      cmax[i] = 1000;
    }
    boolean oisZerogram = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.IsLowestLevelZerogram");
    int nbucketType = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.BucketType");
    double precision = m_headerProperties.getDoublePropertyAndExitIfKeyNotFound("Grammar.Precision");
    gm.setCminCmax(cmin, cmax, nbucketType, oisZerogram);
    int nbuckets, nadditives;
    int[] discountBuckets = new int[gm.getModelDepth()];
    int[] additiveConstants = new int[discountBuckets.length];
    try {
      BufferedReader brin = new BufferedReader(new InputStreamReader(System.in));
      String help = "Input parameters: nbuckets nadditives\n\th - print this message\n\tp - print the last training Info\n\tq - quit\n"; 
      Print.dialog(help);
      String input, token;
      boolean ofirstRun = true, oanotherRun = true, obestModel;
      StringTokenizer strTok;
      while (oanotherRun) {
        input = brin.readLine();
        strTok = new StringTokenizer(input);
        // A blank line or more than two tokens just reprints the help text.
        if (strTok.countTokens() == 0 || strTok.countTokens() > 2) {Print.dialog(help);continue;}
        token = strTok.nextToken();
        if (token.equalsIgnoreCase("h")) {Print.dialog(help); continue;}
        if (token.equalsIgnoreCase("q")) {oanotherRun=false;continue;}
        // "p" before any training prints a notice; afterwards it shows the current parameters with
        // the last score line.
        if (token.equalsIgnoreCase("p")) {if (ofirstRun) {Print.dialog("No previous training on record. Nothing to display.");continue;}
          Print.dialog(gm.getFinalParameters()+lineScore); continue;}
        // A single numeric token is not enough; both numbers are needed, e.g. "6 3".
        if (strTok.countTokens() == 0) {Print.dialog(help); continue;}
        nbuckets = Integer.parseInt(token);
        token = strTok.nextToken();
        nadditives = Integer.parseInt(token);
        for (int i = 0; i < discountBuckets.length; i++) {
          discountBuckets[i] = nbuckets; additiveConstants[i] = nadditives;
        }
        gm.loadHeldOutData(inputDir+"heldOut.hot");
        // The first run must set the additive parameters and run full EM; later runs retrain the
        // existing model with new bucket and additive counts.
        if (ofirstRun) {
          ofirstRun = false;
          gm.setAdditiveParameters(discountBuckets, additiveConstants);
          gm.runEMExternalTraining(precision);
        } else {
          gm.retrainMultilevel(discountBuckets, additiveConstants, precision);
        }
        double dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
        lineScore = dcodingLength + "\t";
        // Selection uses the held-out-2 score only, and lower is better; the test score below
        // never affects which configuration is kept.
        gm.loadHeldOutData(inputDir+"heldOut2.hot");
        dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
        lineScore += dcodingLength + "\t";
        if (dbestScore>dcodingLength) {
          Print.dialog("This is the best score!\n previous best: " + nbestBuckets + "\t" + nbestAdditives + "\t" + 
              bestLineScore);
          dbestScore = dcodingLength;
          nbestBuckets = nbuckets; nbestAdditives = nadditives;
          obestModel = true;
        } else { obestModel = false; }
        gm.loadHeldOutData(inputDir+"test.hot");
        dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
        lineScore += dcodingLength + "\t";
        Print.dialog(nbuckets + "\t" + nadditives + "\t" + lineScore + "\n");
        // Only the best run's parameters and scores are kept for the report.
        if (obestModel) { forWritingInFile = gm.getFinalParameters()+lineScore; bestLineScore = lineScore;}
      }
    } catch (IOException e) {
      e.printStackTrace();
      End.throwError("IO exception occured while reading the input...");
    }
    // After "q", the model is retrained with the best configuration before folding in heldOut.hot,
    // because the last interactive run may have used a different one.
    if (!gm.m_oisHeldOutPartOfTraining) {
      gm.loadHeldOutData(inputDir+"heldOut.hot");
      for (int i=0;i<discountBuckets.length;i++) {
        discountBuckets[i] = nbestBuckets; additiveConstants[i] = nbestAdditives;
      }
      gm.retrainMultilevel(discountBuckets, additiveConstants, precision);
      gm.foldBackHeldOut(inputDir+"heldOut.hot");
      gm.loadHeldOutData(inputDir+"test.hot");
      double dcodingLength = -gm.getAverageCodingLengthOfHeldOutData();
      forWritingInFile += dcodingLength + "\n";
    } else {
      forWritingInFile += "0.0"+"\n";
    }
    return forWritingInFile;
  }

  /**
   * Turns command-line options into configuration keys. "database N st|kn subdir size" sets the
   * WSJ count build, and "file N st|kn subdir TYPE ..." sets scoring of a truncated count file. It
   * returns the report header text in s1 and the report file path in s2.
   */
  private static StringBucket parseInputLine(String[] args) {
    String forWritingInFile = "", outFileName =  "";
    // dir0 is the configured output directory; args[3] names a subdirectory under it.
    String dir0 = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.OutputDir");
    dir0 = FileNamesAndDirectories.forceEndingWithSlash(dir0);
    if (args[0].equalsIgnoreCase("database")) {
      m_headerProperties.setProperty("Grammar.StartPoint", "DATABASE");
      String filename = args[1];
      // Only "2" (BIGRAM) and "3" (TRIGRAM) are accepted.
      if (args[1].equals("2")) {
        m_headerProperties.setProperty("Grammar.DistributionStructure", "BIGRAM");
      } else if (args[1].equals("3")) {
        m_headerProperties.setProperty("Grammar.DistributionStructure", "TRIGRAM");
      } else {
        Print.error("Wrong distribution structure. " + args[1]);
        End.exit(0);
      }
      // E.g. "database 3 kn wsj20 100000" gives output name "3KN.ngc", output directory
      // dir0+"wsj20/", training size 100000 and report path dir0+"info.txt".
      if (args[2].equalsIgnoreCase("st")) {
        filename += "ST.ngc";
        m_headerProperties.setProperty("Grammar.BackoffType", "STANDARD");
      } else if (args[2].equalsIgnoreCase("kn")) {
        filename += "KN.ngc";
        m_headerProperties.setProperty("Grammar.BackoffType", "KNESSERNEY");
      } else {
        Print.error("Wrong backoff type. " + args[2]);
        End.exit(0);
      }
      m_headerProperties.setProperty("Grammar.OutputFileName", filename);
      String outputdir = dir0 + args[3];
      outputdir = FileNamesAndDirectories.forceEndingWithSlash(outputdir);
      m_headerProperties.setProperty("Grammar.OutputDir", outputdir);
      m_headerProperties.setProperty("Grammar.TrainingSize", args[4]);
      forWritingInFile = "Creating Full" + filename + " and Trun" + filename +
      " in " + args[3] + "\n";
      outFileName = dir0 + "info.txt";
    } else if (args[0].equalsIgnoreCase("file")) {
      m_headerProperties.setProperty("Grammar.StartPoint", "FILE");
      m_headerProperties.setProperty("Grammar.ShouldCreateFile", "false");
      // Reads the "Trun" count file written by database mode, e.g. "Trun2ST.ngc"; the report name
      // is built from N, backoff and the type suffixes below.
      String filename = "Trun" + args[1];
      outFileName = dir0 + args[1];
      if (args[1].equals("2")) {
        m_headerProperties.setProperty("Grammar.DistributionStructure",
        "BIGRAM");
      } else if (args[1].equals("3")) {
        m_headerProperties.setProperty("Grammar.DistributionStructure",
        "TRIGRAM");
      } else {
        Print.error("Wrong distribution structure. " + args[1]);
        End.exit(0);
      }
      if (args[2].equalsIgnoreCase("st")) {
        filename += "ST.ngc";
        outFileName += ("ST");
        m_headerProperties.setProperty("Grammar.BackoffType", "STANDARD");
      } else if (args[2].equalsIgnoreCase("kn")) {
        filename += "KN.ngc";
        outFileName += ("KN");
        m_headerProperties.setProperty("Grammar.BackoffType", "KNESSERNEY");
      } else {
        Print.error("Wrong backoff type. " + args[2]);
        End.exit(0);
      }
      m_headerProperties.setProperty("Grammar.InputFile", filename);
      // The slash is not forced here, but main adds it when it reads Grammar.OutputDir.
      m_headerProperties.setProperty("Grammar.OutputDir", dir0 + args[3]);
      forWritingInFile = "Data: " + args[3] + "\n";
      // ABS layout is args[5] "1" or "3", giving two or four zero coefficients, then args[6] "z"
      // for zerogram, then args[7] precision. E.g. "file 2 st d1 ABS 3 z 1e-4" reports to
      // dir0+"2STABS3Z.txt".
      if (args[4].equalsIgnoreCase("ABS")) {
        m_headerProperties.setProperty("Grammar.DistributionType", "ABSOLUTE_DISCOUNTING");
        if (args[5].equals("1")) {
          outFileName += "ABS1";
          m_headerProperties.setProperty("Grammar.DirichletCoefficient","0.0 0.0");
        } else if (args[5].equals("3")) {
          outFileName += "ABS3";
          m_headerProperties.setProperty("Grammar.DirichletCoefficient","0.0 0.0 0.0 0.0");
        } else {
          Print.error("wrong length parameter " + args[5]);
          End.exit(0);
        }
        if (args[6].equalsIgnoreCase("z")) {
          outFileName += "Z.txt";
          m_headerProperties.setProperty("Grammar.IsLowestLevelZerogram", "true");
        } else {
          outFileName += "D.txt";
          m_headerProperties.setProperty("Grammar.IsLowestLevelZerogram", "false");
        }
        m_headerProperties.setProperty("Grammar.Precision", args[7]);
      } else if (args[4].equalsIgnoreCase("JMB")) {
        m_headerProperties.setProperty("Grammar.DistributionType", "DIRICHLET");
        m_headerProperties.setProperty("Grammar.DirichletCoefficient", "0.0 0.0");
        m_headerProperties.setProperty("Grammar.FixedDirichlet", "true");
        m_headerProperties.setProperty("Grammar.IsLowestLevelZerogram", "true");
        m_headerProperties.setProperty("Grammar.BucketType", "0");
        if (args[1].equals("2")) {
          m_headerProperties.setProperty("Grammar.MinimumSamplesPerBucket", "0");
        } else if (args[1].equals("3")) {
          m_headerProperties.setProperty("Grammar.MinimumSamplesPerBucket", "0-0");
        }
        m_headerProperties.setProperty("Grammar.Precision", args[5]);
        outFileName += "JMB.txt";
      } else if (args[4].equalsIgnoreCase("JM")) {
        m_headerProperties.setProperty("Grammar.DistributionType", "DIRICHLET");
        m_headerProperties.setProperty("Grammar.DirichletCoefficient", "0.0 0.0");
        m_headerProperties.setProperty("Grammar.FixedDirichlet", "true");
        m_headerProperties.setProperty("Grammar.IsLowestLevelZerogram", "true");
        m_headerProperties.setProperty("Grammar.BucketType", "1");
        m_headerProperties.setProperty("Grammar.MinimumSamplesPerBucket", args[5]);
        m_headerProperties.setProperty("Grammar.Precision", args[6]);
        outFileName += "JM.txt";
      } else if (args[4].equalsIgnoreCase("DIR") || 
          args[4].equalsIgnoreCase("CUSTOM") ||
          args[4].equalsIgnoreCase("OPT") ||
          args[4].equalsIgnoreCase("MAN")) {
        if (args[4].equalsIgnoreCase("DIR")) {
          m_headerProperties.setProperty("Grammar.DistributionType", "DIRICHLET");
        } else if (args[4].equalsIgnoreCase("CUSTOM")) {
          m_headerProperties.setProperty("Grammar.DistributionType", "CUSTOM");
        } else if (args[4].equalsIgnoreCase("OPT")) {
          m_headerProperties.setProperty("Grammar.DistributionType", "OPTIMAL_DIRICHLET");
        } else {
          m_headerProperties.setProperty("Grammar.DistributionType", "MANUAL");
        }
        m_headerProperties.setProperty("Grammar.FixedDirichlet", "false");
        boolean ozero = args[5].equalsIgnoreCase("z");
        m_headerProperties.setProperty("Grammar.IsLowestLevelZerogram", ozero ? "true" : "false");
        // The minimum counts come from the best matching block in the JM report for the same N and
        // backoff, e.g. dir0+"3KNJM.txt", filtered by the data name args[3].
        String cmin = getOptCmin(outFileName+"JM.txt", Integer.parseInt(args[1]), args[3]).s1;
        m_headerProperties.setProperty("Grammar.MinimumSamplesPerBucket", cmin);
        m_headerProperties.setProperty("Grammar.Precision", args[6]);
        // OPT and MAN add "Opt", e.g. "3KNOptDirZ.txt", so their reports stay apart from DIR and
        // CUSTOM.
        if (args[4].equalsIgnoreCase("OPT") || args[4].equalsIgnoreCase("MAN")) { outFileName += "Opt"; }
        if (ozero) {
          outFileName += "DirZ.txt";
        } else {
          outFileName += "DirD.txt";
        }
      } else if (args[4].equalsIgnoreCase("dir1")) {
        // dir1 layout is args[5] "z" or other, args[6] minimum counts, args[7] precision, with
        // coefficients "0.5 0.0".
        m_headerProperties.setProperty("Grammar.DistributionType", "DIRICHLET");
        m_headerProperties.setProperty("Grammar.DirichletCoefficient", "0.5 0.0");
        m_headerProperties.setProperty("Grammar.FixedDirichlet", "false");
        boolean ozero = args[5].equalsIgnoreCase("z");
        m_headerProperties.setProperty("Grammar.IsLowestLevelZerogram", ozero ? "true" : "false");
        m_headerProperties.setProperty("Grammar.MinimumSamplesPerBucket", args[6]);
        m_headerProperties.setProperty("Grammar.Precision", args[7]);
        if (ozero) {
          outFileName += "DirZ.txt";
        } else {
          outFileName += "DirD.txt";
        }
      } else {
        Print.error("Wrong options...");
        End.exit(0);
      }
    }
    StringBucket sb = new StringBucket();
    sb.s1 = forWritingInFile;
    sb.s2 = outFileName;
    return sb;
  }
  
  /**
   * Scans a report file block by block: a header line, two skipped lines, then ngram-1 lines whose
   * first tokens form the cmin string, one skipped line, and a score line. Among blocks whose
   * header ends with data, it returns the cmin with the lowest second score number in s1 and that
   * score line in s2; both stay null when no block matches.
   */
  public static StringBucket getOptCmin(String filename, int ngram, String data) { 
    StringBucket output = new StringBucket();
    File file = new File(filename);
    if (!file.exists() || !file.canRead()) {Print.error("Illegal filename: " + filename); End.exit();}
    BufferedReader bre = null;
    try {
      bre = new BufferedReader(new FileReader(file));
      double d, bestScore = Double.MAX_VALUE;
      boolean relevant, active=true;
      String line, temp;
      StringTokenizer strtok;
      do {
        line = bre.readLine();
        if (line != null) {
          // Report headers written by parseInputLine are "Data: " plus the data name, so the
          // endsWith test picks blocks for one data set.
          if (line.endsWith(data)) {relevant = true;} else {relevant = false;}
          line = bre.readLine();
          line = bre.readLine();
          temp = bre.readLine();
          strtok = new StringTokenizer(temp);
          temp = strtok.nextToken();
          // For ngram 3 the first-token values of two lines, e.g. "5" and "10", join to "5-10",
          // the format main splits on dashes.
          for (int i=2;i<ngram;i++) {
            line = bre.readLine();
            strtok = new StringTokenizer(line);
            temp += "-"+strtok.nextToken();
          }
          line = bre.readLine();
          line = bre.readLine();
          strtok = new StringTokenizer(line);
          d = Double.parseDouble(strtok.nextToken());
          // The second number on the score line is compared; in main's FILE report that column is
          // the held-out-2 coding length.
          d = Double.parseDouble(strtok.nextToken());
          if (relevant && d < bestScore) {
            output.s1 = temp; output.s2 = line; bestScore = d;
          }
        }else {active = false;}
      } while (active);
      bre.close();
    } catch (IOException e) {
      e.printStackTrace();
      End.exit(0);
    }
    return output;
  }

  /**
   * Builds a digit-string network over these eleven words, allowing only the lengths listed in
   * Grammar.Lengths, and saves it as a .WND file with an HSH table name.
   */
  private static void createTIDIGITSLanguageModel(String outputdir, String filename) {
    final String[] words = {
        "oh",
        "one",
        "two",
        "three",
        "four",
        "five",
        "six",
        "seven",
        "eight",
        "nine",
        "zero" };
    // Allowed digit string lengths.
    String property = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.Lengths");
    StringTokenizer str = new StringTokenizer(property);
    int[] vals = new int[str.countTokens()];
    int maxval = 0;
    String p = "parameters are:";
    for (int i=0;i<vals.length;i++) {
      vals[i] = Integer.parseInt(str.nextToken());
      p += "\t"+vals[i];
      if (vals[i]>maxval) {maxval=vals[i];}
    }
    Print.dialog(p);
    p = "in vector it looks like:";
    // Index equals length, so the array needs maxval+1 slots; Lengths "1 3 5" gives
    // {false,true,false,true,false,true}.
    boolean[] seq = new boolean[maxval+1];
    for (int i=0;i<seq.length;i++) {seq[i]=false;}
    for (int i=0;i<vals.length;i++) {seq[vals[i]] = true;}
    for (int i=0;i<seq.length;i++) {p += "\t"+seq[i];}
    Print.dialog(p);
    Network net = Network.createDigitNetwork(words, seq);
    FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, "WND");
    String outputfile = outputdir + filename;
    Print.dialog("Saving network to: " + outputfile);
    String outputhashfile = FileNamesAndDirectories.substituteExtension(outputfile, "HSH");
    outputhashfile = (new File(outputhashfile)).getName();
    net.m_headerProperties.setProperty("Network.OutputHashtableFileName", outputhashfile);
    net.saveNetwork(outputfile);
  }

  /**
   * Builds a TIMIT model: TREE writes a word network, while UNIGRAM to FIVEGRAM count word or
   * phone n-grams, optionally add extra vocabulary and held-out data, and save the statistics.
   */
  private static void createTIMITLanguageModel(String outputdir, String filename) {
    String outputfile = outputdir + filename;
    String rootdir = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.DatabaseRootDir");
    m_oinclude_SA_sentences = m_headerProperties.getProperty("Grammar.IncludeSA", "true").equals("true");
    String property = m_headerProperties.getProperty("Grammar.DistributionStructure", "TREE");
    m_distributionStructure = DistributionStructure.getTypeAndExitOnError(property);
    property = m_headerProperties.getProperty("Grammar.PhoneLanguageModel", "true");
    boolean oisPhone = property.equals("true");
    TableOfLabels tol = null;
    if (oisPhone) {
      // Defaults to TIMIT48; a name that resolves to GENERIC is treated as a misspelling and ends
      // the run.
      property = m_headerProperties.getProperty("Grammar.PhoneTableOfLabels", "TIMIT48");
      TableOfLabels.Type type = TableOfLabels.Type.getType(property);
      if (type.equals(TableOfLabels.Type.GENERIC)) {
        Print.error("TOL recognized as generic, check spelling: " + property);
        End.exit(0);
      } else {
        Print.dialog("Using " + type.toString() + " for TIMIT phone LM.");
      }
      tol = new TableOfLabels(type);
    }
    if (m_distributionStructure == DistributionStructure.TREE) {
      generateTreeGrammar(rootdir, outputfile);
    } else {
      GramModel gram = null;
      String backoffType  = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.BackoffType");
      if (m_distributionStructure == DistributionStructure.UNIGRAM) {
        gram = generateTIMITNGrammar(oisPhone, tol, rootdir, outputfile, 1, backoffType);
      } else if (m_distributionStructure == DistributionStructure.BIGRAM) {
        gram = generateTIMITNGrammar(oisPhone, tol, rootdir, outputfile, 2, backoffType);
      } else if (m_distributionStructure == DistributionStructure.TRIGRAM) {
        gram = generateTIMITNGrammar(oisPhone, tol, rootdir, outputfile, 3, backoffType);
      } else if (m_distributionStructure == DistributionStructure.FOURGRAM) {
        gram = generateTIMITNGrammar(oisPhone, tol, rootdir, outputfile, 4, backoffType);
      } else if (m_distributionStructure == DistributionStructure.FIVEGRAM) {
        gram = generateTIMITNGrammar(oisPhone, tol, rootdir, outputfile, 5, backoffType);
      } else {
        Print.error("still unimplemented structure...");
        End.exit();
      }
      property = m_headerProperties.getProperty("Grammar.ShouldIncludeExtraWords", "false");
      // Extra vocabulary applies only to word models; phone models ignore it.
      if (!oisPhone && property.equalsIgnoreCase("true")) {
        property =
          m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.ExtraWordsSource");
        if (property.equals("ROOTDIR")) {
          property =
            m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.ExtraWords");
          updateVocabularyFromTIMITDatabase(gram, property);
        } else if (property.equals("FILE")) {
          property =
            m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.ExtraWords");
          updateVocabularyFromFile(gram, property);
        }
      }
      // Held-out text comes from a separate root and always skips "sa" files, whatever
      // Grammar.IncludeSA says.
      m_oheldOut =
        m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("Grammar.ShouldCreateHeldOutData");
      if (m_oheldOut) {
        Print.warning("Be aware that applying this on TIMIT database is absolute cheating!!!");
        Print.warning("It's only purpose is to help debug the routines.");
        String heldOutFile =
          m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.HeldOutOutputFileName");
        String heldOutRootDir =
          m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.HeldOutRootDir");
        readTIMITHeldOutData(oisPhone, tol, gram, heldOutRootDir);
        gram.saveHeldOutData(outputdir + heldOutFile);
      }
      gram.saveGramStatistics(outputdir + filename);
    }
  }

  /**
   * Hands the WSJ build to ReduxGramGenerator. It writes the full count structure to
   * "Full"+filename, then prunes contexts against the three held-out and test files, writing
   * "Trun"+filename.
   */
  private static void createWSJReduxLanguageModel(String outputDir, String filename) {
    String[] heldOut = new String[3];
    heldOut[0] = outputDir + "heldOut.hot";
    heldOut[1] = outputDir + "heldOut2.hot";
    heldOut[2] = outputDir + "test.hot";
    String property = m_headerProperties.getProperty("Grammar.DistributionStructure", "TREE");
    m_distributionStructure = DistributionStructure.getTypeAndExitOnError(property);
    // Depth is the structure's table index, so BIGRAM gives 2 and TRIGRAM 3; TREE would give 0.
    int nmodelDepth = DistributionStructure.getModelDepth(property);
    String databaseDir = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.DatabaseRootDir");
    databaseDir = FileNamesAndDirectories.forceEndingWithSlash(databaseDir);
    int nheldSize = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.HeldOutSize");
    int ntrainingSize = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.TrainingSize");
    String backoffType = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.BackoffType");
    GramModel.BackoffType backoff = GramModel.BackoffType.getTypeAndExitOnError(backoffType);
    String vocabType = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.VocabularyType");
    VocabularyType vType = VocabularyType.getTypeAndExitOnError(vocabType);
    ReduxGramGenerator rgg = new ReduxGramGenerator(nmodelDepth, databaseDir, outputDir, 
        nheldSize, ntrainingSize, backoff, vType);
    String fullFile = outputDir + "Full" + filename;
    String trunFile = outputDir + "Trun" + filename;
    rgg.saveStructure(fullFile, true);
    rgg.pruneContexts(heldOut, trunFile);
  }

  /**
   * Builds WSJ counts directly: loads a vocabulary by type and writes test and two held-out sets
   * of evenly spaced sentences. It then samples the remaining sentences at random into the model,
   * and for closed vocabularies into training.txt, and saves the statistics.
   */
  private static void createWSJLanguageModel(String outputdir, String filename) {
    String rootdir = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.DatabaseRootDir");
    rootdir = FileNamesAndDirectories.forceEndingWithSlash(rootdir);
    String temp = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.VocabularyType");
    VocabularyType vType = VocabularyType.getTypeAndExitOnError(temp);
    if (vType.equals(VocabularyType.CLOSED_5K)) {
      String dictionaryFileName = rootdir + "cd04/WSJ0/lng_modl/vocab/WLIST5C.NVP";
      loadWSJVocabulary(dictionaryFileName);
    } else if (vType.equals(VocabularyType.CLOSED_20K)) {
      String dictionaryFileName = rootdir + "cd04/WSJ0/lng_modl/vocab/WLIST20C.NVP";
      loadWSJVocabulary(dictionaryFileName);
    } else if (vType.equals(VocabularyType.OPEN_5K)) {
      String dictionaryFileName = rootdir + "cd04/WSJ0/lng_modl/vocab/WLIST5O.NVP";
      loadWSJVocabulary(dictionaryFileName);
    } else if (vType.equals(VocabularyType.OPEN_20K)) {
      String dictionaryFileName = rootdir + "cd04/WSJ0/lng_modl/vocab/WLIST20O.NVP";
      loadWSJVocabulary(dictionaryFileName);
    } else if (vType.equals(VocabularyType.OPEN)) {
      Print.dialog("Open dictionary selected. All Words from the training will be included.");
    }
    // The possessive "'s" is added as its own word after loadWSJVocabulary strips it from entries.
    Word.addWord("'s");
    Print.dialog("Vocabulary size is now (after loading vocabulary): " + Word.getNumberOfWords());
    String property = m_headerProperties.getProperty("Grammar.DistributionStructure", "TREE");
    m_distributionStructure = DistributionStructure.getTypeAndExitOnError(property);
    // TREE is refused here since only n-gram counts are built for WSJ.
    if (m_distributionStructure.equals(DistributionStructure.TREE)) {
      Print.error("Not supported distribution structure for WSJ database.");
      End.exit();
    }
    String backoffType  = m_headerProperties.getPropertyAndExitIfKeyNotFound("Grammar.BackoffType");
    GramModel.BackoffType bt = GramModel.BackoffType.getTypeAndExitOnError(backoffType);
    GramModel gram = null;
    if (m_distributionStructure.equals(DistributionStructure.UNIGRAM)) {
      gram = new GramModel(1, bt);
    } else if (m_distributionStructure.equals(DistributionStructure.BIGRAM)) {
      gram = new GramModel(2, bt);
    } else if (m_distributionStructure.equals(DistributionStructure.TRIGRAM)) {
      gram = new GramModel(3, bt);
    } else if (m_distributionStructure.equals(DistributionStructure.FOURGRAM)) {
      gram = new GramModel(4, bt);
    } else if (m_distributionStructure.equals(DistributionStructure.FIVEGRAM)) {
      gram = new GramModel(5, bt);
    } else {
      Print.error("Unknown distribution structure: " + m_distributionStructure.toString());
      End.exit();
    }
    int heldSize = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.HeldOutSize");
    Print.dialog("Desired held-out size is " + heldSize + " sentences.");
    // step = fullSize/heldSize, so heldSize 1625 gives step 1000; heldSize must be positive, as 0
    // makes the integer division throw.
    int fullSize = 1625000;
    int step = fullSize/heldSize;
    Print.dialog("Chosen step size is: " + step + " for desired heldOut sieze of: " + heldSize);
    // Each set takes one sentence every step sentences from a random offset in [0, step).
    int nextHeldOut1 = (int)(Math.random()*step);
    Print.dialog("First held-out-1 sentence is No. " + nextHeldOut1);
    int nextHeldOut2 = (int)(Math.random()*step);
    // The three offsets are kept distinct; since all three advance by the same step, distinct
    // offsets keep the sets disjoint.
    while (nextHeldOut2 == nextHeldOut1) { nextHeldOut2 = (int)(Math.random()*step); }
    Print.dialog("First held-out-2 sentence is No. " + nextHeldOut2);
    int nextTest = (int)(Math.random()*step);
    while (nextTest == nextHeldOut1 || nextTest == nextHeldOut2) { nextTest = (int)(Math.random()*step); }
    Print.dialog("First test sentence is No. " + nextTest);
    String trainingRoot = rootdir + "lmtrain/";
    String testFile = outputdir + "test.hot";
    // Test and held-out files are written before training is read, so their out-of-vocabulary
    // mapping uses only the loaded vocabulary.
    parseHeldOutWSJ(false, trainingRoot, testFile, nextTest, step);
    String heldOutFile = outputdir + "heldOut.hot";
    parseHeldOutWSJ(false, trainingRoot, heldOutFile, nextHeldOut1, step);
    String heldOutFile2 = outputdir + "heldOut2.hot";
    parseHeldOutWSJ(false, trainingRoot, heldOutFile2, nextHeldOut2, step);
    Print.dialog("Vocabulary size after creating test & held-out data: " + Word.getNumberOfWords());
    int desiredSize = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("Grammar.TrainingSize");
    // Fraction of all sentences to keep, e.g. a desired size of 162500 gives 0.1; the number kept
    // is random around that, minus the excluded held-out and test sentences.
    double choosingThreshold = (double)desiredSize/fullSize;
    DirectoryTree dt = new DirectoryTree(trainingRoot, "zna");
    String znafilename, textFile = outputdir + "training.txt";
    DataOutputStream dout = null;
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(textFile);
      dout = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
    } catch (IOException e) {
      e.printStackTrace();
    }
    int sentencesPassed = 0;
    String[] sentTokens;
    boolean oisAvailable;
    String sentence;
    StringTokenizer strTok;
    while ((znafilename = dt.nextFile())!=null){
      sentTokens = readWSJFile(znafilename);
      int numberOsentences = sentTokens.length;
      for (int i=0;i<numberOsentences;i++) {
        oisAvailable = true;
        // sentencesPassed counts every sentence in directory-walk order, matching parseHeldOutWSJ,
        // so the indices excluded here are the ones written to the held-out and test files
        // whenever both walks yield the same order.
        if (nextTest == sentencesPassed) { oisAvailable = false; nextTest += step; }
        if (nextHeldOut1 == sentencesPassed) { oisAvailable = false; nextHeldOut1 += step; }
        if (nextHeldOut2 == sentencesPassed) { oisAvailable = false; nextHeldOut2 += step; }
        sentencesPassed++;
        if (oisAvailable) {
          if (Math.random()<choosingThreshold) {
            sentence = sentTokens[i].toLowerCase();
            strTok = new StringTokenizer(sentence, " ");
            // OPEN passes the raw words and writes nothing to training.txt; closed vocabularies
            // replace unknown words with the out-of-vocabulary name and write each sentence as a
            // text line.
            if (vType.equals(VocabularyType.OPEN)) {
              String[] sent = new String[strTok.countTokens()];
              for (int j=0;j<sent.length;j++) { sent[j] = strTok.nextToken(); }
              gram.addText(sent);
            } else {
              String[] sent = new String[strTok.countTokens()];
              String word;
              for (int j=0;j<sent.length;j++) { 
                word = strTok.nextToken();
                if (Word.isWord(word)) { sent[j] = word; }
                else { sent[j] = Word.outOfVocabulary.getName(); }
              }
              gram.addText(sent);
              String sent2 = sent[0];
              for (int j=1;j<sent.length;j++) {sent2 += " "+sent[j];}
              sent2 += "\n";
              try {
                dout.writeBytes(sent2);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    }
    try {
      dout.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    Print.dialog("Vocabulary size after building counts: " + Word.getNumberOfWords());
    int nwords = Word.getNumberOfWords();
    Word w; GramModel.StatisticsNode sn;
    // Every vocabulary word with no statistics gets an empty node, so words never seen in training
    // still appear in the saved model; the loop starts at index 1.
    for (int i=1;i<nwords;i++) {
      w = Word.getWord(i);
      if (!gram.m_statistics.containsKey(w)) {
        sn = new GramModel.StatisticsNode();
        gram.m_statistics.put(w, sn);
      }
    }
    gram.saveGramStatistics(outputdir+filename);
  }

  /**
   * Writes the sampled training sentences as binary ints: per sentence a length then word IDs,
   * with -1 ending the stream. It uses the same exclusion and random threshold as
   * createWSJLanguageModel, and unlike parseHeldOutWSJ there is no leading sentence count.
   */
  public static void parseTrainingWSJ(boolean oincV, String rootdir, String outputfile, 
      int nextHeldOut1, int nextHeldOut2, int nextTest, int step, double choosingThreshold) {
    DirectoryTree dt = new DirectoryTree(rootdir, "zna");
    String znafilename;
    DataOutputStream dout = null;
    PrintWriter pw = null;
    File file = new File(outputfile);
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      dout = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
    } catch (IOException e) {
      e.printStackTrace();
    }
    int sentencesPassed = 0;
    String[] sentTokens;
    boolean oisAvailable;
    String sentence;
    StringTokenizer strTok;
    while ((znafilename = dt.nextFile())!=null){
      sentTokens = readWSJFile(znafilename);
      int numberOsentences = sentTokens.length;
      for (int i=0;i<numberOsentences;i++) {
        oisAvailable = true;
        if (nextTest == sentencesPassed) { oisAvailable = false; nextTest += step; }
        if (nextHeldOut1 == sentencesPassed) { oisAvailable = false; nextHeldOut1 += step; }
        if (nextHeldOut2 == sentencesPassed) { oisAvailable = false; nextHeldOut2 += step; }
        sentencesPassed++;
        if (oisAvailable) {
          if (Math.random()<choosingThreshold) {
            sentence = sentTokens[i].toLowerCase();
            strTok = new StringTokenizer(sentence, " ");
            Word[] sent = new Word[strTok.countTokens()];
            // oincV true looks up every token directly; false maps words failing Word.isWord to
            // Word.outOfVocabulary.
            if (oincV) {
              for (int j=0;j<sent.length;j++) { sent[j] = Word.getWord(strTok.nextToken()); }
            } else {
              String word;
              for (int j=0;j<sent.length;j++) { 
                word = strTok.nextToken();
                if (Word.isWord(word)) { sent[j] = Word.getWord(word); }
                else { sent[j] = Word.outOfVocabulary; }
              }
            }
            try {
              dout.writeInt(sent.length);
              for (int j=0;j<sent.length;j++) { dout.writeInt(sent[j].getID()); }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    try {
      dout.writeInt(-1);
      dout.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Selects sentences at global indices next, next+step, next+2*step and so on across all files.
   * It writes them as an int count followed by, per sentence, an int length and the word IDs; e.g.
   * step 1000 and next 37 takes indices 37, 1037, 2037 and so on.
   */
  public static void parseHeldOutWSJ(boolean oincV, String rootdir, String outputfile, 
      int next, int step) {
    DirectoryTree dt = new DirectoryTree(rootdir, "zna");
    String znafilename;
    String[] sentTokens;
    int numberOsentences;
    int passed = 0;
    ArrayList setOfSentences = new ArrayList();
    while ((znafilename = dt.nextFile())!=null){
      sentTokens = readWSJFile(znafilename);
      numberOsentences = sentTokens.length;
      // Files ending before the next wanted index are skipped by adding their sentence count,
      // without touching each sentence.
      if (next < passed + numberOsentences) {
        for (int i=0;i<numberOsentences;i++) {
          if (passed == next) {
            next += step;
            String tmp = sentTokens[i].toLowerCase();
            StringTokenizer str = new StringTokenizer(tmp, " ");
            Word[] snt = new Word[str.countTokens()];
            for (int j=0;j<snt.length;j++) {
              tmp = str.nextToken();
              if (oincV) {
                snt[j] = Word.getWord(tmp);
              } else {
                if (Word.isWord(tmp)) { snt[j] = Word.getWord(tmp); }
                else { snt[j] = Word.outOfVocabulary; }
              }
            }
            setOfSentences.add(snt);
          }
          passed++;
        }
      } else {
        passed += numberOsentences;
      }
    }
    Print.dialog("There are " + setOfSentences.size() + " sentences selected for " + outputfile);
    File file = new File(outputfile);
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
      dout.writeInt(setOfSentences.size());
      Word[] snt;
      for (int i=0;i<setOfSentences.size();i++) {
        snt = (Word[])setOfSentences.get(i);
        dout.writeInt(snt.length);
        for (int j=0;j<snt.length;j++) {
          dout.writeInt(snt[j].getID());
        }
      }
      dout.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Replaces the model's held-out set with rootdir+"test.hot", so later coding-length calls on the
   * same model measure test data until another file is loaded.
   */
  private static double getPerplexityOfWSJData(GramModel gm, String rootdir) {
    String filename = rootdir + "test.hot";
    gm.loadHeldOutData(filename);
    return gm.getAverageCodingLengthOfHeldOutData();
  }

  /**
   * Reads a word list, skips its first three lines, lowercases each entry and adds it to the
   * global vocabulary. Entries ending in "'s" are added by stem, e.g. "JONES'S" becomes "jones".
   */
  public static void loadWSJVocabulary(String filename) {
    File temp = new File(filename);
    int length = (int) temp.length();
    byte[] data = new byte[length];
    int i = 0;
    try {
      FileInputStream fin = new FileInputStream(temp);
      if (fin.read(data) < length) {
        System.err.println("Unexpected EOF encountered reading" + filename);
      }
      fin.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    String strData = new String(data);
    StringTokenizer strTok = new StringTokenizer(strData, "\n");
    strTok.nextToken();
    strTok.nextToken();
    strTok.nextToken();
    String word;
    boolean test;
    while (strTok.hasMoreTokens()) {
      word = strTok.nextToken();
      word = word.toLowerCase();
      if (!word.endsWith("'s")) {
        // A true result from Word.addWord is treated as a repeated word and ends the run; stems of
        // possessive entries are added without this check.
        test = Word.addWord(word);
        if (test) { Print.error("Something is wrong as this word has already appeared in the dictionary: " + word); End.exit();  }
      } else {
        word = word.substring(0, word.length() - 2);
        Word.addWord(word);
      }
    }
    Print.dialog("Vocabulary loaded; total size: " + Word.getNumberOfWords());
  }

  /**
   * Sums the model's sentence scores over every TIMIT .WRD file, skipping "sa" files unless
   * included, and returns the total divided by the word count. E.g. sentences of 5 and 7 words
   * divide by 12; the end-of-sentence marker is scored but not counted.
   */
  private static double getPerplexityOfTIMITData(GramModel gm, String rootdir) {
    TIMITPathOrganizer tpo = new TIMITPathOrganizer();
    DirectoryTree dt = new DirectoryTree(rootdir, "WRD");
    String wrdfilename;
    int numberOwords;
    String[] wrdTokens;
    int totalWords = 0;
    double totalPerplexity = 0.0;
    Word[] w;
    while ((wrdfilename = dt.nextFile()) != null) {
      tpo.interpretTIMITFilePath(wrdfilename);
      if (!m_oinclude_SA_sentences
          && tpo.getTextType().equalsIgnoreCase("sa"))
        continue;
      wrdTokens = readTIMITFile(wrdfilename);
      // A .WRD line holds start, end and word, so tokens come in threes and every third token
      // starting at index 2 is a word.
      numberOwords = wrdTokens.length / 3;
      w = new Word[numberOwords + 1];
      for (int i = 0; i < numberOwords; i++) {
        String word = wrdTokens[3 * i + 2].toLowerCase();
        w[i] = Word.getWord(word);
      }
      w[numberOwords] = Word.endOfSentence;
      totalWords += numberOwords;
      totalPerplexity += gm.getPerplexity(w);
    }
    Print.dialog("Total log-probability is: " + totalPerplexity);
    return totalPerplexity / totalWords;
  }

  /**
   * Adds each non-"sa" TIMIT word or phone sequence under rootdir to the model's held-out set,
   * using the same label mapping as training.
   */
  private static void readTIMITHeldOutData(boolean oisPhone, TableOfLabels tol,
      GramModel gram, String rootdir) {
    TIMITPathOrganizer tpo = new TIMITPathOrganizer();
    DirectoryTree dt;
    if (oisPhone) {
      dt = new DirectoryTree(rootdir, "PHN");
    } else {
      dt = new DirectoryTree(rootdir, "WRD");
    }
    String wrdfilename;
    int numberOwords;
    String[] wrdTokens;
    String[] word;
    while ((wrdfilename = dt.nextFile()) != null) {
      tpo.interpretTIMITFilePath(wrdfilename);
      if (!tpo.getTextType().equalsIgnoreCase("sa")) {
        wrdTokens = readTIMITFile(wrdfilename);
        numberOwords = wrdTokens.length / 3;
        word = new String[numberOwords];
        for (int i = 0; i < numberOwords; i++) {
          word[i] = wrdTokens[3 * i + 2].toLowerCase();
          if (oisPhone) {
            // "ax-h" is rewritten to "axh" before lookup, and each phone becomes the first label
            // of its group in the table.
            word[i] = tol.getFirstLabel(word[i].equals("ax-h") ? "axh" : word[i]);
          }
        }
        gram.addTextToHeldOutSet(word);
      }
    }
  }

  /**
   * Adds an empty statistics node for every word in the TIMIT files under rootdir that the model
   * lacks, so those words enter the vocabulary with no counts.
   */
  private static void updateVocabularyFromTIMITDatabase(GramModel gram,
      String rootdir) {
    TIMITPathOrganizer tpo = new TIMITPathOrganizer();
    DirectoryTree dt = new DirectoryTree(rootdir, "WRD");
    String wrdfilename;
    int numberOwords;
    String[] wrdTokens;
    String word;
    GramModel.StatisticsNode sn;
    Word w;
    while ((wrdfilename = dt.nextFile()) != null) {
      tpo.interpretTIMITFilePath(wrdfilename);
      if (!m_oinclude_SA_sentences
          && tpo.getTextType().equalsIgnoreCase("sa"))
        continue;
      wrdTokens = readTIMITFile(wrdfilename);
      numberOwords = wrdTokens.length / 3;
      for (int i = 0; i < numberOwords; i++) {
        word = wrdTokens[3 * i + 2].toLowerCase();
        w = Word.getWord(word);
        if (!gram.m_statistics.containsKey(w)) {
          sn = new GramModel.StatisticsNode();
          gram.m_statistics.put(w, sn);
        }
      }
    }
    Print.dialog("Vocabulary size is now: " + Word.getNumberOfWords());
  }

  /**
   * Reads a whitespace-separated file whose first token is a word count followed by that many
   * words, adding an empty statistics node for each new word; the name must end in "WRD",
   * case-sensitive.
   */
  private static void updateVocabularyFromFile(GramModel gram, String filename) {
    if (!filename.endsWith("WRD")) {
      Print.error("Wrong filename extension for vocabulary file: " + filename);
      End.exit();
    }
    File file = new File(filename);
    byte[] data = new byte[0];
    if (!file.exists() || !file.canRead()) {
      Print.error("Illegal filename: " + filename);
      End.exit();
    } else {
      try {
        int length = (int) file.length();
        data = new byte[length];
        FileInputStream fileInputStream = new FileInputStream(file);
        fileInputStream.read(data);
        fileInputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      String strData = new String(data);
      StringTokenizer st = new StringTokenizer(strData);
      String tok;
      Word word;
      GramModel.StatisticsNode sn;
      int size = Integer.parseInt(st.nextToken());
      for (int i = 0; i < size; i++) {
        tok = st.nextToken();
        word = Word.getWord(tok);
        // The backoff word is excluded so it never receives its own statistics node.
        if (word != Word.backoff && !gram.m_statistics.containsKey(word)) {
          sn = new GramModel.StatisticsNode();
          gram.m_statistics.put(word, sn);
        }
      }
    }
    Print.dialog("Vocabulary size is now: " + Word.getNumberOfWords());
  }

  /**
   *  The distribution is constructed in two steps. First the corpus is surfed 
   *  thru, and data structure is built. Later, the proper distribution is set
   *  using the observed data.
   * 
   * @param rootdir TIMIT root directory
   * @param outputfile network output file
   */
  private static void generateTreeGrammar(String rootdir, String outputfile) {
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", "WORDS");
    hp.setProperty("Network.OutputClass", "WORDS");
    hp.setProperty("Network.InputWordsAndOutputWordsAreSame", "true");
    Network net = new Network(hp);
    TIMITPathOrganizer tpo = new TIMITPathOrganizer();
    DirectoryTree dt = new DirectoryTree(rootdir, "WRD");
    String wrdfilename;
    int numberOwords;
    String[] wrdTokens;
    String words;
    while ((wrdfilename = dt.nextFile()) != null) {
      tpo.interpretTIMITFilePath(wrdfilename);
      if (!m_oinclude_SA_sentences
          && tpo.getTextType().equalsIgnoreCase("sa"))
        continue;
      wrdTokens = readTIMITFile(wrdfilename);
      numberOwords = wrdTokens.length / 3;
      words = "";
      for (int i = 0; i < numberOwords; i++) {
        words += wrdTokens[3 * i + 2].toLowerCase() + " ";
      }
      // Each sentence ends with "<EOS>" so the network records sentence ends as a word.
      words += "<EOS>";
      net.insertSentence(words);
    }
    // The network tables are updated from its hashtables after all sentences are inserted.
    net.updateTableFromIOHashtable(false);
    net.setInputEqualToOutput();
    // Only MAXIMUM_LIKELIHOOD, NO_DISTRIBUTION and KEEP_COUNTS are handled; any other type set in
    // main ends the run before anything is saved.
    if (m_distributionType == DistributionType.MAXIMUM_LIKELIHOOD) {
      net.uniformDistribution();
    } else if (m_distributionType == DistributionType.NO_DISTRIBUTION) {
      net.noDistribution();
    } else if (m_distributionType == DistributionType.KEEP_COUNTS) {
      Print.dialog("counts preserved...");
    } else {
      Print.error("New DistributionType: " + m_distributionType.toString()
          + "was not specified to Grammar.main() yet");
      End.exit();
    }
    // The hash table file name is the output path with HSH extension, stored without directories.
    String outputhashfile = FileNamesAndDirectories.substituteExtension(outputfile, "HSH");
    outputhashfile = (new File(outputhashfile)).getName();
    net.m_headerProperties.setProperty("Network.OutputHashtableFileName", outputhashfile);
    net.saveNetwork(outputfile);
    Print.dialog("there are this many words in timit: "
        + net.m_shortToOutput.length);
    Print.dialog("there are this many nodes in network: " + net.m_nvertices);
    Print.dialog("there are this many edges in network: " + net.m_nedges);
  }

  /**
   * Counts n-grams of depth n over TIMIT word files, or phone files when oisPhone is set, skipping
   * "sa" files unless included, and returns the model unsaved; the filename argument is not read
   * here.
   */
  private static GramModel generateTIMITNGrammar(boolean oisPhone,
      TableOfLabels tol, String rootdir, String filename, int n, String backoffType) {
    GramModel.BackoffType bt = GramModel.BackoffType.getTypeAndExitOnError(backoffType);
    GramModel gram = new GramModel(n, bt);
    TIMITPathOrganizer tpo = new TIMITPathOrganizer();
    DirectoryTree dt;
    // Phone models read .PHN files, whose lines share the start, end, label layout, so the same
    // every-third-token rule applies.
    if (oisPhone) {
      dt = new DirectoryTree(rootdir, "PHN");
    } else {
      dt = new DirectoryTree(rootdir, "WRD");
    }
    String wrdfilename;
    int numberOwords;
    String[] wrdTokens;
    String[] words;
    while ((wrdfilename = dt.nextFile()) != null) {
      tpo.interpretTIMITFilePath(wrdfilename);
      if (!m_oinclude_SA_sentences
          && tpo.getTextType().equalsIgnoreCase("sa"))
        continue;
      wrdTokens = readTIMITFile(wrdfilename);
      numberOwords = wrdTokens.length / 3;
      words = new String[numberOwords];
      for (int i = 0; i < numberOwords; i++) {
        words[i] = wrdTokens[3 * i + 2].toLowerCase();
        if (oisPhone) {
          words[i] = tol.getFirstLabel(words[i].equals("ax-h") ? "axh" : words[i]);
        }
      }
      gram.addText(words);
    }
    Print.dialog("there are this many words in timit: " + Word.getNumberOfWords());
    return gram;
  }

  /**
   * Returns every token of the file split on newlines and spaces, so a three-column line yields
   * three consecutive entries; callers divide the length by 3 to count lines.
   */
  public static String[] readTIMITFile(String filename) {
    File temp = new File(filename);
    int length = (int) temp.length();
    byte[] data = new byte[length];
    int i = 0;
    try {
      FileInputStream fin = new FileInputStream(temp);
      if (fin.read(data) < length) {
        System.err.println("Unexpected EOF encountered reading" + filename);
      }
      fin.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    String strData = new String(data);
    StringTokenizer strTok = new StringTokenizer(strData, "\n ");
    String[] retData = new String[strTok.countTokens()];
    while (strTok.hasMoreTokens()) {
      retData[i++] = strTok.nextToken();
    }
    return retData;
  }

  /**
   * Returns one entry per non-empty line; StringTokenizer drops empty tokens, so blank lines are
   * not counted as sentences and do not shift the sentence indices used for held-out selection.
   */
  public static String[] readWSJFile(String filename) {
    File temp = new File(filename);
    int length = (int) temp.length();
    byte[] data = new byte[length];
    int i = 0;
    try {
      FileInputStream fin = new FileInputStream(temp);
      if (fin.read(data) < length) {
        System.err.println("Unexpected EOF encountered reading" + filename);
      }
      fin.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    String strData = new String(data);
    StringTokenizer strTok = new StringTokenizer(strData, "\n");
    String[] retData = new String[strTok.countTokens()];
    while (strTok.hasMoreTokens()) {
      retData[i++] = strTok.nextToken();
    }
    return retData;
  }

  /**
   * Vocabulary choices for WSJ, named by the strings "C5K", "O5K", "C20K", "O20K" and "OPEN" as
   * they appear in Grammar.VocabularyType.
   */
  public static class VocabularyType extends SuperType {
    public static final VocabularyType CLOSED_5K = new VocabularyType("C5K");
        public static final VocabularyType OPEN_5K = new VocabularyType("O5K");
        public static final VocabularyType CLOSED_20K = new VocabularyType("C20K");
        public static final VocabularyType OPEN_20K = new VocabularyType("O20K");
        public static final VocabularyType OPEN = new VocabularyType("OPEN");
    
        protected VocabularyType(String strName) {m_strName = strName;}
    
        /**
         * Lookup table scanned by isValid and getTypeIndex; its size must match the five constants
         * filled in below.
         */
        protected static VocabularyType[] m_types = new VocabularyType[5];
        static {
          m_types[0] = CLOSED_5K; m_types[1] = OPEN_5K; m_types[2] = CLOSED_20K;
          m_types[3] = OPEN_20K; m_types[4] = OPEN;}
    
        /**
         * Exact, case-sensitive match against each type's toString().
         */
        public static boolean isValid(String typeIdentifierString) {
          for (int i = 0; i < m_types.length; i++) {
            if (typeIdentifierString.equals(m_types[i].toString())) return true;
          }
          return false;
        }
        private static int getTypeIndex(String typeIdentifierString) {
          for (int i = 0; i < m_types.length; i++) {
            if (typeIdentifierString.equals(m_types[i].toString())) return i;
          }
          return -1;
        }
        /**
         * Returns null for an unknown name, unlike getTypeAndExitOnError.
         */
        public final static VocabularyType getType(
            String typeIdentifierString) {
          if (isValid(typeIdentifierString)) {
            int nindex = getTypeIndex(typeIdentifierString);
            return m_types[nindex];
          } else
            return null;
        }
        /**
         * The return after End.exit satisfies the compiler; callers rely on a valid type or a
         * stopped run.
         */
        public final static VocabularyType getTypeAndExitOnError(
            String typeIdentifierString) {
          if (isValid(typeIdentifierString)) {
            int nindex = getTypeIndex(typeIdentifierString);
            return m_types[nindex];
          } else {
            Print.error(typeIdentifierString + " is not a valid Type.");
            End.exit();
            return null;
          }
        }
  }

  /**
   * Model shapes; the table order doubles as n-gram depth through getModelDepth.
   */
  public static class DistributionStructure extends SuperType {
    public static final DistributionStructure TREE = new DistributionStructure("TREE");
    public static final DistributionStructure UNIGRAM = new DistributionStructure("UNIGRAM");
    public static final DistributionStructure BIGRAM = new DistributionStructure("BIGRAM");
    public static final DistributionStructure TRIGRAM = new DistributionStructure("TRIGRAM");
    public static final DistributionStructure FOURGRAM = new DistributionStructure("FOURGRAM");
    public static final DistributionStructure FIVEGRAM = new DistributionStructure("FIVEGRAM");
    
    protected DistributionStructure(String strName) {m_strName = strName;}
    
    /**
     * Order is meaningful: TREE at 0 and UNIGRAM to FIVEGRAM at 1 to 5, so reordering would change
     * every depth returned by getModelDepth.
     */
    protected static DistributionStructure[] m_types = new DistributionStructure[6];
    static {
      m_types[0] = TREE; m_types[1] = UNIGRAM;
      m_types[2] = BIGRAM; m_types[3] = TRIGRAM; 
      m_types[4] = FOURGRAM; m_types[5] = FIVEGRAM;
    }
    
    /**
     * Returns -1 for an unknown name, since it is just the table index.
     */
    public static int getModelDepth(String typeIdentifierString) {
      return getTypeIndex(typeIdentifierString);
    }
    
    public static boolean isValid(String typeIdentifierString) {
      for (int i = 0; i < m_types.length; i++) {
        if (typeIdentifierString.equals(m_types[i].toString())) return true;
      }
      return false;
    }
    private static int getTypeIndex(String typeIdentifierString) {
      for (int i = 0; i < m_types.length; i++) {
        if (typeIdentifierString.equals(m_types[i].toString())) return i;
      }
      return -1;
    }
    public final static DistributionStructure getType(
        String typeIdentifierString) {
      if (isValid(typeIdentifierString)) {
        int nindex = getTypeIndex(typeIdentifierString);
        return m_types[nindex];
      } else
        return null;
    }
    public final static DistributionStructure getTypeAndExitOnError(
        String typeIdentifierString) {
      if (isValid(typeIdentifierString)) {
        int nindex = getTypeIndex(typeIdentifierString);
        return m_types[nindex];
      } else {
        Print.error(typeIdentifierString + " is not a valid Type.");
        End.exit();
        return null;
      }
    }
  }
  
  /**
   * Distribution choices for Grammar.DistributionType; main and generateTreeGrammar compare
   * against these constants by reference.
   */
  public static class DistributionType extends SuperType {
    public static final DistributionType MAXIMUM_LIKELIHOOD = new DistributionType("MAXIMUM_LIKELIHOOD");
    public static final DistributionType NO_DISTRIBUTION = new DistributionType("NO_DISTRIBUTION");
    public static final DistributionType KEEP_COUNTS = new DistributionType("KEEP_COUNTS");
    public static final DistributionType KATZ = new DistributionType("KATZ");
    public static final DistributionType KATZ2 = new DistributionType("KATZ2");
    public static final DistributionType DIRICHLET = new DistributionType("DIRICHLET");
    public static final DistributionType ABSOLUTE_DISCOUNTING = new DistributionType("ABSOLUTE_DISCOUNTING");
    public static final DistributionType NPLM = new DistributionType("NPLM");
    public static final DistributionType CUSTOM = new DistributionType("CUSTOM");
    public static final DistributionType OPTIMAL_DIRICHLET = new DistributionType("OPTIMAL_DIRICHLET");
    public static final DistributionType MANUAL = new DistributionType("MANUAL");
    protected DistributionType(String strName) {m_strName = strName;}
    /**
     * Size 11 must equal the number of constants listed below, or lookups would hit a null entry.
     */
    protected static DistributionType[] m_types = new DistributionType[11];
    static {
      m_types[0] = MAXIMUM_LIKELIHOOD; m_types[1] = NO_DISTRIBUTION;
      m_types[2] = KEEP_COUNTS; m_types[3] = KATZ; m_types[4] = KATZ2;
      m_types[5] = DIRICHLET; m_types[6] = ABSOLUTE_DISCOUNTING; m_types[7] = NPLM; m_types[8] = CUSTOM;
      m_types[9] = OPTIMAL_DIRICHLET; m_types[10] = MANUAL;
    }
    
    public static boolean isValid(String typeIdentifierString) {
      for (int i = 0; i < m_types.length; i++) {
        if (typeIdentifierString.equals(m_types[i].toString())) return true;
      }
      return false;
    }
    private static int getTypeIndex(String typeIdentifierString) {
      for (int i = 0; i < m_types.length; i++) {
        if (typeIdentifierString.equals(m_types[i].toString())) return i;
      }
      return -1;
    }
    public final static DistributionType getType(
        String typeIdentifierString) {
      if (isValid(typeIdentifierString)) {
        int nindex = getTypeIndex(typeIdentifierString);
        return m_types[nindex];
      } else
        return null;
    }
    
    public final static DistributionType getTypeAndExitOnError(
        String typeIdentifierString) {
      if (isValid(typeIdentifierString)) {
        int nindex = getTypeIndex(typeIdentifierString);
        return m_types[nindex];
      } else {
        Print.error(typeIdentifierString + " is not a valid Type.");
        End.exit();
        return null;
      }
    }
  }

  /**
   * Two-string holder: parseInputLine returns report text and report path, getOptCmin returns the
   * cmin string and its score line.
   */
  public static class StringBucket {
    public String s1, s2;
  }
  @SuppressWarnings("unused")
  private static class Bucket {protected float p1, p2;}
}
