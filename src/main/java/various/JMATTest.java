/*
 * Times solving a random N×N linear system with the JMAT Matrix class, then times the same solve
 * in MATLAB through MatlabInterfacer and prints the MATLAB-to-Java time ratio. It ends by
 * reporting the largest absolute difference between the two solution vectors. It needs exactly one
 * argument, N.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;

import jmat.MatlabSyntax;
import jmat.data.Matrix;

import weka.core.Utils;

public class JMATTest 
{
	public static void main( String[] inputArguments )
	{
		if( inputArguments.length != 1 )
		{
			Print.dialog("Usage: N" );
			System.exit(1);
		}
		
		int N = Integer.parseInt(inputArguments[0]);
		// The echoed text always says size 4, whatever N is.
		System.out.println("Matrix A = Matrix.random(4,4);Matrix B =Matrix.random(4,1);Matrix C = A.solve(B);");
	
		Matrix A = Matrix.random(N,N);
		Matrix B = Matrix.random(N,1);
		long t1 = System.currentTimeMillis();
		Matrix C = A.solve(B);
		long t2 = System.currentTimeMillis();
		double dt1 = (t2-t1)/1000.0;
		
		Print.dialog(IO.format(dt1) + " seconds");
		
		MatlabInterfacer.sendArray(A.getArrayCopy(), "A");
		MatlabInterfacer.sendArray(B.getArrayCopy(), "B");
		t1 = System.currentTimeMillis();
		MatlabInterfacer.sendCommand("C=A\\B;");
		double [][] matC = MatlabInterfacer.getMatrix("C");
		t2 = System.currentTimeMillis();
		
		double dt2 = (t2-t1)/1000.0;
		
		Print.dialog("\n" + IO.format(dt2) + " seconds. Ratio Matlab / Java = " + IO.format(dt2/dt1));
		
		Matrix m = new Matrix(matC);
		m = MatlabSyntax.minus(C,m);
		// B has one column, so both solutions are single columns and column 0 holds every
		// element's error.
		double [] diff = m.abs().getColumnArrayCopy(0);
		int nmax = Utils.maxIndex(diff);
		Print.dialog("Maximum error " + IO.format(diff[nmax]));
	}
}
