/*
 * Plays an Audio's bytes in its own format on a SourceDataLine and blocks until they are played.
 * If no line supports the format, or the line cannot be opened, an error is printed and nothing is
 * played.
 */
package edu.ucsd.asr;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 *  Plays Audio through an output line of the sound system and returns when it
 *  has been played.
 */
public class AudioPlayer
{
	public static void play(Audio audio)
	{
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audio.getAudioFormat());
		if (!AudioSystem.isLineSupported(info)) {
			Print.error("No output line for " + audio.getAudioFormat() + ": nothing played");
			return;
		}
		try {
			SourceDataLine sourceDataLine = (SourceDataLine) AudioSystem.getLine(info);
			sourceDataLine.open(audio.getAudioFormat());
			sourceDataLine.start();
			byte[] bytes = audio.getBytes();
			sourceDataLine.write(bytes, 0, bytes.length);
			// drain blocks until the written bytes have been played, so stop and close do not cut
			// off the end.
			sourceDataLine.drain();
			sourceDataLine.stop();
			sourceDataLine.close();
		} catch (LineUnavailableException e) {
			Print.error("Could not open the output line: " + e.getMessage());
		}
	}

} // edu.ucsd.asr.AudioPlayer
