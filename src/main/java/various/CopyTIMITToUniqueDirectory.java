package various;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioFileWriter;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TIMITPathOrganizer;

import java.io.File;
import java.util.Vector;

/**
 * A class that copies TIMIT files (wav, phn, wrd and txt) to a single directory,
 * using a unique name for each utterance. The 'sa' sentences are skipped.
 *
 */

public class CopyTIMITToUniqueDirectory {

/** Max number of files to copy to output. */
private static int m_nmaximumNumberOfFiles;
/** true enables random sampling. */
private static boolean m_ouseRandomSampling;
/** true converts all newline characters to system type. */
private static boolean m_ouseSystemLineSeparator;
/** true saves output .wav file in Microsoft wave format. */
private static boolean m_ocopyWavFileAsMicrosoftWave;

static {
  // Defaults: up to 50 randomly sampled utterances, the output wav written as Microsoft wave, and
  // the text files rewritten with the system line separator.
  m_nmaximumNumberOfFiles = 50;
  m_ouseRandomSampling = true;
  m_ouseSystemLineSeparator = true;
  m_ocopyWavFileAsMicrosoftWave = true;
}

/**
 * The main program.
 * @param args      input data.
 */
public static void main(String[] args) {

  copyAllFourFiles(args);

}

/**
 * Lists the wav files already in the output directory. For each, it copies the matching wrd file
 * from the input root, found through the TIMIT path built from the output name, to sit beside that
 * wav, then byte-compares the copy.
 */
public static void copyOneFileType(String[] args) {
  String inputDirectory, outputWAVDirectory;

  if (args.length != 2) {
    Print.dialog("Usage: CopyTIMITToUniqueDirectory <TIMIT input root directory> <output wave directory>");
    System.exit(1);
  }

  inputDirectory = args[0];
  inputDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(inputDirectory);
  outputWAVDirectory = FileNamesAndDirectories.replaceBackSlashByForward(args[1]);
  outputWAVDirectory = FileNamesAndDirectories.forceEndingWithSlash(outputWAVDirectory);

  DirectoryTree directoryTree = new DirectoryTree(outputWAVDirectory, "wav");
  Vector originalWavFiles = directoryTree.getFiles();
  int nnumberOfFiles = originalWavFiles.size();
  Print.dialog(new StringBuffer("Number of files = ").append(nnumberOfFiles).toString());

  for (int i = 0 ; i < nnumberOfFiles; i++) {
    String fileName = (String) originalWavFiles.elementAt(i);
    fileName = FileNamesAndDirectories.replaceBackSlashByForward(fileName);

    TIMITPathOrganizer tIMITPathOrganizer = new TIMITPathOrganizer(fileName);
    if (!tIMITPathOrganizer.isPathOk())
      End.throwError(new StringBuffer(fileName).append(" is not valid TIMIT path").toString());

         String wrdFileName = new StringBuffer(inputDirectory).append(tIMITPathOrganizer.toString()).toString();
          wrdFileName = FileNamesAndDirectories.substituteExtension(wrdFileName, "wrd");
     String newWRDFileName = new StringBuffer(outputWAVDirectory).append(wrdFileName).toString();
            newWRDFileName = FileNamesAndDirectories.substituteExtension(fileName, "wrd");

     IO.copyFile(wrdFileName, newWRDFileName);

    if (!IO.areFilesTheSame(wrdFileName, newWRDFileName)) {
      Print.dialog(new StringBuffer(wrdFileName).append(" => ").append(newWRDFileName).toString());
      Print.error("Files are different!");
      System.exit(1);
    }

    IO.showCounter(i + 1);
 }

}

/**
 * Copies up to m_nmaximumNumberOfFiles utterances into one output directory. Each wav goes with
 * its phn, wrd and txt files, under the name from TIMITPathOrganizer.getUniqueName().
 */
public static void copyAllFourFiles(String[] args) {
  String outputWAVDirectory;

  if (args.length != 2) {
    Print.dialog("Usage: CopyTIMITToUniqueDirectory <TIMIT input root directory> <output wave directory>");
    System.exit(1);
  }

  outputWAVDirectory = FileNamesAndDirectories.replaceBackSlashByForward(args[1]);
  outputWAVDirectory = FileNamesAndDirectories.forceEndingWithSlash(outputWAVDirectory);

  // The output directory must exist before the existence check in (d) and the copies.
  FileNamesAndDirectories.createDirectoriesIfNecessary(outputWAVDirectory);

  DirectoryTree directoryTree = new DirectoryTree(FileNamesAndDirectories.replaceBackSlashByForward(args[0]), "WAV");
  Vector originalWavFiles = directoryTree.getFiles();
  int nnumberOfFiles = originalWavFiles.size();
  Print.dialog(new StringBuffer("Number of files = ").append(nnumberOfFiles).toString());

  // The loop stops after m_nmaximumNumberOfFiles files have been copied or every file has been
  // tried. Skipped files advance i but not nnumberOfValidFiles.
  for (int i = 0, nnumberOfValidFiles = 0; (nnumberOfValidFiles < m_nmaximumNumberOfFiles) && (i < nnumberOfFiles); ) {
    int nindex;

    /* ---- (a) Get index ---- */
    nindex = -1;
    if (m_ouseRandomSampling) {
      // Math.random() is in [0,1), so the draw is among the files not yet tried (indices i to
      // nnumberOfFiles - 1), and the clamps keep the index in that range. The drawn file is
      // swapped to position i, so no file is drawn twice; the existence check in (d) skips
      // files that are already in the output directory without counting them.
      nindex = i + (int) (Math.random() * (nnumberOfFiles - i));
      if (nindex < i) nindex = i;
      if (nindex > nnumberOfFiles - 1) nindex = nnumberOfFiles - 1;
      Object drawnFile = originalWavFiles.elementAt(nindex);
      originalWavFiles.setElementAt(originalWavFiles.elementAt(i), nindex);
      originalWavFiles.setElementAt(drawnFile, i);
      nindex = i;
    } else
      nindex = i;


    /* ---- (b) Get file names ---- */
    String fileName = (String) originalWavFiles.elementAt(nindex);
    fileName = FileNamesAndDirectories.replaceBackSlashByForward(fileName);

     String phnFileName = FileNamesAndDirectories.substituteExtension(fileName, "phn");
     String wrdFileName = FileNamesAndDirectories.substituteExtension(fileName, "wrd");
     String txtFileName = FileNamesAndDirectories.substituteExtension(fileName, "txt");

    TIMITPathOrganizer tIMITPathOrganizer = new TIMITPathOrganizer(fileName);
    if (!tIMITPathOrganizer.isPathOk())
      End.throwError(new StringBuffer(fileName).append(" is not valid TIMIT path").toString());

    /* ---- (c) Check if it is an 'sa' file ---- */
    if (tIMITPathOrganizer.getTextType().equals("sa")) {
      i++;
      continue;
    }

    /* ---- (d) Check if unique file was already copied ---- */
    String newFileName = new StringBuffer(outputWAVDirectory).append(tIMITPathOrganizer.getUniqueName()).toString();
    // Only the wav name is checked, because the phn, wrd and txt names are derived from it.
    if ((new File(newFileName)).exists()) {
      i++;
      continue;
    }
    String newPHNFileName = FileNamesAndDirectories.substituteExtension(newFileName, "phn");
    String newWRDFileName = FileNamesAndDirectories.substituteExtension(newFileName, "wrd");
    String newTXTFileName = FileNamesAndDirectories.substituteExtension(newFileName, "txt");

    /* ---- (e) Copy bytes ---- */
    IO.copyFile(phnFileName, newPHNFileName);
    IO.copyFile(wrdFileName, newWRDFileName);
    IO.copyFile(txtFileName, newTXTFileName);

    if (m_ocopyWavFileAsMicrosoftWave) {
      Audio audio = new Audio(fileName);
      AudioFileWriter.writeAudioFile(audio, newFileName);
    } else {
      IO.copyFile(fileName, newFileName);
    }

    // This runs after the copies, so only the output files get their separators rewritten.
    if (m_ouseSystemLineSeparator) {
      IO.rewriteTextFileUsingSystemLineSeparator(newPHNFileName);
      IO.rewriteTextFileUsingSystemLineSeparator(newWRDFileName);
      IO.rewriteTextFileUsingSystemLineSeparator(newTXTFileName);
    }

    // A byte comparison only holds when the wav was copied verbatim, since rewriting it as
    // Microsoft wave changes the bytes.
    if (!m_ocopyWavFileAsMicrosoftWave && !IO.areFilesTheSame(fileName, newFileName)) {
      Print.dialog(new StringBuffer(fileName).append(" => ").append(newFileName).toString());
      Print.error("Files are different!");
      System.exit(1);
    }

    // The phn check is skipped when line separators were rewritten, because that changes its
    // bytes. The wrd and txt files are never compared.
    if (!m_ouseSystemLineSeparator && !IO.areFilesTheSame(phnFileName, newPHNFileName)) {
      Print.dialog(new StringBuffer(phnFileName).append(" => ").append(newPHNFileName).toString());
      Print.error("Files are different!");
      System.exit(1);
    }

    /* ---- (f) Increase counter & show progress ---- */
    i++;
    nnumberOfValidFiles++;
    IO.showCounter(nnumberOfValidFiles);
  }

}

}
