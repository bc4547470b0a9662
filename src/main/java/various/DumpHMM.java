/*
 * Reads a set of HMMs from the archive named on the command line and prints it to standard output
 * in HTK text form. A plain continuous set is printed directly, and a shared continuous set is
 * first converted to plain HMMs. Any other set type prints only the opening message.
 */
package various;

import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMs;
import edu.ucsd.asr.SetOfHMMsFile;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.SetOfSharedContinuousHMMs;

/**
 * <pre>
 * prints a model stored in a set of HMM Files
 *
 */
public class DumpHMM
{
    public static void main(String args[])
    {
        if (args.length != 1)
        {
            System.out.println("Usage: DumpHMM <zip (or jar) file name>");
            System.exit(1);
        }
        // reads file
        String fileName = args[0];
        System.out.println("Opening " + fileName);
        SetOfHMMs setOfHMMs = SetOfHMMsFile.read(fileName);

        // dumps it
        if (setOfHMMs instanceof SetOfPlainContinuousHMMs)
        {
            Print.dialog("SetOfPlainContinuousHMMs");
            System.out.println(((SetOfPlainContinuousHMMs) setOfHMMs).toStringAsInHTK());
        }
        else if (setOfHMMs instanceof SetOfSharedContinuousHMMs)
        {
            Print.dialog("SetOfSharedContinuousHMMs");
            System.out.println(((SetOfSharedContinuousHMMs) setOfHMMs).convertToPlainHMMs().toStringAsInHTK());
        }
    }
}
