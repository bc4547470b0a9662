/*
 * Tallies binary true/false decisions by month from three files read in lockstep, one line each
 * per step. The first file gives a month number, the second a decision line with recognized and
 * correct fields, and the third a file name and score. For each month it counts the four (correct,
 * recognized) combinations. The file names of false-to-true and true-to-false errors, each with
 * its score, are written to two output files. At the end it prints the total error rate, the error
 * rate per month and the count matrix.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;

public class USFSExtendedConfusionMatrix {

    /**
     * Counts how many errors of false to true and true to false there are
     * for each month.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            Print.dialog("Usage: < file with months> < file with -p 0 decisions> < file with names> <initial for 2 output files with errors>");
            System.exit(1);
        }
        
        BufferedReader monthsBufferedReader = IO.openBufferedReader(args[0]);
        BufferedReader decisionsBufferedReader = IO.openBufferedReader(args[1]);
        BufferedReader namesBufferedReader = IO.openBufferedReader(args[2]);
        BufferedWriter output0to1BufferedWriter = IO.openBufferedWriter(args[3] + "_f_to_t.txt");
        BufferedWriter output1to0BufferedWriter = IO.openBufferedWriter(args[3] + "_t_to_f.txt");
        
        // iterate over months
        String s = null;
        int nerrors = 0;
        int niterations = 0;
        
        // counts of each (correct, recognized) combination per month, for six months
        int ncountsPerMonth[][] = new int[6][4];
        // Stops at end of file or at the first blank month line; any extra lines in the other two
        // files are ignored.
        while ((s = monthsBufferedReader.readLine()) != null && !s.trim().equals("")) {
            int nmonth = Integer.parseInt(s);
            // The table entry is used as a row index, so it must lie in 0..5 to fit the six-row
            // array.
            int nentry = FormatUSFSData.m_monthsTableOfLabels.getEntry(Integer.toString(nmonth));
            
            // read decision line
            s = decisionsBufferedReader.readLine();
            // A decision file with fewer lines than the months file is reported as an error.
            if (s == null || s.trim().equals("")) {
                End.throwError(args[1] + " has less lines than " + args[0]);
            }
            
            // read name line
            String fileName = namesBufferedReader.readLine();
            if (fileName == null || fileName.trim().equals("")) {
                End.throwError(args[2] + " has less lines than " + args[0]);                
            }            
            StringTokenizer stringTokenizer = new StringTokenizer(fileName);
            fileName = stringTokenizer.nextToken();
            // The name line holds the file name first and a numeric score second; the score is
            // copied to the error files.
            double dscore = Double.parseDouble(stringTokenizer.nextToken());            
                     
            // read the recognized (2nd) and correct (4th) fields of the decision line
            stringTokenizer = new StringTokenizer(s);                                 
            // The first and third tokens of the decision line are skipped.
            stringTokenizer.nextToken();
            String recognized = stringTokenizer.nextToken();                        
            stringTokenizer.nextToken();
            String correct = stringTokenizer.nextToken();                                    
            
            // The column is 2*correct + recognized, with true as 1. So true/true goes to 3,
            // true/false to 2 (written to the t_to_f file), false/true to 1 (written to the f_to_t
            // file), and false/false to 0.
            if (correct.equals("true")) {
                if (recognized.equals("true"))
                    ncountsPerMonth[nentry][3]++;
                else {
                    ncountsPerMonth[nentry][2]++;
                    ++nerrors;                    
                    output1to0BufferedWriter.write(fileName + " " + dscore);
                    output1to0BufferedWriter.newLine();                    
                }
            } else if (correct.equals("false")) {
                if (recognized.equals("true")) {
                    ncountsPerMonth[nentry][1]++;
                    ++nerrors;
                    output0to1BufferedWriter.write(fileName + " " + dscore);
                    output0to1BufferedWriter.newLine();                    
                }
                else                
                    ncountsPerMonth[nentry][0]++;
            } else {
                End.throwError(correct + " is not true or false!");
            }
                        
            ++niterations;                                   
        }
        
        // close files
        monthsBufferedReader.close();
        decisionsBufferedReader.close();
        output0to1BufferedWriter.close();
        output1to0BufferedWriter.close();
        namesBufferedReader.close();        
                
        // With no month lines, niterations is 0 and the double division prints NaN.
        Print.dialog("Total error rate = " + ((double)nerrors / niterations));
        
        // print error rate per month
        Print.dialog("Error rate per month:");
        for (int i = 0; i < 6; i++) {
            // errors of both kinds over all decisions of this month
            int nwrong = ncountsPerMonth[i][1] + ncountsPerMonth[i][2];
            int ntotal = nwrong + ncountsPerMonth[i][0] + ncountsPerMonth[i][3];
            Print.dialog(FormatUSFSData.m_monthsTableOfLabels.getFirstLabel(i) + 
                    " " + ((double)nwrong / ntotal));
        }
        
        // print counts
        Print.dialog("Statistics per month (dimension 0 (00) stores correct=false,recognized=false, 1 (01) stores correct=false,recognized=true and so on");
        IO.DisplayEntriesofMatrix(ncountsPerMonth);
    }    
}
