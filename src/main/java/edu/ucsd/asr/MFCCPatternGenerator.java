/*
 * Turns integer audio samples into a pattern of 39 floats per frame. getPattern first calls
 * initialize, which builds the Hamming window, mel filter bank and DCT table once and caches them.
 * Each frame is then pre-emphasized and windowed into a zero-padded buffer, transformed by fft,
 * passed through the filters as summed magnitudes, logged, cosine-transformed and liftered, and
 * the log energy is appended. getDeltas then runs twice, on the static values and on their deltas.
 * setHeaderProperties writes the four settings under the same keys that the HeaderProperties
 * constructor reads back.
 */
package edu.ucsd.asr;

/**
 *  Mel-frequency cepstral coefficients: per frame 12 cepstra (c1..c12, liftered)
 *  and the log energy, plus their first and second time derivatives (39
 *  parameters), computed from Hamming-windowed, pre-emphasized frames with a
 *  bank of triangular filters equally spaced on the mel scale.
 */
public class MFCCPatternGenerator extends PatternGenerator
{
	private static final int m_nnumberOfCepstralCoefficients = 12;
	private static final int m_nnumberOfFilters = 24;
	private static final int m_nlifter = 22;
	private static final int m_ndeltaWindow = 2;
	private static final double m_dpreemphasis = 0.97;

	private int m_nwindowLength;
	private int m_nFFTLength;

	private double[] m_dwindow;
	private double[][] m_dfilters;
	private double[][] m_ddct;

	public MFCCPatternGenerator(int nwindowLength, int nwindowShift, double dsamplingFrequency, int nFFTLength)
	{
		m_type = Type.MFCC;
		m_nwindowLength = nwindowLength;
		m_nframeShift = nwindowShift;
		m_dsamplingFrequency = dsamplingFrequency;
		m_nFFTLength = nFFTLength;
		// fft needs a power-of-two length, and each frame must fit in the buffer; Integer.bitCount
		// is 1 only for powers of two, so a length of 256 passes and 300 fails.
		if (nFFTLength < nwindowLength || Integer.bitCount(nFFTLength) != 1) {
			End.throwError("FFT length " + nFFTLength + " must be a power of 2 not smaller than the window " + nwindowLength);
		}
	}

	public MFCCPatternGenerator(HeaderProperties headerProperties)
	{
		this(Integer.parseInt(getProperty(headerProperties, "MFCCPatternGenerator.nwindowLength")),
				Integer.parseInt(getProperty(headerProperties, "MFCCPatternGenerator.nwindowShift")),
				Double.parseDouble(getProperty(headerProperties, "MFCCPatternGenerator.dsamplingFrequency")),
				Integer.parseInt(getProperty(headerProperties, "MFCCPatternGenerator.nFFTLength")));
	}

	public int getNumberOfParameters()
	{
		// 12 cepstra plus log energy give 13 static values, and each has a delta and an
		// acceleration: 39.
		return 3 * (m_nnumberOfCepstralCoefficients + 1);
	}

	protected void setHeaderProperties(HeaderProperties headerProperties)
	{
		headerProperties.setProperty("PatternGenerator.Type", m_type.toString());
		headerProperties.setProperty("MFCCPatternGenerator.nwindowLength", Integer.toString(m_nwindowLength));
		headerProperties.setProperty("MFCCPatternGenerator.nwindowShift", Integer.toString(m_nframeShift));
		headerProperties.setProperty("MFCCPatternGenerator.dsamplingFrequency", Double.toString(m_dsamplingFrequency));
		headerProperties.setProperty("MFCCPatternGenerator.nFFTLength", Integer.toString(m_nFFTLength));
	}

	public Pattern getPattern(Audio audio)
	{
		return getPattern(audio.getAudioDataAsIntegers());
	}

