/*
 * Runs an interactive loop that captures speech with the energy-based voice activity detector,
 * then plots and plays back each detected utterance. A 16-bit mono signed little-endian PCM format
 * at 8 kHz is built first and shared by the detector and by the Audio objects used for playback.
 * Each pass calls initSearchForWord, waitForHavingEndOfWordDetected and stopSearchingForWord in
 * that order before fetching the samples, and passes that return null are skipped. After 300
 * passes the capture line is closed and the process exits.
 */
package debug;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioPlayer;
import edu.ucsd.asr.EnergyBasedVoiceActivityDetector;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;

import javax.sound.sampled.AudioFormat;

/**
 *  Plays the signal locally to verify that the energy based voice activity
 *  detector works and renders a 1-D plot of the detected signal.
 */
public class EnergyBasedVoiceActivityDetectorTest
{
   /**
    *  Tests this class.
    */
   public static void main(String[] args)
   {
      AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
      float sampleRate = 8000.0F;
      int sampleSizeInBits = 16;
      int channels = 1;
      // With one channel of 16-bit samples this gives 1*16/8 = 2 bytes per frame.
      int frameSizeInBytes = channels*sampleSizeInBits/8;
      float frameRate = sampleRate;
      boolean bigEndian = false;
      AudioFormat audioFormat = new AudioFormat(encoding, sampleRate,
         sampleSizeInBits, channels, frameSizeInBytes, frameRate, bigEndian);
      int numberOfBytesPerFrame = audioFormat.getFrameSize();
      // The 2 bytes per frame divided by 2 bytes per sample give one sample per frame.
      int numberOfSamplesPerFrame = numberOfBytesPerFrame/
         (audioFormat.getSampleSizeInBits()/8);
      int maximumWordDurationInSamples = 2*(int)sampleRate;  // = 2 sec.
      // 2*8000 samples times one sample per frame gives a buffer of 16000 ints.
      int[] soundSamples = new int[maximumWordDurationInSamples*
         numberOfSamplesPerFrame];
      int maximumUtteranceDurationInMilliseconds = 5000;  // = 5 sec.
      int minimumUtteranceDurationInMilliseconds = 100;
      int frameDurationInMilliseconds = 10;
      EnergyBasedVoiceActivityDetector energyBasedVoiceActivityDetector =
         new EnergyBasedVoiceActivityDetector(
         maximumUtteranceDurationInMilliseconds,
         minimumUtteranceDurationInMilliseconds, frameDurationInMilliseconds,
         audioFormat);
      int counter = 0;
      // The post-increment compares before adding, so the body runs 300 times with counter going
      // from 1 to 300.
      while (counter++ < 300)
      {
         System.out.println("searching word for the time number = " + counter);
         energyBasedVoiceActivityDetector.initSearchForWord();
         energyBasedVoiceActivityDetector.waitForHavingEndOfWordDetected();
         energyBasedVoiceActivityDetector.stopSearchingForWord();
         int[] speechWithoutSilence =
            energyBasedVoiceActivityDetector.getSamplesOfDetectedUtterance();
         // A null result means no utterance came back for this pass, so the loop starts the next
         // search without plotting or playing anything.
         if (speechWithoutSilence == null)
            continue;
         System.out.println("nspeechWithoutSilence.length = " +
            speechWithoutSilence.length);
         MatlabInterfacer.plotArray(speechWithoutSilence, "speech", 1);
         Audio audio = new Audio(speechWithoutSilence, audioFormat);
         System.out.println("playing...");
         AudioPlayer.play(audio);
         IO.pause();
      }
      energyBasedVoiceActivityDetector.closeCaptureLine();
      System.exit(1);
   }
}
