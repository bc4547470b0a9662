package edu.ucsd.asr;

import javax.sound.sampled.AudioFormat;

/**
 * Recognizes isolated words as they are spoken: each getWord() captures one word from the
 * capture line (SpeechCaptureWithSilenceDetection), computes its features with the pattern
 * generator of the HMM set and returns the label of the HMM with the best Viterbi score.
 * The capture line is opened and the background noise measured when this is built.
 */
public class OnLineIsolatedWordsRecognizer {

  /** Chunks of 10 ms. */
  private static final double m_dCHUNK_DURATION_IN_SECONDS = 0.01;

  private SetOfPlainContinuousHMMs m_setOfHMMs;
  private PatternGenerator m_patternGenerator;
  private TableOfLabels m_tableOfLabels;
  private AudioFormat m_audioFormat;
  private int m_nsamplesPerChunk;
  private int[] m_nsoundSamples;
  private SpeechCaptureWithSilenceDetection m_speechCapture;

  private int[] m_nspeechWithoutSilence;
  private String m_nbestList = "";
  private long m_ntimeSpentToRecognizeLastWord;
  private double m_ddurationOfLastWord;

  /**
   * Reads the HMMs (zip written by SetOfHMMs.writeToJARFile) and opens the capture line at the
   * sampling rate of their pattern generator; a word lasts at most the given seconds.
   */
  public OnLineIsolatedWordsRecognizer(String jarFileName, double dmaximumWordDurationInSeconds) {
    m_setOfHMMs = new SetOfPlainContinuousHMMs(jarFileName);
    m_setOfHMMs.enableNBestListGeneration(true);
    m_patternGenerator = m_setOfHMMs.getPatternGenerator();
    m_tableOfLabels = m_setOfHMMs.getTableOfLabels();
    double dsamplingRate = m_patternGenerator.getSpeechSamplingRate();
    m_audioFormat = Audio.getDefaultAudioFormat((float) dsamplingRate);
    m_nsamplesPerChunk = (int) Math.round(m_dCHUNK_DURATION_IN_SECONDS * dsamplingRate);
    int nchunks = (int) Math.ceil(dmaximumWordDurationInSeconds / m_dCHUNK_DURATION_IN_SECONDS);
    m_nsoundSamples = new int[nchunks * m_nsamplesPerChunk];
    m_speechCapture = new SpeechCaptureWithSilenceDetection(m_nsoundSamples, m_nsamplesPerChunk,
        m_audioFormat, new EngineStates());
  }

  /**
   * Blocks until a word was spoken (or stop() was called) and returns the label of the best
   * HMM; "" if only silence was heard.
   */
  public String getWord() {
    m_speechCapture.initCapture();
    m_speechCapture.waitForHavingEndOfWordDetected();
    m_speechCapture.stopCapture();
    long nstartTime = System.currentTimeMillis();
    int nchunks = m_speechCapture.getNumberOfCurrentlyValidChunks();
    if (nchunks < 1) {
      m_nspeechWithoutSilence = null;
      m_nbestList = "";
      m_ddurationOfLastWord = 0;
      m_ntimeSpentToRecognizeLastWord = System.currentTimeMillis() - nstartTime;
      return "";
    }
    m_nspeechWithoutSilence = new int[nchunks * m_nsamplesPerChunk];
    System.arraycopy(m_nsoundSamples, 0, m_nspeechWithoutSilence, 0, m_nspeechWithoutSilence.length);
    m_ddurationOfLastWord = m_nspeechWithoutSilence.length / (double) m_audioFormat.getSampleRate();

    Pattern pattern = m_patternGenerator.getPattern(new Audio(m_nspeechWithoutSilence, m_audioFormat));
    m_setOfHMMs.findBestModelAndItsScore(pattern);
    String bestLabel = m_tableOfLabels.getFirstLabel(m_setOfHMMs.getBestModel());

    int[] nindices = m_setOfHMMs.getHMMIndicesInNBestList();
    float[] fscores = m_setOfHMMs.getScoresOfNBestList();
    StringBuffer nbestList = new StringBuffer();
    for (int i = 0; i < nindices.length; i++) {
      if (i > 0) {
        nbestList.append("  ");
      }
      nbestList.append((i + 1) + ". " + m_tableOfLabels.getFirstLabel(nindices[i]) + " (" + IO.format(fscores[i]) + ")");
    }
    m_nbestList = nbestList.toString();
    m_ntimeSpentToRecognizeLastWord = System.currentTimeMillis() - nstartTime;
    return bestLabel;
  }

  /** The HMMs of the last word sorted by score: "1. label (score)  2. label (score) ...". */
  public String getNBestList() {
    return m_nbestList;
  }

  /** From the end of the capture to the result (features and scoring). */
  public long getTimeSpentToRecognizeLastWordInMilliseconds() {
    return m_ntimeSpentToRecognizeLastWord;
  }

  public double getDurationOfLastRecognizedWordInSeconds() {
    return m_ddurationOfLastWord;
  }

  /** Power (mean square of a chunk's samples) above which a chunk is speech. */
  public double getSilencePowerThreshold() {
    return m_speechCapture.getSilencePowerThreshold();
  }

  public void setSilencePowerThreshold(double dthreshold) {
    m_speechCapture.setSilencePowerThreshold(dthreshold);
  }

  /** The samples of the last word without the silence around it, null if none was heard. */
  public int[] getSpeechWithoutSilenceOfLastWord() {
    return m_nspeechWithoutSilence;
  }

  /** The whole capture buffer: the last word at its start, then what earlier words left there. */
  public int[] getAllSpeechSamples() {
    return m_nsoundSamples.clone();
  }

  /** Ends a capture in progress (a blocked getWord() returns) and releases the capture line. */
  public void stop() {
    m_speechCapture.closeCapture();
  }
}
