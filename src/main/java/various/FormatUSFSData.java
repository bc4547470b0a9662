/*
 * Turns a feature file of photographs into Weka ARFF text or into plain lists, all written line by
 * line through Print.dialog. Each input line holds an image path, a beauty score and 65 numeric
 * features separated by whitespace. Each ARFF generator prints an @relation/@attribute header, a
 * class attribute and @data, then reads the input lines in a loop. For each line it tokenizes with
 * parse, builds one comma-separated row whose last value is the class, and prints the row only if
 * the print flag for its split is set; isInTrainingSet picks the split from a plot tag in the file
 * name. The static flags, counts and directories are settings shared by every generator, main
 * picks which generator runs, and none of them reads the arguments array.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.util.StringTokenizer;

import weka.core.Utils;

/**
Used to format the USFS file with photograph information for Weka.
*/
public class FormatUSFSData {
    
    /**
     * Input feature file read by every generator; each non-blank line is one photograph, and
     * reading stops at the first blank line or at end of file.
     */
    public static String m_inFileName = "G:/USFS/usfs_features/sbe_features/pre_phase_01.txt";
    
    /**
     * When true the class attribute is nominal, with two or three labels derived from the score;
     * when false the raw score token is copied into the row as a real value.
     */
    private static boolean m_oclassification = true;
    
    /**
     * Chooses the three-label scheme (low, medium, high) over the two-label scheme (true, false),
     * and is only consulted when m_oclassification is true.
     */
    private static boolean m_oThreeClasses = false;
    
    /**
     * Split filters: a row is printed only if the flag for its split is set. With these values
     * only test-split rows (plots 2, 7, 12, 13 and 18) reach the output, while the header is
     * always printed.
     */
    private static boolean m_oshouldPrintTrain = false;
    
    private static boolean m_oshouldPrintTest = true;
    
    /**
     * Full input path of each processed line, stored at index line count minus one. More than 637
     * data lines would index past the end, and the resulting exception ends the run through the
     * generator's catch block.
     */
    private static String m_fileNames[] = new String[637];
    
    /**
     * Number of comma-separated values taken from each per-image text file by pixelsFromMatlabTXT,
     * and also the number of p attributes declared in its header, so rows and header agree.
     */
    private static int m_ntotalNumberOfPixels = 42336;
    
    /**
     * Attribute count declared in the header by tieu. Each per-image float file must hold exactly
     * this many values for its row to line up with the header, because tieu appends every value it
     * reads.
     */
    private static int m_ntotalNumberOfTieuFeatures = 46875;
    
    /**
     * Directory prefixes are joined directly to a file name, so they must end with a separator.
     * This one holds the comma-separated text files; the next one holds the float files.
     */
    private static String m_directoryWithTextFiles = "g:/usfs/pixels_10/";
    
    private static String m_directoryWithTieuFeaturesFiles = "g:/usfs/tieufeatures_10/";
    
    public static TableOfLabels m_monthsTableOfLabels;
    
    /**
     * Allowed months, as strings, for the check in knowledgeBased. The same six values are
     * hard-coded in the nominal month attribute written by generateHeaderPrefixPlusMonth, which
     * does not consult this table.
     */
    static
    {
        String months[] = {"1", "4", "7", "9", "10", "11"};
        m_monthsTableOfLabels = new TableOfLabels(months);
    }
    
    /**
     * Runs only the month-augmented generator; producing another format means changing this call.
     */
    public static void main(String arguments[])
    {
        knowledgeBasedPlusMonth(arguments);
    }
    
