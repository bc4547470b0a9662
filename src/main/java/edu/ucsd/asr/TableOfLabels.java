package edu.ucsd.asr;

import java.util.HashMap;
import java.util.Vector;

/**
 *  Table of labels: each entry holds one or more labels, the first one being the
 *  label of the entry (the class). Built-in tables (TIMIT and ISIP phone sets) are
 *  chosen by a Type; other tables come from arrays, TBL files or header properties
 *  with keys TableOfLabels.Type, TableOfLabels.nnumberOfEntries, TableOfLabels.Entry_i.
 */
public class TableOfLabels implements Cloneable
{
	/**
	 *  Type of table.
	 */
	public static class Type extends SuperType
	{
		public static final Type GENERIC = new Type("GENERIC");
		public static final Type ISIP41 = new Type("ISIP41");
		public static final Type TIMIT39 = new Type("TIMIT39");
		public static final Type TIMIT48 = new Type("TIMIT48");
		public static final Type TIMIT60 = new Type("TIMIT60");
		public static final Type TIMIT61 = new Type("TIMIT61");

		private static final Type[] m_types = {GENERIC, ISIP41, TIMIT39, TIMIT48, TIMIT60, TIMIT61};

		protected Type(String strName)
		{
			m_strName = strName;
		}

		/**
		 *  Returns the type with the given name (case ignored), GENERIC if unknown.
		 */
		public static Type getType(String typeIdentifierString)
		{
			for (int i = 0; i < m_types.length; i++) {
				if (m_types[i].toString().equalsIgnoreCase(typeIdentifierString)) {
					return m_types[i];
				}
			}
			return GENERIC;
		}
	}

	/**
	 *  Index of triphone entries: [central][left][right] (see getTriphoneEntry).
	 *  A central phone with no triphone has a 1x1 array holding its monophone entry.
	 */
	public short[][][] m_physicalIndex;

	private short[] m_monophoneEntries;
	private Type m_type;
	private String[][] m_labels;
	private HashMap<String, Integer> m_entryOfLabel;

	public TableOfLabels(Type type)
	{
		m_type = type;
		if (type == Type.TIMIT61) {
			m_labels = m_timit61;
		} else if (type == Type.TIMIT60) {
			m_labels = m_timit60;
		} else if (type == Type.TIMIT48) {
			m_labels = m_timit48;
		} else if (type == Type.TIMIT39) {
			m_labels = m_timit39;
		} else if (type == Type.ISIP41) {
			m_labels = new String[m_isip41.length][];
			for (int i = 0; i < m_isip41.length; i++) {
				m_labels[i] = new String[] {m_isip41[i]};
			}
		} else {
			End.throwError("Table of labels of type " + type + " must be given its labels");
		}
		m_labels = copy(m_labels);
		updateMap();
	}

	public TableOfLabels(String[][] entries)
	{
		m_type = Type.GENERIC;
		m_labels = copy(entries);
		updateMap();
	}

	/**
	 *  One label per entry.
	 */
	public TableOfLabels(String[] labels)
	{
		m_type = Type.GENERIC;
		m_labels = new String[labels.length][];
		for (int i = 0; i < labels.length; i++) {
			m_labels[i] = new String[] {labels[i]};
		}
		updateMap();
	}

	/**
	 *  A table with one entry holding the given label. The flag is not used.
	 */
	public TableOfLabels(String label, boolean oflag)
	{
		this(new String[] {label});
	}

	/**
	 *  Reads a TBL file (header with the TableOfLabels keys).
	 */
	public TableOfLabels(String fileName)
	{
		FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(fileName);
		if (!fileWithHeaderReader.wasFileOpenedSuccessfully()) {
			End.throwError("Could not open table of labels file " + fileName);
		}
		HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
		fileWithHeaderReader.closeFile();
		initialize(headerProperties);
	}

	public TableOfLabels(HeaderProperties headerProperties)
	{
		initialize(headerProperties);
	}

	private void initialize(HeaderProperties headerProperties)
	{
		String type = headerProperties.getProperty("TableOfLabels.Type");
		if (type == null) {
			End.throwError("Key TableOfLabels.Type not found");
		}
		m_type = Type.getType(type.trim());
		if (m_type != Type.GENERIC) {
			TableOfLabels table = new TableOfLabels(m_type);
			m_labels = table.m_labels;
		} else {
			String n = headerProperties.getProperty("TableOfLabels.nnumberOfEntries");
			if (n == null) {
				End.throwError("Key TableOfLabels.nnumberOfEntries not found");
			}
			int nnumberOfEntries = Integer.parseInt(n.trim());
			m_labels = new String[nnumberOfEntries][];
			for (int i = 0; i < nnumberOfEntries; i++) {
				String entry = headerProperties.getProperty("TableOfLabels.Entry_" + i);
				if (entry == null) {
					End.throwError("Key TableOfLabels.Entry_" + i + " not found");
				}
				m_labels[i] = entry.trim().split("\\s+");
			}
		}
		updateMap();
	}

