// Stand-in for the host's exception that carries several exceptions at once.
package com.intellij.util.lang;

import java.util.List;

public final class CompoundRuntimeException extends RuntimeException {
  private final List<? extends Throwable> exceptions;

  public CompoundRuntimeException(List<? extends Throwable> exceptions) {
    super(exceptions.isEmpty() ? null : exceptions.get(0).getMessage(), exceptions.isEmpty() ? null : exceptions.get(0));
    this.exceptions = exceptions;
    for (int i = 1; i < exceptions.size(); i++) addSuppressed(exceptions.get(i));
  }

  public List<? extends Throwable> getExceptions() { return exceptions; }

  public static void throwIfNotEmpty(List<? extends Throwable> throwables) {
    if (throwables == null || throwables.isEmpty()) return;
    if (throwables.size() == 1) {
      Throwable t = throwables.get(0);
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      if (t instanceof Error) throw (Error)t;
    }
    throw new CompoundRuntimeException(throwables);
  }
}
