package edu.ucsd.tree;

import edu.ucsd.asr.Database;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TIMITPathOrganizer;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * WordTree builds a pronunciation model (a Trie network) from the data
 * contained in other files. These files may consist of dictionaries of words
 * or database transcriptions containing information on specific words and
 * their pronunciations. The resulting network is saved for later use.
 * 
 */
public class WordTree
{

    /**
     * Configuration read from the header of the TRN file in main; every process method reads its
     * keys from here.
     */
    private static HeaderProperties m_headerProperties;

    private static String FILE_EXTENSION = "TRN";

    private static TableOfLabels m_tol;

    private static Database.Type m_databaseType;

    /**
     * Initializes the table of labels and the pronunciation model based on the
     * configuration file, finalizes the dictionary and saves the network.
     * 
     * @param args
     *                   optional name of the configuration file
     */
    public static void main(String[] args) {
        String filename;
        if (args.length > 0) {
            filename = args[0];
        } else {
            // Default configuration path when no argument is given; the extension check below
            // ignores case.
            filename = "./config/Dict." + FILE_EXTENSION;
        }
        // if still no good, exit!
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(
                filename, FILE_EXTENSION);

        // read the program header in any!
        FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(
                filename);
        if (fileWithHeaderReader.wasFileOpenedSuccessfully()
                && fileWithHeaderReader.wasEndOfHeaderIdentifierFound()) {
            // Header properties are only taken when the file opened and its end-of-header marker
            // was found.
            m_headerProperties = fileWithHeaderReader.getHeaderProperties();
        } else {
            Print.error("Could not read the header of " + filename);
            End.exit();
        }
        // create a dummy new header
        HeaderProperties hp = new HeaderProperties();
        // The table-of-labels type becomes the network's input class; the output class is always
        // WORDS.
        String property = m_headerProperties
                .getPropertyAndExitIfKeyNotFound("TableOfLabels.Type");
        
        // construct the TOL from the header properties
        m_tol = new TableOfLabels(m_headerProperties);

        // create a new network into which we will insert words
        hp.setProperty("Network.InputClass", property);
        hp.setProperty("Network.OutputClass", "WORDS");
        Network net = new Network(hp);

        Print.dialog("Network initialized");

        // needed to measure the time it takes to run this
        long time = System.currentTimeMillis();

        // read in the type of database which we'll need!
        property = m_headerProperties
                .getPropertyAndExitIfKeyNotFound("WordTree.Database");
        // An unknown database name ends the program here.
        m_databaseType = Database.Type.getTypeAndExitOnError(property);

        // now that we have the network set up, read the database
        // and add vocabulary words!
        if (m_databaseType.equals(Database.Type.TIMIT)) {
            Print.dialog("Processing TIMIT database");
            processTIMIT(net);

        } else if (m_databaseType.equals(Database.Type.TIDIGITS)) {
            Print.dialog("Processing TIDIGITS");
            processTIDIGITS(net);

        } else if (m_databaseType.equals(Database.Type.WSJ0)) {
            Print.dialog("Processing WSJ0 database.");
            processWSJ0(net);

        } else {
            Print.error("Only TIMIT, WSJ0 and TIDIGITS have "
                    + "implementation at this time");
            End.exit();
        }

        // Runs after all words have been inserted and before the network is saved.
        net.finalizeDictionary();

        // The measured time covers database processing and finalizing only, not saving or
        // reloading.
        time = System.currentTimeMillis() - time;

        // save the output file for subsequent reuse
        String outputdir = m_headerProperties.getPropertyAndExitIfKeyNotFound(
                "WordTree.OutputDir");
        // The trailing slash lets the directory and file name be joined by plain concatenation
        // below.
        outputdir = FileNamesAndDirectories.forceEndingWithSlash(outputdir);

        String file1 = m_headerProperties
                .getPropertyAndExitIfKeyNotFound(
                        "WordTree.OutputDictionaryFileName");
        FileNamesAndDirectories
                .checkExtensionWithCaseIgnoredAndExitOnError(file1, "PND");

        String file2 = m_headerProperties
                .getPropertyAndExitIfKeyNotFound(
                        "WordTree.OutputDictionaryHashtableName");
        FileNamesAndDirectories
                .checkExtensionWithCaseIgnoredAndExitOnError(file2, "HSH");

        file1 = new StringBuffer(String.valueOf(outputdir)).append(file1).toString();
        // The hashtable name is stored without the output directory, and is set before saveNetwork
        // so it is in place when the network is written.
        net.m_headerProperties.setProperty("Network.OutputHashtableFileName",
                                           file2);

        // saves the network for later use
        net.saveNetwork(file1);

        // reload the saved network to measure its memory use
        net = null;
        // Dropping the reference first lets the built network be collected, so it need not count
        // toward the measured difference.
        long initmem = ObjectScale.getUsedMemory();
        new RecurrentNetwork(file1);
        long memory = ObjectScale.getUsedMemory() - initmem;

        Print.dialog(new StringBuffer("Running time is: ").append(time)
                .append(", used memory is: ").append(memory).toString());

        // wait for a line from the console and echo it
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blocks until a line is read from the console before main returns.
        String input;
        try {
            Print.dialog("Type your lucky line:");
            input = in.readLine();
            System.out.print(input);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Damn exception!");
        }

    }

