package edu.ucsd.asr;

/** 
 *  Class with methods to read a codebook from a file and find the best codeword
 *  given a vector.
 */
public class VectorQuantizer 
{
	/**
	 *  The codebook.
	 */
	private float [][] m_fcodebook;
	
	/**
	 *  The distortion of the last quantization.
	 */
	private double m_ddistortionOfLastQuantization;


	/**
	 *  Constructor
	 * 
	 *@param  dcodebook  The codebook
	 */
	public VectorQuantizer(float [][] dcodebook)
	{
		// The array is kept by reference, not copied, and getCodebook returns this same array.
		// Changes the caller makes later are seen by findBestCodeword.
		m_fcodebook = dcodebook; 
	}


    /**
     *  Constructor
     * 
     *@param  codebookFileName  Name of file containing the codebook.
     */
	public VectorQuantizer(String codebookFileName)
	{
		m_fcodebook = IO.readFloatMatrixFromBinFile(codebookFileName);
		// A null read ends the process, so an instance built from a file never holds a null
		// codebook.
		if (m_fcodebook == null)
		{
			System.out.println("Error reading codebook file " + codebookFileName);
			System.exit(1);
		}
	}


    /**
     *  Builds a vector of codewords with one entry per frame in the input 
     *  Pattern, containing the index of the codeword that is closest to 
     *  the frame's parameter vector.
     * 
     *@param  pattern  Input pattern.
     *@return          Array indicating the closest codeword index to each 
     *  code vector.
     */
	public int [] findBestCodewords(Pattern pattern)
	{
		int nnumberOfFrames = pattern.getNumOfFrames();
		int [] ncodewordIndex = new int[nnumberOfFrames];
		for (int i = 0; i<nnumberOfFrames; i++)
		{
     	    ncodewordIndex[i] = findBestCodeword(pattern.getParametersOfGivenFrame(i));
		}
		return ncodewordIndex;
	}


    /**
     *  Return the value of the codeword closest to the specified vector of 
     *  parameters.
     * 
     *@param  dinputVector  Vector of input parameters.
     *@return               Index of the closest codeword.
     */
	@SuppressWarnings("empty-statement")
	public int findBestCodeword(float [] dinputVector)
	{
		// With an empty codebook the loop body never runs, index 0 is returned and the stored
		// distortion stays at MAX_VALUE.
		double dcurrentMinimumDistortion = Double.MAX_VALUE;
		int nbestCodeword = 0;
		for (int j = 0; j<m_fcodebook.length; j++)
		{   
			double ddistortion=0;
			// The dimension is taken from row 0, so every codeword and the input must have at
			// least that many elements.
			int k;
			// Accumulation stops early once the distortion exceeds the current minimum.
			for (k = 0; (k<m_fcodebook[0].length) & (ddistortion<dcurrentMinimumDistortion);
				 									ddistortion += ((dinputVector[k]-m_fcodebook[j][k])*(dinputVector[k]-m_fcodebook[j][k])), k++);
			// A sum cut short has already reached the current minimum, so it fails this test. On a
			// tie the earlier, lower index is kept.
			if (ddistortion < dcurrentMinimumDistortion)
			{
				dcurrentMinimumDistortion = ddistortion;
				nbestCodeword = j;
			}
		}
		// Squared Euclidean distance: input (1,2) against codeword (0,0) gives 5. Each call
		// overwrites this value.
		m_ddistortionOfLastQuantization = dcurrentMinimumDistortion;

		return nbestCodeword;
	}
	

    /**
     *  Returns the distortion associated to the last quantization.
     * 
     *@return    Distortion associated to the last quantization.
     */
	public double getDistortionOfLastQuantization()
	{
		return m_ddistortionOfLastQuantization;
	}
	

    /**
     *  Returns a given codeword.
     * 
     *@param  ncodewordIndex  Index of the code word to be returned
     *@return    Codeword with given index.
     */
	public float [] getCodeword(int ncodewordIndex)
	{
		return m_fcodebook[ncodewordIndex];
	}
	

    /**
     *  Returns the size of this codebook.
     * 
     *@return    Size of the code book.
     */
	public int getCodebookSize()
	{
		if (m_fcodebook != null)
			return m_fcodebook.length;
		else
			return 0; 
	}
	

    /**
     *  Returns this vector quantizer space dimension.
     * 
     *@return    Space dimension of this vector quantizer.
     */
	public int getSpaceDimension()
	{
		// Assumes at least one codeword; an empty but non-null codebook has no row 0.
		if (m_fcodebook != null)
			return m_fcodebook[0].length;
		else
			return 0; 
	}
	

    /**
     *  Returns the codebook.
     * 
     *@return    The codebook.
     */
	public float[][] getCodebook()
	{
 	    return m_fcodebook;
	}


} // edu.ucsd.asr.VectorQuantizer
