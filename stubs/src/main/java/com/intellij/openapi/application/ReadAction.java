// Stand-in for the host's read action: runs a computation under the application's read lock.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
  private ReadAction() {}

  @SuppressWarnings("unchecked")
  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    Object[] result = new Object[1];
    Throwable[] error = new Throwable[1];
    ApplicationManager.getApplication().runReadAction(() -> {
      try { result[0] = action.compute(); }
      catch (Throwable t) { error[0] = t; }
    });
    if (error[0] != null) throw (E)error[0];
    return (T)result[0];
  }

  public static <E extends Throwable> void run(com.intellij.util.ThrowableRunnable<E> action) throws E {
    compute(() -> { action.run(); return null; });
  }

  public static <T> NonBlockingReadAction<T> nonBlocking(java.util.concurrent.Callable<? extends T> task) { return new NonBlockingReadAction<>(task); }
}
