// Stand-in for the host's debug session tab: holds the watches view.
package com.intellij.xdebugger.impl.ui;

import com.intellij.xdebugger.impl.frame.XWatchesViewImpl;

public class XDebugSessionTab {
  private final XWatchesViewImpl watchesView = new XWatchesViewImpl();

  public XWatchesViewImpl getWatchesView() { return watchesView; }
}
