// Stand-in for the host's cancellation check of a running comparison.
package com.intellij.diff.comparison;

public interface CancellationChecker {
  CancellationChecker EMPTY = () -> { };

  void checkCanceled();
}
