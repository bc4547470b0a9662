/*
 * Records a fixed number of seconds from an audio capture line and plays the bytes back on an
 * output line. Both lines use one format: 8 kHz, 16-bit, mono, signed, big-endian PCM. init does
 * all of this in one pass: it builds the format, looks up and opens both lines, records into a
 * single array, then plays it and closes the lines. The Class objects for the two line types are
 * looked up once and kept in static fields. main runs init again and again.
 */
package various;

import java.applet.Applet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class RecorderPlayback extends Applet {
	private static final int m_ntimeInSeconds = 5;

	public void init() {
		AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
		float fsampleRate = 8000.0f;
		int nsampleSizeInBits = 16;
		int nchannels = 1;
		// 1 channel * 16 bits / 8 = 2 bytes per frame.
		int frameSizeInBytes = nchannels * nsampleSizeInBits / 8;
		float fframeRate = fsampleRate;
		boolean obigEndian = true;
		AudioFormat audioFormat =
			new AudioFormat(
				encoding,
				fsampleRate,
				nsampleSizeInBits,
				nchannels,
				frameSizeInBytes,
				fframeRate,
				obigEndian);
		System.out.println("Audio format = " + audioFormat.toString());

		TargetDataLine targetDataLine = null;
		SourceDataLine sourceDataLine = null;
		// The first call loads the class by name and stores it in the static field, so later calls
		// reuse it.
		Class targetLineClass = targetDataLineClass;
		if (targetLineClass == null) {
			try {
				targetLineClass =
					Class.forName("javax.sound.sampled.TargetDataLine");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			targetDataLineClass = targetLineClass;
		}
		DataLine.Info targetDataLineInfo =
			new DataLine.Info(targetLineClass, audioFormat);

		Class sourceLineClass = sourceDataLineClass;
		if (sourceLineClass == null) {
			try {
				sourceLineClass =
					Class.forName("javax.sound.sampled.SourceDataLine");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			sourceDataLineClass = sourceLineClass;
		}
		DataLine.Info sourceDataLineInfo =
			new DataLine.Info(sourceLineClass, audioFormat);

		// If either line type is unsupported, the whole process exits instead of returning from
		// init.
		if (!AudioSystem.isLineSupported(targetDataLineInfo)) {
			System.out.println(
				"Target line matching " + targetDataLineInfo + " not supported.");
			System.exit(1);
		}
		if (!AudioSystem.isLineSupported(sourceDataLineInfo)) {
			System.out.println(
				"Source line matching " + sourceDataLineInfo + " not supported.");
			System.exit(1);
		}
		try {
			targetDataLine = (TargetDataLine) AudioSystem.getLine(targetDataLineInfo);
			sourceDataLine = (SourceDataLine) AudioSystem.getLine(sourceDataLineInfo);
			targetDataLine.open(audioFormat, targetDataLine.getBufferSize());
			sourceDataLine.open(audioFormat, sourceDataLine.getBufferSize());
		} catch (LineUnavailableException ex) {
			System.out.println("Unable to open the line: " + ex);
			ex.printStackTrace();
			System.exit(1);
		}
		//and record ntimeInSeconds
		int bufferLengthInFrames = targetDataLine.getBufferSize();
		int timeInSeconds = m_ntimeInSeconds;
		// The length is cut down to a whole number of buffers. For example, 5 s * 8000 = 40000;
		// with a buffer size of 4000 that is 10 iterations, so the array holds 10 * 4000 * 2 =
		// 80000 bytes. If the buffer size is larger than 40000, the array is empty.
		float totalFrames = timeInSeconds * fframeRate;
		int totalIterations = (int) (totalFrames / bufferLengthInFrames);
		byte[] audioBytes =
			new byte[totalIterations * bufferLengthInFrames * frameSizeInBytes];
		System.out.println("Recording... (speak something)");
		targetDataLine.start();
		// Clears whatever the line captured before this point, so the recording starts at the
		// prompt.
		targetDataLine.flush();
		//the captured data will be store in audioBytes
		int numBytesRead = targetDataLine.read(audioBytes, 0, audioBytes.length);
		System.out.println(numBytesRead + " bytes read.");
		targetDataLine.stop();
		targetDataLine.close();
		targetDataLine = null;
		//and play
		System.out.println("Playing... (turn on the speakers)");
		sourceDataLine.start();
		int numBytesWrote = sourceDataLine.write(audioBytes, 0, audioBytes.length);
		System.out.println(numBytesWrote + " bytes wrote.");
		// drain waits until the queued bytes have played; without it, stop and close would cut the
		// playback short.
		sourceDataLine.drain();
		sourceDataLine.stop();
		sourceDataLine.close();
		sourceDataLine = null;
		System.out.println("End.");
	}
	public static void main(String[] args) {
		RecorderPlayback recorderPlayback = new RecorderPlayback();
		recorderPlayback.init();
		boolean odo = true;
		// Each pass repeats the record-then-play cycle, and each init opens and closes its own
		// lines.
		while (odo) {
			recorderPlayback.init();
		}

		System.exit(1);
	}
	static Class targetDataLineClass;
	static Class sourceDataLineClass;
}
