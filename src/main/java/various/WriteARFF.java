/*
 * Builds an F1×F2 grid as an ARFF file, converts the training and test ARFF files to
 * space-separated text, and runs an external classifier on the grid and on the test set. It then
 * turns the grid predictions into vowel numbers for Matlab plotting. The static fields filled in
 * by main are shared by these steps, and each step reads files that earlier steps left in the
 * working directory. The remaining public methods are separate helpers that print Peterson-Barney
 * or ISOLET data as ARFF, and main never calls them.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class WriteARFF {
	/** Directory where .m Matlab scripts are */
	private static final String m_matlabDirectory = "g:/f1f2simuls";
	/**
	 * Set from the fourth argument and built into the grid, outgrid and matlabgrid file names, so
	 * separately run steps find each other's files only when given the same value.
	 */
	private static int m_nnumberOfGridPoints;
	private static String m_train;
	private static String m_test;
	private static String m_classifier;
	/**
	 * Starts every external classifier command, launching a JVM with a 256 MB maximum heap.
	 */
	private static String m_prefix = "java -Xmx256M";
		
	public static void main(String[] args) {
		if (args.length != 5) {
			Print.dialog("Usage: <option> <tr.arff> <te.arff> <number of grid points> < file with classifier>");
			Print.dialog("java various.WriteARFF 0 tr.arff te.arff 10 naivebayes.txt");
			Print.dialog("option: 0- run all steps, option > 0 runs individual steps, see source");
			Print.dialog("\nExample of 'file with classifier' (second line has options):");
			Print.dialog("weka.classifiers.ScoreMultiClassClassifier");
			Print.dialog("-D 4 -E 0 -W weka.classifiers.SMO -- -K 0 -E 4 -O");
			Print.dialog("to generate a plot F1 x F2 in Matlab\n" +
					"1- generateGrid() generate gridN.arff\n" +
					"2- arffToMatlab() convert tr.arff and te.arff to tr.txt and te.txt\n" +
					"3- Train a classifier with run.bat and write outgridN.txt (and decoded.txt (used by .m scripts))\n" +
					"4- convertGridToMatlabFormat() converts outgridN.txt to matlaboutgridN.txt\n" +
					"5- use nooverlap.m or other .m to visualize");
			System.exit(1);
		}

		int noption = Integer.parseInt(args[0]);
		m_train = args[1];
		m_test = args[2];
		m_nnumberOfGridPoints = Integer.parseInt(args[3]);
		Print.dialog("Current number of grid points = " + m_nnumberOfGridPoints);
		// The first line names the classifier class and an optional second line holds its options;
		// any further lines are ignored.
		String[] temp = IO.readArrayOfStringsFromFile(args[4]); 
		m_classifier = temp[0];
		String options = null;
		if (temp.length == 1) {
			options = "";
		} else {
			options = temp[1];
		}
		// Options 1 to 4 each run one step alone. Option 0 runs all four in order, then has Matlab
		// change to the script directory and call nooverlap with the grid size.
		switch (noption) {
			case 0: {
				Print.dialog("Classifier: " + m_classifier + " " + options);
				runAllSteps(m_classifier, options);
				MatlabInterfacer.sendCommand("cd " + m_matlabDirectory);
				MatlabInterfacer.sendCommand("nooverlap(" + m_nnumberOfGridPoints + ");");				
				break;
			}
			case 1: generateGrid(m_nnumberOfGridPoints); break;
			case 2: arffToMatlab(m_train); arffToMatlab(m_test); break;
			case 3: runBatch(m_classifier, options); break;
			case 4: convertGridToMatlabFormat(); break;
			default: Print.error("Invalid option " + noption); System.exit(1);
		}
		// Every run that reaches here ends with exit status 0.
		System.exit(0);
	}

	private static void runAllSteps(String classifier, String options) {
		Print.dialog("generateGrid");
		generateGrid(m_nnumberOfGridPoints);
		Print.dialog("arffToMatlab");
		arffToMatlab(m_train);
		arffToMatlab(m_test);
		Print.dialog("run classifier twice");
		runBatch(classifier, options);
		Print.dialog("convertGridToMatlabFormat");
		convertGridToMatlabFormat();
	}

	private static void runBatch(String classifier, String options) {
		String command;
		// The first run trains on the training file and tests on gridN.arff, with its output going
		// to outgridN.txt, which convertGridToMatlabFormat reads. The second run tests on the real
		// test file and writes decoded.txt.
		command = m_prefix + " " + classifier + " -t " + m_train + " -T grid" + m_nnumberOfGridPoints + ".arff -p 0" + " " + options; 
		Print.dialog(command);
		new RunExternalProgram(command, false, false, true, "outgrid" + m_nnumberOfGridPoints + ".txt", false, false, false);
		command = m_prefix + " " + classifier + " -t " + m_train + " -T " + m_test + " -p 0" + " " + options; 
		Print.dialog(command);
		new RunExternalProgram(command, false, false, true, "decoded.txt", false, false, false);
	}

	/**
	 * Write
0  2364  er
0  2385  er
0  2394  er
0  2542  er
0  2505  er
0  2525  me
0  2513  me
0  2549  me
0  2556  me
0  2518  me

as 10 (numbers from 1 to 10, according to the ten vowels) in labelled order in table
	**/
	private static void convertGridToMatlabFormat() {
		// Reading stops at end of file or at the first blank line. For the other lines, the second
		// whitespace token is looked up in the table; its zero-based position plus one gives 1..10
		// in the order IY..ER, so "ER" becomes 10.
		String inFileName = "outgrid" + m_nnumberOfGridPoints + ".txt";
		String outFileName = "matlabgrid" + m_nnumberOfGridPoints + ".txt";
		String[] vowels = {
			"IY", "IH", "EH", "AE", "AH",
			"AA", "AO", "UH", "UW", "ER"
		};
		String[][] table = new String[10][1];
		for (int i = 0; i < table.length; i++) {
			table[i][0] = vowels[i];
		}
		TableOfLabels tableOfLabels = new TableOfLabels(table);
		BufferedReader bufferedReader = IO.openBufferedReader(inFileName);
		BufferedWriter bufferedWriter = IO.openBufferedWriter(outFileName);
		int it = 0;
		String s = null;
		try {
			while (true) {
				s = bufferedReader.readLine();
				if (s == null || s.trim().equals("")) break;
				IO.showCounter(it++);
				StringTokenizer stringTokenizer = new StringTokenizer(s);
				if (stringTokenizer.countTokens() < 2) {
					Print.dialog("Error " + s);
				}
				// The first token of each line is skipped; only the label matters.
				stringTokenizer.nextToken();
				String vowel = stringTokenizer.nextToken();
				int ndx = tableOfLabels.getEntry(vowel)+1;
				bufferedWriter.write(ndx + "");
				bufferedWriter.newLine();
				if (s == null) break;				
			}
			bufferedReader.close();
		} catch (Exception ex) {
			Print.dialog(it + " " + s);
			ex.printStackTrace(); 
			System.exit(1);
		}
		IO.closeBufferedWriter(bufferedWriter);
		try {
			bufferedReader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes n×n points, with F1 rising from 0 to 1400 in the outer loop and F2 falling from 4000
	 * to 500 in the inner loop. For n = 10 the steps are 1400/9 ≈ 155.6 and 3500/9 ≈ 388.9. n must
	 * be at least 2, or the step divides by zero.
	 */
	public static void generateGrid(int n) {
		try {
			BufferedWriter bufferedWriter = IO.openBufferedWriter("grid" + n + ".arff");
			bufferedWriter.write("@relation PetersonBarneyF1F2_train" + IO.m_NEW_LINE);
			bufferedWriter.write("@attribute F1 real" + IO.m_NEW_LINE);
			bufferedWriter.write("@attribute F2 real" + IO.m_NEW_LINE);
			bufferedWriter.write("@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}" + IO.m_NEW_LINE);
			bufferedWriter.write("@data" + IO.m_NEW_LINE);
			double f1min = 0;
			double f1max = 1400.0;
			double f2min = 500.0;
			double f2max = 4000.0;
			int n2 = n*n;
			
			double deltaf1 = (f1max - f1min) / (double)(n-1);
			double deltaf2 = (f2max - f2min) / (double)(n-1);
			for (int i = 0; i < n; i++) {
				double f1 = f1min + i*deltaf1;
				for (int j = 0; j < n; j++) {
					double f2 = f2max - j*deltaf2;
					// Every row gets the class ER to satisfy the nominal vowel attribute declared
					// above.
					bufferedWriter.write(f1 + "," + f2 + ",ER" + IO.m_NEW_LINE);
				}
			}
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Prints an F1/F2 ARFF header, then one row for each line of exactly eight tokens; any other
	 * count stops the run through End.throwError. Token 3 is the vowel, and a leading "*" marks a
	 * row that is not printed. Tokens 5 and 6 are printed without their last character.
	 */
	public static void pbvowel(String[] args) {
		String fileName = "G:/databases/formants/PetersonBarney/verified_pb.data.txt";
		
		Print.dialog("@relation PetersonBarneyF0Formants\n\n");
		Print.dialog("@attribute F1 real");
		Print.dialog("@attribute F2 real");
		Print.dialog("@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}");
		Print.dialog("\n@data");

		Vector data = IO.readVectorOfStringsFromFile(fileName);
		String[] tokens = new String[8];
		String[] gender_age = {
			"male", "female", "child"
		};
		for (int i = 0; i < data.size(); i++) {
			String line = (String)data.elementAt(i);
			StringTokenizer stringTokenizer = new StringTokenizer(line);
			if (stringTokenizer.countTokens() != 8) {
				End.throwError("SIFU " + line);
			}
			for (int j = 0; j < 8; j++) {
				tokens[j] = stringTokenizer.nextToken();
			}
			String confidence = "high";
			String vowel = tokens[3];
			if (tokens[3].startsWith("*")) {
				confidence = "low";
				vowel = vowel.substring(1);
			} else {
				String g_a = gender_age[Integer.parseInt(tokens[0])-1];
				System.out.println(noDot(tokens[5]) + ", " + noDot(tokens[6]) + ", " + vowel);
			}
		}
	}
	
	/**
	 * Drops the final character, so "270." becomes "270"; an empty string makes substring throw.
	 */
	private static String noDot(String in) {
		return in.substring(0, in.length()-1);
	}

	public static void makeISOLETWithLetters(String[] args) {
		String[] table = {
			"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", 
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
		};
		
		String file = args[0];
		BufferedReader br = IO.openBufferedReader(file);
		try {
			String s;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.startsWith("@attribute label")) {
					Print.dialog("@attribute label {A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z}");
				} else {
					Print.dialog(s);
				}
				if (s.startsWith("@data")) break;
			}
			while ((s = br.readLine()) != null) {
				StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
				if (stringTokenizer.countTokens() != 618) {
					continue;
				}
				for (int i = 0; i < 617; i++) {
					String t = stringTokenizer.nextToken().trim();
					System.out.print(t + ",");
				}
				int n = Integer.parseInt(stringTokenizer.nextToken().trim());
				if (n < 1 || n > 26) {
					End.throwError(n + " sifu");
				}
				System.out.print(table[n-1] + IO.m_NEW_LINE);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Header lines are rewritten only on exact matches. Data rows with 618 fields are printed only
	 * when their label is one of the nine letters in the table.
	 */
	public static void makeISOLET_Eset(String[] args) {
		String[][] esetTable = {
			{"B"}, {"C"},  {"D"}, {"E"}, {"G"}, {"P"}, {"T"}, {"V"},  {"Z"}
			};
		TableOfLabels table = new TableOfLabels(esetTable);
		String file = args[0];
		BufferedReader br = IO.openBufferedReader(file);
		try {
			String s;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.equals("@attribute label {A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z}")) {
					Print.dialog("@attribute label {B,C,D,E,G,P,T,V,Z}");
				} else if (s.equals("@relation ISOLET_test")) {
					Print.dialog("@relation ISOLET_E-set_test");
				} else if (s.equals("@relation ISOLET_train")) {
					Print.dialog("@relation ISOLET_E-set_train");
				} else {
					Print.dialog(s);	
				}
				if (s.startsWith("@data")) break;
			}
			while ((s = br.readLine()) != null) {
				StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
				if (stringTokenizer.countTokens() == 618) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < 617; i++) {
						String t = stringTokenizer.nextToken().trim();
						sb.append(t + ",");
					}
					String label = stringTokenizer.nextToken().trim();
					if (table.isLabelInTable(label)) {
						sb.append(label);
						Print.dialog(sb.toString());
					}
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Prints only a header: 617 real features and a label taking the values 1 to 26.
	 */
	public static void mainISOLET(String[] args) {
		Print.dialog("@relation ISOLET\n\n");
		for (int i = 0; i < 617; i++) {
			Print.dialog("@attribute feature_" + (i+1) + " real");
		}
		System.out.print("@attribute label {1");
		for (int i = 2; i < 27; i++) {
			System.out.print("," + i);
		}
		System.out.print("}\n\n@data\n");
	}

	/**
	 * Copies the fixed input to tt.txt with each line trimmed and one trailing dot removed.
	 */
	public static void cleanLastDots(String[] args) {
		BufferedReader br = IO.openBufferedReader("isolet_train.arff.txt");
		BufferedWriter bw = IO.openBufferedWriter("tt.txt");
		String s = null;
		try {
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.endsWith(".")) {
					s = s.substring(0, s.length()-1);
				}
				bw.write(s);
				bw.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		IO.closeBufferedWriter(bw);
	}
	
	/**
	 * Input: .arff file
	 * Output: .txt file with the data values separated by spaces instead of commas
	 */
	private static void arffToMatlab(String in) {
		// Only the extension changes, so tr.arff becomes tr.txt.
		String out = FileNamesAndDirectories.substituteExtension(in, "txt");
		String[] strs = IO.readArrayOfStringsFromFile(in);
		BufferedWriter bufferedWriter;
		try {
			bufferedWriter = IO.openBufferedWriter(out);
			int nline;
			// The match ignores case but not surrounding spaces. A file with no @data line runs
			// past the array, and the resulting exception ends with exit status 1.
			for (nline = 0; true; nline++) {
				if (strs[nline].equalsIgnoreCase("@data")) break;
			}
			for (int i = nline+1; i < strs.length; i++) {
				if (strs[i].trim().equals("")) continue;
				// Only commas are replaced, so the nominal class value stays as a text column.
				bufferedWriter.write(strs[i].replace(',', ' ')+IO.m_NEW_LINE);
			}
			bufferedWriter.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
