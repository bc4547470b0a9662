package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.SortedList;
import edu.ucsd.tree.tokens.SortedSingleLinkedList;
import edu.ucsd.tree.tokens.TokenList;

import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

/**
 * Times three sorted structures under the same workload: a fill of m_nsize tokens, then m_nloops
 * passes that each remove some tokens at random and insert as many new ones. Every run is seeded
 * with the same value so that runs can be compared.
 */
public class SortedListRuntimeTest 
{
	// The amount of going on and off a list that will happen
	// in the test
	static final int m_nloops = 2000000;

	// The size is the number of elements is the initial list
	// The nsize variable is set in the prescribed manner
	// depending upon which tests are being run.
	private static int m_nsize = 3;

	// The sizes are used to run the full test ("full" on the command line)
	private static int m_nsizes[] = {3,5,10,20,50,100,200,500};

	// Random values below this threshold cause an element
	// to be removed from the structure and a new one added.
	static final double m_dthreshold = 0.3d;

	// The command line input is either "double", "single",
	// "rbt", or "full".  If none of these are sincluded
	// then the usage message prints and the program ends.
	private static String m_usage = "Usage: java debug.SortedListRuntimeTest <double|single|rbt|full>";
	
	// True when a TokenList is being tested, false when
	// the TreeSet is being tested.
	private static boolean m_oisList;

	/**
	  * Times a sorted double linked list, a sorted single linked list
	  * and a TreeSet while tokens are repeatedly removed from and
	  * added to them.
	  */
	static public void main (String[] args)
	{
		// Here is where command line arguments are read.
		// If required arguments are not present, then 
		// the log writes information/feedback and ends.
		if (args.length != 1) 
		{
			Print.dialog(m_usage);
			End.exit(0);
		}

		// Instantiation of list or tree set takes place.
		// the boolean m_oisList is set to true in order to
		// produce the verbage that will come from the list
		// methods.
		TokenList list = null;
		// Only one of list and set is created. m_oisList decides which one is used, so the other
		// stays null.
		TreeSet set = null;
		if (args[0].equalsIgnoreCase("double"))
		{
			Print.dialog("Testing for SortedList (double linked)");
			list = new SortedList();
			m_oisList = true;
		}
		else if (args[0].equalsIgnoreCase("single"))
		{
			Print.dialog("Testing for SortedSingleLinkedList");
			list = new SortedSingleLinkedList();
			m_oisList = true;
		}
		else if (args[0].equalsIgnoreCase("rbt"))
		{
			Print.dialog("Testing for TreeSet");
			set = new TreeSet(); 
			m_oisList = false;
		}
		else if (args[0].equalsIgnoreCase("full"))
		{
			Print.dialog("Running full tests...");

			// This is the same seed as the single-structure runs, so full-test rows can be
			// compared with them.
			long lseed = 0xcafebabe;

			String results = runFullTest(lseed);
	
			Print.dialog(results);
			End.exit(0);
		}
		else
		{
			Print.error("Unknown option specified to SortedListRuntimeTest");
			Print.error(m_usage);
			End.exit(0);
		}

		// Set the long seed to something consistent so that we can
		// compare.  This same seed will be used in the full tests
		// to ensure continuity and repeatability
		long lseed = 0xcafebabe;
		// Each structure run and each offset run starts from a fresh generator with this seed, so
		// all of them draw the same opening sequence.
		Random random = new Random(lseed);
	
		// This is used later to suppress illegitimate initializing
		// time results in the test
		long loffset = runRandomGenerator(random);

		// Reset the random number generator so that results can be compared
		random = new Random(lseed);

		Print.dialog("Looping " + m_nloops + " times. ");
		Print.dialog("Initial list contains " + m_nsize + " elements. ");
		// This prints the threshold as a percentage. For example, 0.3 prints as about 30.
		Print.dialog("Removal threshold is " + (100.0f*m_dthreshold) + " percent.");

		// Run verbosely so that the final contents get printed.
		if (m_oisList)
			runList(list,random,true,loffset);
		else
			runTreeSet(set,random,true,loffset);
	}

