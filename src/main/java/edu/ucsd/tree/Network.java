package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.FileWithHeaderWriter;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Edge1;
import edu.ucsd.tree.tokens.Edge1NO;
import edu.ucsd.tree.tokens.EdgeIndex;
import edu.ucsd.tree.tokens.Vertex;
import edu.ucsd.tree.tokens.VertexG;
import edu.ucsd.tree.tokens.VertexN;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;

/**
 * Network of Vertex/Edge: edges read an input symbol (a phone of a table of labels, or a word)
 * and lead to one or more destinations, each emitting an output word (or -1, no word) with a
 * score. Pronunciation dictionaries (PND: a trie of phones whose word ends lead back to the
 * root), word grammars (WND) and their merge are networks.
 *
 * File: a text header (keys Network.*) ended by END_OF_HEADER, then big-endian data: the input
 * labels (only for an input class that is neither a built-in table of labels nor the output
 * words: int n, n UTF strings), int nvertices, per vertex (boolean isVertexN, int id, int
 * nedges), then per vertex its edges (int id, short input, float probability, int ndestinations,
 * per destination: short output, int vertex index, float score). Vertex 0 is the root. The output
 * words are in the file named by Network.OutputHashtableFileName, beside the network, in the WRD
 * format "N w0 w1 ...".
 */
public class Network
{
	public static final String WORDS = "WORDS";

	/** Reserved words, with the IDs Word gives them. */
	private static final String[] m_reservedWords = {"<BACKOFF>", "<EOS>", "<OOV>"};

	public HeaderProperties m_headerProperties;
	public Vertex m_root;
	public int m_nvertices;
	public int m_nedges;
	public String[] m_shortToInput;
	public String[] m_shortToOutput;
	public Hashtable m_inputToShort;
	public Hashtable m_outputToShort;
	/** Interned class names (a TableOfLabels.Type name, or WORDS), so they compare with ==. */
	public String m_inputClass;
	public String m_outputClass;
	public boolean m_oisProbabilityInLogDomain;

	private boolean m_oinputIsOutput;
	/** The built-in table of the input class, or null when inputs are collected as inserted. */
	private TableOfLabels m_inputTable;

	/**
	 * An empty network with the keys Network.InputClass, Network.OutputClass and
	 * Network.InputWordsAndOutputWordsAreSame of hp.
	 */
	public Network(HeaderProperties hp)
	{
		m_headerProperties = hp;
		setClasses();
		clear();
	}

