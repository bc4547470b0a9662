package edu.ucsd.asr;

/**************************************************************************
   Real Time signal processing functions. These functions are designed so
   to avoid large matrix multiplications which makes them inefficient for
   real time signal processing, where we need to operate at a sample by
   sample basis.   
***************************************************************************/
public class RealTimeDSP {

	/** A constant used by calculatedBPowerAsHTK(..) and convertPowerTodBAsHTK(..). 
	 * To make operations faster. */
	private static final double m_d10OverLog10 = 10.0 / Math.log(10.0); 			
	/** A constant used by calculatedBPowerAsHTK(..) and convertPowerTodBAsHTK(..). 
	 * To make operations faster. */
	private static final double m_dlog0Dot32768 = Math.log(0.32768); 	

	/**
	 * Calculate the energy of a given speech segment. In order to make this fast
	 * for real time applications, we assume that the DC level is already subtracted.
	 * Also, note that we do not divide by the length of the vector to avoid
	 * the division only to multiply the result later to scale energy at
	 * dBs.
	 *
	 * @param x speech segment/ frame of speech whose energy we want to calculate.
	 * @return dEnergy sum(x[i]*x[i]) for i = 0 : x.length-1
	 */
	public static double calculateEnergy(double[] x) {
		// The sum is raw and is not divided by x.length, so it grows with frame length.
		double energy = 0.0;
		for (int i = 0; i < x.length; i++) 			
			energy += x[i] * x[i];
		return energy;
	} // calculateEnergy(..)
	
	/**
	 * Calculate the energy of a given speech segment. In order to make this fast
	 * for real time applications, we assume that the DC level is already subtracted.
	 * Also, note that we do not divide by the length of the vector to avoid
	 * the division only to multiply the result later to scale energy at
	 * dBs.
	 *
	 * @param x speech segment/ frame of speech whose energy we want to calculate.
	 * @return dEnergy sum(x[i]*x[i]) for i = 0 : x.length-1
	 */
	public static double calculateEnergy(int[] x) {
		double energy = 0.0;
		// Each square is computed in int before it is added to the double. Samples must stay
		// within ±46340 for the square to fit.
		for (int i = 0; i < x.length; i++) 			
			energy += x[i] * x[i];
		return energy;
	} // calculateEnergy(..)
	
	/**
	 * Calculate the log-energy of a given speech segment. In order to make this fast
	 * for real time applications, we assume that the 
	 * DC level is already subtracted.
	 * Also, note that we do not divide by the length of the vector to avoid
	 * the division only to multiply the result later to scale energy at
	 * dBs.
	 *
	 * @param x speech segment/ frame of speech whose energy we want to calculate.
	 * @return dLogEnergy log[sum(x[i]*x[i])] for i = 0 : x.length-1, or 
	 *         dMinimumLogEnergyPerFrame if energy is zero.
	 */
	public static double calculateLogEnergy(double[] x, double dMinimumLogEnergyPerFrame) {
		double dLogEnergy = 0.0;
		for (int i = 0; i < x.length; i++) 			
			dLogEnergy += x[i] * x[i];
		// Take the log of the energy, or use the minimum value if there is no energy.
		if (dLogEnergy > 0.0) {
			dLogEnergy = Math.log(dLogEnergy);
		} else {
			dLogEnergy = dMinimumLogEnergyPerFrame;
		}
		return dLogEnergy;
	} // calculateLogEnergy(..)

