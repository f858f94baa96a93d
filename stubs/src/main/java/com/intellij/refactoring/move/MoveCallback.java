// Stand-in for the host's callback told when a move refactoring is done.
package com.intellij.refactoring.move;

public interface MoveCallback {
  void refactoringCompleted();
}