	private static String[][] copy(String[][] labels)
	{
		String[][] out = new String[labels.length][];
		for (int i = 0; i < labels.length; i++) {
			out[i] = labels[i].clone();
		}
		return out;
	}

	private void updateMap()
	{
		m_entryOfLabel = new HashMap<String, Integer>();
		for (int i = m_labels.length - 1; i >= 0; i--) {
			for (int j = m_labels[i].length - 1; j >= 0; j--) {
				m_entryOfLabel.put(m_labels[i][j], Integer.valueOf(i));
			}
		}
		m_physicalIndex = null;
		m_monophoneEntries = null;
		for (int i = 0; i < m_labels.length; i++) {
			for (int j = 0; j < m_labels[i].length; j++) {
				if (m_labels[i][j].indexOf('-') != -1 || m_labels[i][j].indexOf('+') != -1) {
					createPhysicalIndex(new TableOfLabels(Type.ISIP41));
					return;
				}
			}
		}
	}

	public Type getType()
	{
		return m_type;
	}

	public int getNumberOfEntries()
	{
		return m_labels.length;
	}

	/**
	 *  Returns the entry that holds the label, or -1.
	 */
	public int getEntry(String label)
	{
		Integer n = m_entryOfLabel.get(label);
		return (n == null) ? -1 : n.intValue();
	}

	public boolean isLabelInTable(String label)
	{
		return m_entryOfLabel.containsKey(label);
	}

	public String getFirstLabel(int nentry)
	{
		return m_labels[nentry][0];
	}

	/**
	 *  Returns the first label of the entry holding the given label, or null.
	 */
	public String getFirstLabel(String label)
	{
		int n = getEntry(label);
		return (n == -1) ? null : m_labels[n][0];
	}

	public String[] getLabels(int nentry)
	{
		return (nentry == -1) ? null : m_labels[nentry].clone();
	}

	public int getNumberOfLabels(int nentry)
	{
		return m_labels[nentry].length;
	}

	public int getTotalNumberOfLabels()
	{
		int n = 0;
		for (int i = 0; i < m_labels.length; i++) {
			n += m_labels[i].length;
		}
		return n;
	}

	public String[] getAllLabels()
	{
		String[] out = new String[getTotalNumberOfLabels()];
		int k = 0;
		for (int i = 0; i < m_labels.length; i++) {
			for (int j = 0; j < m_labels[i].length; j++) {
				out[k++] = m_labels[i][j];
			}
		}
		return out;
	}

	public String[] getAllFirstLabels()
	{
		String[] out = new String[m_labels.length];
		for (int i = 0; i < m_labels.length; i++) {
			out[i] = m_labels[i][0];
		}
		return out;
	}

	/**
	 *  Appends an entry holding the given label (the table becomes GENERIC).
	 */
	public void addNewEntryToEndOfTable(String label)
	{
		String[][] labels = new String[m_labels.length + 1][];
		System.arraycopy(m_labels, 0, labels, 0, m_labels.length);
		labels[m_labels.length] = new String[] {label};
		m_labels = labels;
		m_type = Type.GENERIC;
		updateMap();
	}