    /**
     * The dictionary file and the database directory are independent sources; both flags must be
     * present in the header, and words may be inserted from both.
     */
    private static void processTIMIT(Network net) {
        // read main dictionary
        boolean oDictionary = m_headerProperties
                .getBooleanPropertyAndExitIfKeyNotFound(
                        "WordTree.ofromTIMITDictionary");
        // read from WRD files
        boolean oDirectory = m_headerProperties
                .getBooleanPropertyAndExitIfKeyNotFound(
                        "WordTree.ofromDatabaseDirectory");

        if (oDictionary) {
            String dictionaryFile = m_headerProperties
                    .getPropertyAndExitIfKeyNotFound("WordTree.TimitDictionary");

            // open dictionary file
            BufferedReader in = null;
            try {

                // construct transcription for word
                String name, sequence, temp;
                StringTokenizer st;

                in = new BufferedReader(new FileReader(
                        dictionaryFile));

                // read one line in each time!
                String line = in.readLine();

                for (; line != null;) {

                    // empty the transcription
                    sequence = "";

                    st = new StringTokenizer(line);
                    // The first token is the word name; a blank line has no token, so nextToken
                    // throws NoSuchElementException, which the IOException handler below does not
                    // catch.
                    name = st.nextToken();

                    while (st.hasMoreTokens()) {

                        temp = st.nextToken();

                        // process the phoneme and remove the '/' signs
                        if (temp.startsWith("/")) {

                            // Slashes and stress marks 1 and 2 are stripped in this order, e.g.
                            // "/ae1/" becomes "ae1/", then "ae1", then "ae"; a trailing 0 is kept.
                            temp = temp.substring(1);
                        }

                        if (temp.endsWith("/")) {

                            temp = temp.substring(0, temp.length() - 1);
                        }

                        // remove stress
                        if (temp.endsWith("1") || temp.endsWith("2")) {
                            temp = temp.substring(0, temp.length() - 1);
                        }

                        // contruct new phoneme sequence
                        sequence += temp + " ";
                    }

                    if (sequence.endsWith(" ")) {
                        // Drops the separator added after the last phoneme; a line with a name
                        // only yields an empty sequence.
                        sequence = sequence.substring(0, sequence.length() - 1);
                    }

                    // add the transcription (as a String sequence and a String
                    // name) to the current network
                    net.insertWord(sequence, name);

                    // read next line
                    line = in.readLine();

                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IO.close(in);
            }
        }

        if (oDirectory) {
            // Optional key; SA sentences are skipped unless it is "true".
            boolean oSA = Boolean.valueOf(
                    m_headerProperties.getProperty("WordTree.IncludeSA",
                            "false")).booleanValue();
            String rootdir = m_headerProperties
                    .getPropertyAndExitIfKeyNotFound("WordTree.DatabaseRootDir");
            rootdir = FileNamesAndDirectories.forceEndingWithSlash(rootdir);

            String wrdfile = "WRD";
            // the extension for word description files
            String phnfile = "PHN";
            // the extension for phoneme description files
            String wavfile = "WAV";
            // the extension for speech files

            // Traverse through the TIMIT directories and process each word
            // description
            // file (ones with .WRD extension)
            DirectoryTree dt = new DirectoryTree(rootdir, wrdfile);

            Print.dialog("Directories scanned...");

            // name of the file with .WRD extension
            String wrdfilename;
            // name of the corresponding file with phoneme data
            String phnfilename;

            // used to find transcoription type
            TIMITPathOrganizer tpo = new TIMITPathOrganizer();

            // for every .WRD file in our TIMIT CD ROM
            while ((wrdfilename = dt.nextFile()) != null) {
                // construct corresponding file name with .PHN file
                phnfilename = FileNamesAndDirectories.substituteExtension(
                        wrdfilename, phnfile);

                // get the transcription type
                tpo.interpretTIMITFilePath(phnfilename);

                // if the word is an SA word and we don't want to
                // include these words then continue
                if (!oSA && tpo.getTextType().equalsIgnoreCase("SA")) {
                    // The text type is taken from the PHN path, which differs from the WRD path
                    // only in extension.
                    continue;
                }

                // Read the files (*.WRD & *.PHN) contents into arrays of
                // strings
                String[] wrdTokens, phnTokens;
                wrdTokens = WordTree.readTIMITFile(wrdfilename);
                phnTokens = WordTree.readTIMITFile(phnfilename);

                // WRD files hold start, end and word triples, e.g. 9 tokens give 3 words; integer
                // division ignores an incomplete final triple.
                int numberOwords = wrdTokens.length / 3;
                String[] words = new String[numberOwords];
                String[] transcriptions = new String[numberOwords];

                for (int i = 0; i < numberOwords; i++) {
                    int leftmargin = Integer.parseInt(wrdTokens[3 * i]);
                    int rightmargin = Integer.parseInt(wrdTokens[3 * i + 1]);
                    // Word names are lowercased, so differently cased spellings in WRD files map
                    // to the same name.
                    words[i] = wrdTokens[3 * i + 2].toLowerCase();

                    transcriptions[i] = WordTree.getTranscriptions(leftmargin,
                            rightmargin, phnTokens);
                    // A segment mismatch is reported and that word skipped; the remaining words of
                    // the file are still inserted.
                    if (!transcriptions[i].equals("error")) {
                        net.insertWord(transcriptions[i], words[i]);
                    } else {
                        Print.error(new StringBuffer("Error in: ").append(
                                wrdfilename).append(" in word: ").append(
                                words[i]).toString());
                    }

                }
            }
        }

        // <EOS> is inserted after both sources, with "pau" as its pronunciation.
        net.insertWord("pau", "<EOS>");

        // update
        net.updateTableFromIOHashtable(false);

    }

    private static void processWSJ0(Network net) {

        // ----------- processing dictionary in ISIP format

        String ISIPFileName = m_headerProperties
                .getPropertyAndExitIfKeyNotFound("WordTree.WSJ0Dictionary");
        File file = new File(ISIPFileName);
        int nsil = 0, nsp = 0;

        BufferedReader bre = null;
        try {
            bre = new BufferedReader(new FileReader(file));
            String line = bre.readLine();
            // read one line in each time!

            // goes through the # comments
            while (line != null && line.startsWith("#")) {
                line = bre.readLine();
            }

            for (; line != null;) {
                // each line is composed of:

                // WORD pho1 pho2 pho3 ... sil|sp

                StringTokenizer strtok = new StringTokenizer(line);
                // Each line is a word, its phonemes and a final "sil" or "sp"; the last token is
                // kept out of the phoneme array.
                String word = strtok.nextToken();

                // construct an array of phonemes,
                // where the last token is kept apart
                String[] phones = new String[strtok.countTokens() - 1];

                // A line with the word alone gives an array length of -1 and fails with
                // NegativeArraySizeException.
                for (int i = 0; i < phones.length; i++) {
                    phones[i] = strtok.nextToken();
                }

                String last = strtok.nextToken();

                if (last.equalsIgnoreCase("sil")) {
                    nsil++;
                    // Only the sil variant is inserted, without the sil token itself; sp variants
                    // are only counted.
                    net.insertWord(phones, word);
                } else if (last.equalsIgnoreCase("sp")) {
                    nsp++;
                } else {
                    Print.error("All pronunciations should have ended "
                            + "either with sil or sp\n" + line);
                    End.exit(0);
                }
                // read next line
                line = bre.readLine();
            }

            // Every word is expected once with each ending, e.g. "ABOUT ax b aw t sil" and "ABOUT
            // ax b aw t sp" give nsil = nsp = 1; this is checked only after the whole file is
            // read.
            if (nsil != nsp) {
                Print.error(new StringBuffer(
                        "Expected was equal number of sil and sp. "
                                + "but nsp = ").append(nsp).append(
                        " and nsil = ").append(nsil).toString());
                End.exit(0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IO.close(bre);
        }

        // add the end of sentence to store it into table!
        net.insertWord("sil", "<EOS>");

        // update
        net.updateTableFromIOHashtable(false);
    }

    private static void processTIDIGITS(Network net) {
        // read main dictionary
        boolean oinputDictionary = m_headerProperties
                .getBooleanPropertyAndExitIfKeyNotFound(
                        "WordTree.oPNDSource");

        // When set, words are taken from an existing dictionary whose input and output classes
        // must match the new network's.
        if (oinputDictionary) {
            String filename = m_headerProperties
                    .getPropertyAndExitIfKeyNotFound(
                            "WordTree.InputDictionaryFileName");

            // source Network (big dictionary)
            Network bigD = new Network(filename, false);
            // dictionary will be loaded here

            // could the source and the pattern dictionary differ
            // in input/output classes? I won't allow it!

            if ((bigD.m_inputClass != net.m_inputClass)
                    || (bigD.m_outputClass != net.m_outputClass)) {
                Print.error("Incompatible classes for "
                        + "desired pronunciation model "
                        + "and input dictionary!");
                End.exit();
            }

            // words of the input dictionary which will be
            // extracted to the new smaller dictionary
            HashSet words = new HashSet(10);
            words.add("one");
            words.add("two");
            words.add("three");
            words.add("four");
            words.add("five");
            words.add("six");
            words.add("seven");
            words.add("eight");
            words.add("nine");
            words.add("zero");
            words.add("oh");

            net.truncateDictionary(bigD, words);

        }
        // These digit entries are inserted whether or not a source dictionary was used, with each
        // word's own name as its pronunciation sequence.
        net.insertWord("one", "one");
        net.insertWord("two", "two");
        net.insertWord("three", "three");
        net.insertWord("four", "four");
        net.insertWord("five", "five");
        net.insertWord("six", "six");
        net.insertWord("seven", "seven");
        net.insertWord("eight", "eight");
        net.insertWord("nine", "nine");
        net.insertWord("zero", "zero");
        net.insertWord("oh", "oh");

        // <EOS> is inserted last, with "pau" as its pronunciation.
        net.insertWord("pau", "<EOS>");

        // update
        net.updateTableFromIOHashtable(false);
    }

    /**
     * This converts a file into an array of strings. The elements of the array
     * are separated by '\n' and ' '.
     * 
     * @param filename
     * 
     * @return the file contents
     */
    protected static String[] readTIMITFile(String filename) {

        File temp = new File(filename);
        // The whole file is read with one read call; a short read is only reported, and unread
        // bytes remain zero.
        int length = (int) temp.length();
        // file size
        byte[] data = new byte[length];
        int i = 0;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(temp);
            // read the file
            if (fin.read(data) < length) {
                Print.error(new StringBuffer("Unexpected EOF encountered "
                        + "reading").append(filename).toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IO.close(fin);
        }

        String strData = new String(data);

        // Splits on newline and space only, e.g. "0 2400 she\n" gives "0", "2400", "she"; tabs and
        // carriage returns stay inside tokens.
        StringTokenizer strTok = new StringTokenizer(strData, "\n ");
        // countTokens sizes the array exactly because it runs before any token is consumed.
        String[] retData = new String[strTok.countTokens()];

        while (strTok.hasMoreTokens()) {
            retData[i++] = strTok.nextToken();
        }

        return retData;
    }

    /**
     * This routines finds the phoneme strings associated with some word
     * 
     * @param low
     *                   is the lower margin
     * @param high
     *                   is the higher margin
     * @param list
     *                   is a list of strings
     * 
     * @return string of phoneme representing the word
     */
    private static String getTranscriptions(int low, int high, String[] list) {

        int i = 0;

        // list holds PHN triples of start, end and label; the scan stops at the first segment
        // starting at or after low, and throws ArrayIndexOutOfBoundsException if none does.
        while (Integer.parseInt(list[3 * i]) < low) {

            i++;
        }

        // Return error indicator if we cannot find any transcriptions
        if (Integer.parseInt(list[3 * i]) != low) {

            // The word must start exactly at a segment boundary.
            return "error";
        }

        String result = "";
        String tmp = "";
        int nBeg, nEnd;

        // a leading pause is left out of the transcription
        if (m_tol.getEntry(list[3 * i + 2]) == m_tol.getEntry("pau")) {

            result = "";
        } else {
            result = list[3 * i + 2];
        }

        // get rid of peculiar labels
        if (result.equalsIgnoreCase("ax-h")) {

            result = "axh";
        }

        // A first segment ending before low is malformed.
        if ((nEnd = Integer.parseInt(list[3 * i + 1])) < low) {

            return "error";
        }

        // create transcriptions
        while (nEnd < high) {

            // Segments are appended until one ends at or after high, e.g. a word spanning
            // 2400-5000 with segments 2400-3000 "sh" and 3000-5000 "iy" gives "sh iy".
            i++;
            tmp = list[3 * i + 2];

            // get rid of peculiar labels
            if (tmp.equalsIgnoreCase("ax-h")) {

                tmp = "axh";
            }

            // Pauses are skipped only while the result is still empty; once a phoneme is present,
            // later pauses are appended.
            if (result.length() > 0) {

                result += " " + tmp;
            } else {

                if (m_tol.getEntry(tmp) != m_tol.getEntry("pau")) {
                    result = tmp;
                }
            }

            // consecutive phoneme segments must be contiguous
            if ((nBeg = Integer.parseInt(list[3 * i])) != nEnd) {

                return "error";
            }

            // A segment ending before it starts is rejected.
            if ((nBeg > (nEnd = Integer.parseInt(list[3 * i + 1])))) {

                return "error";
            }

        }// while

        // The word's end must coincide with a segment end; overshooting high is an error.
        if (nEnd > high) {

            return "error";
        }

        // pronunciation should not end with word PAU,
        // the last pause is already added to the dictionary!

        int n = result.lastIndexOf(" ");

        // Only a trailing pause after a space is removed; a lone label has no space and is kept.
        if (n > 0) {

            String suspect = result.substring(n + 1);

            if (m_tol.getEntry(suspect) == m_tol.getEntry("pau")) {

                result = result.substring(0, n);
            }
        }

        if (result.length() == 0) {

            // A word made only of pauses becomes "pau" rather than an empty sequence.
            result = "pau";
        }

        // If we've made it this far, we should have a valid
        // transcription!
        return result;
    }

}
