/*
 * Reorganizes TIDigits corpus files, using TIDigitsPathOrganizer to read the digit(s), usage,
 * production, speaker type, speaker ID and unique name from each path. writeAll and writeSomeFiles
 * copy single-digit utterances into a tree of usage, digit word and speaker type. writeSomeFiles
 * also filters by usage and speaker type, keeps only "a" productions and caps the count per digit.
 * printListWithTranscriptions and convertTo16kHzRaw print each file with its digit labels, and the
 * second also converts the file with sox. Each method rescans the whole source tree, and the
 * copying methods stop with an error rather than overwrite an existing file. main runs only the
 * listing.
 */
package various;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioFileReader;
import edu.ucsd.asr.AudioFileWriter;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.RunExternalProgram;
import edu.ucsd.asr.TIDigitsPathOrganizer;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import weka.core.Utils;

public class ReorganizeTIDigits {
	public static void main(String [] args) {
		printListWithTranscriptions(args);
	}
	/**
	 * Copies every single-digit utterance under m_directoryToReadFrom, with no cap, and prints how
	 * many of the scanned files were saved.
	 */
	public static void writeAll() {
		//create a tree
		DirectoryTree directoryTree = 
			new DirectoryTree(m_directoryToReadFrom, "WAV");
		//get the files
		Vector filesVector = directoryTree.getFiles();
		Enumeration enumeration = filesVector.elements();
		TIDigitsPathOrganizer tIDigitsPathOrganizer = null; 
		//write files under the desired directory
		int nvalidFiles = 0;
		while (enumeration.hasMoreElements()) {
			IO.showCounter(nvalidFiles);
			String file = (String) enumeration.nextElement();
			tIDigitsPathOrganizer = new TIDigitsPathOrganizer(file);
			// Utterances with more than one digit are skipped and do not count towards
			// nvalidFiles.
			if (tIDigitsPathOrganizer.getNumberOfDigits() == 1) {
				//the file to be saved
				Audio speech=new Audio(AudioFileReader.getAudioInputStream(file));
				//get the digit "o" or "z" or "1" - "9"
				String digit = tIDigitsPathOrganizer.getFirstDigit();
				//get usage - "train" or "test"
				String usage = tIDigitsPathOrganizer.getUsage();
				//get "a"djusted or "b"reathing
				String production = tIDigitsPathOrganizer.getProduction();
				//get "man" or "woman" or "boy" or "girl"
				String speakerType = tIDigitsPathOrganizer.getSpeakerType();
				//get speakerID
				String speakerID = tIDigitsPathOrganizer.getSpeakerID();
				//get the digit as a word or "zero" or "oh" or "one"-"nine"
				//table with digit words
				String [] table = {
							"zero","one","two","three","four","five","six",
							"seven","eight","nine","oh"
				};
				// "z" maps to "zero", "o" maps to "oh", and any other digit is used as an index:
				// "7" gives table[7] = "seven". A non-numeric digit other than those two makes
				// Integer.valueOf throw.
				String digitWord;
				if (digit.equals("z"))
					digitWord = table[0];
				else if (digit.equals("o"))
					digitWord = table[10];
				else 
					digitWord = table[Integer.valueOf(digit).intValue()];
				
				// For usage "train", digit "7", speaker type "man", speaker ID "ab" and production
				// "a", the result is C:\databases\tidigits\train\seven\man\aba7.wav.
				String path = m_directoryToWriteTo+usage+
					"\\"+
					digitWord+
					"\\"+
					speakerType+
					"\\"+
					speakerID+production+digit+".wav";
				//do not erase files
				if (new File(path).exists())
					End.throwError(path+" already exists :(");
				
				// Directories are created only after the existence check, so a failed check
				// creates nothing.
				FileNamesAndDirectories.
					createDirectoriesIfNecessaryGivenFileName(path);
				
				AudioFileWriter.writeAudioFile(speech, path);
				nvalidFiles++;
			}
		}
		int nnumberOfFiles = filesVector.size();
		System.out.println("From the total of "+nnumberOfFiles+
				" files, "+nvalidFiles+" were saved.");
	}
	
