// Stand-in for the host's callback of a list toolbar button.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
