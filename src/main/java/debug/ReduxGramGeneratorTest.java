/*
 * Command-line driver that either builds an n-gram model with ReduxGramGenerator, saving a full
 * structure and a pruned one, or reloads one of those saved files through ReduxGramGenerator or
 * GramModel to check that it loads. interpretInput must run first: it fills the static depth,
 * training size, backoff and file-name fields that main reads, and it appends a training-size
 * subdirectory to the output directory. The held-out paths in main are built from that final
 * directory. A first argument of "test" instead runs a small check on four toy sentences and
 * exits.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.GramModel;
import edu.ucsd.tree.Grammar;
import edu.ucsd.tree.Network;
import edu.ucsd.tree.ReduxGramGenerator;

/**
 * This is the class for testing the ReduxGramGenerator.
 */
public class ReduxGramGeneratorTest {
  /**
   * Output directory, that also serves as a temporary directory.
   * Should be in the form /dir1/dir2/.
   */
  private static String m_outputDir = "/data1/simulations/lmodel/";

  /**
   * Database root directory.
   * Should be in the form /dirDB/.
   */
  private static String m_databaseDir = "/data2/wsj0/";

  /**
   * Usage instructions printed when the arguments are insufficient or wrong.
   */
  private static String m_usage =
      "Usage: java debug.ReduxGramGeneratorTest {create|load|loadGM|loadtrun|loadtrunGM}  databaseDir outputDir modelDepth trainingSize {ST|KN}\n";
  static{
      // The usage text is assembled in a static block, so it is complete before interpretInput can
      // print it.
      m_usage += "\nstring input values can be replaced with \"dflt\" in which " +
      "case the default value is used or \"dflt/*\" in which case default value is " +
      "added as a prefix to /*.\n";
      m_usage += "Allowed training sizes are: 100, 300, 1K, 3K, 10K, 30K, 100K, 300K, 1M, 1M7\n";
      m_usage += "Example that creates the dataset:\n"+
                 "java -Xms128M -Xmx1024M debug.ReduxGramGeneratorTest create dflt dflt/test1 2 10K ST\n";
      m_usage += "This line asks for creation of bigram(2) with 10K sentences in training set, with ST backoff.\n"+
                 " If train.hot does not exist in the outputDir, the train and heldout sets are created.\n"+
                 "This ensures that all the combinations for the ngram and backoffs are created on the same data.\n\n";
      m_usage += "The other loading options were added for quick testing if the created files can be successfully loaded.\n";
  }

  /**
   * Set from args[3]; it is the n-gram order, for example 2 for a bigram.
   */
  private static int m_nmodelDepth;
  /**
   * Sentence count parsed from args[4]; the "1M7" spelling maps to 1700000.
   */
  private static int m_ntrainingSize;
  /**
   * Held-out size passed to the generator on create; no argument changes it.
   */
  private static int m_nheldOutSize = 2500;

      /**
   * The vocabulary type used when creating the model.
   */
  private static Grammar.VocabularyType m_vocabularyType =
      Grammar.VocabularyType.OPEN_20K;

  /**
   * Chosen from args[5]: STANDARD for "st", KNESSERNEY for "kn".
   */
  private static GramModel.BackoffType m_backoff;
  /**
   * Built as outputDir + "Full" or "Trun" + depth + "ST" or "KN" + ".ngc", so depth 2, size 10K
   * and ST give ".../10K/Full2ST.ngc".
   */
  private static String m_fullFile;
  private static String m_trunFile;