	/**
	 * Calculate the log-energy of a given speech segment. In order to make this fast
	 * for real time applications, we assume that the DC level is already subtracted.
	 * Also, note that we do not divide by the length of the vector to avoid
	 * the division only to multiply the result later to scale energy at
	 * dBs.
	 *
	 * @param x speech segment/ frame of speech whose energy we want to calculate.
	 * @return dLogEnergy log[sum(x[i]*x[i])] for i = 0 : x.length-1
	 */
	public static double calculateLogEnergy(float[] x, double dMinimumLogEnergyPerFrame) {
		double dLogEnergy = 0.0;
		for (int i = 0; i < x.length; i++) 			
			dLogEnergy += x[i] * x[i];
		// Take the log of the energy, or use the minimum value if there is no energy.
		if (dLogEnergy > 0.0) {
			dLogEnergy = Math.log(dLogEnergy);
		} else {
			dLogEnergy = dMinimumLogEnergyPerFrame;
		}
		return dLogEnergy;
	} // calculateLogEnergy(..)

	
	/**
	 * Calculate the log-energy of each frame in the speech segment.
	 *
	 * @param nSpeechData speech data from where we want to extract the
	 *        features.
	 * @param dMinimumLogEnergyPerFrame Log-energy value in the case where there is no energy, for display purposes
	 *        we must use something larger than -infinity. Otherwise, it will not show.
	 * @param nWindowLength Windows length in samples, i.e. in case of 10 msec. and
	 *        8 kHz. sampling rate: nWindowLength = 80.
	 * @param nWindowShift shift in samples between consecutive analysis windows, i.e. 
	 *        in case of 30 msec. and 8 kHz. sampling rate: nWindowShift = 240.
	 * @param oisDCLevelExtractedForEachFrame TRUE if DC level is subtracted for each frame. Helps
	 *        in zeroing out the log-energy level of silence.
	 * @return log-energy of each frame.
	 */
	public static float[] calculateLogEnergies(int[] nSpeechData, double dMinimumLogEnergyPerFrame,
			int nWindowLength, int nWindowShift, boolean oisDCLevelExtractedForEachFrame) {
		// Determine number of frames.
		int nNumberOfFrames = 0;
		// The division is integer division, done before widening, so the result truncates. For
		// example, 800 samples with a window of 240 and a shift of 80 give (800-240)/80+1 = 8
		// frames. Trailing samples that do not fill a window are dropped. Data no longer than one
		// window yields an empty array.
		if (nSpeechData.length > nWindowLength) {
			double dNumberOfFrames = (nSpeechData.length - nWindowLength)
					/ nWindowShift + 1;
			nNumberOfFrames = (int) dNumberOfFrames;
		}
		// Make room.
		float[] flogEnergies = new float[nNumberOfFrames];

		double[] dCurrentSpeechFrame = null;
		for (int ncurrentFrame = 0; ncurrentFrame < nNumberOfFrames; ncurrentFrame++) {
			// For each frame of the speech signal.
			dCurrentSpeechFrame = new double[nWindowLength];
			for (int i = 0; i < nWindowLength; i++)
				dCurrentSpeechFrame[i] = nSpeechData[ncurrentFrame
						* nWindowShift + i];
			// Extract DC level of frame.
			if (oisDCLevelExtractedForEachFrame) {
				double dSum = 0.0;
				for (int j = 0; j < dCurrentSpeechFrame.length; j++) 
					dSum += dCurrentSpeechFrame[j];
				// Subtracting the frame mean lets a constant offset in silence add no energy.
				double dDCLevel = dSum / dCurrentSpeechFrame.length;	
				// Extract the DC level to make energy normalized.
				for (int j = 0; j < dCurrentSpeechFrame.length; j++)
					dCurrentSpeechFrame[j] -= dDCLevel;
			}
			flogEnergies[ncurrentFrame] = (float) calculateLogEnergy(dCurrentSpeechFrame, dMinimumLogEnergyPerFrame);
		}

		return flogEnergies;
	} // calculateLogEnergies(..)

