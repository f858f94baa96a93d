// Stand-in for the host's delete provider of a component's selection.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface DeleteProvider {
  void deleteElement(DataContext dataContext);
  boolean canDeleteElement(DataContext dataContext);
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
}
