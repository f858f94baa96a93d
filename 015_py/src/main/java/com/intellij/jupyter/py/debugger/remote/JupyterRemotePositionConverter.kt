/*
 * Converts debugger positions between Python file paths and files in the Jupyter remote file
 * system. Line numbers pass through unchanged in both directions.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.jetbrains.python.debugger.PyLocalPositionConverter
import com.jetbrains.python.debugger.PySourcePosition

class JupyterRemotePositionConverter : PyLocalPositionConverter() {
  /**
   * frameName is not used. The path reported by Python is looked up only in the remote file
   * system.
   */
  override fun convertFromPython(position: PySourcePosition, frameName: String?): XSourcePosition? {
    val fileSystem = JupyterRemoteFileSystem.getInstance()
    val vFile = fileSystem.findFileByPath(position.file)
    return XSourcePositionImpl.create(
      vFile,
      position.line
    )
  }

  override fun convertToPython(position: XSourcePosition): PySourcePosition {
    // The outgoing path is the IDE file's own path, unchanged.
    return PyLocalSourcePosition(position.file.path, position.line)
  }
}