	/**
	 * Scale an input (or integer) vector, so to have its maximum value equal to some other value,
	 * i.e. max(yi) = Ypeak. It is useful in scaling a speech signal to norm one, or to a value
	 * that renders it visible.
	 *
	 * @param x Input vector.
	 * @param Ypeak maximum value.
	 * @return scaled vector.
	 */
	public static int[] scaleVector(int[] x, int Ypeak) {
		int[] y = new int[x.length];
		double Xpeak = 0.0;
		// Xpeak is the larger magnitude of the minimum and the maximum, floored. For example, x in
		// [-300, 200] with Ypeak 1000 gives a gain of 3.33, so 200 becomes 666 because the cast
		// truncates toward zero.
		double[] xrange = calculateDynamicRange(x);
		// Calculate the "Xpeak". We use the biggest absolute value
		// between the minimum and maximum values.
		if (Math.abs(xrange[0]) > Math.abs(xrange[1]))
			Xpeak = (int) Math.floor(Math.abs(xrange[0]));
		else
			Xpeak = (int) Math.floor(Math.abs(xrange[1]));
		// Calculate the scaled version. Although we use doubles in here for
		// the calculations, we keep the gain a constant for all samples. This
		// way the integrity of the signal is preserved.
		double gain = Ypeak / Xpeak;
		for (int i = 0; i < x.length; i++)
			y[i] = (int) (gain * x[i]);
		return y;
	} // scaleVector(..)

	/**
	 * Calculate the dynamic range of a an input (or integer) vector,
	 * i.e. its maximum and minimum sample values.
	 *
	 * @param x Input vector.
	 * @return vector with only two elements: 1st: minimum value, and 2nd: maximum value.
	 */
	public static double[] calculateDynamicRange(int[] x) {
		// An empty input returns {Double.MAX_VALUE, -Double.MAX_VALUE}.
		double min = Double.MAX_VALUE;
		double max = -min;
		for (int i = 0; i < x.length; i++) {
			// First see if we have a new maximum.
			if (x[i] > max)
				max = x[i];
			// Now see if we have a new minimum.
			if (x[i] < min)
				min = x[i];
		}
		double[] range = new double[2];
		range[0] = min;
		range[1] = max;
		return range;
	} // calculateDynamicRange(..)

	/**
	 *  Compute the sum of the squared differences between two vectors.
	 *
	 * @param  x vector 1
	 * @param  y vector 2
	 * @return  Sum of squared errors
	 */
	public static double MSE(double[] x, double[] y) {
		double mse = 0.0;
		// Vectors of different lengths end the program. The result is the plain sum of squared
		// differences and is not divided by the length.
		if (x.length != y.length) {
			System.out.println("Error in function MSE: different sizes: "
					+ x.length + " and " + y.length + ".");
			System.exit(1);
		}
		for (int i = 0; i < x.length; i++)
			mse += (x[i] - y[i]) * (x[i] - y[i]);
		return mse;
	} // MSE(..)

	/**
	 * Get magnitude of Discrete Fourier Transform.
	 *
	 * @param dInSpeech input vector of samples.
	 * @return Magnitude.
	 */
	public static double[] DFTMagnitude(double[] dInSpeech) {
		final int N = dInSpeech.length;
		// This is a direct O(N^2) transform, so every one of the N bins is computed. For real
		// input, bins k and N-k have equal magnitude.
		final double Delta_angle = 2.0 * Math.PI / N;
		double[] Xreal = new double[N];
		double[] Ximag = new double[N];
		double[] dDFTMag = new double[N];

		for (int i = 0; i < N; i++)
			for (int j = 0; j < N; j++) {
				Xreal[i] += dInSpeech[j] * Math.cos(Delta_angle * i * j);
				Ximag[i] -= dInSpeech[j] * Math.sin(Delta_angle * i * j);
			}
		//Get magnitude of Fourier transform.
		for (int i = 0; i < N; i++)
			dDFTMag[i] = Math.sqrt(Xreal[i] * Xreal[i] + Ximag[i] * Ximag[i]);
		return dDFTMag;
	} // DFTMagnitude(..)

	/**
	 * Get a vector with samples using a hamming window.
	 *
	 * @param nlength size of window.
	 * @return Samples.
	 */
	public static double[] getHamming(int nlength) { // Hamming Window
		double[] dwindow = new double[nlength];
		// The window is symmetric over nlength-1 intervals: both ends are 0.08, and for odd
		// nlength the centre sample is 1.0.
		double v = 2.0 * Math.PI / (nlength - 1.0);
		for (int i = 0; i < nlength; i++)
			dwindow[i] = 0.54 - 0.46 * Math.cos(v * i);
		return dwindow;
	} // getHamming(..)

