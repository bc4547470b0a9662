package edu.ucsd.asr;

import java.util.Random;
import java.util.Vector;

/**
 * This class can be thought as an implementation of the Linde-Buzo-Grey 
 * vector quantization algorithm. 
 *
 */

public class VectorQuantizerDesigner 
{
	/**
	 *  The initial codebook size.
	 */
	private final int m_ninitialCodebookSize;

	/**
	 *  The final codebook size.
	 */
	private final int m_nfinalCodebookSize;

	/**
	 *  The dimension of the space that contains the vectors to be vector-quantized.
	 */
	private final int m_nspaceDimension;

	/**
	 *  The maximum number of iterations allowed.
	 */
	private final int m_nmaximumNumberofIterations;

	/**
	 *  The splitting constant.
	 */
	private final double  m_dsplittingConstant;

	/**
	 *  The stopping criterion for the optimization loop.
	 */
	private final double m_dstoppingCriterion;

	/**
	 *  Indicates whether the codebook is to be initialized from a file.
	 */
	private final boolean m_oisCodebookInitializedFromFile;

	/**
	 *  Indicates whether the codebook is to be initialized through splitting of the global
	 	centroid.
	 */
	private final boolean m_oisCodebookInitializedThroughSplitting;

	/**
	 *  Indicates whether the codebook is to be initialized randomly.
	 */
	private final boolean m_oisCodebookInitializedRandomly;

	/**
	 *  Verbose level.
	 */
	private int m_nverbose;
	
	/**
	 *  The vector quantizer being designed.
	 */
	private VectorQuantizer m_vectorQuantizer;


	 /**
     *  Constructor to be used in cases where the initial codebook is to be 
     *  assumed equal to the final codebook size, to be initialized randomly 
     *  and the default values for m_dsplittingConstant, m_dstoppingCriterion,
     *  m_nmaximumNumberofIterations and nverbose are to be used.
     * 
     *  @param  nfinalCodebookSize  Number of vectors in code book.
     *  @param  nspaceDimension     Dimension of space that contains codebook.
     */
	public VectorQuantizerDesigner(int nfinalCodebookSize, int nspaceDimension)
	{
		// With random initialization the initial size equals the final size. designUsingLBG
		// therefore runs one round of LBG refinement at full size and then stops without any
		// splitting.
		m_ninitialCodebookSize				= nfinalCodebookSize;
		m_nfinalCodebookSize                = nfinalCodebookSize;
		m_nspaceDimension                   = nspaceDimension;
		m_nmaximumNumberofIterations  		= 10;
		m_dsplittingConstant                = 1e-2;
		m_dstoppingCriterion                = 1e-2;
		m_nverbose                          = 0; 				// No verbose. 
		m_oisCodebookInitializedFromFile    = false;			// Initialization will be done randomly.
		m_oisCodebookInitializedThroughSplitting = false;
		m_oisCodebookInitializedRandomly	= true;
	}
	

    /**
     *  Constructor. The codebook is always initialized randomly.
     * 
     *@param  oisCodebookInitializedFromFile               Not used.
     *@param  dtemp                                        Not used.
     *@param  ninitialCodebookSize                         Number of vectors in initial code book.
     *@param  nfinalCodebookSize                           Number of vectors in code book.
     *@param  nspaceDimension                              Dimension of space that contains codebook.
     *@param  nmaximumNumberofIterations                   Maximum number of iterations allowed.
     *@param  dsplittingConstant                           Splitting constant.
     *@param  dstoppingCriterion                           Stopping criterion.
     *@param  nverboseLevel                                Verbose level.
     */
	public VectorQuantizerDesigner(	boolean oisCodebookInitializedFromFile, double dtemp, int ninitialCodebookSize, int nfinalCodebookSize,
    	    						int nspaceDimension, int nmaximumNumberofIterations, double dsplittingConstant, 
									double dstoppingCriterion, int nverboseLevel) 
	{
		m_ninitialCodebookSize               	 	= ninitialCodebookSize;
		m_nfinalCodebookSize                 		= nfinalCodebookSize;
		m_nspaceDimension                   		= nspaceDimension;
		m_nmaximumNumberofIterations     	 		= nmaximumNumberofIterations;
		m_dsplittingConstant                   		= dsplittingConstant;
		m_dstoppingCriterion                   		= dstoppingCriterion;
		m_nverbose                             		= nverboseLevel;
		m_oisCodebookInitializedFromFile    		= false;			// Initialization will be done randomly.
		m_oisCodebookInitializedThroughSplitting 	= false;
		m_oisCodebookInitializedRandomly			= true;
	}


