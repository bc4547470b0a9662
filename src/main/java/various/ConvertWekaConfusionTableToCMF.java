/*
 * Reads a text confusion matrix whose lines end in "= label" and prints it with a heading of
 * labels, each row led by its own label. Each line is split at "=" into counts and label, and the
 * counts are then cut before any "|".
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.util.StringTokenizer;

public class ConvertWekaConfusionTableToCMF {
public static void main(String[] args) {
  String[] inputStrings, labels;
  StringTokenizer stringTokenizer;

  if (args.length != 1) {
    Print.dialog("Example of usage: <Weka_matrix>");
    System.exit(1);
  }

  inputStrings = IO.readArrayOfStringsFromFile(args[0]);

  // ---- (a) Get arrays with labels ----
  labels = new String[inputStrings.length];
  for (int i = 0; i < inputStrings.length; i++) {
    stringTokenizer = new StringTokenizer(inputStrings[i], "=");
    inputStrings[i] = stringTokenizer.nextToken();
    // A line with no "=" makes this nextToken throw NoSuchElementException, which ends the
    // program.
    labels[i] = stringTokenizer.nextToken();
    stringTokenizer = new StringTokenizer(inputStrings[i], "|");
    inputStrings[i] = stringTokenizer.nextToken();
  }

  // ---- (a) Print heading ----
  System.out.print("Title");
  for (int i = 0; i < labels.length; i++)
    System.out.print(new StringBuffer(" ").append(labels[i]).toString());
  System.out.print("\n");
  // ---- (b) Print matrix ----
  for (int i = 0; i < labels.length; i++) {
    System.out.print(new StringBuffer(labels[i].trim()).append(" ").toString());
    System.out.print(inputStrings[i].trim());
    System.out.print("\n");
  }

}

}
