/*
 * Wraps a debugger source position so that line and file pass through unchanged, while the offset
 * becomes the start of that line within the notebook cell, computed once under a read action.
 * Navigation is built from this wrapper, so it uses the adjusted offset.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XDebuggerUtilImpl

class JupyterEditorSourcePosition(val position: XSourcePosition): XSourcePosition {

  override fun getLine(): Int = position.line
  override fun getOffset(): Int = lineStartOffset
  override fun getFile(): VirtualFile = position.file

  override fun createNavigatable(project: Project): Navigatable = XDebuggerUtilImpl.createNavigatable(project, this)

  // Offset of the line start inside the notebook cell, falling back to the original offset
  private val lineStartOffset: Int by lazy {
    ReadAction.compute<Int?, RuntimeException> {
      JupyterPositionConverter.getJupyterLineStartOffset(position.file, position.line)
    } ?: position.offset
  }
}
