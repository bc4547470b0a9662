package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 *  A set of patterns made by the same front end (PatternGenerator), kept in a FEA
 *  file: a text header of "key = value" lines ended by END_OF_HEADER (the keys of
 *  the PatternGenerator and SetOfPatterns.*), then big-endian binary data: float
 *  number of patterns, float space dimension, and for each pattern an int number
 *  of frames followed by frames x dimension floats. Files whose
 *  PatternGenerator.Type is EMPTY are in the old layout, without the two floats.
 */
public class SetOfPatterns
{
	/**
	 *  Formats of feature files written by other programs.
	 */
	public static class ExternalFormatType extends SuperType
	{
		/**
		 *  ISIP raw binary features: little-endian float32 frames, no header.
		 */
		public static final ExternalFormatType ISIP_BINARY = new ExternalFormatType("ISIP_BINARY");

		protected ExternalFormatType(String strName)
		{
			m_strName = strName;
		}
	}

	private PatternGenerator m_patternGenerator;
	private Vector<Pattern> m_patterns = new Vector<Pattern>();
	private String m_dataLocatorFileName;
	private String m_labels;

	/**
	 *  An empty set; the pattern generator may be null (unknown front end).
	 */
	public SetOfPatterns(PatternGenerator patternGenerator)
	{
		m_patternGenerator = patternGenerator;
	}

