/*
 * Exercises the sorted token lists by filling them with random tokens and printing them side by
 * side so their order and merges can be checked by eye. main fills two pairs of lists, with each
 * pair getting identical copies of ten tokens, one list through insertObject and the other through
 * insertObjectAndInitialize. It prints each pair with printListsInParallel, then merges across the
 * pairs with addList and prints the two merged lists. The fixed seed makes every run draw the same
 * tokens, and SimpleToken orders them by model index.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.SortedList;
import edu.ucsd.tree.tokens.SortedSingleLinkedList;
import edu.ucsd.tree.tokens.TokenList;

import java.util.Random;

public class SortedListTest 
{
	// This is a flag that selects whether the double linked
	// or the single linked list is tested.
	private static boolean m_odoubleLinked = false;

	// A dummy token that is printed in place of the entries
	// of a list that has already been fully printed
	public static SimpleToken def = new SimpleToken(0,0.0f,"dummy");
	/**
	 * Padding source for format; it holds 20 spaces, so format only works while size minus the
	 * string length is at most 20.
	 */
	public static byte[] spaces = new byte[20];
	static {
		for (int i = 0; i < spaces.length; i++)
			spaces[i] = (byte)' ';
	}

	static public void main (String[] args)
	{
		// A fixed seed of 0 makes the printed input line and the list contents the same on every
		// run.
		Random r = new Random(0l);
		TokenList l1;
		TokenList l2;
		TokenList l3;
		TokenList l4;

		// The flag is false, so as written all four lists are SortedSingleLinkedList.
		if (m_odoubleLinked)
		{
			l1 = new SortedList();
			l2 = new SortedList();
			l3 = new SortedList();
			l4 = new SortedList();
		}
		else
		{
			l1 = new SortedSingleLinkedList();
			l2 = new SortedSingleLinkedList();
			l3 = new SortedSingleLinkedList();
			l4 = new SortedSingleLinkedList();
		}

		// One array is reused for each side-by-side print by swapping its two entries.
		TokenList[] lists = new TokenList[2];
		lists[0] = l1;
		lists[1] = l2;

		// In this first grouping of lists, we will test insertObject(TOKEN)
		// and insertObjectAndInitialize(TOKEN).
		String line = "";
		// Indices come from 0..9, so ten draws are likely to repeat some indices, and equal tokens
		// then reach the list.
		for (int i = 0; i < 10; i++)
		{
			int index = r.nextInt(10);
			float score = r.nextFloat();
			line += "("+index+")" + format(score,6) + " ";
			String tag = "list 1";
			SimpleToken st = new SimpleToken(index,score,tag);
			SimpleToken st1 = new SimpleToken(index,score,tag);

			l1.insertObject(st);
			// Each list gets its own copy of the token, so neither list's handling can change what
			// the other holds.
			l2.insertObjectAndInitialize(st1);
		}
		Print.dialog(line);
		Print.dialog("List 1:");
		printListsInParallel(lists);

		lists[0] = l3;
		lists[1] = l4;

		Print.dialog("******************************");
		line = "";
		for (int i = 0; i < 10; i++)
		{
			int index = r.nextInt(10);
			float score = r.nextFloat();
			line += "("+index+")" + format(score,6) + " ";
			String tag = "list 2";
			SimpleToken st = new SimpleToken(index,score,tag);
			SimpleToken st1 = new SimpleToken(index,score,tag);

			l3.insertObject(st);
			l4.insertObjectAndInitialize(st1);
		}

		Print.dialog(line);
		Print.dialog("List 2:");
		printListsInParallel(lists);

		Print.dialog("******************************");
		// Both merges happen before the print, so l3 and l4 are never shown again after this
		// point.
		l2.addList(l3);

		// The -0.2 offset is passed to addList together with l4; compare the printed scores with
		// List 2 to see how it was applied.
		l1.addList(l4, -0.2f);

		Print.dialog("l2.addList(l3)\t\tl1.addList(l4,-0.2f):");
		lists[0] = l2;
		lists[1] = l1;
		printListsInParallel(lists);
		
    }

	/**
	 * Pads or truncates the float text to exactly size characters, e.g. 0.5f gives "0.5" plus
	 * three spaces, and 0.12345678f gives "0.1234".
	 */
	public static String format(float f, int size)
	{
		String temp = String.valueOf(f);
		int len = temp.length();
		if (len < size)  
			temp += new String(spaces, 0, size-len);
		else temp = temp.substring(0,size);
		return temp;
	}

	// Here is a convenience method for testing to see that things 
	// are getting in order
	public static void printList(TokenList list)
	{
		// The iterator is reset first so that printing starts from the head no matter where an
		// earlier traversal stopped.
		list.resetIterator();
		Print.dialog("The list has "+ list.size() + " elements.");
		SmartComparable sc = null;
		while ((sc = list.getNext()) != null)
		{
	 		Print.dialog(sc.toString());
		}
	}

	/**
	 * Prints the lists as columns, one row per position, and fills in def's text where a list has
	 * run out.
	 */
	public static void printListsInParallel(TokenList[] lists)
	{
		// A previous traversal may have left any iterator
		// anywhere, so they must all be reset first
		int nlists = lists.length;
		for (int i = 0; i < nlists; i++)
			lists[i].resetIterator();

		Print.dialog("There are "+nlists+" lists.");
		String out = "the sizes are: ";
		for (int i = 0; i < nlists; i++)
			out += lists[i].size() + ("\t");

		// The first pass prints the header of sizes, and each later pass prints the row built in
		// the previous pass. The loop stops once a row finds every list empty, so that all-dummy
		// row is never printed.
		boolean isDone = false;
		while (!isDone)
		{
			Print.dialog(out);
			isDone = true;
			out = "";
			for (int i = 0; i < nlists; i++)
			{
				SmartComparable sc = lists[i].getNext();
				if (sc != null)
				{
					out += sc.toString() + ("\t|   ");
					isDone = false;
				}
				else
				{
					out += def.toString();
				}
			}
		}
	}


	/**
	  * A simple token class used for testing inserting into sorted structures
	  */
    public static class SimpleToken implements SmartComparable
	{
		/**
		 * Width of the score column in toString; m_spaces has exactly this many bytes, so the
		 * padding never runs past it.
		 */
		private static final int m_ndisplay = 6;
		private static final byte[] m_spaces = new byte[]{(byte)' ',(byte)' ',(byte)' ',(byte)' ',(byte)' ',(byte)' '};

        public int m_nmodelIndex;
        public float m_fscore;
        public String m_context;

		public float getScore() { return m_fscore;}

        public Object getBackpointer() { return null; }
        /**
         * Formats a token as its index, the score padded or cut to 6 characters, a tab, and the
         * context.
         */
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
		public SimpleToken(int nindex, float fscore, String context)
		{
			m_nmodelIndex = nindex;
			m_fscore	  = fscore;
			m_context	  = context;
		}

        public boolean checkIntegrity() { return true; }
        /**
         * Orders tokens by ascending model index, and equal indices compare as 0. With indices in
         * 0..9 the subtraction cannot overflow.
         */
        public int compareTo (Object x) { return m_nmodelIndex-((SimpleToken)x).m_nmodelIndex; } 
        /**
         * Keeps the higher score, together with the context that came with it. For example, if
         * this token has 0.4 and the other has 0.7, this token takes 0.7 and the other token's
         * context.
         */
        public void recombine(SmartComparable object) { 
			SimpleToken st = (SimpleToken)object;
			if (st.m_fscore > m_fscore)
			{
				m_fscore = st.m_fscore;
				m_context = st.m_context;
			}
		}
        /**
         * Like recombine, but the offset is added to the other token's score before comparing. For
         * example, 0.7 with an offset of -0.2 gives 0.5, which beats 0.4, so this token takes 0.5.
         */
        public void recombine(SmartComparable object, float offset) { 
			SimpleToken st = (SimpleToken)object;
			if (st.m_fscore + offset > m_fscore)
			{
				m_fscore = st.m_fscore + offset;
				m_context = st.m_context;
			}
		}
        public SmartComparable addOffset (float offset) { return new SimpleToken(m_nmodelIndex,m_fscore+offset,m_context); }
        /**
         * Returns a new token with the shifted score whose context is set to "Default". This token
         * itself is not changed.
         */
        public SmartComparable addOffsetAndInitialize(float offset) { return new SimpleToken(m_nmodelIndex,m_fscore+offset,m_context).initialize(); }
        /**
         * Changes this token in place rather than making a copy.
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
