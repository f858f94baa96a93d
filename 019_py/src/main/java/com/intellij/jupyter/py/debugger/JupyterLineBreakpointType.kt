/*
 * Defines where notebook line breakpoints may be set. canPutAt accepts a line only when the file
 * has the notebook extension, has a document, the line lies inside that document, and the line
 * holds non-whitespace text. The breakpoints carry no properties.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/**
 * Line breakpoints in the cells of Jupyter notebooks; a breakpoint goes on a non-blank line of a
 * notebook file.
 */
class JupyterLineBreakpointType : XLineBreakpointType<XBreakpointProperties<*>>(ID, JupyterPyBundle.message("debugger.jupyter.line.breakpoint.title")) {
  override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
    // Only the extension is checked, so any file named with the notebook extension passes this
    // test.
    if (file.extension != JupyterFileType.defaultExtension) return false
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
    if (line < 0 || line >= document.lineCount) return false
    return document.charsSequence.subSequence(document.getLineStartOffset(line), document.getLineEndOffset(line)).isNotBlank()
  }

  override fun createBreakpointProperties(file: VirtualFile, line: Int): XBreakpointProperties<*>? = null

  companion object {
    const val ID: String = "jupyter-line"
  }
}
