package edu.ucsd.asr;

import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 *  Finds utterances in the signal of a capture line by the power (mean square
 *  of the samples) of short frames. The background noise is measured when the
 *  detector is built (the first 300 ms must be silence); a frame is speech when
 *  its power is 10 dB above it. An utterance ends after 300 ms of silence, or
 *  when it reaches its maximum duration; one shorter than the minimum is taken
 *  for a glitch and dropped.
 */
public class EnergyBasedVoiceActivityDetector implements Runnable
{
	private static final double m_dNOISE_MEASURE_SECONDS = 0.3;
	private static final double m_dENDING_SILENCE_SECONDS = 0.3;
	/** Silence kept around an utterance. */
	private static final double m_dMARGIN_SECONDS = 0.03;
	/** 10 dB */
	private static final double m_dTHRESHOLD_OVER_NOISE = 10.0;
	/** Lowest threshold: power of a signal of RMS 100 at 16 bits. */
	private static final double m_dMINIMUM_THRESHOLD_16BITS = 1.0e4;

	private AudioFormat m_audioFormat;
	private TargetDataLine m_targetDataLine;
	private EngineStates m_engineStates;
	private int m_nsamplesPerFrame;
	private int m_nmaximumFrames;
	private int m_nminimumFrames;
	private int m_nendingSilenceFrames;
	private int m_nmarginFrames;
	private double m_dsilencePowerThreshold;

	private Thread m_thread;
	private volatile boolean m_osearching;
	/** Frames of the detected utterance (with margins), null if none. */
	private LinkedList m_utteranceFrames;
	private int m_nspeechFramesInUtterance;
	private int m_nleadingSilenceFrames;

	public EnergyBasedVoiceActivityDetector(int nmaximumUtteranceDurationInMilliseconds,
		int nminimumUtteranceDurationInMilliseconds, int nframeDurationInMilliseconds,
		AudioFormat audioFormat)
	{
		this(audioFormat,
			Math.max(1, Math.round(audioFormat.getSampleRate() * nframeDurationInMilliseconds / 1000.0F)),
			nmaximumUtteranceDurationInMilliseconds / nframeDurationInMilliseconds,
			nminimumUtteranceDurationInMilliseconds / nframeDurationInMilliseconds,
			new EngineStates());
	}

	/**
	 *  Opens the capture line and measures the background noise.
	 */
	EnergyBasedVoiceActivityDetector(AudioFormat audioFormat, int nsamplesPerFrame,
		int nmaximumFrames, int nminimumFrames, EngineStates engineStates)
	{
		m_audioFormat = audioFormat;
		m_nsamplesPerFrame = nsamplesPerFrame;
		m_nmaximumFrames = nmaximumFrames;
		m_nminimumFrames = nminimumFrames;
		m_engineStates = engineStates;
		double dframesPerSecond = audioFormat.getSampleRate() / nsamplesPerFrame;
		m_nendingSilenceFrames = Math.max(1, (int) Math.round(m_dENDING_SILENCE_SECONDS * dframesPerSecond));
		m_nmarginFrames = (int) Math.round(m_dMARGIN_SECONDS * dframesPerSecond);

		DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
		if (!AudioSystem.isLineSupported(info)) {
			End.throwError("No capture line for " + audioFormat);
		}
		try {
			m_targetDataLine = (TargetDataLine) AudioSystem.getLine(info);
			m_targetDataLine.open(audioFormat);
		} catch (LineUnavailableException e) {
			End.throwError("Could not open the capture line: " + e.getMessage());
		}
		estimateNoise();
	}

	/**
	 *  Sets the threshold 10 dB above the mean power of 300 ms of capture.
	 */
	void estimateNoise()
	{
		int nframes = Math.max(1, (int) Math.round(m_dNOISE_MEASURE_SECONDS *
			m_audioFormat.getSampleRate() / m_nsamplesPerFrame));
		m_targetDataLine.start();
		m_targetDataLine.flush();
		double dnoise = 0;
		for (int i = 0; i < nframes; i++) {
			dnoise += getPower(readFrame()) / nframes;
		}
		m_targetDataLine.stop();
		int nbits = m_audioFormat.getSampleSizeInBits();
		double dminimum = m_dMINIMUM_THRESHOLD_16BITS * Math.pow(2, 2 * (nbits - 16));
		m_dsilencePowerThreshold = Math.max(dminimum, m_dTHRESHOLD_OVER_NOISE * dnoise);
	}

	double getSilencePowerThreshold()
	{
		return m_dsilencePowerThreshold;
	}

	void setSilencePowerThreshold(double dthreshold)
	{
		m_dsilencePowerThreshold = dthreshold;
	}

