package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Word.java is the data class associated with each word stored in the
 * pronunciation tries.
 */

public class Word {

    public static final String FILE_EXTENSION = "WRD";

    /**
     * The orthographical name of the word (used by client interface)
     */
    private String m_name;

    /**
     * The word ID number
     */
    private int m_nID;

    /**
     * Maps each name to its Word; m_listOfWords holds the same words indexed by ID, and
     * m_nnumberOfWords is both their count and the ID the next new word receives.
     */
    private static Hashtable m_allWords;

    private static int m_nnumberOfWords = 0;

    private static ArrayList m_listOfWords = new ArrayList();

    public static Word endOfSentence;

    public static Word backoff;

    public static Word outOfVocabulary;

    static {
        m_allWords = new Hashtable();
        // class variables for the most important words!

        // BackOFF, will be NODE #0
        backoff = new Word("<BACKOFF>");
        m_allWords.put("<BACKOFF>", backoff);
        // The list index must equal the ID the constructor just read, so the counter is
        // incremented only after construction; this order fixes <BACKOFF>, <EOS> and <OOV> at IDs
        // 0, 1 and 2.
        m_listOfWords.add(m_nnumberOfWords++, backoff);

        // Word EOS, will be NODE #1
        endOfSentence = new Word("<EOS>");
        m_allWords.put("<EOS>", endOfSentence);
        m_listOfWords.add(m_nnumberOfWords++, endOfSentence);

        // Word OOV, will be NODE #2
        outOfVocabulary = new Word("<OOV>");
        m_allWords.put("<OOV>", outOfVocabulary);
        m_listOfWords.add(m_nnumberOfWords++, outOfVocabulary);
    }

    /**
     * The Word constructor is used internally by the Word class.
     * 
     * @param name
     */
    private Word(String name) {
        m_name = name;
        // Takes the current count as the ID without advancing it; callers must add the word at
        // that index and then increment the counter.
        m_nID = m_nnumberOfWords;
    }

    private Word(String name, int id) {
        m_name = name;
        // Explicit ID, used when loading, where the ID is the word's position in the file.
        m_nID = id;
    }

    /**
     * Get the string name of the word
     * 
     * @return a string containing this word's name
     */
    public String getName() {

        // protect data member access
        return (new String(m_name));
    }

    /**
     * Get the Numerical ID of this node
     */
    public int getID() {

        return m_nID;
    }

    /**
     * Determine if word already exists (use string)
     */
    public static boolean isWord(String name) {

        // does this word exist already?
        if (m_allWords.containsKey(name)) {
            return true;
        }
        return false;

    }

    /**
     * Add a word
     */
    public static boolean addWord(String name) {

        // does this word exist already?
        if (m_allWords.containsKey(name)) {
            // Returns true when the word was already present and false when it has just been
            // created.
            return true;
        } else {
            Word word = new Word(name);
            m_listOfWords.add(m_nnumberOfWords++, word);
            m_allWords.put(name, word);
        }
        return false;

    }

    /**
     * Get a word from the pool of existing words. If the word does not yet
     * exist create it
     * 
     */
    public static Word getWord(String name) {

        // does this word exist already?
        if (m_allWords.containsKey(name)) {
            // Never returns null: an unknown name is created and given the next ID.
            return (Word) m_allWords.get(name);
        } else {
            Word word = new Word(name);
            m_listOfWords.add(m_nnumberOfWords++, word);
            m_allWords.put(name, word);
            return word;
        }

    }

    /**
     * Get a word using index
     * 
     */
    public static Word getWord(int index) {

        // Valid indices run from 0 to getNumberOfWords() - 1; any other index reports an error and
        // calls End.exit.
        if (index < m_nnumberOfWords && index >= 0) {
            return (Word) m_listOfWords.get(index);
        } else {
            Print.error("Word with this index does not exist!");
            End.exit();
            return null;
        }

    }

