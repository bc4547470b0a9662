/*
 * Reads a list of Klatt parameter files and, for each one, the .phn file of the same name, whose
 * lines give a begin sample, an end sample and a phoneme label. It gathers the parameter lines of
 * the frames each phoneme covers, with one line per 71-sample frame. Per phoneme it keeps the
 * longest duration in frames, and per phoneme-and-duration pair the first block of lines seen,
 * reporting later blocks that differ on stderr. Finally, each listed phoneme that occurred gets
 * its longest block written to kl_par_<phoneme>.txt.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;

import java.io.BufferedReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Find parameters in the Klatt files to synthesize the isolated phonemes
 *
 */
public class KlattFromDectalkAnalysis
{
	/**
	 * Frame length in samples, used to turn .phn sample positions into indices of parameter lines.
	 */
	private static final int m_numberOfSamplesPerFrame = 71;
			
	public static void main( String [] inputArguments ) throws Exception
	{
		//Check arguments
		if( inputArguments.length != 1 )
		{
			System.out.println("Usage: <input list file>"); 
			System.exit(-1); 
		}
		
		//Read list of files
		String listFileName = inputArguments[0];
		String [] files = IO.readArrayOfStringsFromFile(listFileName);
		if( files == null )
		{
			System.out.println("Did not find files in " + listFileName); 
			System.exit(1);
		}
		int numFiles = files.length;
		
		// Maps each distinct block of parameter lines to the first phoneme seen with it; main
		// fills it but never reads it.
		Hashtable hashtable = new Hashtable();
		Hashtable durationHashtable = new Hashtable();
		Hashtable longestDurationHashtable = new Hashtable();
		
		//Find different parameters
		for( int i=0; i<numFiles; i++ )
		{
			//Read Klatt parameters for this file
			String klattFileName = files[i];
			System.out.println("Processing " + klattFileName);
			String phonemesFileName = FileNamesAndDirectories.substituteExtension(klattFileName,"phn");
			String [] klattParameters = readKlattParameterLines(klattFileName);
			
			//Open phonemes file
			BufferedReader bufferedReader = IO.openBufferedReader(phonemesFileName);
			String line = null;
			
			//Read phonemes file
			while( (line = bufferedReader.readLine()) != null )
			{
				//Get initial and final samples of phoneme and its label
				StringTokenizer stringTokenizer = new StringTokenizer(line);
				// Begin rounds down and adds 1, end only rounds down: samples 142 and 425 give
				// frames 3 and 5, so duration 3. When both samples fall in one frame, the duration
				// is 0 and no lines are gathered.
				int nbeginFrame = 1 + (Integer.parseInt(stringTokenizer.nextToken()))/m_numberOfSamplesPerFrame;
				int nendFrame = Integer.parseInt(stringTokenizer.nextToken())/m_numberOfSamplesPerFrame;
				String phoneme = stringTokenizer.nextToken();
				int nduration = 1 + nendFrame -nbeginFrame;
				
				//Get all Klatt parameters for this phoneme
				StringBuffer stringBuffer = new StringBuffer();
				for( int j=nbeginFrame; j<=nendFrame; j++ )
				{
					stringBuffer.append(klattParameters[j] + IO.m_NEW_LINE);
				}
				String allParameters = stringBuffer.toString();
				
				//Store phoneme and its parameters
				if( !hashtable.containsKey(allParameters) )
				{
					hashtable.put(allParameters,phoneme);
				}
				
				//Get the longest duration for this phoneme
				if( longestDurationHashtable.containsKey(phoneme) )
				{
					int noldDuration = ((Integer) longestDurationHashtable.get(phoneme)).intValue();
					if( nduration > noldDuration )
					{
						// Only a strictly longer duration replaces the stored one, so ties keep
						// the earlier value.
						longestDurationHashtable.put(phoneme,new Integer(nduration));
					}
				}
				else
				{
					longestDurationHashtable.put(phoneme,new Integer(nduration));
				}
				
				//Keep the parameters for each phoneme and duration pair
				String phonemeAndDuration = new StringBuffer(phoneme).append("_").append(nduration).toString();
				if( durationHashtable.containsKey(phonemeAndDuration) )
				{
					String value = (String) durationHashtable.get(phonemeAndDuration);
					if( !value.equals(allParameters) )
					{
						System.err.println("Found distinct parameters for the same phoneme and duration:");
						System.err.println(phonemeAndDuration);
						System.err.println(new StringBuffer("1st => ").append(value).toString());
						System.err.println(new StringBuffer("2nd => ").append(allParameters).toString());
					}
				}
				else
				{
					// The first block for each pair is kept; later differing blocks are only
					// reported, never stored.
					durationHashtable.put(phonemeAndDuration,allParameters);
				}
				
			}
			
			//Close phoneme file
			IO.closeBufferedReader(bufferedReader);
		}
		
		//Write parameters
		System.out.println(longestDurationHashtable.toString());
		// Phonemes in m_phonemes that did not occur in the input are skipped and get no file.
		int nnumberOfParameters = m_phonemes.length;
		for( int i=0; i<nnumberOfParameters; i++ )
		{
			String phoneme = m_phonemes[i];
			if( !longestDurationHashtable.containsKey(phoneme) )
			{
				continue;
			}
			int nlongestDuration = ((Integer) longestDurationHashtable.get(phoneme)).intValue(); 
			String phonemeAndDuration = new StringBuffer(phoneme).append("_").append(nlongestDuration).toString();
			// This lookup always finds a block, because every phoneme line updates both tables
			// with the same phoneme and duration.
			String value = (String) durationHashtable.get(phonemeAndDuration);
			String fileName = new StringBuffer("kl_par_").append(phoneme).append(".txt").toString();
			IO.writeStringToFile(fileName,value);
		}
	}
	
