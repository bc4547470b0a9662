package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.TableOfLabels;

/**
 * <pre>
 *
 * This application reads all .FEA files for the 60-set phoneme and writes them with a new header
 *
 */
public class FixFEAFilesHeader
{
   /**
    * One FEA file per label of the 60-label TIMIT table.
    */
   private static TableOfLabels m_tableOfLabels = new TableOfLabels(TableOfLabels.Type.TIMIT60);

    public static void main(String args[])
    {
        if (args.length != 1)
        {
            Print.dialog("Usage: <input directory>");
            System.exit(1);
        }
        // rewrites the file of each label in place
        String dir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[0]);
        for (int i = 0; i < m_tableOfLabels.getNumberOfEntries(); i++)
        {
            String file = m_tableOfLabels.getPrefferedName(i, "FEA");
            Print.dialog("Files for label " + file);
            String path = dir + file;
            // The whole set is read into memory before the same path is overwritten. The output
            // keeps the same pattern generator and the same patterns, in order.
            SetOfPatterns sin = new SetOfPatterns(path);
            SetOfPatterns sout = new SetOfPatterns(sin.getPatternGenerator());
            int n = sin.getNumberOfPatterns();
            for (int j = 0; j < n; j++)
            {
                sout.addPattern(sin.getPattern(j));
            }
            sout.writeToFile(path);
        }
    }
}
