package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *  Conversions between HTK files and the classes of this package.
 */
public class HTKInterfacer
{
	/**
	 *  Reads an HTK parameter file: big-endian header (int nSamples, int sampPeriod,
	 *  short sampSize, short parmKind) followed by nSamples frames of sampSize / 4
	 *  floats. Compressed files (_C) are not supported.
	 *
	 *@return  the frames as a Pattern, or null on error
	 */
	public static Pattern getPatternFromFile(String fileName)
	{
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			int nnumberOfSamples = dataInputStream.readInt();
			dataInputStream.readInt();
			int nsampleSize = dataInputStream.readShort();
			int nparameterKind = dataInputStream.readShort();
			if ((nparameterKind & 02000) != 0) {
				Print.error("Compressed HTK parameter file " + fileName + " is not supported");
				return null;
			}
			if (nnumberOfSamples < 0 || nsampleSize <= 0 || nsampleSize % 4 != 0) {
				Print.error("Invalid header in HTK parameter file " + fileName);
				return null;
			}
			int ndimension = nsampleSize / 4;
			float[][] fparameters = new float[nnumberOfSamples][ndimension];
			for (int t = 0; t < nnumberOfSamples; t++) {
				for (int i = 0; i < ndimension; i++) {
					fparameters[t][i] = dataInputStream.readFloat();
				}
			}
			return new Pattern(fparameters);
		} catch (IOException e) {
			Print.error("Error reading HTK parameter file " + fileName + ": " + e);
			return null;
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

} // edu.ucsd.asr.HTKInterfacer
