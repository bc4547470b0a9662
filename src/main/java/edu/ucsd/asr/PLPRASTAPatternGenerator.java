package edu.ucsd.asr;

/**
 *  Perceptual linear prediction (Hermansky) with optional RASTA filtering: per frame,
 *  the power spectrum of a Hamming-windowed frame is integrated in critical bands
 *  (Bark scale), RASTA-filtered in the log domain along time, weighted by an
 *  equal-loudness curve and compressed by a cube root; an all-pole model of order
 *  nLPCOrder is fit to it and converted into cepstral coefficients c1..cN.
 *  Configuration (e.g. from a .PTR file) under PLPRASTAPatternGenerator.* keys.
 */
public class PLPRASTAPatternGenerator extends PatternGenerator
{
	private int m_nwindowLength;
	private int m_nFFTLength;
	private int m_nLPCOrder;
	private int m_nnumberOfCepstralCoefficients;
	private boolean m_oisRASTAEnabled;

	private int m_nnumberOfBands;
	private double[][] m_dbandWeights;
	private double[] m_dequalLoudness;

	public PLPRASTAPatternGenerator(HeaderProperties headerProperties)
	{
		m_type = Type.PLPRASTA;
		m_nwindowLength = Integer.parseInt(getProperty(headerProperties, "PLPRASTAPatternGenerator.nwindowLength"));
		m_nframeShift = Integer.parseInt(getProperty(headerProperties, "PLPRASTAPatternGenerator.nwindowShift"));
		m_dsamplingFrequency = Double.parseDouble(getProperty(headerProperties, "PLPRASTAPatternGenerator.dsamplingFrequency"));
		m_nFFTLength = Integer.parseInt(getProperty(headerProperties, "PLPRASTAPatternGenerator.nFFTLength"));
		m_nLPCOrder = Integer.parseInt(headerProperties.getProperty("PLPRASTAPatternGenerator.nLPCOrder", "8").trim());
		m_nnumberOfCepstralCoefficients = Integer.parseInt(headerProperties.getProperty("PLPRASTAPatternGenerator.nnumberOfCepstralCoefficients", Integer.toString(m_nLPCOrder)).trim());
		m_oisRASTAEnabled = Boolean.valueOf(headerProperties.getProperty("PLPRASTAPatternGenerator.oisRASTAEnabled", "true").trim()).booleanValue();
		if (m_nFFTLength < m_nwindowLength || Integer.bitCount(m_nFFTLength) != 1) {
			End.throwError("FFT length " + m_nFFTLength + " must be a power of 2 not smaller than the window " + m_nwindowLength);
		}
	}

	public int getNumberOfParameters()
	{
		return m_nnumberOfCepstralCoefficients;
	}

	protected void setHeaderProperties(HeaderProperties headerProperties)
	{
		headerProperties.setProperty("PatternGenerator.Type", m_type.toString());
		headerProperties.setProperty("PLPRASTAPatternGenerator.nwindowLength", Integer.toString(m_nwindowLength));
		headerProperties.setProperty("PLPRASTAPatternGenerator.nwindowShift", Integer.toString(m_nframeShift));
		headerProperties.setProperty("PLPRASTAPatternGenerator.dsamplingFrequency", Double.toString(m_dsamplingFrequency));
		headerProperties.setProperty("PLPRASTAPatternGenerator.nFFTLength", Integer.toString(m_nFFTLength));
		headerProperties.setProperty("PLPRASTAPatternGenerator.nLPCOrder", Integer.toString(m_nLPCOrder));
		headerProperties.setProperty("PLPRASTAPatternGenerator.nnumberOfCepstralCoefficients", Integer.toString(m_nnumberOfCepstralCoefficients));
		headerProperties.setProperty("PLPRASTAPatternGenerator.oisRASTAEnabled", Boolean.toString(m_oisRASTAEnabled));
	}

	private static double bark(double f)
	{
		return 6.0 * Math.log(f / 600.0 + Math.sqrt(1.0 + (f / 600.0) * (f / 600.0)));
	}

	private void initialize()
	{
		if (m_dbandWeights != null) {
			return;
		}
		int nbins = m_nFFTLength / 2 + 1;
		double dbarkMax = bark(m_dsamplingFrequency / 2);
		// bands one Bark apart, the first and last ones copied from their neighbours
		m_nnumberOfBands = (int) Math.ceil(dbarkMax) + 1;
		double dstep = dbarkMax / (m_nnumberOfBands - 1);
		m_dbandWeights = new double[m_nnumberOfBands][nbins];
		m_dequalLoudness = new double[m_nnumberOfBands];
		for (int j = 0; j < m_nnumberOfBands; j++) {
			double dcenter = j * dstep;
			for (int k = 0; k < nbins; k++) {
				double z = bark(k * m_dsamplingFrequency / m_nFFTLength) - dcenter;
				double w = 0;
				if (z >= -1.3 && z <= -0.5) {
					w = Math.pow(10, 2.5 * (z + 0.5));
				} else if (z > -0.5 && z < 0.5) {
					w = 1;
				} else if (z >= 0.5 && z <= 2.5) {
					w = Math.pow(10, -(z - 0.5));
				}
				m_dbandWeights[j][k] = w;
			}
			// center frequency (rad/s) of the band (inverse Bark) and equal loudness weight
			double w = 2 * Math.PI * 600.0 * Math.sinh(dcenter / 6.0);
			double f2 = w * w;
			m_dequalLoudness[j] = ((f2 + 56.8e6) * f2 * f2) / ((f2 + 6.3e6) * (f2 + 6.3e6) * (f2 + 0.38e9));
		}
	}