	/**
	 * Writes at most 2 files per digit for each train speaker type and 4 per digit for each test
	 * speaker type. That is eight separate scans of the source tree.
	 */
	public static void writeOnlyNExamplesForEachClass() {
		int Ntest = 2;
		writeSomeFiles("train", "man", Ntest);
		writeSomeFiles("train", "woman", Ntest);
		writeSomeFiles("train", "boy", Ntest);
		writeSomeFiles("train", "girl", Ntest);
		int Ntrain = 4;
		writeSomeFiles("test", "man", Ntrain);
		writeSomeFiles("test", "woman", Ntrain);
		writeSomeFiles("test", "boy", Ntrain);
		writeSomeFiles("test", "girl", Ntrain);
	}

	/**
	 * A cap of 100000 per digit means each call copies every matching "a" file, unless some digit
	 * reaches that many.
	 */
	public static void writeOnlyNExamplesForManAndWoman() {
		int Ntrain = 100000;
		writeSomeFiles("train", "man", Ntrain);
		writeSomeFiles("train", "woman", Ntrain);
		int Ntest = 100000;
		writeSomeFiles("test", "man", Ntest);
		writeSomeFiles("test", "woman", Ntest);
	}
	
	/**
	 * Copies single-digit "a" utterances whose usage and speaker type match the arguments, at most
	 * N per digit word. It stops scanning once every digit word has reached N.
	 */
	public static void writeSomeFiles(String trainOrTest, 
				String manOrWomanOrBoyOrGirl, int N) {
		//create a tree
		DirectoryTree directoryTree = 
			new DirectoryTree(m_directoryToReadFrom, "WAV");
		//get the files
		Vector filesVector = directoryTree.getFiles();
		Enumeration enumeration = filesVector.elements();
		TIDigitsPathOrganizer tIDigitsPathOrganizer = null;
		//write files under the desired directory
		int nvalidFiles = 0;
		String [] table = {
				"zero","one","two","three","four","five","six",
				"seven","eight","nine","oh"
		};
		// There is one counter per table entry, 11 in all: index 0 to 9 for the numerals and 10
		// for "oh".
		int []ncounters = new int[table.length];
		while (enumeration.hasMoreElements()) {
			IO.showCounter(nvalidFiles);
			String file = (String) enumeration.nextElement();
			tIDigitsPathOrganizer = new TIDigitsPathOrganizer(file);
			if (tIDigitsPathOrganizer.getNumberOfDigits() == 1) {
				//the file to be saved
				Audio speech=new Audio(AudioFileReader.getAudioInputStream(file));
				//get the digit "o" or "z" or "1" - "9"
				String digit = tIDigitsPathOrganizer.getFirstDigit();
				//get usage - "train" or "test"
				String usage = tIDigitsPathOrganizer.getUsage();
				//get "a"djusted or "b"reathing
				String production = tIDigitsPathOrganizer.getProduction();
				//get "man" or "woman" or "boy" or "girl"
				String speakerType = tIDigitsPathOrganizer.getSpeakerType();
				//get speakerID
				String speakerID = tIDigitsPathOrganizer.getSpeakerID();
				//get the digit as a word or "zero" or "oh" or "one"-"nine"
				//table with digit words
				String digitWord;
				int ncurrentTableIndex = -1;
				if (digit.equals("z")) {
					digitWord = table[0];
					ncurrentTableIndex = 0;
				}
				else if (digit.equals("o")) {
					digitWord = table[10];
					ncurrentTableIndex = 10;
				}
				else {
					// For a numeric digit, the digit value is used directly as both the counter
					// index and the table index.
					ncurrentTableIndex = Integer.valueOf(digit).intValue();
					digitWord = table[ncurrentTableIndex];
				}
				
				String path = m_directoryToWriteTo+usage+
					"\\"+
					digitWord+
					"\\"+
					speakerType+
					"\\"+
					speakerID+production+digit+".wav";
				
				//if not enough samples of this digit were written yet
				if (usage.equals(trainOrTest) && 
					ncounters[ncurrentTableIndex] < N && 
					speakerType.equals(manOrWomanOrBoyOrGirl) &&
					production.equals("a") ) {
					//do not erase files
					if (new File(path).exists())
						End.throwError(path+" already exists :(");
					
					FileNamesAndDirectories.
						createDirectoriesIfNecessaryGivenFileName(path);
					
					AudioFileWriter.writeAudioFile(speech, path);
					// Only files that were actually written are counted, so a digit with fewer
					// than N matching files keeps the scan going to the end of the tree.
					ncounters[ncurrentTableIndex]++;
					nvalidFiles++;
				}
				//if I do not need more
				boolean ostop = true;
				// The scan ends early only when all 11 counters have reached N. With N = 2 that
				// means 22 files were written.
				for (int i=0; i<ncounters.length; i++) {
					if (ncounters[i] < N) {
						ostop = false;
						break;
					}
				}
				if (ostop)
					break;
			
			}
		}
		int nnumberOfFiles = filesVector.size();
		System.out.println("From the total of "+nnumberOfFiles+
				" files, "+nvalidFiles+" were saved.");
	}
	
