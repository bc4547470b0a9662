package edu.ucsd.asr;

/**
 * Ends the program. Callers keep a return statement after these calls because the compiler
 * cannot see that they never return.
 */
public class End {

  /** Ends the program after an error (exit status 1). */
  public static void exit() {
    exit(1);
  }

  public static void exit(int status) {
    System.out.flush();
    System.err.flush();
    System.exit(status);
  }

  /** Prints the message and where it was thrown from, then ends the program with status 1. */
  public static void throwError(String message) {
    System.out.flush();
    new Error(message).printStackTrace();
    exit(1);
  }
}
