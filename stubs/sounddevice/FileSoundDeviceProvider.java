/*
 * FileMixer is the single mixer this provider hands out. Its getLine builds a playback or capture
 * line that shares FileLine's byte clock, which advances only between start and stop. Unlike a
 * platform sound card, it offers no controls, sends no line events and lists no open lines.
 */
package sounddevice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card (these machines have none), found by AudioSystem through
 * META-INF/services. Both lines take any linear PCM format and run at about real-time pace.
 * <ul>
 * <li>Capture (TargetDataLine): samples of the audio file named by the system property
 * sounddevice.captureFile (RIFF wave, AIFF, AU, or headerless 16-bit little-endian mono at the
 * line's rate), converted to the line's format; silence when no file is named and after its end.
 * The file is heard once per run: a line opened later goes on where the last one stopped.
 * <li>Playback (SourceDataLine): the bytes written to it are appended to the file named by the
 * system property sounddevice.playbackFile (emptied at the first opening in a run), or discarded.
 * </ul>
 */
public class FileSoundDeviceProvider extends MixerProvider {
  public static final String CAPTURE_PROPERTY = "sounddevice.captureFile";
  public static final String PLAYBACK_PROPERTY = "sounddevice.playbackFile";

  private static final FileMixer MIXER = new FileMixer();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {MIXER.getMixerInfo()};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info == null || info.equals(MIXER.getMixerInfo())) {
      return MIXER;
    }
    throw new IllegalArgumentException("Not a mixer of this provider: " + info);
  }

  private static class FileMixerInfo extends Mixer.Info {
    FileMixerInfo() {
      super("File sound device", "stand-in", "Reads capture from a file, writes playback to a file", "1.0");
    }
  }

  /** The part of a line the stand-in leaves empty: no controls, no listeners. */
  abstract static class PlainLine implements Line {
    public Control[] getControls() {
      return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
      return false;
    }

    public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("No controls");
    }

    /**
     * Listeners are ignored, so no OPEN, CLOSE, START or STOP events are sent, unlike a platform
     * line, which calls each listener's update on status changes.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
  }

  static class FileMixer extends PlainLine implements Mixer {
    private final Mixer.Info m_info = new FileMixerInfo();
    private final Line.Info m_sourceInfo = new DataLine.Info(SourceDataLine.class, anyPCM(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private final Line.Info m_targetInfo = new DataLine.Info(TargetDataLine.class, anyPCM(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private boolean m_open;
    static boolean m_oplaybackFileStarted;

    private static AudioFormat[] anyPCM() {
      int n = AudioSystem.NOT_SPECIFIED;
      return new AudioFormat[] {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, n, n, n, n, n, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, n, n, n, n, n, true),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, n, n, n, n, n, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, n, n, n, n, n, true)};
    }

    public Mixer.Info getMixerInfo() {
      return m_info;
    }

    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {m_sourceInfo};
    }

    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[] {m_targetInfo};
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return info.matches(m_sourceInfo) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return info.matches(m_targetInfo) ? getTargetLineInfo() : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
      return info.matches(m_sourceInfo) || info.matches(m_targetInfo);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
      AudioFormat format = null;
      if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
        format = ((DataLine.Info) info).getFormats()[0];
      }
      if (info.matches(m_sourceInfo)) {
        return new PlaybackLine(m_sourceInfo, format);
      }
      if (info.matches(m_targetInfo)) {
        return new CaptureLine(m_targetInfo, format);
      }
      throw new IllegalArgumentException("Line not supported: " + info);
    }

    public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty, even with lines open, whereas a platform mixer lists its open lines.
     */
    public Line[] getSourceLines() {
      return new Line[0];
    }

    public Line[] getTargetLines() {
      return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException("Synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
      throw new IllegalArgumentException("Synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }

    public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
    }

    public void open() {
      m_open = true;
    }

    public void close() {
      m_open = false;
    }

    public boolean isOpen() {
      return m_open;
    }
  }

  /** A data line whose clock runs at the format's byte rate while started. */
  abstract static class FileLine extends PlainLine implements DataLine {
    protected final Line.Info m_info;
    protected AudioFormat m_format;
    protected int m_nbufferSize;
    protected boolean m_open;
    private boolean m_running;
    private long m_startNanos;
    private double m_dbytesBeforeStart;
    /** Bytes read from or written to the line. */
    protected long m_ntransferred;

    FileLine(Line.Info info, AudioFormat format) {
      m_info = info;
      m_format = format;
    }

    /**
     * An unspecified rate or frame size gives LineUnavailableException, and a buffer size that is
     * not whole frames is rounded down. A platform data line throws IllegalArgumentException for
     * both.
     */
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
      if (format.getSampleRate() <= 0 || format.getFrameSize() <= 0) {
        throw new LineUnavailableException("Format not fully specified: " + format);
      }
      m_format = format;
      int nhalfSecond = (int) (format.getFrameRate() / 2) * format.getFrameSize();
      m_nbufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize() : nhalfSecond;
      m_ntransferred = 0;
      m_dbytesBeforeStart = 0;
      m_open = true;
      openData();
    }

    public void open(AudioFormat format) throws LineUnavailableException {
      open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() throws LineUnavailableException {
      if (m_format == null) {
        throw new LineUnavailableException("No format given");
      }
      open(m_format);
    }

    abstract void openData() throws LineUnavailableException;

    abstract void closeData();

    public synchronized void close() {
      stop();
      if (m_open) {
        closeData();
      }
      m_open = false;
    }

    /** Bytes the device clock has gone through since the line was opened. */
    protected synchronized double clockBytes() {
      double d = m_dbytesBeforeStart;
      if (m_running) {
        d += (System.nanoTime() - m_startNanos) * 1e-9 * m_format.getFrameRate() * m_format.getFrameSize();
      }
      return d;
    }

    /** Sleeps until the clock reaches the given byte count (returns at once if stopped). */
    protected void waitForClock(double dbytes) {
      while (isRunning() && clockBytes() < dbytes) {
        double dseconds = (dbytes - clockBytes()) / (m_format.getFrameRate() * m_format.getFrameSize());
        try {
          Thread.sleep(Math.max(1, Math.min(100, (long) (dseconds * 1000))));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }

    public synchronized void start() {
      if (!m_running && m_open) {
        m_startNanos = System.nanoTime();
        m_running = true;
      }
    }

    public synchronized void stop() {
      if (m_running) {
        m_dbytesBeforeStart = clockBytes();
        m_running = false;
      }
    }

    public synchronized boolean isRunning() {
      return m_running;
    }

    /**
     * Active just means started here, whereas a platform line is active only while it is actually
     * moving data.
     */
    public boolean isActive() {
      return isRunning();
    }

    public boolean isOpen() {
      return m_open;
    }

    public AudioFormat getFormat() {
      return m_format;
    }

    public int getBufferSize() {
      return m_nbufferSize;
    }

    public int getFramePosition() {
      return (int) getLongFramePosition();
    }

    /**
     * Counts frames read or written, so during playback it can run up to a buffer ahead of the
     * clock. A platform line's position follows the frames the device has captured or rendered.
     */
    public long getLongFramePosition() {
      return m_ntransferred / m_format.getFrameSize();
    }

    public long getMicrosecondPosition() {
      return (long) (getLongFramePosition() * 1e6 / m_format.getFrameRate());
    }

    public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
      return m_info;
    }
  }

  /** Capture: gives the capture file's samples as the clock makes them available. */
  static class CaptureLine extends FileLine implements TargetDataLine {
    /** Seconds of the capture file (of that name) already given by the lines of this run. */
    private static double s_dsecondsCaptured;
    private static String s_captureFileName;
    private InputStream m_samples;

    CaptureLine(Line.Info info, AudioFormat format) {
      super(info, format);
    }

    void openData() throws LineUnavailableException {
      String fileName = System.getProperty(CAPTURE_PROPERTY);
      if (fileName == null || fileName.isEmpty()) {
        return;
      }
      if (!fileName.equals(s_captureFileName)) {
        s_captureFileName = fileName;
        s_dsecondsCaptured = 0;
      }
      try {
        m_samples = inLineFormat(new File(fileName), m_format);
        m_samples.skip((long) (s_dsecondsCaptured * m_format.getFrameRate()) * m_format.getFrameSize());
      } catch (IOException e) {
        throw new LineUnavailableException("Cannot read capture file " + fileName + ": " + e.getMessage());
      }
    }

    void closeData() {
      s_dsecondsCaptured += getLongFramePosition() / m_format.getFrameRate();
      try {
        if (m_samples != null) {
          m_samples.close();
        }
      } catch (IOException e) {
        // nothing to do
      }
      m_samples = null;
    }

    public int read(byte[] b, int off, int len) {
      len -= len % m_format.getFrameSize();
      int n = 0;
      while (n < len && isRunning()) {
        int nchunk = Math.min(len - n, Math.max(m_format.getFrameSize(), m_nbufferSize / 4));
        nchunk -= nchunk % m_format.getFrameSize();
        waitForClock(m_ntransferred + nchunk);
        int ngot = Math.min(nchunk, Math.max(0, (int) clockBytes() - (int) m_ntransferred));
        ngot -= ngot % m_format.getFrameSize();
        fill(b, off + n, ngot);
        n += ngot;
        m_ntransferred += ngot;
      }
      return n;
    }

    private void fill(byte[] b, int off, int len) {
      int n = 0;
      try {
        while (m_samples != null && n < len) {
          int k = m_samples.read(b, off + n, len - n);
          if (k < 0) {
            break;
          }
          n += k;
        }
      } catch (IOException e) {
        // the rest is silence
      }
      boolean ounsigned = m_format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
      int nsampleBytes = m_format.getSampleSizeInBits() / 8;
      for (int i = n; i < len; i++) {
        boolean omostSignificant = m_format.isBigEndian() ? (i - off) % nsampleBytes == 0
            : (i - off) % nsampleBytes == nsampleBytes - 1;
        b[off + i] = (byte) (ounsigned && omostSignificant ? 0x80 : 0);
      }
    }

    public int available() {
      if (!isRunning()) {
        return 0;
      }
      int n = (int) (clockBytes() - m_ntransferred);
      return Math.max(0, n - n % m_format.getFrameSize());
    }

    /** Drops what the clock made available and was not read. */
    public void flush() {
      int n = available();
      byte[] skipped = new byte[n];
      fill(skipped, 0, n);
      m_ntransferred += n;
    }

    public void drain() {
    }
  }

  /**
   * The capture file's samples as a stream of the line's format: any file of AudioSystem (else
   * headerless 16-bit little-endian mono at the line's rate), mixed down to one channel,
   * resampled linearly to the line's rate, then coded as the line asks.
   */
  static InputStream inLineFormat(File file, AudioFormat format) throws IOException {
    AudioInputStream in;
    try {
      in = AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream(file)));
    } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
      AudioFormat raw = new AudioFormat(format.getSampleRate(), 16, 1, true, false);
      in = new AudioInputStream(new BufferedInputStream(new FileInputStream(file)), raw,
          file.length() / 2);
    }
    AudioFormat pcm = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
    AudioInputStream pcmIn = AudioSystem.getAudioInputStream(pcm, in);
    byte[] bytes = pcmIn.readAllBytes();
    pcmIn.close();
    int nchannels = pcm.getChannels();
    int nframes = bytes.length / (2 * nchannels);
    double[] x = new double[nframes];
    for (int i = 0; i < nframes; i++) {
      for (int c = 0; c < nchannels; c++) {
        int k = 2 * (i * nchannels + c);
        x[i] += ((bytes[k + 1] << 8) | (bytes[k] & 0xff)) / (double) nchannels;
      }
    }
    double dratio = pcm.getSampleRate() / format.getSampleRate();
    int nout = (int) (nframes / dratio);
    int nsampleBytes = format.getSampleSizeInBits() / 8;
    boolean ounsigned = format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
    byte[] out = new byte[nout * format.getFrameSize()];
    int p = 0;
    for (int i = 0; i < nout; i++) {
      double t = i * dratio;
      int j = (int) t;
      double v = (j + 1 < nframes) ? x[j] + (t - j) * (x[j + 1] - x[j]) : x[Math.min(j, nframes - 1)];
      int s = (int) Math.round(v);
      if (nsampleBytes == 1) {
        s = (s >> 8) + (ounsigned ? 128 : 0);
      } else if (ounsigned) {
        s += 32768;
      }
      for (int c = 0; c < format.getChannels(); c++) {
        if (nsampleBytes == 1) {
          out[p++] = (byte) s;
        } else if (format.isBigEndian()) {
          out[p++] = (byte) (s >> 8);
          out[p++] = (byte) s;
        } else {
          out[p++] = (byte) s;
          out[p++] = (byte) (s >> 8);
        }
      }
    }
    return new java.io.ByteArrayInputStream(out);
  }

  /** Playback: appends what it is given to the playback file, at about real-time pace. */
  static class PlaybackLine extends FileLine implements SourceDataLine {
    private OutputStream m_out;

    PlaybackLine(Line.Info info, AudioFormat format) {
      super(info, format);
    }

    void openData() throws LineUnavailableException {
      String fileName = System.getProperty(PLAYBACK_PROPERTY);
      if (fileName == null || fileName.isEmpty()) {
        return;
      }
      try {
        synchronized (FileMixer.class) {
          m_out = new FileOutputStream(fileName, FileMixer.m_oplaybackFileStarted);
          FileMixer.m_oplaybackFileStarted = true;
        }
      } catch (IOException e) {
        throw new LineUnavailableException("Cannot write playback file " + fileName + ": " + e.getMessage());
      }
    }

    void closeData() {
      try {
        if (m_out != null) {
          m_out.close();
        }
      } catch (IOException e) {
        // nothing to do
      }
      m_out = null;
    }

    /** Blocks while more than a buffer is ahead of the clock, as a sound card would. */
    public int write(byte[] b, int off, int len) {
      len -= len % m_format.getFrameSize();
      int n = 0;
      while (n < len) {
        int nchunk = Math.min(len - n, Math.max(m_format.getFrameSize(), m_nbufferSize / 4));
        nchunk -= nchunk % m_format.getFrameSize();
        if (!isRunning() && m_ntransferred + nchunk > clockBytes() + m_nbufferSize) {
          break;
        }
        waitForClock(m_ntransferred + nchunk - m_nbufferSize);
        try {
          if (m_out != null) {
            m_out.write(b, off + n, nchunk);
          }
        } catch (IOException e) {
          break;
        }
        n += nchunk;
        m_ntransferred += nchunk;
      }
      return n;
    }

    public int available() {
      return Math.max(0, m_nbufferSize - (int) (m_ntransferred - clockBytes()));
    }

    /** Waits until what was written has been played. */
    public void drain() {
      waitForClock(m_ntransferred);
      try {
        if (m_out != null) {
          m_out.flush();
        }
      } catch (IOException e) {
        // nothing to do
      }
    }

    /**
     * Does nothing, since written bytes go straight to the file, unlike a platform source line,
     * where flush discards queued data not yet played.
     */
    public void flush() {
    }
  }
}