	/**
	  * This runs the full test.
	  */
	private static String runFullTest(long lseed)
	{
		// The columns follow the order in which each row is appended: single list, double list,
		// the TreeSet run, the offset, then the gaussian timing.
		String results = "size\tSingle\tDouble\tTreeMap\tRndNumGen\tRndNumGenGau\n";

		// Many tests of different sizes are made (see m_nsizes)
		for (int i = 0; i < m_nsizes.length; i++)
		{
			Print.dialog("Running size " + m_nsizes[i]);
			// m_nsize has to be set before runRandomGenerator, because both the prelude draws and
			// the inner loop depend on it.
			m_nsize = m_nsizes[i];

			Random random = new Random(lseed);
			long loffset = runRandomGenerator(random);

			results += m_nsizes[i] + "\t";

			// for each time, the list is different, but the 
			// random number generator is reset to 'lseed' all the while
			random = new Random(lseed);
			TokenList list = new SortedSingleLinkedList();
			results += runList(list,random,false,loffset) + "\t";

			random = new Random(lseed);
			list = new SortedList();
			results += runList(list,random,false,loffset) + "\t";

			random = new Random(lseed);
			TreeSet set = new TreeSet();
			results += runTreeSet(set,random,false,loffset) + "\t";

			// Random number generator stress test
			random = new Random(lseed);

			// The offset is printed as well, so the structure columns, which already have it
			// subtracted, can be turned back into raw times.
			results += loffset + "\t" + runRandomGeneratorWithGaussians(random) + "\n";
		}
		return results;
	}

	/**
	  * Times the random number draws alone, so that they can be
	  * subtracted from the timings of the structures.
	  */
	private static long runRandomGenerator(Random random)
	{
		// Draw the same numbers as the initial fill of a structure
		// so that the generator is in the same state afterwards.
		for (int i = 0; i < m_nsize; i++)
		{
			// These draws match the initial fill in runList and runTreeSet. The timed loop below
			// then starts from the same generator state as those runs.
			random.nextInt(Integer.MAX_VALUE);
		}

		long ltime = System.currentTimeMillis();
		for (int i = 0; i < m_nloops; i++)
		{
			int ncount = 0;
			for (int j = 0 ; j < m_nsize; j++)
			{
				// This is getting the random number out.  
				// Whether it passes or not is up to the next byte
				// of the next line.  Note that if you don't 
				// use the number somehow, then a compile optimization
				// might not require the number to be retrieved from the 
				// algorithm
				double dvalue = random.nextGaussian();
				// For a standard normal value, about 62% of draws fall below 0.3. This matches
				// the nextGaussian draws used by the structure runs.
				if (dvalue < m_dthreshold)
					ncount++;
			}

			// This mirrors the nextInt draw each structure makes for every replacement token.
			for (int j = 0; j < ncount; j++)
			{
				random.nextInt(Integer.MAX_VALUE);
			}
		}
		ltime = System.currentTimeMillis() - ltime;
		return ltime;
	}

	/**
	  * Times the random number draws alone, using gaussian
	  * distributed values for the removal decision.
	  */
	private static long runRandomGeneratorWithGaussians(Random random)
	{
		// Draw the same numbers as the initial fill of a structure
		// so that the generator is in the same state afterwards.
		for (int i = 0; i < m_nsize; i++)
		{
			random.nextInt(Integer.MAX_VALUE);
		}

		long ltime = System.currentTimeMillis();
		for (int i = 0; i < m_nloops; i++)
		{
			int ncount = 0;
			for (int j = 0 ; j < m_nsize; j++)
			{
				// This is getting the random number out.  
				// Whether it passes or not is up to the next byte
				// of the next line.  Note that if you don't 
				// use the number somehow, then a compile optimization
				// might not require the number to be retrieved from the 
				// algorithm
				double dvalue = random.nextGaussian();
				// For a standard normal value, about 62% of draws fall below 0.3. That is the same
				// rate the structure runs see.
				if (dvalue < m_dthreshold)
					ncount++;
			}

			for (int j = 0; j < ncount; j++)
			{
				random.nextInt(Integer.MAX_VALUE);
			}
		}
		ltime = System.currentTimeMillis() - ltime;
		return ltime;
	}

