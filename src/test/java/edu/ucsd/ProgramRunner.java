package edu.ucsd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in a child JVM, as a user would start it, and keeps what it printed. */
public class ProgramRunner {
  public final int exitCode;
  public final String out;
  public final String err;

  private ProgramRunner(int exitCode, String out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  /** Runs mainClass with args in directory dir (null: the current one), feeding stdin (may be null). */
  public static ProgramRunner run(File dir, String stdin, String mainClass, String... args) throws Exception {
    return run(dir, stdin, new String[0], mainClass, args);
  }

  /** As run, with extra JVM options such as -Dkey=value. */
  public static ProgramRunner run(File dir, String stdin, String[] jvmOptions, String mainClass, String... args)
      throws Exception {
    return run(dir, stdin, Collections.emptyMap(), jvmOptions, null, mainClass, args);
  }

  /**
   * As run, with extra environment variables (env, e.g. PATH), and, for programs that loop by design, stopped
   * once stopWhenPrinted (if not null) shows up in their output.
   */
  public static ProgramRunner run(File dir, String stdin, Map<String, String> env, String[] jvmOptions,
      String stopWhenPrinted, String mainClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-Djava.awt.headless=" + System.getProperty("java.awt.headless", "false"));
    cmd.addAll(Arrays.asList(jvmOptions));
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    if (dir != null) {
      pb.directory(dir);
    }
    pb.environment().putAll(env);
    Process p = pb.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Thread t1 = pump(p.getInputStream(), out);
    Thread t2 = pump(p.getErrorStream(), err);
    try (OutputStream in = p.getOutputStream()) {
      if (stdin != null) {
        in.write(stdin.getBytes(StandardCharsets.UTF_8));
      }
    } catch (java.io.IOException ignored) {
      // the program did not read its input
    }
    if (stopWhenPrinted != null) {
      long end = System.currentTimeMillis() + 300_000;
      while (!out.toString(StandardCharsets.UTF_8).contains(stopWhenPrinted) && p.isAlive()
          && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      p.destroy();
    }
    if (!p.waitFor(300, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("timed out: " + mainClass);
    }
    t1.join();
    t2.join();
    return new ProgramRunner(p.exitValue(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
  }

  private static Thread pump(InputStream in, OutputStream out) {
    Thread t = new Thread(() -> {
      try {
        in.transferTo(out);
      } catch (java.io.IOException ignored) {
        // stream closed
      }
    });
    t.start();
    return t;
  }
}
