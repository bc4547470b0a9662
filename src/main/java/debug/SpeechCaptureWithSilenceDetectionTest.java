package debug;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioPlayer;
import edu.ucsd.asr.EngineStates;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.SpeechCaptureWithSilenceDetection;
import edu.ucsd.asr.TableOfLabels;

import javax.sound.sampled.AudioFormat;

/**
 * This is the test driver for SpeechCaptureWithSilenceDetection.
 * It allows prompting the user to say a digit, and waits for
 * results. After a digit is spoken, the class
 * returns an integer representing that digit, by attaching 
 * to an existing instance of SpeechCaptureWithSilenceDetection,
 * referenced by m_rts.
 * @see SpeechCaptureWithSilenceDetection
 */
public class SpeechCaptureWithSilenceDetectionTest {

  private static EngineStates m_engineStates = new EngineStates();
  private static SpeechCaptureWithSilenceDetection m_rts;
  private static AudioFormat m_audioFormat;
  private static PatternGenerator m_patternGenerator;
  private static SetOfPlainContinuousHMMs m_setOfHMMs;
  private static TableOfLabels m_tableOfLabels;

  //////////////////////////////////////////////////////////////////////////////
  // class variables
  //////////////////////////////////////////////////////////////////////////////
  private static int m_nnumberOfSamplesPerChunk = 80;
  /**
   * Holds 1000 samples, which is 12 whole chunks of 80 (960 samples). getDigit copies
   * numberOfChunks*80 samples from it, so more than 12 valid chunks exceed the buffer.
   */
  private static int[] m_nsoundSamples = new int[1000]; // buffer for the captured samples

  public static void main(String[] args){

    // Exactly one argument, the HMM file. Anything else prints the usage and exits with status 1.
    if( args.length != 1 ) {
      Print.dialog( "Usage: SpeechCaptureWithSilenceDetectionTest <HMM file name (ex: hmms.zip)>" );
      System.exit( 1 );
    }

    String jarFileName = args[0];

    // read HMMs
    m_setOfHMMs = new SetOfPlainContinuousHMMs( jarFileName );
    m_setOfHMMs.enableNBestListGeneration( false );
    m_patternGenerator     = m_setOfHMMs.getPatternGenerator();
    // Capture uses the sampling rate reported by the models' pattern generator, so recorded audio
    // matches the rate the features are computed for.
    double dsamplingRate   = m_patternGenerator.getSpeechSamplingRate();
    // audio format for audio capture 
    m_audioFormat = Audio.getDefaultAudioFormat( (float)dsamplingRate );
    m_tableOfLabels = m_setOfHMMs.getTableOfLabels();

    // class specifically written for doing speech recognition 
    // of digits in real time
    m_rts = new SpeechCaptureWithSilenceDetection
          ( m_nsoundSamples, m_nnumberOfSamplesPerChunk, m_audioFormat, m_engineStates );
    }

  public void stopCaptureOfDigitsRecognizer() {
    if( m_rts != null ) {
      m_rts.stopCapture();
    }
  }

  /**
   * Capture Speech and return recognized digit.
   */
  public static int getDigit() {

    // -1 means no result: either main has not built the capture object, or only silence was
    // recorded.
    if( m_rts == null ) {
      return( -1 );
    }

    m_rts.initCapture();
    m_rts.getMaximumWordDurationInChunks();

    // method call blocks (i.e. doesn't return) until user stops speaking
    System.out.println( "recording..." );
    m_rts.waitForHavingEndOfWordDetected();

    // after user stops speaking, stop capturing the audio
    m_rts.stopCapture();

    // how many chunks of audio data do we have available?
    int nnumberOfChunks = m_rts.getNumberOfCurrentlyValidChunks();
    // Timing starts after capture stops, so the reported total leaves out recording time.
    long startTime = System.currentTimeMillis();

    // if we have silence only, return -1
    if( nnumberOfChunks < 1 ) {
      return -1;
    }

    // initialize array that will contain only actual data, not silence
    int[] nspeechWithoutSilence = new int[m_nnumberOfSamplesPerChunk*nnumberOfChunks];
    // Copies only the valid chunks and drops the unused tail of the buffer.
    System.arraycopy( m_nsoundSamples, 0, nspeechWithoutSilence, 0, m_nnumberOfSamplesPerChunk*nnumberOfChunks );

    // the audio is created and set in place (pointer semantics)
    long tempStartTime = System.currentTimeMillis();
    Audio speech = new Audio( nspeechWithoutSilence, m_audioFormat );
    long tempEndTime = System.currentTimeMillis();
    System.out.println( "Delay for constructing Speech object = " + ( tempEndTime - tempStartTime ) + " milliseconds." );

    // play audio
    System.out.println( "playing..." );
    // Playback counts toward the final total but not toward the feature or model delays.
    AudioPlayer.play( speech );

    // extract features from speech audio stored in speech object
    tempStartTime = System.currentTimeMillis();
    Pattern pattern = m_patternGenerator.getPattern( speech );
    tempEndTime = System.currentTimeMillis();
    System.out.println( "Delay for extracting features = " + ( tempEndTime - tempStartTime ) + " milliseconds." );

    // digit recognition: find the best models
    tempStartTime = System.currentTimeMillis();
    m_setOfHMMs.findBestModelAndItsScore( pattern );
    int nbestModel = m_setOfHMMs.getBestModel();
    // The best model's index is returned as the digit, which holds only when the model at index n
    // stands for digit n.
    int ndigit = nbestModel;
    tempEndTime = System.currentTimeMillis();
    System.out.println( "Delay for comparing models = " + ( tempEndTime - tempStartTime ) + " milliseconds." );

    long finalTime = System.currentTimeMillis();
    // output the recognition result
    System.out.println( "You said = " + ndigit + " and I took " + ( finalTime - startTime )
                      + " milliseconds to recognize it."
                      );
    // return digit
    return( ndigit );
  }
}