	/**
     *  Constructor to be used in cases where the codebook is to be initialized
     *  from a file.
     * 
     *@param  ninitialCodebookSize                         Number of vectors in initial code book.
     *@param  nfinalCodebookSize                           Number of vectors in code book.
     *@param  nspaceDimension                              Dimension of space that contains codebook.
     *@param  nmaximumNumberofIterations                   Maximum number of iterations allowed.
     *@param  dsplittingConstant                           Splitting constant.
     *@param  dstoppingCriterion                           Stopping criterion.
     *@param  nverboseLevel                                Verbose level.
     *@param  oisCodebookInitializedFromFile               Should be true; a 
     * warning is printed otherwise, but the codebook is still initialized from a file.
     */
	public VectorQuantizerDesigner(int ninitialCodebookSize, int nfinalCodebookSize, int nspaceDimension, 
									int nmaximumNumberofIterations, double dsplittingConstant, double dstoppingCriterion, 
									int nverboseLevel, boolean oisCodebookInitializedFromFile)
	{
		// This only warns. File initialization is selected below whatever the flag says.
		if (!oisCodebookInitializedFromFile)
			System.out.println("WARNING: VectorQuantizerDesigner is being constructed with "
								+ "oisCodebookInitializedFromFile = false.");
		
		m_nfinalCodebookSize                 		= nfinalCodebookSize;
		m_nspaceDimension                   		= nspaceDimension;
		m_nmaximumNumberofIterations     	 		= nmaximumNumberofIterations;
		m_dsplittingConstant                   		= dsplittingConstant;
		m_dstoppingCriterion                   		= dstoppingCriterion;
		m_nverbose                             		= nverboseLevel;

		m_oisCodebookInitializedFromFile    		= true;
		m_oisCodebookInitializedThroughSplitting 	= false;
		m_oisCodebookInitializedRandomly			= false;
		m_ninitialCodebookSize						= ninitialCodebookSize;
		// The caller should be able to use this class construction mechanism if he/she wants to create 
		// the VectorQuantizerDesigner object and positevely knows that the initial file is going to be provided.
	}


	/**
     *  Constructor. The initial codebook size will be assumed equal to 1 and
     *  the codebook is initialized through splitting of the global centroid.
     * 
     *@param  nfinalCodebookSize                           Number of vectors in code book.
     *@param  nspaceDimension                              Dimension of space that contains codebook.
     *@param  nmaximumNumberofIterations                   Maximum number of iterations allowed.
     *@param  dsplittingConstant                           Splitting constant.
     *@param  dstoppingCriterion                           Stopping criterion.
     *@param  nverboseLevel                                Verbose level.
     */
	public VectorQuantizerDesigner(int nfinalCodebookSize, int nspaceDimension, 
									int nmaximumNumberofIterations, double dsplittingConstant, double dstoppingCriterion, 
									int nverboseLevel)
	{
		// Splitting starts from the single global centroid and doubles toward the final size.
		m_ninitialCodebookSize               	 	= 1;
		m_nfinalCodebookSize                 		= nfinalCodebookSize;
		m_nspaceDimension                   		= nspaceDimension;
		m_nmaximumNumberofIterations     	 		= nmaximumNumberofIterations;
		m_dsplittingConstant                   		= dsplittingConstant;
		m_dstoppingCriterion                   		= dstoppingCriterion;
		m_nverbose                             		= nverboseLevel;

		m_oisCodebookInitializedFromFile    		= false;			// Initialization will be done through splitting.
		m_oisCodebookInitializedThroughSplitting 	= true;
		m_oisCodebookInitializedRandomly			= false;
	}


    /**
     *  Sets the verbose level of this class.
     * 
     *@param  nverboseLevel                                Verbose level.
     */
	public void setVerboseLevel(int nverboseLevel)
	{
		m_nverbose                             		= nverboseLevel;
	}

