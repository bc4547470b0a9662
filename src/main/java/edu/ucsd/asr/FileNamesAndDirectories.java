package edu.ucsd.asr;

import java.io.File;

/**
 * Helpers for file names and directories. Both '/' and '\' are taken as separators.
 */
public class FileNamesAndDirectories {

  /** Replaces the extension of the file name (or adds one): ("a/b.ngc", "WRD") gives "a/b.WRD". */
  public static String substituteExtension(String fileName, String extension) {
    if (extension.startsWith(".")) {
      extension = extension.substring(1);
    }
    return deleteExtension(fileName) + "." + extension;
  }

  /** The file name without its extension (the part after the last dot of the name). */
  public static String deleteExtension(String fileName) {
    int ndot = fileName.lastIndexOf('.');
    if (ndot > getLastSeparatorIndex(fileName)) {
      return fileName.substring(0, ndot);
    }
    return fileName;
  }

  /** The extension without the dot, or "" if the name has none. */
  public static String getExtension(String fileName) {
    int ndot = fileName.lastIndexOf('.');
    if (ndot > getLastSeparatorIndex(fileName)) {
      return fileName.substring(ndot + 1);
    }
    return "";
  }

  /** The name after the last separator: "a/b/c.txt" gives "c.txt". */
  public static String getFileNameFromPath(String path) {
    return path.substring(getLastSeparatorIndex(path) + 1);
  }

  /** The directory part of a file name, ending with '/': "a/b/c.txt" gives "a/b/"; "c.txt" gives "./". */
  public static String getPathFromFileName(String fileName) {
    fileName = replaceBackSlashByForward(fileName);
    int nindex = fileName.lastIndexOf('/');
    if (nindex < 0) {
      return "./";
    }
    return fileName.substring(0, nindex + 1);
  }

  /**
   * The parent of a file or directory, without a trailing '/': "c:/temp/htk/pinto/License" and
   * "c:/temp/htk/pinto/License/" give "c:/temp/htk/pinto". A name without a directory gives ".".
   */
  public static String getParent(String path) {
    path = replaceBackSlashByForward(path);
    while (path.length() > 1 && path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    int nindex = path.lastIndexOf('/');
    if (nindex < 0) {
      return ".";
    }
    if (nindex == 0) {
      return "/";
    }
    return path.substring(0, nindex);
  }

  public static String replaceBackSlashByForward(String path) {
    return path.replace('\\', '/');
  }

  /** Adds a '/' at the end of a directory name that lacks a separator there. */
  public static String forceEndingWithSlash(String directory) {
    if (directory.endsWith("/") || directory.endsWith("\\")) {
      return directory;
    }
    return directory + "/";
  }

  public static String replaceAndForceEndingWithSlash(String directory) {
    return forceEndingWithSlash(replaceBackSlashByForward(directory));
  }

  public static String concatenateTwoPaths(String path1, String path2) {
    path2 = replaceBackSlashByForward(path2);
    while (path2.startsWith("/")) {
      path2 = path2.substring(1);
    }
    return replaceAndForceEndingWithSlash(path1) + path2;
  }

  /** The file name itself if it is absolute, else the name inside the given directory. */
  public static String getAbsolutePath(String fileName, String directory) {
    if (new File(fileName).isAbsolute() || fileName.startsWith("/") || fileName.startsWith("\\")
        || (fileName.length() > 1 && fileName.charAt(1) == ':')) {
      return fileName;
    }
    return concatenateTwoPaths(directory, fileName);
  }

  /** Replaces every occurrence of oldPart; null if the string does not contain it. */
  public static String replacePartOfString(String string, String oldPart, String newPart) {
    if (string.indexOf(oldPart) < 0) {
      return null;
    }
    return string.replace(oldPart, newPart);
  }

  /** Creates the directory and its parents if they do not exist; ends the program on failure. */
  public static void createDirectoriesIfNecessary(String directory) {
    File file = new File(directory);
    if (!file.isDirectory() && !file.mkdirs()) {
      End.throwError("Could not create directory " + directory);
    }
  }

  /** Creates the directory that will hold the given file. */
  public static void createDirectoriesIfNecessaryGivenFileName(String fileName) {
    createDirectoriesIfNecessary(getPathFromFileName(fileName));
  }

  /** Ends the program if the file name does not have the extension (case ignored, no dot). */
  public static void checkExtensionWithCaseIgnoredAndExitOnError(String fileName,
                                                                 String extension) {
    if (extension.startsWith(".")) {
      extension = extension.substring(1);
    }
    if (!getExtension(fileName).equalsIgnoreCase(extension)) {
      Print.error("File " + fileName + " should have extension " + extension);
      End.exit(1);
    }
  }

  private static int getLastSeparatorIndex(String path) {
    return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
  }
}