	/**
	  * Times m_nloops rounds of random removals and insertions on the list.
	  */
	private static long runList(TokenList list, Random random, boolean verbose, long loffset)
	{
		// Fill the list with m_nsize tokens.
		for (int i = 0; i < m_nsize; i++)
		{
			list.insertObject( new SimpleToken(random.nextInt(Integer.MAX_VALUE)) );
		}

		// The clock starts after the fill, so the initial insertions are not part of the timing.
		long ltime = System.currentTimeMillis();
		for (int i = 0; i < m_nloops; i++)
		{
			// This is the counter for how many should be removed
			// at the end of each large loop.
			int ncount = 0;

			// The traversal must restart from the head on every pass. Otherwise getNext would keep
			// returning null after the first pass.
			list.resetIterator();
			while (list.getNext() != null)
			{
				// This is getting the random double out.  
				// Whether it passes or not is up to the next byte
				// of the next line.  Note that if you don't 
				// use the random number somehow via passing it
				// to another method or comparing it to a double,
				// then a compile optimization
				// might not require the number to be retrieved from the 
				// algorithm
				double dvalue = random.nextGaussian();
				if (dvalue < m_dthreshold)
				{
					// This is called right after getNext returned an element, and only once per
					// decision.
					list.removePrevious();
					ncount++;
				}
			}

			// Replacements are inserted only after the pass ends. This keeps new tokens from being
			// visited, and drawn for, in the same pass.
			for (int j = 0; j < ncount; j++)
			{
				list.insertObject( new SimpleToken(random.nextInt(Integer.MAX_VALUE)) );
			}
		}
		// The time taken by the random draws alone is subtracted. For example, 900 ms measured
		// minus a 300 ms offset leaves 600.
		ltime = System.currentTimeMillis() - ltime - loffset;
		if (verbose)
		{
			Print.dialog("Time: " + ltime);
			list.resetIterator();
			Print.dialog("Final list is:");
			SmartComparable sc = null;
			while ((sc = list.getNext()) != null)
			{
	 			Print.dialog(sc.toString());
			}
			return ltime;
		}
		else
		{
			return ltime;
		}
	}

	/**
	  * Times m_nloops rounds of random removals and insertions on the TreeSet.
	  */
	private static long runTreeSet(TreeSet set,Random random, boolean verbose, long loffset)
	{
		// Fill the set with m_nsize tokens.
		for (int i = 0; i < m_nsize; i++)
		{
			// TreeSet.add ignores a token whose index compares equal to one already present, so
			// the set can hold fewer than m_nsize tokens.
			set.add( new SimpleToken(random.nextInt(Integer.MAX_VALUE)) );
		}

		long ltime = System.currentTimeMillis();
		for (int i = 0; i < m_nloops; i++)
		{
			// This is the counter for how many should be removed
			// at the end of each large loop.
			Iterator it = set.iterator();
			int ncount = 0;
			while ( it.hasNext() )
			{
				it.next();
				// This is getting the random number out.  
				// Whether it passes or not is up to the next byte
				// of the next line.  Note that if you don't 
				// use the number somehow, then a compile optimization
				// might not require the number to be retrieved from the 
				// algorithm
				double dvalue = random.nextGaussian();
				if (dvalue < m_dthreshold)
				{
					// Removing through the iterator is the only way to delete during this
					// traversal without a ConcurrentModificationException.
					it.remove();
					ncount++;
				}
			}

			// Adding to the set while the iterator is live would make the next it.next() throw
			// ConcurrentModificationException. The additions therefore wait until the pass is
			// over.
			for (int j = 0; j < ncount; j++)
			{
				set.add( new SimpleToken(random.nextInt(Integer.MAX_VALUE)) );
			}
		}
		ltime = System.currentTimeMillis() - ltime - loffset;
		if (verbose)
		{
			Print.dialog("Time: " + ltime);
			Iterator it = set.iterator();
			Print.dialog("Final TreeSet is:");
			while ( it.hasNext() )
			{
				Print.dialog(it.next().toString());
			}
			return ltime;
		}
		else
		{
			return ltime;
		}
	}

	/**
	  * A simple token class used for testing inserting into sorted structures
	  */
    public static class SimpleToken implements SmartComparable
	{
		/**
		 * Scores are padded or cut to this width. For example, 0.5 becomes "0.5   " and 0.123456
		 * becomes "0.1234".
		 */
		private static final int m_ndisplay = 6;
		/**
		 * The padding never exceeds this array: it is only used when the score string is shorter
		 * than 6 characters, so at most 5 spaces are taken.
		 */
		private static final byte[] m_spaces = new byte[]{(byte)' ',(byte)' ',(byte)' ',(byte)' ',(byte)' ',(byte)' '};

        /**
         * The index is the sort key. compareTo subtracts indexes, which cannot overflow while both
         * are non-negative, as the values from nextInt(Integer.MAX_VALUE) are.
         */
        public int m_nmodelIndex;
        public float m_fscore;
        public String m_context;

