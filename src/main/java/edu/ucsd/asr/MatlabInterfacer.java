package edu.ucsd.asr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Bridge to a Matlab-language engine: one GNU Octave process (octave-cli), started at the first
 * call and kept for the life of the program. Commands and data go through its standard input;
 * its output, and the values read back, come through its standard output.
 *
 * System properties: matlab.command is the command line that starts the engine (default
 * "octave-cli -q"); matlab.path lists more folders of .m functions, separated by the path
 * separator. The folders "matlab" on the class path (the project's functions and the stand-ins
 * for outside toolbox functions) are always added to the engine's path.
 *
 * Errors of the engine are printed on stdout as lines "error: ..." and the engine goes on, as a
 * Matlab engine does. Nothing is written on stderr.
 */
public class MatlabInterfacer {

	/** Printed by the engine after each command, so that its whole output has been read. */
	private static final String m_END = "@@MatlabInterfacer-end@@";
	/** Printed by the engine before the message of an error. */
	private static final String m_ERROR = "@@MatlabInterfacer-error@@";

	private static Process m_process;
	private static PrintWriter m_toEngine;
	private static BufferedReader m_fromEngine;

	/**
	 * Runs a command; prints only its errors.
	 */
	public static void sendCommand(String command) {
		run(command, false);
	}

	/**
	 * Runs a command and prints what the engine prints, e.g. the values of statements without a
	 * semicolon.
	 */
	public static void sendCommandAndPrint(String command) {
		run(command, true);
	}

	/** Sends x as the row vector called name. */
	public static void sendArray(double[] x, String name) {
		StringBuffer sb = new StringBuffer(name + "=[");
		appendRow(sb, x);
		sendData(sb.append("];"));
	}

	/** Sends x as the row vector called name. */
	public static void sendArray(float[] x, String name) {
		sendArray(toDouble(x), name);
	}

	/** Sends x as the matrix called name: row i of x is row i+1 in the engine. */
	public static void sendArray(double[][] x, String name) {
		StringBuffer sb = new StringBuffer(name + "=[");
		for (int i = 0; i < x.length; i++) {
			appendRow(sb, x[i]);
			sb.append(";\n");
		}
		sendData(sb.append("];"));
	}

	/** Sends x as the matrix called name: row i of x is row i+1 in the engine. */
	public static void sendArray(float[][] x, String name) {
		double[][] dx = new double[x.length][];
		for (int i = 0; i < x.length; i++) {
			dx[i] = toDouble(x[i]);
		}
		sendArray(dx, name);
	}

	/**
	 * Returns the elements of the variable called name, column after column as name(:) gives
	 * them, or null (and an error printed) if the engine has no such numeric variable.
	 */
	public static double[] getVector(String name) {
		List values = getValues(name);
		if (values == null) {
			return null;
		}
		double[] x = new double[values.size() - 1];
		for (int i = 0; i < x.length; i++) {
			x[i] = toDouble((String) values.get(i + 1));
		}
		return x;
	}

	/**
	 * Returns the two-dimensional variable called name (row i+1 is row i), or null (and an error
	 * printed) if the engine has no such numeric variable.
	 */
	public static double[][] getMatrix(String name) {
		List values = getValues(name);
		if (values == null) {
			return null;
		}
		String[] size = ((String) values.get(0)).trim().split(" ");
		int nrows = Integer.parseInt(size[0]);
		int ncolumns = Integer.parseInt(size[1]);
		double[][] x = new double[nrows][ncolumns];
		for (int j = 0; j < ncolumns; j++) {
			for (int i = 0; i < nrows; i++) {
				x[i][j] = toDouble((String) values.get(1 + j * nrows + i));
			}
		}
		return x;
	}

