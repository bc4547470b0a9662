/*
 * Tests Network by building a small phone dictionary and a five-word digit loop, merging them, and
 * checking what the merged network holds. Each test builds its networks fresh from digitDictionary
 * and grammar. It then reads them back through dump, which numbers vertices in the order they are
 * first reached, so a saved copy and its reloaded copy give the same text, or through pathScore,
 * which sums scores along one phone path. Other tests check look-ahead and LM bias, truncating the
 * dictionary and reloading it as a RecurrentNetwork, and turning sentence counts into
 * distributions.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Building, merging, scaling and saving networks. */
public class NetworkTest {

  /**
   * Each test gets a fresh directory, deleted afterwards, for the PND files it saves and reloads.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Network reads its input and output label classes from these two header keys when it is
   * constructed.
   */
  private static HeaderProperties classes(String input, String output) {
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", input);
    hp.setProperty("Network.OutputClass", output);
    return hp;
  }

  /** A finalized dictionary on its own phone labels; "two" and "to" sound alike. */
  static Network digitDictionary() {
    Network d = new Network(classes("GENERIC", "WORDS"));
    String[][] words = {{"one", "w ah n"}, {"two", "t uw"}, {"to", "t uw"}, {"ten", "t eh n"},
        {"tea", "t iy"}, {"tin", "t ih n"}, {"<EOS>", "pau"}};
    // insertWord takes the phone string first and the word second.
    for (String[] w : words) {
      d.insertWord(w[1], w[0]);
    }
    // The label tables are filled from the hashtables before finalizeDictionary, the same order
    // every builder here uses. "two" and "to" share the phones "t uw", so one path ends with two
    // word outputs.
    d.updateTableFromIOHashtable(false);
    d.finalizeDictionary();
    return d;
  }

  /** Sum of the scores along the phones from the root, ending with a word end. */
  static double pathScore(Network net, String[] phones) {
    // Starts at the root. For each phone it follows the edge found through
    // containsInput(...).nindex and adds that edge's probability. It then takes the first output
    // context that fits and adds its score.
    Vertex v = net.m_root;
    double score = 0;
    for (int i = 0; i < phones.length; i++) {
      Edge e = v.getEdge(v.containsInput(net.getInput(phones[i])).nindex);
      score += e.m_fedgeProbability;
      for (int j = 0; j < e.getNumberOfVertices(); j++) {
        Edge.OutputContext oc = e.getOutputContext(j);
        // On every phone but the last, the context must carry no word (m_output < 0); on the last
        // it must carry one. If no context fits, v stays where it is and no context score is
        // added.
        if ((oc.m_output >= 0) == (i == phones.length - 1)) {
          score += oc.m_fscore;
          v = oc.m_vertex;
          break;
        }
      }
    }
    return score;
  }

  /** Every vertex (breadth first from the root) with its edges, labels and scores. */
  private static String dump(Network net) {
    // list holds vertices in discovery order. index maps each vertex, by identity, to its position
    // in list, which is the number printed after '@'.
    ArrayList<Vertex> list = new ArrayList<>();
    IdentityHashMap<Vertex, Integer> index = new IdentityHashMap<>();
    list.add(net.m_root);
    index.put(net.m_root, 0);
    StringBuilder sb = new StringBuilder();
    // list grows while it is walked, so vertices are visited breadth first from the root.
    for (int n = 0; n < list.size(); n++) {
      Vertex v = list.get(n);
      sb.append('\n').append(v.getClass().getSimpleName()).append(v.getID()).append(':');
      // getEdges is called only when the vertex has edges, so an edgeless vertex prints just its
      // class and id.
      for (Edge e : v.getNumberOfEdges() == 0 ? new Edge[0] : v.getEdges()) {
        sb.append(' ').append(e.getClass().getSimpleName()).append(e.m_nid).append(net.getInput(e.m_input))
            .append('/').append(e.m_fedgeProbability);
        for (int j = 0; j < e.getNumberOfVertices(); j++) {
          Edge.OutputContext oc = e.getOutputContext(j);
          // A vertex gets the next number the first time any context reaches it and reuses it
          // afterwards. The text therefore depends only on structure, not on object identity.
          if (!index.containsKey(oc.m_vertex)) {
            index.put(oc.m_vertex, list.size());
            list.add(oc.m_vertex);
          }
          sb.append(" >").append(net.getOutput(oc.m_output)).append('@').append(index.get(oc.m_vertex)).append('/').append(oc.m_fscore);
        }
      }
    }
    return sb.toString();
  }

  /** Digit loop over five words (lengths 1 and 2) in the log domain, with a backoff from the middle state. */
  private static Network grammar() {
    // The middle state is the vertex reached through the root's first edge and that edge's first
    // output context.
    Network g = Network.createDigitNetwork(new String[] {"one", "two", "to", "ten", "tea"}, new boolean[] {false, true, true});
    Vertex middle = g.m_root.getEdge(0).getOutputContext(0).m_vertex;
    short backoff = g.getInput("<BACKOFF>");
    // The backoff edge has <BACKOFF> as both input and output, probability 0.25, and leads back to
    // the root. It is added before changeToLogDomain, so its 0.25 is converted with the rest.
    middle.addEdge(g.getNewEdge(backoff, backoff, 0.25f, g.m_root));
    g.changeToLogDomain();
    return g;
  }