	/**
	 * Pre-emphasis.
	 *
	 * @param dinSpeech input speech frame.
	 * @param dlastSampleofPreviousFrame Holds the last sample of the previous frame, and is
	 *        updated with the last sample of this frame. We use an array so to make a
	 *        pass-by-reference operation.
	 * @param dcoefficient Coefficient for preemphasis.
	 * @return Pre-Emphasized speech segment.
	 */
	public static double[] preEmphasis(double[] dinSpeech, 
			double[] dlastSampleofPreviousFrame, double dcoefficient) {
		double[] doutSpeech = new double[dinSpeech.length];
		// The first output sample uses the previous frame's last sample, so consecutive frames are
		// filtered as one continuous signal. The one-element array carries that sample between
		// calls and must hold a start value for the first frame. An empty frame throws
		// ArrayIndexOutOfBoundsException.
		doutSpeech[0] = dinSpeech[0] - dcoefficient * dlastSampleofPreviousFrame[0];
		// Now calculate the pre-emphasized speech sample.
		for (int i = 1; i < dinSpeech.length; i++)
			doutSpeech[i] = dinSpeech[i] - dcoefficient * dinSpeech[i-1];
		// Assign last sample of this frame as the last sample, so it 
		// can be used as the first in the next frame.
		dlastSampleofPreviousFrame[0] = dinSpeech[dinSpeech.length-1]; 
		return doutSpeech;
	}  // preEmphasis()

	/**
	 * Read the wavelet coefficients as extracted by Matlab and formulate
	 * them in a matrix whose rows (or frames) come from the wavelet tree (at some level).
	 *
	 * @param coefficientsFileName File with wavelet transform coefficients extracted by Matlab. (c.dat)
	 * @param lengthFileName File with lengths of wavelet coefficients. (l.dat)
	 * @param nL What wavelet level you would like to go.
	 * @return Matrix as mentioned above.
	 */	
	public static double[][] readWaveletFile(String coefficientsFileName,
									 String lengthFileName, int nL) {  
		int nfirstlevel = 0;
		// READ 1-d VECTOR HOLDING ALL WAVELET COEFFICIENTS (TREE).
		double[] dallCoefficients = IO.ReadFiletoDoubleVector(coefficientsFileName);
		// READ DIFFERENT LENGTHS OF THE WAVELET COEFFICIENTS.
		double[] dlength = IO.ReadFiletoDoubleVector(lengthFileName);
		// Extract the length of the coefficients we are interested in.
		int nanalysisLevel = dlength.length -2;
		if (nL > nanalysisLevel) {
			System.out.println("Error: nanalysisLevel = " + nanalysisLevel + " is bigger than L = " + nL);
			System.exit(1);
		}
		// Now determine how many samples were in the original signal.
		int nnumberOfSamplesInOriginalSignal = (int) dlength[dlength.length-1];
		// Get a matrix of all the coefficients at level Ln. At level Ln, we have:
		int nnodes = (int) Math.pow(2, nanalysisLevel);
		// Now divide the original number of samples by number of nodes to get the
		// number of trees (in frames).
		int nnumberOfTrees =  nnumberOfSamplesInOriginalSignal/nnodes;
		int nnumberOfCoefficientsOfInterest = 0;
		// Level 0 contributes 1 coefficient and level i contributes 2^(i-1), so the total is 2^nL.
		// For example, nL = 3 gives 1+1+2+4 = 8 columns.
		for (int i = nfirstlevel; i <= nL; i++) {
			if (i == 0)
				nnumberOfCoefficientsOfInterest ++;
			else
				nnumberOfCoefficientsOfInterest += (int) Math.pow(2, i-1);
		}
		// These are the starting points of each wavelet level.
		int nstart[] = new int[dlength.length - 1];
		nstart[0] = 0;
		// nstart[i] is the running sum of earlier block sizes, so it is where level i begins in
		// dallCoefficients.
		for (int i = 1; i < nstart.length; i++)
			nstart[i] = nstart[i-1] + (int) dlength[i-1];
		// Now we make room for the wavelet coefficients.
		double[][] dcoefficients = new double[nnumberOfTrees][nnumberOfCoefficientsOfInterest];
		int ncoefnumber = 0;
		for (int i = nfirstlevel; i <= nL; i++) {
			int nnumberOfCoefficientsForThisLevel = 0;
			if (i == 0)
				nnumberOfCoefficientsForThisLevel = 1;
			else
				nnumberOfCoefficientsForThisLevel = (int) Math.pow(2, i-1);
			for (int t = 0; t < nnumberOfTrees; t++) {			
				for (int j = 0; j < nnumberOfCoefficientsForThisLevel; j++) {
					// Within a level, the coefficients are stored tree by tree, so tree t's block
					// begins t*count past the level start.
					int nindex = nstart[i] + t*nnumberOfCoefficientsForThisLevel + j;
					dcoefficients[t][ncoefnumber+j] = dallCoefficients[nindex];
				}
			}
			// Levels are laid side by side within each row, lowest level first.
			ncoefnumber += nnumberOfCoefficientsForThisLevel;
		}
		return dcoefficients;
	}  // readWaveletFile(..)