	/**
	 *  Tells whether the label is one of the entry's labels other than the first.
	 */
	public boolean isAMatchExclusingFirstLabel(int nentry, String label)
	{
		for (int j = 1; j < m_labels[nentry].length; j++) {
			if (m_labels[nentry][j].equals(label)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  File name for the given entry: entry number, underscore, first label, extension.
	 */
	public String getPrefferedName(int nentry, String extension)
	{
		return nentry + "_" + m_labels[nentry][0] + "." + extension;
	}

	/**
	 *  Returns l in l-c+r (or l-c), null if there is no left context.
	 */
	public static String getLeftContextPhone(String label)
	{
		int n = label.indexOf('-');
		return (n == -1) ? null : label.substring(0, n);
	}

	/**
	 *  Returns r in l-c+r (or c+r), null if there is no right context.
	 */
	public static String getRightContextPhone(String label)
	{
		int n = label.indexOf('+');
		return (n == -1) ? null : label.substring(n + 1);
	}

	/**
	 *  Returns c in l-c+r, l-c or c+r; other labels unchanged.
	 */
	public static String getCentralPhoneIfTriphone(String label)
	{
		int nbegin = label.indexOf('-') + 1;
		int nend = label.indexOf('+');
		if (nend == -1) {
			nend = label.length();
		}
		return label.substring(nbegin, nend);
	}

	/**
	 *  Fills m_physicalIndex from the labels of this table (monophones and l-c+r
	 *  triphones), using the entries of the given monophone table as indices.
	 */
	private void createPhysicalIndex(TableOfLabels monophones)
	{
		int n = monophones.getNumberOfEntries();
		m_physicalIndex = new short[n][][];
		m_monophoneEntries = new short[n];
		java.util.Arrays.fill(m_monophoneEntries, (short) -1);
		for (int e = 0; e < m_labels.length; e++) {
			for (int j = 0; j < m_labels[e].length; j++) {
				String label = m_labels[e][j];
				int nc = monophones.getEntry(getCentralPhoneIfTriphone(label));
				if (nc == -1) {
					continue;
				}
				String left = getLeftContextPhone(label);
				String right = getRightContextPhone(label);
				if (left == null && right == null) {
					m_monophoneEntries[nc] = (short) e;
					continue;
				}
				int nl = (left == null) ? -1 : monophones.getEntry(left);
				int nr = (right == null) ? -1 : monophones.getEntry(right);
				if (nl == -1 || nr == -1) {
					continue;
				}
				if (m_physicalIndex[nc] == null) {
					m_physicalIndex[nc] = new short[n][n];
					for (int k = 0; k < n; k++) {
						java.util.Arrays.fill(m_physicalIndex[nc][k], (short) -1);
					}
				}
				m_physicalIndex[nc][nl][nr] = (short) e;
			}
		}
		for (int c = 0; c < n; c++) {
			if (m_physicalIndex[c] == null) {
				m_physicalIndex[c] = new short[][] {{m_monophoneEntries[c]}};
			}
		}
	}

	/**
	 *  Entry of the monophone with the given monophone index (-1 if absent).
	 */
	public int getTriphoneEntry(short ncentral)
	{
		if (m_monophoneEntries == null) {
			createPhysicalIndex(new TableOfLabels(Type.ISIP41));
		}
		return m_monophoneEntries[ncentral];
	}

	/**
	 *  Entry of triphone l-c+r given monophone indices (-1 if absent).
	 */
	public int getTriphoneEntry(short nleft, short ncentral, short nright)
	{
		if (m_physicalIndex == null) {
			createPhysicalIndex(new TableOfLabels(Type.ISIP41));
		}
		short[][] x = m_physicalIndex[ncentral];
		if (x.length == 1) {
			return x[0][0];
		}
		return x[nleft][nright];
	}

	/**
	 *  Writes the table as a TBL file named fileName + ".TBL.txt".
	 */
	public void writeToFile(String fileName)
	{
		if (!fileName.endsWith(".TBL.txt")) {
			fileName += ".TBL.txt";
		}
		IO.writeStringToFile(fileName, toString());
	}

	/**
	 *  The table in TBL format: header lines and END_OF_HEADER.
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("TableOfLabels.Type = " + m_type + IO.m_NEW_LINE);
		stringBuffer.append("TableOfLabels.nnumberOfEntries = " + m_labels.length + IO.m_NEW_LINE);
		for (int i = 0; i < m_labels.length; i++) {
			stringBuffer.append("TableOfLabels.Entry_" + i + " =");
			for (int j = 0; j < m_labels[i].length; j++) {
				stringBuffer.append(" " + m_labels[i][j]);
			}
			stringBuffer.append(IO.m_NEW_LINE);
		}
		stringBuffer.append(FileWithHeaderReader.END_OF_HEADER + IO.m_NEW_LINE);
		return stringBuffer.toString();
	}

	public Object clone()
	{
		TableOfLabels table = new TableOfLabels(m_labels);
		table.m_type = m_type;
		return table;
	}

	// The built-in tables. TIMIT 61 phones ("ax-h" written "axh").
	private static final String[][] m_timit61 = {
		{"aa"}, {"ae"}, {"ah"}, {"ao"}, {"aw"}, {"ax"}, {"axh"}, {"axr"}, {"ay"},
		{"b"}, {"bcl"}, {"ch"}, {"d"}, {"dcl"}, {"dh"}, {"dx"}, {"eh"}, {"el"},
		{"em"}, {"en"}, {"eng"}, {"epi"}, {"er"}, {"ey"}, {"f"}, {"g"}, {"gcl"},
		{"h#"}, {"hh"}, {"hv"}, {"ih"}, {"ix"}, {"iy"}, {"jh"}, {"k"}, {"kcl"},
		{"l"}, {"m"}, {"n"}, {"ng"}, {"nx"}, {"ow"}, {"oy"}, {"p"}, {"pau"},
		{"pcl"}, {"q"}, {"r"}, {"s"}, {"sh"}, {"t"}, {"tcl"}, {"th"}, {"uh"},
		{"uw"}, {"ux"}, {"v"}, {"w"}, {"y"}, {"z"}, {"zh"}};

	// TIMIT 60: the 61 phones without the glottal stop "q".
	private static final String[][] m_timit60 = {
		{"aa"}, {"ae"}, {"ah"}, {"ao"}, {"aw"}, {"ax"}, {"axh"}, {"axr"}, {"ay"},
		{"b"}, {"bcl"}, {"ch"}, {"d"}, {"dcl"}, {"dh"}, {"dx"}, {"eh"}, {"el"},
		{"em"}, {"en"}, {"eng"}, {"epi"}, {"er"}, {"ey"}, {"f"}, {"g"}, {"gcl"},
		{"h#"}, {"hh"}, {"hv"}, {"ih"}, {"ix"}, {"iy"}, {"jh"}, {"k"}, {"kcl"},
		{"l"}, {"m"}, {"n"}, {"ng"}, {"nx"}, {"ow"}, {"oy"}, {"p"}, {"pau"},
		{"pcl"}, {"r"}, {"s"}, {"sh"}, {"t"}, {"tcl"}, {"th"}, {"uh"},
		{"uw"}, {"ux"}, {"v"}, {"w"}, {"y"}, {"z"}, {"zh"}};

	// TIMIT 48 (Lee and Hon, 1989); the glottal stop "q" goes with the closures in "cl".
	private static final String[][] m_timit48 = {
		{"iy"}, {"ih"}, {"eh"}, {"ae"}, {"ix"}, {"ax", "axh"}, {"ah"}, {"uw", "ux"},
		{"uh"}, {"ao"}, {"aa"}, {"ey"}, {"ay"}, {"oy"}, {"aw"}, {"ow"}, {"l"},
		{"el"}, {"r"}, {"y"}, {"w"}, {"er", "axr"}, {"m", "em"}, {"n", "nx"},
		{"en"}, {"ng", "eng"}, {"ch"}, {"jh"}, {"dh"}, {"b"}, {"d"}, {"dx"},
		{"g"}, {"p"}, {"t"}, {"k"}, {"z"}, {"zh"}, {"v"}, {"f"}, {"th"}, {"s"},
		{"sh"}, {"hh", "hv"}, {"cl", "pcl", "tcl", "kcl", "q"}, {"vcl", "bcl", "dcl", "gcl"},
		{"epi"}, {"sil", "h#", "pau"}};

	// TIMIT 39 (Lee and Hon, 1989); the glottal stop "q" goes with the closures and pauses in "sil".
	private static final String[][] m_timit39 = {
		{"iy"}, {"ih", "ix"}, {"eh"}, {"ae"}, {"ah", "ax", "axh"}, {"uw", "ux"},
		{"uh"}, {"aa", "ao"}, {"ey"}, {"ay"}, {"oy"}, {"aw"}, {"ow"}, {"l", "el"},
		{"r"}, {"y"}, {"w"}, {"er", "axr"}, {"m", "em"}, {"n", "en", "nx"},
		{"ng", "eng"}, {"ch"}, {"jh"}, {"dh"}, {"b"}, {"d"}, {"dx"}, {"g"}, {"p"},
		{"t"}, {"k"}, {"z"}, {"v"}, {"f"}, {"th"}, {"s"}, {"sh", "zh"}, {"hh", "hv"},
		{"sil", "epi", "h#", "pau", "pcl", "tcl", "kcl", "bcl", "dcl", "gcl", "q"}};

	// ISIP 41 monophones, in the order of the ISIP monophone indices.
	private static final String[] m_isip41 = {
		"sil", "aa", "ae", "ah", "ao", "aw", "ay", "b", "ch", "d", "dh", "eh",
		"er", "ey", "f", "g", "hh", "ih", "iy", "jh", "k", "l", "m", "n", "ng", "ow",
		"oy", "p", "r", "s", "sh", "t", "th", "uh", "uw", "v", "w", "y", "z", "zh", "sp"};

} // edu.ucsd.asr.TableOfLabels
