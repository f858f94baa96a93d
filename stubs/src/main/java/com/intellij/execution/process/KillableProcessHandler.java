// Stand-in for the host's handler of an operating system process that can also be killed outright.
package com.intellij.execution.process;

import java.nio.charset.Charset;

public class KillableProcessHandler extends OSProcessHandler {
  public KillableProcessHandler(Process process, String commandLine, Charset charset) { super(process, commandLine, charset); }
  public KillableProcessHandler(Process process, String commandLine) { super(process, commandLine); }

  public void killProcess() { getProcess().destroyForcibly(); }
  protected boolean shouldKillProcessSoftly() { return true; }
  protected boolean canDestroyProcessGracefully() { return getProcess().supportsNormalTermination(); }

  /** Asks the process to end on its own; false when it can't be asked. */
  protected boolean destroyProcessGracefully() {
    if (!canDestroyProcessGracefully()) return false;
    getProcess().destroy();
    return true;
  }

  @Override
  protected void doDestroyProcess() {
    if (shouldKillProcessSoftly() && destroyProcessGracefully()) return;
    if (shouldDestroyProcessRecursively() && processCanBeKilledByOS(getProcess())) killProcessTree(getProcess());
    else getProcess().destroy();
  }
}
