package edu.ucsd.asr;

/**
 *  Front end of features from Seneff's auditory model (channels of the synchrony
 *  or envelope outputs). The model itself is an outside program (audmod), whose
 *  output files are turned into FEA files by various.SeneffPreparation; this
 *  class holds the configuration (frame shift, sampling rate, channels).
 */
public class SeneffPatternGenerator extends PatternGenerator
{
	private int m_nnumberOfParameters;

	public SeneffPatternGenerator(int nwindowShift, double dsamplingFrequency, int nnumberOfParameters)
	{
		m_type = Type.SENEFF;
		m_nframeShift = nwindowShift;
		m_dsamplingFrequency = dsamplingFrequency;
		m_nnumberOfParameters = nnumberOfParameters;
	}

	public SeneffPatternGenerator(HeaderProperties headerProperties)
	{
		this(Integer.parseInt(getProperty(headerProperties, "SeneffPatternGenerator.nwindowShift")),
				Double.parseDouble(getProperty(headerProperties, "SeneffPatternGenerator.dsamplingFrequency")),
				Integer.parseInt(getProperty(headerProperties, "SeneffPatternGenerator.nnumberOfParameters")));
	}

	public int getNumberOfParameters()
	{
		return m_nnumberOfParameters;
	}

	/**
	 *  The auditory model runs as an outside program (audmod): ends the program.
	 */
	public Pattern getPattern(Audio audio)
	{
		End.throwError("Seneff features are computed by the outside auditory model program (audmod), see various.SeneffPreparation");
		return null;
	}

	protected void setHeaderProperties(HeaderProperties headerProperties)
	{
		headerProperties.setProperty("PatternGenerator.Type", m_type.toString());
		headerProperties.setProperty("SeneffPatternGenerator.nwindowShift", Integer.toString(m_nframeShift));
		headerProperties.setProperty("SeneffPatternGenerator.dsamplingFrequency", Double.toString(m_dsamplingFrequency));
		headerProperties.setProperty("SeneffPatternGenerator.nnumberOfParameters", Integer.toString(m_nnumberOfParameters));
	}

} // edu.ucsd.asr.SeneffPatternGenerator