	/**
	 * Calculate the power of a given speech (or sound) frame, after
	 * subtracting the given DC level.
	 *
	 * @param x speech segment.
	 * @param dDCLevel DC level.
	 * @return power.
	 */
	public static double calculatePower(int[] x, double dDCLevel) {
		double energy = 0.0;
		for (int i = 0; i < x.length; i++) 			
			energy += (x[i] - dDCLevel) * (x[i] - dDCLevel);
		// Calculate and return power.
		return energy/x.length;
	} // calculatePower(..)

	/**
	 * Calculate the power of a window of speech, as Entropic's HTK does in convertPowerTodB.
	 * It removes the DC level of the input speech segment.
	 *
	 * Returns 0 if the resulting power is not positive.
	 *
	 * @param x Speech data (or DSP data). The power will be extracted of x[noffset], x[noffset+1],
	 *        .., x[noffset+nlength-1].
	 * @param noffset starting offset in the x vector.
	 * @param nlength number of speech data to process.
	 * @return log power in dB.
	 */
	public static double calculatedBPowerAsHTK(int[] x, int noffset, int nlength) {
		// Take care of the case when the requested window goes past the data length.
		if (noffset + nlength > x.length)
			nlength = x.length - noffset;
		// Sum of power and DC of all samples.
		double energy = 0.0, ldc = 0.0;
		double dtemp;
		// Calculate the mean power.
		for (int i = 0; i < nlength; i++)
		{
			dtemp = x[noffset + i];
			energy += dtemp * dtemp;
			ldc += dtemp;
		}
		// Get mean.
		energy /= nlength;
		ldc /= nlength;
		//  Compute the DC offset.
		energy -= (ldc * ldc);
		// If the resulting power goes below zero, round to zero.
		if (energy > 0)
			energy = m_d10OverLog10 * (Math.log(energy) - m_dlog0Dot32768);
		else
			energy = 0.0f;
		return energy;
	} // calculatedBPowerAsHTK(..)

	/**
	 * Calculate power in decibels as HTK does in convertPowerTodB. 
	 * Note: this assumes that the DC level was already subtracted. Otherwise, you should use
	 *
	 * calculatedBPowerAsHTK(int[] x, int noffset, int nlength) instead.
	 *
	 * @param dlinearPower Linear power, as extracted i.e. by the routine calculatePower().
	 * @return power in dB.
	 */
	public static double convertPowerTodBAsHTK(double dlinearPower) {
		// This uses the same scale as calculatedBPowerAsHTK(). Non-positive power returns 0 dB
		// instead of the log of a non-positive number.
		if (dlinearPower > 0)
			return (m_d10OverLog10 * (Math.log(dlinearPower) - m_dlog0Dot32768));
		return 0.0;
	} // convertPowerTodBAsHTK(..)

}
