/*
 * Turns labelled stretches of HTK feature files into one fixed-length row each and prints them as
 * an ARFF table on standard output. main reads a list of TIMIT-style transcription files, loads
 * the matching feature file for each, and passes every "begin end label" line to processLabel.
 * processLabel converts sample times to frames, pads short segments, and splits the frames into
 * m_nnumberOfSegments parts, using uniform or centre-weighted splitting. It averages each part and
 * writes the averages, an optional duration, optional left and right context averages, and the
 * mapped class label. The static fields are set in main, and setNumberOfOutputFeatures must run
 * before generateHeader and before any label is processed.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.TableOfLabels;

import java.util.StringTokenizer;

public class CutHTKFeatures {

	/**
	 * Selects how segment lengths are chosen; main sets m_nsegmentationMethod to one of these from
	 * the central-percentage argument.
	 */
	private final static int UNIFORM_SEGMENTATION = 1;
	private final static int CENTRALIZED_SEGMENTATION = 2;
	
	private static String m_inputDirWithFeaturesToBeSegmented; 
	/**
	 * Number of leading parameters per frame that are averaged; when -1 it is replaced by the
	 * frame width of the first feature file read.
	 */
	private static int m_ninputFeaturesOfInterestDimension; // -1 = use all parameters
	/**
	 * Length of the segment row: segments times the dimension of interest, plus one slot when
	 * duration is added.
	 */
	private static int m_noutputFeatureDimension;

	private static boolean m_oshouldAddDuration;
	private static boolean m_ouseLogForDuration = false;
	
	private static int m_nsegmentationMethod;
	private static int m_nnumberOfSegments;
	/**
	 * Share of a label's frames given to the middle segment in centralized mode, as a whole
	 * percent from 1 to 99.
	 */
	private static int m_ncentralSegmentPercentFrames;
	
	/**
	 * When positive, each row also gets averaged left and right context of up to this many frames,
	 * and the header declares the matching attributes.
	 */
	private static int m_ncontextDurationInFrames;
	
	/**
	 * Maps phone labels to their first label in the TIMIT39 set, and supplies the class list for
	 * the header.
	 */
	private static TableOfLabels m_tableOfLabels = new TableOfLabels(TableOfLabels.Type.TIMIT39);

	
	public static void main(String args[]) {
		if (args.length != 11) {
			// Exactly eleven arguments are required, otherwise usage is printed and the program
			// exits.
			System.out.println("Usage: <parameters ext>  <number of 'segments' in [2,inf], e.g. 3> <context in frames> <samples per frame (e.g, 160 if sample rate is 16000Hz and frame shift is 10ms)> <inputListWithTranscriptions> <inputDirWithFeaturesToBeSegmented> <ninputFeaturesOfInterestDimension, use -1 if all> <front end type (mfcc (EDA), plp (EDA), fbank or zah)> <number of coef. (12, for MFCCEDA39)> <boolean: should add duration> <central segment percentage of frames, integer in [1, 99], use -1 for uniform segmentation>");
			System.out.println("Assume transcriptions are like in TIMIT, in samples");
			System.out.println("\nExample:");
			System.out.println("java various.CutHTKFeatures mfc 4 20 640 list.txt ./timit/ -1 mfcc 15 true 30 > t.arff");
			System.exit(1);
		}
		String ext = args[0];
		m_nnumberOfSegments = Integer.parseInt(args[1]);
		m_ncontextDurationInFrames = Integer.parseInt(args[2]);
		int nsamplesPerFrame = Integer.parseInt(args[3]);
		String transcriptionsList = args[4];
		m_inputDirWithFeaturesToBeSegmented = args[5];
		m_ninputFeaturesOfInterestDimension = Integer.parseInt(args[6]);
		String frontEnd = args[7];
		int nnumberOfCoefficients = Integer.parseInt(args[8]);
		m_oshouldAddDuration = new Boolean(args[9]);
		m_ncentralSegmentPercentFrames = Integer.parseInt(args[10]);
		
		// Fewer than two segments is rejected, so centralized splitting always has at least one
		// non-central segment.
		if (m_nnumberOfSegments < 2) {
			System.err.println("Number of segments out of range [2, inf]");
			System.exit(1);
		}
		if (m_ncentralSegmentPercentFrames == -1) {
			m_nsegmentationMethod = UNIFORM_SEGMENTATION;
		}
		else if (m_ncentralSegmentPercentFrames >= 1 && m_ncentralSegmentPercentFrames <= 99) {
			m_nsegmentationMethod = CENTRALIZED_SEGMENTATION;			
		}
		else {
			System.err.println("Central segment percentage of frames out of range [1, 99]");
			System.exit(1);			
		}
		
		// With a fixed dimension the header can be printed at once; with -1 it waits until the
		// first feature file reveals the frame width.
		if (m_ninputFeaturesOfInterestDimension != -1) {
			setNumberOfOutputFeatures();
			generateHeader(frontEnd, nnumberOfCoefficients);
		}
		
		String transcriptionFiles[] = IO.readArrayOfStringsFromFile(transcriptionsList);
		
		// sweep all transcription files
		for (int i = 0; i < transcriptionFiles.length; i++) {
			String transcriptionFileName = transcriptionFiles[i];
			
			String labels[] = IO.readArrayOfStringsFromFile(transcriptionFileName);
			String fileName = FileNamesAndDirectories.getFileNameFromPath(transcriptionFileName);
			// The directory string is joined to the base name with no separator added, so it must
			// end with one, as in "./timit/".
			String parametersFileName = m_inputDirWithFeaturesToBeSegmented + FileNamesAndDirectories.deleteExtension(fileName) + "." + ext;
			
			// read parameters associated to this file (such parameters are relative to the whole utterance)
			Pattern pattern = HTKInterfacer.getPatternFromFile(parametersFileName);
			if (pattern == null) {
				System.out.println("Error reading " + parametersFileName);
				System.exit(1);
			}
			
			// Only the first file can see -1 here, because the field is overwritten, so the header
			// is printed exactly once.
			if (m_ninputFeaturesOfInterestDimension == -1) {
				m_ninputFeaturesOfInterestDimension = pattern.getNumOfParametersPerFrame();
				setNumberOfOutputFeatures();
				generateHeader(frontEnd, nnumberOfCoefficients);
			}
			
			// go through the labels
			for (int j = 0; j < labels.length; j++) {
				boolean osuccess = processLabel(labels[j], nsamplesPerFrame, pattern);
				if (!osuccess) {
					System.err.println("Error processing " + fileName);
				}
			}
		}
	}

	
	/**
	 * Prints the parameters of frame 0, each followed by a comma, without ending the line, so
	 * several calls build one ARFF data line.
	 */
	private static void dumpPattern(Pattern pattern) {
		if (pattern.getNumOfFrames() != 1) {
			System.err.println("Erro: " + pattern.getNumOfFrames() + " frames (instead of 1)");
		}
		
		float x[] = pattern.getParametersOfGivenFrame(0);
		
		for (int i = 0; i < x.length; i++) {
			System.out.print(x[i] + ",");
		}
	}

	
	/**
	 * Example: 3 segments with 39 parameters and duration on gives 3*39+1 = 118.
	 */
	private static void setNumberOfOutputFeatures() {
		m_noutputFeatureDimension = m_nnumberOfSegments * m_ninputFeaturesOfInterestDimension;
		if (m_oshouldAddDuration) {
			m_noutputFeatureDimension++;
		}
	}	

	
	/** Repeats frames so that a pattern with fewer frames than m_nnumberOfSegments gets exactly m_nnumberOfSegments frames. */
	private static Pattern appendExtraFrames(Pattern inputPattern) {
		float fparameters[][] = inputPattern.getParameters();
		int nnumberOfFrames = fparameters.length;
		
		if (nnumberOfFrames >= m_nnumberOfSegments) {
			System.err.println("Warning: signal is long enough, should not try adding extra frames! I'm keeping the original.");
			return inputPattern;
		}
		
		int nnumberOfMissingFrames = m_nnumberOfSegments - nnumberOfFrames;
		int nnumberOfRepetitionsOfEachFrame[] = new int[nnumberOfFrames];
		distributeRemainder(nnumberOfRepetitionsOfEachFrame, nnumberOfMissingFrames);
		
		float foutputParameters[][] = new float[m_nnumberOfSegments][fparameters[0].length];
		int ncurrent = 0;
		
		for (int i = 0; i < nnumberOfFrames; i++) {
			foutputParameters[ncurrent++] = fparameters[i];
			for (int j = 0; j < nnumberOfRepetitionsOfEachFrame[i]; j++) {
				foutputParameters[ncurrent++] = fparameters[i];
			}
		}
		
		return new Pattern(foutputParameters);
	}
	
	
	/**
	 * Chooses segment lengths that add up to the pattern's frame count, then reduces the pattern
	 * to one averaged row. noriginalNumberOfFrames is passed through only for the duration slot.
	 */
	private static Pattern convertLongEnoughPattern(Pattern inputPattern, int noriginalNumberOfFrames) {
		int nnumberOfFrames = inputPattern.getNumOfFrames();
		
		int ndurations[] = null;
		
		switch (m_nsegmentationMethod) {
			case UNIFORM_SEGMENTATION:
				ndurations = getUniformSegmentation(nnumberOfFrames, m_nnumberOfSegments);
				break;
				
			case CENTRALIZED_SEGMENTATION:
				ndurations = getCentralizedSegmentation(nnumberOfFrames, m_nnumberOfSegments);
				break;
				
			default:
				// Reached only if main did not set a segmentation method.
				End.throwError("Invalid segmentation method = " + m_nsegmentationMethod);
		}
		
		Pattern pattern = getSegmentalRepresentation(inputPattern, ndurations, noriginalNumberOfFrames);
		
		return pattern;
	}
	

	/**
	 * Walks the frames in order, giving ndurations[i] frames to segment i. It sums the first
	 * m_ninputFeaturesOfInterestDimension parameters into slots i*dim to i*dim+dim-1 and then
	 * divides by the segment length. Example: durations [3,4,3] over 10 frames put frames 0-2, 3-6
	 * and 7-9 into segments 0, 1 and 2.
	 */
	private static Pattern getSegmentalRepresentation(Pattern inputPattern, int ndurations[], int noriginalNumberOfFrames) {
		float foutputParameters[][] = new float[1][m_noutputFeatureDimension];
		float finputParameters[][] = inputPattern.getParameters();
		int nnumberOfFrames = inputPattern.getNumOfFrames();
		
		int ncurrentFrame = 0;
		for (int i = 0; i < m_nnumberOfSegments; i++) {
			for (int j = 0; j < ndurations[i]; j++) {
				for (int k = 0; k < m_ninputFeaturesOfInterestDimension; k++) {
					foutputParameters[0][i * m_ninputFeaturesOfInterestDimension + k] += finputParameters[ncurrentFrame][k];
				}
				ncurrentFrame++;
			}
		}

		// The durations must cover every frame exactly once, otherwise the averages would be
		// wrong.
		if (nnumberOfFrames != ncurrentFrame) {
			End.throwError("nnumberOfFrames != ncurrentFrame: " + nnumberOfFrames + " != " + ncurrentFrame);
		}
		
		// averaging loop
		ncurrentFrame = 0;
		for (int i = 0; i < m_nnumberOfSegments; i++) {
			for (int k = 0; k < m_ninputFeaturesOfInterestDimension; k++) {
				foutputParameters[0][i * m_ninputFeaturesOfInterestDimension + k] /= ndurations[i];
			}
			ncurrentFrame++;
		}

		// Duration is the frame count before padding, so a 1-frame label padded to 3 frames still
		// reports 1, or its natural log when the log option is set.
		if (m_oshouldAddDuration) {
			if (m_ouseLogForDuration) {
				foutputParameters[0][m_noutputFeatureDimension - 1] = (float)Math.log(noriginalNumberOfFrames);
			}
			else {
				foutputParameters[0][m_noutputFeatureDimension - 1] = noriginalNumberOfFrames;						
			}
		}
		
		return new Pattern(foutputParameters);
	}	
	
	
	/**
	 * Gives each segment the integer quotient and spreads the leftover frames from the middle
	 * segment. Example: 10 frames in 3 segments gives [3,3,3], and the remainder 1 goes to index
	 * 1, making [3,4,3].
	 */
	private static int[] getUniformSegmentation(int nnumberOfFrames, int ndivisor) {
		int ndurations[] = new int[ndivisor];
		int ndividend = nnumberOfFrames / ndivisor;
		
		// uniformly divide the number of frames among all segments
		for (int i = 0; i < ndivisor; i++) {
			ndurations[i] = ndividend;
		}
		
		// distribute the remainder (nnumberOfFrames = ndivisor * ndividend + nremainder, where 0 <= nremainder < ndivisor)
		int nremainder = nnumberOfFrames % ndivisor;
		distributeRemainder(ndurations, nremainder);
		
		return ndurations;
	}

	
	/**
	 * Gives the middle segment round(percent*frames) frames, at least 1, and splits the rest
	 * uniformly among the other segments. Example: 10 frames, 3 segments, 30% gives N =
	 * (int)(3+.5) = 3, and the remaining 7 frames split as [3,4]. With the middle index at 1, the
	 * result is [3,3,4].
	 */
	private static int[] getCentralizedSegmentation(int nnumberOfFrames, int ndivisor) {
		// given the percentage, calculate how many frames go to central segment
		int N = (int)(m_ncentralSegmentPercentFrames / 100. * nnumberOfFrames + .5);
		// at least 1 frame for central segment
		if (N < 1) {
			N = 1;
		}
		
		// rest of frames
		int nremainingFrames = nnumberOfFrames - N;		
		
		// check if there are enough frames for all other segments
		if (nremainingFrames < ndivisor - 1) {
			// Takes frames back from the centre so each other segment can get at least one; the
			// centre still keeps frames - (segments-1), which is at least 1 whenever frames >=
			// segments.
			nremainingFrames = ndivisor - 1;
			N = nnumberOfFrames - nremainingFrames;
		}

		// when nnumberOfFrames < ndivisor, N becomes less than 1 above
		if (N < 1) {
			N = 1;
			nremainingFrames = nnumberOfFrames - 1;
		}
		
		int ndurations[] = getUniformSegmentation(nremainingFrames, ndivisor - 1);
		
		// now insert N into the segment in the middle
		int nnewDurations[] = new int[ndivisor];
		// Integer division picks the middle index for odd counts and the upper-middle index for
		// even counts, e.g. 2 for 4 segments.
		int ncentralSegment = ndivisor / 2;
		nnewDurations[ncentralSegment] = N;
		
		int ncurrent = 0;
		for (int i = 0; i < nnewDurations.length; i++) {
			if (i != ncentralSegment) {
				nnewDurations[i] = ndurations[ncurrent++];
			}
		}
		
		return nnewDurations;
	}
	

	/**
	 * Adds one to each entry in turn, starting at index length/2 and wrapping to 0. Example:
	 * length 7 and remainder 3 increment indices 3, 4 and 5. The remainder must be non-negative.
	 */
	private static void distributeRemainder(int ndurations[], int nremainder) {
		// add one to each segment in turn, starting from the middle one and wrapping around
		int ndivisor = ndurations.length;
		int nindex = ndivisor / 2; // to put it in the middle...
		while (nremainder > 0) {
			ndurations[nindex]++;
			nremainder--;
			nindex = (nindex + 1) % ndivisor; 
		}				
	}
	
	
	/**
	 * Prints one numeric attribute per coefficient, named like "mfcc3-p2", where the number after
	 * -p is the part.
	 */
	private static void printLinesOfHeader(int ncoefficients, String feature, int npartNumber) {
		for (int i = 0; i < ncoefficients; i++) {
			System.out.println("@attribute " + feature + (i + 1) + "-p" + npartNumber + " numeric");
		}
	}

	
	/**
	 * For each part, prints static coefficients, then delta and acceleration blocks, each followed
	 * by an energy attribute when energy is on. For example, 12 coefficients with all options on
	 * give 39 lines.
	 */
	private static void printPartOfHeader(int ncepstralCoefficients, String frontEndType, boolean ouseEnergy, boolean ouseDelta, boolean ouseAcceleration, int i) {
		printLinesOfHeader(ncepstralCoefficients, frontEndType, i);
		if (ouseEnergy) {
			System.out.println("@attribute " + frontEndType + "-energy-p" + i + " numeric");
		}
		if (ouseDelta) {
			printLinesOfHeader(ncepstralCoefficients, frontEndType + "-d-", i);
			if (ouseEnergy) {
				System.out.println("@attribute " + frontEndType + "-d-energy-p" + i + " numeric");
			}
		}
		if (ouseAcceleration) {
			printLinesOfHeader(ncepstralCoefficients, frontEndType + "-a-", i);
			if (ouseEnergy) {
				System.out.println("@attribute " + frontEndType + "-a-energy-p" + i + " numeric");
			}
		}
	}
	
	
	/**
	 * The relation name is the front end, its option letters and the total attribute count.
	 * Example: mfcc with all options, 118 segment values and context on gives "mfccEDA196".
	 * Attributes follow the same order as each data line: left context, segments, duration, right
	 * context, then class.
	 */
	private static void printHeader(int ncepstralCoefficients, String frontEndType, boolean ouseEnergy, boolean ouseDelta, boolean ouseAcceleration) {
		String relation = frontEndType;
		
		if (ouseEnergy) {
			relation += "E";
		}
		if (ouseDelta) {
			relation += "D";
		}
		if (ouseAcceleration) {
			relation += "A";
		}

		int ntotalNumberOfAttributes = m_noutputFeatureDimension;
		if (m_ncontextDurationInFrames > 0) {
			ntotalNumberOfAttributes += 2*m_ninputFeaturesOfInterestDimension;
		}
		
		System.out.println("@relation " + relation + ntotalNumberOfAttributes);

		if (m_ncontextDurationInFrames > 0) {
			printPartOfHeader(ncepstralCoefficients, "left-context-" + frontEndType, ouseEnergy, ouseDelta, ouseAcceleration, 0);
		}
		for (int i = 0; i < m_nnumberOfSegments; i++) {
			printPartOfHeader(ncepstralCoefficients, frontEndType, ouseEnergy, ouseDelta, ouseAcceleration, i + 1);
		}
		if (m_oshouldAddDuration) {
			if (m_ouseLogForDuration) {
				System.out.println("@attribute log-duration integer");
			}
			else {
				System.out.println("@attribute duration integer");
			}
		}
		
		if (m_ncontextDurationInFrames > 0) {
			printPartOfHeader(ncepstralCoefficients, "right-context-" + frontEndType, ouseEnergy, ouseDelta, ouseAcceleration, m_nnumberOfSegments + 1);
		}
		
		// The nominal class lists every first label of the table, comma separated, which must
		// include every label processLabel writes.
		String labels[] = m_tableOfLabels.getAllFirstLabels();
		
		System.out.print("@attribute class {");
		for (int i = 0; i < labels.length - 1; i++) {
			System.out.print(labels[i] + ",");
		}
		System.out.println(labels[labels.length - 1] + "}");
		
		System.out.println(IO.m_NEW_LINE + "@data");	
	}

	
	private static void generateHeader(String frontEnd, int nnumberOfCoefficients) {		
		// mfcc and plp declare energy, delta and acceleration attributes; zah and fbank declare
		// only static coefficients. Any other name ends the program.
		if (frontEnd.equalsIgnoreCase("mfcc")) {
			printHeader(nnumberOfCoefficients, "mfcc", true, true, true);
		}
		else if (frontEnd.equalsIgnoreCase("plp")) {
			printHeader(nnumberOfCoefficients, "plp", true, true, true);
		}
		else if (frontEnd.equalsIgnoreCase("zah")) {
			printHeader(nnumberOfCoefficients, "zah", false, false, false);
		}
		else if (frontEnd.equalsIgnoreCase("fbank")) {
			printHeader(nnumberOfCoefficients, "fbank", false, false, false);
		}
		else {
			System.out.println("Front end " + frontEnd + " not supported!");
			System.exit(1);
		}
	}

	
	private static boolean processLabel(String transcriptionLine, int nsamplesPerFrame, Pattern pattern) {
		StringTokenizer stringTokenizer = new StringTokenizer(transcriptionLine);
		
		// check the beginning of the segment
		int nbegin = (int)(.5 + (double)Integer.parseInt(stringTokenizer.nextToken()) / nsamplesPerFrame);
		if (nbegin < 0) {
			nbegin = 0;
		}
		int nend = (int)(.5 + (double)Integer.parseInt(stringTokenizer.nextToken()) / nsamplesPerFrame);
		if (nend > pattern.getNumOfFrames() - 1) {
			nend = pattern.getNumOfFrames() - 1;
		}
		if (nbegin > nend) {
			nbegin = nend;			
		}
		
		// The label is lower-cased and "ax-h" becomes "axh" before the table maps it to its group
		// label.
		String label = stringTokenizer.nextToken().toLowerCase();
		if (label.equals("ax-h")) {
			label = "axh"; 
		}

		label = m_tableOfLabels.getFirstLabel(label);

		// the pattern on the timed segment
		Pattern thisLabelPattern = pattern.getPartOfPattern(nbegin, nend);
		
		// get the orignal number of frames, before adding extra frames, if necessary, as follows
		int noriginalNumberOfFrames = thisLabelPattern.getNumOfFrames();
		
		// add extra frames, if necessary
		if (thisLabelPattern.getNumOfFrames() < m_nnumberOfSegments) {
			thisLabelPattern = appendExtraFrames(thisLabelPattern);
		}
		
		// now calculate the segmental representation
		Pattern oneFrameLongPattern = convertLongEnoughPattern(thisLabelPattern, noriginalNumberOfFrames);
		if (oneFrameLongPattern == null) {
			return false;
		}

		if (m_ncontextDurationInFrames > 0) {
			// The left context starts up to m_ncontextDurationInFrames frames before the segment,
			// clamped at frame 0, and is printed before the segment values to match the header
			// order.
			int nbeginLeftContext = nbegin - m_ncontextDurationInFrames;
			if (nbeginLeftContext < 0) {
				nbeginLeftContext = 0;
			}
			Pattern leftContext = pattern.getPartOfPattern(nbeginLeftContext, nbegin);
			dumpPattern(averageContext(leftContext));
		}
		
		// print the segment features (followed by the duration, if enabled)
		dumpPattern(oneFrameLongPattern);
		
		if (m_ncontextDurationInFrames > 0) {
			// The right context reaches up to m_ncontextDurationInFrames frames past the segment
			// end, clamped to the last frame.
			int nbeginRightContext = nend + m_ncontextDurationInFrames;
			if (nbeginRightContext > pattern.getNumOfFrames() - 1) {
				nbeginRightContext = pattern.getNumOfFrames() - 1;
			}
			Pattern rightContext = pattern.getPartOfPattern(nend, nbeginRightContext);
			dumpPattern(averageContext(rightContext));
		}

		// now output the associated label
		System.out.println(label);

		return true;
	}

	
	/**
	 * Each column is averaged over all context frames, using the first m_ninputFeaturesOfInterestDimension parameters of the frame.
	 */
	private static Pattern averageContext(Pattern inputPattern) {
		float finputParameters[][] = inputPattern.getParameters();
		float foutputParameters[][] = new float[1][m_ninputFeaturesOfInterestDimension];
		
		for (int i = 0; i < m_ninputFeaturesOfInterestDimension; i++) {
			for (int j = 0; j < finputParameters.length; j++) {
				foutputParameters[0][i] += finputParameters[j][i];
			}
			foutputParameters[0][i] /= finputParameters.length; 
		}
		
		return new Pattern(foutputParameters);
	}
	
	
	/**
	 * Prints uniform and 50% centralized splits of 1 to 16 frames into 7 segments, then exits.
	 */
	private static void test(String args[]) {
		m_ncentralSegmentPercentFrames = 50;
		
		for (int i = 1; i < 17; i++) {
			System.out.println(i + " uniform ");
			IO.DisplayVector(getUniformSegmentation(i, 7));
			System.out.println(i + " centralized  " + m_ncentralSegmentPercentFrames + "%");
			IO.DisplayVector(getCentralizedSegmentation(i, 7));
		}
		
		System.exit(1);
		
		float fdata[][] = {
				{1, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3},				
				{1, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3},
				{1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3},
				{1, 2, 1, 1, 1, 2, 2, 2, 3, 3, 3}
				};
		
		Pattern pattern = convertLongEnoughPattern(new Pattern(fdata), fdata.length);
		IO.DisplayMatrix(pattern.getParameters());
		
		System.exit(1);
	}
	
}
