package edu.ucsd.util;

/**
 * Memory use of the Java virtual machine.
 */
public class ObjectScale {

  /** Bytes of heap in use, measured after a garbage collection. */
  public static long getUsedMemory() {
    Runtime runtime = Runtime.getRuntime();
    runtime.gc();
    return runtime.totalMemory() - runtime.freeMemory();
  }
}
