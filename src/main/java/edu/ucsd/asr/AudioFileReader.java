/*
 * Opens an audio file as an AudioInputStream, choosing the reader from the file's first seven
 * bytes. A NIST SPHERE header is parsed here. RIFF, FORM and .snd files go to AudioSystem, and any
 * other file is read as headerless samples in a default format. For SPHERE, the fixed 16-byte
 * start gives the header size and the rest of the header is then consumed, so the returned stream
 * starts at the first sample. Errors are reported through End.throwError.
 */
package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 *  Opens audio files: NIST SPHERE (as in TIMIT and TIDIGITS), the formats of
 *  AudioSystem (RIFF wave, AIFF, AU) and headerless files (16 kHz, 16 bits,
 *  mono, little-endian unless a format is given).
 */
public class AudioFileReader
{
	/**
	 *  The kind of file is told by its first bytes.
	 */
	public static AudioInputStream getAudioInputStream(String fileName)
	{
		// Seven bytes is the length of the SPHERE tag "NIST_1A". A shorter file gives a shorter
		// magic string, and an empty file an empty one, and neither matches a tag.
		byte[] start = new byte[7];
		try {
			FileInputStream fileInputStream = new FileInputStream(fileName);
			int n = fileInputStream.read(start);
			fileInputStream.close();
			String magic = (n > 0) ? new String(start, 0, n, "ISO-8859-1") : "";
			if (magic.equals("NIST_1A")) {
				return getAudioInputStreamFromSPHEREFile(fileName);
			}
			if (magic.startsWith("RIFF") || magic.startsWith("FORM") || magic.startsWith(".snd")) {
				return AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			}
		} catch (IOException e) {
			End.throwError("Could not read " + fileName + ": " + e.getMessage());
		} catch (UnsupportedAudioFileException e) {
			End.throwError("Unsupported audio file " + fileName + ": " + e.getMessage());
		}
		// Anything not matched above is read as 16 kHz, 16-bit, mono, signed little-endian
		// samples, including files shorter than four bytes.
		return getAudioInputStreamFromRAWFile(fileName, Audio.getDefaultAudioFormat(16000.0F));
	}

	/**
	 *  A file of samples only, in the given format.
	 */
	public static AudioInputStream getAudioInputStreamFromRAWFile(String fileName, AudioFormat audioFormat)
	{
		File file = new File(fileName);
		if (!file.isFile()) {
			End.throwError("Could not find file " + fileName);
		}
		try {
			// The frame length is the file size over the frame size: a 32000-byte file with the
			// default 2-byte frames gives 16000 frames, one second at 16 kHz.
			return new AudioInputStream(new BufferedInputStream(new FileInputStream(file)), audioFormat,
				file.length() / audioFormat.getFrameSize());
		} catch (IOException e) {
			End.throwError("Could not read " + fileName + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 *  NIST SPHERE: "NIST_1A", the header size in bytes, then "name -type value"
	 *  lines up to "end_head"; the samples follow the header.
	 */
	private static AudioInputStream getAudioInputStreamFromSPHEREFile(String fileName) throws IOException
	{
		InputStream inputStream = new BufferedInputStream(new FileInputStream(fileName));
		byte[] firstLines = new byte[16];
		// The first 16 bytes hold the tag and the header size as text, e.g. "NIST_1A" then "1024".
		// The tokenizer skips the tag and parses the size.
		readFully(inputStream, firstLines, fileName);
		StringTokenizer tokenizer = new StringTokenizer(new String(firstLines, "ISO-8859-1"));
		tokenizer.nextToken();
		int nheaderSize = Integer.parseInt(tokenizer.nextToken());
		byte[] rest = new byte[nheaderSize - 16];
		// Reading all the remaining header bytes leaves inputStream at the first sample byte.
		readFully(inputStream, rest, fileName);

		// These defaults hold when the header omits a field: 16 kHz, mono, 2 bytes per sample,
		// byte format "01". A sample count of -1 marks it as absent.
		float fsampleRate = 16000.0F;
		int nchannels = 1;
		int nbytesPerSample = 2;
		long nsampleCount = -1;
		String byteFormat = "01";
		String coding = "pcm";
		String[] lines = new String(rest, "ISO-8859-1").split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Splitting into at most three fields (name, type, value) keeps a value that contains
			// blanks whole.
			String[] fields = lines[i].trim().split("\\s+", 3);
			if (fields[0].equals("end_head")) {
				break;
			}
			if (fields.length < 3) {
				continue;
			}
			String value = fields[2].trim();
			if (fields[0].equals("sample_rate")) {
				fsampleRate = Float.parseFloat(value);
			} else if (fields[0].equals("channel_count")) {
				nchannels = Integer.parseInt(value);
			} else if (fields[0].equals("sample_n_bytes")) {
				nbytesPerSample = Integer.parseInt(value);
			} else if (fields[0].equals("sample_count")) {
				nsampleCount = Long.parseLong(value);
			} else if (fields[0].equals("sample_byte_format")) {
				byteFormat = value;
			} else if (fields[0].equals("sample_coding")) {
				coding = value;
			}
		}
		AudioFormat audioFormat;
		// Mu-law gets 8-bit frames of one byte per channel, and the Audio constructor converts
		// such streams to 16-bit PCM.
		if (coding.startsWith("ulaw") || coding.startsWith("mu-law")) {
			audioFormat = new AudioFormat(AudioFormat.Encoding.ULAW, fsampleRate, 8, nchannels,
				nchannels, fsampleRate, false);
		} else if (coding.equals("pcm") && (nbytesPerSample == 1 || nbytesPerSample == 2)) {
			// Only the byte format "10" gives big-endian samples.
			audioFormat = new AudioFormat(fsampleRate, 8 * nbytesPerSample, nchannels, true,
				byteFormat.equals("10"));
		} else {
			inputStream.close();
			End.throwError(fileName + ": SPHERE sample coding " + coding + " with " + nbytesPerSample +
				" bytes per sample is not supported (decompress it first)");
			return null;
		}
		// Without a sample_count, the frame count comes from the bytes after the header: a
		// 33024-byte file with a 1024-byte header and 2-byte frames gives 16000 frames.
		long nframes = (nsampleCount >= 0) ? nsampleCount :
			(new File(fileName).length() - nheaderSize) / audioFormat.getFrameSize();
		return new AudioInputStream(inputStream, audioFormat, nframes);
	}

	private static void readFully(InputStream inputStream, byte[] buffer, String fileName) throws IOException
	{
		int ntotal = 0;
		// One read may return fewer bytes than asked, so reading repeats until the buffer is full.
		// A negative count means the file ended first.
		while (ntotal < buffer.length) {
			int n = inputStream.read(buffer, ntotal, buffer.length - ntotal);
			if (n < 0) {
				End.throwError(fileName + ": truncated SPHERE header");
			}
			ntotal += n;
		}
	}

} // edu.ucsd.asr.AudioFileReader
