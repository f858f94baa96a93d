// Stand-in for the host's write action: runs under the application's write lock.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
  private WriteAction() {}

  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    compute(() -> { action.run(); return null; });
  }

  @SuppressWarnings("unchecked")
  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    Object[] result = new Object[1];
    Throwable[] error = new Throwable[1];
    ApplicationManager.getApplication().runWriteAction(() -> {
      try { result[0] = action.compute(); } catch (Throwable t) { error[0] = t; }
    });
    if (error[0] != null) throw (E)error[0];
    return (T)result[0];
  }

  /**
   * Wraps the action's failure in a RuntimeException, where the platform's rethrows the action's
   * own exception type.
   */
  public static void runAndWait(ThrowableRunnable<? extends Throwable> action) {
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try { run(action); } catch (Throwable t) { throw new RuntimeException(t); }
    });
  }
}
