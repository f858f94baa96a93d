// Stand-in for the host's progress manager: runs tasks with an indicator and knows the current one.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.util.ProgressIndicatorBase;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private final ThreadLocal<ProgressIndicator> current = new ThreadLocal<>();

  public static ProgressManager getInstance() { return INSTANCE; }

  public ProgressIndicator getProgressIndicator() { return current.get(); }

  public static void checkCanceled() {
    ProgressIndicator indicator = INSTANCE.current.get();
    if (indicator != null) indicator.checkCanceled();
  }

  /** Runs the task on this thread, then calls the callback that matches how it ended. */
  public void run(Task task) {
    ProgressIndicator indicator = new ProgressIndicatorBase();
    ProgressIndicator previous = current.get();
    current.set(indicator);
    indicator.start();
    try {
      // Even Backgroundable tasks run here; IntelliJ gives them a background thread.
      task.run(indicator);
      if (indicator.isCanceled()) task.onCancel(); else task.onSuccess();
    }
    catch (ProcessCanceledException e) {
      task.onCancel();
    }
    catch (Throwable t) {
      task.onThrowable(t);
    }
    finally {
      indicator.stop();
      current.set(previous);
      task.onFinished();
    }
  }
}
