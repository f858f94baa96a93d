// Stand-in for the host's paste provider of a component.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface PasteProvider {
  void performPaste(DataContext dataContext);
  boolean isPastePossible(DataContext dataContext);
  boolean isPasteEnabled(DataContext dataContext);
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
}
