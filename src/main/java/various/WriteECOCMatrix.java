/*
 * Reads a transpose flag, a matrix mode and a class count, plus alpha and beta for mode 5. It then
 * builds a TrinaryECOCMatrix and prints it, either as is or transposed.
 */
package various;

import edu.ucsd.asr.Print;

import weka.classifiers.TrinaryECOCMatrix;

public class WriteECOCMatrix {
	public static void main(String[] args) throws Exception {
		if (args.length != 3 && args.length != 5) {
			Print.dialog("Usage: <1-for transpose or 0-normal> <nmatrixMode> <number of classes> [<alpha> <beta>]");
			Print.dialog("nmatrixMode = 0 -> one-against-all");
			Print.dialog("nmatrixMode = 1 -> all-pairs");
			Print.dialog("nmatrixMode = 5 -> alpha vs. beta");
			Print.dialog("0-normal leads to dimension classes x binary classifiers");
			Print.dialog("Transpose (1) is for SVMFu, and the matrix dimension is also printed.");
			Print.dialog("Normal (not transposed) is for Spock");
			System.exit(1);
		}

		int nistranspose = Integer.parseInt(args[0]);
		int nmode = Integer.parseInt(args[1]);
		int numClasses = Integer.parseInt(args[2]);
		TrinaryECOCMatrix t = null;
		// Mode 5 needs both extra arguments and a separate constructor. Every other mode passes
		// the mode, the class count and null.
		if (nmode == 5) {
			if (args.length != 5) {
				Print.dialog("Need to specify alpha and beta !");
				Print.dialog("Usage: <1-for transpose or 0-normal> <nmatrixMode> <number of classes> [<alpha> <beta>]");
				System.exit(1);
			}
			int nalpha = Integer.parseInt(args[3]);
			int nbeta = Integer.parseInt(args[4]);
			t = new TrinaryECOCMatrix(numClasses, nalpha, nbeta);
		} else{
			t = new TrinaryECOCMatrix(nmode, numClasses, null);
		}
		if (nistranspose == 1) {
			// Transposed output begins with the number of binary classifiers and the number of
			// classes, before the matrix itself.
			System.out.print(t.getNumberOfBinaryClassifiers() + " " + t.getNumberOfClasses());
			t.printTranspose();
		} else {
			Print.dialog(t.toString());
		}
	}
}
