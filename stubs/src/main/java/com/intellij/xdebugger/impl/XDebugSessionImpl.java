// Stand-in for the host's debug session implementation: its value markers and session tab (with the watches view).
package com.intellij.xdebugger.impl;

import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.impl.frame.XValueMarkers;
import com.intellij.xdebugger.impl.ui.XDebugSessionTab;

public abstract class XDebugSessionImpl implements XDebugSession {
  private final XValueMarkers valueMarkers = new XValueMarkers();
  private XDebugSessionTab sessionTab;

  public XValueMarkers getValueMarkers() { return valueMarkers; }

  public XDebugSessionTab getSessionTab() { return sessionTab; }

  public void setSessionTab(XDebugSessionTab tab) { sessionTab = tab; }
}