	/**
	 * Loads a network written by saveNetwork. The flag is not used.
	 */
	public Network(String file, boolean flag)
	{
		FileWithHeaderReader reader = new FileWithHeaderReader(file);
		if (!reader.wasFileOpenedSuccessfully() || !reader.wasEndOfHeaderIdentifierFound()) {
			End.throwError("Could not read the network file " + file);
		}
		m_headerProperties = reader.getHeaderProperties();
		setClasses();
		clear();
		m_oisProbabilityInLogDomain = m_headerProperties.getBooleanProperty("Network.ProbabilityInLogDomain", "false");
		readOutputWords(getOutputWordsFile(file));
		DataInputStream in = reader.getDataWithoutHeader();
		try {
			if (hasOwnInputLabels()) {
				m_inputToShort = new Hashtable();
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					m_inputToShort.put(in.readUTF(), Short.valueOf((short) i));
				}
			}
			updateTableFromIOHashtable(false);
			int nvertices = in.readInt();
			Vertex[] vertices = new Vertex[nvertices];
			for (int i = 0; i < nvertices; i++) {
				boolean oisN = in.readBoolean();
				int id = in.readInt();
				int nedges = in.readInt();
				if (oisN) {
					vertices[i] = Vertex.newVertexN(new Edge[nedges]);
				} else {
					VertexG v = Vertex.newVertexG(id);
					v.setEdges(nedges == 0 ? null : new Edge[nedges]);
					vertices[i] = v;
				}
			}
			for (int i = 0; i < nvertices; i++) {
				Edge[] edges = vertices[i].getEdges();
				int nedges = vertices[i].getNumberOfEdges();
				for (int k = 0; k < nedges; k++) {
					int id = in.readInt();
					short input = in.readShort();
					float p = in.readFloat();
					int ndest = in.readInt();
					short[] outputs = new short[ndest];
					Vertex[] dest = new Vertex[ndest];
					float[] scores = new float[ndest];
					for (int j = 0; j < ndest; j++) {
						outputs[j] = in.readShort();
						int index = in.readInt();
						dest[j] = (index < 0) ? null : vertices[index];
						scores[j] = in.readFloat();
					}
					edges[k] = Edge.getEdge(input, outputs, p, scores, dest, id);
					m_nedges++;
				}
			}
			m_nvertices = nvertices;
			m_root = (nvertices > 0) ? vertices[0] : null;
			in.close();
		} catch (IOException e) {
			End.throwError("Error reading the network file " + file + ": " + e.getMessage());
		}
	}

	private void setClasses()
	{
		m_inputClass = m_headerProperties.getPropertyAndExitIfKeyNotFound("Network.InputClass").intern();
		m_outputClass = m_headerProperties.getPropertyAndExitIfKeyNotFound("Network.OutputClass").intern();
		m_oinputIsOutput = m_headerProperties.getBooleanProperty("Network.InputWordsAndOutputWordsAreSame", "false");
	}

	private boolean hasOwnInputLabels()
	{
		return !m_oinputIsOutput && m_inputTable == null;
	}

	/**
	 * Empties the network (vertices, edges, labels) for reuse; the classes stay.
	 */
	public void clear()
	{
		m_root = null;
		m_nvertices = 0;
		m_nedges = 0;
		m_oisProbabilityInLogDomain = false;
		m_outputToShort = new Hashtable();
		if (m_outputClass == WORDS) {
			addReservedWords(m_outputToShort);
		}
		m_inputTable = null;
		if (m_oinputIsOutput) {
			m_inputToShort = m_outputToShort;
		} else {
			m_inputToShort = new Hashtable();
			TableOfLabels.Type type = TableOfLabels.Type.getType(m_inputClass);
			if (!type.equals(TableOfLabels.Type.GENERIC)) {
				m_inputTable = new TableOfLabels(type);
				for (int i = 0; i < m_inputTable.getNumberOfEntries(); i++) {
					String[] labels = m_inputTable.getLabels(i);
					for (int j = 0; j < labels.length; j++) {
						m_inputToShort.put(labels[j], Short.valueOf((short) i));
					}
				}
			} else if (m_inputClass == WORDS) {
				addReservedWords(m_inputToShort);
			}
		}
		updateTableFromIOHashtable(false);
	}

	private static void addReservedWords(Hashtable table)
	{
		for (int i = 0; i < m_reservedWords.length; i++) {
			addLabel(table, m_reservedWords[i]);
		}
	}

	/**
	 * The ID of the label, which is added with the next free ID if new.
	 */
	private static short addLabel(Hashtable table, String label)
	{
		Short s = (Short) table.get(label);
		if (s == null) {
			s = Short.valueOf((short) table.size());
			table.put(label, s);
		}
		return s.shortValue();
	}

	/**
	 * Rebuilds the arrays short -> label from the hashtables label -> short (the output array
	 * only when oonlyOutputs is true). Labels of a built-in table are its first labels.
	 */
	public void updateTableFromIOHashtable(boolean oonlyOutputs)
	{
		m_shortToOutput = toArray(m_outputToShort);
		if (oonlyOutputs) {
			return;
		}
		if (m_inputTable != null) {
			m_shortToInput = new String[m_inputTable.getNumberOfEntries()];
			for (int i = 0; i < m_shortToInput.length; i++) {
				m_shortToInput[i] = m_inputTable.getFirstLabel(i);
			}
		} else if (m_inputToShort == m_outputToShort) {
			m_shortToInput = m_shortToOutput;
		} else {
			m_shortToInput = toArray(m_inputToShort);
		}
	}

	private static String[] toArray(Hashtable table)
	{
		String[] labels = new String[table.size()];
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			String label = (String) e.nextElement();
			labels[((Short) table.get(label)).shortValue()] = label;
		}
		return labels;
	}

	/**
	 * Inputs and outputs from the Word vocabulary, IDs 0 ... N-1.
	 */
	public void createInputOutputFromWordClass()
	{
		m_outputToShort = new Hashtable();
		for (int i = 0; i < Word.getNumberOfWords(); i++) {
			m_outputToShort.put(Word.getWord(i).getName(), Short.valueOf((short) i));
		}
		setInputEqualToOutput();
	}

	/**
	 * Inputs become the output words (same IDs).
	 */
	public void setInputEqualToOutput()
	{
		m_oinputIsOutput = true;
		m_inputClass = m_outputClass;
		m_inputTable = null;
		m_inputToShort = m_outputToShort;
		m_headerProperties.setProperty("Network.InputClass", m_inputClass);
		m_headerProperties.setProperty("Network.InputWordsAndOutputWordsAreSame", "true");
		updateTableFromIOHashtable(false);
	}

	/**
	 * The input label of an ID; a negative ID (a backoff link) gives "<BACKOFF>".
	 */
	public String getInput(short input)
	{
		return (input < 0) ? "<BACKOFF>" : m_shortToInput[input];
	}

	/**
	 * The output word of an ID; a negative ID (no word) gives "<NONE>".
	 */
	public String getOutput(short output)
	{
		return (output < 0) ? "<NONE>" : m_shortToOutput[output];
	}

	/**
	 * The ID of an input label, or -1.
	 */
	public short getInput(String label)
	{
		Short s = (Short) m_inputToShort.get(label);
		return (s == null) ? -1 : s.shortValue();
	}

	/**
	 * The label of the table that holds the given label (e.g. "axh" gives "ax" for TIMIT48);
	 * an unknown label is returned as it is.
	 */
	public String convertLabel2EquivalentInTOL(String label, boolean input)
	{
		Short s = (Short) (input ? m_inputToShort : m_outputToShort).get(label);
		if (s == null) {
			Print.warning("Label " + label + " is not in the network's table");
			return label;
		}
		return (input ? m_shortToInput : m_shortToOutput)[s.shortValue()];
	}

	/**
	 * The table of input labels (its entry = the input ID) or of output words.
	 */
	public TableOfLabels getTableOfLabels(boolean input)
	{
		if (input && m_inputTable != null) {
			return m_inputTable;
		}
		return new TableOfLabels(input ? m_shortToInput : m_shortToOutput);
	}

	public Vertex getNewVertex()
	{
		return Vertex.newVertexG(m_nvertices++);
	}

	public Edge getNewEdge(short input, short output, float p, Vertex destination)
	{
		return new Edge1(input, output, p, destination, m_nedges++);
	}

	public void insertWord(String spaceSeparatedLabels, String word)
	{
		StringTokenizer st = new StringTokenizer(spaceSeparatedLabels);
		String[] labels = new String[st.countTokens()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = st.nextToken();
		}
		insertWord(labels, word);
	}

	/**
	 * Adds a pronunciation to the trie: one edge per label from the root; the last edge emits the
	 * word and leads back to the root. Labels missing from a built-in table are left out.
	 */
	public void insertWord(String[] labels, String word)
	{
		short[] inputs = new short[labels.length];
		int n = 0;
		for (int i = 0; i < labels.length; i++) {
			short in = (m_inputTable != null) ? getInput(labels[i]) : addLabel(m_inputToShort, labels[i]);
			if (in < 0) {
				Print.warning("Label " + labels[i] + " of word " + word + " is not in the table; left out");
			} else {
				inputs[n++] = in;
			}
		}
		if (n == 0) {
			Print.warning("No pronunciation for word " + word);
			return;
		}
		if (m_root == null) {
			m_root = getNewVertex();
		}
		short out = addLabel(m_outputToShort, word);
		VertexG v = (VertexG) m_root;
		for (int i = 0; i < n; i++) {
			boolean olast = (i == n - 1);
			EdgeIndex ei = v.containsInput(inputs[i]);
			if (!ei.oexists) {
				Vertex next = olast ? m_root : getNewVertex();
				v.addEdge(olast ? getNewEdge(inputs[i], out, 1.0f, m_root)
				                : new Edge1NO(inputs[i], 1.0f, next, m_nedges++));
				v = (VertexG) next;
				continue;
			}
			Edge e = v.getEdge(ei.nindex);
			Vertex next = null;
			for (int j = 0; j < e.getNumberOfVertices(); j++) {
				Edge.OutputContext oc = e.getOutputContext(j);
				if (olast ? (oc.m_output == out && oc.m_vertex == m_root) : oc.m_output < 0) {
					next = oc.m_vertex;
				}
			}
			if (next == null) {
				next = olast ? m_root : getNewVertex();
				v.setEdge(ei.nindex, e.addDestination(olast ? out : (short) -1, next));
			}
			v = (VertexG) next;
		}
	}

	/**
	 * Inserts into this dictionary the pronunciations of the given words found in source.
	 */
	public void truncateDictionary(Network source, HashSet words)
	{
		copyPronunciations(source, source.m_root, new ArrayList(), words);
	}

	private void copyPronunciations(Network source, Vertex v, ArrayList labels, HashSet words)
	{
		for (int i = 0; i < v.getNumberOfEdges(); i++) {
			Edge e = v.getEdge(i);
			labels.add(source.getInput(e.m_input));
			for (int j = 0; j < e.getNumberOfVertices(); j++) {
				Edge.OutputContext oc = e.getOutputContext(j);
				if (oc.m_output >= 0) {
					String word = source.getOutput(oc.m_output);
					if (words.contains(word)) {
						insertWord((String[]) labels.toArray(new String[labels.size()]), word);
					}
				} else {
					copyPronunciations(source, oc.m_vertex, labels, words);
				}
			}
			labels.remove(labels.size() - 1);
		}
	}

	/**
	 * Makes the trie a recurrent dictionary: vertices other than the root lose their IDs, and
	 * every edge and destination gets probability 1 (log 0).
	 */
	public void finalizeDictionary()
	{
		ArrayList vertices = getVertices(null);
		m_nedges = 0;
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = (Vertex) vertices.get(i);
			if (v != m_root && v instanceof VertexG) {
				((VertexG) v).removeID();
			}
			for (int k = 0; k < v.getNumberOfEdges(); k++) {
				Edge e = v.getEdge(k);
				e.m_fedgeProbability = 0.0f;
				for (int j = 0; j < e.getNumberOfVertices(); j++) {
					e.setVertexProbability(j, 0.0f);
				}
				m_nedges++;
			}
		}
		m_nvertices = vertices.size();
		m_oisProbabilityInLogDomain = true;
	}

	/**
	 * Adds a sentence (words separated by blanks, the last one "<EOS>") as a path of word edges
	 * from the root, counting on each edge how many sentences pass; "<EOS>" leads back to the
	 * root.
	 */
	public void insertSentence(String sentence)
	{
		if (m_root == null) {
			m_root = getNewVertex();
		}
		StringTokenizer st = new StringTokenizer(sentence);
		Vertex v = m_root;
		while (st.hasMoreTokens()) {
			String word = st.nextToken();
			short id = addLabel(m_outputToShort, word);
			EdgeIndex ei = v.containsInput(id);
			if (ei.oexists) {
				Edge e = v.getEdge(ei.nindex);
				e.m_fedgeProbability++;
				v = e.getOutputContext(0).m_vertex;
			} else {
				Vertex next = word.equals("<EOS>") ? m_root : getNewVertex();
				v.addEdge(getNewEdge(id, id, 1.0f, next));
				v = next;
			}
		}
	}

	/**
	 * Normalises the edge counts of every vertex into probabilities.
	 */
	public void uniformDistribution()
	{
		ArrayList vertices = getVertices(null);
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = (Vertex) vertices.get(i);
			float total = 0.0f;
			for (int k = 0; k < v.getNumberOfEdges(); k++) {
				total += v.getEdge(k).m_fedgeProbability;
			}
			for (int k = 0; k < v.getNumberOfEdges(); k++) {
				v.getEdge(k).m_fedgeProbability /= total;
			}
		}
		m_oisProbabilityInLogDomain = false;
	}

	/**
	 * Every edge gets probability 1.
	 */
	public void noDistribution()
	{
		ArrayList vertices = getVertices(null);
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = (Vertex) vertices.get(i);
			for (int k = 0; k < v.getNumberOfEdges(); k++) {
				v.getEdge(k).m_fedgeProbability = 1.0f;
			}
		}
		m_oisProbabilityInLogDomain = false;
	}

	/**
	 * A word loop accepting the strings of words whose length L has allowedLength[L] true, each
	 * followed by "<EOS>" back to the root. The edges leaving a vertex are equally likely.
	 */
	public static Network createDigitNetwork(String[] words, boolean[] allowedLength)
	{
		HeaderProperties hp = new HeaderProperties();
		hp.setProperty("Network.InputClass", WORDS);
		hp.setProperty("Network.OutputClass", WORDS);
		hp.setProperty("Network.InputWordsAndOutputWordsAreSame", "true");
		Network net = new Network(hp);
		short[] ids = new short[words.length];
		for (int i = 0; i < words.length; i++) {
			ids[i] = addLabel(net.m_outputToShort, words[i]);
		}
		short eos = net.getInput("<EOS>");
		int maxLength = allowedLength.length - 1;
		VertexG[] states = new VertexG[maxLength + 1];
		for (int i = 0; i <= maxLength; i++) {
			states[i] = (VertexG) net.getNewVertex();
		}
		for (int i = 0; i <= maxLength; i++) {
			ArrayList edges = new ArrayList();
			if (i < maxLength) {
				for (int k = 0; k < ids.length; k++) {
					edges.add(net.getNewEdge(ids[k], ids[k], 1.0f, states[i + 1]));
				}
			}
			if (allowedLength[i]) {
				edges.add(net.getNewEdge(eos, eos, 1.0f, states[0]));
			}
			Edge[] array = (Edge[]) edges.toArray(new Edge[edges.size()]);
			for (int k = 0; k < array.length; k++) {
				array[k].m_fedgeProbability = 1.0f / array.length;
			}
			Arrays.sort(array);
			states[i].setEdges(array.length == 0 ? null : array);
		}
		net.m_root = states[0];
		net.updateTableFromIOHashtable(false);
		return net;
	}

	/**
	 * Natural logs of all edge probabilities and destination scores (single-destination edges
	 * keep no destination score).
	 */
	public void changeToLogDomain()
	{
		if (m_oisProbabilityInLogDomain) {
			return;
		}
		ArrayList vertices = getVertices(null);
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = (Vertex) vertices.get(i);
			for (int k = 0; k < v.getNumberOfEdges(); k++) {
				Edge e = v.getEdge(k);
				e.m_fedgeProbability = LogDomainCalculator.calculateLog(e.m_fedgeProbability);
				int nv = e.getNumberOfVertices();
				for (int j = 0; nv > 1 && j < nv; j++) {
					e.setVertexProbability(j, LogDomainCalculator.calculateLog(e.getOutputContext(j).m_fscore));
				}
			}
		}
		m_oisProbabilityInLogDomain = true;
	}

	/**
	 * Raises every probability to the power ratio (multiplies logs by it).
	 */
	public void changeLMBias(float ratio)
	{
		ArrayList vertices = getVertices(null);
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = (Vertex) vertices.get(i);
			for (int k = 0; k < v.getNumberOfEdges(); k++) {
				v.getEdge(k).scaleProbabilities(ratio, m_oisProbabilityInLogDomain);
			}
		}
	}

	/**
	 * Whether the sequence of inputs can be read from the root back to the root (backoff links,
	 * input -1 or "<BACKOFF>", are followed freely), e.g. the words of a sentence ending with "<EOS>" in a
	 * word grammar, or the phones of whole words in a dictionary.
	 */
	public boolean accept(String[] inputs)
	{
		HashSet current = new HashSet();
		current.add(m_root);
		closeOverLinks(current);
		for (int n = 0; n < inputs.length && !current.isEmpty(); n++) {
			short in = getInput(inputs[n]);
			HashSet next = new HashSet();
			Object[] vertices = current.toArray();
			for (int i = 0; i < vertices.length; i++) {
				Vertex v = (Vertex) vertices[i];
				EdgeIndex ei = v.containsInput(in);
				if (in >= 0 && ei.oexists) {
					Edge e = v.getEdge(ei.nindex);
					for (int j = 0; j < e.getNumberOfVertices(); j++) {
						next.add(e.getOutputContext(j).m_vertex);
					}
				}
			}
			closeOverLinks(next);
			current = next;
		}
		return current.contains(m_root);
	}

	private void closeOverLinks(HashSet vertices)
	{
		ArrayList todo = new ArrayList(vertices);
		while (!todo.isEmpty()) {
			Vertex v = (Vertex) todo.remove(todo.size() - 1);
			for (int k = 0; k < v.getNumberOfEdges() && getInput(v.getEdge(k).m_input).equals("<BACKOFF>"); k++) {
				Edge e = v.getEdge(k);
				for (int j = 0; j < e.getNumberOfVertices(); j++) {
					if (vertices.add(e.getOutputContext(j).m_vertex)) {
						todo.add(e.getOutputContext(j).m_vertex);
					}
				}
			}
		}
	}

	/**
	 * The vertices reachable from the root, the root first (breadth first); index, if given,
	 * gets each vertex's position.
	 */
	private ArrayList getVertices(IdentityHashMap index)
	{
		ArrayList list = new ArrayList();
		if (index == null) {
			index = new IdentityHashMap();
		}
		if (m_root == null) {
			return list;
		}
		list.add(m_root);
		index.put(m_root, Integer.valueOf(0));
		for (int n = 0; n < list.size(); n++) {
			Vertex v = (Vertex) list.get(n);
			for (int k = 0; k < v.getNumberOfEdges(); k++) {
				Edge e = v.getEdge(k);
				for (int j = 0; j < e.getNumberOfVertices(); j++) {
					Vertex d = e.getOutputContext(j).m_vertex;
					if (d != null && !index.containsKey(d)) {
						index.put(d, Integer.valueOf(list.size()));
						list.add(d);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Writes the network (the part reachable from the root) and its output words (the file
	 * named by Network.OutputHashtableFileName, beside it; if the key is not set, the network's
	 * name with extension HSH).
	 */
	public void saveNetwork(String file)
	{
		updateTableFromIOHashtable(false);
		IdentityHashMap index = new IdentityHashMap();
		ArrayList vertices = getVertices(index);
		int nedges = 0;
		for (int i = 0; i < vertices.size(); i++) {
			nedges += ((Vertex) vertices.get(i)).getNumberOfEdges();
		}
		if (m_headerProperties.getProperty("Network.OutputHashtableFileName") == null) {
			m_headerProperties.setProperty("Network.OutputHashtableFileName",
					new File(FileNamesAndDirectories.substituteExtension(file, "HSH")).getName());
		}
		m_headerProperties.setProperty("Network.InputClass", m_inputClass);
		m_headerProperties.setProperty("Network.OutputClass", m_outputClass);
		m_headerProperties.setProperty("Network.InputWordsAndOutputWordsAreSame", String.valueOf(m_oinputIsOutput));
		m_headerProperties.setProperty("Network.ProbabilityInLogDomain", String.valueOf(m_oisProbabilityInLogDomain));
		m_headerProperties.setProperty("Network.NumberOfVertices", String.valueOf(vertices.size()));
		m_headerProperties.setProperty("Network.NumberOfEdges", String.valueOf(nedges));
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			out.writeBytes(FileWithHeaderWriter.formatHeader(m_headerProperties, 0));
			if (hasOwnInputLabels()) {
				out.writeInt(m_shortToInput.length);
				for (int i = 0; i < m_shortToInput.length; i++) {
					out.writeUTF(m_shortToInput[i]);
				}
			}
			out.writeInt(vertices.size());
			for (int i = 0; i < vertices.size(); i++) {
				Vertex v = (Vertex) vertices.get(i);
				out.writeBoolean(v instanceof VertexN);
				out.writeInt(v.getID());
				out.writeInt(v.getNumberOfEdges());
			}
			for (int i = 0; i < vertices.size(); i++) {
				Vertex v = (Vertex) vertices.get(i);
				for (int k = 0; k < v.getNumberOfEdges(); k++) {
					Edge e = v.getEdge(k);
					out.writeInt(e.m_nid);
					out.writeShort(e.m_input);
					out.writeFloat(e.m_fedgeProbability);
					out.writeInt(e.getNumberOfVertices());
					for (int j = 0; j < e.getNumberOfVertices(); j++) {
						Edge.OutputContext oc = e.getOutputContext(j);
						out.writeShort(oc.m_output);
						out.writeInt(oc.m_vertex == null ? -1 : ((Integer) index.get(oc.m_vertex)).intValue());
						out.writeFloat(oc.m_fscore);
					}
				}
			}
			out.close();
			PrintWriter pw = new PrintWriter(new FileWriter(getOutputWordsFile(file)));
			pw.print(m_shortToOutput.length);
			for (int i = 0; i < m_shortToOutput.length; i++) {
				pw.print(" " + m_shortToOutput[i]);
			}
			pw.close();
			if (pw.checkError()) {
				throw new IOException("error writing " + getOutputWordsFile(file));
			}
		} catch (IOException e) {
			End.throwError("Could not write the network file " + file + ": " + e.getMessage());
		}
	}

	private String getOutputWordsFile(String networkFile)
	{
		String name = m_headerProperties.getPropertyAndExitIfKeyNotFound("Network.OutputHashtableFileName");
		if (new File(name).isAbsolute()) {
			return name;
		}
		return new File(new File(networkFile).getAbsoluteFile().getParentFile(), name).getPath();
	}

	private void readOutputWords(String file)
	{
		m_outputToShort = new Hashtable();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			byte[] data = new byte[(int) new File(file).length()];
			in.readFully(data);
			in.close();
			StringTokenizer st = new StringTokenizer(new String(data));
			int n = Integer.parseInt(st.nextToken());
			for (int i = 0; i < n; i++) {
				String word = st.nextToken();
				if (!m_outputToShort.containsKey(word)) {
					m_outputToShort.put(word, Short.valueOf((short) i));
				}
			}
		} catch (IOException e) {
			End.throwError("Could not read the output words " + file + ": " + e.getMessage());
		}
		if (m_oinputIsOutput) {
			m_inputToShort = m_outputToShort;
		}
	}

	/** A word a grammar vertex emits: its score and the merged vertex it leads to. */
	private static class WordEnd
	{
		short output;
		float score;
		Vertex destination;
	}

	/**
	 * Merges a pronunciation dictionary with a word grammar: every grammar vertex gets a copy of
	 * the dictionary trie holding the words it continues with; a word end emits the word with
	 * its grammar score and leads to the copy of the grammar vertex the word leads to. A grammar
	 * backoff edge becomes a link (input -1) to the copy of its destination. With lmLookAhead
	 * MAXIMUM, each trie edge carries the best word score below it (as a factor of its parent's),
	 * so the scores along a path multiply to the word's score; with NONE the scores are at the
	 * word ends. Probabilities stay in the grammar's domain.
	 */
	public static Network merge(Network dictionary, Network grammar, String lmLookAhead)
	{
		boolean omaximum = lmLookAhead.equalsIgnoreCase("MAXIMUM");
		if (!omaximum && !lmLookAhead.equalsIgnoreCase("NONE")) {
			End.throwError("Unknown LM look-ahead " + lmLookAhead + "; it must be MAXIMUM or NONE");
		}
		HeaderProperties hp = new HeaderProperties();
		hp.setProperty("Network.InputClass", dictionary.m_inputClass);
		hp.setProperty("Network.OutputClass", grammar.m_outputClass);
		hp.setProperty("Network.InputWordsAndOutputWordsAreSame", "false");
		Network net = new Network(hp);
		if (dictionary.m_inputTable == null) {
			net.m_inputToShort = new Hashtable(dictionary.m_inputToShort);
		}
		net.m_outputToShort = new Hashtable(grammar.m_outputToShort);
		net.updateTableFromIOHashtable(false);
		net.m_oisProbabilityInLogDomain = grammar.m_oisProbabilityInLogDomain;

		IdentityHashMap index = new IdentityHashMap();
		ArrayList states = grammar.getVertices(index);
		VertexG[] copies = new VertexG[states.size()];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = (VertexG) net.getNewVertex();
		}
		HashSet missing = new HashSet();
		for (int i = 0; i < copies.length; i++) {
			Vertex state = (Vertex) states.get(i);
			Hashtable words = new Hashtable();
			ArrayList edges = new ArrayList();
			for (int k = 0; k < state.getNumberOfEdges(); k++) {
				Edge e = state.getEdge(k);
				int nv = e.getNumberOfVertices();
				for (int j = 0; j < nv; j++) {
					Edge.OutputContext oc = e.getOutputContext(j);
					float score = (nv > 1) ? net.times(e.m_fedgeProbability, oc.m_fscore) : e.m_fedgeProbability;
					Vertex destination = copies[((Integer) index.get(oc.m_vertex)).intValue()];
					String word = grammar.getOutput(oc.m_output);
					if (word.equals("<BACKOFF>") || grammar.getInput(e.m_input).equals("<BACKOFF>")) {
						edges.add(new Edge1NO((short) -1, score, destination, net.m_nedges++));
						continue;
					}
					Short pronounced = (Short) dictionary.m_outputToShort.get(word);
					if (pronounced == null) {
						missing.add(word);
						continue;
					}
					WordEnd we = new WordEnd();
					we.output = oc.m_output;
					we.score = score;
					we.destination = destination;
					words.put(pronounced, we);
				}
			}
			IdentityHashMap lookAhead = new IdentityHashMap();
			Edge[] tree = net.copyTrie(dictionary.m_root, net.neutral(), words, lookAhead, omaximum);
			edges.addAll(Arrays.asList(tree));
			Edge[] array = (Edge[]) edges.toArray(new Edge[edges.size()]);
			Arrays.sort(array);
			copies[i].setEdges(array.length == 0 ? null : array);
		}
		if (!missing.isEmpty()) {
			Print.warning(missing.size() + " grammar words have no pronunciation: " + missing);
		}
		net.m_root = copies[((Integer) index.get(grammar.m_root)).intValue()];
		return net;
	}

	private float neutral()
	{
		return m_oisProbabilityInLogDomain ? 0.0f : 1.0f;
	}

	private float times(float a, float b)
	{
		return m_oisProbabilityInLogDomain ? a + b : a * b;
	}

	private float divide(float a, float b)
	{
		if (m_oisProbabilityInLogDomain) {
			return a - b;
		}
		return (b == 0.0f) ? 0.0f : a / b;
	}

	/**
	 * The best score of the words (of one grammar vertex) at or below a dictionary edge;
	 * negative infinity if there is none.
	 */
	private static float getLookAhead(Edge e, Hashtable words, IdentityHashMap memo)
	{
		Float f = (Float) memo.get(e);
		if (f != null) {
			return f.floatValue();
		}
		float best = Float.NEGATIVE_INFINITY;
		for (int j = 0; j < e.getNumberOfVertices(); j++) {
			Edge.OutputContext oc = e.getOutputContext(j);
			if (oc.m_output >= 0) {
				WordEnd we = (WordEnd) words.get(Short.valueOf(oc.m_output));
				if (we != null) {
					best = Math.max(best, we.score);
				}
			} else {
				for (int k = 0; k < oc.m_vertex.getNumberOfEdges(); k++) {
					best = Math.max(best, getLookAhead(oc.m_vertex.getEdge(k), words, memo));
				}
			}
		}
		memo.put(e, Float.valueOf(best));
		return best;
	}

	/**
	 * Copies the edges of a dictionary vertex that lead to words of the map (see merge).
	 */
	private Edge[] copyTrie(Vertex d, float parentLookAhead, Hashtable words, IdentityHashMap memo, boolean omaximum)
	{
		ArrayList edges = new ArrayList();
		for (int k = 0; k < d.getNumberOfEdges(); k++) {
			Edge e = d.getEdge(k);
			float lookAhead = getLookAhead(e, words, memo);
			if (lookAhead == Float.NEGATIVE_INFINITY) {
				continue;
			}
			ArrayList outputs = new ArrayList();
			ArrayList destinations = new ArrayList();
			ArrayList scores = new ArrayList();
			for (int j = 0; j < e.getNumberOfVertices(); j++) {
				Edge.OutputContext oc = e.getOutputContext(j);
				if (oc.m_output >= 0) {
					WordEnd we = (WordEnd) words.get(Short.valueOf(oc.m_output));
					if (we != null) {
						outputs.add(Short.valueOf(we.output));
						destinations.add(we.destination);
						scores.add(Float.valueOf(omaximum ? divide(we.score, lookAhead) : we.score));
					}
				} else {
					Edge[] children = copyTrie(oc.m_vertex, omaximum ? lookAhead : neutral(), words, memo, omaximum);
					if (children.length > 0) {
						Vertex child;
						if (children.length >= 3) {
							child = Vertex.newVertexN(children);
						} else {
							VertexG g = Vertex.newVertexG(-1);
							g.setEdges(children);
							child = g;
						}
						m_nvertices++;
						outputs.add(Short.valueOf((short) -1));
						destinations.add(child);
						scores.add(Float.valueOf(neutral()));
					}
				}
			}
			int n = outputs.size();
			short[] out = new short[n];
			Vertex[] dest = new Vertex[n];
			float[] score = new float[n];
			for (int j = 0; j < n; j++) {
				out[j] = ((Short) outputs.get(j)).shortValue();
				dest[j] = (Vertex) destinations.get(j);
				score[j] = ((Float) scores.get(j)).floatValue();
			}
			float p = omaximum ? divide(lookAhead, parentLookAhead) : neutral();
			if (n == 1) {
				// a single destination keeps no score of its own: it goes onto the edge
				p = times(p, score[0]);
			}
			edges.add(Edge.getEdge(e.m_input, out, p, score, dest, m_nedges++));
		}
		return (Edge[]) edges.toArray(new Edge[edges.size()]);
	}
}
