/*
 * Writes an Audio's samples, in its own format, to a RIFF wave file through AudioSystem, reporting
 * an I/O failure through End.throwError.
 */
package edu.ucsd.asr;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 *  Writes Audio as a Microsoft (RIFF) wave file.
 */
public class AudioFileWriter
{
	public static void writeAudioFile(Audio audio, String fileName)
	{
		try {
			AudioSystem.write(audio.getAudioInputStream(), AudioFileFormat.Type.WAVE, new File(fileName));
		} catch (IOException e) {
			End.throwError("Could not write " + fileName + ": " + e.getMessage());
		}
	}

} // edu.ucsd.asr.AudioFileWriter
