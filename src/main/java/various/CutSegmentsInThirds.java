/*
 * Reads each FEA feature file found under a fixed training directory and writes a file of the same
 * name to the output directory, holding one fixed-length vector per pattern. Each variable-length
 * pattern is cut into three consecutive segments, by default in a 3:4:3 proportion; a uniform
 * split or Viterbi state durations can be chosen instead. Within each segment the first 39
 * features are averaged, and the pattern's frame count is appended. main drives the per-file loop
 * and convertSetOfPatterns the per-pattern loop. The segmentation helpers return three durations
 * that must add up to the frame count, and getSegmentalRepresentation checks this; configuration
 * and HMM state live in static fields shared by all methods.
 */
package various;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

import java.util.StringTokenizer;
import java.util.Vector;

public class CutSegmentsInThirds
{
  // input
  private static final String m_inputDirWithFeaturesToBeSegmented =
    "/data2008/Works/output_dectalk/56models/mfccedac39w256s71/features/train/";
  /**
   * Not final because the static block below rewrites it so that it ends with a slash, which lets
   * main build output paths by plain concatenation.
   */
  private static String m_outputDir =
    "/data2008/Works/output_segmental/features/mfccedac39w256s71/train/";
  /**
   * Only the leading this-many features of each input frame are averaged; convertSetOfPatterns
   * stops with an error if the input has fewer dimensions.
   */
  private static final int m_ninputFeaturesOfInterestDimension = 39;
  
  // output feature
  private static final int m_noutputFeatureDimension;
  // mean of each of the 3 segments plus the duration
  static {
    final int nSTATES = 3;
    // With 39 input features this gives 39*3 + 1 = 118, with the last slot holding the duration.
    m_noutputFeatureDimension =
      m_ninputFeaturesOfInterestDimension*nSTATES + 1;
  }
  /**
   * Passed with the output dimension to the EmptyPatternGenerator that defines the output set's
   * pattern layout.
   */
  private static final String m_description = "MFCC39_UNIFORM_SEGMENTATION";
  
  // common
  private static final boolean m_oshouldAddDuration = true;
  // FSA parameters
  private static final int m_n3x3x3RATIO = 1;
  private static final int m_n3x4x3RATIO = 2;
  private static final int m_nVITERBI = 3;
  /**
   * Picks the switch case in convertLongEnoughPattern; the three method ids are case labels there,
   * so they must stay distinct compile-time constants.
   */
  private static final int m_nsegmentationMethod = m_n3x4x3RATIO;
  
  // among hMMs
  private static final boolean m_ouseClassLabelForViterbiSegmentation = false;
  /**
   * getViterbiSegmentationForTestSet requires the HMM set's N-best list to have exactly this
   * length and averages durations over it.
   */
  private static final int m_nN_inNBestList = 5;
  private static final String m_inputDirWithFeaturesForViterbiSegmentation =
    "/data2/user/newsimuls/timit/60models/all_7/train/";
  private static final String m_hMMSetFileName =
    "F:/home/user/simulations/timit/60models/plpeda39w320s80/leftright/monophones/isolated/baumwelch/1/hmms.zip";
  private static SetOfPlainContinuousHMMs m_setOfHMMs;
  private static ContinuousHMM m_continuousHMM;
  /**
   * Running sum of squared deviations of each N-best path's state durations from the rounded mean,
   * added to on every test-set Viterbi call and never reset here.
   */
  private static double[] m_dstandardDeviationOfDurations;

  private static SetOfPatterns m_setOfPatternsForViterbiSegmentation;
  /**
   * When true the appended duration is the natural log of the original frame count rather than the
   * count itself.
   */
  private static boolean m_ouseLogForDuration = false;
  private static int m_ncorrectClassIndexOfThisSetOfPatterns = -1;

  /**
   * Number of segments per pattern; distributeRemainder and get3x4x3Segmentation stop with an
   * error unless the duration array has length 3.
   */
  private static final int m_nnumberOfStates = 3;

  static
  {
    m_outputDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(m_outputDir);
  }

  public static void main(String[] args)
  { 
    // --- find feature files --- //
    final String extension = "FEA";
    final DirectoryTree directoryTree =
      new DirectoryTree(m_inputDirWithFeaturesToBeSegmented, extension);

    final Vector<String> files = directoryTree.getFiles();
    final int nnumberOfFiles = files.size();

    // End.throwError is used to abort the run when the tree holds no feature files.
    if (nnumberOfFiles < 1)
      End.throwError(
        "Could not find feature files under " + m_inputDirWithFeaturesToBeSegmented);

    // --- write files --- //
    FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputDir);
    