	/**
	 *  Features of the given samples: (n - window) / shift + 1 frames (none if the
	 *  signal is not longer than the window).
	 */
	public Pattern getPattern(int[] nsamples)
	{
		initialize();
		// For example, 1000 samples with window 400 and shift 160 give 600 / 160 + 1 = 4 frames,
		// and the last one ends at sample 879; a signal exactly one window long gives 0 frames
		// because of the strict comparison.
		int nnumberOfFrames = (nsamples.length > m_nwindowLength) ? (nsamples.length - m_nwindowLength) / m_nframeShift + 1 : 0;
		int nstatic = m_nnumberOfCepstralCoefficients + 1;
		float[][] fstatic = new float[nnumberOfFrames][];
		// Both buffers are shared by all frames; they are zeroed at the top of each frame so the
		// padding past the window and the imaginary input stay 0.
		double[] re = new double[m_nFFTLength];
		double[] im = new double[m_nFFTLength];
		for (int t = 0; t < nnumberOfFrames; t++) {
			int nbegin = t * m_nframeShift;
			double denergy = 0;
			java.util.Arrays.fill(re, 0);
			java.util.Arrays.fill(im, 0);
			for (int i = 0; i < m_nwindowLength; i++) {
				double x = nsamples[nbegin + i];
				// The energy uses the raw samples, before pre-emphasis and windowing.
				denergy += x * x;
				// The first sample of a frame serves as its own predecessor, so it becomes 0.03
				// times itself.
				double previous = (i > 0) ? nsamples[nbegin + i - 1] : nsamples[nbegin];
				re[i] = (x - m_dpreemphasis * previous) * m_dwindow[i];
			}
			fft(re, im);
			double[] dlogFilterOutputs = new double[m_nnumberOfFilters];
			for (int j = 0; j < m_nnumberOfFilters; j++) {
				double dsum = 0;
				for (int k = 0; k < m_dfilters[j].length; k++) {
					if (m_dfilters[j][k] != 0) {
						// Adds magnitude, not power, and skips the bins that lie outside the
						// triangle.
						dsum += m_dfilters[j][k] * Math.sqrt(re[k] * re[k] + im[k] * im[k]);
					}
				}
				// The 1e-10 floor keeps the log finite for a silent frame or for a filter that
				// covers no bin.
				dlogFilterOutputs[j] = Math.log(Math.max(dsum, 1e-10));
			}
			fstatic[t] = new float[nstatic];
			for (int i = 0; i < m_nnumberOfCepstralCoefficients; i++) {
				double c = 0;
				for (int j = 0; j < m_nnumberOfFilters; j++) {
					c += m_ddct[i][j] * dlogFilterOutputs[j];
				}
				// For c1 (i = 0) the lifter is 1 + 11 sin(pi/22), about 2.56.
				double dlifter = 1.0 + (m_nlifter / 2.0) * Math.sin(Math.PI * (i + 1) / m_nlifter);
				fstatic[t][i] = (float) (c * dlifter);
			}
			fstatic[t][m_nnumberOfCepstralCoefficients] = (float) Math.log(Math.max(denergy, 1e-10));
		}
		float[][] fdelta = getDeltas(fstatic);
		// Acceleration is the delta of the deltas.
		float[][] facceleration = getDeltas(fdelta);
		float[][] fparameters = new float[nnumberOfFrames][3 * nstatic];
		for (int t = 0; t < nnumberOfFrames; t++) {
			System.arraycopy(fstatic[t], 0, fparameters[t], 0, nstatic);
			System.arraycopy(fdelta[t], 0, fparameters[t], nstatic, nstatic);
			System.arraycopy(facceleration[t], 0, fparameters[t], 2 * nstatic, nstatic);
		}
		return new Pattern(fparameters);
	}

	/**
	 *  Regression deltas as in HTK: d_t = sum_k k (x_t+k - x_t-k) / (2 sum_k k^2),
	 *  repeating the first and last frames at the edges.
	 */
	private static float[][] getDeltas(float[][] x)
	{
		int n = x.length;
		float[][] d = new float[n][];
		double ddenominator = 0;
		for (int k = 1; k <= m_ndeltaWindow; k++) {
			// With a window of 2 the denominator is 2 * (1 + 4) = 10.
			ddenominator += 2 * k * k;
		}
		for (int t = 0; t < n; t++) {
			d[t] = new float[x[t].length];
			for (int i = 0; i < x[t].length; i++) {
				double dsum = 0;
				for (int k = 1; k <= m_ndeltaWindow; k++) {
					// Indices are clamped at the ends; at t = 0 the terms are x1 - x0 and x2 - x0,
					// and with one frame every delta is 0.
					dsum += k * (x[Math.min(t + k, n - 1)][i] - x[Math.max(t - k, 0)][i]);
				}
				d[t][i] = (float) (dsum / ddenominator);
			}
		}
		return d;
	}

