/*
 * Converts an MNIST-style label file and image file into ARFF text written to standard error. The
 * header gives one integer attribute per pixel of the output image and then a class attribute:
 * either the ten digits, or a 0/1 one-vs-rest class when m_npositiveExample is not -1. Each
 * example reads one label byte and 784 pixel bytes. If the output size is not 28, the image is
 * resized in Matlab by nearest neighbour. Both openFile calls must run before the loop, because
 * each one may lower the shared example limit.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ReadMNISTFiles {
	//m_nfinalDimension = 28 -> original dimension
	public static void main (String [] args) {
		System.out.println("Usage: java various.ReadMNISTFiles 2> besta.arff");
		System.out.println("Writes to stderr because JMatLink writes to stdout");

		DataInputStream labelDatainputstream = openFile (m_fileNameLabel, true);
		DataInputStream imagesDatainputstream = openFile (m_fileNameImages, false);

		System.err.println(m_relation+IO.m_NEW_LINE);

		// With m_nfinalDimension = 16 this gives 256 pixel attributes, which matches the length of
		// the 16x16 vector that Matlab returns.
		int N = m_nfinalDimension*m_nfinalDimension; 
		for (int i=1; i<=N; i++)
			System.err.println("@attribute pixel_"+i+" integer");

		if (m_npositiveExample == -1)
			System.err.println("@attribute digit {0,1,2,3,4,5,6,7,8,9}");
		else
			System.err.println("@attribute "+m_npositiveExample+"-vs-rest {0,1}");
		
		System.err.println(IO.m_NEW_LINE+"@data");
		
		try {
			//to store the read data (28 x 28 pixels)
			double x[] = new double[784];

			// After both openFile calls, the limit is the smaller of the two header counts, so
			// neither stream is read past its last record.
			for (int i=0; i<m_nmaximumNumberOfExamples; i++) {
				IO.showCounter(i);
				int label =
					IO.unsignedByteToInt(labelDatainputstream.readByte());
				// In one-vs-rest mode with m_npositiveExample = 8, a label of 8 becomes 1 and
				// every other digit becomes 0.
				if (m_npositiveExample != -1) {
					if (label == m_npositiveExample)
						label = 1;
					else
						label = 0;
				}
				for (int j=0; j<x.length; j++) 
					x[j] = 
						IO.unsignedByteToInt (imagesDatainputstream.readByte());
				
				double [] output = null;
				//keep original size
				if (m_nfinalDimension == 28) {
					// output points at the same array as x, which the next iteration overwrites;
					// this works because the row is printed before that happens.
					output = x;
				}
				//resize
				else {
					//resize with matlab - this code does not know how to do it
					//send the values of the array to matlab
					MatlabInterfacer.sendArray(x, "x");
					//transform into matrix using matlab
					MatlabInterfacer.sendCommand("y=reshape(x,28,28);");
					//resize with matlab
					MatlabInterfacer.sendCommand("z=imresize(y,["+m_nfinalDimension+","+
							m_nfinalDimension+"],'nearest');");
					// reshape and z(:) both use Matlab's column-major order, so the resized pixels
					// come back flattened in the same order that was sent.
					MatlabInterfacer.sendCommand("o=z(:);");
					output = MatlabInterfacer.getVector("o");
				}
				
				// Each pixel is followed by a comma and the label closes the line, which gives one
				// ARFF data row per example.
				for (int j=0; j<output.length; j++)
					System.err.print(output[j]+",");

				//write the label
				System.err.println(label);
			} //end of for
			
			labelDatainputstream.close();
			imagesDatainputstream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Exits with status 0 after a complete run.
		System.exit(0);
	}

	/**
	 * Opens the file, reads its big-endian header with DataInputStream and checks it. The magic
	 * number must be 2049 for labels and 2051 for images. On any mismatch it exits the process and
	 * does not return.
	 */
	private static DataInputStream openFile (String fileName, 
				boolean oisLabelFile) {
		DataInputStream datainputstream = null;
		FileInputStream fileinputstream = null;
		int ncorrectMagicNumber = -1;
		if (oisLabelFile)
			ncorrectMagicNumber = 2049;
		else
			ncorrectMagicNumber = 2051;
		//open file
		try {
			File file = null;
			file = new File(fileName);
			fileinputstream = new FileInputStream(file);
			datainputstream = new DataInputStream(fileinputstream);
		}
		catch (Exception e) {
			End.throwError("Could not open or read the file "+fileName);			
		}
		//read some header info
		try {
			int nmagicNumber = datainputstream.readInt();
			int nnumberOfImages = datainputstream.readInt();
			// Only image files have the extra row and column fields. They must be 28 because main
			// reads exactly 784 bytes per image.
			if (!oisLabelFile) {
				int nnumberOfRows = datainputstream.readInt();
				int nnumberOfColumns = datainputstream.readInt();
				if (nnumberOfRows != 28 || 
					nnumberOfColumns != 28) {
					System.err.println("Error reading header:");
					System.err.println("nnumberOfRows = "+nnumberOfRows);
					System.err.println("nnumberOfColumns = "+
						nnumberOfColumns);
					System.exit(1);			
				}
			}
			if (nmagicNumber != ncorrectMagicNumber) {
				System.err.println("Error reading header:");
				System.err.println("nmagicNumber = "+nmagicNumber);
				System.err.println("nnumberOfImages = "+nnumberOfImages);
				System.exit(1);			
			}
			// This changes the shared static limit, so calling openFile on both files leaves it at
			// the smaller count.
			if (nnumberOfImages < m_nmaximumNumberOfExamples)
				m_nmaximumNumberOfExamples = nnumberOfImages;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);			
		}
		return datainputstream;
	}

	private static int m_nmaximumNumberOfExamples = 
		Integer.MAX_VALUE;
	/**
	 * Any value other than 28 sends each image through Matlab.
	 */
	private static int m_nfinalDimension = 16;
	private static String m_relation = "@relation MNIST_Test_8vsrest";
	private static int m_npositiveExample = 8;
	
	private static String m_fileNameLabel = 
		"t10k-labels.idx1-ubyte";
	private static String m_fileNameImages = 
		"t10k-images.idx3-ubyte";
}
