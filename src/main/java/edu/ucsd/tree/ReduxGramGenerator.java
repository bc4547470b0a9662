/*
 * Builds an n-gram count tree of LMContext nodes from a word corpus, saves it in a binary format,
 * reloads counts or probabilities, and prunes it against held-out text. The first constructor sets
 * up a vocabulary, creates the train, test and held-out files if absent, then feeds each training
 * sentence through addText, which pads it with end-of-sentence markers and adds grams by standard
 * or Kneser-Ney counting. In trees built here, root entry i holds word ID i+1, and deeper contexts
 * extend each entry down to the model depth. saveStructure and the file constructor share one
 * layout: depth, backoff index, a flag choosing counts or probabilities, then a depth-first tree
 * dump. pruneContexts copies only the contexts seen in held-out sentences into a second tree and
 * writes that one instead.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.LMContext;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReduxGramGenerator {
	/**
	 * Maximum gram length; contexts at this level are built final and take no extension contexts.
	 */
	private int m_nmodelDepth;
	/**
	 * Root of the count or probability tree; the addGram methods find a word's root slot directly
	 * as its ID minus one.
	 */
	private LMContext m_root;
    /**
     * Pruned copy built by pruneContexts; its entries keep m_root's entry order at every level,
     * which include relies on when it reuses an index found in m_root.
     */
    private LMContext m_reduced;
    /**
     * Chooses how addText counts grams and, on save and load, whether scores are written as floats
     * (NONLINEAR) or as truncated ints.
     */
    private GramModel.BackoffType m_backoffType;

    private Grammar.VocabularyType m_vocabularyType;
    /**
     * Written only in probability files and set here only when such a file is loaded.
     */
    private boolean m_oisLogProbability = false;
    /**
     * Set for the OPEN vocabulary type and passed to the corpus parsers in createData.
     */
    private boolean m_oisOpenVocabulary = false;
    
    /**
     * Sentences of the last held-out file loaded, each padded with end-of-sentence markers at both
     * ends; replaced on each load.
     */
    private Word[][] m_heldOutData = null;
    /**
     * Adds the padded length minus one per sentence, so a 5-word sentence adds 6: its words plus
     * the closing marker.
     */
    private int m_nwordsInHeldOut;
    
    
    /**
     * Builds a model from the WSJ corpus in one call and reports elapsed milliseconds and memory
     * growth; the vocabulary type must be set before createWSJLanguageModel runs, since it picks
     * the word list.
     */
    public ReduxGramGenerator(int modelDepth,
            String WSJ0RootDir,
            String outputDir,
            int nheldOutSize,
            int ntrainingSize,
            GramModel.BackoffType backoffType,
            Grammar.VocabularyType vocabularyType) {
        m_nmodelDepth = modelDepth;
        m_vocabularyType = vocabularyType;
        m_backoffType = backoffType;

        long initmem = ObjectScale.getUsedMemory();
        long time = System.currentTimeMillis();
        createWSJLanguageModel(WSJ0RootDir, nheldOutSize, ntrainingSize, outputDir);
        time = System.currentTimeMillis() - time;
        long memory = ObjectScale.getUsedMemory() - initmem;
        Print.dialog("Running time is: " + time + ", used memory is: " + memory);
	}

    /**
     * Starts an empty tree for incremental addText calls with an open vocabulary; the root holds
     * only the end-of-sentence word with a zero score and is final only when the depth is 1.
     * addText rebuilds the root once the vocabulary size no longer matches its entry count.
     */
    public ReduxGramGenerator(int modelDepth, GramModel.BackoffType backoffType) {
        m_nmodelDepth = modelDepth;
        m_backoffType = backoffType;
        m_vocabularyType = Grammar.VocabularyType.OPEN;
        m_root = LMContext.getNewContext(Word.endOfSentence.getID(), 0, null, 1 == modelDepth);
    }

    /**
     * Reads a tree written by saveStructure, loading the vocabulary first from the same name with
     * extension WRD so the word IDs in the file resolve.
     */
    public ReduxGramGenerator(String filename) {
        long initmem = ObjectScale.getUsedMemory();

        String vocabularyFile = FileNamesAndDirectories.substituteExtension(filename, "WRD");
        Word.loadVocabulary(vocabularyFile);

        File file = new File(filename);
        try {
            DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            m_nmodelDepth = din.readInt();
            // The stored integer is an index into the backoff type table, matching getTypeIndex on
            // save.
            m_backoffType = GramModel.BackoffType.m_types[din.readInt()];

            // True means counts follow; false means a log-probability flag and then probabilities
            // with backoff weights, in the order saveStructure writes them.
            boolean dataType = din.readBoolean();
            if (dataType) {     // just counts
                Print.dialog("Loading counts from file: " + filename);
                int size = din.readInt();
                // The root is read at level 1; each entry's child is read recursively as soon as
                // its nonzero entry count is found.
                m_root = loadCounts(size, 1, din);
            } else {    // cut probabilities
                Print.dialog("Loading probabilities from file: " + filename);
                m_oisLogProbability = din.readBoolean();
                int size = din.readInt();
                m_root = loadProbabilities(size, 1, 0, din);
            }
            din.close();
        } catch (IOException e) {
            e.printStackTrace();
            End.exit(0);
        }

        long memory = ObjectScale.getUsedMemory() - initmem;
        Print.dialog("Used memory is: " + memory);
    }


    /**
     * Builds a tree holding the root entries plus only the contexts that occur in the given
     * held-out files, writes it as counts to outputFile, and leaves m_root as it was. Each
     * held-out file replaces m_heldOutData before its sentences are walked.
     */
    public void pruneContexts(String[] heldOutData, String outputFile) {
        Print.dialog("Pruning contexts...");
        // first, make a pruned structure
        m_reduced = cloneContext(m_root);
        for (int j = 0; j < heldOutData.length; j++) {
            String filename = heldOutData[j];
            Print.dialog("Adding contexts from: " + filename);
            loadHeldOutData(filename);
            for (int i = 0; i < m_heldOutData.length; i++) {
                Word[] sentence = m_heldOutData[i];
                includeContexts(sentence);
            }
        }
        // now swap structures, then dump the reduced one down
        LMContext temp = m_root;
        m_root = m_reduced;
        saveStructure(outputFile, true);
        m_root = temp;
    }

    /**
     * Visits every context of up to depth minus one words in a padded sentence: first each prefix
     * starting at the opening marker, then each full-length window. For depth 3 and padded [</s>,
     * a, b, </s>], maxlen is 2 and sentlen 3, so [</s>] and [</s>, a] are included, then the
     * window [a, b]; the closing marker is never placed in a context.
     */
    private void includeContexts(Word[] sentence) {
        int maxlen = m_nmodelDepth - 1;
        int sentlen = sentence.length - 1;
        Word[] context = null;

        // first the prefixes of the sentence
        for (int i = 1; i <= maxlen && i <= sentlen; i++) {
            context = new Word[i];
            for (int j = 0; j < i; j++)
                context[j] = sentence[j];
            include(context);
        }

        // if the sentence is too long, slide a full-length window over the rest...
        if (sentlen > maxlen) {
            for (int i = 1; i <= sentlen - maxlen; i++) {
                for (int j = 0; j < maxlen; j++)
                    context[j] = sentence[i+j];
                include(context);
            }
        }
    }

    /**
     * Copies into m_reduced the node that m_root holds below the given context, after first doing
     * the same for every shorter suffix of it. Both trees are walked in step using the index found
     * in m_root, which works because cloneContext keeps entry order. If any step has no entry or
     * no child in m_root, it returns without copying. For [a, b] it first handles [b], then
     * follows a in both trees and clones m_root's child under b.
     */
    private void include(Word[] context) {
        // make sure all the lower order grams exist
        if (context.length > 1) {
            Word[] subc = new Word[context.length-1];
            for (int i = 0; i < subc.length; i++)
                subc[i] = context[i + 1];
            include(subc);
        }

        // now extend the context
        LMContext oldC = m_root;
        LMContext newC = m_reduced;
        for (int i = 0; i < context.length - 1; i++) {
            int key = context[i].getID();
            int index = oldC.getKeyIndex(key);
            // Contexts absent from the full tree are skipped rather than reported.
            if (index < 0)  // no context
                return;
            else {
                oldC = oldC.getExtensionContext(index);

                // some sanity checking:
                int newkey = newC.getEntryKey(index);
                if (newkey != key) {
                    Print.error("Keys in the old and the new structure do not match... ");
                    End.exit(0);
                }
                newC = newC.getExtensionContext(index);

                if (oldC == null)
                    return;    // no context

                // The reduced tree must already hold a child wherever the full tree does along
                // this path; a missing one stops the program.
                if (newC == null) {
                    Print.error("This should not happen. oldC exists, and so should newC.");
                    End.exit(0);
                }
            }
        }
        int key = context.length - 1;
        if (context[key] == null)
            Print.dialog("null word");
        key = context[context.length - 1].getID();
        int index = oldC.getKeyIndex(key);
        if (index < 0)  // no context
            return;
        else {
            oldC = oldC.getExtensionContext(index);
            if (oldC == null)
                return;
            int newkey = newC.getEntryKey(index);
            if (newkey != key) {
                Print.error("Keys in the old and the new structure do not match... ");
                End.exit(0);
            }
            // The clone is made only once per slot, so repeated contexts in the held-out data do
            // not replace a node that already holds copied children.
            if (newC.getExtensionContext(index) == null) {
                // set it - once
                newC.setExtensionContext(index, cloneContext(oldC));
            }
        }
    }

    /**
     * Copies one node's keys, scores and final flag, but leaves its extension slots empty, so
     * children must be copied separately.
     */
    private LMContext cloneContext(LMContext old) {
        int size = old.getNumberOfEntries();
        boolean oisFinal = old.isFinal();
        int[] keys = new int[size];
        float[] scores = new float[size];
        LMContext[] contexts = null;
        if (!oisFinal)
            contexts = new LMContext[size];
        for (int i = 0; i < size; i++) {
            keys[i] = old.getEntryKey(i);
            scores[i] = old.getEntryScore(i);
        }
        return LMContext.getNewContext(keys, scores, contexts, oisFinal);
    }

    /**
     * Reads a held-out file of int-encoded sentences: a sentence count, then for each sentence its
     * length and word IDs. Each sentence is wrapped in end-of-sentence markers, so a stored length
     * of 3 yields a 5-element array.
     */
    private void loadHeldOutData(String filename) {
        File file = new File(filename);
        m_nwordsInHeldOut = 0;
        try {
            DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            int hosize = din.readInt();
            m_heldOutData = new Word[hosize][];
            for (int i = 0; i < hosize; i++) {
                // The two extra slots hold the opening and closing markers.
                int wsize = din.readInt() + 2;
                m_nwordsInHeldOut += wsize - 1;
                Word[] w = new Word[wsize];
                w[0] = Word.endOfSentence;
                w[wsize - 1] = Word.endOfSentence;
                for (int j = 1; j < wsize - 1; j++)
                    w[j] = Word.getWord(din.readInt());
                // A slot left null stops the program here rather than later, inside include.
                testOnNull(w);
                m_heldOutData[i] = w;
            }
            din.close();
        } catch (IOException e) {
            e.printStackTrace();
            End.exit(0);
        }

        Print.dialog("Sentences in held-out portion: " + m_heldOutData.length);
        Print.dialog("Words in held-out portion: " + m_nwordsInHeldOut);
    }

    /**
     * Exits on the first null element; an empty array passes.
     */
    private void testOnNull(Word[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                Print.error("null list");
                End.exit(0);
            }
        }
    }

    public GramModel.BackoffType getBackoffType() {
        return m_backoffType;
    }


   /**
    * Loads the WSJ word list chosen by the vocabulary type, makes sure the corpus splits exist in
    * outputDir, and builds a root with one zero-scored entry for each word ID from 1 to the
    * vocabulary size minus one. It then adds each training sentence through addText.
    */
   private void createWSJLanguageModel(String WSJ0RootDir,
           int nheldOutSize,
           int ntrainingSize,
           String outputDir) {
       WSJ0RootDir = FileNamesAndDirectories.forceEndingWithSlash(WSJ0RootDir);

       // attempt to load vocabulary
       if (m_vocabularyType.equals(Grammar.VocabularyType.CLOSED_5K)) {
           String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist5c.nvp";
           Grammar.loadWSJVocabulary(dictionaryFileName);
       } else {
           // 5k open
           if (m_vocabularyType.equals(Grammar.VocabularyType.OPEN_5K)) {
               String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist5o.nvp";
               Grammar.loadWSJVocabulary(dictionaryFileName);
           } else {
               // 20k closed
               if (m_vocabularyType.equals(Grammar.VocabularyType.CLOSED_20K)) {
                   String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist20c.nvp";
                   Grammar.loadWSJVocabulary(dictionaryFileName);
               } else {
                   // 20k open
                   if (m_vocabularyType.equals(Grammar.VocabularyType.OPEN_20K)) {
                       String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist20o.nvp";
                       Grammar.loadWSJVocabulary(dictionaryFileName);
                   } else {
                       // all words permitted (open dictionary)
                       if (m_vocabularyType.equals(Grammar.VocabularyType.OPEN)) {
                           Print.dialog("Open dictionary selected. " +
                               "All words from the training will be included.");
                           m_oisOpenVocabulary = true;
                       }
                   }
               }
           }
       }

       // The possessive token is added to the vocabulary whatever list was loaded.
       Word.addWord("'s");

       Print.dialog("Vocabulary size (after loading vocabulary) is: " + Word.getNumberOfWords());

       // Whether train.hot exists alone decides if all four split files are created again.
       File trainFile = new File(outputDir + "train.hot");
       if (!trainFile.isFile()) {// create the held-out, test, and training sets
           Print.dialog("Necessary to create the train/test/held-out data.");
           createData(nheldOutSize, ntrainingSize, WSJ0RootDir, outputDir);
       } else {
           Print.dialog("Train/test/held-out data already exists. Skipping creation...");
       }

       int nwords = Word.getNumberOfWords();
       // With 5 words in the vocabulary the root gets 4 entries, for IDs 1 to 4.
       int[] keys = new int[nwords-1];
       float[] scores = new float[nwords-1];
       LMContext[] contexts = null;
       boolean isFinal = (m_nmodelDepth == 1);
       if (!isFinal)
           contexts = new LMContext[nwords-1];
       for (int i = 0; i < keys.length; i++) {
           keys[i] = i + 1;
           scores[i] = 0;
       }
       m_root = LMContext.getNewContext(keys, scores, contexts, isFinal);

       // now load the training set
       DataInputStream din = null;
       // train.hot holds sentences as a length followed by word IDs; reading stops at a length of
       // zero or less, or at an IOException such as end of file, which is printed. IDs are turned
       // back into names because addText takes strings.
       try {
           din = new DataInputStream(new FileInputStream(trainFile));
           int slen = din.readInt();
           while (slen > 0) {
               String[] sent = new String[slen];
               for (int i = 0; i < slen; i++)
                   sent[i] = Word.getWord(din.readInt()).getName();
               addText(sent);
               slen = din.readInt();
           }
           din.close();
       } catch (IOException e) {
           e.printStackTrace();
       } finally {
           IO.close(din);
       }
       
       Print.dialog("Vocabulary size after building counts is: " + Word.getNumberOfWords());
   }

   /**
    * Splits the corpus by sentence number into test, two held-out sets and training: each
    * evaluation set gets its own random start below step, and the parsers receive step and, for
    * training, a sampling fraction.
    */
   private void createData(int nheldOutSize,
           int ntrainingSize,
           String WSJ0RootDir,
           String outputDir) {
       // some constants
       Print.dialog("Desired held-out size is " + nheldOutSize + " sentences.");

       // Assumed corpus sentence count, used to derive step and the training fraction.
       final int nfullSize = 1625000;   // full corpus

       // For 16250 held-out sentences step is 100, so every start offset falls in 0 to 99; a
       // held-out size of zero throws ArithmeticException here.
       int step = nfullSize / nheldOutSize;
       Print.dialog("Chosen step size is: " + step + ".");

       int nextHeldOut1 = (int)(Math.random() * step);
       Print.dialog("First held-out-1 sentence is No. " + nextHeldOut1);
       int nextHeldOut2 = (int)(Math.random() * step);
       // Draws again until the starts differ, so the three sets never share a start offset.
       while (nextHeldOut2 == nextHeldOut1)
           nextHeldOut2 = (int)(Math.random() * step);
       Print.dialog("First held-out-2 sentence is No. " + nextHeldOut2);
       int nextTest = (int)(Math.random() * step);
       while ((nextTest == nextHeldOut1) || (nextTest == nextHeldOut2))
           nextTest = (int)(Math.random() * step);
       Print.dialog("First test sentence is No. " + nextTest);

       // create test and held-out
       String trnRoot = WSJ0RootDir + "lmtrain/";

       String testFile = outputDir + "test.hot";
       Grammar.parseHeldOutWSJ(m_oisOpenVocabulary, trnRoot, testFile, nextTest, step);

       String heldOutFile = outputDir + "heldOut.hot";
       Grammar.parseHeldOutWSJ(m_oisOpenVocabulary, trnRoot, heldOutFile, nextHeldOut1, step);

       String heldOutFile2 = outputDir + "heldOut2.hot";
       Grammar.parseHeldOutWSJ(m_oisOpenVocabulary, trnRoot, heldOutFile2, nextHeldOut2, step);

       Print.dialog("Vocabulary size after creating test and held-out sets is: " +
               Word.getNumberOfWords() + ".");

       // now make the training corpus
       double choosingThreshold = (double)ntrainingSize / (double)nfullSize;
       // all the rest is training
       String trainFile = outputDir + "train.hot";
       // The three start offsets go to the training parser along with step.
       Grammar.parseTrainingWSJ(m_oisOpenVocabulary, trnRoot, trainFile, nextHeldOut1, nextHeldOut2,
               nextTest, step, choosingThreshold);
   }

    // adds a single sentence of text, all sentences should be READ through this function
    public void addText(String[] sentence) {
        int len = sentence.length;
        // words are padded with end-of-sentences
        Word[] words = new Word[len + 2];
        words[0] = Word.endOfSentence;
        for (int i = 0; i < len; i++)
            words[i+1] = Word.getWord(sentence[i]);
        words[len + 1] = Word.endOfSentence;

        // grow the root if the vocabulary has grown
        if (m_root.getNumberOfEntries() != Word.getNumberOfWords() - 1) {
            Print.warning("Word added to vocabulary... This is a valid operation but it is interesting that is being used.");
            int l = Word.getNumberOfWords() - 1;
            int[] keys = new int[l];
            float[] scores = new float[l];
            boolean oisFinal = (m_nmodelDepth == 1);
            LMContext[] contexts = null;
            if (oisFinal) {
                int nold = m_root.getNumberOfEntries();
                for (int i = 0; i < nold; i++) {
                    keys[i] = i + 1;
                    scores[i] = m_root.getEntryScore(i);
                }
                for (int i = nold; i < l; i++) {
                    keys[i] = i +1;
                    scores[i] = 0;
                }
            } else {
                contexts = new LMContext[l];
                int nold = m_root.getNumberOfEntries();
                for (int i = 0; i < nold; i++) {
                    keys[i] = i + 1;
                    scores[i] = m_root.getEntryScore(i);
                    contexts[i] = m_root.getExtensionContext(i);
                }
                for (int i = nold; i < l; i++) {
                    keys[i] = i +1;
                    scores[i] = 0;
                    contexts[i] = null;
                }
            }
            m_root = LMContext.getNewContext(keys, scores, contexts, oisFinal);
        }

        // get down to it now!
        if (m_backoffType.equals(GramModel.BackoffType.STANDARD)) {
            // first, all grams whose length is m_nmodelDepth
            Word[] temp = new Word[m_nmodelDepth];
            len = (words.length - m_nmodelDepth);
            for (int i = 0; i <= len; i++) {
                for (int j = 0; j < m_nmodelDepth; j++)
                    temp[j] = words[i + j];
                addGramStd(temp);
            }
            // next-- all shorter grams at the end of the sentence
            for (int size = m_nmodelDepth - 1; size >= 2; size--) {
                temp = new Word[size];
                // len starts at the last window's start, so each increment moves the start right
                // by one as size shrinks, keeping every gram ending at the last word.
                len++;
                for (int j = 0; j < size; j++)
                    temp[j] = words[len + j];
                addGramStd(temp);
            }
        } else if (m_backoffType.equals(GramModel.BackoffType.KNESSERNEY)) {
            // first the shorter grams at the sentence start, kneser-ney style
            for (int size = 2; size < m_nmodelDepth; size++) {
                Word[] temp = new Word[size];
                for (int j = 0; j < size; j++)
                    temp[j] = words[j];
                addGramKN(temp);
            }
            // now, all grams of full length
            Word[] temp = new Word[m_nmodelDepth];
            len = (words.length - m_nmodelDepth);
            for (int i = 0; i <= len; i++) {
                for (int j = 0; j < m_nmodelDepth; j++)
                    temp[j] = words[i + j];
                addGramKN(temp);
            }
        } else {
            Print.error("Unrecognized backoff type: " + m_backoffType.toString());
            End.exit();
        }
    }

    // this is just the same function except that it replaces out-of-vocabulary
    // words with the outOfVocabulary word instead of adding them to the word list
    public void addTextWithConstrainedVocabulary(String[] sentence) {
        for (int i = 0; i < sentence.length; i++)
            if (!Word.isWord(sentence[i]))
                sentence[i] = Word.outOfVocabulary.getName();
        addText(sentence);
    }

    /**
     * Walks the gram down from the root and adds one to the score at each level, so one call for
     * [a, b, c] raises the counts of a, a b and a b c. Missing nodes are created with a zero score
     * before the increment, and a new node is final when its level equals the model depth.
     */
    private void addGramStd(Word[] words) {
        // first the root word
        int key = words[0].getID();
        int index = key - 1;
        m_root.incrementEntryScore(index);
        int oldIndex = index;
        LMContext oldContext = m_root;
        // now try to extend it
        LMContext cn = m_root.getExtensionContext(index);
        for (int i = 1; i < words.length; i++) {
            key = words[i].getID();
            // A missing child becomes a new one-entry node, stored in the parent at once.
            if (cn == null)  {   // dead end
                boolean isFinal = (i + 1 == m_nmodelDepth);
                cn = LMContext.getNewContext(key, 0, null, isFinal);
                oldContext.setExtensionContext(oldIndex, cn);
                index = 0;
            } else {  // context exists
                index = cn.getKeyIndex(key);
                if (index == -1) {   // new context
                    // addEntry hands back the node holding the new entry and its index, and the
                    // parent's slot is reset to that node.
                    LMContext.Bundle bundle = cn.addEntry(key, 0);
                    cn = bundle.m_context;
                    oldContext.setExtensionContext(oldIndex, cn);
                    index = bundle.m_nindex;
                }
            }
            cn.incrementEntryScore(index);
            // At the last word, cn stays on that word's node, so nothing is followed past the end
            // of the gram.
            if (i+1 < words.length) {
                oldIndex = index;
                oldContext = cn;
                cn = cn.getExtensionContext(index);
            }
        }
    }

    /**
     * Kneser-Ney counting: only the full gram's own last entry is incremented, and only on its
     * first occurrence does the call recurse on the gram without its first word. So the count of
     * [b, c] rises once for each distinct a seen in [a, b, c], and a one-word gram raises its root
     * count directly. Seeing [a, b, c] a second time only raises its own count from 1 to 2.
     */
    private void addGramKN(Word[] words) {
        if (words.length != 1) {
            // (like addGramStd, but the root word is not incremented)
            // first the root word
            int key = words[0].getID();
            int index = key - 1;
            int oldIndex = index;
            LMContext oldContext = m_root;
            // now try to extend it
            LMContext cn = m_root.getExtensionContext(index);
            for (int i = 1; i < words.length; i++) {
                key = words[i].getID();
                if (cn == null) { // dead end
                    boolean isFinal = (i + 1 == m_nmodelDepth);
                    cn = LMContext.getNewContext(key, 0, null, isFinal);
                    oldContext.setExtensionContext(oldIndex, cn);
                    index = 0;
                } else { // context exists
                    index = cn.getKeyIndex(key);
                    if (index == -1) {   // new context
                        LMContext.Bundle bundle = cn.addEntry(key, 0);
                        cn = bundle.m_context;
                        oldContext.setExtensionContext(oldIndex, cn);
                        index = bundle.m_nindex;
                    }
                }
                // this time, only increment the last one
                if (i + 1 < words.length) {
                    oldIndex = index;
                    oldContext = cn;
                    cn = cn.getExtensionContext(index);
                } else {
                    cn.incrementEntryScore(index);
                    // if this is a new word sequence, count it once in its backoff (suffix) gram
                    if (cn.getEntryScore(index) == 1) {
                        Word[] backoff = new Word[words.length - 1];
                        for (int j = 0; j < backoff.length; j++)
                            backoff[j]= words[j + 1];
                        addGramKN(backoff);
                    }
                }
            }
        } else {
            int key = words[0].getID();
            int index = key - 1;
            m_root.incrementEntryScore(index);
        }
    }

	/**
	 * Writes the vocabulary to a WRD file beside the output, then a header of depth, backoff type
	 * index and the counts flag, then the tree depth-first. On a write error the partial file is
	 * deleted and the program exits.
	 */
	public void saveStructure(String filename, boolean ojustCounts) {
        // first write vocabulary
        String vocabfile = FileNamesAndDirectories.substituteExtension(filename, "WRD");
        Word.saveVocabulary(vocabfile);

		File file = new File(filename);
		FileOutputStream fileOutputStream = null;
		try {
            fileOutputStream = new FileOutputStream(file);
            DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(fileOutputStream));

            dout.writeInt(m_nmodelDepth);
            dout.writeInt(GramModel.BackoffType.getTypeIndex(m_backoffType.toString()));
            dout.writeBoolean(ojustCounts);
            // work through the tree depth-first
            if (ojustCounts)
                saveCounts(m_root, dout);
            else {
                // Probability files carry the log flag before the tree, matching the read order in
                // the loading constructor.
                dout.writeBoolean(m_oisLogProbability);
                saveProbabilities(m_root, dout);
            }
            dout.close();
		} catch (IOException e) {
            e.printStackTrace();
            if (fileOutputStream != null) {
                IO.close(fileOutputStream);
                file.delete();
            }
            End.exit(0);
		}
	}

    /**
     * Each node is written as its entry count, followed for each entry by its key, its score and
     * its child node. A missing child or a final node writes 0, which loadCounts reads as no
     * child, so a child with zero entries also reads back as no child.
     */
    private void saveCounts(LMContext context, DataOutputStream dout) throws IOException {
        int nentries = context.getNumberOfEntries();
        dout.writeInt(nentries);
        for (int i = 0; i < nentries; i++) {
            dout.writeInt(context.getEntryKey(i));
            // output scores, note that scores are FLOATs but except for the
            // nonlinear backoff they are truncated to integers
            if (m_backoffType.equals(GramModel.BackoffType.NONLINEAR))
                dout.writeFloat(context.getEntryScore(i));
            else
                dout.writeInt((int)context.getEntryScore(i));
            if (context.isFinal() || context.getExtensionContext(i) == null)
                dout.writeInt(0);
            else {
                saveCounts(context.getExtensionContext(i), dout);
            }
        }
    }

    /**
     * Rebuilds one node at the given level, mirroring saveCounts; the score format must follow the
     * same backoff type test used on save. A nonzero child count under a final node stops the
     * program.
     */
    private LMContext loadCounts(int size, int level, DataInputStream din) throws IOException {
        boolean oisFinal = (level == m_nmodelDepth);
        int[] keys = new int[size];
        float[] scores = new float[size];
        LMContext[] contexts = null;
        if (!oisFinal)
            contexts = new LMContext[size];

        for (int i = 0; i < size; i++) {
            keys[i] = din.readInt();
            // this is a little complicated, sometimes it writes floats, sometimes ints
            if (m_backoffType.equals(GramModel.BackoffType.NONLINEAR))
                scores[i] = din.readFloat();
            else
                scores[i] = din.readInt();

            int nnext = din.readInt();
            if (nnext > 0)
                if (oisFinal) {
                    Print.error("Next context not empty, although this one is final");
                    End.exit(0);
                } else {
                    contexts[i] = loadCounts(nnext, level+1, din);
                }
        }
        return LMContext.getNewContext(keys, scores, contexts, oisFinal);
    }

    /**
     * Like saveCounts, but scores are floats and each entry also carries its child's backoff
     * probability just before the child; -1.0 and a 0 count are written when there is no child.
     */
    private void saveProbabilities(LMContext context, DataOutputStream dout) throws IOException {
        int nentries = context.getNumberOfEntries();
        dout.writeInt(nentries);
        for (int i = 0; i < nentries; i++) {
            dout.writeInt(context.getEntryKey(i));
            dout.writeFloat(context.getEntryScore(i));
            if (context.isFinal() || context.getExtensionContext(i) == null) {
                dout.writeFloat(-1.0f);
                dout.writeInt(0);
            } else {
                LMContext next = context.getExtensionContext(i);
                dout.writeFloat(next.getBackoffProbability());
                saveProbabilities(next, dout);
            }
        }
    }

    /**
     * Reads one node written by saveProbabilities; the backoff weight read before each child is
     * passed down and set on that child, and the root gets 0.
     */
    private LMContext loadProbabilities(int size, int level, float backoff, DataInputStream din) throws IOException {
        boolean oisFinal = (level == m_nmodelDepth);
        int[] keys = new int[size];
        float[] scores = new float[size];
        LMContext[] contexts = null;
        if (!oisFinal)
            contexts = new LMContext[size];

        for (int i = 0; i < size; i++) {
            keys[i] = din.readInt();
            scores[i] = din.readFloat();
            // Read even when no child follows, to keep the stream aligned.
            float fnext = din.readFloat();

            int nnext = din.readInt();
            if (nnext > 0)
                if (oisFinal) {
                    Print.error("Next context not empty, although this one is final");
                    End.exit(0);
                } else {
                    contexts[i] = loadProbabilities(nnext, level+1, fnext, din);
                }
        }
        LMContext lmc = LMContext.getNewContext(keys, scores, contexts, oisFinal);
        lmc.setBackoffProbability(backoff);
        return lmc;
    }
}
