// Stand-in for the host's debugger UI constants.
package com.intellij.xdebugger.impl.ui;

import com.intellij.icons.AllIcons;

import javax.swing.Icon;

public final class XDebuggerUIConstants {
  public static final Icon ERROR_MESSAGE_ICON = AllIcons.General.Error;
}