	/**
	 *  Starts capturing and looking for an utterance.
	 */
	public void initSearchForWord()
	{
		stopSearchingForWord();
		m_utteranceFrames = null;
		m_nspeechFramesInUtterance = 0;
		m_osearching = true;
		m_engineStates.setState(EngineStates.WAITING_FOR_SPEECH);
		m_targetDataLine.start();
		m_targetDataLine.flush();
		m_thread = new Thread(this, "EnergyBasedVoiceActivityDetector");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	/**
	 *  Blocks until an utterance ended or the search was stopped.
	 */
	public void waitForHavingEndOfWordDetected()
	{
		m_engineStates.waitWhileSearching();
	}

	/**
	 *  Stops capturing (an utterance found before is kept).
	 */
	public void stopSearchingForWord()
	{
		m_osearching = false;
		if (m_targetDataLine != null) {
			m_targetDataLine.stop();
		}
		if (m_thread != null && m_thread != Thread.currentThread()) {
			try {
				m_thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		m_thread = null;
		if (m_engineStates.getState() != EngineStates.END_OF_WORD_DETECTED) {
			m_engineStates.setState(EngineStates.STOPPED);
		}
	}

	/**
	 *  The samples of the last utterance found, with a little silence around
	 *  them, or null if none.
	 */
	public int[] getSamplesOfDetectedUtterance()
	{
		if (m_utteranceFrames == null) {
			return null;
		}
		int[] nsamples = new int[m_utteranceFrames.size() * m_nsamplesPerFrame];
		int i = 0;
		for (Object frame : m_utteranceFrames) {
			System.arraycopy((int[]) frame, 0, nsamples, i, m_nsamplesPerFrame);
			i += m_nsamplesPerFrame;
		}
		return nsamples;
	}

	/**
	 *  Number of frames from the first to the last speech frame of the last
	 *  utterance found (0 if none).
	 */
	int getNumberOfSpeechFramesOfDetectedUtterance()
	{
		return m_utteranceFrames == null ? 0 : m_nspeechFramesInUtterance;
	}

	/**
	 *  Number of silence frames kept before the speech of the last utterance.
	 */
	int getNumberOfLeadingSilenceFrames()
	{
		return m_nleadingSilenceFrames;
	}

	public void closeCaptureLine()
	{
		stopSearchingForWord();
		m_targetDataLine.close();
	}

	/**
	 *  The search: frames before speech are kept only as the leading margin.
	 */
	public void run()
	{
		LinkedList frames = new LinkedList();
		int nspeechFrames = 0;
		int nsilenceFramesAfterSpeech = 0;
		int nleadingSilenceFrames = 0;
		boolean oinSpeech = false;
		while (m_osearching) {
			int[] frame = readFrame();
			if (frame == null) {
				break;
			}
			boolean ospeech = getPower(frame) > m_dsilencePowerThreshold;
			frames.add(frame);
			if (!oinSpeech) {
				if (ospeech) {
					oinSpeech = true;
					nspeechFrames = 1;
					nsilenceFramesAfterSpeech = 0;
					nleadingSilenceFrames = frames.size() - 1;
					m_engineStates.setState(EngineStates.CAPTURING_SPEECH);
				} else if (frames.size() > m_nmarginFrames) {
					frames.removeFirst();
				}
				continue;
			}
			if (ospeech) {
				nspeechFrames += nsilenceFramesAfterSpeech + 1;
				nsilenceFramesAfterSpeech = 0;
			} else {
				nsilenceFramesAfterSpeech++;
			}
			boolean otooLong = nspeechFrames >= m_nmaximumFrames;
			if (nsilenceFramesAfterSpeech >= m_nendingSilenceFrames || otooLong) {
				if (nspeechFrames >= m_nminimumFrames) {
					//keep the leading margin, the speech and the trailing margin
					int nkeep = frames.size() - nsilenceFramesAfterSpeech + Math.min(m_nmarginFrames, nsilenceFramesAfterSpeech);
					while (frames.size() > nkeep) {
						frames.removeLast();
					}
					m_utteranceFrames = frames;
					m_nspeechFramesInUtterance = nspeechFrames;
					m_nleadingSilenceFrames = nleadingSilenceFrames;
					m_osearching = false;
					m_engineStates.setState(EngineStates.END_OF_WORD_DETECTED);
					return;
				}
				//a glitch: look again, keeping the last frames as margin
				oinSpeech = false;
				while (frames.size() > m_nmarginFrames) {
					frames.removeFirst();
				}
				m_engineStates.setState(EngineStates.WAITING_FOR_SPEECH);
			}
		}
	}

	/**
	 *  One frame of samples from the capture line, null if the line stopped.
	 */
	private int[] readFrame()
	{
		int nbytes = m_nsamplesPerFrame * m_audioFormat.getFrameSize();
		byte[] buffer = new byte[nbytes];
		int nread = 0;
		while (nread < nbytes) {
			int n = m_targetDataLine.read(buffer, nread, nbytes - nread);
			if (n <= 0) {
				return null;
			}
			nread += n;
		}
		int[] nsamples = Audio.toIntegers(buffer, nbytes, m_audioFormat);
		if (m_audioFormat.getChannels() == 1) {
			return nsamples;
		}
		//first channel only
		int[] nfirst = new int[m_nsamplesPerFrame];
		for (int i = 0; i < nfirst.length; i++) {
			nfirst[i] = nsamples[i * m_audioFormat.getChannels()];
		}
		return nfirst;
	}

	private static double getPower(int[] frame)
	{
		if (frame == null) {
			return 0;
		}
		double dsum = 0;
		for (int i = 0; i < frame.length; i++) {
			dsum += (double) frame[i] * frame[i];
		}
		return dsum / frame.length;
	}

} // edu.ucsd.asr.EnergyBasedVoiceActivityDetector
