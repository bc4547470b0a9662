/*
 * Converts between HTK formats and this package's classes: binary parameter files become Patterns,
 * MMF text becomes a set of plain models, master label files convert to and from DTL locator
 * files, and model pools convert back into MMF text. Reading an MMF goes text, then Tokens, then
 * parseMMF, which fills an MMF holder of names, per-model state mixtures and transition matrices;
 * parseState, parseGaussian and parseTransitionMatrix each consume the tokens of one piece. Macros
 * are kept in maps, so models citing the same ~s or ~t macro hold the same object, and
 * getSharedSet relies on that identity to build pools. toMMF writes the reverse direction, naming
 * pool entries ST_k and T_k.
 */
package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 *  Conversions between HTK files and the classes of this package.
 */
public class HTKInterfacer
{
	/**
	 *  Reads an HTK parameter file: big-endian header (int nSamples, int sampPeriod,
	 *  short sampSize, short parmKind) followed by nSamples frames of sampSize / 4
	 *  floats. Compressed files (_C) are not supported.
	 *
	 *@return  the frames as a Pattern, or null on error
	 */
	public static Pattern getPatternFromFile(String fileName)
	{
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			int nnumberOfSamples = dataInputStream.readInt();
			// The sample period is read only to move past it; frames are returned without timing.
			dataInputStream.readInt();
			// readShort is signed, so a sample size above 32767 comes back negative and is
			// rejected by the header check below.
			int nsampleSize = dataInputStream.readShort();
			int nparameterKind = dataInputStream.readShort();
			// The octal mask 02000 is HTK's _C (compressed) qualifier bit; compressed data holds
			// shorts, not floats, so it cannot be read by the loop below.
			if ((nparameterKind & 02000) != 0) {
				Print.error("Compressed HTK parameter file " + fileName + " is not supported");
				return null;
			}
			// Each value is a 4-byte float, so the size must be a positive multiple of 4; for
			// example sampSize 156 gives 39 dimensions.
			if (nnumberOfSamples < 0 || nsampleSize <= 0 || nsampleSize % 4 != 0) {
				Print.error("Invalid header in HTK parameter file " + fileName);
				return null;
			}
			int ndimension = nsampleSize / 4;
			float[][] fparameters = new float[nnumberOfSamples][ndimension];
			for (int t = 0; t < nnumberOfSamples; t++) {
				for (int i = 0; i < ndimension; i++) {
					// A file shorter than its header promises ends in an EOFException, which the
					// catch below turns into a null result.
					fparameters[t][i] = dataInputStream.readFloat();
				}
			}
			return new Pattern(fparameters);
		} catch (IOException e) {
			Print.error("Error reading HTK parameter file " + fileName + ": " + e);
			return null;
		} finally {
			// The finally block closes the stream on every path, including the early null returns.
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 *  Reads an HTK MMF text file. States and transition matrices may be
	 *  inline or ~s / ~t macros; global options (~o) and variance floors (~v)
	 *  are skipped. Each ~h model becomes an entry of the table of labels, in
	 *  file order.
	 */
	public static SetOfPlainContinuousHMMs getPlainHMMsFromFile(String fileName, PatternGenerator patternGenerator)
	{
		// The table of labels is built from the model names in file order, so entry i of the table
		// matches model i of the set.
		MMF mmf = parseMMF(IO.readTextFiletoString(fileName), fileName);
		return mmf.getPlainSet(new TableOfLabels(mmf.m_names), patternGenerator);
	}

	/**
	 *  Converts an HTK MMF text file into a zip file with the models, their table of
	 *  labels and the given pattern generator.
	 */
	public static void convertHMMs(String htkFileName, String zipFileName, PatternGenerator patternGenerator)
	{
		// Parsing ends the program on a malformed file before anything is written.
		getPlainHMMsFromFile(htkFileName, patternGenerator).writeToJARFile(zipFileName);
	}

	/**
	 *  Writes the segments of a DTL file as an HTK master label file: one
	 *  "*&#47;base.lab" block per locator with "start end label" lines in 100 ns units,
	 *  the labels replaced by the first label of their table entry.
	 */
	public static void convertDataLocatorToMLFLabelFile(String mlfFileName, String dataLocatorsFileName,
		float fsamplingFrequency, TableOfLabels tableOfLabels)
	{
		DatabaseManager databaseManager = new DatabaseManager(dataLocatorsFileName);
		StringBuffer sb = new StringBuffer("#!MLF!#" + IO.m_NEW_LINE);
		while (databaseManager.isThereDataToRead()) {
			DataLocator dataLocator = databaseManager.getNextDataLocator();
			String base = FileNamesAndDirectories.getFileNameFromPath(dataLocator.getFileName());
			sb.append("\"*/").append(FileNamesAndDirectories.substituteExtension(base, "lab")).append("\"").append(IO.m_NEW_LINE);
			for (int i = 0; i < dataLocator.getNumberOfSegments(); i++) {
				int[] nendpoints = dataLocator.getEndpointsFromGivenSegment(i);
				String label = dataLocator.getLabelFromGivenSegment(i);
				// A label missing from the table is warned about and written unchanged.
				int nentry = tableOfLabels.getEntry(label);
				if (nentry < 0) {
					Print.warning("Label " + label + " of " + dataLocator.getFileName() + " is not in the table");
				} else {
					label = tableOfLabels.getFirstLabel(nentry);
				}
				// Endpoints are inclusive sample indices, so the end is converted from the sample
				// after the last one; with 8000 Hz, samples 800..1599 become 1000000 2000000 in
				// 100 ns units.
				sb.append(Math.round(nendpoints[0] * 1e7 / fsamplingFrequency)).append(' ')
					.append(Math.round((nendpoints[1] + 1) * 1e7 / fsamplingFrequency)).append(' ')
					.append(label).append(IO.m_NEW_LINE);
			}
			// A line holding a single dot closes each label block.
			sb.append('.').append(IO.m_NEW_LINE);
		}
		databaseManager.finalizeDataReading();
		FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(mlfFileName);
		IO.writeStringToFile(mlfFileName, sb.toString());
	}

	/**
	 *  Converts an HTK master label file into a DTL file. Each label file becomes a
	 *  locator of dataDirectory + base + "." + extension, with "start end label" lines
	 *  (100 ns units) turned into segments in samples.
	 *
	 *@param  ocheckIfDataFilesExist  true: leave out (with a warning) files that do not exist
	 */
	public static void convertMLFLabelFileToDataLocatorFile(String mlfFileName, String extension,
		String dataDirectory, String dataLocatorsFileName, int nsamplingFrequency, boolean ocheckIfDataFilesExist)
	{
		// The first line must be the #!MLF!# marker; parsing then starts at the second line.
		String[] lines = IO.readArrayOfStringsFromFile(mlfFileName);
		if (lines == null || lines.length == 0 || !lines[0].trim().equals("#!MLF!#")) {
			End.throwError(mlfFileName + " is not an HTK master label file");
		}
		dataDirectory = FileNamesAndDirectories.forceEndingWithSlash(dataDirectory);
		StringBuffer sb = new StringBuffer();
		// The DTL header declares the labels-and-endpoints type and ends with END_OF_HEADER, as
		// FileWithHeaderReader expects.
		sb.append(DatabaseManager.m_TYPE_KEY).append(" = ").append(DatabaseManager.m_LABELS_AND_ENDPOINTS)
			.append(IO.m_NEW_LINE).append(FileWithHeaderReader.END_OF_HEADER).append(IO.m_NEW_LINE);
		int i = 1;
		while (i < lines.length) {
			String name = lines[i++].trim();
			// Blank lines between blocks are skipped.
			if (name.length() == 0) {
				continue;
			}
			if (name.startsWith("\"")) {
				name = name.substring(1, name.lastIndexOf('"'));
			}
			String fileName = dataDirectory + FileNamesAndDirectories.substituteExtension(
				FileNamesAndDirectories.getFileNameFromPath(name), extension);
			Vector labels = new Vector();
			Vector endpoints = new Vector();
			while (i < lines.length && !lines[i].trim().equals(".")) {
				// Lines are split on runs of whitespace; tokens after the label are ignored, and
				// fewer than three end the program.
				String[] tokens = lines[i++].trim().split("\\s+");
				if (tokens.length < 3) {
					End.throwError("Label without times in " + mlfFileName + ": " + lines[i - 1]);
				}
				long lstart = Long.parseLong(tokens[0]);
				long lend = Long.parseLong(tokens[1]);
				labels.addElement(tokens[2]);
				// This inverts the MLF writer: with 8000 Hz, 1000000 2000000 becomes samples 800
				// and 1599, the end made inclusive by subtracting one.
				endpoints.addElement(new int[] {(int) Math.round(lstart * (double) nsamplingFrequency / 1e7),
					(int) Math.round(lend * (double) nsamplingFrequency / 1e7) - 1});
			}
			// Steps past the closing dot line.
			i++;
			// The existence check comes after the block was read, so a skipped file still leaves
			// the index at the next block.
			if (ocheckIfDataFilesExist && !new java.io.File(fileName).exists()) {
				Print.warning("File " + fileName + " does not exist");
				continue;
			}
			String[] slabels = new String[labels.size()];
			labels.copyInto(slabels);
			int[][] nendpoints = new int[endpoints.size()][];
			endpoints.copyInto(nendpoints);
			sb.append(new DataLocator(fileName, slabels, nendpoints).toString()).append(IO.m_NEW_LINE);
		}
		FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(dataLocatorsFileName);
		IO.writeStringToFile(dataLocatorsFileName, sb.toString());
	}

	/**
	 *  Models parsed from an MMF: names, the mixture of each emitting state and
	 *  the transition matrix of each model. Macros give shared objects.
	 */
	static class MMF
	{
		/**
		 * The three arrays run in parallel, one entry per model in file order.
		 */
		String[] m_names;
		MixtureOfGaussianPDFs[][] m_states;
		float[][][] m_transitions;

		SetOfPlainContinuousHMMs getPlainSet(TableOfLabels tableOfLabels, PatternGenerator patternGenerator)
		{
			ContinuousHMM[] hmms = new ContinuousHMM[m_names.length];
			for (int i = 0; i < hmms.length; i++)
				hmms[i] = new ContinuousHMM(m_transitions[i], m_states[i],
					HMM.Topology.getTopologyOfMatrix(m_transitions[i]));
			return new SetOfPlainContinuousHMMs(hmms, tableOfLabels, patternGenerator);
		}

		SetOfSharedContinuousHMMs getSharedSet(TableOfLabels tableOfLabels, PatternGenerator patternGenerator)
		{
			// Identity maps, not equality, decide sharing: objects shared through one macro get
			// one pool index, while inline states get their own index even when equal in value.
			java.util.IdentityHashMap stateIndex = new java.util.IdentityHashMap();
			java.util.IdentityHashMap transitionIndex = new java.util.IdentityHashMap();
			Vector states = new Vector();
			Vector transitions = new Vector();
			int[][] nstateIndices = new int[m_names.length][];
			int[] ntransitionIndices = new int[m_names.length];
			for (int i = 0; i < m_names.length; i++) {
				nstateIndices[i] = new int[m_states[i].length];
				for (int j = 0; j < m_states[i].length; j++) {
					Integer index = (Integer) stateIndex.get(m_states[i][j]);
					if (index == null) {
						index = Integer.valueOf(states.size());
						stateIndex.put(m_states[i][j], index);
						states.addElement(m_states[i][j]);
					}
					nstateIndices[i][j] = index.intValue();
				}
				Integer index = (Integer) transitionIndex.get(m_transitions[i]);
				if (index == null) {
					index = Integer.valueOf(transitions.size());
					transitionIndex.put(m_transitions[i], index);
					transitions.addElement(m_transitions[i]);
				}
				// Example: two models citing ~t "T" receive the same transition index, so the pool
				// holds that matrix once.
				ntransitionIndices[i] = index.intValue();
			}
			MixtureOfGaussianPDFs[] statePool = new MixtureOfGaussianPDFs[states.size()];
			states.copyInto(statePool);
			float[][][] transitionPool = new float[transitions.size()][][];
			transitions.copyInto(transitionPool);
			return new SetOfSharedContinuousHMMs(statePool, transitionPool, nstateIndices,
				ntransitionIndices, tableOfLabels, patternGenerator);
		}
	}

	/**
	 *  Token stream of an MMF: tags (upper case), quoted names, macro types and numbers.
	 */
	private static class Tokens
	{
		/**
		 * A token is a tag in angle brackets, a quoted name, a tilde with one letter, or a run of
		 * other non-blank characters.
		 */
		private static final java.util.regex.Pattern m_pattern =
			java.util.regex.Pattern.compile("<[^>]*>|\"[^\"]*\"|~[a-zA-Z]|[^\\s<>\"~]+");
		private final Vector m_tokens = new Vector();
		private int m_nnext;
		private final String m_fileName;

		Tokens(String text, String fileName)
		{
			m_fileName = fileName;
			Matcher matcher = m_pattern.matcher(text);
			while (matcher.find()) {
				String token = matcher.group();
				if (token.startsWith("<")) {
					// Tags are upper-cased so that comparisons such as <MEAN> match any case in
					// the file.
					token = token.toUpperCase();
				}
				m_tokens.addElement(token);
			}
		}

		boolean hasMore()
		{
			return m_nnext < m_tokens.size();
		}

		String peek()
		{
			// At the end of the tokens peek gives an empty string, so tests against tags fail
			// instead of throwing.
			return hasMore() ? (String) m_tokens.elementAt(m_nnext) : "";
		}

		String next()
		{
			if (!hasMore()) {
				End.throwError("Unexpected end of HTK file " + m_fileName);
			}
			return (String) m_tokens.elementAt(m_nnext++);
		}

		void expect(String tag)
		{
			String token = next();
			if (!token.equals(tag)) {
				End.throwError("Expected " + tag + " but found " + token + " in HTK file " + m_fileName);
			}
		}

		String nextName()
		{
			String token = next();
			if (token.startsWith("\"")) {
				// Assumes a quoted token, which the pattern guarantees is closed, and strips both
				// quotes.
				token = token.substring(1, token.length() - 1);
			}
			return token;
		}

		int nextInt()
		{
			return Integer.parseInt(next());
		}

		float nextFloat()
		{
			return Float.parseFloat(next());
		}

		float[] nextFloats(int n)
		{
			float[] f = new float[n];
			for (int i = 0; i < n; i++) {
				f[i] = nextFloat();
			}
			return f;
		}
	}

	static MMF parseMMF(String text, String fileName)
	{
		// A null text means the file could not be read.
		if (text == null) {
			End.throwError("Could not read HTK file " + fileName);
		}
		Tokens tokens = new Tokens(text, fileName);
		HashMap stateMacros = new HashMap();
		HashMap transitionMacros = new HashMap();
		Vector names = new Vector();
		Vector states = new Vector();
		Vector transitions = new Vector();
		while (tokens.hasMore()) {
			String token = tokens.next();
			if (token.equals("~s")) {
				String name = tokens.nextName();
				stateMacros.put(name, parseState(tokens));
			} else if (token.equals("~t")) {
				String name = tokens.nextName();
				transitionMacros.put(name, parseTransitionMatrix(tokens));
			} else if (token.equals("~h") || token.equals("<BEGINHMM>")) {
				// A bare <BEGINHMM> without ~h gets a name from its position, such as hmm0.
				String name = "hmm" + names.size();
				if (token.equals("~h")) {
					name = tokens.nextName();
					tokens.expect("<BEGINHMM>");
				}
				int nstates;
				// Tags before <NUMSTATES> are passed over; any other token ends the program.
				while (true) {
					String tag = tokens.next();
					if (tag.equals("<NUMSTATES>")) {
						nstates = tokens.nextInt();
						break;
					}
					if (!tag.startsWith("<")) {
						End.throwError("Unexpected " + tag + " in model " + name + " of " + fileName);
					}
				}
				// HTK numbers emitting states 2..N-1, stored at index nstate-2; with five states,
				// three mixtures fill indices 0..2.
				MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[nstates - 2];
				float[][] ftransitions = null;
				// The loop stops at the first transition matrix, so every <STATE> must come before
				// it.
				while (ftransitions == null) {
					String tag = tokens.next();
					if (tag.equals("<STATE>")) {
						int nstate = tokens.nextInt();
						if (nstate < 2 || nstate > nstates - 1) {
							End.throwError("Invalid state " + nstate + " in model " + name + " of " + fileName);
						}
						if (tokens.peek().equals("~s")) {
							tokens.next();
							String macro = tokens.nextName();
							mixtures[nstate - 2] = (MixtureOfGaussianPDFs) stateMacros.get(macro);
							if (mixtures[nstate - 2] == null) {
								End.throwError("Undefined state macro " + macro + " in " + fileName);
							}
						} else {
							mixtures[nstate - 2] = parseState(tokens);
						}
					} else if (tag.equals("~t")) {
						String macro = tokens.nextName();
						ftransitions = (float[][]) transitionMacros.get(macro);
						if (ftransitions == null) {
							End.throwError("Undefined transition macro " + macro + " in " + fileName);
						}
					} else if (tag.equals("<TRANSP>")) {
						// Steps back so parseTransitionMatrix can read the <TRANSP> tag itself.
						tokens.m_nnext--;
						ftransitions = parseTransitionMatrix(tokens);
					} else {
						End.throwError("Unsupported " + tag + " in model " + name + " of " + fileName);
					}
				}
				tokens.expect("<ENDHMM>");
				// Every emitting state must have been given, inline or by macro.
				for (int i = 0; i < mixtures.length; i++) {
					if (mixtures[i] == null) {
						End.throwError("State " + (i + 2) + " missing in model " + name + " of " + fileName);
					}
				}
				// The matrix must be NUMSTATES by NUMSTATES, including the entry and exit states.
				if (ftransitions.length != nstates) {
					End.throwError("Model " + name + " of " + fileName + " has " + nstates +
						" states but a " + ftransitions.length + "x" + ftransitions.length + " transition matrix");
				}
				names.addElement(name);
				states.addElement(mixtures);
				transitions.addElement(ftransitions);
			} else if (token.equals("~o") || token.startsWith("~")) {
				// global options (~o), variance floors (~v) and other definitions are not used
				if (!token.equals("~o")) {
					// Other macro types carry a name; ~o has none.
					tokens.nextName();
				}
				// The body of a skipped definition runs until the next token starting with a
				// tilde.
				while (tokens.hasMore() && !tokens.peek().startsWith("~")) {
					tokens.next();
				}
			} else {
				End.throwError("Unexpected " + token + " in HTK file " + fileName);
			}
		}
		MMF mmf = new MMF();
		mmf.m_names = new String[names.size()];
		names.copyInto(mmf.m_names);
		mmf.m_states = new MixtureOfGaussianPDFs[states.size()][];
		states.copyInto(mmf.m_states);
		mmf.m_transitions = new float[transitions.size()][][];
		transitions.copyInto(mmf.m_transitions);
		// A file without any model ends the program.
		if (mmf.m_names.length == 0) {
			End.throwError("No HMM found in HTK file " + fileName);
		}
		return mmf;
	}

	/**
	 *  [&lt;NUMMIXES&gt; M] then M times [&lt;MIXTURE&gt; k w] &lt;MEAN&gt; &lt;VARIANCE&gt; [&lt;GCONST&gt;].
	 */
	private static MixtureOfGaussianPDFs parseState(Tokens tokens)
	{
		int nmixtures = 1;
		if (tokens.peek().equals("<NUMMIXES>")) {
			tokens.next();
			// The declared count is read but not used; the number of Gaussians comes from the
			// <MIXTURE> blocks actually present.
			nmixtures = tokens.nextInt();
		}
		Vector gaussians = new Vector();
		Vector weights = new Vector();
		// A state without <MIXTURE> blocks is one Gaussian with weight 1.
		if (!tokens.peek().equals("<MIXTURE>")) {
			gaussians.addElement(parseGaussian(tokens));
			weights.addElement(new Float(1.0f));
		} else {
			while (tokens.peek().equals("<MIXTURE>")) {
				tokens.next();
				// The mixture number is ignored; components keep file order.
				tokens.nextInt();
				weights.addElement(new Float(tokens.nextFloat()));
				gaussians.addElement(parseGaussian(tokens));
			}
		}
		GaussianPDF[] g = new GaussianPDF[gaussians.size()];
		gaussians.copyInto(g);
		float[] fweights = new float[g.length];
		for (int i = 0; i < g.length; i++) {
			fweights[i] = ((Float) weights.elementAt(i)).floatValue();
		}
		return new MixtureOfGaussianPDFs(g, fweights, true);
	}

	private static GaussianPDF parseGaussian(Tokens tokens)
	{
		tokens.expect("<MEAN>");
		// Each vector is preceded by its length, so mean and variance sizes come from the file.
		float[] fmean = tokens.nextFloats(tokens.nextInt());
		tokens.expect("<VARIANCE>");
		float[] fvariances = tokens.nextFloats(tokens.nextInt());
		if (tokens.peek().equals("<GCONST>")) {
			tokens.next();
			// A stored GCONST is read and discarded.
			tokens.nextFloat();
		}
		return new DiagonalCovarianceGaussianPDF(fmean, fvariances);
	}

	private static float[][] parseTransitionMatrix(Tokens tokens)
	{
		tokens.expect("<TRANSP>");
		int n = tokens.nextInt();
		float[][] f = new float[n][];
		for (int i = 0; i < n; i++) {
			// The matrix is read row by row, n values per row.
			f[i] = tokens.nextFloats(n);
		}
		return f;
	}

	/**
	 *  MMF text of a set of models. With macros, each pool state is written once as
	 *  ~s "ST_k" and each transition matrix as ~t "T_k"; otherwise everything is inline.
	 */
	static String toMMF(String[] names, int[][] nstateIndices, MixtureOfGaussianPDFs[] states,
		int[] ntransitionIndices, float[][][] ftransitions, boolean ouseMacros)
	{
		StringBuffer sb = new StringBuffer();
		String nl = IO.m_NEW_LINE;
		// The vector size written in the ~o header comes from the first pool state.
		int ndimension = states[0].getSpaceDimension();
		sb.append("~o").append(nl);
		sb.append("<STREAMINFO> 1 ").append(ndimension).append(nl);
		sb.append("<VECSIZE> ").append(ndimension).append("<NULLD><USER><DIAGC>").append(nl);
		if (ouseMacros) {
			for (int k = 0; k < states.length; k++) {
				sb.append("~s \"ST_").append(k).append("\"").append(nl);
				appendState(sb, states[k]);
			}
			for (int k = 0; k < ftransitions.length; k++) {
				sb.append("~t \"T_").append(k).append("\"").append(nl);
				appendTransitionMatrix(sb, ftransitions[k]);
			}
		}
		for (int i = 0; i < names.length; i++) {
			sb.append("~h \"").append(names[i]).append("\"").append(nl);
			sb.append("<BEGINHMM>").append(nl);
			// NUMSTATES counts the emitting states plus the entry and exit states.
			sb.append("<NUMSTATES> ").append(nstateIndices[i].length + 2).append(nl);
			for (int j = 0; j < nstateIndices[i].length; j++) {
				sb.append("<STATE> ").append(j + 2).append(nl);
				if (ouseMacros) {
					// With macros a state refers to its pool entry by index, matching the ST_k
					// names written above.
					sb.append("~s \"ST_").append(nstateIndices[i][j]).append("\"").append(nl);
				} else {
					appendState(sb, states[nstateIndices[i][j]]);
				}
			}
			if (ouseMacros) {
				sb.append("~t \"T_").append(ntransitionIndices[i]).append("\"").append(nl);
			} else {
				appendTransitionMatrix(sb, ftransitions[ntransitionIndices[i]]);
			}
			sb.append("<ENDHMM>").append(nl);
		}
		return sb.toString();
	}

	private static void appendState(StringBuffer sb, MixtureOfGaussianPDFs mixture)
	{
		String nl = IO.m_NEW_LINE;
		GaussianPDF[] gaussians = mixture.getGaussians();
		float[] fweights = mixture.getComponentsWeights();
		// <NUMMIXES> and <MIXTURE> are written only for more than one Gaussian, which parseState
		// reads back as weight 1.
		if (gaussians.length > 1) {
			sb.append("<NUMMIXES> ").append(gaussians.length).append(nl);
		}
		for (int m = 0; m < gaussians.length; m++) {
			if (gaussians.length > 1) {
				sb.append("<MIXTURE> ").append(m + 1).append(" ").append(fweights[m]).append(nl);
			}
			sb.append("<MEAN> ").append(gaussians[m].getMean().length).append(nl);
			appendValues(sb, gaussians[m].getMean());
			sb.append("<VARIANCE> ").append(gaussians[m].getVariances().length).append(nl);
			appendValues(sb, gaussians[m].getVariances());
			// GCONST is written only for diagonal Gaussians, whose class supplies it.
			if (gaussians[m] instanceof DiagonalCovarianceGaussianPDF) {
				sb.append("<GCONST> ").append((float) ((DiagonalCovarianceGaussianPDF) gaussians[m]).getGConst()).append(nl);
			}
		}
	}

	private static void appendTransitionMatrix(StringBuffer sb, float[][] f)
	{
		sb.append("<TRANSP> ").append(f.length).append(IO.m_NEW_LINE);
		for (int i = 0; i < f.length; i++) {
			appendValues(sb, f[i]);
		}
	}

	private static void appendValues(StringBuffer sb, float[] f)
	{
		for (int i = 0; i < f.length; i++) {
			// Each value is preceded by a blank, and each vector or matrix row ends its line.
			sb.append(' ').append(f[i]);
		}
		sb.append(IO.m_NEW_LINE);
	}

} // edu.ucsd.asr.HTKInterfacer
