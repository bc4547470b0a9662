package edu.ucsd.asr;

/**
 *  Front end for features computed outside Java: it only knows the number of
 *  parameters per frame and a description.
 */
public class EmptyPatternGenerator extends PatternGenerator
{
	private int m_nnumberOfParameters;
	private String m_description;

	public EmptyPatternGenerator(int nnumberOfParameters)
	{
		this(nnumberOfParameters, "NONE");
	}

	public EmptyPatternGenerator(int nnumberOfParameters, String description)
	{
		m_type = Type.ALIEN;
		m_nnumberOfParameters = nnumberOfParameters;
		m_description = description;
	}

	/**
	 *  From a header (type EMPTY or ALIEN).
	 */
	public EmptyPatternGenerator(HeaderProperties headerProperties)
	{
		this(Integer.parseInt(getProperty(headerProperties, "EmptyPatternGenerator.nnumberOfParameters")),
				headerProperties.getProperty("EmptyPatternGenerator.Description", "NONE").trim());
	}

	public int getNumberOfParameters()
	{
		return m_nnumberOfParameters;
	}

	/**
	 *  These features are computed outside Java: ends the program.
	 */
	public Pattern getPattern(Audio audio)
	{
		End.throwError("Pattern generator " + m_description + " has features computed outside Java, not from audio");
		return null;
	}

	protected void setHeaderProperties(HeaderProperties headerProperties)
	{
		headerProperties.setProperty("PatternGenerator.Type", m_type.toString());
		headerProperties.setProperty("EmptyPatternGenerator.nnumberOfParameters", Integer.toString(m_nnumberOfParameters));
		headerProperties.setProperty("EmptyPatternGenerator.Description", m_description);
	}

} // edu.ucsd.asr.EmptyPatternGenerator
