package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

fun Interval.toJupyterCellType(document: Document): JupyterCellType {
  val topMarker = getTopMarker(document)
  return when {
    // The top marker is checked before the line type, so a marker of exactly "#%% sql" or "#%%
    // data_input" overrides the interval's own type. Any other marker falls back to the raw,
    // markdown or code mapping.
    topMarker == "#%% sql" -> JupyterCellType.SQL
    topMarker == "#%% data_input" -> JupyterCellType.DATA_INPUT
    else -> type.toJupyterCellType()
  }
}

fun Interval.toJupyterCell(psiFile: JupyterFile): JupyterCell? {
  val virtualFile = psiFile.getNotebookVirtualFile() ?: return null
  return toJupyterCell(virtualFile)
}

fun Interval.toJupyterCell(editor: EditorImpl): JupyterCell? {
  // The cell is looked up by the interval's ordinal, so the result is null when the editor has no
  // notebook or the ordinal is out of range.
  val notebook = editor.notebookOrNull
  return notebook?.getCellOrNull(ordinal)
}

fun Interval.toJupyterCell(file: BackedNotebookVirtualFile): JupyterCell? {
  val notebook = file.notebookOrNull ?: return null
  return notebook.getCellOrNull(ordinal)
}

fun NotebookIntervalPointer.toJupyterCell(editor: EditorImpl): JupyterCell? {
  // A pointer whose interval has been removed yields null instead of a cell.
  return get()?.let { it.toJupyterCell(editor) }
}

fun NotebookIntervalPointer.toJupyterCell(file: BackedNotebookVirtualFile): JupyterCell? {
  return get()?.let { it.toJupyterCell(file) }
}

fun NotebookIntervalPointer.toEditorCell(editor: EditorImpl): EditorCell? {
  return NotebookCellInlayManager.get(editor)?.getCell(this)
}
