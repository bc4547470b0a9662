/*
 * Gathers FEA pattern files from fault-named subdirectories into one FEA file per fault type and
 * writes a label table that lists those faults in the same order. main runs only organize. bin2fea
 * is a separate entry point that turns each binary matrix file into an FEA file holding a single
 * pattern.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Matrix;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.SetOfPatterns;

public class ConvertAmazonTPToFEA {

  public static void main(String[] args) {
    organize(args);
  }

  /**
   * Expects one root directory argument; for each fault code it scans the lower-cased subdirectory
   * for FEA files and collects the first pattern of every file.
   */
  public static void organize(String[] args) {
    if (args.length != 1) {
      System.out.println("Usage: <root directory>");
      System.exit(1);
    }
    // This order fixes both the numeric prefix of each output file and the table entry numbers;
    // "ABC" at index 6 gives "6_abc.FEA" and "TableOfLabels.Entry_6 = abc".
    String[] faults = {"AG", "BG", "CG", "AB", "AC", "BC", "ABC", "ABG", "ACG", "BCG", "ABCG"};
    String inputDir = args[0];
    // A trailing slash is needed because paths below are built by plain string concatenation.
    inputDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(inputDir);

    PatternGenerator patternGenerator = null;
    SetOfPatterns allSetOfPatterns = null;
    String dir = null;
    String outputFile = null;
    String files[];
    DirectoryTree directoryTree;
    SetOfPatterns setOfPatterns;
    for (int i = 0; i < faults.length; i++) {
      dir = inputDir + faults[i].toLowerCase();
      System.out.print("Processing directory " + dir + " ");
      directoryTree = new DirectoryTree(dir, "FEA");

      // get all files from directory
      files = directoryTree.getFilesAsStrings();
      // A missing or empty subdirectory stops the whole run with status 1, so earlier fault files
      // stay written but the label table is never produced.
      if (files == null || files.length < 1) {
        System.err.println("No files under " + dir);
        System.exit(1);
      }
      allSetOfPatterns = null;
      for (int j = 0; j < files.length; j++) {
        setOfPatterns = new SetOfPatterns(files[j]);

        // The first file's pattern generator is used for the whole combined set; later files are
        // not checked against it.
        if (j == 0) {
          // To get a pattern generator out
          patternGenerator = setOfPatterns.getPatternGenerator();
          allSetOfPatterns = new SetOfPatterns(patternGenerator);
        }

        // Only pattern 0 of each input file is taken.
        allSetOfPatterns.addPattern(setOfPatterns.getPattern(0));

      }

      outputFile = inputDir + i + "_" + faults[i].toLowerCase() + "." + "FEA";
      allSetOfPatterns.writeToFile(outputFile);
      System.out.println(
          allSetOfPatterns.getNumberOfPatterns() + " patterns written to " + outputFile);
    }

    // The table count is faults.length, and the entry numbers match the prefixes used in the
    // output file names above.
    String header = "TableOfLabels.Type = GENERIC" + IO.m_NEW_LINE
        + "TableOfLabels.nnumberOfEntries = " + faults.length
        + IO.m_NEW_LINE;
    for (int i = 0; i < faults.length; i++) {
      header += "TableOfLabels.Entry_" + i + " = "
          + faults[i].toLowerCase() + IO.m_NEW_LINE;
    }
    header += "END_OF_HEADER" + IO.m_NEW_LINE;
    IO.writeStringToFile(inputDir + "tableForScoring.TBL", header);
  }

  /**
   * Reads every file with the given extension under a directory as a binary matrix, transposes it
   * into a Pattern, and writes one FEA file per input.
   */
  public static void bin2fea(String[] args) {
    if (args.length != 2) {
      System.out.println("Usage: <root directory with input file> <input files extension>");
      System.exit(1);
    }
    String dir = args[0];
    String ext = args[1];

    DirectoryTree directoryTree = new DirectoryTree(dir, ext);
    String[] fileNames = directoryTree.getFilesAsStrings();

    double[][] dparameters;
    PatternGenerator patternGenerator = null;
    String outputFileName;
    SetOfPatterns setOfPatterns;
    Pattern pattern;
    int numberOfParametersPerFrame;
    for (int i = 0; i < fileNames.length; i++) {
      dparameters = IO.readMatrixFromBinFile(fileNames[i]);
      pattern = new Pattern(Matrix.transpose(dparameters));
      numberOfParametersPerFrame = pattern.getNumOfParametersPerFrame();
      // The first file fixes the parameter count for the shared generator; any later file with a
      // different count stops the run with status 1.
      if (i == 0) {
        // On the first iteration we create a pattern generator so that
        // we know the number of parameters per frame
        patternGenerator = new EmptyPatternGenerator(numberOfParametersPerFrame, "AmazonTP");
      }
      else {
        if (numberOfParametersPerFrame != patternGenerator.getNumberOfParameters()) {
          System.err.println(
              "Error: numberOfParametersPerFrame != patternGenerator.getNumberOfParameters(): "
                  + numberOfParametersPerFrame + " != "
                  + patternGenerator.getNumberOfParameters());
          System.exit(1);
        }
      }
      setOfPatterns = new SetOfPatterns(patternGenerator);
      setOfPatterns.addPattern(pattern);
      // ".FEA" is appended to the full input name, so "x.bin" becomes "x.bin.FEA".
      outputFileName = fileNames[i] + "." + "FEA";
      setOfPatterns.writeToFile(outputFileName);
      System.out.println("Wrote " + outputFileName);
    }
    System.out.println(fileNames.length + " files processed.");
  }
}
