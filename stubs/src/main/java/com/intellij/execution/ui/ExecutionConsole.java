// Stand-in for the host's console of a run or debug session: the component it shows.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable {
  JComponent getComponent();

  default JComponent getPreferredFocusableComponent() { return getComponent(); }

  @Override
  default void dispose() {}
}