	/**
     *  The Linde-Buzo-Gray algorithm for constructing codebooks.
     * 
     *@param  pattern             Pattern to be vector quantized.
     *@param  initialCodebookFileName             File with the initial codebook, used when
     *  the codebook is initialized from a file.
     *@return    The designed vector quantizer.
     */
	public VectorQuantizer designUsingLBG(Pattern pattern, String initialCodebookFileName)
	{
		// Argument validation. 
		if (pattern == null)
			End.throwError("Null pattern when trying to design the codebook using LBG.");
		if (pattern.getNumOfFrames() == 0)
			End.throwError("Error:  pattern in call to calculateCodebook() method.");
		
		// Each training row must have at least m_nspaceDimension elements.
		float [][] dtrainingSequence = pattern.getParameters();
		int nnumberOfVectors = pattern.getNumOfFrames();

		if (m_nverbose>3)
		{
			System.out.println("Vector Quantization\n");      	
			System.out.println("Information:\n\n");           	
			System.out.println("Split = "+m_dsplittingConstant);  
			System.out.println("Final codebook size = "+m_nfinalCodebookSize);	
			System.out.println("Vectors dimension = "+m_nspaceDimension);   
			System.out.println("============================================");  	
			System.out.println("Training sequence has "+nnumberOfVectors+" vectors.");
		}


        /////////////////////////////
        // Codebook initialization //
        /////////////////////////////
		int ncurrentSize = m_ninitialCodebookSize;
		// Each constructor sets exactly one of the three initialization flags to true.
		if (m_oisCodebookInitializedFromFile)
		{
			if (m_nverbose>3)
				System.out.println("Initializing codebook from file "+initialCodebookFileName); 
			float [][] dauxiliaryCodebook;
            dauxiliaryCodebook=IO.readFloatMatrixFromBinFile(initialCodebookFileName);
			// A file codebook must match the declared size and dimension exactly. The random and
			// splitting paths build their arrays from these fields instead.
			if (m_ninitialCodebookSize != dauxiliaryCodebook.length)
			{
				System.out.println("Error: file "+initialCodebookFileName+" has initial size = "
									+ dauxiliaryCodebook.length + " different from specified = " + m_ninitialCodebookSize);
				End.exit(1);
			}
			if (m_nspaceDimension != dauxiliaryCodebook[0].length)
			{
				System.out.println("Error: file "+initialCodebookFileName+" has space dimension = "
									+ dauxiliaryCodebook[0].length + " different from specified = " + m_nspaceDimension);
				End.exit(1);
			}
			m_vectorQuantizer = new VectorQuantizer(dauxiliaryCodebook);
		}
		else if (m_oisCodebookInitializedRandomly) 
		{
			if (m_nverbose>3)
				System.out.println("Initializing codebook randomly with size = "+ncurrentSize+"."); 
			float [][] dauxiliaryCodebook = new float[ncurrentSize][m_nspaceDimension];
			// The fixed seed 1 makes random initialization give the same starting codebook on
			// every run.
			Random random = new Random(1);
			for (int i = 0; i < ncurrentSize; i++)
			{
				for (int j = 0; j < m_nspaceDimension; j++)
					dauxiliaryCodebook[i][j]=(float)random.nextGaussian();
			}
			m_vectorQuantizer = new VectorQuantizer(dauxiliaryCodebook);
		}
		else if (m_oisCodebookInitializedThroughSplitting)
		{
			if (m_nverbose>3)
				System.out.println("Initializing codebook with splitting, sice size = 1.");
			// ncurrentSize is 1 on this path, so only row 0 exists.
			float [][] dauxiliaryCodebook = new float[ncurrentSize][m_nspaceDimension];
			// Initialize the codebook with the centroid of the whole training sequence.
			// 1) Put zeros in the 0 vector.
			for (int i = 0; i<m_nspaceDimension; i++)
				dauxiliaryCodebook[0][i] = 0; 
			// 2) Add all vectors.
			for (int j = 0; j<nnumberOfVectors; j++)
			{
				for (int k = 0; k<m_nspaceDimension; k++)
					dauxiliaryCodebook[0][k]+=dtrainingSequence[j][k]; 
			}
			// 3) Normalize. 
			for (int k = 0; k<m_nspaceDimension; k++)
			{
				// Mean of all training vectors. For example, (1,2) and (3,4) give (2,3). The count
				// was checked to be nonzero above.
				dauxiliaryCodebook[0][k] = dauxiliaryCodebook[0][k]/nnumberOfVectors;
			}					
			if (m_nverbose>3)
				System.out.println("Centroid found.\n");
			m_vectorQuantizer = new VectorQuantizer(dauxiliaryCodebook);
			// A final size of 1 returns the centroid without any LBG iterations.
			if (m_nfinalCodebookSize == 1)
				// The codebook has been constructed. 
				return(m_vectorQuantizer);
		}
		else
		{
			System.out.println("Error in logic !");
			End.exit(1);
		}

		// If the final codebook size is at least 2, a one-element codebook available is first
		// split, resulting in a two-element codebook.
		if (ncurrentSize ==1 && m_nfinalCodebookSize > 1)
		{
			// This is the size-1 codebook array itself, so the zero replacement below modifies it
			// in place.
			float [][] dauxiliaryCodebook = m_vectorQuantizer.getCodebook();
			ncurrentSize = 2;
			// Split codebook.
			float [][] dtempCodebook = new float[ncurrentSize][m_nspaceDimension];	
            for (int k = 0; k < m_nspaceDimension; k++)
            {				
           	    // Handle case of zero as centroid
               	if ((dauxiliaryCodebook[0][k]==0))
               	    dauxiliaryCodebook[0][k]=(float)m_dsplittingConstant;
				// Split the codebook entries
				dtempCodebook[1][k] = (float)(dauxiliaryCodebook[0][k]*(1+m_dsplittingConstant));
				// With a splitting constant of 0.01, a component of 2.0 becomes 2.02 and 1.98. A
				// zero component is first set to 0.01, giving 0.0101 and 0.0099, so the two
				// codewords never coincide.
				dtempCodebook[0][k] = (float)(dauxiliaryCodebook[0][k]*(1-m_dsplittingConstant));
            }
            // Construct vector quantizer.
			m_vectorQuantizer = new VectorQuantizer(dtempCodebook);
		}
			
		//////////////////////////////////////////////////////////////////////////
		// Use LBG to increase/modify iteratively the size of the codebook      //
		// m_vectorQuantizer until it reaches maximum size and dStoppingCriteria //
		// is satisfied                                                         //
		//////////////////////////////////////////////////////////////////////////         	
        double dstoppingCriterion = Double.MAX_VALUE;
		// Normally ends through the break below, once a pass has run at the final size.
		while ((dstoppingCriterion > m_dstoppingCriterion) & (ncurrentSize <= m_nfinalCodebookSize)) 
		{
			if (m_nverbose>3) 
				System.out.println	("Designing codebook with size = "+ncurrentSize+".");

			int niteration=0; // iteration counter
			
			Vector averageDistortionperCodebook;
			averageDistortionperCodebook = new Vector();
			// A MAX_VALUE sentinel at index 0 makes the first criterion huge, so a second
			// iteration follows whenever the iteration limit allows it.
			averageDistortionperCodebook.addElement(new Double(Double.MAX_VALUE));
			// The counter starts at 1, so with the default limit of 10 at most 9 iterations run
			// per codebook size.
			niteration = 1;
			
          	do 
			{ 
				// start iteration
				long [] lpartitionCardinality = new long[ncurrentSize];
				double[] dpartitionDistortion = new double[ncurrentSize];
				float [][] dauxiliaryCodebook = new float[ncurrentSize][m_nspaceDimension];
            	for (int nvector=0; nvector<nnumberOfVectors; nvector++) 
				{  
					int nbestCodewordIndex = m_vectorQuantizer.findBestCodeword(dtrainingSequence[nvector]);
					// Must be read straight after findBestCodeword, because every call overwrites
					// the stored distortion.
					double dcurrentMinimumDistortion = m_vectorQuantizer.getDistortionOfLastQuantization();

                	// Update cardinality of current partition.	
					lpartitionCardinality[nbestCodewordIndex] += 1;
	
					// Update distortion of current partition.	
					dpartitionDistortion[nbestCodewordIndex] += dcurrentMinimumDistortion;
	
					// Update codebook (not yet dealing with empty partitions).	
                	for (int k = 0; k < m_nspaceDimension; k++)
						dauxiliaryCodebook[nbestCodewordIndex][k] += dtrainingSequence[nvector][k]; 
            	}
            
 				// Perform final normalization of new codeword.
 				boolean oisthereEmptyPartitions = false;
           		// Each non-empty partition's sum becomes its mean. Empty partitions keep all-zero
           		// rows until handled below.
           		for (int i = 0; i < ncurrentSize; i++) 
           		{
                	if (lpartitionCardinality[i] != 0)        
                    	for (int k = 0; k<m_nspaceDimension; k++)
                    		dauxiliaryCodebook[i][k] /= lpartitionCardinality[i];
                	else
						oisthereEmptyPartitions = true;
				}
                
				// Handle empty partitions if there are any
				if (oisthereEmptyPartitions)
				{
					// Each empty partition receives the most populated codeword scaled by
					// (1+constant). At least one partition is non-empty because the training
					// sequence has vectors, so a donor index is always found. Setting the donor's
					// count to 1 moves later empty partitions to another donor.
					for (int partition=0; partition<ncurrentSize; partition++)
					{
						int nbestCodewordIndex=-1;
						if (lpartitionCardinality[partition] == 0)
						{
							long ltemp = 0;
							for (int k=0; k<ncurrentSize; k++)
							{
								if (lpartitionCardinality[k]>ltemp)
                       			{
                          			ltemp=lpartitionCardinality[k];
                           			nbestCodewordIndex=k;
                       			}
                			}

							// Split   										
							for (int k=0; k<m_nspaceDimension; k++)
								dauxiliaryCodebook[partition][k] = (float)(dauxiliaryCodebook[nbestCodewordIndex][k]*(1+m_dsplittingConstant));
					
							// Adjust cardinality of the parent partition.
							lpartitionCardinality[nbestCodewordIndex] = 1;

							if (m_nverbose>3)
               					System.out.println("Partition "+partition+" was empty.");
						}
					}
				}

				// At this point no codeword that had an empty partition belongs to the vector quantizer.
				// Construct vector quantizer with the new codeword set. 
				m_vectorQuantizer = new VectorQuantizer(dauxiliaryCodebook);
				
				// Compute global distortion - considering all partitions.
				double dtemp=0;
				// This distortion was measured against the codebook used for assignment, not the
				// one just built.
				for (int partition=0; partition<ncurrentSize; partition++)
					dtemp+=dpartitionDistortion[partition];
				// Per element: a total of 50 over 10 vectors of dimension 5 gives 1.0.
				averageDistortionperCodebook.addElement(new Double(dtemp/((double)nnumberOfVectors*m_nspaceDimension)));
				if (m_nverbose>3)
					System.out.println("Average distortion (per element)= "+averageDistortionperCodebook.elementAt(niteration));
				
				// Compute stopping criterion.
				Double previousDistortion = (Double)averageDistortionperCodebook.elementAt(niteration-1);
				Double currentDistortion = (Double)averageDistortionperCodebook.elementAt(niteration);
				// Relative decrease. Going from 1.0 to 0.95 gives about 0.053, which exceeds 0.01,
				// so iteration continues. A current distortion of zero gives infinity, or NaN if
				// the previous value was also zero. NaN fails the comparison and ends the loop.
				dstoppingCriterion = (previousDistortion.doubleValue() - currentDistortion.doubleValue())
										/ currentDistortion.doubleValue();
				
				if (m_nverbose>3)
               		System.out.println("Iteration "+niteration+". Stopping criterion = "+dstoppingCriterion);

           		// Increase iteration counter
           		niteration++;

			} // End do-loop.
			while (((dstoppingCriterion > m_dstoppingCriterion) & (niteration < m_nmaximumNumberofIterations)));

			// Stopping criterion satisfied or maximum number of iterations reached. Increase size of codebook. 
			// Split the entries of the current codebook - at most double the current codebook. 
			if (ncurrentSize <= m_nfinalCodebookSize/2)
			{
				// No need to truncate the codebook. Its size will be exactly doubled.
				float [][] dauxiliaryCodebook = new float[2*ncurrentSize][m_nspaceDimension];
				// This codebook has been updated but not yet evaluated against the training data.
				float [][] dcurrentCodebook = m_vectorQuantizer.getCodebook();		
				for (int codeword=0; codeword<ncurrentSize; codeword++)
            	{				
               		// Split the codebook entries
               		for (int k = 0; k < m_nspaceDimension; k++)
               		{
						dauxiliaryCodebook[codeword+ncurrentSize][k] = (float)(dcurrentCodebook[codeword][k]*(1+m_dsplittingConstant));
						// Codeword i is split into index i, scaled by (1-constant), and index i+n,
						// scaled by (1+constant), where n is the current size.
						dauxiliaryCodebook[codeword][k] = (float)(dcurrentCodebook[codeword][k]*(1-m_dsplittingConstant));
               		}
				}

				// Create new vector quantizer.
				m_vectorQuantizer = new VectorQuantizer(dauxiliaryCodebook);
				ncurrentSize*=2;
				// Without this reset, convergence at the old size would end the outer loop before
				// the new size is refined.
				dstoppingCriterion=Double.MAX_VALUE; // Must reset dstoppingCriterion.
			}
			else if (ncurrentSize < m_nfinalCodebookSize)
			{
				// The current codebook, when added to itself would exceed the boundary specified for the final
				// codebook. Do the splitting up to the maximum allowed size (final size).
				float [][] dauxiliaryCodebook = new float[m_nfinalCodebookSize][m_nspaceDimension];
				float [][] dcurrentCodebook = m_vectorQuantizer.getCodebook();
				// Only the first codewords are split, up to the final size. From 4 to 6, codewords
				// 0 and 1 go to indices 0,1 and 4,5, and codewords 2 and 3 are copied unchanged.
				int nremainingCodewords = m_nfinalCodebookSize - ncurrentSize;		
				for (int codeword=0; codeword<nremainingCodewords; codeword++)
            	{				
               		// Split the codebook entries
               		for (int k = 0; k < m_nspaceDimension; k++)
               		{
						dauxiliaryCodebook[codeword+ncurrentSize][k] = (float)(dcurrentCodebook[codeword][k]*(1+m_dsplittingConstant));
						dauxiliaryCodebook[codeword][k] = (float)(dcurrentCodebook[codeword][k]*(1-m_dsplittingConstant));
               		}
				}
				for (int codeword=nremainingCodewords; codeword<ncurrentSize; codeword++)
            	{				
               		// Copy the remaining codebook entries unchanged
               		for (int k = 0; k < m_nspaceDimension; k++)
               		{
						dauxiliaryCodebook[codeword][k] = dcurrentCodebook[codeword][k];
               		}
				}

				// Create new vector quantizer.
				m_vectorQuantizer = new VectorQuantizer(dauxiliaryCodebook);
				// The next outer pass refines at the final size and then reaches the break.
				ncurrentSize=m_nfinalCodebookSize;
				dstoppingCriterion=Double.MAX_VALUE; // Must reset dstoppingCriterion.
			}
			else	// The specified codebook size has been reached.
				break;
		} 

		if (m_nverbose>3)
			System.out.println("End of LBG.");

		return (m_vectorQuantizer);
	}


