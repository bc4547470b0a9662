package edu.ucsd.asr;

import javax.sound.sampled.AudioFormat;

/**
 *  Captures one word at a time into the caller's buffer, in chunks of samples,
 *  with the energy-based end-of-word detection of EnergyBasedVoiceActivityDetector.
 *  The capture line is opened and the noise measured when this is built; the
 *  longest word fills the buffer.
 */
public class SpeechCaptureWithSilenceDetection
{
	/** Words shorter than this are glitches. */
	private static final double m_dMINIMUM_WORD_SECONDS = 0.1;

	private int[] m_nbuffer;
	private int m_nsamplesPerChunk;
	private int m_nmaximumWordDurationInChunks;
	private int m_nvalidChunks;
	private EnergyBasedVoiceActivityDetector m_detector;

	public SpeechCaptureWithSilenceDetection(int[] nbuffer, int nsamplesPerChunk,
		AudioFormat audioFormat, EngineStates engineStates)
	{
		m_nbuffer = nbuffer;
		m_nsamplesPerChunk = nsamplesPerChunk;
		m_nmaximumWordDurationInChunks = nbuffer.length / nsamplesPerChunk;
		//the shortest word is never longer than the longest
		int nminimumChunks = Math.min(m_nmaximumWordDurationInChunks,
			(int) Math.ceil(m_dMINIMUM_WORD_SECONDS * audioFormat.getSampleRate() / nsamplesPerChunk));
		m_detector = new EnergyBasedVoiceActivityDetector(audioFormat, nsamplesPerChunk,
			m_nmaximumWordDurationInChunks, nminimumChunks, engineStates);
	}

	/**
	 *  Starts capturing and looking for a word.
	 */
	public void initCapture()
	{
		m_nvalidChunks = 0;
		m_detector.initSearchForWord();
	}

	public int getMaximumWordDurationInChunks()
	{
		return m_nmaximumWordDurationInChunks;
	}

	/**
	 *  Blocks until the end of a word was detected (or the capture stopped),
	 *  then puts the word's chunks at the start of the buffer.
	 */
	public void waitForHavingEndOfWordDetected()
	{
		m_detector.waitForHavingEndOfWordDetected();
		int[] nsamples = m_detector.getSamplesOfDetectedUtterance();
		if (nsamples == null) {
			m_nvalidChunks = 0;
			return;
		}
		//the word without the leading silence margin, at most a full buffer
		int nstart = m_detector.getNumberOfLeadingSilenceFrames() * m_nsamplesPerChunk;
		m_nvalidChunks = Math.min(m_nmaximumWordDurationInChunks,
			m_detector.getNumberOfSpeechFramesOfDetectedUtterance());
		System.arraycopy(nsamples, nstart, m_nbuffer, 0, m_nvalidChunks * m_nsamplesPerChunk);
	}

	public void stopCapture()
	{
		m_detector.stopSearchingForWord();
	}

	/**
	 *  Stops capturing and releases the capture line.
	 */
	public void closeCapture()
	{
		m_detector.closeCaptureLine();
	}

	/**
	 *  Chunks of speech in the buffer (0 when only silence was heard).
	 */
	public int getNumberOfCurrentlyValidChunks()
	{
		return m_nvalidChunks;
	}

	public double getSilencePowerThreshold()
	{
		return m_detector.getSilencePowerThreshold();
	}

	public void setSilencePowerThreshold(double dthreshold)
	{
		m_detector.setSilencePowerThreshold(dthreshold);
	}

} // edu.ucsd.asr.SpeechCaptureWithSilenceDetection
