/*
 * Reads one score line per file, splits the scores into a training set and a test set by file
 * name, and groups them by the month taken from that file name. Each of the 2×12 buckets keeps a
 * count, a running sum, a minimum and a maximum. It also keeps the name of the file that set each
 * extreme. Every score is also appended to one of 24 per-month output files. After the scan, sums
 * become means and the statistics for both sets are printed.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class USFSHistogram {
	public static void main(String[] args) throws Exception {
		String file = "g:/usfs/usfs_features/sbe_features/pre_phase_01.txt";
		String[] lines = IO.readArrayOfStringsFromFile(file);
		// Row 0 is the training set and row 1 the test set. The column is the month minus one, so
		// January is column 0.
		int[][] nallMonths = new int[2][12];
		double[][] dscores = new double[2][12];
		double[][] dminScores = new double[2][12];
		double[][] dmaxScores = new double[2][12];
		// Each entry holds "fileName score" for the file that set the current minimum or maximum.
		// An entry stays null for a bucket that receives no scores, and the printing loops at the
		// end test for that.
		String[][] minScores = new String[2][12];
		String[][] maxScores = new String[2][12];

		BufferedWriter[][] bws = new BufferedWriter[2][12];
		for (int i = 0; i < 12; i++) {
			// Starting from the extreme values lets the first score of a bucket replace both
			// bounds; a first score of 3.5 becomes both the minimum and the maximum.
			dminScores[0][i] = Double.MAX_VALUE;
			dmaxScores[0][i] = -Double.MAX_VALUE;
			// These writers stay open for the whole scan and are closed in the averaging loops.
			// Each receives one score per line.
			bws[0][i] = new BufferedWriter(new FileWriter("month_train" + (i+1) + ".txt"));
		}
		for (int i = 0; i < 12; i++) {
			dminScores[1][i] = Double.MAX_VALUE;
			dmaxScores[1][i] = -Double.MAX_VALUE;
			bws[1][i] = new BufferedWriter(new FileWriter("month_test" + (i+1) + ".txt"));
		}
		
		int ntotalOccurrences = 0;
		int ntrainingSet = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] tokens = FormatUSFSData.parse(lines[i]);
			
			String fileName = tokens[0];
			if (fileName.trim().equals("")) {
				continue;
			}
			// Only the bare name, without its directory, decides set membership and month, and it
			// is the name stored with each extreme.
			fileName = FileNamesAndDirectories.getFileNameFromPath(fileName);
			boolean oisInTrainingSet = FormatUSFSData.isInTrainingSet(fileName);
			if (oisInTrainingSet) ntrainingSet++;
			// The month comes back 1-based, and subtracting one gives the column. A value outside
			// 1..12 makes the array access throw.
			int nmonth = FormatUSFSData.getMonth(fileName)-1;
			double score = Double.parseDouble(tokens[1]);
			if (oisInTrainingSet) {
				nallMonths[0][nmonth]++;
				dscores[0][nmonth] += score;
				bws[0][nmonth].write(score+"");				
				bws[0][nmonth].newLine();
				// The comparison is strict, so on a tie the file seen first keeps the record.
				if (score < dminScores[0][nmonth]) {
					dminScores[0][nmonth] = score;
					minScores[0][nmonth] = fileName + " " + score;
				}
				if (score > dmaxScores[0][nmonth]) {
					dmaxScores[0][nmonth] = score;
					maxScores[0][nmonth] = fileName + " " + score;
				}
			} else {
				nallMonths[1][nmonth]++;
				dscores[1][nmonth] += score;
				bws[1][nmonth].write(score+"");				
				bws[1][nmonth].newLine();
				if (score < dminScores[1][nmonth]) {
					dminScores[1][nmonth] = score;
					minScores[1][nmonth] = fileName + " " + score;
				}
				if (score > dmaxScores[1][nmonth]) {
					dmaxScores[1][nmonth] = score;
					maxScores[1][nmonth] = fileName + " " + score;
				}				
			}
			ntotalOccurrences++;
		}

		for (int i = 0; i < dscores[0].length; i++) {
			bws[0][i].close();
			// A non-empty month's sum becomes its mean; scores 2.0 and 4.0 give 3.0. An empty
			// month keeps a mean of 0, and its bounds are reset from the sentinels to 0 so the
			// display shows zeros.
			if (nallMonths[0][i] > 0) {
				dscores[0][i] /= (double)nallMonths[0][i];				
			} else {
				dminScores[0][i] = 0;
				dmaxScores[0][i] = 0;
			}
		}
		for (int i = 0; i < dscores[1].length; i++) {
			bws[1][i].close();
			if (nallMonths[1][i] > 0) {
				dscores[1][i] /= (double)nallMonths[1][i];				
			} else {
				dminScores[1][i] = 0;
				dmaxScores[1][i] = 0;
			}
		}
		Print.dialog("# training set = " + ntrainingSet);
		// Each non-blank line is counted once, in exactly one set, so the test count is the total
		// minus the training count.
		Print.dialog("# test set = " + (ntotalOccurrences-ntrainingSet));
		// The displayed vectors are indexed by month minus one.
		Print.dialog("Add 1 to get # month");
		
		Print.dialog("--------- Train -----------");
		Print.dialog("Average scores");
		IO.DisplayVector(dscores[0]);
		// This total covers both sets, not only the one being shown.
		Print.dialog("Occurrences (total = " + ntotalOccurrences + ")");
		IO.DisplayVector(nallMonths[0]);
		Print.dialog("Min");
		IO.DisplayVector(dminScores[0]);
		Print.dialog("Max");
		IO.DisplayVector(dmaxScores[0]);

		Print.dialog("--------- Test -----------");
		Print.dialog("Average scores");
		IO.DisplayVector(dscores[1]);
		Print.dialog("Occurrences (total = " + ntotalOccurrences + ")");
		IO.DisplayVector(nallMonths[1]);
		Print.dialog("Min");
		IO.DisplayVector(dminScores[1]);
		Print.dialog("Max");
		IO.DisplayVector(dmaxScores[1]);

		Print.dialog("Files with minimum scores for train");
		// Months that received no scores are skipped because their entry is still null.
		for (int i = 0; i < minScores[0].length; i++)	{
			if (minScores[0][i] != null) {
				Print.dialog("Month = " + (i+1) + "\n" + minScores[0][i]);
			}
		}
		Print.dialog("Files with minimum scores for test");
		for (int i = 0; i < minScores[1].length; i++)	{
			if (minScores[1][i] != null) {
				Print.dialog("Month = " + (i+1) + "\n" + minScores[1][i]);
			}
		}

		Print.dialog("Files with maximum scores for train");
		for (int i = 0; i < maxScores[0].length; i++)	{
			if (maxScores[0][i] != null) {
				Print.dialog("Month = " + (i+1) + "\n" + maxScores[0][i]);
			}
		}
		Print.dialog("Files with maximum scores for test");
		for (int i = 0; i < maxScores[1].length; i++)	{
			if (maxScores[1][i] != null) {
				Print.dialog("Month = " + (i+1) + "\n" + maxScores[1][i]);
			}
		}
	}
}
