/*
 * Saves and loads a set of HMMs as a zip archive with two text entries: a header and the models in
 * HTK MMF text. write builds the header from the set type, then the pattern generator's keys in
 * sorted order, then the table of labels, and stores it with the models' HTK text, both encoded in
 * UTF-8. read gathers both entries into strings and loads the header as properties. From that
 * header it rebuilds the table of labels and the pattern generator, parses the models, and picks a
 * plain or a shared set by the type key. getPlainHMMsFromFile runs read and turns a shared result
 * into plain HMMs.
 */
package edu.ucsd.asr;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip (or jar) files holding a set of HMMs (hmms.zip). Two entries:
 * <ul>
 * <li>"SetOfHMMs.txt": "key = value" lines with SetOfHMMs.Type
 *   (SetOfPlainContinuousHMMs or SetOfSharedContinuousHMMs), the keys of the
 *   pattern generator (PatternGenerator.Type ...) and of the table of labels
 *   (TableOfLabels.Type ...);</li>
 * <li>"hmms.txt": the models in HTK MMF text, in table order; a shared set
 *   uses ~s and ~t macros for its tied states and transition matrices.</li>
 * </ul>
 */
public class SetOfHMMsFile
{
  public static final String m_HEADER_ENTRY = "SetOfHMMs.txt";
  public static final String m_MODELS_ENTRY = "hmms.txt";
  private static final String m_TYPE_KEY = "SetOfHMMs.Type";

  /** Reads a plain or a shared set. */
  public static SetOfHMMs read(String fileName)
  {
    String header = null;
    String models = null;
    try
    {
      // Each entry is read whole into memory. Entries with other names are read and dropped, and
      // if a name appears twice the later entry's text is kept.
      ZipInputStream zip = new ZipInputStream(new FileInputStream(fileName));
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the current entry, which ends this inner loop so
        // getNextEntry can move to the next one.
        while ((n = zip.read(buffer)) > 0)
          bytes.write(buffer, 0, n);
        if (entry.getName().equals(m_HEADER_ENTRY))
          header = bytes.toString("UTF-8");
        else if (entry.getName().equals(m_MODELS_ENTRY))
          models = bytes.toString("UTF-8");
      }
      zip.close();
    }
    catch (IOException e)
    {
      End.throwError("Could not read HMM file " + fileName + ": " + e.getMessage());
    }
    // Both entries are required, in either order within the archive.
    if (header == null || models == null)
      End.throwError(fileName + " is not an HMM file: it needs entries " + m_HEADER_ENTRY +
        " and " + m_MODELS_ENTRY);
    HeaderProperties headerProperties = new HeaderProperties();
    try
    {
      headerProperties.load(new StringReader(header));
    }
    catch (IOException e)
    {
      End.throwError("Invalid " + m_HEADER_ENTRY + " in " + fileName);
    }
    TableOfLabels tableOfLabels = new TableOfLabels(headerProperties);
    // One header serves both builders, because write puts the table's keys and the generator's
    // keys into the same entry.
    PatternGenerator patternGenerator = PatternGenerator.getPatternGenerator(headerProperties);
    HTKInterfacer.MMF mmf = HTKInterfacer.parseMMF(models, fileName);
    // Models are matched to table entries by position, so the counts must agree: 3 parsed models
    // against 4 table entries is rejected.
    if (mmf.m_names.length != tableOfLabels.getNumberOfEntries())
      End.throwError(fileName + " has " + mmf.m_names.length + " models but " +
        tableOfLabels.getNumberOfEntries() + " table entries");
    String type = headerProperties.getPropertyAndExitIfKeyNotFound(m_TYPE_KEY).trim();
    // The type name must match exactly; case is not ignored here.
    if (type.equals("SetOfPlainContinuousHMMs"))
      return mmf.getPlainSet(tableOfLabels, patternGenerator);
    else if (type.equals("SetOfSharedContinuousHMMs"))
      return mmf.getSharedSet(tableOfLabels, patternGenerator);
    End.throwError("Unknown " + m_TYPE_KEY + " = " + type + " in " + fileName);
    return null;
  }

  /** Reads a set, converting a shared one to plain HMMs. */
  public static SetOfPlainContinuousHMMs getPlainHMMsFromFile(String fileName)
  {
    SetOfHMMs set = read(fileName);
    if (set instanceof SetOfSharedContinuousHMMs)
      return ((SetOfSharedContinuousHMMs) set).convertToPlainHMMs();
    return (SetOfPlainContinuousHMMs) set;
  }

  /** Writes a set (see the class description). */
  public static void write(SetOfHMMs set, String fileName)
  {
    HeaderProperties headerProperties = new HeaderProperties();
    set.getPatternGenerator().setHeaderProperties(headerProperties);
    StringBuffer header = new StringBuffer();
    header.append(m_TYPE_KEY).append(" = ").append(
      (set instanceof SetOfSharedContinuousHMMs) ? "SetOfSharedContinuousHMMs" : "SetOfPlainContinuousHMMs")
      .append(IO.m_NEW_LINE);
    // Sorting the keys makes the header text identical for generators with equal configuration,
    // whatever order the properties store them in.
    java.util.TreeSet keys = new java.util.TreeSet(headerProperties.stringPropertyNames());
    for (java.util.Iterator it = keys.iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      header.append(key).append(" = ").append(headerProperties.getProperty(key)).append(IO.m_NEW_LINE);
    }
    header.append(set.getTableOfLabels().toString());
    FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(fileName);
    try
    {
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileName));
      zip.putNextEntry(new ZipEntry(m_HEADER_ENTRY));
      // UTF-8 here matches the decoding that read applies to both entries.
      zip.write(header.toString().getBytes("UTF-8"));
      zip.closeEntry();
      zip.putNextEntry(new ZipEntry(m_MODELS_ENTRY));
      zip.write(set.toStringAsInHTK().getBytes("UTF-8"));
      zip.closeEntry();
      zip.close();
    }
    catch (IOException e)
    {
      End.throwError("Could not write HMM file " + fileName + ": " + e.getMessage());
    }
  }
}
