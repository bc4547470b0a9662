/*
 * Benchmarks the same SVM problems across Weka's SMO and the external commands SVMTorch/SVMTest,
 * svm_learn/svm_classify and svmfutrain/svmfutest by writing bash scripts and then parsing what
 * they print. main chooses a mode from its arguments. Run with one argument at the benchmark root,
 * it writes train.bat and test.bat, fills each <dataset>/<scheme>/train/smo_options.txt from
 * m_tableOfLabels, and prints setup commands that rerun main in every train and test directory to
 * write script_train.bat or script_test.bat. The test scripts load models from the sibling
 * ../train directory, so training has to finish first. Run at the root with two non-boolean
 * arguments, parseTestFiles then turns every test output.txt into per-dataset .cor and .svs files.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.classifiers.SMO;
import weka.classifiers.SVMOptions;
import weka.core.Utils;

public class CompareSVMSoftware {

  /**
   * Command prefixes for the training step of each tool; those ending in te below are the testing
   * step. The Weka one goes through various.BuildAndSaveClassifier, and generateTrainScript
   * appends -d base.svmj, the model file the Weka test command later loads with -l.
   */
  private static final String m_jtr = "java -Xmx1024M various.BuildAndSaveClassifier -W weka.classifiers.SMO" ;
  private static final String m_ttr = "SVMTorch" ;
  private static final String m_ltr = "svm_learn" ;
  private static final String m_ftr = "svmfutrain" ;

  /**
   * generateTestScript appends -o -l <model> -T <arff> to this prefix, and
   * parseGivenTestFileForSupportVectors relies on exactly that token order when it reads the
   * echoed command back.
   */
  private static final String m_jte = "java -Xmx1024M weka.classifiers.SMO" ;
  private static final String m_tte = "SVMTest" ;
  private static final String m_lte = "svm_classify" ;
  private static final String m_fte = "svmfutest" ;

  /**
   * Maps a '<dataset>_<scheme>' key to its SMO option string; assigned once in the static block
   * and read by writeOptionsForGivenEntry.
   */
  private final static TableOfLabels m_tableOfLabels ;

  /**
   * Set in main from the second argument; when true the generated scripts keep each tool's full
   * output, otherwise they filter or discard it.
   */
  private static boolean m_odebug ;

  static
  {
    // Rows are key / option-string pairs in the same form as the table below.
    String[][] best_results_table = {
      {"soybean_allpairs", "-K 1 -E 2 -O -C 0.1"}, // best poly
      {"soybean_onevsrest", "-K 1 -C 1"}, // best poly

      {"vowel_allpairs", "-K 2 -G 1 -C 10"}, // best rbf
      {"vowel_onevsrest", "-K 2 -G 10 -C 10"}, // best rbf

      {"vowel_lsf_allpairs", "-K 2 -G 1 -C 1"}, // best rbf
      {"vowel_lsf_onevsrest", "-K 2 -G 10 -C 10"}, // best rbf

      {"pbvowel_uf1-2_allpairs", "-K 2 -G 10 -C 1"}, //best rbf
      {"pbvowel_uf1-2_onevsrest", "-K 2 -G 10 -C 10"}, //best rbf

      {"pbvowel_F0-3_allpairs", "-K 4 -E 4 -O -C 1"}, // best poly
      {"pbvowel_F0-3_onevsrest", "-K 2 -G 10 -C 10"}, // best rbf

      {"isolet_allpairs", "-K 1 -E 3 -C 10"}, //best poly
      {"isolet_onevsrest", "-K 4 -E 4 -C 0.1"}, // best poly

      {"eset_allpairs", "-K 4 -E 4 -C 1"}, // best poly
      {"eset_onevsrest", "-K 4 -O -E 4 -C 1"}, // best poly

      {"letters_allpairs", "-K 2 -G 10 -C 10"}, // best rbf
      {"letters_onevsrest", "-K 2 -G 10 -C 10"}, // best rbf

      {"satimage_allpairs", "-K 2 -G 1 -C 10"}, // best rbf
      {"satimage_onevsrest", "-K 2 -G 10 -C 1"}, // best rbf

      {"pendigits_allpairs", "-K 2 -G 1 -C 10"}, // best rbf
      {"pendigits_onevsrest", "-K 2 -G 1 -C 10"}, // best rbf

      {"timit_allpairs", "-K 2 -G 1 -C 1"}, // best rbf
      {"timit_onevsrest", "-K 2 -G 1 -C 1"} // best rbf
    } ;

    // This is the table m_tableOfLabels is built from, so editing it changes the smo_options.txt
    // files writeOptions produces; for example the key vowel_allpairs yields '-K 2 -G 10 -C 10'.
    String[][] time_comparison_table = {
      {"soybean_allpairs", "-K 1 -C 1"},
      {"soybean_onevsrest", "-K 1 -C 1"},

      {"vowel_allpairs", "-K 2 -G 10 -C 10"},
      {"vowel_onevsrest", "-K 2 -G 10 -C 10"},

      {"vowel_lsf_allpairs", "-K 2 -G 10 -C 10"},
      {"vowel_lsf_onevsrest", "-K 2 -G 10 -C 10"},

      {"pbvowel_uf1-2_allpairs", "-K 2 -G 10 -C 10"},
      {"pbvowel_uf1-2_onevsrest", "-K 2 -G 10 -C 10"},

      {"pbvowel_F0-3_allpairs", "-K 2 -G 10 -C 10"},
      {"pbvowel_F0-3_onevsrest", "-K 2 -G 10 -C 10"},

      {"isolet_allpairs", "-K 4 -E 4 -C 0.1"},
      {"isolet_onevsrest", "-K 4 -E 4 -C 0.1"},

      {"eset_allpairs", "-K 4 -O -E 4 -C 1"},
      {"eset_onevsrest", "-K 4 -O -E 4 -C 1"},

      {"letters_allpairs", "-K 2 -G 10 -C 10"},
      {"letters_onevsrest", "-K 2 -G 10 -C 10"},

      {"satimage_allpairs", "-K 2 -G 10 -C 1"},
      {"satimage_onevsrest", "-K 2 -G 10 -C 1"},

      {"pendigits_allpairs", "-K 2 -G 1 -C 10"},
      {"pendigits_onevsrest", "-K 2 -G 1 -C 10"},

      {"timit_allpairs", "-K 2 -G 1 -C 1"},
      {"timit_onevsrest", "-K 2 -G 1 -C 1"}
    } ;

    // Built once at class load; a key missing from the table only shows up later, as an error in
    // writeOptionsForGivenEntry.
    m_tableOfLabels = new TableOfLabels(time_comparison_table) ;
  }

  /** the main function */
  public static void main(String[] args) throws Exception
  {
    // Zero arguments or more than three print the usage text and exit with status 1.
    if (args.length < 1 || args.length > 3) {
      Print.dialog("Usage for train: <list of arff files> <debug: true/false> < file with SVM (Weka) options>") ;
      Print.dialog("Usage for test: <list of arff files> <debug: true/false>") ;
      Print.dialog("Usage for extracting results from test files: <any string> <any string> (shold be at root binarff directory)") ;
      Print.dialog("Usage for writing scripts: <any string> (note that should be at directory binarff and outputs to stdout)") ;
      System.exit(1) ;
    }

    // A single argument, whatever its value, runs the setup mode on the current directory.
    if (args.length == 1)
    {
      writeOptions(".") ;
      return ;
    }
    else if (args.length == 2 && !args[1].trim().toLowerCase().matches("true|false"))
    {
      // Two arguments whose second is not true or false (any case, surrounding spaces ignored)
      // select parsing of test outputs; the argument values themselves are not used.
      CompareSVMSoftware.parseTestFiles() ;
      return ;
    }

    String inputARFFList = args[0] ;
    // Reached with two arguments whose second is true/false, or with three arguments, where the
    // second is not checked; Boolean parsing gives true only for 'true', so any other text means
    // false.
    m_odebug = (new Boolean(args[1].trim().toLowerCase())).booleanValue() ;

    String outputScriptName = null ;
    // Two arguments mean test-script mode, three mean train-script mode.
    if (args.length == 2)
    {
      outputScriptName = "script_test.bat" ;
      CompareSVMSoftware.generateTestScript(inputARFFList, outputScriptName) ;

    }
    else
    {
      // Only the first line of the options file is used; it is split like a command line and
      // handed to SMO, whose settings generateTrainScript then translates for every tool.
      String[] lines = IO.readArrayOfStringsFromFile(args[2]) ;

      SMO smo = new SMO() ;
      String[] options = Utils.splitOptions(lines[0]) ;
      smo.setOptions(options) ;

      outputScriptName = "script_train.bat" ;
      CompareSVMSoftware.generateTrainScript(inputARFFList, outputScriptName, smo) ;
    }
  }

  /** extracts the results of the test output files into .cor and .svs files */
  private static void parseTestFiles()
  {
    String initialDirectory = "." ;
    String regularExpression = "output.txt" ;
    // Collects the output.txt files below the current directory, which test.bat and train.bat
    // create in each test and train directory.
    DirectoryTree directoryTree = new DirectoryTree(initialDirectory, regularExpression, true) ;
    String[] files = directoryTree.getFilesAsStrings() ;

    if (files == null || files.length < 1)
    {
      Print.error("No files named output.txt found below current directory!") ;
      System.exit(1) ;
    }

    String pattern ;
    String dataset, matrix, outFile, outputCorrect, outputSVs ;
    for (int i = 0; i < files.length; i++)
    {
      // need to process only test files
      pattern = "test" ;
      // Train outputs are skipped by a plain substring test for 'test' anywhere in the path.
      if (files[i].indexOf(pattern) == -1)
      {
        continue ;
      }

      Print.dialog(new StringBuffer("Processing ").append(files[i]).append("...").toString()) ;
      // Paths look like ./vowel/allpairs/test/output.txt, so the tokens are '.', the dataset and
      // the scheme, giving vowel_allpairs.cor and vowel_allpairs.svs in the current directory. A
      // path with fewer parts throws here, outside the try below.
      StringTokenizer stringTokenizer = new StringTokenizer(files[i], "/") ;
      stringTokenizer.nextToken() ; // this should be root
      dataset = stringTokenizer.nextToken() ; // this should be the labeled directory containing all matrices (this the dataset)
      matrix = stringTokenizer.nextToken() ; // this is the directory with the matrix (allpairs or onevsrest)

      // constructs output file names
      outFile = dataset + "_" + matrix ;
      outputCorrect = outFile + ".cor" ;
      outputSVs = outFile + ".svs" ;

      // Both parsers reread the same file; any exception stops the whole run with status 1,
      // keeping files already written for earlier datasets.
      try {
        CompareSVMSoftware.parseGivenTestFileForCorrects(files[i], outputCorrect) ;
        CompareSVMSoftware.parseGivenTestFileForSupportVectors(files[i], outputSVs) ;
      } catch (Exception ex) {
        ex.printStackTrace() ;
        Print.error(new StringBuffer("Error processing file ").append(files[i]).toString()) ;
        System.exit(1) ;
      }
    }
  }

  /** parses the given file for correct outputs */
  private static void parseGivenTestFileForCorrects(String fileName, String outputFileName) throws Exception
  {
    // Writes one line per recognised accuracy line, in file order, so the lines follow the order
    // in which the test script ran the tools for each ARFF file.
    BufferedReader bufferedReader = IO.openBufferedReader(fileName) ;
    BufferedWriter bufferedWriter = IO.openBufferedWriter(outputFileName) ;

    String s = null ;
    StringTokenizer stringTokenizer = null ;
    String line ;

    String pattern = null ;

    while ((s = bufferedReader.readLine()) != null)
    {
      line = s.trim() ;

      pattern = "Correctly Classified Instances" ;
      if (line.indexOf(pattern) != -1)
      {
        // The tokenizer's delimiters are the characters of the pattern, not the phrase, so its
        // letters and spaces are stripped and the first token is the first run of other
        // characters; for 'Correctly Classified Instances   95   95 %' that is 95.
        stringTokenizer = new StringTokenizer(line, pattern) ;
        bufferedWriter.write(new StringBuffer(stringTokenizer.nextToken()).append(IO.m_NEW_LINE).toString()) ;
        continue ;
      }

      pattern = "# Number of correct classifications :" ;
      if (line.indexOf(pattern) != -1)
      {
        // Same character-set trick: '#', ':', spaces and the phrase's letters are delimiters, so
        // the first token is the number after the colon.
        stringTokenizer = new StringTokenizer(line, pattern) ;
        bufferedWriter.write(new StringBuffer(stringTokenizer.nextToken()).append(IO.m_NEW_LINE).toString()) ;
        continue ;
      }

      pattern = "Accuracy on test set:" ;
      if (line.indexOf(pattern) != -1)
      {
        // Keeps the first word after the first '('; for a line like 'Accuracy on test set: 95.00%
        // (190 correct, 10 incorrect, 200 total)' this writes 190. A matching line with no '('
        // throws.
        stringTokenizer = new StringTokenizer(line, "(") ;
        stringTokenizer.nextToken() ;
        stringTokenizer = new StringTokenizer(stringTokenizer.nextToken()) ;
        bufferedWriter.write(new StringBuffer(stringTokenizer.nextToken()).append(IO.m_NEW_LINE).toString()) ;
        continue ;
      }

      pattern = "Correctly Classified Points:" ;
      if (line.indexOf(pattern) != -1)
      {
        // Again the pattern's characters act as delimiters, leaving the first number after the
        // colon.
        stringTokenizer = new StringTokenizer(line, pattern) ;
        bufferedWriter.write(new StringBuffer(stringTokenizer.nextToken()).append(IO.m_NEW_LINE).toString()) ;
        continue ;
      }
    }

    bufferedReader.close() ;
    bufferedWriter.close() ;
  }

  /** parses the given file for support vectors */
  private static void parseGivenTestFileForSupportVectors(String fileName, String outputFileName) throws Exception
  {
    // Writes one value per recognised line, in file order, into the .svs file.
    BufferedReader bufferedReader = IO.openBufferedReader(fileName) ;
    BufferedWriter bufferedWriter = IO.openBufferedWriter(outputFileName) ;

    String s = null ;
    StringTokenizer stringTokenizer = null ;
    String line ;

    String pattern = null ;
    while ((s = bufferedReader.readLine()) != null)
    {
      line = s.trim() ;

      // The echoed Weka test command (from echo $CMD in the test script) is used to find the saved
      // SMO model, which is loaded so its support-vector count can be written.
      pattern = "java -Xmx" ;
      if (line.indexOf(pattern) != -1)
      {
        // Six tokens are expected, matching the command generateTestScript builds from m_jte; a
        // shorter echoed line throws.
        stringTokenizer = new StringTokenizer(line) ;
        stringTokenizer.nextToken() ; //java
        stringTokenizer.nextToken() ; // -Xmx1024M
        stringTokenizer.nextToken() ; // classname
        stringTokenizer.nextToken() ; // "-o"
        stringTokenizer.nextToken() ; // "-l"
        String onlyFile = FileNamesAndDirectories.getFileNameFromPath(stringTokenizer.nextToken()) ; // "../train/..."
        onlyFile = FileNamesAndDirectories.substituteExtension(onlyFile, "svmj") ;
        // Going one level up from the output file's directory and then into train/ mirrors the
        // ../train/ path the test command used, e.g. vowel/allpairs/test leads to
        // vowel/allpairs/train/vowel.svmj.
        String dir = FileNamesAndDirectories.getPathFromFileName(fileName) ;
        dir = FileNamesAndDirectories.getParent(dir) ;

        String javaFile = FileNamesAndDirectories.concatenateTwoPaths(dir, new StringBuffer("train/").append(onlyFile).toString()) ;
        if ((new File(javaFile)).exists())
        {
          SMO smo = (SMO)Classifier.readClassifier(javaFile) ;
          bufferedWriter.write(new StringBuffer(String.valueOf(smo.getNumberOfSupportVectors())).append(IO.m_NEW_LINE).toString()) ;
        }
        else
        {
          // -1 marks a model file that is not there, so each echoed Weka command still produces
          // exactly one line.
          bufferedWriter.write(new StringBuffer("-1").append(IO.m_NEW_LINE).toString()) ;
        }
      }

      // The Weka block above has no continue, so its line is also checked against the remaining
      // patterns. Here the second whitespace-separated word of the line is kept.
      pattern = "support vectors in the model" ;
      if (line.indexOf(pattern) != -1)
      {
        stringTokenizer = new StringTokenizer(line) ;
        stringTokenizer.nextToken() ;
        bufferedWriter.write(new StringBuffer(stringTokenizer.nextToken()).append(IO.m_NEW_LINE).toString()) ;
        continue ;
      }

      pattern = "support vectors read" ;
      if (line.indexOf(pattern) != -1)
      {
        // Keeps the first word after the first '(' on the line.
        stringTokenizer = new StringTokenizer(line, "(") ;
        stringTokenizer.nextToken() ;
        stringTokenizer = new StringTokenizer(stringTokenizer.nextToken()) ;
        bufferedWriter.write(new StringBuffer(stringTokenizer.nextToken()).append(IO.m_NEW_LINE).toString()) ;
        continue ;
      }

      pattern = "Read SVM with" ;
      if (line.indexOf(pattern) != -1)
      {
        // The pattern's characters are delimiters, so the first token is the first run of
        // characters outside that set.
        stringTokenizer = new StringTokenizer(line, pattern) ;
        bufferedWriter.write(new StringBuffer(stringTokenizer.nextToken()).append(IO.m_NEW_LINE).toString()) ;
      }
    }

    bufferedReader.close() ;
    bufferedWriter.close() ;
  }

  /** generates scripts that tests all libraries */
  private static void generateTestScript(String inputARFFList, String outputScriptName)
  {
    // Each list entry is cut to its bare file name, so the script has to run in the directory
    // holding the ARFF files; the list written by the setup commands comes from find in that same
    // directory.
    String[] files = IO.readArrayOfStringsFromFile(inputARFFList) ;
    try {
      BufferedWriter bufferedWriter = IO.openBufferedWriter(outputScriptName) ;

      // the header
      bufferedWriter.write(new StringBuffer("#! /bin/bash").append(IO.m_NEW_LINE).toString()) ;

      // the bulk of the script
      for (int i = 0; i < files.length; i++)
      {
        // The ConvertARFF line written next has to produce base.torch, base.light and base.fu,
        // which the later commands read from the current directory, while model files come from
        // ../train.
        String fileName = FileNamesAndDirectories.getFileNameFromPath(files[i]) ;
        String baseName = FileNamesAndDirectories.deleteExtension(fileName) ;

        // converts data
        bufferedWriter.write(new StringBuffer("java -Xmx1024M various.ConvertARFF 0 ").append(fileName).append(" all > /dev/null").append(IO.m_NEW_LINE).toString()) ;

        // SMO
        String command = new StringBuffer(m_jte).append(" -o -l ../train/").append(baseName).append(".svmj").append(" -T ").append(baseName).append(".arff").toString() ;
        // Each command is stored in CMD, echoed so output.txt records it, then timed; that echo is
        // what parseGivenTestFileForSupportVectors reads back. Without debug only the accuracy
        // line passes grep, so support-vector lines from the tools are dropped; the setup commands
        // always pass debug true.
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD | grep 'Correctly Classified Instances'").append(IO.m_NEW_LINE).toString()) ;
        }

        // torch
        command = new StringBuffer(m_tte).append(" ../train/").append(baseName).append(".svmt ").append(" ").append(baseName).append(".torch").toString() ;
        // Each grep phrase is text that parseGivenTestFileForCorrects also matches, so the two
        // have to change together.
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD | grep 'Number of correct classifications'").append(IO.m_NEW_LINE).toString()) ;
        }

        // light
        command = new StringBuffer(m_lte).append(" ").append(baseName).append(".light ../train/").append(baseName).append(".svml ").append(baseName).append("_svml_out.txt").toString() ;
        // svm_classify gets a third file name, base_svml_out.txt, which is left in the test
        // directory.
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD | grep 'Accuracy on test set'").append(IO.m_NEW_LINE).toString()) ;
        }

        // fu
        command = new StringBuffer(m_fte).append(" -f ").append(baseName).append(".fu -s ../train/").append(baseName).append(".svmf").toString() ;
        // -f names the converted data and -s the base.svmf file the train script wrote with the
        // same flag.
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD | grep 'Correctly Classified Points'").append(IO.m_NEW_LINE).toString()) ;
        }

      }

      // The writer is closed only on success; on an exception the trace is printed and the program
      // exits with status 1.
      bufferedWriter.close() ;
    } catch (Exception ex) {
      ex.printStackTrace() ;
      Print.error(new StringBuffer("Error generating ").append(outputScriptName).toString()) ;
      System.exit(1) ;
    }
  }

  /** generates scripts that trains all libraries */
  private static void generateTrainScript(String inputARFFList, String outputScriptName, SMO smo)
  {
    // The parsed SMO settings are translated into each tool's flag syntax once, and the same
    // translation is used for every ARFF file in the list.
    SVMOptions sVMOptions = SVMOptions.getSVMOptions(smo) ;

    String[] files = IO.readArrayOfStringsFromFile(inputARFFList) ;
    try {
      BufferedWriter bufferedWriter = IO.openBufferedWriter(outputScriptName) ;

      // the header
      bufferedWriter.write(new StringBuffer("#! /bin/bash").append(IO.m_NEW_LINE).toString()) ;

      // the bulk of the script
      for (int i = 0; i < files.length; i++)
      {
        String fileName = FileNamesAndDirectories.getFileNameFromPath(files[i]) ;

        // converts data
        bufferedWriter.write(new StringBuffer("java -Xmx1024M various.ConvertARFF 0 ").append(fileName).append(" all > /dev/null").append(IO.m_NEW_LINE).toString()) ;

        String baseName = FileNamesAndDirectories.deleteExtension(fileName) ;

        // SMO
        String command = new StringBuffer(m_jtr).append(" ").append(sVMOptions.toWeka()).append(" -t ").append(baseName).append(".arff -d ").append(baseName).append(".svmj").toString() ;
        // Without debug, Weka's output goes to weka_train_<base>.out and only its lines containing
        // 'build' are printed.
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          String t = new StringBuffer("weka_train_").append(baseName).append(".out").toString() ;
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD > ").append(t).append("; grep build ").append(t).append(IO.m_NEW_LINE).toString()) ;
        }

        // torch
        command = new StringBuffer(m_ttr).append(" ").append(sVMOptions.toTorch()).append(" ").append(baseName).append(".torch").append(" ").append(baseName).append(".svmt").toString() ;
        // Without debug the other tools' output is discarded; the echoed command and bash's time
        // report still reach output.txt through train.bat's redirection.
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD &> /dev/null").append(IO.m_NEW_LINE).toString()) ;
        }
        // Each converted input is deleted right after its tool has trained, while the .arff and
        // the four model files (.svmj, .svmt, .svml, .svmf) stay for the test script.
        bufferedWriter.write(new StringBuffer("rm ").append(baseName).append(".torch").append(IO.m_NEW_LINE).toString()) ;

        // light
        command = new StringBuffer(m_ltr).append(" ").append(sVMOptions.toLight()).append(" ").append(baseName).append(".light").append(" ").append(baseName).append(".svml").toString() ;
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD &> /dev/null").append(IO.m_NEW_LINE).toString()) ;
        }
        bufferedWriter.write(new StringBuffer("rm ").append(baseName).append(".light").append(IO.m_NEW_LINE).toString()) ;

        // fufu
        command = new StringBuffer(m_ftr).append(" ").append(sVMOptions.toFu()).append(" -f ").append(baseName).append(".fu").append(" -s ").append(baseName).append(".svmf").toString() ;
        if (m_odebug) {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD").append(IO.m_NEW_LINE).toString()) ;
        } else {
          bufferedWriter.write(new StringBuffer("CMD='").append(command).append("'; echo $CMD; time $CMD &> /dev/null").append(IO.m_NEW_LINE).toString()) ;
        }
        bufferedWriter.write(new StringBuffer("rm ").append(baseName).append(".fu").append(IO.m_NEW_LINE).toString()) ;

      }

      bufferedWriter.close() ;
    } catch (Exception ex) {
      ex.printStackTrace() ;
      Print.error(new StringBuffer("Error generating ").append(outputScriptName).toString()) ;
      System.exit(1) ;
    }
  }

  /** produces a main script for running the train experiments
   * the rootDirectory is used to find the names of the benchmarks */
  private static void writeRunBatchForTrain(String rootDirectory)
  {
    // Each entry the tree returns is treated as a dataset by its last path component, and the
    // script cds into its allpairs/train and onevsrest/train directories.
    DirectoryTree directoryTree = new DirectoryTree(rootDirectory, true) ;
    String[] dirs = directoryTree.getFilesAsStrings() ;

    // writes the running batch file for train
    Vector script = new Vector(20) ;
    script.add("#!/bin/bash") ;
    // DIR is captured once so every later cd is absolute from the starting directory rather than
    // relative to the previous cd.
    script.add("DIR=`pwd`") ;

    for (int i = 0; i < dirs.length; i++)
    {
      String dir = new StringBuffer(String.valueOf(FileNamesAndDirectories.getFileNameFromPath(dirs[i]))).append("/allpairs/train/").toString() ;
      script.add(new StringBuffer("cd $DIR/").append(dir).toString()) ;
      // stdout and stderr, including bash's time report, go to output.txt in the train directory;
      // parseTestFiles skips these unless 'test' occurs elsewhere in the path.
      script.add("./script_train.bat &> output.txt") ;

      dir = new StringBuffer(String.valueOf(FileNamesAndDirectories.getFileNameFromPath(dirs[i]))).append("/onevsrest/train/").toString() ;
      script.add(new StringBuffer("cd $DIR/").append(dir).toString()) ;
      script.add("./script_train.bat &> output.txt") ;
    }

    String trainBatch = "train.bat" ;
    IO.writeVectorOfStringsToFile(trainBatch, script) ;
    // The object is created only for the chmod it runs, so ./train.bat can be started directly.
    new RunExternalProgram("chmod a+x " + trainBatch) ;
  }

  /** produces a main script for running the test experiments
   * the rootDirectory is used to find the names of the benchmarks */
  private static void writeRunBatchForTest(String rootDirectory)
  {
    // Mirror of writeRunBatchForTrain for the test directories; the output.txt files written here
    // are the ones parseTestFiles reads.
    DirectoryTree directoryTree = new DirectoryTree(rootDirectory, true) ;
    String[] dirs = directoryTree.getFilesAsStrings() ;

    // writes the running batch file for test
    Vector script = new Vector(20) ;
    script.add("#!/bin/bash") ;
    script.add("DIR=`pwd`") ;

    for (int i = 0; i < dirs.length; i++)
    {
      String dir = new StringBuffer(String.valueOf(FileNamesAndDirectories.getFileNameFromPath(dirs[i]))).append("/allpairs/test/").toString() ;
      script.add(new StringBuffer("cd $DIR/").append(dir).toString()) ;
      script.add("./script_test.bat &> output.txt") ;

      dir = new StringBuffer(String.valueOf(FileNamesAndDirectories.getFileNameFromPath(dirs[i]))).append("/onevsrest/test/").toString() ;
      script.add(new StringBuffer("cd $DIR/").append(dir).toString()) ;
      script.add("./script_test.bat &> output.txt") ;
    }

    String testBatch = "test.bat" ;
    IO.writeVectorOfStringsToFile(testBatch, script) ;
    // chmod a+x so ./test.bat can be started directly.
    new RunExternalProgram("chmod a+x " + testBatch) ;
  }

  /** writes the options file of each experiment */
  private static void writeOptions(String rootDirectory)
  {
    // generates the main batch scripts for train and test
    CompareSVMSoftware.writeRunBatchForTrain(rootDirectory) ;
    // train.bat and test.bat go to the working directory, not rootDirectory; main passes '.', so
    // the two coincide.
    CompareSVMSoftware.writeRunBatchForTest(rootDirectory) ;

    DirectoryTree directoryTree = new DirectoryTree(rootDirectory, true) ;
    String[] dirs = directoryTree.getFilesAsStrings() ;

    // The rest is printed as bash lines; run as a script, they create script_train.bat and
    // script_test.bat in every train and test directory.
    Print.dialog("#!/bin/bash") ;
    Print.dialog("DIR=`pwd`") ;

    for (int i = 0; i < dirs.length; i++)
    {
      // Every dataset needs both an _allpairs and an _onevsrest row in the table, or
      // writeOptionsForGivenEntry raises an error.
      String dir = FileNamesAndDirectories.getFileNameFromPath(dirs[i]) ;

      // all-pairs
      CompareSVMSoftware.writeOptionsForGivenEntry(dir, "allpairs") ;

      // one-vs-rest
      CompareSVMSoftware.writeOptionsForGivenEntry(dir, "onevsrest") ;
    }
  }

  /** writes the given options of a given entry in the table to the smo_options file and the
   * commands for generating the scripts that train and test */
  private static void writeOptionsForGivenEntry(String dir, String scheme)
  {
    // Looks up '<dir>_<scheme>', e.g. 'isolet_onevsrest', and uses element 1 of the returned
    // labels as the option string, here '-K 4 -E 4 -C 0.1'.
    String[] allOptions = m_tableOfLabels.getLabels(m_tableOfLabels.getEntry(new StringBuffer(String.valueOf(dir)).append("_").append(scheme).toString())) ;
    if (allOptions == null)
    {
      End.throwError(new StringBuffer("Could not find entry ").append(dir).append("_").append(scheme).append(" in table:\n").append(m_tableOfLabels).toString()) ;
    }
    String options = allOptions[1] ;

    // writes the options file
    String optionsFile = new StringBuffer(String.valueOf(dir)).append("/").append(scheme).append("/train/smo_options.txt").toString() ;
    // The file lands in the train directory, where the printed train command passes it as main's
    // third argument and only its first line is read.
    IO.writeStringToFile(optionsFile, options) ;

    // writes the commands for generating the scripts
    String command = new StringBuffer("cd $DIR/").append(dir).append("/").append(scheme).append("/train; ").append("find -name '*.arff' > arff.list; ").append("java various.CompareSVMSoftware arff.list true smo_options.txt; chmod a+x script_train.bat").toString() ;
    // Train setup: list the ARFF files with find, rerun this class in train mode with debug true,
    // then make script_train.bat executable.
    Print.dialog(command) ;

    command = new StringBuffer("cd $DIR/").append(dir).append("/").append(scheme).append("/test; ").append("find -name '*.arff' > arff.list; ").append("java various.CompareSVMSoftware arff.list true; chmod a+x script_test.bat").toString() ;
    // Test setup takes two arguments, so main writes script_test.bat; the test directory gets no
    // options file because testing only reads the trained models.
    Print.dialog(command) ;
  }

}
