// Stand-in for the host's breakpoint at a line of a file.
package com.intellij.xdebugger.breakpoints;

public interface XLineBreakpoint<P extends XBreakpointProperties> extends XBreakpoint<P> {
  int getLine();

  String getFileUrl();

  String getPresentableFilePath();

  boolean isTemporary();
}
