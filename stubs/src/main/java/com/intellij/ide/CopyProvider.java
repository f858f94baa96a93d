// Stand-in for the host's copy provider of a component's selection.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface CopyProvider {
  void performCopy(DataContext dataContext);
  boolean isCopyEnabled(DataContext dataContext);
  boolean isCopyVisible(DataContext dataContext);
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
}