    /**
     * Get enumeration of all words in dictionary
     */
    public static Enumeration getAllWords() {

        // Enumerates the hashtable, so the order is not the ID order.
        return m_allWords.elements();

    }

    /**
     * Get the number of words in the Vocabulary
     * 
     * @return The number of words in the vocabulary
     */

    public static int getNumberOfWords() {

        return m_nnumberOfWords;

    }

    /**
     * Saves the vocabulary into a file
     * 
     * @param filename
     *            The file name
     */
    public static void saveVocabulary(String filename) {

        // make sure this is a WRD file
        if (!filename.endsWith(FILE_EXTENSION)) {
            // The check is case-sensitive, so a name ending in "wrd" is rejected.
            Print.error("Wrong filename extension: " + filename);
            End.exit();
        }

        Print.dialog("saving Vocabulary to: " + filename);

        // the number of words in the list
        int size = m_listOfWords.size();

        try {

            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(
                    filename)));

            // print the total number of words
            pw.print(size);
            // Writes the count and then the names in ID order, separated by single spaces, e.g. "3
            // <BACKOFF> <EOS> <OOV>" for the initial vocabulary; loadVocabulary assigns IDs from
            // these positions.
            for (int i = 0; i < size; i++) {

                Word word = (Word) m_listOfWords.get(i);
                pw.print(" " + word.m_name);
            }

            pw.close();
            if (pw.checkError()) {
                Print.error("Could not write vocabulary: " + filename);
                End.exit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Loads vocabulary from a file
     * 
     * @param filename
     *            The file name
     */
    public static void loadVocabulary(String filename) {

        // make sure this is a WRD file
        if (!filename.endsWith(FILE_EXTENSION)) {
            Print.error("Wrong filename extension: " + filename);
            End.exit();
        }

        File file = new File(filename);
        byte[] data = new byte[0];
        String strData;

        // if the file exists and it is 'readable'
        if (file.exists() && file.canRead()) {
            try {
                int length = (int) file.length();
                // file size
                data = new byte[length];
                FileInputStream fin = new FileInputStream(file);
                // read the file
                fin.read(data);
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
                Print.error("Could not read vocabulary: " + filename);
                End.exit();
                return;
            }
        } else {
            Print.error("Illegal filename: " + filename);
            End.exit();
            return;
        }

        // convert to string
        strData = new String(data);

        StringTokenizer st = new StringTokenizer(strData);

        String tok;

        // read words one by one!
        m_nnumberOfWords = Integer.parseInt(st.nextToken());
        // Replaces all existing words, including those created in the static block; IDs now come
        // only from the file.
        m_allWords = new Hashtable(m_nnumberOfWords);
        m_listOfWords = new ArrayList(m_nnumberOfWords);

        Word word;

        for (int i = 0; i < m_nnumberOfWords; i++) {

            tok = st.nextToken();
            word = new Word(tok, i);
            // A name repeated in the file takes two IDs, but the hashtable keeps only the later
            // one.
            m_allWords.put(tok, word);
            m_listOfWords.add(i, word);
        }

        // check if vocab look OK
        if (m_allWords.containsKey("<EOS>")
                && m_allWords.containsKey("<BACKOFF>")) {

            // get the references from hashtable for later use
            endOfSentence = (Word) m_allWords.get("<EOS>");

            // A misplaced <EOS> or <BACKOFF> only produces a warning; the ID from the file is
            // kept.
            if (endOfSentence.m_nID != 1) {
                Print.warning("Strange, <EOS> is usualy the #1 word!");
            }

            backoff = (Word) m_allWords.get("<BACKOFF>");

            if (backoff.m_nID != 0) {
                Print.warning("Strange, <BACKOFF> is usualy the #0 word!");
            }

            outOfVocabulary = getWord("<OOV>");
        } else {
            // Both markers are required; a vocabulary without either ends the program.
            Print.error("Vocabulary does not contain <EOS> or <BACKOFF>!");
            End.exit();
        }
        return;
    }

}
