package com.intellij.jupyter.py.debugger

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.debugger.PyLocalPositionConverter

/**
 * Position converter of a notebook debugged on a local kernel: the debugger reports positions in the
 * notebook's own file, so they convert like local Python positions.
 */
class JupyterPositionConverter(val project: Project) : PyLocalPositionConverter() {
  companion object {
    /**
     * Offset of the start of [line] in the notebook file's document, or null when the file has no
     * document or the line is out of it.
     */
    fun getJupyterLineStartOffset(file: VirtualFile, line: Int): Int? {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
      // A negative line, or one at or past lineCount, gives null instead of letting
      // getLineStartOffset throw.
      if (line < 0 || line >= document.lineCount) return null
      return document.getLineStartOffset(line)
    }
  }
}
