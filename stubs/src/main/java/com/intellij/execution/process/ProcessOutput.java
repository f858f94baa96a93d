// Stand-in for the host's captured output of a finished process: its stdout, stderr and exit code.
package com.intellij.execution.process;

public class ProcessOutput {
  private final StringBuilder stdout = new StringBuilder();
  private final StringBuilder stderr = new StringBuilder();
  private int exitCode = -1;
  private boolean timeout;

  public ProcessOutput() { }

  /**
   * The cancelled flag is dropped here; the host keeps it for isCancelled().
   */
  public ProcessOutput(String stdout, String stderr, int exitCode, boolean timeout, boolean cancelled) {
    this.stdout.append(stdout);
    this.stderr.append(stderr);
    this.exitCode = exitCode;
    this.timeout = timeout;
  }

  public void appendStdout(String text) { stdout.append(text); }

  public void appendStderr(String text) { stderr.append(text); }

  public String getStdout() { return stdout.toString(); }

  public String getStderr() { return stderr.toString(); }

  public java.util.List<String> getStdoutLines() { return getStdout().lines().toList(); }

  public int getExitCode() { return exitCode; }

  public void setExitCode(int exitCode) { this.exitCode = exitCode; }

  public boolean isTimeout() { return timeout; }
}
