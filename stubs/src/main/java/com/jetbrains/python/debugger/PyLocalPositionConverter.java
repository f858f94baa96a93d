// Stand-in for the host Python debugger's converter between editor positions and local Python file positions.
package com.jetbrains.python.debugger;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.impl.XSourcePositionImpl;

/**
 * Maps zero-based editor lines to one-based Python lines and back; a file missing locally gives
 * null.
 */
public class PyLocalPositionConverter {
  public PySourcePosition convertToPython(XSourcePosition position) {
    return new PyLocalSourcePosition(position.getFile().getPath(), position.getLine() + 1);
  }

  public XSourcePosition convertFromPython(PySourcePosition position, String frameName) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(position.getFile());
    return file == null ? null : XSourcePositionImpl.create(file, position.getLine() - 1);
  }

  public PySourcePosition convertPythonToFrame(String filePath, int line) {
    return new PyLocalSourcePosition(filePath, line);
  }

  public static class PyLocalSourcePosition extends PySourcePosition {
    public PyLocalSourcePosition(String file, int line) { super(file, line); }
  }
}