    for (int i = 0; i < nnumberOfFiles; ++i)
    {
      final String path = (String) files.elementAt(i);										
      Print.dialog("Processing " + FileNamesAndDirectories.getFileNameFromPath(path));
      // The data locator name and labels are read from the input set so that the output file
      // carries the same header data as its source.
      final SetOfPatterns inputSetOfPatterns = new SetOfPatterns(path);

      final String dataLocatorFileName = inputSetOfPatterns.getDataLocatorFileName();
      final String labels = inputSetOfPatterns.getLabels();
      
      final SetOfPatterns outputSetOfPatterns = convertSetOfPatterns(inputSetOfPatterns);

      final String outputFileName =
        m_outputDir + FileNamesAndDirectories.getFileNameFromPath(path);

      outputSetOfPatterns.writeToFile(outputFileName, dataLocatorFileName, labels);
    }
  }

  // do everything in the same loops
  private static SetOfPatterns convertSetOfPatterns(SetOfPatterns inputSetOfPatterns)
  {
    // Output indices are computed as segment*39 + feature, so the input must supply at least 39
    // features per frame.
    if (m_ninputFeaturesOfInterestDimension > inputSetOfPatterns.getSpaceDimension())
      End.throwError(
        "m_ninputFeaturesOfInterestDimension > inputSetOfPatterns.getSpaceDimension(): " +
        m_ninputFeaturesOfInterestDimension + " > " +
        inputSetOfPatterns.getSpaceDimension());
        
    final PatternGenerator patternGenerator =
      new EmptyPatternGenerator(m_noutputFeatureDimension, m_description);
    final SetOfPatterns setOfPatterns = new SetOfPatterns(patternGenerator);
        
    // Patterns are converted one at a time; a null result from the conversion is counted in
    // nnumberOfShortPatterns rather than added.
    final int nnumberOfPatterns = inputSetOfPatterns.getNumberOfPatterns();
    int nnumberOfShortPatterns = 0;

		for (int i = 0; i < nnumberOfPatterns; ++i)
		{
      Pattern inputPattern = inputSetOfPatterns.getPattern(i);
      // Captured before any padding so that the appended duration reflects the true length, not
      // the padded three frames.
      final int noriginalNumberOfFrames = inputPattern.getNumOfFrames();
      Pattern patternForViterbiSegmentation = null;

      // patterns shorter than the number of states are padded by repeating frames
      if (inputPattern.getNumOfFrames() < 3)
        inputPattern = appendExtraFrames(inputPattern);

      // patternForViterbiSegmentation is passed as null here; only the Viterbi segmentation case
      // reads it.
      final Pattern pattern =
        convertLongEnoughPattern(inputPattern, patternForViterbiSegmentation,
        noriginalNumberOfFrames);

      if (pattern != null)
        setOfPatterns.addPattern(pattern);
      else
        ++nnumberOfShortPatterns;
    }

    Print.dialog("Successfully converted " + nnumberOfPatterns + " patterns");

    if (nnumberOfShortPatterns > 0)
      Print.warning("Number of patterns that could not be converted = " + nnumberOfShortPatterns);
      
    return setOfPatterns;
  }
  
  private static Pattern appendExtraFrames(
    Pattern inputPattern)
  {
    // Pads a 1- or 2-frame pattern up to exactly three frames so each segment gets at least one
    // frame. It reads fparameters[0], so the pattern needs at least one frame. Rows are shared
    // array references, not copies.
    float[][] fparameters = inputPattern.getParameters();
    final int nnumberOfFrames = fparameters.length;
    float[][] foutputParameters;
    
    {
      foutputParameters = new float[3][fparameters[0].length];
      
      if (nnumberOfFrames == 1)
      {
        foutputParameters[0] = fparameters[0];
        foutputParameters[1] = fparameters[0];
        foutputParameters[2] = fparameters[0];
      }
      else if (nnumberOfFrames == 2)
      {
        // With two frames the second is repeated: frames [a, b] become [a, b, b].
        foutputParameters[0] = fparameters[0];
        foutputParameters[1] = fparameters[1];
        foutputParameters[2] = fparameters[1];
      }
    }
    
    return new Pattern(foutputParameters);
  }
  
  // long enough means number of frames >= m_nnumberOfStates
  private static Pattern convertLongEnoughPattern(
    Pattern inputPattern,
    Pattern patternForViterbiSegmentation,
    int noriginalNumberOfFrames)
  { 
    // Chooses three segment durations by the configured method and turns them into the segmental
    // vector; durations from every method must sum to nnumberOfFrames or
    // getSegmentalRepresentation stops with an error.
    final int nnumberOfFrames = inputPattern.getNumOfFrames();
    
    int[] ndurations = (int[]) null;
    
    switch (m_nsegmentationMethod)
    {
      case m_n3x3x3RATIO:
        ndurations = getUniformSegmentation(nnumberOfFrames, m_nnumberOfStates);
        break;
      case m_n3x4x3RATIO:
        ndurations = get3x4x3Segmentation(nnumberOfFrames, m_nnumberOfStates);
        break;        
      case m_nVITERBI:
        if (m_ouseClassLabelForViterbiSegmentation)
          ndurations = getViterbiSegmentationForTrainingSet(patternForViterbiSegmentation);
        else
          ndurations = getViterbiSegmentationForTestSet(patternForViterbiSegmentation);
        break;
      default:
        End.throwError("Invalid segmentation method = " + m_nsegmentationMethod);
    }
      
    Pattern pattern = getSegmentalRepresentation(inputPattern, ndurations, noriginalNumberOfFrames);

    return pattern;
  }

  private static Pattern getSegmentalRepresentation(
    Pattern inputPattern,
    int[] ndurations,
    int noriginalNumberOfFrames)
  {
    // actual data
    float[][] foutputParameters =
      new float[1][m_noutputFeatureDimension];
      
    // Sums each segment's frames into its 39-wide block, walking frames in order so that segment i
    // covers the ndurations[i] frames after the previous segments. New Java float arrays start at
    // zero, so += needs no initialisation.
    float[][] finputParameters = inputPattern.getParameters();
    final int nnumberOfFrames = inputPattern.getNumOfFrames();
    
    int ncurrentFrame = 0;

    for (int i = 0; i < m_nnumberOfStates; ++i)
    {
      for (int j = 0; j < ndurations[i]; ++j)
      {
        for (int k = 0; k < m_ninputFeaturesOfInterestDimension; ++k)
          foutputParameters[0][i*m_ninputFeaturesOfInterestDimension + k] +=
            finputParameters[ncurrentFrame][k];
        ++ncurrentFrame;
      }
    }

    // Guards against durations that do not add up to the frame count; a shortfall would leave
    // trailing frames unused, and an excess would already have run past the array.
    if (nnumberOfFrames != ncurrentFrame)
      End.throwError(
        "nnumberOfFrames != ncurrentFrame: " + nnumberOfFrames + " != " + ncurrentFrame);

    // compute average in each segment
    ncurrentFrame = 0;

    for (int i = 0; i < m_nnumberOfStates; ++i)
    {
      // Turns each block's sum into a mean; a zero duration would divide by zero and give NaN,
      // which the segmentation helpers avoid for patterns of at least three frames.
      for (int k = 0; k < m_ninputFeaturesOfInterestDimension; ++k)
        foutputParameters[0][i*m_ninputFeaturesOfInterestDimension + k] /=
          ndurations[i];

      ++ncurrentFrame;
    }

    if (m_oshouldAddDuration)
    {
      if (m_ouseLogForDuration)
        foutputParameters[0][m_noutputFeatureDimension - 1] =
          (float) Math.log(noriginalNumberOfFrames);
      else
        foutputParameters[0][m_noutputFeatureDimension - 1] =
          (float) noriginalNumberOfFrames;
    }

    return new Pattern (foutputParameters);
  }

  private static int[] getViterbiSegmentationForTrainingSet(Pattern patternForViterbiSegmentation)
  {
    // --- do Viterbi --- //
    m_continuousHMM.getScoreUsingViterbi(patternForViterbiSegmentation);

    final String runLengthSegmentation =
      m_continuousHMM.getStateSequenceUsingRunLengthEncoding();
      
    final int[] ndurations =
      ContinuousHMM.getDurationInEachState(runLengthSegmentation);
    
    return ndurations;
  }

  private static int[] getViterbiSegmentationForTestSet(Pattern patternForViterbiSegmentation)
  {
    // Scoring the pattern against the whole set fills the N-best list whose indices and paths are
    // read below.
    m_setOfHMMs.findBestModelAndItsScore(patternForViterbiSegmentation);

    final int[] nbestHMMs =
      m_setOfHMMs.getHMMIndicesInNBestList();

    if (nbestHMMs.length != m_nN_inNBestList)
      End.throwError("nbestHMMs.length != m_nN_inNBestList -> " +
      nbestHMMs.length + " " + m_nN_inNBestList);

    final String[] runLengthSegmentations =
      m_setOfHMMs.getPathsOfNBestListUsingRunLengthEncodingAsStrings();

    int[] ndurations = new int[3];

    // --- average over N-Best list --- //
    for (int i = 0; i < m_nN_inNBestList; ++i)
    {
      final int[] ncurrentSegmentation =
        ContinuousHMM.getDurationInEachState(runLengthSegmentations[i]);
      
      for (int j = 0; j < m_nnumberOfStates; ++j)
        ndurations[j] += ncurrentSegmentation[j];
    }
            
    // Rounds each mean half up: durations 10, 11, 11, 12, 12 sum to 56, 56/5 = 11.2, and 0.5 +
    // 11.2 truncates to 11.
    for (int i = 0; i < m_nnumberOfStates; ++i)
      ndurations[i] = (int) (0.5 + ndurations[i]/(double) m_nN_inNBestList);

    // second pass
    for (int i = 0; i < m_nN_inNBestList; ++i)
    {
      final int[] ncurrentSegmentation =
        ContinuousHMM.getDurationInEachState(runLengthSegmentations[i]);

      for (int j = 0; j < m_nnumberOfStates; ++j)
      {
        // Deviation is taken from the rounded mean, not the exact one, before squaring into the
        // shared accumulator.
        double d = ncurrentSegmentation[j] - ndurations[j];
        m_dstandardDeviationOfDurations[j] += d*d;
      }
    }

    // Rounding can make the three means add up to more or fewer frames than the pattern has, so
    // they are adjusted to its frame count.
    return fixAverageViterbiSegmentation(
      ndurations,
      patternForViterbiSegmentation.getNumOfFrames());
  }
  
  private static int[] getUniformSegmentation(int nnumberOfFrames, int ndivisor)
  {
    final int[] ndurations = new int[ndivisor];
    // Integer division gives each segment the floor share, and the leftover frames go to
    // distributeRemainder. For example, 8 frames give 2, 2, 2 with remainder 2, which become 2, 3,
    // 3.
    final int ndividend = nnumberOfFrames/ndivisor;

    for (int i = 0; i < ndivisor; ++i)
    {
      ndurations[i] = ndividend;
    }
    
    final int nremainder = nnumberOfFrames % ndivisor;

    return distributeRemainder(ndurations, nremainder);
  }

  // falls back to the uniform segmentation if nnumberOfFrames < 10
  private static int[] get3x4x3Segmentation(int nnumberOfFrames, int ndivisor)
  {
    if (ndivisor != 3)
      End.throwError("Invalid ndivisor: " + ndivisor + ". Must be 3");

    final int[] ndurations = new int[3];

    // Below 10 frames the 3:4:3 split would give zero-length segments, so the uniform split is
    // used; 9 frames give 3, 3, 3.
    if (nnumberOfFrames < 10)
      return getUniformSegmentation(nnumberOfFrames, ndivisor);
    else
    {
      // Each tenth of the frames gives 3, 4 and 3 frames. For example, 25 frames give ndividend 2,
      // durations 6, 8, 6 and remainder 5, which distributeRemainder turns into 7, 10, 8.
      final int ndividend = nnumberOfFrames/10;

      ndurations[0] = 3*ndividend;
      ndurations[1] = 4*ndividend;
      ndurations[2] = 3*ndividend;

      final int nremainder = nnumberOfFrames - 10*ndividend;

      return distributeRemainder(ndurations, nremainder);
    }
  }

  private static int[] distributeRemainder(int[] ndurations, int nremainder)
  {
    int ndivisor = ndurations.length;
    
    if (ndivisor != 3)
      End.throwError("Invalid ndivisor: " + ndivisor + ". Must be 3");

    // start at the middle segment and cycle through the segments
    int nindex = 1;
    
    // Adds one frame at a time to indices 1, 2, 0, 1, 2 and so on, so the middle segment gets the
    // first extra frame and no segment gets two more than another from the remainder. The array is
    // modified in place and returned.
    while (nremainder > 0)
    {
      ++ndurations[nindex];
      --nremainder;
      nindex = (nindex + 1) % 3;
    }
    
    return ndurations;
  }
  
  private static int[] distributeRemainderOLD(
    int nnumberOfFrames,
    int[] ndurations,
    int nremainder)
  {
    int ndivisor = ndurations.length;
    Print.dialog(nremainder + " " + nnumberOfFrames);

    if (nremainder > 0)
    {
      // planned central element index
      int ncentralElementIndex = (ndivisor - 1)/2;
      ++ndurations[ncentralElementIndex];
      --nremainder;

      int noffset = 1;
      boolean oisAtRight = true;
      int nindex = ncentralElementIndex + noffset;

      while (nremainder > 0)
      {
        if ( nindex >= 0 && nindex < ndivisor)
        {
          ++ndurations[nindex];
          --nremainder;
        }

        if (!oisAtRight)
        {
          ++noffset;
          nindex = ncentralElementIndex;
        }

        // we actually alternate right left
        oisAtRight = !oisAtRight;
      }

      return ndurations;
    }
    else
      return ndurations;
  }

  private static void test()
  {
    for (int i = 7; i < 17; ++i)
      IO.DisplayVector(getUniformSegmentation(i, 7));

    System.exit(1);
    
    float[][] fdata =
    { { 1, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 },
      { 1, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 },
      { 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3 },
      { 1, 2, 1, 1, 1, 2, 2, 2, 3, 3, 3 } };

    final Pattern pattern =
      convertLongEnoughPattern(new Pattern(fdata), null, fdata.length);
    
    IO.DisplayMatrix(pattern.getParameters());
    System.exit(1);
  }

  private static int getClassNumber(String labels)
  {
    final TableOfLabels m_tableOfLabels = m_setOfHMMs.getTableOfLabels();
    final StringTokenizer stringTokenizer = new StringTokenizer(labels);
    final int n = stringTokenizer.countTokens();
    int nclass = -1;
    
    // we can actually test against multiple labels
    for (int i = 0; i < n; ++i)
    {
      final String label = stringTokenizer.nextToken();
      final int ncandidate =
        m_tableOfLabels.getEntry(label);

      if (nclass == -1)
        nclass = ncandidate;
      else
      {
        if (ncandidate != nclass)
          End.throwError(
            labels + " do not correspond to same entry in table!" +
            " One label has number = " + nclass + " and another = " + ncandidate);
      }
    }

    return nclass;
  }

  // assumes that there in total there should be ndesired_total_number_of_frames
  private static int[] fixAverageViterbiSegmentation(
    int[] ndurations,
    int ndesired_total_number_of_frames)
  {
    // Brings Viterbi-averaged durations to the given total; indexing wraps modulo 3, so exactly
    // three durations are expected.
    int ntotal = 0;
    
    for (int i = 0; i < ndurations.length; ++i)
      ntotal += ndurations[i];

    if (ntotal == ndesired_total_number_of_frames)
      return ndurations;
    else if (ntotal > ndesired_total_number_of_frames)
    {
      // remove cyclically, starting with the longer of the two outer segments
      int nneedToRemove = ntotal - ndesired_total_number_of_frames;
      // Starts removal at the longer outer segment, at index 2 on a tie. For example, [4, 6, 5]
      // with target 13 removes from index 2 and then index 0, giving [3, 6, 4].
      int nindex = ((ndurations[0] > ndurations[2]) ? 0 : 2);

      for (int i = 0; i < nneedToRemove; ++i)
      {
        // An empty segment is skipped without counting toward the removals, so no duration becomes
        // negative; the loop ends because the total exceeds the target and so some segment is
        // still non-empty.
        if (ndurations[nindex] != 0)
          --ndurations[nindex];
        else
          --i;

        nindex = (nindex + 1) % 3;
      }

      return ndurations;
    }
    else
    {
      int nexcess = ndesired_total_number_of_frames - ntotal;
      // A shortfall is filled the same way as an integer-division remainder, starting at the
      // middle segment.
      return distributeRemainder(ndurations, nexcess);
    }
  }
}
