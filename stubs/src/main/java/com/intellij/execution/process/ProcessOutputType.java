// Stand-in for the host's kind of process output: standard output, standard error or system text.
package com.intellij.execution.process;

public final class ProcessOutputType {
  public static final ProcessOutputType STDOUT = new ProcessOutputType("stdout");
  public static final ProcessOutputType STDERR = new ProcessOutputType("stderr");
  public static final ProcessOutputType SYSTEM = new ProcessOutputType("system");

  private final String name;

  private ProcessOutputType(String name) { this.name = name; }

  /**
   * ProcessOutputTypes keys never match, unlike IntelliJ.
   */
  public static boolean isStderr(Object key) { return key == STDERR; }
  public static boolean isStdout(Object key) { return key == STDOUT; }
  @Override public String toString() { return name; }
}