    /** Generates an ARFF file using a knowledge-based approach: features comprise
     * both color and spatial conetnts.
     * 
     * @param arguments
     */
    public static void knowledgeBased(String arguments[])
    {
        // Builds rows of the 65 input features followed by the class. The header comes from
        // generateHeaderPrefix, whose 65 attribute lines follow the same order as the input
        // columns.
        BufferedReader reader = IO.openBufferedReader(m_inFileName);
        int nplotNumber = 1;
        String inputLine = null;
        // The feature attributes must be printed before the class attribute and the @data marker,
        // because the class is the last attribute and every row ends with its value.
        generateHeaderPrefix();
        if (m_oclassification)
        {
            if (m_oThreeClasses)
                Print.dialog("@attribute beauty_score {low, medium, high}");
            else
                Print.dialog("@attribute beauty_score {true, false}");
        }
        else
        {
            Print.dialog("@attribute beauty_score real");
        }
        // The leading newline leaves a blank line between the attribute list and the @data marker.
        Print.dialog("\n@data");
        int nplots[] = new int[20];
        try
        {
            // The loop ends at end of file or at the first blank line, so lines after a blank one
            // are never read.
            for(;;)
            {
                inputLine = reader.readLine();
                if (inputLine == null)
                    break;
                if (inputLine.trim().equals("")) // No more data.
                    break;
                /*
                 F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
                 */
                String stringArray[] = parse(inputLine);
                getColorContents(stringArray);
                // The month comes from the file name, not from the feature columns. A name with
                // fewer than six characters before the extension, or with non-digit month
                // characters, throws here and ends the run.
                int nmonth = getMonth(FileNamesAndDirectories.getFileNameFromPath(stringArray[0]));
                // getEntry yields -1 for a month missing from the table; for example, a name
                // encoding month 12 is reported through End.throwError.
                int nentry = m_monthsTableOfLabels.getEntry(Integer.toString(nmonth));
                if (nentry == -1)
                    End.throwError(nmonth + " not found !");
                m_fileNames[nplotNumber - 1] = stringArray[0];
                StringBuffer out = new StringBuffer();
                // Copies tokens 2 through 66, the 65 features, exactly as written, so the input's
                // number formatting (for example "0." or "90.4297") passes into the ARFF row
                // unchanged.
                for(int i = 0; i < 65; i++)
                {
                    out.append(stringArray[i + 2] + ",");
                }
                // In regression mode the else branch appends the score token verbatim, which
                // matches the real class attribute declared above.
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        // Three-label cut: a score above 45 is high, below -49 is low, and
                        // anything from -49 to 45 inclusive is medium; the sample score -99.7358
                        // gives low.
                        double dscore = Double.parseDouble(stringArray[1]);
                        if (dscore > 45)
                            out.append("high");
                        else if (dscore < -49)
                            out.append("low");
                        else
                            out.append("medium");
                    }
                    else
                    {
                        // Two-label cut at 1.07 inclusive: 1.07 gives true, 1.06 gives false, and
                        // -99.7358 gives false.
                        if (Double.parseDouble(stringArray[1]) >= 1.07)
                            out.append("true");
                        else
                            out.append("false");
                    }
                }
                else
                    out.append(stringArray[1]);
                String fileName = FileNamesAndDirectories.getFileNameFromPath(stringArray[0]);
                // The split is decided from the file name alone, so a given image falls in the
                // same split in every generator.
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain)
                        Print.dialog(out.toString());
                }
                else
                {
                    if (m_oshouldPrintTest)
                        Print.dialog(out.toString());
                }
                nplotNumber++;
            }
            reader.close();
        }
        catch (Exception e)
        {
            // Any exception, such as a bad score, a missing token or an unparseable month, prints
            // the 1-based number of the failing line with its text and ends the process with
            // status 1; rows already printed stay in the output.
            Print.dialog(nplotNumber + " " + inputLine);
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /** Generates an ARFF file with the Tieu features read from the
     * directory with Tieu features files.
     * 
     * @param arguments
     */
    public static void tieu(String arguments[])
    {
        // Builds rows from per-image float vectors instead of the input features. The input line
        // supplies only the image path and the score, yet parse still needs at least 67 tokens or
        // it throws.
        BufferedReader reader = IO.openBufferedReader(m_inFileName);
        int nplotNumber = 1;
        String inputLine = null;
        generateHeaderForPixels(m_ntotalNumberOfTieuFeatures);
        if (m_oclassification)
        {
            if (m_oThreeClasses)
                Print.dialog("@attribute beauty_score {low, medium, high}");
            else
                Print.dialog("@attribute beauty_score {true, false}");
        }
        else
        {
            Print.dialog("@attribute beauty_score real");
        }
        Print.dialog("\n@data");
        int nplots[] = new int[20];
        try
        {
            for(;;)
            {
                inputLine = reader.readLine();
                if (inputLine == null)
                    break;
                if (inputLine.trim().equals("")) // No more data.
                    break;
                /*
                 F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
                 */
                String stringArray[] = parse(inputLine);
                m_fileNames[nplotNumber - 1] = stringArray[0];
                // The image's file name, with its extension replaced by float, is looked up in the
                // Tieu features directory.
                String fileWithTieuFeatures = FileNamesAndDirectories.getFileNameFromPath(m_fileNames[nplotNumber - 1]);
                fileWithTieuFeatures = FileNamesAndDirectories.substituteExtension(fileWithTieuFeatures, "float");
                fileWithTieuFeatures = m_directoryWithTieuFeaturesFiles + fileWithTieuFeatures;
                float doutput[] = IO.readFiletoFloatVector(fileWithTieuFeatures);
                StringBuffer out = new StringBuffer();
                // Every float read is appended in Java's float text form, so the row length
                // follows the file's length rather than m_ntotalNumberOfTieuFeatures.
                for(int i = 0; i < doutput.length; i++)
                  out.append(doutput[i] + ",");
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        double dscore = Double.parseDouble(stringArray[1]);
                        if (dscore > 45)
                            out.append("high");
                        else if (dscore < -49)
                            out.append("low");
                        else
                            out.append("medium");
                    }
                    else
                    {
                        if (Double.parseDouble(stringArray[1]) >= 1.07)
                            out.append("true");
                        else
                            out.append("false");
                    }
                }
                else
                    out.append(stringArray[1]);
                String fileName = FileNamesAndDirectories.getFileNameFromPath(stringArray[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain)
                        Print.dialog(out.toString());
                }
                else
                {
                    if (m_oshouldPrintTest)
                        Print.dialog(out.toString());
                }
                nplotNumber++;
            }
            reader.close();
        }
        catch (Exception e)
        {
            Print.dialog(nplotNumber + " " + inputLine);
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /** Generates an ARFF file with the raw pixels
     * 
     * @param arguments
     */
    public static void pixelsFromMatlabTXT(String arguments[])
    {
        // Uses the same row layout as tieu, but the values come from a comma-separated text file
        // per image in m_directoryWithTextFiles.
        BufferedReader reader = IO.openBufferedReader(m_inFileName);
        int nplotNumber = 1;
        String inputLine = null;
        generateHeaderForPixels(m_ntotalNumberOfPixels);
        if (m_oclassification)
        {
            if (m_oThreeClasses)
                Print.dialog("@attribute beauty_score {low, medium, high}");
            else
                Print.dialog("@attribute beauty_score {true, false}");
        }
        else
        {
            Print.dialog("@attribute beauty_score real");
        }
        Print.dialog("\n@data");
        int nplots[] = new int[20];
        try
        {
            for(;;)
            {
                inputLine = reader.readLine();
                if (inputLine == null)
                    break;
                if (inputLine.trim().equals("")) // No more data.
                    break;
                /*
                 F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
                 */
                String stringArray[] = parse(inputLine);
                m_fileNames[nplotNumber - 1] = stringArray[0];
                String fileWithPixels = FileNamesAndDirectories.getFileNameFromPath(m_fileNames[nplotNumber - 1]);
                fileWithPixels = FileNamesAndDirectories.substituteExtension(fileWithPixels, "txt");
                fileWithPixels = m_directoryWithTextFiles + fileWithPixels;
                String doutput = IO.readTextFiletoString(fileWithPixels);
                StringBuffer out = new StringBuffer();
                // Splitting on commas only means any whitespace or line breaks in the file stay
                // part of the neighbouring tokens.
                StringTokenizer str = new StringTokenizer(doutput, ",");
                
                // Exactly m_ntotalNumberOfPixels values are taken. Extra values in the file are
                // ignored, and a file with fewer makes nextToken throw NoSuchElementException,
                // which ends the run.
                for(int i = 0; i < m_ntotalNumberOfPixels; i++)
                {
                    out.append(str.nextToken() + ",");
                }
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        double dscore = Double.parseDouble(stringArray[1]);
                        if (dscore > 45)
                            out.append("high");
                        else if (dscore < -49)
                            out.append("low");
                        else
                            out.append("medium");
                    }
                    else
                    {
                        if (Double.parseDouble(stringArray[1]) >= 1.07)
                            out.append("true");
                        else
                            out.append("false");
                    }
                }
                else
                    out.append(stringArray[1]);
                String fileName = FileNamesAndDirectories.getFileNameFromPath(stringArray[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain)
                        Print.dialog(out.toString());
                }
                else
                {
                    if (m_oshouldPrintTest)
                        Print.dialog(out.toString());
                } 
                nplotNumber++;
            }
            reader.close();
        }
        catch (Exception e)
        {
            Print.dialog(nplotNumber + " " + inputLine);
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Writes the relation and the 65 feature attributes in input column order: three 10-bin color
     * histograms (features 1 to 30), 15 scalar descriptors (31 to 45), then yellow and brown
     * histograms (46 to 55 and 56 to 65). The caller writes the class attribute.
     */
    public static void generateHeaderPrefix()
    {
        Print.dialog("@relation USFS_Forestry_Scenic_Beauty");
        // images
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute red_histogram" + i + " real");
        }
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute green_histogram" + i + " real");
        }
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute blue_histogram" + i + " real");
        }
        Print.dialog("@attribute long_lines real");
        Print.dialog("@attribute short_lines real");
        Print.dialog("@attribute red_sharpness real");
        Print.dialog("@attribute green_sharpness real");
        Print.dialog("@attribute blue_sharpness real");
        Print.dialog("@attribute red_standard_deviation real");
        Print.dialog("@attribute green_standard_deviation real");
        Print.dialog("@attribute blue_standard_deviation real");
        Print.dialog("@attribute red_entropy real");
        Print.dialog("@attribute green_entropy real");
        Print.dialog("@attribute blue_entropy real");
        Print.dialog("@attribute compression_ratio real");
        Print.dialog("@attribute red_fractal_dimension real");
        Print.dialog("@attribute green_fractal_dimension real");
        Print.dialog("@attribute blue_fractal_dimension real");
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute yellow_histogram" + i + " real");
        }
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute brown_histogram" + i + " real");
        }
    }
    
    /**
     * Declares p1 through pN as real attributes, one per line; with 42336 pixels the header is
     * 42337 lines before the class attribute.
     */
    public static void generateHeaderForPixels(int nnumberOfPixels)
    {
        Print.dialog("@relation USFS_Forestry_Scenic_Beauty");
        for(int i = 1; i <= nnumberOfPixels; i++)
        {
            Print.dialog("@attribute p" + i + " real");
        }
    }
    
    /** Parses the input line with tokens.
     * 
     * @param string
     */
    public static String[] parse(String string)
    {
        // Uses StringTokenizer's default delimiters (space, tab, newline, carriage return, form
        // feed), so tabs and runs of spaces in the input both separate fields.
        StringTokenizer str = new StringTokenizer(string);
        
        // A wrong count is only reported. With more than 67 tokens the extras are dropped, while
        // with fewer the copy loop below throws NoSuchElementException.
        if (str.countTokens() != 67) // File name, score and 65 features.
            Print.dialog("Error " + str.countTokens() + " tokens");
        
        // Index 0 holds the path, index 1 the score, and indices 2 to 66 the features.
        String output[] = new String[67];
            
        for(int i = 0; i < output.length; i++)
            output[i] = str.nextToken();
        
        return output;
    }
    
    /** Mean of the features nfirst to nlast (1-based, after file name and score).
     * 
     * @param doutput
     * @param nfirst
     * @param nlast
     * @return
     */
    private static double getAverage(String doutput[], int nfirst, int nlast)
    {
        // Feature k sits at array index k + 1 because index 0 is the path and index 1 the score;
        // for example, nfirst 1 and nlast 10 averages indices 2 through 11.
        int ntotal = nlast - nfirst + 1;
        double temp[] = new double[ntotal];
        for(int i = 0; i < ntotal; i++)
            temp[i] = Double.parseDouble(doutput[nfirst + 1 + i]);
        // Weka's Utils.mean gives the arithmetic mean of the parsed values.
        return Utils.mean(temp);
    }
    
    /** Averages the color histograms of the image.
     * 
     * @param inputArray
     */
    private static double[] getColorContents(String inputArray[])
    {
    /*
     F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
     */
        // red, green, blue, yellow and brown
        double doutput[] = new double[5];
        // The ranges follow the header order: red 1 to 10, green 11 to 20, blue 21 to 30, yellow
        // 46 to 55, brown 56 to 65. Features 31 to 45 are the scalar descriptors and are not
        // averaged.
        doutput[0] = getAverage(inputArray, 1, 10);
        doutput[1] = getAverage(inputArray, 11, 20);
        doutput[2] = getAverage(inputArray, 21, 30);
        doutput[3] = getAverage(inputArray, 46, 55);
        doutput[4] = getAverage(inputArray, 56, 65);
        return doutput;
    }
    
    /** True: file name is in the training set.
     * 
     * @param fileName
     * @return
     */
    public static boolean isInTrainingSet(String fileName)
    {
      // Looks for the tags p001 through p020 in order and keeps the first plot number whose tag
      // appears in the name.
      int nindex = -1;
      for(int i = 1; i <= 20; i++)
      {
        // Zero padding keeps every tag four characters long: i = 7 gives "p007" and i = 12 gives
        // "p012".
        if (i > 9)
          nindex = fileName.indexOf("p0" + i);
        else
          nindex = fileName.indexOf("p00" + i);
        if (nindex != -1)
        {
          nindex = i;
          break;
        }
      }
      // Plots 2, 7, 12, 13 and 18 form the test split. Any other plot, and any name with no tag at
      // all (nindex stays -1), counts as training.
      if ((nindex == 2) || (nindex == 7) || (nindex == 12) ||
              (nindex == 13) || (nindex == 18))
        return false;
      return true;
    }
    
    /** Gets month from file name, without path: the first two digits
     * of the last six characters before the extension.
     * 
     * @param fileNameWithoutPath
     * @return
     */
    public static int getMonth(String fileNameWithoutPath)
    {
        // For a name whose part before the extension ends in 071503, the last six characters are
        // 071503 and the month is 7, because parseInt drops the leading zero.
        String fileName = FileNamesAndDirectories.deleteExtension(fileNameWithoutPath);
        int nlast = fileName.length();
        // A name shorter than six characters once the extension is removed makes substring throw
        // StringIndexOutOfBoundsException; non-digit characters make parseInt throw
        // NumberFormatException.
        String date = fileName.substring(nlast - 6, nlast);
        String month = date.substring(0, 2);
        int nmonth = Integer.parseInt(month);
        return nmonth;
    }
    
    /** Generates an ARFF file using a knowledge-based approach: features comprise
     * both color and spatial contents, plus the month.
     * 
     * @param arguments
     */
    public static void knowledgeBasedPlusMonth(String arguments[])
    {
        // Writes the same rows as knowledgeBased with the month prepended as the first value.
        // Unlike knowledgeBased, the month is not checked against m_monthsTableOfLabels, so a
        // month outside 1, 4, 7, 9, 10, 11 would be written even though it does not fit the
        // nominal declaration.
        BufferedReader reader = IO.openBufferedReader(m_inFileName);
        int nplotNumber = 1;
        String inputLine = null;
        generateHeaderPrefixPlusMonth();
        if (m_oclassification)
        {
            if (m_oThreeClasses)
                Print.dialog("@attribute beauty_score {low, medium, high}");
            else
                Print.dialog("@attribute beauty_score {true, false}");
        }
        else
        {
            Print.dialog("@attribute beauty_score real");
        }
        Print.dialog("\n@data");
        int nplots[] = new int[20];
        try
        {
            for(;;)
            {
                inputLine = reader.readLine();
                if (inputLine == null)
                    break;
                if (inputLine.trim().equals("")) // No more data.
                    break;
                /*
                 F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
                 */
                String stringArray[] = parse(inputLine);
                getColorContents(stringArray);
                int nmonth = getMonth(FileNamesAndDirectories.getFileNameFromPath(stringArray[0]));
                m_fileNames[nplotNumber - 1] = stringArray[0];
                StringBuffer out = new StringBuffer();
                // The month goes first because the header declares it before the histogram
                // attributes, and ARFF matches values to attributes by position.
                out.append(nmonth + ",");
                for(int i = 0; i < 65; i++)
                {
                    out.append(stringArray[i + 2] + ",");
                }
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        double dscore = Double.parseDouble(stringArray[1]);
                        if (dscore > 45)
                            out.append("high");
                        else if (dscore < -49)
                            out.append("low");
                        else
                            out.append("medium");
                    }
                    else
                    {
                        if (Double.parseDouble(stringArray[1]) >= 1.07)
                            out.append("true");
                        else
                            out.append("false");
                    }
                }
                else
                    out.append(stringArray[1]);
                String fileName = FileNamesAndDirectories.getFileNameFromPath(stringArray[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain)
                        Print.dialog(out.toString());
                }
                else
                {
                    if (m_oshouldPrintTest)
                        Print.dialog(out.toString());
                }
                nplotNumber++;
            }
            reader.close();
        }
        catch (Exception e)
        {
            Print.dialog(nplotNumber + " " + inputLine);
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Identical to generateHeaderPrefix except for the nominal month attribute right after the
     * relation line; both lists must stay in step with the input columns.
     */
    public static void generateHeaderPrefixPlusMonth()
    {
        Print.dialog("@relation USFS_Forestry_Scenic_Beauty");
        Print.dialog("@attribute month {1,4,7,9,10,11}");
        // images
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute red_histogram" + i + " real");
        }
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute green_histogram" + i + " real");
        }
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute blue_histogram" + i + " real");
        }
        Print.dialog("@attribute long_lines real");
        Print.dialog("@attribute short_lines real");
        Print.dialog("@attribute red_sharpness real");
        Print.dialog("@attribute green_sharpness real");
        Print.dialog("@attribute blue_sharpness real");
        Print.dialog("@attribute red_standard_deviation real");
        Print.dialog("@attribute green_standard_deviation real");
        Print.dialog("@attribute blue_standard_deviation real");
        Print.dialog("@attribute red_entropy real");
        Print.dialog("@attribute green_entropy real");
        Print.dialog("@attribute blue_entropy real");
        Print.dialog("@attribute compression_ratio real");
        Print.dialog("@attribute red_fractal_dimension real");
        Print.dialog("@attribute green_fractal_dimension real");
        Print.dialog("@attribute blue_fractal_dimension real");
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute yellow_histogram" + i + " real");
        }
        for(int i = 1; i <= 10; i++)
        {
            Print.dialog("@attribute brown_histogram" + i + " real");
        }
    }
    
    /** Generates an ARFF file using a knowledge-based approach: features comprise
     * both color and spatial contents, and the class tells whether the
     * photograph was taken in summer (July or September).
     * 
     * @param arguments
     */
    public static void isItSummerUsingKnowledgeBased(String arguments[])
    {
        // Uses the image features to predict the season: the class is true when the month parsed
        // from the file name is 7 or 9 and false otherwise, and the score is ignored.
        BufferedReader reader = IO.openBufferedReader(m_inFileName);
        int nplotNumber = 1;
        String inputLine = null;
        // The header has no month attribute because rows here do not contain the month.
        generateHeaderPrefix();
        // The class attribute is named is_summer instead of beauty_score, and it is nominal
        // whatever m_oclassification says.
        Print.dialog("@attribute is_summer {true, false}");
        Print.dialog("\n@data");
        int nplots[] = new int[20];
        try
        {
            for(;;)
            {
                inputLine = reader.readLine();
                if (inputLine == null)
                    break;
                if (inputLine.trim().equals("")) // No more data.
                    break;
                /*
                 F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
                 */
                String stringArray[] = parse(inputLine);
                getColorContents(stringArray);
                int nmonth = getMonth(FileNamesAndDirectories.getFileNameFromPath(stringArray[0]));
                m_fileNames[nplotNumber - 1] = stringArray[0];
                StringBuffer out = new StringBuffer();
                for(int i = 0; i < 65; i++)
                {
                    out.append(stringArray[i + 2] + ",");
                }
                // For example, month 9 gives true, while month 10 or month 1 gives false.
                if ((nmonth == 7) || (nmonth == 9))
                    out.append("true");
                else
                    out.append("false");
                String fileName = FileNamesAndDirectories.getFileNameFromPath(stringArray[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain)
                        Print.dialog(out.toString());
                }
                else
                {
                    if (m_oshouldPrintTest)
                        Print.dialog(out.toString());
                }
                nplotNumber++;
            }
            reader.close();
        }
        catch (Exception e)
        {
            Print.dialog(nplotNumber + " " + inputLine);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Prints only the month of each selected line, one per line with no header. It uses the same
     * split filter as the ARFF generators, so the list lines up row for row with ARFF data written
     * from the same input with the same flags.
     */
    public static void writeFilesWithMonths(String arguments[])
    {
        BufferedReader reader = IO.openBufferedReader(m_inFileName);
        int nplotNumber = 1;
        String inputLine = null;
        try
        {
            for(;;)
            {
                inputLine = reader.readLine();
                if (inputLine == null)
                    break;
                if (inputLine.trim().equals("")) // No more data.
                    break;
                /*
                 F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
                 */
                String stringArray[] = parse(inputLine);
                String fileName = FileNamesAndDirectories.getFileNameFromPath(stringArray[0]);
                int nmonth = getMonth(fileName);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain)
                        Print.dialog(nmonth + "");
                }
                else
                {
                    if (m_oshouldPrintTest)
                        Print.dialog(nmonth + "");
                }
                nplotNumber++;
            }
            reader.close();
        }
        catch (Exception e)
        {
            Print.dialog(nplotNumber + " " + inputLine);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Prints the file name and score of each selected line. The score is parsed and printed in
     * Java's double format, so -99.7358 stays -99.7358 but a token such as 1.0700 prints as 1.07.
     */
    public static void writeFilesWithNamesAndScores(String arguments[])
    {
        BufferedReader reader = IO.openBufferedReader(m_inFileName);
        int nplotNumber = 1;
        String inputLine = null;
        try
        {
            for(;;)
            {
                inputLine = reader.readLine();
                if (inputLine == null)
                    break;
                if (inputLine.trim().equals("")) // No more data.
                    break;
                /*
                 F:/Enero/nan/nan/1-2-1-17.jpg              -99.7358	14 14 18 24 27 27 24 19 20 21	 7 14 17 18 25 18 24 15 27 23	10  3  5  2 15 12 19 11  7  2	61 34 53 40 35 45 51 53 50 17	25 24 23 24 21 14 22 17 25 25	15 26 22 25 26 54 28 34 25 57	 0 36 14 46 33 97 56 90 40 26	 0 19  5 14  3 82 25 77 20  3	 0  2  2  6  2 13  2 15  1  1	 8 15 11 29 18 96 43 91 30  5	0. 0.1 0.1 0.2 0.1 0.4 0.2 0.4 0.1  0.	18488 17976 18947 19463 15733 32310 23139 37437 22365	90.4297	   0 43	24 14 21 12 16 17 11  5 10 19
                 */
                String stringArray[] = parse(inputLine);
                String fileName = FileNamesAndDirectories.getFileNameFromPath(stringArray[0]);
                double dscore = Double.parseDouble(stringArray[1]);
                // getMonth's result is discarded, but the call still throws for a name it cannot
                // parse, which ends the run as in the other generators.
                getMonth(fileName);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain)
                        Print.dialog(fileName + " " + dscore);
                }
                else
                {
                    if (m_oshouldPrintTest)
                     Print.dialog(fileName + " " + dscore);
                }
                nplotNumber++;
            }
            reader.close();
        }
        catch (Exception e)
        {
            Print.dialog(nplotNumber + " " + inputLine);
            e.printStackTrace();
            System.exit(1);
        }
    }
}
