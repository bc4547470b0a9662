/*
 * Runs the small text tools of the package on files built in a temporary folder and compares their
 * printed output or the files they leave. The write and read helpers share that folder, and every
 * program runs with it as the working folder, so all paths are relative to it.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.ProgramRunner;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The small text tools of package various, each run from its main. */
public class CoreProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates any missing parent folders and writes UTF-8, so nested names such as t/sub/b.txt work.
   */
  private File write(String name, String text) throws Exception {
    File file = new File(tmp.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()),
        StandardCharsets.UTF_8);
  }

  @Test
  public void countLinesSumsBlankAndNonBlankLinesOfMatchingFiles() throws Exception {
    // The extension matches regardless of case and through subfolders. a.TXT has 4 lines, 2 of
    // them blank because whitespace-only lines count as blank, and sub/b.txt adds 1, giving 5
    // lines, 2 blank and 3 non-blank.
    write("t/a.TXT", "a\n\nb\n  \n");
    write("t/sub/b.txt", "c\n");
    write("t/sub/c.dat", "ignored\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.CountLines", "t", "txt");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("Total files = 2, total lines = 5, blank lines = 2, non-blanck lines = 3",
        r.out.trim());
  }

  @Test
  public void toLowerCaseRenamesFilesOfTheTree() throws Exception {
    write("d/sub/FOO.WAV", "");
    write("d/Bar.Txt", "");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ToLowerCase", "d");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(new File(tmp.getRoot(), "d/sub/foo.wav").isFile());
    assertTrue(new File(tmp.getRoot(), "d/bar.txt").isFile());
    assertFalse(new File(tmp.getRoot(), "d/Bar.Txt").exists());
  }

  @Test
  public void toLowerCaseKeepsUpperCaseDirectories() throws Exception {
    write("d/Sub/FOO.WAV", "");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ToLowerCase", "d");
    assertEquals(r.err, 0, r.exitCode);
    // Only file names are lowered, so the Sub folder keeps its case.
    assertTrue(new File(tmp.getRoot(), "d/Sub/foo.wav").isFile());
  }

  @Test
  public void convertKlattsPrintsOneLinePer10msFrame() throws Exception {
    StringBuilder par = new StringBuilder();
    // Two rows, 1234 and 1244, each followed by 39 values 1.7, 2.7 and so on.
    for (int row = 0; row < 2; row++) {
      par.append(1234 + row * 10);
      for (int c = 1; c < 40; c++) {
        par.append(' ').append(c + 0.7);
      }
      par.append('\n');
    }
    write("k.par", par.toString());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertKlatts", "k.par");
    assertEquals(r.err, 0, r.exitCode);
    // Two frames of 10 ms give a duration of 20. The first column is divided by 10 (1234 becomes
    // 123), and each value is truncated, so 1.7 becomes 1 rather than 2.
    assertTrue(r.out.contains("/*  DU : 20 */"));
    assertTrue(r.out.contains(" 0: 123 1 2 3 "));
    assertTrue(r.out.contains(" 10: 124 1 2 3 "));
  }

  @Test
  public void countHTKHMMsCountsLinesWithOneAndTwoTokens() throws Exception {
    // The program reads this fixed file name from its working folder. The one-token lines are
    // a-b+c and x, and the two-token line is a-b+d a-b+c.
    write("FinalListOfTriphonesMappingUnseenIntoSeen.txt", "a-b+c\na-b+d a-b+c\nx\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.CountHTKHMMs");
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("Total lines = 3, lines with 1 entry = 2, lines with 2 entries = 1",
        r.out.trim());
  }

  @Test
  public void convertSphinxCountsTriphonesAfterTheHeader() throws Exception {
    StringBuilder mdef = new StringBuilder();
    for (int i = 0; i < 10; i++) {
      mdef.append("# header\n");
    }
    // Ten header lines plus two triphone rows, so all 12 lines are read but only the 2 rows are
    // counted.
    mdef.append("CD aa em n SEEN 3 0 3 4 196 0 0\nCD aa en n SEEN 3 0 3 5 196 0 0\n");
    write("mdef", mdef.toString());
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertSphinx", "mdef");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out.contains("Read 12 lines"));
    assertTrue(r.out.contains("2 triphones"));
  }

  @Test
  public void convertMatlabTableToARFFPrintsAnARFF() throws Exception {
    write("t.txt", "f1 f2 class\n1.5 2 Yes\n3 4.25 No\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.ConvertMatlabTableToARFF",
        "t.txt");
    assertEquals(r.err, 0, r.exitCode);
    // Line ends are normalised because the output may use CRLF. The last column becomes a nominal
    // attribute listing Yes and No in order of appearance, and numbers are copied as written.
    String out = r.out.replace("\r", "");
    assertTrue(out, out.startsWith("@relation 't.txt'\n\n@attribute f1 numeric\n"
        + "@attribute f2 numeric\n@attribute class {Yes,No}\n\n@data\n1.5,2,Yes\n3,4.25,No\n"));
  }

  @Test
  public void convertWekaConfusionTableToCMFWritesTitleAndRows() throws Exception {
    write("w.txt", "  5  2 |   a = yes\n  1  7 |   b = no\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null,
        "various.ConvertWekaConfusionTableToCMF", "w.txt");
    assertEquals(r.err, 0, r.exitCode);
    // Each row is named by the text after its equals sign, its counts keep their inner spacing,
    // and the title row lists the names in row order.
    assertEquals("Title  yes  no\nyes 5  2\nno 1  7\n", r.out);
  }

  @Test
  public void recognizeTIMITSentencesWritesAClosedGrammar() throws Exception {
    // The program reads this fixed relative path, so it is created under the working folder.
    write("c:/htk/sentences/prompts.txt",
        "She had your dark suit. (sa1)\nDon't ask me, 2 times! (sa2)\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.RecognizeTIMITSentences");
    assertEquals(r.err, 0, r.exitCode);
    String grammar = read("grammar.txt").replace("\r", "").replace("\n", "");
    // The id in parentheses is dropped and punctuation and the digit each become a space, which
    // gives the runs of spaces; the apostrophe stays.
    assertEquals("((sentencestart she had your dark suit  sentenceend) | "
        + "(sentencestart don't ask me    times  sentenceend))", grammar);
  }

  @Test
  public void recognizeTIMITSentencesKeepsALineWithoutAnId() throws Exception {
    write("c:/htk/sentences/prompts.txt", "She had your dark suit.\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.RecognizeTIMITSentences");
    assertEquals(r.err, 0, r.exitCode);
    // With no id the whole line is the sentence, and its final period leaves the one space before
    // sentenceend.
    assertEquals("((sentencestart she had your dark suit sentenceend))",
        read("grammar.txt").replace("\r", "").replace("\n", ""));
  }

  @Test
  public void klattFromDectalkAnalysisWritesOneBlockPerPhoneme() throws Exception {
    // Frame lines follow one header line and phn times count 71 per frame, so the segment 71k to
    // 71(k+1) covers frame k.
    String[] phonemes = KlattFromDectalkAnalysis.m_phonemes;
    StringBuilder klatt = new StringBuilder("header\n");
    StringBuilder phn = new StringBuilder();
    for (int k = 0; k < phonemes.length; k++) {
      // one frame per phoneme, except "aa", which also gets a longer second occurrence
      klatt.append(k).append(" 10 20\n");
      phn.append(71 * k).append(' ').append(71 * (k + 1)).append(' ').append(phonemes[k])
          .append('\n');
    }
    klatt.append("x1\nx2\n");
    phn.append(71 * phonemes.length).append(' ').append(71 * (phonemes.length + 2))
        .append(" aa\n");
    write("a.klatt", klatt.toString());
    write("a.phn", phn.toString());
    write("list.txt", "a.klatt\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.KlattFromDectalkAnalysis",
        "list.txt");
    assertEquals(r.err, 0, r.exitCode);
    // The aa file holds only the frames of the longer second occurrence, and z sits at index 49 of
    // m_phonemes.
    assertEquals("x1\nx2\n", read("kl_par_aa.txt").replace("\r", ""));
    assertEquals("49 10 20\n", read("kl_par_z.txt").replace("\r", ""));
  }

  @Test
  public void klattFromDectalkAnalysisWritesTheBlocksOfThePhonemesThatOccur() throws Exception {
    write("b.klatt", "header\n0 1 2\n3 4 5\n");
    write("b.phn", "71 142 aa\n");
    write("list.txt", "b.klatt\n");
    ProgramRunner r = ProgramRunner.run(tmp.getRoot(), null, "various.KlattFromDectalkAnalysis",
        "list.txt");
    assertEquals(r.err, 0, r.exitCode);
    // The segment 71 to 142 is frame 1, the second data line, and a phoneme that never occurs gets
    // no file.
    assertEquals("3 4 5\n", read("kl_par_aa.txt").replace("\r", ""));
    assertFalse(new File(tmp.getRoot(), "kl_par_z.txt").exists());
  }
}
