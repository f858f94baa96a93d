package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.jetbrains.python.debugger.PyLocalPositionConverter
import com.jetbrains.python.debugger.PySourcePosition

class JupyterRemotePositionConverter : PyLocalPositionConverter() {
  override fun convertFromPython(position: PySourcePosition, frameName: String?): XSourcePosition? {
    val file = JupyterRemoteFileSystem.getInstance().findFileByPath(position.file)
    return XSourcePositionImpl.create(file, position.line - 1)
  }

  /**
   * Builds the Python position from the editor position's own path and line as they stand.
   */
  override fun convertToPython(position: XSourcePosition): PySourcePosition =
    PyLocalPositionConverter.PyLocalSourcePosition(position.file.path, position.line)
}
