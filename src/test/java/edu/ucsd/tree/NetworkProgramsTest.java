/*
 * Runs the programs that build, merge and display networks as separate processes in a temporary
 * folder, feeding them header files and small corpora the tests write there. The tests then load
 * the saved networks with Network or RecurrentNetwork and check which symbol sequences they
 * accept, their sizes, outputs and edge probabilities. run fails the test on any nonzero exit and
 * returns the captured output; some programs are given a line on stdin. One test writes into a
 * fixed absolute folder and removes only what it added.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import edu.ucsd.tree.tokens.Edge;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The programs that build, merge and show networks, run as a user starts them. */
public class NetworkProgramsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    // Text is written as ISO-8859-1 bytes.
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    return f;
  }

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  private ProgramRunner run(String stdin, String main, String... args) throws Exception {
    // The temporary root is the working folder, so relative header names such as Dict.TRN resolve
    // there.
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), stdin, main, args);
    assertEquals(r.out + r.err, 0, r.exitCode);
    return r;
  }

  /** A tiny TIMIT tree: "she had" (SX) and "he had" (SI), with their phones. */
  private void timitTree() throws Exception {
    // Each .WRD line is a start, an end and a word, and each .PHN line a start, an end and a
    // phone, for two utterances of one speaker.
    write("timit/TRAIN/DR1/FCJF0/SX127.WRD", "2400 5000 she\n5000 8000 had\n");
    write("timit/TRAIN/DR1/FCJF0/SX127.PHN",
        "0 2400 h#\n2400 3000 sh\n3000 5000 iy\n5000 6000 hv\n6000 7000 ae\n7000 8000 dcl\n8000 9000 h#\n");
    write("timit/TRAIN/DR1/FCJF0/SI648.WRD", "2400 4000 he\n4000 8000 had\n");
    write("timit/TRAIN/DR1/FCJF0/SI648.PHN",
        "0 2400 h#\n2400 3000 hh\n3000 4000 iy\n4000 5000 hv\n5000 7000 ae\n7000 8000 dcl\n8000 9000 h#\n");
  }

  @Test
  public void testWordTreeTidigitsBuildsTheDigitDictionary() throws Exception {
    String table = "TableOfLabels.Type = GENERIC\nTableOfLabels.nnumberOfEntries = 12\n";
    String[] labels = {"oh", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "zero", "pau"};
    for (int i = 0; i < labels.length; i++) {
      table += "TableOfLabels.Entry_" + i + " = " + labels[i] + "\n";
    }
    write("Dict.TRN", table + "WordTree.Database = TIDIGITS\nWordTree.oPNDSource = false\n"
        + "WordTree.OutputDir = " + path("out") + "\nWordTree.OutputDictionaryFileName = digits.PND\n"
        + "WordTree.OutputDictionaryHashtableName = digits.HSH\nEND_OF_HEADER\n");
    new File(tmp.getRoot(), "out").mkdir();
    // The stdin line must show up in the output, but not twice in a row.
    ProgramRunner r = run("lucky\n", "edu.ucsd.tree.WordTree", "Dict.TRN");
    assertTrue(r.out, r.out.contains("This is one fine recurrent network"));
    assertTrue(r.out, r.out.contains("lucky"));
    assertFalse(r.out, r.out.contains("luckylucky"));
    Network net = new Network(path("out/digits.PND"), false);
    // The root carries one edge per label, twelve in all.
    assertEquals(12, net.m_root.getNumberOfEdges());
    assertTrue(net.accept(new String[] {"seven", "oh", "pau"}));
    // containsInput gives the index of the edge taking pau, whose first output context must emit
    // <EOS>.
    Edge pau = net.m_root.getEdge(net.m_root.containsInput(net.getInput("pau")).nindex);
    assertEquals("<EOS>", net.getOutput(pau.getOutputContext(0).m_output));
    // The hashtable file starts with 14, then the three special tokens and the digits with oh
    // last, unlike the label table where oh is first.
    assertEquals("14 <BACKOFF> <EOS> <OOV> one two three four five six seven eight nine zero oh",
        new String(Files.readAllBytes(new File(path("out/digits.HSH")).toPath())));
  }

  @Test
  public void testWordTreeTimitTakesTheDictionaryAndTheCorpusPronunciations() throws Exception {
    timitTree();
    // The dictionary lacks "had", so it can only come from the corpus pronunciations.
    write("dict.txt", "she /sh iy1/\nhe /hh iy1/\nher /hh er1/\n");
    write("Dict.TRN", "TableOfLabels.Type = TIMIT48\nWordTree.Database = TIMIT\n"
        + "WordTree.ofromTIMITDictionary = true\nWordTree.ofromDatabaseDirectory = true\n"
        + "WordTree.TimitDictionary = " + path("dict.txt") + "\nWordTree.DatabaseRootDir = " + path("timit")
        + "\nWordTree.IncludeSA = false\nWordTree.OutputDir = " + path("out")
        + "\nWordTree.OutputDictionaryFileName = timit.PND\nWordTree.OutputDictionaryHashtableName = timit.HSH\nEND_OF_HEADER\n");
    new File(tmp.getRoot(), "out").mkdir();
    ProgramRunner r = run("x\n", "edu.ucsd.tree.WordTree", "Dict.TRN");
    assertTrue(r.out, r.out.contains("This is one fine recurrent network"));
    Network net = new RecurrentNetwork(path("out/timit.PND"));
    // "had" comes from the corpus: hv and dcl fold into hh and vcl; pau is the sil entry
    assertTrue(net.accept(new String[] {"sh", "iy", "hh", "ae", "vcl", "hh", "er", "pau"}));
    // A word's phones without the closing pau are rejected.
    assertFalse(net.accept(new String[] {"hh", "ae"}));
    // Special tokens come first, then the dictionary words in file order, then the corpus word.
    assertEquals("[<BACKOFF>, <EOS>, <OOV>, she, he, her, had]", java.util.Arrays.toString(net.m_shortToOutput));
    // "he" and "her" share their first edge, which has one destination
    Edge hh = net.m_root.getEdge(net.m_root.containsInput(net.getInput("hh")).nindex);
    assertEquals(1, hh.getNumberOfVertices());
    assertEquals(3, hh.getOutputContext(0).m_vertex.getNumberOfEdges());
  }

  @Test
  public void testGrammarTidigitsWritesADigitLoopOfTheAllowedLengths() throws Exception {
    write("Gram.TRN", "Grammar.OutputDir = " + path("out") + "\nGrammar.OutputFileName = loop.WND\n"
        + "Grammar.StartPoint = DATABASE\nGrammar.Database = TIDIGITS\nGrammar.Lengths = 1 3\nEND_OF_HEADER\n");
    new File(tmp.getRoot(), "out").mkdir();
    run(null, "edu.ucsd.tree.Grammar", "Gram.TRN");
    Network net = new Network(path("out/loop.WND"), false);
    assertTrue(net.accept(new String[] {"nine", "<EOS>"}));
    assertTrue(net.accept(new String[] {"one", "oh", "zero", "<EOS>"}));
    assertFalse(net.accept(new String[] {"one", "two", "<EOS>"}));
    assertEquals(4, net.m_nvertices);
    // 1/11 matches one share among the eleven digit words oh, zero and one to nine.
    assertEquals(1f / 11, net.m_root.getEdge(0).m_fedgeProbability, 1e-7);
  }

  @Test
  public void testGrammarTimitTreeAndBigramNetwork() throws Exception {
    timitTree();
    new File(tmp.getRoot(), "out").mkdir();
    String common = "Grammar.OutputDir = " + path("out") + "\nGrammar.StartPoint = DATABASE\n"
        + "Grammar.Database = TIMIT\nGrammar.DatabaseRootDir = " + path("timit") + "\n";
    write("Tree.TRN", common + "Grammar.OutputFileName = tree.WND\nGrammar.DistributionType = MAXIMUM_LIKELIHOOD\nEND_OF_HEADER\n");
    ProgramRunner r = run(null, "edu.ucsd.tree.Grammar", "Tree.TRN");
    assertTrue(r.out, r.out.contains("there are this many nodes in network: 5"));
    Network tree = new Network(path("out/tree.WND"), false);
    assertTrue(tree.accept(new String[] {"he", "had", "<EOS>"}));
    // The two sentences start with different words, she and he, so the first root edge gets half.
    assertEquals(0.5f, tree.m_root.getEdge(0).m_fedgeProbability, 0f);

    write("Big.TRN", common + "Grammar.OutputFileName = big.ngc\nGrammar.DistributionStructure = BIGRAM\n"
        + "Grammar.PhoneLanguageModel = false\nGrammar.BackoffType = STANDARD\nGrammar.ShouldCreateHeldOutData = false\nEND_OF_HEADER\n");
    // Writes big.ngc, which the Net.TRN run below reads, so the two runs must stay in this order.
    run(null, "edu.ucsd.tree.Grammar", "Big.TRN");
    write("Net.TRN", "Grammar.OutputDir = " + path("out") + "\nGrammar.OutputFileName = big.WND\n"
        + "Grammar.StartPoint = FILE\nGrammar.InputFile = big.ngc\nGrammar.DistributionType = MAXIMUM_LIKELIHOOD\n"
        + "Grammar.ShouldCreateNetwork = true\nEND_OF_HEADER\n");
    run(null, "edu.ucsd.tree.Grammar", "Net.TRN");
    Network big = new Network(path("out/big.WND"), false);
    assertTrue(big.accept(new String[] {"she", "had", "<EOS>", "he", "had", "<EOS>"}));
    // In the corpus "had" is never followed by "she".
    assertFalse(big.accept(new String[] {"had", "she", "<EOS>"}));

    // a phone bigram: the glottal stop q folds into cl, and ax-h is looked up as axh
    write("timit/TRAIN/DR1/FCJF0/SX128.PHN", "0 2400 h#\n2400 3000 q\n3000 5000 ax-h\n5000 9000 h#\n");
    // Unlike Big.TRN, this header leaves PhoneLanguageModel unset, and the run writes phn.WRD with
    // phone names.
    write("Phn.TRN", common + "Grammar.OutputFileName = phn.ngc\nGrammar.DistributionStructure = BIGRAM\n"
        + "Grammar.BackoffType = STANDARD\nGrammar.ShouldCreateHeldOutData = false\nEND_OF_HEADER\n");
    run(null, "edu.ucsd.tree.Grammar", "Phn.TRN");
    String phones = new String(Files.readAllBytes(new File(path("out/phn.WRD")).toPath()));
    assertTrue(phones, phones.endsWith(" sh cl ax"));
  }

  @Test
  public void testGrammarWsj0CountsAndPrunesATinyCorpus() throws Exception {
    write("db/lng_modl/vocab/wlist5c.nvp", "%\n%\n%\nthe\ncat\nsat\non\nmat\ndog\n");
    write("db/lmtrain/87/w1/a.zna", "the cat sat\nthe dog sat\non the mat\nthe cat sat on the mat\n"
        + "the dog sat on the cat\nthe mat\ncat sat\ndog sat on the mat\n");
    new File(tmp.getRoot(), "out").mkdir();
    write("Gram.TRN", "Grammar.OutputDir = " + path("out") + "\nGrammar.OutputFileName = 2ST.ngc\n"
        + "Grammar.StartPoint = DATABASE\nGrammar.Database = WSJ0\nGrammar.DatabaseRootDir = " + path("db")
        + "\nGrammar.DistributionStructure = BIGRAM\nGrammar.HeldOutSize = 406250\nGrammar.TrainingSize = 1625000\n"
        + "Grammar.BackoffType = STANDARD\nGrammar.VocabularyType = C5K\nEND_OF_HEADER\n");
    ProgramRunner r = run(null, "edu.ucsd.tree.Grammar", "Gram.TRN");
    // Two of the eight sentences must be chosen for the test set.
    assertTrue(r.out, r.out.contains("There are 2 sentences selected for " + path("out/test.hot")));
    assertTrue(new File(path("out/Full2ST.ngc")).isFile());
    assertTrue(new File(path("out/Trun2ST.ngc")).isFile());
  }

  @Test
  public void testMergeBuildsTheDecodingNetworkOfADictionaryAndAGrammar() throws Exception {
    NetworkTest.digitDictionary().saveNetwork(path("d.PND"));
    Network.createDigitNetwork(new String[] {"one", "two"}, new boolean[] {false, true}).saveNetwork(path("g.WND"));
    write("Merg.TRN", "Merge.RootDirectory = " + tmp.getRoot() + "\nMerge.DictionaryFile = d.PND\n"
        + "Merge.GrammarFile = g.WND\nMerge.MergedFile = m.PND\nEND_OF_HEADER\n");
    ProgramRunner r = run("go\n", "edu.ucsd.tree.Merge", "Merg.TRN");
    // The merged network must have exactly five vertices.
    assertTrue(r.out, r.out.contains("Total number of vertices is: 5"));
    Network m = new Network(path("m.PND"), false);
    assertTrue(m.accept(new String[] {"t", "uw", "pau"}));
    // The grammar allows a single word before pau, so "two two" is rejected.
    assertFalse(m.accept(new String[] {"t", "uw", "t", "uw", "pau"}));
    // Each of the grammar's two words gets half, so the phones of "one" score log 0.5.
    assertEquals(Math.log(0.5), NetworkTest.pathScore(m, new String[] {"w", "ah", "n"}), 1e-6);
  }

  @Test
  public void testGramModelTestTurnsTheBigramIntoANetwork() throws Exception {
    File dir = new File("/data1/simulations/wsj/tmp");
    // the topmost folder this test makes, and the files already there, so that it removes only its own
    boolean made = !dir.exists();
    File top = dir;
    while (!top.getParentFile().exists()) top = top.getParentFile();
    dir.mkdirs();
    // Skips the test when the program's fixed folder cannot be written.
    Assume.assumeTrue("the program's hard-coded folder is not writable", dir.canWrite());
    java.util.List<String> before = java.util.Arrays.asList(dir.list());
    try {
      Files.write(new File(dir, "wsj_devel_bigram.WRD").toPath(), "5 <BACKOFF> <EOS> <OOV> a b".getBytes());
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "wsj_devel_bigram.ngp")))) {
        // A hand-made model: 2, 0, then two false flags, unlike the false and true flags that
        // checkSumsToOne requires. Three unigrams follow, each with ID, two floats, a child count
        // and children; IDs follow the word list: 1 <EOS>, 3 a, 4 b.
        out.writeInt(2); out.writeInt(0); out.writeBoolean(false); out.writeBoolean(false);
        out.writeInt(3);
        // Unigrams 0.4, 0.3 and 0.3 sum to 1; after <EOS>, a takes 0.5, and the rest, 1 - 0.5,
        // spread over the unigram mass of the other words, 0.4 + 0.3, gives 0.5/0.7.
        out.writeInt(1); out.writeFloat(0.4f); out.writeFloat(0.5f / 0.7f);  // <EOS>: a 0.5, backoff
        out.writeInt(1); out.writeInt(3); out.writeFloat(0.5f); out.writeFloat(0f); out.writeInt(0);
        out.writeInt(3); out.writeFloat(0.3f); out.writeFloat(0f);            // a: b 1.0
        out.writeInt(1); out.writeInt(4); out.writeFloat(1f); out.writeFloat(0f); out.writeInt(0);
        out.writeInt(4); out.writeFloat(0.3f); out.writeFloat(0f); out.writeInt(0);
      }
      ProgramRunner r = run("x\n", "debug.GramModelTest");
      // "rror" catches both "Error" and "error" in either stream.
      assertFalse(r.out + r.err, (r.out + r.err).contains("rror"));
      Network net = new Network(new File(dir, "wsj_devel_bigram.WND").getPath(), false);
      // The program must copy the word list into wsj5K.WRD unchanged.
      assertEquals("5 <BACKOFF> <EOS> <OOV> a b", new String(Files.readAllBytes(new File(dir, "wsj5K.WRD").toPath())));
      // b only through the backoff of <EOS>; after a only b
      assertTrue(net.accept(new String[] {"b", "<EOS>", "a", "b", "<EOS>"}));
      assertFalse(net.accept(new String[] {"a", "a", "<EOS>"}));
    } finally {
      // Deletes only files that were not in the folder before, then the folders this test made, up
      // to top.
      for (File f : dir.listFiles()) if (!before.contains(f.getName())) f.delete();
      for (File d = dir; made && !d.equals(top.getParentFile()); d = d.getParentFile()) d.delete();
    }
  }

  @Test
  public void testDisplayTreesLoadTheNetworkBeforeOpeningWindows() throws Exception {
    NetworkTest.digitDictionary().saveNetwork(path("d.PND"));
    write("CFrame.HDR", "DisplayTree.NetworkFileName = " + path("d.PND") + "\nEND_OF_HEADER\n");
    for (String main : new String[] {"edu.ucsd.tree.DisplayTree", "edu.ucsd.tree.DisplayTree1"}) {
      // Headless mode makes opening a window throw HeadlessException, so the run ends there after
      // loading.
      ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, new String[] {"-Djava.awt.headless=true"}, main, "CFrame.HDR");
      // The counts of the saved digit dictionary must be printed before the exception.
      assertTrue(r.out, r.out.contains("There are 6 vertices in Network\nThere are 11 edges in Network\n"));
      assertFalse(r.out, r.out.contains("There is no"));
      assertTrue(r.err, r.err.contains("HeadlessException"));
    }
  }
}
