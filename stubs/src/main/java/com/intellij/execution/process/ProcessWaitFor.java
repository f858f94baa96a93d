// Stand-in for the host's ProcessWaitFor: waits for a process to end on its own thread and reports the exit code unless detached.
package com.intellij.execution.process;

import java.util.function.IntConsumer;

public class ProcessWaitFor {
  private volatile boolean detached;

  public ProcessWaitFor(Process process, IntConsumer onExit, String name) {
    Thread waiter = new Thread(() -> {
      try {
        int code = process.waitFor();
        if (!detached) onExit.accept(code);
      }
      catch (InterruptedException ignored) {
      }
    }, name);
    waiter.setDaemon(true);
    waiter.start();
  }

  public void detach() { detached = true; }
}
