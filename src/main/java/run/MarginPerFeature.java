package run;

import edu.ucsd.asr.ClassificationStatisticsCalculator;
import edu.ucsd.asr.Cloner;
import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.CreateEncodingMatrix;
import edu.ucsd.asr.DSP;
import edu.ucsd.asr.DataLocator;
import edu.ucsd.asr.DatabaseManager;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Matrix;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 *
 * Builds a confusion matrix where the entries indicate how much
 * each feature vector contributed to the classification into an enemy phone
 *
 */
public class MarginPerFeature
{
	/**
	 * Kept across loop iterations: m_pattern is the pattern of the file named by
	 * m_currentSetOfPatternsFileName.
	 */
	private static SetOfPlainContinuousHMMs m_hmmSet;
	private static String m_currentSetOfPatternsFileName = null;
	private static Pattern m_pattern;

	//Usage: java -classpath . MarginPerFeature <DTL file with classification results>
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			Print.dialog("Usage: java MarginPerFeature <DTL file with classification results>");
			System.exit(1);
		}

		DatabaseManager databaseManager = new DatabaseManager(args[0]);

		//Get directory with the feature files
		String directoryWithSentenceSOPFiles = getDirectoryWithSentenceSOPFiles(args[0]);

		File file = new File(args[0]);

		//Read HMMs
		for (int i = 0; i < 3; i++) file = new File(file.getParent());
		String hmmFileName =
			FileNamesAndDirectories
				.concatenateTwoPaths(
					file.toString(),
					"hmms.zip");
		m_hmmSet = new SetOfPlainContinuousHMMs(hmmFileName);
		m_hmmSet.enableNBestListGeneration(true);
		ContinuousHMM[] continuousHMMs = m_hmmSet.getHMMs();

		// Five more levels, eight above the DTL file in total, give the directory searched for the
		// TRN file.
		for (int i = 0; i < 5; i++) file = new File(file.getParent());

		String reportDirectory = file.toString();

		//Get TRN file to generate table of labels
		DirectoryTree directoryTree =
			new DirectoryTree(
				reportDirectory,
			"TRN");
		String propertiesFileName = directoryTree.nextFile();

		if (propertiesFileName == null)
		{
			End.throwError(
				new StringBuffer("No file with extension TRN found under directory ")
					.append(reportDirectory).toString());
		}

		Print.dialog(
			new StringBuffer("Using file ")
				.append(propertiesFileName).toString());
		HeaderProperties headerProperties = HeaderProperties.getPropertiesFromFile(propertiesFileName);
		TableOfLabels tableOfLabels = new TableOfLabels(headerProperties);
		Print.dialog(
			new StringBuffer("Using table with # of entries = ")
				.append(tableOfLabels.getNumberOfEntries()).toString());
		PatternGenerator patternGenerator = PatternGenerator.getPatternGenerator(headerProperties);

		directoryTree = null;
		// N equals the number of labels, so the N-best list can hold every HMM.
		int ncurrentNumberNInNBestList = tableOfLabels.getNumberOfEntries();

		//Two dimensions of the means and mean squares:
		//1st = allophones
		//2nd = feature dimension
		double[][] dmargins_means = new double[tableOfLabels.getNumberOfEntries()][patternGenerator.getNumberOfParameters()];
		double[][] dmargins_square = new double[tableOfLabels.getNumberOfEntries()][patternGenerator.getNumberOfParameters()];

		//Indexed by correct phone (1st index) and recognized phone (2nd index)
		double[][] dmarginsAmongPhones = new double[tableOfLabels.getNumberOfEntries()][tableOfLabels.getNumberOfEntries()];

		//Indexed by phone states (3 per phone), symmetric
		double[][] dmarginsAmongPhoneStates = new double[3*tableOfLabels.getNumberOfEntries()][3*tableOfLabels.getNumberOfEntries()];

		//Keeps track of number of frames for each different phone
		long[] loccurrences = new long[tableOfLabels.getNumberOfEntries()];

		//Histogram for each phone
		BufferedWriter[] writers = new BufferedWriter[tableOfLabels.getNumberOfEntries()];
		// One histogram file per phone in the working directory, named hist_<index>_<first
		// label>.txt; they stay open until the end of main.
		for (int i = 0; i < writers.length; i++)
			writers[i] =
				IO.openBufferedWriter(
					new StringBuffer("hist_")
						.append(i).append("_")
						.append(tableOfLabels.getFirstLabel(i)).append(".txt")
						.toString());


		//Read DTL database line by line
		while (databaseManager.isThereDataToRead())
		{
			DataLocator dataLocator = databaseManager.getNextDataLocator();
			int[] nendpoints = dataLocator.getEndpointsFromGivenSegment(0);
			String wavFileName = dataLocator.getFileName();
			wavFileName = FileNamesAndDirectories.getFileNameFromPath(wavFileName);

			//Get SetOfPatterns file to read feature vectors
			String sOPFileName = FileNamesAndDirectories.substituteExtension(wavFileName,"FEA");
			sOPFileName = new StringBuffer(String.valueOf(directoryWithSentenceSOPFiles)).append(sOPFileName).toString();

			//m_pattern is the sentence pattern
			//It is cached and only read again when the sentence file changes
			if (!sOPFileName.equals(m_currentSetOfPatternsFileName))
			{
				m_currentSetOfPatternsFileName = sOPFileName;
				SetOfPatterns setOfPatterns = new SetOfPatterns(sOPFileName);
				// A sentence file holds the whole unsegmented sentence, so exactly one pattern is
				// required.
				if (setOfPatterns.getNumberOfPatterns() != 1)
					End.throwError(
						new StringBuffer(String.valueOf(sOPFileName))
							.append(" should have only 1 pattern!").toString());

				// The TRN pattern generator fixes the column count of the per-dimension arrays, so
				// every feature file must use the same one.
				if (!patternGenerator.equals(setOfPatterns.getPatternGenerator()))
					End.throwError(
						new StringBuffer("Different pattern generator's: ")
							.append(patternGenerator.toString())
							.append("\nand\n")
							.append(setOfPatterns.getPatternGenerator().toString()).toString());

				//Only 1 pattern since it is a sentence which was not segmented
				m_pattern = setOfPatterns.getPattern(0);
			}

			int[] nframeIndices = patternGenerator.fromSamplesToFrames(nendpoints);

			//Clamp frame indices to the last frame of the sentence pattern
			if (nframeIndices[0] > m_pattern.getNumOfFrames()-1)
				nframeIndices[0] = m_pattern.getNumOfFrames()-1;

			if (nframeIndices[1] > m_pattern.getNumOfFrames()-1)
				nframeIndices[1] = m_pattern.getNumOfFrames()-1;

			//Segment of the sentence pattern
			Pattern pattern = m_pattern.getPartOfPattern(nframeIndices[0],nframeIndices[1]);

			//Correct HMM index
			String correctHMMLabel = dataLocator.getLabelFromGivenSegment(0);
			int nhMMIndex = tableOfLabels.getEntry(correctHMMLabel);

			//Forced to be in NBest list
			String pathsOfNBestListUsingRunLengthEncoding = dataLocator.getComments();
			// The run-length encoded paths stored as the DTL comment set the N-best paths, so the
			// scores follow those paths.
			m_hmmSet.setPathsOfNBestList(
				pathsOfNBestListUsingRunLengthEncoding,
				ncurrentNumberNInNBestList);

			int[][] nstates = m_hmmSet.getPathsOfNBestList();

			//HMM indices in the N-best list
			int[] nindicesOfNBestList = m_hmmSet.getHMMIndicesInNBestList();

			//Worst enemy
			int npositionOfCorrect = findPositionInList(nindicesOfNBestList, nhMMIndex);
			// The rival is the first entry that is not the correct HMM: position 0, or position 1
			// when the correct HMM itself sits at 0.
			int npositionOfSecond = (npositionOfCorrect == 0) ? 1 : 0;

			//Get score evolutions for correct HMM and also for the worst enemy,
			// each along its own path
			float[] fstateScoreForCorrectHMM =
				DSP.firstDifference(
					continuousHMMs[nhMMIndex].getScoreEvolution(
						pattern,
						nstates[npositionOfCorrect]),
					0.0F);

			float[] fstateScoreForWorstEnemyHMM =
				DSP.firstDifference(
					continuousHMMs[nindicesOfNBestList[npositionOfSecond]].getScoreEvolution(
						pattern,
						nstates[npositionOfSecond]),
					0.0F);

			for (int i = 0; i < fstateScoreForCorrectHMM.length; i++)
			{
				//Row/column of a phone state: 3 * phoneIndex + (state - 1),
				// since states go from 1 to 3
				int nstateNdx1 =
					3 * nhMMIndex +
					(nstates[npositionOfCorrect][i]-1);

				int nstateNdx2 = 3 * nindicesOfNBestList[npositionOfSecond] +
					(nstates[npositionOfSecond][i]-1);

				//Symmetric matrix
				dmarginsAmongPhoneStates[nstateNdx1][nstateNdx2] +=
					(double)(fstateScoreForCorrectHMM[i]-fstateScoreForWorstEnemyHMM[i]);
				dmarginsAmongPhoneStates[nstateNdx2][nstateNdx1] +=
						(double)(fstateScoreForCorrectHMM[i]-fstateScoreForWorstEnemyHMM[i]);
			}

			//Build mean and mean of the square matrix
			//Get the score evolution in each dimension
			//1st index = number of frames
			//2nd index = number of dimension
			float[][] fscoresPerDimensionOfCorrect =
				continuousHMMs[nhMMIndex].getScoreEvolutionPerDimension(
					pattern,
					nstates[npositionOfCorrect]);

			float[][] fscoresPerDimensionOfSecond =
				continuousHMMs[nindicesOfNBestList[npositionOfSecond]].getScoreEvolutionPerDimension(
					pattern,
					nstates[npositionOfSecond]);

			//Calculate difference between scores
			float[][] fdiff =
				Matrix.subtract(fscoresPerDimensionOfCorrect,fscoresPerDimensionOfSecond);

			//Write current frame scores in the appropriate file
			try
			{
				for (int j = 0; j < fdiff.length; j++)
				{
					for(int i = 0; i < dmargins_means[0].length; i++)
					{
						// Running sums of each dimension's difference and of its square. After
						// division by the frame count they become the mean and the mean square,
						// and the variance is mean square minus squared mean.
						dmargins_means[nhMMIndex][i] +=
								(double)fdiff[j][i];

						dmargins_square[nhMMIndex][i] +=
								(double)(fdiff[j][i] * fdiff[j][i]);

						// Each phone's histogram gets one line per frame, with one value per
						// feature dimension.
						writers[nhMMIndex].write(
							new StringBuffer(" ").append(fdiff[j][i]).toString());
					}
					writers[nhMMIndex].write(IO.m_NEW_LINE);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.exit(1);
			}

			//Count number of frames for this phone
			//loccurences is the same dimensional size than the rows in means and squares
			loccurrences[nhMMIndex] += fdiff.length;

			//Total scores for each HMM in the N-best list
			float[] fscores =
				m_hmmSet.getScoresOfLastNBestList(pattern);

			//Margins are normalized by the number of frames
			float fscoreOfCorrectHMM = fscores[npositionOfCorrect];
			int nframes = m_hmmSet.getNumberOfFramesOfLastPattern();

			// Each segment adds its margin per frame, (correct score - rival score) / nframes, and
			// the sums are later divided by the total frame count of the correct phone. Example:
			// scores -500 and -530 over 10 frames add 3.0.
			for (int i = 0; i < fscores.length; i++)
			{
				int j = nindicesOfNBestList[i];
				//Don't consider scores for the correct HMM since margin = 0 and it
				//would affect statistics
				if (j != nindicesOfNBestList[npositionOfCorrect])
					dmarginsAmongPhones[nindicesOfNBestList[npositionOfCorrect]][j] +=
						(double)((fscoreOfCorrectHMM - fscores[i])/nframes);
			}

		}
		//Normalize means and square means
		for (int i = 0; i < loccurrences.length; i++)
		{
			if (loccurrences[i] == 0) continue;
			for (int j = 0; j < dmargins_means[0].length; j++)
			{
				dmargins_means[i][j] /= (double) loccurrences[i];
				dmargins_square[i][j] /= (double) loccurrences[i];
			}
		}

		// Each row is divided by the frame count of its correct phone.
		for (int i = 0; i < dmarginsAmongPhones.length; i++)
		{
			for (int j = 0; j < dmarginsAmongPhones[0].length; j++)
			{
				if (loccurrences[i] != 0)
					dmarginsAmongPhones[i][j] /= (double) loccurrences[i];
			}
		}

		//Store margins
		IO.writeMatrixtoASCIIFile(
			"margins.txt",
			dmarginsAmongPhones);
		IO.writeMatrixtoASCIIFile(
			"stateMargins.txt",
			dmarginsAmongPhoneStates);

		//Create encoding matrices
		int[][] nencodingMatrix =
				CreateEncodingMatrix.getEncodingMatrix(dmarginsAmongPhones,1);

		// Both encoding matrices are built from the unshifted margins; moving them below the shift
		// that follows would change their input.
		int[][] nstatesEncodingMatrix =
				CreateEncodingMatrix.getEncodingMatrix(dmarginsAmongPhoneStates,1);

		//Convert margins negative values to positive numbers
		double dmin =
			Matrix.getMinimumValue(dmarginsAmongPhones);

		// Adding |min| + 0.5 lifts the smallest entry to exactly 0.5 when it is zero or negative;
		// e.g. min = -3.2 adds 3.7 to every cell. margins.txt and stateMargins.txt were written
		// before this shift, the CMF files are written after it.
		for (int i = 0; i < dmarginsAmongPhones.length; i++)
		{
			for (int j = 0; j < dmarginsAmongPhones[0].length; j++)
			{
				//Make everything positive
				dmarginsAmongPhones[i][j] += Math.abs(dmin) + 0.5;
			}
		}

		dmin = Matrix.getMinimumValue(dmarginsAmongPhoneStates);

		for (int i = 0; i < dmarginsAmongPhoneStates.length; i++)
		{
			for (int j = 0; j < dmarginsAmongPhoneStates[0].length; j++)
			{
				//Make everything positive
				dmarginsAmongPhoneStates[i][j] += Math.abs(dmin) + 0.5;
			}
		}

		IO.writeMatrixtoASCIIFile(
			"means.txt",
			dmargins_means);
		IO.writeMatrixtoASCIIFile(
			"squares.txt",
			dmargins_square);
		IO.writeMatrixtoASCIIFile(
				"encodingMatrix.txt",
				Matrix.transpose(nencodingMatrix));
		IO.writeMatrixtoASCIIFile(
				"stateEncodingMatrix.txt",
				Matrix.transpose(nstatesEncodingMatrix));

		//Output confusion matrices
		ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile(
			"margins.CMF",
			Cloner.cloneAsInt(dmarginsAmongPhones),
			m_hmmSet.getTableOfLabels().getAllFirstLabels(),
			"margin");
		ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile(
				"encoding.CMF",
				CreateEncodingMatrix.convertCodeToConfusionMatrix(nencodingMatrix),
				m_hmmSet.getTableOfLabels().getAllFirstLabels(),
				"encoding");

		// Labels follow the same 3 * phone + state order as the state matrix, with a 0-based state
		// digit appended; label aa gives aa0, aa1, aa2.
		String[] labels = new String[3*tableOfLabels.getNumberOfEntries()];
		int k = 0;
		for (int i = 0; i < tableOfLabels.getNumberOfEntries(); i++)
		{
			for(int j = 0; j < 3; ++j)
				labels[k++] =
					new StringBuffer(String.valueOf(tableOfLabels.getFirstLabel(i)))
						.append(j).toString();
		}

		ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile(
			"stateMargins.CMF",
			Cloner.cloneAsInt(dmarginsAmongPhoneStates),
			labels,
			"statesMargin");
		ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile(
			"statesEncoding.CMF",
			CreateEncodingMatrix.convertCodeToConfusionMatrix(nstatesEncodingMatrix),
			labels,
			"stateEncoding");

		for(int i = 0; i < writers.length; i++)
			IO.closeBufferedWriter(writers[i]);
	}

	private static String getDirectoryWithSentenceSOPFiles(String dtlFileName)
	{
		File file;
		file = new File(dtlFileName);
		file = new File(file.getParent());
		String trainOrTest = file.getName();
		// The DTL file's own directory is the train/test name, seven levels above it is the
		// parameter id, and two more levels up is the root. Example: r/q/p/a/b/c/d/e/f/test/x.DTL
		// gives r/features/p/test/.
		for (int i = 0; i < 7; i++) file = new File(file.getParent());
		String parametersIdentification = file.getName();
		file = new File(file.getParent());
		file = new File(file.getParent());


		String temp =
			FileNamesAndDirectories
				.concatenateTwoPaths(
					file.toString(),
					new StringBuffer("features/")
						.append(parametersIdentification)
						.append("/")
						.append(trainOrTest).toString());
		return FileNamesAndDirectories.forceEndingWithSlash(temp);
	}

	//Return the position of the given desired index in the input array (if possible)
	//else return -1
	private static int findPositionInList(int[] nindicesList, int ndesiredIndex)
	{
		for (int i = 0; i < nindicesList.length; i++)
			if (nindicesList[i] == ndesiredIndex)
				return i;

		//Should not reach this point
		return -1;
	}

}
