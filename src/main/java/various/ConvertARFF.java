/*
 * Converts a Weka ARFF training file, and optionally a matching test file, into input files for
 * SVM tools or into a plain numeric matrix. main parses the arguments, replaces missing values,
 * turns nominal attributes into binary ones when any non-class attribute is not numeric, and then
 * optionally rescales the data. The same filter objects, set up on the training data, are then run
 * over the test data, so both sets go through identical steps in the same order. writeToFiles
 * chooses the writer from the format word and names each output after its input file with the
 * extension swapped.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedWriter;

import weka.classifiers.SVM;
import weka.core.Instance;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.NominalToBinaryFilter;
import weka.filters.NormalizationFilter;
import weka.filters.ReplaceMissingValuesFilter;
import weka.filters.StandardizeFilter;

public class ConvertARFF {

  public static void main(String[] args) throws Exception {

    // Three arguments mean a training file only; four put a test file before the format word.
    if (args.length != 3 && args.length != 4) {
      Print.dialog("USAGE 1 - When using training and test sets:");
      Print.dialog(
          "<normalization mode> <arff train input file> <arff test input file> <light | torch | fu | all | txt>");
      Print.dialog("<normalization mode> = 0 - no normalization,"
          + " 1 - to [0,1] based on min and max,"
          + " 2 - to 0-mean and 1-variance");
      Print.dialog("Using option light, torch or fu converts the arff file to SVMLight,"
          + " SVMTorch or SvmFu, respectively.");
      Print.dialog(
          "If 'all' then writes the three formats but txt (light supports only binary problems), substituting arff by the proper extension.");
      Print.dialog(
          "\n\nUSAGE 2 - When using only a training set (note that cross-validation should be done with normalized data):");
      Print.dialog("<normalization mode> <arff train input file> <light | torch | fu | all | txt>");
      System.exit(1);
    }

    int nnormalizationMode = Integer.parseInt(args[0]);
    if (nnormalizationMode < 0 || nnormalizationMode > 2) {
      Print.error(
          "<normalization mode> must be = 0 - no normalization,"
              + " 1 - to [0,1] based on min and max,"
              + " 2 - to G(0,1) based on mean and std");
      System.exit(1);
    }

    String inputTrainFile = args[1];
    String extension = null;
    String inputTestFile = null;
    // With four arguments the format word is args[3], so "1 a.arff b.arff TORCH" yields extension
    // "torch" after trimming and lower-casing.
    if (args.length == 4) {
      inputTestFile = args[2];
      extension = args[3].trim().toLowerCase();
    }
    else {// only one input file
      extension = args[2].trim().toLowerCase();
    }
    boolean owrite3Formats = false;
    // "all" produces the fu, torch and light outputs; txt is written only when asked for by name.
    if (extension.equals("all")) {
      owrite3Formats = true;
    }

    Instances insts = new Instances(inputTrainFile);
    // The class must be the last attribute: numClasses below and the writers, which read the label
    // from the last array slot, depend on it.
    insts.setLastAttributeAsClass();

    ReplaceMissingValuesFilter replaceMissingValuesFilter = new ReplaceMissingValuesFilter();
    replaceMissingValuesFilter.setInputFormat(insts);
    insts = Filter.useFilter(insts, replaceMissingValuesFilter);

    // Only non-class attributes are checked, and the loop stops at the first non-numeric one, so
    // the nominal-to-binary step runs only when it is needed.
    boolean onlyNumeric = true;
    for (int i = 0; i < insts.numAttributes(); i++) {
      if (i != insts.classIndex()) {
        if (!insts.attribute(i).isNumeric()) {
          onlyNumeric = false;
          break;
        }
      }
    }

    NominalToBinaryFilter nominalToBinary = null;
    if (!onlyNumeric) {
      nominalToBinary = new NominalToBinaryFilter();
      nominalToBinary.setInputFormat(insts);
      insts = Filter.useFilter(insts, nominalToBinary);
    }

    // Mode 0 leaves filter null, so no rescaling is applied to either set.
    Filter filter = null;
    if (nnormalizationMode == 1) {
      filter = new NormalizationFilter();
    }
    else if (nnormalizationMode == 2) {
      filter = new StandardizeFilter();
    }

    if (filter != null) {
      filter.setInputFormat(insts);
      insts = Filter.useFilter(insts, filter);
    }

    // Computed once from the training data and reused for the test set, this flag decides the
    // 0-to-minus-1 relabelling and whether SVMLight output is written at all.
    boolean oisBinary = false;
    if (insts.numClasses() == 2) {
      oisBinary = true;
    }

    writeToFiles(inputTrainFile, insts, owrite3Formats, oisBinary, extension);

    // The test set reuses the filters as configured on the training data rather than giving them a
    // new input format.
    if (inputTestFile != null) {
      insts = new Instances(inputTestFile);
      insts.setLastAttributeAsClass();

      // The order must match the training pass, since the binary filter's input format was taken
      // after missing values were replaced and the rescaler's after binarization.
      insts = Filter.useFilter(insts, replaceMissingValuesFilter);

      if (!onlyNumeric) {
        insts = Filter.useFilter(insts, nominalToBinary);
      }

      if (filter != null) {
        insts = Filter.useFilter(insts, filter);
      }

      writeToFiles(inputTestFile, insts, owrite3Formats, oisBinary, extension);
    }

  }

  /**
   * Writes either the three SVM formats or the single requested one, naming each output after
   * inputFile with its extension replaced by the format word.
   */
  private static void writeToFiles(String inputFile, Instances insts, boolean owrite3Formats,
      boolean oisBinary, String extension) throws java.io.IOException {

    String outputFileName = null;
    if (owrite3Formats) {
      outputFileName = FileNamesAndDirectories.substituteExtension(inputFile, "fu");
      writeInSvmFuFormat(insts, outputFileName, oisBinary);

      outputFileName = FileNamesAndDirectories.substituteExtension(inputFile, "torch");
      writeInSVMTorchFormat(insts, outputFileName, oisBinary);

      outputFileName = FileNamesAndDirectories.substituteExtension(inputFile, "light");
      writeInSVMLightFormat(insts, outputFileName, oisBinary);

    }
    else {
      outputFileName = FileNamesAndDirectories.substituteExtension(inputFile, extension);
      if (extension.equals("fu")) {
        writeInSvmFuFormat(insts, outputFileName, oisBinary);
      }
      else if (extension.equals("torch")) {
        writeInSVMTorchFormat(insts, outputFileName, oisBinary);
      }
      else if (extension.equals("light")) {
        writeInSVMLightFormat(insts, outputFileName, oisBinary);
      }
      else if (extension.equals("txt")) {
        writeAsTippingMatlabCode(outputFileName, insts);
      }
      else {
        // Any format word other than fu, torch, light or txt goes to End.throwError with the
        // unsupported value.
        End.throwError("Unsupported extension " + extension);
      }
    }

  }

  /**
   * The SvmFu header holds the instance count, then the feature count (attributes minus the
   * class), each on its own line; each instance then gets its features separated by spaces and its
   * class as an integer, so features 0.5 and 1.0 with class 0 in a binary problem give "0.5 1.0
   * -1".
   */
  private static void writeInSvmFuFormat(Instances insts, String outputFile, boolean oisBinary)
      throws java.io.IOException {
    Print.dialog("Writing " + outputFile);
    BufferedWriter bufferedWriter = IO.openBufferedWriter(outputFile);

    int n = insts.numAttributes();
    int ni = insts.numInstances();
    // write number of instances and n-1 at the head
    bufferedWriter.write(ni + IO.m_NEW_LINE + (n - 1));
    bufferedWriter.newLine();
    for (int i = 0; i < ni; i++) {
      Instance inst = insts.instance(i);
      float[] data = inst.toFloatArray();
      for (int j = 0; j < data.length - 1; j++) {
        bufferedWriter.write(data[j] + " ");
      }
      // The label is the class index stored as a float in the last slot, cast to int.
      int nclass = (int) data[data.length - 1];
      // Only binary problems are relabelled: classes 0 and 1 become -1 and 1, while multi-class
      // indices are written unchanged.
      if (oisBinary && nclass == 0) {
        nclass = -1;
      }
      bufferedWriter.write(nclass + "");
      bufferedWriter.newLine();
    }
    IO.closeBufferedWriter(bufferedWriter);
  }

  private static void writeInSVMTorchFormat(Instances insts, String outputFile, boolean oisBinary)
      throws java.io.IOException {
    Print.dialog("Writing " + outputFile);
    SVM.writeInSVMTorchFormat(insts, outputFile, oisBinary);
  }

  private static void writeInSVMLightFormat(Instances insts, String outputFile, boolean oisBinary)
      throws java.io.IOException {
    // Non-binary data gets an error message and no file is created.
    if (!oisBinary) {
      Print.error("Could not write " + outputFile
          + " because SVMLight supports only binary problems");
      return;
    }

    Print.dialog("Writing " + outputFile);
    BufferedWriter bufferedWriter = IO.openBufferedWriter(outputFile);

    insts.numAttributes();
    int ni = insts.numInstances();

    for (int i = 0; i < ni; i++) {
      Instance inst = insts.instance(i);
      float[] data = inst.toFloatArray();

      // Each SVMLight line starts with the label and is followed by 1-based index:value pairs for
      // every feature, zeros included; class 1 with features 0.2 and 0.7 gives "1 1:0.2 2:0.7".
      int nclass = (int) data[data.length - 1];
      if (oisBinary && nclass == 0) {
        nclass = -1;
      }
      bufferedWriter.write(nclass + "");

      // write down data (n-1)
      for (int j = 0; j < data.length - 1; j++) {
        bufferedWriter.write(" " + (j + 1) + ":" + data[j]);
      }
      bufferedWriter.newLine();

    }
    IO.closeBufferedWriter(bufferedWriter);
  }

  /**
   * Builds one row per instance from its attribute array, class label in the last column, and
   * hands the matrix to IO.writeMatrixtoASCIIFile.
   */
  public static void writeAsTippingMatlabCode(String fileName, Instances instances) {
    Print.dialog("Writing " + fileName);
    int N = instances.numInstances();
    float[][] instancesWithLabels = new float[N][];
    for (int i = 0; i < N; i++) {
      Instance instance = instances.instance(i);
      float[] x = instance.getAttributesReference(); // the class label is the last one
      instancesWithLabels[i] = x;
    }
    IO.writeMatrixtoASCIIFile(fileName, instancesWithLabels);
  }

}
