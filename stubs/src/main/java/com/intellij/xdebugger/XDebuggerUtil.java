// Stand-in for the host's debugger helpers: source positions and the registered breakpoint types.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.impl.XSourcePositionImpl;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() { return INSTANCE; }

  public XSourcePosition createPosition(VirtualFile file, int line) { return XSourcePositionImpl.create(file, line); }

  /** The registered breakpoint type (xdebugger.breakpointType) of the class, or null. */
  public <T extends XBreakpointType<?, ?>> T findBreakpointType(Class<T> typeClass) {
    for (Object type : com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.xdebugger.breakpointType").getExtensionList()) {
      if (typeClass.isInstance(type)) return typeClass.cast(type);
    }
    return null;
  }
}
