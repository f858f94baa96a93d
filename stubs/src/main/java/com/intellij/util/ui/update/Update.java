// Stand-in for the host's queued update: a task known by its identity, so that equal updates merge.
package com.intellij.util.ui.update;

import java.util.Objects;

public abstract class Update implements Runnable {
  private final Object identity;

  public Update(Object identity) { this.identity = identity; }

  public Object getIdentity() { return identity; }

  /** An update that runs the given task. */
  public static Update create(Object identity, Runnable runnable) {
    return new Update(identity) {
      @Override public void run() { runnable.run(); }
    };
  }

  @Override
  public boolean equals(Object o) { return o instanceof Update u && Objects.equals(identity, u.identity); }

  @Override
  public int hashCode() { return Objects.hashCode(identity); }
}
