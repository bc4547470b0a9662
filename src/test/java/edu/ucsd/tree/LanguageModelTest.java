/*
 * Tests the language-model pipeline end to end by running the programs as separate processes
 * through ProgramRunner on a tiny corpus built in a temporary folder. Seeded random generators
 * write a vocabulary and sentences, and ReduxGramGenerator's create mode counts them into .hot
 * sentence sets and .ngc count trees. Grammar then trains on those files, writes .ngp models and
 * scores them. Private readers parse the binary files back so the tests can check set sizes,
 * unigram counts and that every distribution sums to one. makeCountedCorpus must run before any
 * Grammar call, since Grammar reads the counted files and the header it writes. One test uses
 * fixed absolute folders and is skipped when they cannot be made.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * debug.ReduxGramGeneratorTest, edu.ucsd.tree.Grammar (FILE, TEST and the "file" command lines)
 * and debug.GrammarTest on a small fake WSJ0 corpus.
 */
public class LanguageModelTest {
  /**
   * A fresh folder per test; makeCountedCorpus relies on it, because newFolder("wsj0") throws if
   * that folder already exists, so it can run only once per test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Words of the vocabulary; the last four never occur in training. Word IDs are 3 + index. */
  private static final String[] WORDS = {"the", "a", "of", "to", "in", "and", "is", "that", "for",
      "it", "on", "was", "stock", "market", "price", "company", "shares", "year", "percent", "said",
      "new", "sales", "bank", "rate", "trade", "up", "down", "yen", "gold", "oil"};
  /**
   * sentence(r, NTRAINED) draws indices 0 to 25 of the 30 words, so down, yen, gold and oil appear
   * only where makeCountedCorpus plants them in the held-out and test sets.
   */
  private static final int NTRAINED = WORDS.length - 4;

  /**
   * Three lines starting with % come before the words, then each word uppercased on its own line
   * in WORDS order, which the tests take as the order of IDs 3 + index.
   */
  private File writeVocabulary(File db) throws IOException {
    File vocab = new File(db, "lng_modl/vocab/wlist20o.nvp");
    vocab.getParentFile().mkdirs();
    StringBuilder sb = new StringBuilder("% header\n% header\n% header\n");
    for (String w : WORDS) {
      sb.append(w.toUpperCase()).append('\n');
    }
    write(vocab, sb.toString());
    return vocab;
  }

  /**
   * Returns 3 to 8 word indices, each in [0, nwords), drawn from the given seeded generator so
   * every run builds the same corpus.
   */
  private static int[] sentence(Random r, int nwords) {
    int[] s = new int[3 + r.nextInt(6)];
    int w = r.nextInt(nwords);
    for (int i = 0; i < s.length; i++) {
      // Each step either moves to the next index, wrapping at nwords, or draws the heavy-tailed
      // 1/(1-u)-1 with u in [0,1), which favours low indices: u = 0.6 gives int(2.5) - 1 = 1.
      // Since 1-u lies in (0,1], the draw is never negative, and it is capped at nwords-1.
      w = r.nextBoolean() ? (w + 1) % nwords : Math.min((int) (1 / (1.0 - r.nextDouble())) - 1, nwords - 1);
      s[i] = w;
    }
    return s;
  }

