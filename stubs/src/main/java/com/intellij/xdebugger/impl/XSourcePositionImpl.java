// Stand-in for the host's plain source position: a file and a zero-based line.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;

public final class XSourcePositionImpl implements XSourcePosition {
  private final VirtualFile file;
  private final int line;

  private XSourcePositionImpl(VirtualFile file, int line) {
    this.file = file;
    this.line = line;
  }

  public static XSourcePositionImpl create(VirtualFile file, int line) {
    return file == null ? null : new XSourcePositionImpl(file, line);
  }

  @Override
  public int getLine() { return line; }

  @Override
  public VirtualFile getFile() { return file; }
}
