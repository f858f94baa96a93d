// Stand-in for the host's write-intent read action: the stand-in host runs it at once on the calling thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class WriteIntentReadAction {
  private WriteIntentReadAction() {}

  public static void run(Runnable action) { action.run(); }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E { return action.compute(); }
}
