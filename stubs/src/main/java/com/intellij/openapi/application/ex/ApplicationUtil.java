// Stand-in for the host's application helpers: runs a computation that stops when its progress is cancelled.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import java.util.concurrent.Callable;

public final class ApplicationUtil {
  public static <T> T runWithCheckCanceled(Callable<? extends T> callable, ProgressIndicator indicator) throws Exception {
    if (indicator != null && indicator.isCanceled()) throw new ProcessCanceledException();
    // Cancellation is checked only once, before the call, unlike the host, which keeps checking
    // while it runs.
    return callable.call();
  }
}
