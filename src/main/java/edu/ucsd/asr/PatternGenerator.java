package edu.ucsd.asr;

import java.util.Iterator;
import java.util.TreeMap;

/**
 *  Front end: converts speech samples into a Pattern. Its configuration is kept
 *  in headers (FEA, TRN files) under the key PatternGenerator.Type plus the keys
 *  of each subclass.
 */
public abstract class PatternGenerator
{
	/**
	 *  Type of front end. EMPTY marks features made outside Java written in the
	 *  old FEA layout; ALIEN the same in the current layout.
	 */
	public static class Type extends SuperType
	{
		public static final Type EMPTY = new Type("EMPTY");
		public static final Type ALIEN = new Type("ALIEN");
		public static final Type MFCC = new Type("MFCC");
		public static final Type PLPRASTA = new Type("PLPRASTA");
		public static final Type SENEFF = new Type("SENEFF");

		private static final Type[] m_types = {EMPTY, ALIEN, MFCC, PLPRASTA, SENEFF};

		protected Type(String strName)
		{
			m_strName = strName;
		}

		/**
		 *  Returns the type with the given name (case ignored), null if unknown.
		 */
		public static Type getType(String typeIdentifierString)
		{
			for (int i = 0; i < m_types.length; i++) {
				if (m_types[i].toString().equalsIgnoreCase(typeIdentifierString)) {
					return m_types[i];
				}
			}
			return null;
		}
	}

	protected Type m_type;

	/**
	 *  Sampling frequency (Hz) and frame shift (samples); 0 when not known.
	 */
	protected double m_dsamplingFrequency;
	protected int m_nframeShift;

	public abstract int getNumberOfParameters();

	/**
	 *  The features of the given speech.
	 */
	public abstract Pattern getPattern(Audio audio);

	/**
	 *  Writes this front end's keys (PatternGenerator.Type and its own).
	 */
	protected abstract void setHeaderProperties(HeaderProperties headerProperties);

	public double getSpeechSamplingRate()
	{
		return m_dsamplingFrequency;
	}

	/**
	 *  Converts sample indices (e.g. segment endpoints) into frame indices: the frame
	 *  whose start is nearest to the sample.
	 */
	public int[] fromSamplesToFrames(int[] nsamples)
	{
		if (m_nframeShift <= 0) {
			End.throwError("Pattern generator " + m_type + " has no frame shift to convert samples into frames");
		}
		int[] nframes = new int[nsamples.length];
		for (int i = 0; i < nsamples.length; i++) {
			nframes[i] = (int) (0.5 + (double) nsamples[i] / m_nframeShift);
			if (nframes[i] < 0) {
				nframes[i] = 0;
			}
		}
		return nframes;
	}

	/**
	 *  Creates the front end described by the header (key PatternGenerator.Type).
	 */
	public static PatternGenerator getPatternGenerator(HeaderProperties headerProperties)
	{
		String type = headerProperties.getProperty("PatternGenerator.Type");
		if (type == null) {
			End.throwError("Key PatternGenerator.Type not found");
		}
		Type t = Type.getType(type.trim());
		if (t == Type.EMPTY || t == Type.ALIEN) {
			return new EmptyPatternGenerator(headerProperties);
		} else if (t == Type.MFCC) {
			return new MFCCPatternGenerator(headerProperties);
		} else if (t == Type.PLPRASTA) {
			return new PLPRASTAPatternGenerator(headerProperties);
		} else if (t == Type.SENEFF) {
			return new SeneffPatternGenerator(headerProperties);
		}
		End.throwError("Unknown PatternGenerator.Type = " + type);
		return null;
	}

	/**
	 *  Reads a key of a header, ending the program if absent.
	 */
	protected static String getProperty(HeaderProperties headerProperties, String key)
	{
		String value = headerProperties.getProperty(key);
		if (value == null) {
			End.throwError("Key " + key + " not found");
		}
		return value.trim();
	}

	private TreeMap<String, String> getSortedProperties()
	{
		HeaderProperties headerProperties = new HeaderProperties();
		setHeaderProperties(headerProperties);
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (String key : headerProperties.stringPropertyNames()) {
			map.put(key, headerProperties.getProperty(key));
		}
		return map;
	}

	/**
	 *  Two front ends are equal when they have the same configuration.
	 */
	public boolean equals(Object object)
	{
		if (!(object instanceof PatternGenerator)) {
			return false;
		}
		return getSortedProperties().equals(((PatternGenerator) object).getSortedProperties());
	}

	public int hashCode()
	{
		return getSortedProperties().hashCode();
	}

	/**
	 *  The configuration as header lines.
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		TreeMap<String, String> map = getSortedProperties();
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			stringBuffer.append(key + " = " + map.get(key) + IO.m_NEW_LINE);
		}
		return stringBuffer.toString();
	}

} // edu.ucsd.asr.PatternGenerator
