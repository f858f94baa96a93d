// Stand-in for the host's BaseOutputReader: reads a process's output; only its reading options are used here.
package com.intellij.util.io;

public abstract class BaseOutputReader {
  /** How a process's output is read; a mostly silent process is polled less eagerly. */
  public static class Options {
    private final boolean mostlySilent;

    public Options() { this(false); }
    protected Options(boolean mostlySilent) { this.mostlySilent = mostlySilent; }

    public boolean isMostlySilent() { return mostlySilent; }

    public static Options forMostlySilentProcess() { return new Options(true); }
  }
}
