// Stand-in for the host's PSI model guard: runs an action that changes documents without the PSI following.
package com.intellij.pom.core.impl;

public class PomModelImpl {
  /**
   * Runs the action with no guard, where the platform rejects PSI changes made inside it.
   */
  public static void guardPsiModificationsIn(Runnable runnable) { runnable.run(); }
}
