// Stand-in for the host's cut provider of a component's selection.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface CutProvider {
  void performCut(DataContext dataContext);
  boolean isCutEnabled(DataContext dataContext);
  boolean isCutVisible(DataContext dataContext);
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
}
