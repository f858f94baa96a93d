// Stand-in for the host's process handler: a running process that listeners follow until it ends.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ProcessHandler extends UserDataHolderBase {
  private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch terminated = new CountDownLatch(1);
  private volatile boolean started;
  private volatile boolean terminating;
  private volatile Integer exitCode;

  protected abstract void destroyProcessImpl();
  protected abstract void detachProcessImpl();
  public abstract boolean detachIsDefault();
  public abstract OutputStream getProcessInput();

  public void addProcessListener(ProcessListener listener) { listeners.add(listener); }
  public void removeProcessListener(ProcessListener listener) { listeners.remove(listener); }

  public void startNotify() {
    if (started) return;
    started = true;
    for (ProcessListener l : listeners) l.startNotified(new ProcessEvent(this));
  }
  public boolean isStartNotified() { return started; }

  public void destroyProcess() {
    if (isProcessTerminated() || terminating) return;
    terminating = true;
    for (ProcessListener l : listeners) l.processWillTerminate(new ProcessEvent(this), true);
    destroyProcessImpl();
  }
  public void detachProcess() {
    if (isProcessTerminated()) return;
    for (ProcessListener l : listeners) l.processWillTerminate(new ProcessEvent(this), false);
    detachProcessImpl();
  }

  public void notifyTextAvailable(String text, Key<?> outputType) {
    for (ProcessListener l : listeners) l.onTextAvailable(new ProcessEvent(this, text), outputType);
  }

  /**
   * Listeners hear of the end at once, even before startNotify; the host holds that notice back
   * until the start has been notified.
   */
  protected void notifyProcessTerminated(int exitCode) {
    if (this.exitCode != null) return;
    this.exitCode = exitCode;
    for (ProcessListener l : listeners) l.processTerminated(new ProcessEvent(this, exitCode));
    terminated.countDown();
  }
  protected void notifyProcessDetached() { notifyProcessTerminated(0); }

  public boolean isProcessTerminated() { return exitCode != null; }
  public boolean isProcessTerminating() { return terminating && !isProcessTerminated(); }
  public Integer getExitCode() { return exitCode; }

  public boolean waitFor() {
    try { terminated.await(); return true; } catch (InterruptedException e) { return false; }
  }
  public boolean waitFor(long timeoutInMilliseconds) {
    try { return terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { return false; }
  }
}
