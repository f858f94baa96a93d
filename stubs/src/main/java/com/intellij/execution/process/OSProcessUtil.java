// Stand-in for the host's OS process helpers.
package com.intellij.execution.process;

public final class OSProcessUtil {
  private OSProcessUtil() {}

  /** Asks the process to end (SIGTERM where the OS has it); true when the request was sent. */
  public static boolean terminateProcessGracefully(Process process) {
    process.destroy();
    return true;
  }
}
