package edu.ucsd.asr;

/**
 *  A pattern: a sequence of frames, each one a vector of parameters
 *  (float[frames][parameters]).
 */
public class Pattern
{
	/**
	 *  The parameters, one row per frame. Rows may be shared with the caller.
	 */
	private float[][] m_fparameters;

	/**
	 *  Keeps the given array (not a copy).
	 */
	public Pattern(float[][] fparameters)
	{
		m_fparameters = fparameters;
	}

	public Pattern(double[][] dparameters)
	{
		m_fparameters = new float[dparameters.length][];
		for (int i = 0; i < dparameters.length; i++) {
			m_fparameters[i] = new float[dparameters[i].length];
			for (int j = 0; j < dparameters[i].length; j++) {
				m_fparameters[i][j] = (float) dparameters[i][j];
			}
		}
	}

	public int getNumOfFrames()
	{
		return m_fparameters.length;
	}

	public int getNumOfParametersPerFrame()
	{
		return (m_fparameters.length == 0) ? 0 : m_fparameters[0].length;
	}

	public float[][] getParameters()
	{
		return m_fparameters;
	}

	public float[] getParametersOfGivenFrame(int nframe)
	{
		return m_fparameters[nframe];
	}

	/**
	 *  Frames nfirst to nlast, both included (rows shared).
	 */
	public Pattern getPartOfPattern(int nfirst, int nlast)
	{
		float[][] x = new float[nlast - nfirst + 1][];
		System.arraycopy(m_fparameters, nfirst, x, 0, x.length);
		return new Pattern(x);
	}

	/**
	 *  Keeps frames 0, n, 2n, ...
	 */
	public void decimateThisPattern(int ndecimationFactor)
	{
		float[][] x = new float[(m_fparameters.length + ndecimationFactor - 1) / ndecimationFactor][];
		for (int i = 0; i < x.length; i++) {
			x[i] = m_fparameters[i * ndecimationFactor];
		}
		m_fparameters = x;
	}

	public void deleteGivenNumberOfFramesFromTheEndOfThisPattern(int nnumberOfFrames)
	{
		float[][] x = new float[m_fparameters.length - nnumberOfFrames][];
		System.arraycopy(m_fparameters, 0, x, 0, x.length);
		m_fparameters = x;
	}

	/**
	 *  Appends a copy of the last frame.
	 */
	public void replicateLastFrame()
	{
		float[][] x = new float[m_fparameters.length + 1][];
		System.arraycopy(m_fparameters, 0, x, 0, m_fparameters.length);
		x[m_fparameters.length] = m_fparameters[m_fparameters.length - 1].clone();
		m_fparameters = x;
	}

} // edu.ucsd.asr.Pattern
