package edu.ucsd.asr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 *  Speech samples held in memory with their format (linear PCM, 8 or 16 bits).
 *  Files are read by AudioFileReader: RIFF wave, NIST SPHERE (TIMIT, TIDIGITS)
 *  and headerless 16 kHz 16-bit .raw files.
 */
public class Audio
{
	private AudioFormat m_audioFormat;
	private byte[] m_bytes;

	/**
	 *  Reads a wave, SPHERE or headerless (16 kHz, 16 bits) file.
	 */
	public Audio(String fileName)
	{
		this(AudioFileReader.getAudioInputStream(fileName));
	}

	public Audio(AudioInputStream audioInputStream)
	{
		AudioFormat format = audioInputStream.getFormat();
		//other encodings (e.g. u-law) are converted to linear PCM
		if (!format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) &&
				!format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
			AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16,
				format.getChannels(), true, false);
			audioInputStream = AudioSystem.getAudioInputStream(pcm, audioInputStream);
			format = pcm;
		}
		m_audioFormat = format;
		try {
			m_bytes = readAll(audioInputStream);
			audioInputStream.close();
		} catch (IOException e) {
			End.throwError("Could not read audio: " + e.getMessage());
		}
	}

	/**
	 *  Samples given as integers, one per channel in each frame.
	 */
	public Audio(int[] nsamples, AudioFormat audioFormat)
	{
		m_audioFormat = audioFormat;
		int nbytesPerSample = audioFormat.getSampleSizeInBits() / 8;
		boolean obigEndian = audioFormat.isBigEndian();
		boolean ounsigned = audioFormat.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
		m_bytes = new byte[nsamples.length * nbytesPerSample];
		for (int i = 0; i < nsamples.length; i++) {
			int x = nsamples[i];
			if (nbytesPerSample == 1) {
				m_bytes[i] = (byte) (ounsigned ? x + 128 : x);
			} else if (obigEndian) {
				m_bytes[2 * i] = (byte) (x >> 8);
				m_bytes[2 * i + 1] = (byte) x;
			} else {
				m_bytes[2 * i] = (byte) x;
				m_bytes[2 * i + 1] = (byte) (x >> 8);
			}
		}
	}

	/**
	 *  Linear PCM, signed, 16 bits, mono, little-endian at the given rate.
	 */
	public static AudioFormat getDefaultAudioFormat(float fsamplingRate)
	{
		return new AudioFormat(fsamplingRate, 16, 1, true, false);
	}

	/**
	 *  The samples as integers (interleaved if more than one channel).
	 */
	public int[] getAudioDataAsIntegers()
	{
		return toIntegers(m_bytes, m_bytes.length, m_audioFormat);
	}

	/**
	 *  Decodes the first nlength bytes of linear PCM (8 or 16 bits) into integers.
	 */
	static int[] toIntegers(byte[] bytes, int nlength, AudioFormat audioFormat)
	{
		int nbytesPerSample = audioFormat.getSampleSizeInBits() / 8;
		if (nbytesPerSample != 1 && nbytesPerSample != 2) {
			End.throwError("Only 8 and 16 bits per sample are supported, not " +
				audioFormat.getSampleSizeInBits());
		}
		boolean obigEndian = audioFormat.isBigEndian();
		boolean ounsigned = audioFormat.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
		int[] nsamples = new int[nlength / nbytesPerSample];
		for (int i = 0; i < nsamples.length; i++) {
			if (nbytesPerSample == 1) {
				nsamples[i] = ounsigned ? (bytes[i] & 0xff) - 128 : bytes[i];
			} else if (obigEndian) {
				nsamples[i] = (bytes[2 * i] << 8) | (bytes[2 * i + 1] & 0xff);
			} else {
				nsamples[i] = (bytes[2 * i + 1] << 8) | (bytes[2 * i] & 0xff);
			}
		}
		return nsamples;
	}

	AudioFormat getAudioFormat()
	{
		return m_audioFormat;
	}

	byte[] getBytes()
	{
		return m_bytes;
	}

	AudioInputStream getAudioInputStream()
	{
		return new AudioInputStream(new ByteArrayInputStream(m_bytes), m_audioFormat,
			m_bytes.length / m_audioFormat.getFrameSize());
	}

	static byte[] readAll(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = inputStream.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

} // edu.ucsd.asr.Audio