	/**
	 *  Reads a FEA file.
	 */
	public SetOfPatterns(String fileName)
	{
		FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(fileName);
		if (!fileWithHeaderReader.wasFileOpenedSuccessfully()) {
			End.throwError("Could not open file " + fileName);
		}
		if (!fileWithHeaderReader.wasEndOfHeaderIdentifierFound()) {
			End.throwError("Could not find END_OF_HEADER in file " + fileName);
		}
		HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
		m_patternGenerator = PatternGenerator.getPatternGenerator(headerProperties);
		m_dataLocatorFileName = headerProperties.getProperty("SetOfPatterns.DataLocatorFileName");
		m_labels = headerProperties.getProperty("SetOfPatterns.Labels");
		int nnumberOfPatterns = (int) Float.parseFloat(PatternGenerator.getProperty(headerProperties, "SetOfPatterns.nnumberOfPatterns"));
		int nspaceDimension = (int) Float.parseFloat(PatternGenerator.getProperty(headerProperties, "SetOfPatterns.nspaceDimension"));
		boolean oisOldLayout = headerProperties.getProperty("PatternGenerator.Type").trim().equals(PatternGenerator.Type.EMPTY.toString());
		try {
			DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(fileWithHeaderReader.getDataWithoutHeader()));
			if (!oisOldLayout) {
				nnumberOfPatterns = (int) dataInputStream.readFloat();
				nspaceDimension = (int) dataInputStream.readFloat();
			}
			for (int i = 0; i < nnumberOfPatterns; i++) {
				int nnumberOfFrames = dataInputStream.readInt();
				float[][] fparameters = new float[nnumberOfFrames][nspaceDimension];
				for (int t = 0; t < nnumberOfFrames; t++) {
					for (int j = 0; j < nspaceDimension; j++) {
						fparameters[t][j] = dataInputStream.readFloat();
					}
				}
				m_patterns.addElement(new Pattern(fparameters));
			}
		} catch (IOException e) {
			fileWithHeaderReader.closeFile();
			End.throwError("Error reading patterns of file " + fileName + ": " + e);
		}
		fileWithHeaderReader.closeFile();
	}

	/**
	 *  Reads a feature file written by another program as one pattern. For
	 *  ISIP_BINARY, the file has frames of ncolumns floats, and the frames are
	 *  extended to ntotalNumberOfColumns with first (and second) differences computed
	 *  over +-ndeltaWindow frames.
	 */
	public SetOfPatterns(String fileName, int ncolumns, int ntotalNumberOfColumns, int ndeltaWindow, ExternalFormatType externalFormatType)
	{
		if (externalFormatType != ExternalFormatType.ISIP_BINARY) {
			End.throwError("Format " + externalFormatType + " is not supported");
		}
		if (ntotalNumberOfColumns % ncolumns != 0 || ntotalNumberOfColumns / ncolumns > 3) {
			End.throwError("Total number of columns " + ntotalNumberOfColumns + " must be 1, 2 or 3 times " + ncolumns);
		}
		byte[] bytes = null;
		try {
			bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(fileName));
		} catch (IOException e) {
			End.throwError("Could not read file " + fileName + ": " + e);
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int nnumberOfFrames = bytes.length / (4 * ncolumns);
		float[][] fparameters = new float[nnumberOfFrames][ntotalNumberOfColumns];
		for (int t = 0; t < nnumberOfFrames; t++) {
			for (int j = 0; j < ncolumns; j++) {
				fparameters[t][j] = byteBuffer.getFloat();
			}
		}
		for (int nblock = 1; nblock < ntotalNumberOfColumns / ncolumns; nblock++) {
			addDifferences(fparameters, (nblock - 1) * ncolumns, nblock * ncolumns, ncolumns, ndeltaWindow);
		}
		m_patternGenerator = new EmptyPatternGenerator(ntotalNumberOfColumns, externalFormatType.toString());
		m_patterns.addElement(new Pattern(fparameters));
	}

	/**
	 *  Regression over +-ndeltaWindow frames of columns nfrom.. into columns nto..
	 */
	private static void addDifferences(float[][] x, int nfrom, int nto, int ncolumns, int ndeltaWindow)
	{
		int n = x.length;
		double ddenominator = 0;
		for (int k = 1; k <= ndeltaWindow; k++) {
			ddenominator += 2 * k * k;
		}
		for (int t = 0; t < n; t++) {
			for (int j = 0; j < ncolumns; j++) {
				double dsum = 0;
				for (int k = 1; k <= ndeltaWindow; k++) {
					dsum += k * (x[Math.min(t + k, n - 1)][nfrom + j] - x[Math.max(t - k, 0)][nfrom + j]);
				}
				x[t][nto + j] = (float) (dsum / ddenominator);
			}
		}
	}

	public void addPattern(Pattern pattern)
	{
		m_patterns.addElement(pattern);
	}

	public int getNumberOfPatterns()
	{
		return m_patterns.size();
	}

	public Pattern getPattern(int nindex)
	{
		return m_patterns.elementAt(nindex);
	}

	public PatternGenerator getPatternGenerator()
	{
		return m_patternGenerator;
	}

	/**
	 *  Number of parameters per frame (of the front end, or of the first pattern if
	 *  there is no front end).
	 */
	public int getSpaceDimension()
	{
		if (m_patternGenerator != null) {
			return m_patternGenerator.getNumberOfParameters();
		}
		return m_patterns.isEmpty() ? 0 : m_patterns.elementAt(0).getNumOfParametersPerFrame();
	}

	public String getDataLocatorFileName()
	{
		return m_dataLocatorFileName;
	}

	public String getLabels()
	{
		return m_labels;
	}

	public void writeToFile(String fileName)
	{
		writeToFile(fileName, m_dataLocatorFileName, m_labels);
	}

	/**
	 *  Writes the FEA file, recording the data locator (e.g. the wav file the
	 *  features came from) and the labels (space-separated) in the header.
	 */
	public void writeToFile(String fileName, String dataLocatorFileName, String labels)
	{
		m_dataLocatorFileName = dataLocatorFileName;
		m_labels = labels;
		int nspaceDimension = getSpaceDimension();
		PatternGenerator patternGenerator = m_patternGenerator;
		if (patternGenerator == null) {
			patternGenerator = new EmptyPatternGenerator(nspaceDimension);
		}
		int nnumberOfPatterns = m_patterns.size();
		long ltotalNumberOfFrames = 0;
		for (int i = 0; i < nnumberOfPatterns; i++) {
			ltotalNumberOfFrames += m_patterns.elementAt(i).getNumOfFrames();
		}
		HeaderProperties headerProperties = new HeaderProperties();
		patternGenerator.setHeaderProperties(headerProperties);
		headerProperties.setProperty("SetOfPatterns.nnumberOfPatterns", Integer.toString(nnumberOfPatterns));
		headerProperties.setProperty("SetOfPatterns.nspaceDimension", Integer.toString(nspaceDimension));
		double daverage = (nnumberOfPatterns == 0) ? 0 : (double) ltotalNumberOfFrames / nnumberOfPatterns;
		headerProperties.setProperty("SetOfPatterns.daverageNumberOfFrames", Double.toString(daverage));
		if (dataLocatorFileName != null) {
			headerProperties.setProperty("SetOfPatterns.DataLocatorFileName", dataLocatorFileName);
		}
		if (labels != null) {
			headerProperties.setProperty("SetOfPatterns.Labels", labels);
		}
		DataOutputStream dataOutputStream = null;
		try {
			dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			dataOutputStream.writeBytes(FileWithHeaderWriter.formatHeader(headerProperties, 2048));
			dataOutputStream.writeFloat(nnumberOfPatterns);
			dataOutputStream.writeFloat(nspaceDimension);
			for (int i = 0; i < nnumberOfPatterns; i++) {
				float[][] fparameters = m_patterns.elementAt(i).getParameters();
				dataOutputStream.writeInt(fparameters.length);
				for (int t = 0; t < fparameters.length; t++) {
					if (fparameters[t].length != nspaceDimension) {
						dataOutputStream.close();
						End.throwError("Frame " + t + " of pattern " + i + " has " + fparameters[t].length + " parameters instead of " + nspaceDimension);
					}
					for (int j = 0; j < nspaceDimension; j++) {
						dataOutputStream.writeFloat(fparameters[t][j]);
					}
				}
			}
			dataOutputStream.close();
		} catch (IOException e) {
			IO.close(dataOutputStream);
			End.throwError("Error writing file " + fileName + ": " + e);
		}
	}

} // edu.ucsd.asr.SetOfPatterns