  /**
   * Interprets command line arguments or, if insufficient information is
   * provided, puts out usage instructions.
   * @param args args from command line.
   */
  private static void interpretInput(String[] args) {
    // "test" is checked before the argument count, so it works as the only argument; runTest is
    // followed by an exit, so main never continues.
    if(args.length >0){
      if (args[0].equalsIgnoreCase("test")){
        Print.dialog("Entering secret test option...");
        runTest();
        End.exit(0);
      }
    }
    for (int i = 0; i < args.length; i++) {
      Print.dialog("arg[" + i + "]=" + args[i]);
    }

    // Fewer than six arguments print usage and exit with status 0.
    if (args.length < 6) {
      Print.dialog(m_usage);
      End.exit(0);
    }

    Print.dialog("Database root directory argument: " + args[1]);
    // A "dflt" value keeps the built-in default, and the result always ends with a slash so file
    // names can be appended directly.
    m_databaseDir = interpretArgument(args[1], m_databaseDir);
    Print.dialog("Database root directory is: " + m_databaseDir);

    Print.dialog("Output directory argument: " + args[2]);
    m_outputDir = interpretArgument(args[2], m_outputDir);
    Print.dialog("Temporary output directory: " + m_outputDir);

    Print.dialog("Model depth argument: " + args[3]);
    m_nmodelDepth = Integer.parseInt(args[3]);
    Print.dialog("Model depth is: " + m_nmodelDepth);

    // Sizes are matched case-insensitively, so "10k" equals "10K"; each accepted size sets the
    // sentence count and appends its own subdirectory, with "1m7" going to "FM/".
    if (args[4].equalsIgnoreCase("100")) {
      m_ntrainingSize = 100;
      m_outputDir += "100/";
    }else if (args[4].equalsIgnoreCase("300")) {
      m_ntrainingSize = 300;
      m_outputDir += "300/";
    }else if (args[4].equalsIgnoreCase("1K")) {
      m_ntrainingSize = 1000;
      m_outputDir += "1K/";
    }else if (args[4].equalsIgnoreCase("3K")) {
      m_ntrainingSize = 3000;
      m_outputDir += "3K/";
    }else if (args[4].equalsIgnoreCase("10K")) {
      m_ntrainingSize = 10000;
      m_outputDir += "10K/";
    }else if (args[4].equalsIgnoreCase("30K")) {
      m_ntrainingSize = 30000;
      m_outputDir += "30K/";
    }
    else if (args[4].equalsIgnoreCase("100k")) {
      m_ntrainingSize = 100000;
      m_outputDir += "100K/";
    }
    else if (args[4].equalsIgnoreCase("300k")) {
      m_ntrainingSize = 300000;
      m_outputDir += "300K/";
    }
    else if (args[4].equalsIgnoreCase("1m")) {
      m_ntrainingSize = 1000000;
      m_outputDir += "1M/";
    }
    else if (args[4].equalsIgnoreCase("1m7")) {
      m_ntrainingSize = 1700000;
      m_outputDir += "FM/";
    }
    else {
      Print.dialog("Unsupported training size: " + args[4]);
      Print.dialog(m_usage);
      End.exit(0);
    }
    Print.dialog("Output directory is: " + m_outputDir);

    // File names are built here, after the size subdirectory is added, so each training size gets
    // its own Full and Trun files.
    if (args[5].equalsIgnoreCase("st")) {
      m_backoff = GramModel.BackoffType.STANDARD;
      m_fullFile = m_outputDir + "Full" + m_nmodelDepth + "ST" + ".ngc";
      m_trunFile = m_outputDir + "Trun" + m_nmodelDepth + "ST" + ".ngc";
    }else if (args[5].equalsIgnoreCase("kn")) {
      m_backoff = GramModel.BackoffType.KNESSERNEY;
      m_fullFile = m_outputDir + "Full" + m_nmodelDepth + "KN" + ".ngc";
      m_trunFile = m_outputDir + "Trun" + m_nmodelDepth + "KN" + ".ngc";
    }else{
      Print.dialog("Wrong option for backoff distribution: " + args[5]);
      Print.dialog(m_usage);
      End.exit(0);
    }

    Print.dialog("Full filename is: " + m_fullFile);
    Print.dialog("Truncated filename is: " + m_trunFile);
  }

  public static void main(String[] args) {

    interpretInput(args);

    // These three evaluation files are used only by the create option, where they are passed to
    // pruneContexts.
    String heldOut[] = new String[3];
    heldOut[0] = m_outputDir + "heldOut.hot";
    heldOut[1] = m_outputDir + "heldOut2.hot";
    heldOut[2] = m_outputDir + "test.hot";

    // create saves the full structure before pruning into the Trun file; the load options
    // construct an object and discard it, so success just means the constructor returned.
    if (args[0].equalsIgnoreCase("create")) {
      ReduxGramGenerator rgg = new ReduxGramGenerator(m_nmodelDepth, m_databaseDir,
          m_outputDir, m_nheldOutSize, m_ntrainingSize, m_backoff, m_vocabularyType);
      rgg.saveStructure(m_fullFile, true);
      rgg.pruneContexts(heldOut, m_trunFile);
    }else if (args[0].equalsIgnoreCase("load")){
      new ReduxGramGenerator(m_fullFile);
    }else if (args[0].equalsIgnoreCase("loadGM")){
      new GramModel(m_fullFile);
    }else if (args[0].equalsIgnoreCase("loadTrun")){
      new ReduxGramGenerator(m_trunFile);
    }else if (args[0].equalsIgnoreCase("loadTrunGM")){
      new GramModel(m_trunFile);
    }else{
      Print.dialog("Wrong option: " + args[0]);
      Print.dialog(m_usage);
      End.exit(0);
    }
  }

