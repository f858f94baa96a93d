/*
 * Helpers for Python notebooks. One tests whether a backed notebook's language is Python or a
 * dialect of it. Two others turn a notebook cell into a debugger position at the cell's first
 * line. The line-interval overload uses the first line directly. The PSI-cell overload converts
 * the cell's start offset to a line through the editor open for the file. Each returns null when
 * any step fails.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * False for a null file, a missing notebook or a missing language.
 */
fun isPythonNotebook(virtualFile: BackedNotebookVirtualFile?): Boolean {
  val language = virtualFile?.notebookOrNull?.language ?: return false
  return language.isKindOf(PythonLanguage.INSTANCE)
}

fun getCellPositionForJupyterCell(file: VirtualFile, cell: NotebookCellLines.Interval): JupyterCellSourcePosition? {
  val startSourcePosition: XSourcePosition = XDebuggerUtil.getInstance().createPosition(file, cell.lines.first) ?: return null
  return JupyterCellSourcePosition(startSourcePosition)
}

fun getCellPositionForJupyterCell(file: VirtualFile, cell: JupyterPsiCell): JupyterCellSourcePosition? {
  val editor: Editor = JupyterHelper.getJupyterEditorByOriginalVirtualFile(file) ?: return null
  // The offset is converted through the open Jupyter editor, so there is no position while that
  // editor is absent.
  val startCellLine: Int = editor.offsetToLogicalPosition(cell.textRange.startOffset)?.line ?: return null
  val startSourcePosition: XSourcePosition = XDebuggerUtil.getInstance().createPosition(file, startCellLine) ?: return null
  return JupyterCellSourcePosition(startSourcePosition)
}
