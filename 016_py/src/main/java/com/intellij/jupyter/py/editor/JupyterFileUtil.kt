/*
 * Helpers that link a notebook's original virtual file to its Jupyter counterparts: the Python
 * check, debugger source positions for a cell, the Python-dialect PSI, and whether an editor shows
 * a given notebook. The cell-position and PSI lookups start from the original file and go through
 * JupyterHelper, and each returns null as soon as any step finds nothing.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.xdebugger.XDebuggerUtil
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * Yields false for a null file or a missing notebook or language; isKindOf also accepts languages
 * derived from Python.
 */
fun isPythonNotebook(virtualFile: BackedNotebookVirtualFile?): Boolean {
  return virtualFile?.notebookOrNull?.language?.isKindOf(PythonLanguage.INSTANCE) ?: false

}

fun getCellPositionForJupyterCell(file: VirtualFile, cell: NotebookCellLines.Interval): JupyterCellSourcePosition? {
  val startLine = cell.lines.first        // Starting lines with 0
  val startSourcePosition = XDebuggerUtil.getInstance().createPosition(file, startLine)
                            ?: return null
  return JupyterCellSourcePosition(startSourcePosition)
}

fun getCellPositionForJupyterCell(file: VirtualFile, cell: JupyterPsiCell): JupyterCellSourcePosition? {
  // A PSI cell gives only a text offset, so its line is found through the file's Jupyter editor,
  // and the result is null when no such editor is found.
  val jupyterEditor = JupyterHelper.getJupyterEditorByOriginalVirtualFile(file) ?: return null
  val startLine = jupyterEditor.offsetToLogicalPosition(cell.textRange.startOffset)?.line ?: return null
  val startSourcePosition = XDebuggerUtil.getInstance().createPosition(file, startLine)
                            ?: return null
  return JupyterCellSourcePosition(startSourcePosition)
}

fun getPythonJupyterPsiFile(project: Project, originalFile: VirtualFile): PsiFile? {
  // Read access is asserted before PSI is queried, and a disposed project yields null.
  ThreadingAssertions.assertReadAccess()
  if (project.isDisposed) return null
  val jupyterVirtualFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(originalFile) ?: return null
  val psiManager = PsiManager.getInstance(project)
  // Selects the JupyterPyDialect tree from the file's view provider.
  return psiManager.findFile(jupyterVirtualFile.file)?.viewProvider?.getPsi(JupyterPyDialect)
}

/** Answers if the [editor] is used for [notebookFile] */
fun isNotebookEditor(notebookFile: BackedNotebookVirtualFile, editor: Editor): Boolean {
  val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return false
  // The editor's document may belong to either the origin file or the backing file, so a match on
  // either counts.
  return file == notebookFile.originFile || file == notebookFile.file
}