	/**
	 * Counts the number of lines
	 * @throws Exception 
	 */
	public static int countNumberOfLines( String fileName ) throws Exception
	{
		// Counts every line, including the first.
		BufferedReader bufferedReader = IO.openBufferedReader(fileName);
		int n = 0;
		String line = null;
		while( (line = bufferedReader.readLine()) != null ) 
		{
			 n++;
		}
		bufferedReader.close();
		return n;
	}
	
	public static String [] readKlattParameterLines( String fileName )
	{
		String[] lines = IO.readArrayOfStringsFromFile(fileName);
		return lines;
	}
	
	public static int [][] readKlattParameters( String fileName ) throws Exception
	{
		int n = countNumberOfLines(fileName);
		BufferedReader bufferedReader = IO.openBufferedReader(fileName);
		// The first line is read and dropped as a header, which is why the array has n-1 rows;
		// only the first 48 values of each line are kept, truncated to int.
		String line = bufferedReader.readLine();
		int m = 48;
		int [][] parameters = new int[n-1][m];
		int numLine = 0;
		while( (line = bufferedReader.readLine()) != null ) 
		{
			float [] x = IO.parseLineOfFloats(line);
			for( int i=0; i<m; i++ )
			{
				parameters[numLine][i] = (int) x[i];
			}
			numLine++; 
		}
		bufferedReader.close();
		return parameters;
	}
	
	public static void printTable( Hashtable hashtable )
	{
		// Prints only the keys, not their values.
		Enumeration enumeration = hashtable.keys(); 
		while( enumeration.hasMoreElements() )
		{
			String s = (String) enumeration.nextElement();
			System.out.println(s);
		}
	}
	
	/**
	 * Labels found in the input but missing from this list are counted but never written.
	 */
	public static final String [] m_phonemes = {"aa","ae","ah","ao","ar","aw","ax","ay","b","ch","d",
		"df","dh","dz","eh","el","en","ey","f","g","h#","hx","ih","ix","iy","jh",
		"k","l","lx","m","n","or","ow","p","pau","r","rr","rx","s","sh","t","th",
		"tx","uh","uw","v","w","yu","yx","z"};
}