	/**
	 * Needs exactly one argument, a directory of "raw" files. For each file it prints the path and
	 * then its digit labels, joined into one string by Weka's Utils.joinOptions.
	 */
	public static void printListWithTranscriptions (String [] args) {
		if (args.length !=1) {
			System.out.println("Usage: <input dir with raw (unique name) files>");
			System.exit(1);
		}
		String inputDir = args[0];
		DirectoryTree directoryTree = 
			new DirectoryTree(inputDir, "raw");
		//get the files
		Vector filesVector = directoryTree.getFiles();
		Enumeration enumeration = filesVector.elements();
		TIDigitsPathOrganizer tIDigitsPathOrganizer = null;
		while (enumeration.hasMoreElements()) {
			String file = (String) enumeration.nextElement();
			tIDigitsPathOrganizer = new TIDigitsPathOrganizer(file);
			String [] digits = 
				tIDigitsPathOrganizer.getDigitsAsInTableOfLabels();
			String allDigits = Utils.joinOptions(digits);
			System.out.println(file+" "+allDigits);
		}
	}

	/**
	 * Needs an input and an output directory. Each WAV file is converted by sox into
	 * outputDir/usage/uniqueName.raw, and the output name and its digit labels are then printed.
	 */
	public static void convertTo16kHzRaw (String [] args) {
		if (args.length !=2) {
			System.out.println("Usage: <input dir> <output dir>");
			System.exit(1);
		}
		String inputDir = args[0];
		String outputDir = 
			FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
		//create a tree
		DirectoryTree directoryTree = 
			new DirectoryTree(inputDir, "WAV");
		//get the files
		Vector filesVector = directoryTree.getFiles();
		Enumeration enumeration = filesVector.elements();
		TIDigitsPathOrganizer tIDigitsPathOrganizer = null;
		// Only the train and test subdirectories are created up front, so every output path
		// assumes the usage is one of those two.
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDir+"train");
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDir+"test");
		while (enumeration.hasMoreElements()) {
			String file = (String) enumeration.nextElement();
			tIDigitsPathOrganizer = new TIDigitsPathOrganizer(file);
			String [] digits = 
				tIDigitsPathOrganizer.getDigitsAsInTableOfLabels();
			String allDigits = Utils.joinOptions(digits);
			String usage = tIDigitsPathOrganizer.getUsage();
			String outputFileName = outputDir+usage+"/"+
				FileNamesAndDirectories.substituteExtension(
						tIDigitsPathOrganizer.getUniqueName(),
						"raw");
			// sox reads the input as a SPHERE file (-t .sph) and writes it at a 16000 Hz sample
			// rate (-r 16000).
			String command = 
				"sox -t .sph "+file+" -r 16000 -x "+outputFileName;
			new RunExternalProgram (command);
			System.out.println(outputFileName+" "+allDigits);
		}
	}
	
	/**
	 * The paths use Windows backslashes, and the output root ends with a separator so that the
	 * usage can be appended directly.
	 */
	private static final String m_directoryToReadFrom = 
		"D:\\tidigits";
	private static final String m_directoryToWriteTo = 
		"C:\\databases\\tidigits\\";
}
