/*
 * Adds Editor extensions that find the Jupyter notebook behind an editor and its cells. File and
 * notebook lookups go through JupyterHelper. Cell lookups resolve an interval pointer to an
 * ordinal and then read that cell from the notebook, returning null when the pointer, notebook or
 * cell is missing.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

/**
 * True when the editor is already marked as Jupyter-initialized, or when a backed notebook file
 * can be found for it.
 */
val Editor.isJupyter: Boolean
  get() = isJupyterInitialized || notebookFileOrNull != null

val Editor.notebookFileOrNull: BackedNotebookVirtualFile?
  get() = JupyterHelper.getJupyterFile(this)

internal val Editor.notebookOrNull: JupyterNotebook?
  get() = JupyterHelper.getJupyterNotebook(this)

/**
 * Throws a NullPointerException whenever notebookFileOrNull is null, so call it only where a
 * backed file is known to exist.
 */
val Editor.notebookFile: BackedNotebookVirtualFile
  get() = notebookFileOrNull!!

internal fun Editor.getJupyterCell(intervalPointer: NotebookIntervalPointer): JupyterCell? {
  val interval = intervalPointer.get()
  // The interval's ordinal is used as the notebook cell index, and a pointer that no longer
  // resolves gives null.
  return interval?.ordinal?.let { getJupyterCell(it) }
}

internal val Editor.selectedInterval: NotebookCellLines.Interval?
  get() {
    val selectedCell = getCellSelectionModel()?.primarySelectedCell
    return selectedCell
  }

internal fun Editor.getJupyterCell(ordinal: Int): JupyterCell? {
  val notebook = notebookOrNull ?: return null
  return notebook.getCellOrNull(ordinal)
}

val Editor.notebookPsiFileFromProviders: NotebookPsiFile?
  get() {
    // Gives null for an editor without a project, or when no PSI file exists for its document.
    val project = project ?: return null
    return PsiDocumentManager.getInstance(project)
      ?.getPsiFile(document)
      ?.notebookPsiFileFromProviders
  }