		public float getScore() { return m_fscore;}
		public int getIndex() { return m_nmodelIndex;}
        public Object getBackpointer() { return null; }
        public String toString() { 
			String score = String.valueOf(m_fscore);
			int n = score.length();
			if (n < m_ndisplay)
				score += new String(m_spaces,0,m_ndisplay-n);
			else
				score = score.substring(0,m_ndisplay);
			String keyme = String.valueOf(m_nmodelIndex) + "    " + score + "\t" + m_context;
			return keyme;
		}

		// CONSTRUCTOR 
		public SimpleToken(int nindex, float fscore, String context)
		{
			m_nmodelIndex = nindex;
			m_fscore	  = fscore;
			m_context	  = context;
		}

		// CONSTRUCTOR
		public SimpleToken (int nindex)
		{
			m_nmodelIndex = nindex;
			m_fscore	  = 0.0f;
			m_context     = "nada";
		}

		// Always true for this method test
		// INSTANCE METHOD
        public boolean checkIntegrity() { return true; }

		// compares two SmartComparable objects to each other
		// INSTANCE METHOD
        public int compareTo (Object x) { return m_nmodelIndex-((SimpleToken)x).m_nmodelIndex; } 

		// Keeps the better score of the two tokens.
		// INSTANCE METHOD
        public void recombine(SmartComparable object) { 
			SimpleToken st = (SimpleToken)object;
			// On a tie the current score and context are kept.
			if (st.m_fscore > m_fscore)
			{
				m_fscore = st.m_fscore;
				m_context = st.m_context;
			}
		}

		// Keeps the better score of the two tokens, with the offset
		// added to the other token's score.
		// INSTANCE METHOD
        public void recombine(SmartComparable object, float offset) { 
			SimpleToken st = (SimpleToken)object;
			// For example, this score 0.5, other score 0.4 and offset 0.2 give 0.6 > 0.5, so this
			// token takes 0.6 and the other's context.
			if (st.m_fscore + offset > m_fscore)
			{
				m_fscore = st.m_fscore + offset;
				m_context = st.m_context;
			}
		}

		// Just a few creation methods
		// INSTANCE METHODS
        public SmartComparable addOffset (float offset) { return new SimpleToken(m_nmodelIndex,m_fscore+offset,m_context); }
        /**
         * Both creators return a new token and leave this one unchanged.
         */
        public SmartComparable addOffsetAndInitialize(float offset) { return new SimpleToken(m_nmodelIndex,m_fscore+offset,m_context); }
        /**
         * Unlike the creators above, this mutates the token itself and returns it.
         */
        public SmartComparable initialize() { m_context = "Default"; return this; }

	// The following methods are required by SmartComparable but are
	// not used by this test; each reports an error and exits.
    public void rescoreAndCreateOutputList(TokenList inputList, TokenList outputList)
    {
		Print.error("Not the proper test here");
		End.exit(0);
    }

    public TokenList rescoreCrossWordListAndSetNextStart(TokenList activeList, TokenList nextStart)
    {
		Print.error("Not the proper test here");
		End.exit(0);
		// A return is still needed after End.exit, because the compiler cannot tell that the call
		// does not come back.
		return null;
    }

    public SmartComparable getPhone(float fscore, short[] phones, Object backpointer) {
		Print.error("Not the proper test here");
		End.exit(0);
		return null;
    }

    public void setThresholds(float fcurrent, float fnext, float fthreshold) {
		Print.error("Not the proper test here.");
		End.exit(0);
    }

    public float getBestScoreEstimateForNextFrame() { 
		Print.error("Not the proper test here");
		End.exit(0);
		return 0.0f;
	}
    public float getBestScore() {
		Print.error("Not the proper test here");
		End.exit(0);
		return 0.0f;
	}

    public float getNextFrameThreshold() {
		Print.error("Not the proper test here");
		End.exit(0);
		return 0.0f;
	}

    public void createNextInputList(TokenList outputList, TokenList inputList, 
				    float foffset, short central, short right)
    {
		Print.error("Not the proper test here");
		End.exit(0);
    }

    public void createCrossWordList(TokenList outputList, TokenList cwList, 
									float foffset, short central,  short word) { 
		Print.error("Not the proper test here");
		End.exit(0);
	}

    public void createInputListFromCrossWordList(TokenList crossword, TokenList silence, 
									short nextPhone, float foffset, TokenList nextInput) {
		Print.error("Not the proper test here");
		End.exit(0);
	}

    public void setDecoder(Decoder decoder) {
		Print.error("method should not be used.");
		End.exit(0);
	}

	}
}