	/**
     *  Prints out the default values used for the fields of this class.
     * 
     */
    public static void printDefaultValues()
    {
    	// The sizes 4 and 2 only satisfy the constructor; they are not among the printed defaults.
    	VectorQuantizerDesigner v = new VectorQuantizerDesigner(4,2);
    	System.out.println("==> Default values for VectorQuantizerDesigner class:\n");
    	System.out.println("m_dsplittingConstant = "+v.m_dsplittingConstant);
    	System.out.println("m_dstoppingCriterion = "+v.m_dstoppingCriterion);
    	System.out.println("m_nmaximumNumberofIterations = "+v.m_nmaximumNumberofIterations);
    	System.out.println("m_nverbose = "+v.m_nverbose);
    	System.out.println("m_oisCodebookInitializedFromFile = "+v.m_oisCodebookInitializedFromFile);
    	System.out.println("m_oisCodebookInitializedRandomly = "+v.m_oisCodebookInitializedRandomly);
    	System.out.println("m_oisCodebookInitializedThroughSplitting = "+v.m_oisCodebookInitializedThroughSplitting);
    	System.out.println("\nObs: m_nfinalCodebookSize and m_nspaceDimension must be specified by the user. "
							+"The value of m_ninitialCodebookSize is assumed equal to m_nfinalCodebookSize.");
    }


} // edu.ucsd.asr.VectorQuantizerDesigner