  /**
   * A bare "dflt" returns the default; "dflt/xyz" drops the first five characters "dflt/" and
   * appends "xyz", so "dflt/test1" with default "/data1/simulations/lmodel/" gives
   * "/data1/simulations/lmodel/test1/" once the slash is forced.
   */
  private static String interpretArgument(String arg, String dflt){
    String result;
    if (!arg.startsWith("dflt")){
      result = arg;
    }else{
      if(arg.length() == 4) {
        result = dflt;
      }else{
        result = (new StringBuffer(String.valueOf(dflt))).append(arg.substring(5)).toString();
      }
    }
    return FileNamesAndDirectories.forceEndingWithSlash(result);
  }

  private static void runTest(){

     // Bigram and trigram generators with both backoff types are fed the same sentences, giving
     // four directly comparable models.
     ReduxGramGenerator rgg1 =
      new ReduxGramGenerator(2, GramModel.BackoffType.STANDARD);
     ReduxGramGenerator rgg2 =
      new ReduxGramGenerator(2, GramModel.BackoffType.KNESSERNEY);
     ReduxGramGenerator rgg3 =
        new ReduxGramGenerator(3, GramModel.BackoffType.STANDARD);
     ReduxGramGenerator rgg4 =
        new ReduxGramGenerator(3, GramModel.BackoffType.KNESSERNEY);

     // Each row is replaced by its own array below, so rows differ in length; the first sentence
     // has four words, the rest five.
     String sentences[][] = new String[4][5];

     sentences[0] = new String[] {"a", "b", "c", "a"};
     sentences[1] = new String[] {"b", "a", "c", "c","b"};
     sentences[2] = new String[] {"c", "a", "a", "b", "a"};
     sentences[3] = new String[] {"b", "a", "c", "a", "b"};

     for (int i = 0; i < sentences.length; i++) {
       Print.dialog("Sentence " + i + " length is " + sentences[i].length + ".");
        rgg1.addText(sentences[i]);
        rgg2.addText(sentences[i]);
        rgg3.addText(sentences[i]);
        rgg4.addText(sentences[i]);
     }

     rgg1.saveStructure("e:/research/dump/rgg1.ngc", true);
     rgg2.saveStructure("e:/research/dump/rgg2.ngc", true);
     rgg3.saveStructure("e:/research/dump/rgg3.ngc", true);
     rgg4.saveStructure("e:/research/dump/rgg4.ngc", true);

     // Each saved model is reloaded, turned into a counts model and converted into a network; the
     // same Network object is reused for all four, each followed by its own save.
     GramModel gm = new GramModel("e:/research/dump/rgg1.ngc");
     gm.transform2CountsLM();
     HeaderProperties headerProperties = new HeaderProperties();
     headerProperties.setProperty("Network.InputClass", "WORDS");
     headerProperties.setProperty("Network.OutputClass", "WORDS");
     headerProperties.setProperty(
        "Network.InputWordsAndOutputWordsAreSame", "true");
     // The header declares words on both input and output and marks them as the same set.
     Network net = new Network(headerProperties);
     net.m_headerProperties.setProperty("Network.OutputHashtableFileName",
                                        "rgg1.WRD");
     net.m_headerProperties.setProperty("Network.Dir", "e:/research/dump/");
     gm.generateNetwork(net);
     net.saveNetwork("e:/research/dump/net1.WND");

     gm = new GramModel("e:/research/dump/rgg2.ngc");
     gm.transform2CountsLM();
     gm.generateNetwork(net);
     net.saveNetwork("e:/research/dump/net2.WND");

     gm = new GramModel("e:/research/dump/rgg3.ngc");
     gm.transform2CountsLM();
     gm.generateNetwork(net);
     net.saveNetwork("e:/research/dump/net3.WND");


     gm = new GramModel("e:/research/dump/rgg4.ngc");
     gm.transform2CountsLM();
     gm.generateNetwork(net);
     net.saveNetwork("e:/research/dump/net4.WND");

  }

}