  @Test
  public void testSavedNetworkLoadsBackWithTheSameVerticesEdgesAndLabels() throws Exception {
    Network merged = Network.merge(digitDictionary(), grammar(), "MAXIMUM");
    String file = new File(tmp.getRoot(), "m.PND").getPath();
    merged.saveNetwork(file);
    Network loaded = new Network(file, false);
    String before = dump(merged);
    // This guards against an empty or trivial dump. The network must contain a VertexN with id -1,
    // an Edge2 and an Edge1NO, so the equality below covers those kinds.
    assertTrue(before, before.contains("VertexN-1") && before.contains("Edge2") && before.contains("Edge1NO"));
    assertEquals(before, dump(loaded));
    assertArrayEquals(merged.m_shortToInput, loaded.m_shortToInput);
    assertArrayEquals(merged.m_shortToOutput, loaded.m_shortToOutput);
    assertEquals(merged.m_inputClass, loaded.m_inputClass);
    assertTrue(loaded.m_oisProbabilityInLogDomain);
    // ids of no symbol answer with placeholders
    assertEquals("<BACKOFF>", loaded.getInput((short) -1));
    assertEquals("<NONE>", loaded.getOutput((short) -1));
  }

  @Test
  public void testLookAheadSpreadsTheWordScoreAlongItsPathAndTheBiasScalesIt() {
    Network max = Network.merge(digitDictionary(), grammar(), "MAXIMUM");
    Network none = Network.merge(digitDictionary(), grammar(), "NONE");
    for (Network m : new Network[] {max, none}) {
      // Both merges give each word log 0.2 over its whole path, whether the score sits on the
      // first edge or on the word end.
      assertEquals(Math.log(0.2), pathScore(m, new String[] {"t", "eh", "n"}), 1e-6);
      assertEquals(Math.log(0.2), pathScore(m, new String[] {"t", "uw"}), 1e-6);
    }
    // with the look-ahead the first edge already carries the best word below it
    Edge t = max.m_root.getEdge(max.m_root.containsInput(max.getInput("t")).nindex);
    // "ten", "two", "to" and "tea" all start with t and score 0.2 each, so the best below this
    // edge is log 0.2. For "ten" the rest of its path then adds 0.
    assertEquals(Math.log(0.2), t.m_fedgeProbability, 1e-6);
    assertTrue(max.accept(new String[] {"t", "iy", "w", "ah", "n", "pau"}));
    assertFalse(max.accept(new String[] {"t", "ih", "n", "pau"}));  // tin is not in the grammar
    // A bias of 2 doubles every language score: log 0.2 becomes 2·log 0.2.
    max.changeLMBias(2f);
    assertEquals(2 * Math.log(0.2), pathScore(max, new String[] {"t", "eh", "n"}), 1e-6);
  }

  @Test
  public void testTruncatedDictionaryKeepsTheChosenWordsAndPassesTheRecurrentCheck() throws Exception {
    Network d = new Network(classes("GENERIC", "WORDS"));
    // Only two, ten and <EOS> are copied over. The tables are then rebuilt and finalized in the
    // same order as in digitDictionary.
    d.truncateDictionary(digitDictionary(), new HashSet<>(Arrays.asList("two", "ten", "<EOS>")));
    d.updateTableFromIOHashtable(false);
    d.finalizeDictionary();
    String file = new File(tmp.getRoot(), "t.PND").getPath();
    d.saveNetwork(file);
    Network r = new RecurrentNetwork(file);
    assertTrue(r.accept(new String[] {"t", "uw", "t", "eh", "n", "pau"}));
    // "one" was left out, so its phones are rejected.
    assertFalse(r.accept(new String[] {"w", "ah", "n"}));
    // This is the root's t edge, then the first edge of the vertex after it. Only "two" ends there
    // now, so uw has a single output context.
    Edge uw = r.m_root.getEdge(0).getOutputContext(0).m_vertex.getEdge(0);
    assertEquals("uw", r.getInput(uw.m_input));
    assertEquals(1, uw.getNumberOfVertices());
    assertEquals(0f, uw.m_fedgeProbability, 0f);
  }

  @Test
  public void testSentenceTreeCountsAndItsDistributions() {
    Network tree = new Network(classes("WORDS", "WORDS"));
    // "a" starts 3 of the 4 sentences, so the root's first edge counts 3. After "a", "b" follows
    // twice and "c" once.
    for (String s : new String[] {"a b <EOS>", "a b <EOS>", "a c <EOS>", "d <EOS>"}) {
      tree.insertSentence(s);
    }
    tree.updateTableFromIOHashtable(false);
    tree.setInputEqualToOutput();
    Vertex afterA = tree.m_root.getEdge(0).getOutputContext(0).m_vertex;
    assertEquals(3f, tree.m_root.getEdge(0).m_fedgeProbability, 0f);
    // Counts become fractions of their vertex's total: 3/4 = 0.75 at the root, 2/3 for b after a.
    tree.uniformDistribution();
    assertEquals(0.75f, tree.m_root.getEdge(0).m_fedgeProbability, 1e-7);
    assertEquals(2f / 3, afterA.getEdge(0).m_fedgeProbability, 1e-7);
    // Two sentences in a row are accepted. "d b" is rejected because b never follows d in the
    // tree.
    assertTrue(tree.accept(new String[] {"a", "c", "<EOS>", "d", "<EOS>"}));
    assertFalse(tree.accept(new String[] {"d", "b", "<EOS>"}));
    // Edge 1 after "a" is c, whose count was 1.
    tree.noDistribution();
    assertEquals(1f, afterA.getEdge(1).m_fedgeProbability, 0f);
  }
}