	private static double mel(double f)
	{
		return 1127.0 * Math.log(1.0 + f / 700.0);
	}

	private void initialize()
	{
		// The tables depend only on fields fixed in the constructor, so they are built once.
		if (m_dwindow != null) {
			return;
		}
		m_dwindow = new double[m_nwindowLength];
		for (int i = 0; i < m_nwindowLength; i++) {
			m_dwindow[i] = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (m_nwindowLength - 1));
		}
		// triangular filters with centers equally spaced in mel between 0 and fs/2
		int nbins = m_nFFTLength / 2 + 1;
		double dmelMax = mel(m_dsamplingFrequency / 2);
		m_dfilters = new double[m_nnumberOfFilters][nbins];
		for (int j = 0; j < m_nnumberOfFilters; j++) {
			// Centers are dmelMax / 25 apart, and each filter rises from the previous center and
			// falls to the next one, so neighbouring triangles overlap by half.
			double dlow = dmelMax * j / (m_nnumberOfFilters + 1);
			double dcenter = dmelMax * (j + 1) / (m_nnumberOfFilters + 1);
			double dhigh = dmelMax * (j + 2) / (m_nnumberOfFilters + 1);
			// Bin k is at k * fs / N Hz; k starts at 1, so the DC bin never gets a weight.
			for (int k = 1; k < nbins; k++) {
				double m = mel(k * m_dsamplingFrequency / m_nFFTLength);
				if (m > dlow && m <= dcenter) {
					m_dfilters[j][k] = (m - dlow) / (dcenter - dlow);
				} else if (m > dcenter && m < dhigh) {
					m_dfilters[j][k] = (dhigh - m) / (dhigh - dcenter);
				}
			}
		}
		m_ddct = new double[m_nnumberOfCepstralCoefficients][m_nnumberOfFilters];
		for (int i = 0; i < m_nnumberOfCepstralCoefficients; i++) {
			for (int j = 0; j < m_nnumberOfFilters; j++) {
				// Scaled DCT-II of the 24 log filter outputs for orders 1 to 12; c0 is left out,
				// and the log energy is stored in its place.
				m_ddct[i][j] = Math.sqrt(2.0 / m_nnumberOfFilters) * Math.cos(Math.PI * (i + 1) * (j + 0.5) / m_nnumberOfFilters);
			}
		}
	}

	/**
	 *  In-place radix-2 FFT (length a power of 2).
	 */
	static void fft(double[] re, double[] im)
	{
		int n = re.length;
		// Bit-reversal permutation: j holds i with its bits reversed and is advanced by adding 1
		// from the top bit down; swapping only when i < j moves each pair once.
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		// Butterfly stages of length 2, 4, ... n; the twiddle factor is rotated by one complex
		// multiply per step instead of a new cos and sin.
		for (int len = 2; len <= n; len <<= 1) {
			double dangle = -2 * Math.PI / len;
			double wr = Math.cos(dangle), wi = Math.sin(dangle);
			for (int i = 0; i < n; i += len) {
				double cr = 1, ci = 0;
				for (int k = 0; k < len / 2; k++) {
					int a = i + k, b = i + k + len / 2;
					double xr = re[b] * cr - im[b] * ci;
					double xi = re[b] * ci + im[b] * cr;
					re[b] = re[a] - xr; im[b] = im[a] - xi;
					re[a] += xr; im[a] += xi;
					double t = cr * wr - ci * wi;
					ci = cr * wi + ci * wr;
					cr = t;
				}
			}
		}
	}

} // edu.ucsd.asr.MFCCPatternGenerator