	/**
	 * Sends x as the vector called name and plots it in figure number nfigure, titled name.
	 */
	public static void plotArray(int[] x, String name, int nfigure) {
		double[] dx = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			dx[i] = x[i];
		}
		sendArray(dx, name);
		sendCommand("figure(" + nfigure + "); plot(" + name + "); title('" + name + "');");
	}

	/**
	 * Runs the command and draws the figures, as Matlab does after each command. Prints the
	 * output, or only the errors.
	 */
	private static void run(String command, boolean oshouldPrint) {
		List lines = evaluate(command + "\nif ~isempty(get(0,'children')), drawnow; end");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			int at = line.indexOf(m_ERROR);
			if (at >= 0) {
				if (oshouldPrint && at > 0) {
					System.out.println(line.substring(0, at));
				}
				System.out.println("error: " + line.substring(at + m_ERROR.length()));
			} else if (oshouldPrint) {
				System.out.println(line);
			}
		}
	}

	/**
	 * Returns the lines "rows columns" and then the elements of the variable, one a line, column
	 * after column; null after an error, which is printed.
	 */
	private static List getValues(String name) {
		List lines = evaluate("printf('%d %d\\n',size(" + name + ",1),numel(" + name + ")/max(size(" + name +
				",1),1)); printf('%.17g\\n',double(" + name + "));");
		String last = (String) lines.get(lines.size() - 1);
		if (last.startsWith(m_ERROR)) {
			System.out.println("error: " + last.substring(m_ERROR.length()));
			return null;
		}
		return lines;
	}

	/** Sends an assignment of numbers, which cannot fail, and prints what the engine says. */
	private static void sendData(StringBuffer assignment) {
		List lines = exchange(assignment.toString());
		for (int i = 0; i < lines.size(); i++) {
			System.out.println(lines.get(i));
		}
	}

	/**
	 * Runs the command inside eval, so that an error is reported (as the last line, after the
	 * marker m_ERROR) and the engine goes on. Returns what the engine printed.
	 */
	private static List evaluate(String command) {
		String literal = "'" + command.replace("'", "''").replace("\n", "' char(10) '") + "'";
		return exchange("eval([" + literal + "],'disp([''" + m_ERROR + "'' strrep(lasterr(),char(10),'' '')])');");
	}

	/** Sends text to the engine and returns the lines it printed until the end marker. */
	private static synchronized List exchange(String text) {
		if (m_process == null) {
			start();
		}
		m_toEngine.println(text);
		m_toEngine.println("disp('" + m_END + "'); fflush(stdout);");
		m_toEngine.flush();
		List lines = new ArrayList();
		try {
			String line;
			while ((line = m_fromEngine.readLine()) != null) {
				if (line.endsWith(m_END)) {
					if (line.length() > m_END.length()) {
						lines.add(line.substring(0, line.length() - m_END.length()));
					}
					return lines;
				}
				lines.add(line);
			}
		} catch (IOException e) {
			lines.add(m_ERROR + e.getMessage());
		}
		lines.add(m_ERROR + "the engine stopped");
		m_process = null;
		return lines;
	}

	/**
	 * Starts the engine with its output and error streams joined, loads the toolboxes the
	 * programs use (statistics: normpdf; image: imresize) and puts the function folders on its
	 * path. Without a display, figures are made invisible (drawn with gnuplot if it is there).
	 */
	private static void start() {
		String command = System.getProperty("matlab.command", "octave-cli -q");
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(command.trim().split("\\s+"));
			processBuilder.redirectErrorStream(true);
			m_process = processBuilder.start();
		} catch (IOException e) {
			throw new RuntimeException("Could not start the Matlab engine with the command " + command, e);
		}
		// when the program ends, the engine stays up until its figures on the display are closed;
		// registered at the first start only, as it talks to whichever engine runs last
		if (m_toEngine == null) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					m_toEngine.println("while ~isempty(findobj(0,'type','figure','visible','on')) &&" +
							" strcmp(graphics_toolkit(),'fltk'), __fltk_check__; pause(0.1); end");
					m_toEngine.flush();
				}
			});
		}
		m_toEngine = new PrintWriter(m_process.getOutputStream());
		m_fromEngine = new BufferedReader(new InputStreamReader(m_process.getInputStream()));

		StringBuffer sb = new StringBuffer("more off;");
		sb.append("try, pkg load statistics; end; try, pkg load image; end;");
		// without a display only gnuplot (Octave's recommended plotter) can draw, invisibly
		sb.append("if isempty(getenv('DISPLAY')), set(0,'defaultfigurevisible','off'); warning('off','Octave:gnuplot-graphics'); end;");
		List folders = new ArrayList();
		try {
			Enumeration urls = MatlabInterfacer.class.getClassLoader().getResources("matlab");
			while (urls.hasMoreElements()) {
				URL url = (URL) urls.nextElement();
				if (url.getProtocol().equals("file")) {
					folders.add(new File(url.toURI()).getAbsolutePath());
				}
			}
		} catch (Exception e) {
			// the folders on the class path are optional
		}
		String extra = System.getProperty("matlab.path");
		if (extra != null) {
			String[] paths = extra.split(File.pathSeparator);
			for (int i = 0; i < paths.length; i++) {
				folders.add(new File(paths[i]).getAbsolutePath());
			}
		}
		for (int i = 0; i < folders.size(); i++) {
			sb.append("addpath('" + ((String) folders.get(i)).replace("'", "''") + "');");
		}
		// the banner and the toolboxes' warnings are not shown
		exchange(sb.toString());
	}

	private static void appendRow(StringBuffer sb, double[] x) {
		for (int i = 0; i < x.length; i++) {
			double d = x[i];
			if (Double.isNaN(d)) {
				sb.append("NaN ");
			} else if (Double.isInfinite(d)) {
				sb.append(d > 0 ? "Inf " : "-Inf ");
			} else {
				sb.append(d).append(' ');
			}
		}
	}

	private static double[] toDouble(float[] x) {
		double[] dx = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			dx[i] = x[i];
		}
		return dx;
	}

	private static double toDouble(String s) {
		s = s.trim();
		if (s.equals("Inf")) {
			return Double.POSITIVE_INFINITY;
		} else if (s.equals("-Inf")) {
			return Double.NEGATIVE_INFINITY;
		} else if (s.equalsIgnoreCase("NaN")) {
			return Double.NaN;
		}
		return Double.parseDouble(s);
	}
}
