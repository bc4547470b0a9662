package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * Pipes speech samples to an external RASTA program through stdin and collects each stdout line as
 * one frame of floats.
 */
public class RunPLP_RASTA {
	public static void main (String [] args) {
		String fileName = "C:/Aksofts/RASTA_~1/Debug/a19.txt";
		int nspaceDimension = 9;
		short [] sspeech = IO.readTextFiletoShortVector(fileName);
		String command = "C:/Aksofts/rasta_v2_4_2/Debug/rasta_v2_4_2"
		+" -A -a ";
		calculateParameters(command, sspeech, nspaceDimension); 
	}
	
	public static float [][] calculateParameters (String command, 
				short [] sinputSignal, int nspaceDimension) {
		Runtime r;
		Vector vector = new Vector();
		Process p = null;
		try {
		    r = Runtime.getRuntime();
		    Print.dialog(command);
		    p = r.exec(command); 
		    BufferedReader bf1 = new BufferedReader(
		    	new InputStreamReader(p.getInputStream()));
		    BufferedWriter bfw = new BufferedWriter(
	    		new OutputStreamWriter(p.getOutputStream()));
		    final BufferedReader bf2 = new BufferedReader(
		    	new InputStreamReader(p.getErrorStream()));
		    final Vector errLines = new Vector();
		    Thread errReader = new Thread() {
		    	public void run() {
		    		try {
		    			String s;
		    			while ((s = bf2.readLine()) != null) {
		    				errLines.addElement(s);
		    			}
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    };
		    errReader.start();
			
			//write the samples, one per line
			for (int i=0; i<sinputSignal.length; i++) {
				Print.dialog(String.valueOf(sinputSignal[i]));

				try {
					bfw.write(String.valueOf(sinputSignal[i]));
					bfw.newLine();
				}
				catch (Exception e) {
					e.printStackTrace();
					Print.error("Problem writing sample # = "+i);
					End.exit();
				}
			}
			//send the samples and signal the end of the input
			bfw.close();
	
			//read and parse...

			//read until no more lines
			String t;
			// stdin was closed first so the program sees the end of input. stdout is then read to
			// the end while stderr is drained on its own thread.
			while ((t = bf1.readLine()) != null) {
				Print.dialog(t);
				vector.addElement(IO.parseLineOfFloats(t));
			}
			
			boolean oexitProgram = false;
			errReader.join();
			//if there is something for the error stream, exit
			if (errLines.size() > 0) {
				oexitProgram = true;
			}
			//add the error stream to the dialog
			for (int i=0; i<errLines.size(); i++) {
				Print.dialog((String) errLines.elementAt(i));
			}
		
			//close
			bf1.close();
			bf2.close();
			
			if (oexitProgram)
				End.throwError("Exiting because program wrote to ErrorStream");
		}
		catch (Exception e) {
		    e.printStackTrace();
		    End.exit();
		}
		finally {
		    if (p != null) {
		    	p.destroy();
		    }
		}
		
		//cast into a two dimensional array
		int nnumberOfFrames = vector.size();
		// One row per output line, each as long as that line's parsed floats, so the rows need not
		// all have the same length.
		float [][] fparameters = new float[nnumberOfFrames][];
		
		
		for (int i=0; i<fparameters.length; i++) {
			fparameters[i] = (float []) vector.elementAt(i);
		}
	
		return fparameters;
	}
}
