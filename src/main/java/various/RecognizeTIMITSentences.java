package various;

import edu.ucsd.asr.IO;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Gets the sentences of the c:/htk/sentences/prompts.txt file and writes
 a grammar to recognize them.
 */
public class RecognizeTIMITSentences {
	public static void main(String[] args) {
		String prompts =
			"c:/htk/sentences/prompts.txt";
		Vector oldEntries =
			IO.readVectorOfStringsFromFile(prompts);
		Vector newEntries = new Vector();
		char oldCharacter1 = '.';
		char oldCharacter2 = ',';
		char oldCharacter3 = ';';
		char oldCharacter4 = '?';
		char oldCharacter5 = '"';
		char oldCharacter6 = '!';
		char oldCharacter7 = ':';
		// The digit '2' is replaced by a space, just like the punctuation.
		char oldCharacter8 = '2';
		char newCharacter = ' ';
		//write another file containing the sentences without dots, commas, 
		//etc
		//this uses buffers
		try {
			BufferedWriter out =
				new BufferedWriter(new FileWriter("grammar.txt"));
			out.write("(");
			for (int i = 0; i < oldEntries.size(); i++) {
				String s = (String) oldEntries.elementAt(i);
				// Text from the first "(" onward is dropped. A line without "(" is kept
				// whole.
				int nindex = s.indexOf("(");
				if (nindex >= 0)
					s = s.substring(0, nindex);
				s = s.toLowerCase();
				s = s.replace(oldCharacter1, newCharacter);
				s = s.replace(oldCharacter2, newCharacter);
				s = s.replace(oldCharacter3, newCharacter);
				s = s.replace(oldCharacter4, newCharacter);
				s = s.replace(oldCharacter5, newCharacter);
				s = s.replace(oldCharacter6, newCharacter);
				s = s.replace(oldCharacter7, newCharacter);
				s = s.replace(oldCharacter8, newCharacter);
				newEntries.addElement(s);
				// Each sentence becomes one alternative wrapped in sentencestart/sentenceend,
				// separated from the next one by " | ".
				out.write("(sentencestart " + s + "sentenceend)" + (i < oldEntries.size() - 1 ? " | " : ""));
				out.newLine();
			}
			out.write(")");
			out.newLine();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