  @Test
  public void reduxGramGeneratorCreatesAndLoadsCountTrees() throws Exception {
    File db = tmp.newFolder("wsj0");
    writeVocabulary(db);
    Random r = new Random(3);
    // Two training files of 700 sentences each, 1400 in all, which the total over the four sets
    // must match; unlike makeCountedCorpus these use all 30 words.
    for (String name : new String[] {"87/a/w1.zna", "88/b/w2.zna"}) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 700; i++) {
        for (int w : sentence(r, WORDS.length)) {
          sb.append(WORDS[w].toUpperCase()).append(' ');
        }
        sb.append('\n');
      }
      File f = new File(db, "lmtrain/" + name);
      f.getParentFile().mkdirs();
      write(f, sb.toString());
    }
    File out = tmp.newFolder("lm");
    File fm = new File(out, "FM");
    fm.mkdirs();
    // With no train.hot yet, create splits the sentences into the four .hot sets under out/FM and
    // writes the Full2ST.ngc and Trun2ST.ngc trees read below.
    ProgramRunner c = ProgramRunner.run(null, null, "debug.ReduxGramGeneratorTest", "create",
        db.getPath() + "/", out.getPath() + "/", "2", "1M7", "ST");
    // The message joins stdout and stderr so a failing run shows what the program printed.
    assertEquals(c.out + c.err, 0, c.exitCode);
    // every sentence lands in exactly one of the four sets (1M7 keeps all of training)
    List<int[]> train = readTrain(new File(fm, "train.hot"));
    int total = train.size();
    for (String h : new String[] {"heldOut.hot", "heldOut2.hot", "test.hot"}) {
      total += readHeldOut(new File(fm, h)).size();
    }
    // Each training-file sentence has to land in one set: 2 × 700.
    assertEquals(1400, total);
    // unigram counts of the full tree are the word counts of train.hot
    Map<Integer, Integer> counts = new HashMap<>();
    for (int[] s : train) {
      for (int w : s) {
        counts.merge(w, 1, Integer::sum);
      }
    }
    // readRoot keys counts by word ID; IDs 3 to 32 cover WORDS, and a word missing from either map
    // compares as 0.
    Map<Integer, Float> root = readRoot(new File(fm, "Full2ST.ngc"));
    for (int id = 3; id < 3 + WORDS.length; id++) {
      assertEquals("word " + id, counts.getOrDefault(id, 0).intValue(), root.getOrDefault(id, 0f).intValue());
    }
    // The truncated tree must come out smaller on disk than the full one.
    assertTrue(new File(fm, "Trun2ST.ngc").length() < new File(fm, "Full2ST.ngc").length());
    // Each load mode must report the tree it reads: the two loadTrun modes the Trun file, load and
    // loadGM the Full file.
    for (String mode : new String[] {"load", "loadGM", "loadTrun", "loadTrunGM"}) {
      ProgramRunner l = ProgramRunner.run(null, null, "debug.ReduxGramGeneratorTest", mode,
          db.getPath() + "/", out.getPath() + "/", "2", "1M7", "ST");
      assertEquals(mode + l.err, 0, l.exitCode);
      assertTrue(mode + l.out, l.out.contains("Loading counts from file: " + out.getPath() + "/FM/"
          + (mode.startsWith("loadTrun") ? "Trun" : "Full") + "2ST.ngc"));
    }
  }

  /**
   * A corpus with fixed training, held-out and test sets (train.hot exists, so create keeps
   * them), counted for the bigram ST and trigram KN models. Returns the output root.
   */
  private File makeCountedCorpus() throws Exception {
    File db = tmp.newFolder("wsj0");
    writeVocabulary(db);
    File out = tmp.newFolder("lm");
    File fm = new File(out, "FM");
    fm.mkdirs();
    Random r = new Random(5);
    List<int[]> train = new ArrayList<>();
    for (int i = 0; i < 400; i++) {
      // Indices are shifted into word IDs by ids before being stored.
      train.add(ids(sentence(r, NTRAINED)));
    }
    // train.hot holds each sentence as its length then its IDs, ended by -1, the layout readTrain
    // stops on.
    try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(fm, "train.hot")))) {
      for (int[] s : train) {
        writeSentence(d, s);
      }
      d.writeInt(-1);
    }
    String[] sets = {"heldOut.hot", "heldOut2.hot", "test.hot"};
    for (int k = 0; k < sets.length; k++) {
      try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(fm, sets[k])))) {
        // Held-out files start with the sentence count, 6, and have no terminator, as readHeldOut
        // expects.
        d.writeInt(6);
        for (int i = 0; i < 6; i++) {
          int[] s = sentence(r, NTRAINED);
          // Position i % length gets index NTRAINED + (i + k) % 4, cycling through the four unseen
          // words and shifting the cycle per set: for k = 1 and i = 0 it is index 27, "yen".
          s[i % s.length] = NTRAINED + (i + k) % 4; // a word never seen in training
          writeSentence(d, ids(s));
        }
      }
    }
    // Counts a bigram ST and a trigram KN model from the same fixed sets, so Grammar can read the
    // files for both "2 st" and "3 kn" command lines.
    for (String[] m : new String[][] {{"2", "ST"}, {"3", "KN"}}) {
      ProgramRunner c = ProgramRunner.run(null, null, "debug.ReduxGramGeneratorTest", "create",
          db.getPath() + "/", out.getPath() + "/", m[0], "1M7", m[1]);
      assertEquals(c.out + c.err, 0, c.exitCode);
    }
    // Shared Grammar settings under config in the output root, the folder that grammar passes as
    // each run's working directory.
    write(new File(out, "config/Gram.TRN"), "Grammar.OutputDir=" + out.getPath() + "/\n"
        + "Grammar.OutputFileName=unused.ngp\nGrammar.IsThereHeldOutData=true\n"
        + "Grammar.HeldOutFileName=heldOut.hot\nGrammar.NumberOfDirichletClusters=2\n"
        + "Grammar.DirichletCoefficient=0.5 0.0\nGrammar.BucketType=1\nEND_OF_HEADER\n");
    return out;
  }

  /**
   * The last line of a result block: four tab-separated decimal scores, ending in a newline.
   */
  private static final Pattern ROW = Pattern.compile("([0-9.]+)\t([0-9.]+)\t([0-9.]+)\t([0-9.]+)\n");

  /** Runs Grammar with a command line and returns the block it appended to the result file. */
  private static String grammar(File out, String resultFile, String stdin, String... args)
      throws Exception {
    File result = new File(out, resultFile);
    // The length before the run marks where the new block starts, so only what this run appended
    // is checked; 0 when the file is absent.
    int before = result.exists() ? (int) result.length() : 0;
    ProgramRunner g = ProgramRunner.run(out, stdin, "edu.ucsd.tree.Grammar", args);
    assertEquals(g.out + g.err, 0, g.exitCode);
    assertTrue(g.out, g.out.contains("Probabilities successfully passed the test!"));
    String block = read(result).substring(before);
    assertTrue(block, block.startsWith("Data: FM\n"));
    // Searching back from length - 2 skips the block's closing newline, so the substring is the
    // last line alone, e.g. "3.0\t2.9\t3.0\t3.0\n".
    Matcher m = ROW.matcher(block.substring(block.lastIndexOf('\n', block.length() - 2) + 1));
    assertTrue(block, m.matches());
    // Each of the four scores must fall strictly between 0.5 and 10.
    for (int i = 1; i <= 4; i++) {
      double bits = Double.parseDouble(m.group(i));
      assertTrue(block, bits > 0.5 && bits < 10);
    }
    return block;
  }

  @Test
  public void grammarFileCommandLinesTrainAndScoreEveryModel() throws Exception {
    File out = makeCountedCorpus();
    // Each call appends to its own result file, except 3KNDirZ.txt and 3KNOptDirZ.txt, which are
    // written twice; grammar still checks only the newest block.
    grammar(out, "2STJMB.txt", null, "file", "2", "st", "FM", "JMB", "0.01");
    String jm = grammar(out, "2STJM.txt", null, "file", "2", "st", "FM", "JM", "2", "0.01");
    assertTrue(jm, jm.contains("Parameters for Jelinek-Mercer_2"));
    // no zerogram: the unigram keeps its own additive constant
    String dir = grammar(out, "2STDirD.txt", null, "file", "2", "st", "FM", "DIR", "d", "0.01");
    assertTrue(dir, dir.contains("Parameters for Dirichlet_2"));
    grammar(out, "2STABS1Z.txt", null, "file", "2", "st", "FM", "ABS", "1", "z", "0.01");
    grammar(out, "3KNJM.txt", null, "file", "3", "kn", "FM", "JM", "2-3", "0.01");
    // cmin of the trigram comes back from 3KNJM.txt as 2-3
    String dir3 = grammar(out, "3KNDirZ.txt", null, "file", "3", "kn", "FM", "DIR", "z", "0.01");
    // The Dirichlet block must list one line for level 2 and one for level 3 just before the
    // training time.
    assertTrue(dir3, dir3.matches("(?s).*\n2\t[^\n]*\n3\t[^\n]*\nTraining time.*"));
    grammar(out, "3KNDirZ.txt", null, "file", "3", "kn", "FM", "dir1", "z", "2-3", "0.01");
    grammar(out, "3KNOptDirZ.txt", null, "file", "3", "kn", "FM", "OPT", "z", "0.01");
    // The MAN run reads the lines "2 1" and "3 2" and then q from stdin.
    grammar(out, "3KNOptDirZ.txt", "2 1\n3 2\nq\n", "file", "3", "kn", "FM", "MAN", "z", "0.01");
  }

  @Test
  public void grammarWritesNormalisedModelsAndScoresThemInTestMode() throws Exception {
    File out = makeCountedCorpus();
    // Both runs start from the truncated bigram tree in FM with a Dirichlet distribution and
    // differ only in zerogram and held-out settings.
    String common = "Grammar.OutputDir=" + out.getPath() + "/FM\nGrammar.StartPoint=FILE\n"
        + "Grammar.InputFile=Trun2ST.ngc\nGrammar.DistributionType=DIRICHLET\n"
        + "Grammar.DirichletCoefficient=0.5 0.0\n";
    // without held-out data: plain additive smoothing
    write(new File(out, "plain.TRN"), common + "Grammar.OutputFileName=plain.ngp\n"
        + "Grammar.IsLowestLevelZerogram=false\n"
        + "Grammar.IsThereHeldOutData=false\nEND_OF_HEADER\n");
    // held-out EM with leave-one-out
    write(new File(out, "loo.TRN"), common + "Grammar.OutputFileName=loo.ngp\n"
        + "Grammar.IsLowestLevelZerogram=true\n"
        + "Grammar.IsThereHeldOutData=true\nGrammar.HeldOutFileName=heldOut.hot\n"
        + "Grammar.ShouldTrainUsingLeaveOneOut=true\nGrammar.Precision=0.001\n"
        + "Grammar.MinimumSamplesPerBucket=2\nGrammar.BucketType=1\nGrammar.FixedDirichlet=false\n"
        + "Grammar.NumberOfDirichletClusters=2\nEND_OF_HEADER\n");
    for (String name : new String[] {"plain", "loo"}) {
      ProgramRunner g = ProgramRunner.run(out, null, "edu.ucsd.tree.Grammar", name + ".TRN");
      assertEquals(g.out + g.err, 0, g.exitCode);
      if (name.equals("loo")) {
        // the EM score never goes down
        Matcher m = Pattern.compile("difference = (\\S+)").matcher(g.out);
        int n = 0;
        // Every reported difference must be positive, and at least two iterations must be
        // reported.
        for (; m.find(); n++) {
          assertTrue(g.out, Double.parseDouble(m.group(1)) > 0);
        }
        assertTrue(g.out, n >= 2);
      }
      checkSumsToOne(new File(out, "FM/" + name + ".ngp"));
      // The test header is rewritten on each pass so it scores the model just written, plain.ngp
      // and then loo.ngp.
      write(new File(out, "test.TRN"), "Grammar.OutputDir=" + out.getPath() + "/FM\n"
          + "Grammar.OutputFileName=x.ngp\nGrammar.StartPoint=TEST\n"
          + "Grammar.TestInputFile=" + name + ".ngp\nGrammar.Database=WSJ0\n"
          + "Grammar.TestRootDir=" + out.getPath() + "/FM/\nEND_OF_HEADER\n");
      ProgramRunner t = ProgramRunner.run(out, null, "edu.ucsd.tree.Grammar", "test.TRN");
      assertEquals(t.out + t.err, 0, t.exitCode);
      Matcher m = Pattern.compile("Log probability on the test set is: (\\S+)\n").matcher(t.out);
      assertTrue(t.out, m.find());
      double bits = Double.parseDouble(m.group(1));
      // The log probability per word must lie between -10 and -1.
      assertTrue(t.out, bits < -1 && bits > -10);
    }
  }

  /** Fixed absolute discounting with more parameters than the counts fill: no count of k nor k+1. */
  @Test
  public void fixedAbsoluteDiscountingWithSparseCountsOfCounts() throws Exception {
    File out = makeCountedCorpus();
    // Twenty-two NUL characters each become "0.5 ", giving 22 coefficients, more than the sparse
    // counts of counts fill.
    String coefficients = new String(new char[22]).replace("\0", "0.5 ");
    // Runs once without and once with a zerogram at the lowest level; abs.TRN and abs.ngp are
    // overwritten each pass.
    for (String zerogram : new String[] {"false", "true"}) {
      write(new File(out, "abs.TRN"), "Grammar.OutputDir=" + out.getPath() + "/FM\nGrammar.StartPoint=FILE\n"
          + "Grammar.InputFile=Trun2ST.ngc\nGrammar.DistributionType=ABSOLUTE_DISCOUNTING\n"
          + "Grammar.DirichletCoefficient=" + coefficients + "\nGrammar.OutputFileName=abs.ngp\n"
          + "Grammar.IsLowestLevelZerogram=" + zerogram + "\nGrammar.IsThereHeldOutData=false\nEND_OF_HEADER\n");
      ProgramRunner g = ProgramRunner.run(out, null, "edu.ucsd.tree.Grammar", "abs.TRN");
      assertEquals(zerogram + g.out + g.err, 0, g.exitCode);
      checkSumsToOne(new File(out, "FM/abs.ngp"));
    }
  }

  /** Unigrams sum to one, and so does each history: its seen words plus the backed-off rest. */
  private static void checkSumsToOne(File ngp) throws IOException {
    try (DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(ngp)))) {
      // The first int must be 2 and the second is skipped; the two flags that follow must be false
      // then true.
      assertEquals(2, d.readInt());
      d.readInt();
      assertTrue(!d.readBoolean() && d.readBoolean()); // probabilities, natural logs
      Map<Integer, float[]> uni = new HashMap<>();
      Map<Integer, Map<Integer, float[]>> histories = new HashMap<>();
      // n unigrams follow, each as ID, two floats, a child count and its children, each child as
      // ID, two floats and a zero child count.
      int n = d.readInt();
      for (int i = 0; i < n; i++) {
        int w = d.readInt();
        uni.put(w, new float[] {d.readFloat(), d.readFloat()});
        int m = d.readInt();
        Map<Integer, float[]> next = new HashMap<>();
        for (int j = 0; j < m; j++) {
          next.put(d.readInt(), new float[] {d.readFloat(), d.readFloat()});
          assertEquals(0, d.readInt());
        }
        // Only words with at least one successor count as histories.
        if (m > 0) {
          histories.put(w, next);
        }
      }
      double sum = 0;
      for (float[] p : uni.values()) {
        sum += Math.exp(p[0]);
      }
      assertEquals(1.0, sum, 1e-5);
      // More than 10 histories, so the per-history check cannot pass on an empty set.
      assertTrue(histories.size() > 10);
      for (Map.Entry<Integer, Map<Integer, float[]>> h : histories.entrySet()) {
        double seen = 0;
        double rest = 0;
        for (Map.Entry<Integer, float[]> u : uni.entrySet()) {
          float[] p = h.getValue().get(u.getKey());
          if (p != null) {
            assertTrue(p[0] <= 0);
            seen += Math.exp(p[0]);
          } else {
            rest += Math.exp(u.getValue()[0]);
          }
        }
        // Seen mass plus the history's backoff weight times the unigram mass of unseen words must
        // be 1: seen 0.6, weight 0.5 and rest 0.8 give 0.6 + 0.4.
        assertEquals("history " + h.getKey(), 1.0, seen + Math.exp(uni.get(h.getKey())[1]) * rest, 1e-5);
      }
    }
  }

  @Test
  public void grammarTestWritesCommandListsWithTheBestCmin() throws Exception {
    // The fixed folders debug.GrammarTest reads and writes; made lists every folder and file this
    // test creates, so finally deletes only those, last made first, so files go before their
    // folders.
    File lists = new File("/home/researcher/research/spock");
    File jm = new File("/data1/simulations/lmodel/test1");
    List<File> made = new ArrayList<>();
    // Skips the test when either folder cannot be made.
    org.junit.Assume.assumeTrue(makeDirectory(lists, made) && makeDirectory(jm, made));
    for (String name : new String[] {"runJM2", "runDIR3"}) {
      // Lists that already exist are left out of made, so they are not deleted afterwards.
      if (!new File(lists, name).exists()) {
        made.add(new File(lists, name));
      }
    }
    // Entries added to made after this point are JM result files written here.
    int nlists = made.size();
    for (String b : new String[] {"ST", "KN"}) {
      File f = new File(jm, "2" + b + "JM.txt");
      if (!f.exists()) {
        StringBuilder sb = new StringBuilder();
        // Six data sets with cmin 20, 50 and 75 each; cmin 50 carries the lowest second score,
        // 3.1.
        for (String ds : new String[] {"10K", "30K", "100K", "300K", "1M", "FM"}) {
          sb.append(record(ds, 20, 3.2)).append(record(ds, 50, 3.1)).append(record(ds, 75, 3.3));
        }
        write(f, sb.toString());
        made.add(f);
      }
    }
    try {
      ProgramRunner b = ProgramRunner.run(null, null, "debug.GrammarTest", "bigram", "JM");
      assertEquals(b.err, 0, b.exitCode);
      String[] two = read(new File(lists, "runJM2")).split("\n");
      assertEquals(216, two.length);
      assertEquals("java -Xms128M -Xmx1024M edu.ucsd.tree.Grammar file 2 ST 10K JM 10 1e-4", two[0]);
      ProgramRunner t = ProgramRunner.run(null, null, "debug.GrammarTest", "trigram", "DIR");
      assertEquals(t.err, 0, t.exitCode);
      String[] three = read(new File(lists, "runDIR3")).split("\n");
      assertEquals(156, three.length);
      // The first and last lines are checked only when both JM files were written here, so their
      // content is the one above.
      if (made.size() == nlists + 2) {
        assertEquals("java -Xms128M -Xmx1024M edu.ucsd.tree.Grammar file 3 ST 10K DIR 50-10 1e-4", three[0]);
        assertEquals("java -Xms128M -Xmx1024M edu.ucsd.tree.Grammar file 3 KN FM DIR 50-1500 1e-4", three[155]);
      }
    } finally {
      for (int i = made.size() - 1; i >= 0; i--) {
        made.get(i).delete();
      }
    }
  }

  /** Makes dir if needed, listing each directory made (parents first). */
  private static boolean makeDirectory(File dir, List<File> made) {
    // Recurses to the parent first, so made lists folders top-down; false as soon as any mkdir
    // fails.
    if (dir.isDirectory()) {
      return true;
    }
    if (!makeDirectory(dir.getParentFile(), made) || !dir.mkdir()) {
      return false;
    }
    made.add(dir);
    return true;
  }

  /** A JM result block as Grammar appends it (bigram: cmin on the 4th line, scores on the 6th). */
  private static String record(String data, int cmin, double heldOut2) {
    // The second score column is the one that varies between records.
    return "Data: " + data + "\nParameters for Jelinek-Mercer_2:1:1\n0\t0.0\n" + cmin + "\t0.0\n"
        + "Training time: 5\tNumber of iterations: 6.0\n3.0\t" + heldOut2 + "\t3.0\t3.0\n";
  }

  /** getOptCmin reads one cmin per level above 0 from a trigram record. */
  @Test
  public void optimalCminOfATrigramJoinsBothLevels() throws Exception {
    File f = tmp.newFile("3STJM.txt");
    String trigram = "Data: 10K\nParameters for Jelinek-Mercer_3:1:1:1\n0\t0.0\n20\t0.0\n50\t0.0\n"
        + "Training time: 5\tNumber of iterations: 6.0\n3.0\t2.9\t3.0\t3.0\n";
    // The second record turns cmin 20 into 30 and score 2.9 into 3.4, so the first record, with
    // the lower score, must win.
    write(f, trigram + trigram.replace("20\t", "30\t").replace("2.9", "3.4"));
    // Its level-2 and level-3 cmin, 20 and 50, come back joined in s1.
    assertEquals("20-50", Grammar.getOptCmin(f.getPath(), 3, "10K").s1);
  }

  private static int[] ids(int[] s) {
    int[] r = new int[s.length];
    for (int i = 0; i < s.length; i++) {
      // IDs start at 3, so the first three IDs are never words of WORDS.
      r[i] = s[i] + 3;
    }
    return r;
  }

  private static void writeSentence(DataOutputStream d, int[] s) throws IOException {
    d.writeInt(s.length);
    for (int w : s) {
      d.writeInt(w);
    }
  }

  private static List<int[]> readTrain(File f) throws IOException {
    List<int[]> r = new ArrayList<>();
    try (DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
      // Reads sentences until a length of 0 or below, the -1 that ends train.hot.
      for (int len = d.readInt(); len > 0; len = d.readInt()) {
        int[] s = new int[len];
        for (int i = 0; i < len; i++) {
          s[i] = d.readInt();
        }
        r.add(s);
      }
    }
    return r;
  }

  private static List<int[]> readHeldOut(File f) throws IOException {
    List<int[]> r = new ArrayList<>();
    try (DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
      // The leading count gives how many sentences follow.
      for (int n = d.readInt(); n > 0; n--) {
        int[] s = new int[d.readInt()];
        for (int i = 0; i < s.length; i++) {
          s[i] = d.readInt();
        }
        r.add(s);
      }
    }
    return r;
  }

  /** Word ID to count of the top level of an .ngc count tree (children skipped). */
  private static Map<Integer, Float> readRoot(File f) throws IOException {
    try (DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
      // Skips two ints and requires the flag after them to be true before the root level.
      d.readInt();
      d.readInt();
      assertTrue(d.readBoolean());
      return readCounts(d);
    }
  }

  private static Map<Integer, Float> readCounts(DataInputStream d) throws IOException {
    Map<Integer, Float> r = new HashMap<>();
    // Each level is a child count followed, per child, by its ID, an int count and its own
    // children; deeper levels are read only to advance the stream and are dropped, so only the top
    // level is returned.
    for (int n = d.readInt(); n > 0; n--) {
      r.put(d.readInt(), (float) d.readInt());
      readCounts(d);
    }
    return r;
  }

  private static void write(File f, String s) throws IOException {
    // Creates missing parent folders, so callers can pass nested paths.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }
}
