// Stand-in for the host's handler of an operating system process that can also be killed outright.
package com.intellij.execution.process;

import java.nio.charset.Charset;

public class KillableProcessHandler extends OSProcessHandler {
  public KillableProcessHandler(Process process, String commandLine, Charset charset) { super(process, commandLine, charset); }
  public KillableProcessHandler(Process process, String commandLine) { super(process, commandLine); }

  public void killProcess() { getProcess().destroyForcibly(); }
}