	public Pattern getPattern(Audio audio)
	{
		return getPattern(audio.getAudioDataAsIntegers());
	}

	/**
	 *  Features of the given samples: (n - window) / shift + 1 frames.
	 */
	public Pattern getPattern(int[] nsamples)
	{
		initialize();
		int nnumberOfFrames = (nsamples.length >= m_nwindowLength) ? (nsamples.length - m_nwindowLength) / m_nframeShift + 1 : 0;
		double[][] dlogBands = new double[nnumberOfFrames][m_nnumberOfBands];
		double[] re = new double[m_nFFTLength];
		double[] im = new double[m_nFFTLength];
		for (int t = 0; t < nnumberOfFrames; t++) {
			java.util.Arrays.fill(re, 0);
			java.util.Arrays.fill(im, 0);
			for (int i = 0; i < m_nwindowLength; i++) {
				re[i] = nsamples[t * m_nframeShift + i] * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (m_nwindowLength - 1)));
			}
			MFCCPatternGenerator.fft(re, im);
			for (int j = 0; j < m_nnumberOfBands; j++) {
				double dsum = 0;
				for (int k = 0; k < m_dbandWeights[j].length; k++) {
					dsum += m_dbandWeights[j][k] * (re[k] * re[k] + im[k] * im[k]);
				}
				dlogBands[t][j] = Math.log(Math.max(dsum, 1e-10));
			}
		}
		if (m_oisRASTAEnabled) {
			rastaFilter(dlogBands);
		}
		float[][] fparameters = new float[nnumberOfFrames][];
		for (int t = 0; t < nnumberOfFrames; t++) {
			fparameters[t] = getCepstrum(dlogBands[t]);
		}
		return new Pattern(fparameters);
	}

	/**
	 *  RASTA band-pass filter along time of each band's log energy:
	 *  H(z) = 0.1 (2 + z^-1 - z^-3 - 2 z^-4) / (1 - 0.98 z^-1).
	 */
	private static void rastaFilter(double[][] x)
	{
		double[] b = {0.2, 0.1, 0, -0.1, -0.2};
		int n = x.length;
		if (n == 0) {
			return;
		}
		int nbands = x[0].length;
		for (int j = 0; j < nbands; j++) {
			double[] in = new double[n];
			for (int t = 0; t < n; t++) {
				in[t] = x[t][j];
			}
			double dprevious = 0;
			for (int t = 0; t < n; t++) {
				double y = 0;
				for (int k = 0; k < b.length; k++) {
					y += b[k] * ((t - k >= 0) ? in[t - k] : in[0]);
				}
				y += 0.98 * dprevious;
				dprevious = y;
				x[t][j] = y;
			}
		}
	}

	/**
	 *  Equal loudness, cube-root compression, all-pole fit and cepstral recursion.
	 */
	private float[] getCepstrum(double[] dlogBand)
	{
		int nbands = m_nnumberOfBands;
		double[] dspectrum = new double[nbands];
		for (int j = 0; j < nbands; j++) {
			dspectrum[j] = Math.pow(m_dequalLoudness[j] * Math.exp(dlogBand[j]), 0.33);
		}
		// the first and last bands are unreliable: copy their neighbours
		dspectrum[0] = dspectrum[1];
		dspectrum[nbands - 1] = dspectrum[nbands - 2];
		// autocorrelation: inverse cosine transform of the symmetric spectrum
		int p = m_nLPCOrder;
		double[] r = new double[p + 1];
		int nlength = 2 * (nbands - 1);
		for (int i = 0; i <= p; i++) {
			double dsum = 0;
			for (int j = 0; j < nlength; j++) {
				int nj = (j < nbands) ? j : nlength - j;
				dsum += dspectrum[nj] * Math.cos(2 * Math.PI * i * j / nlength);
			}
			r[i] = dsum / nlength;
		}
		// Levinson-Durbin
		double[] a = new double[p + 1];
		a[0] = 1;
		double derror = r[0];
		for (int i = 1; i <= p && derror > 0; i++) {
			double k = r[i];
			for (int j = 1; j < i; j++) {
				k += a[j] * r[i - j];
			}
			k = -k / derror;
			double[] aNew = a.clone();
			for (int j = 1; j < i; j++) {
				aNew[j] = a[j] + k * a[i - j];
			}
			aNew[i] = k;
			a = aNew;
			derror *= (1 - k * k);
		}
		// cepstrum of the all-pole model 1/A(z)
		int n = m_nnumberOfCepstralCoefficients;
		double[] c = new double[n + 1];
		for (int m = 1; m <= n; m++) {
			double dsum = (m <= p) ? -a[m] : 0;
			for (int k = 1; k < m; k++) {
				if (m - k <= p) {
					dsum -= (double) k / m * c[k] * a[m - k];
				}
			}
			c[m] = dsum;
		}
		float[] f = new float[n];
		for (int m = 0; m < n; m++) {
			f[m] = (float) c[m + 1];
		}
		return f;
	}

} // edu.ucsd.asr.PLPRASTAPatternGenerator
