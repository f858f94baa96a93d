/*
 * Handles running a markdown notebook cell without sending anything to a kernel. It switches the
 * cell to rendered mode in each open text editor for the notebook and returns a task that
 * completes as a success with no work. Cells that are not markdown, or whose pointer no longer
 * resolves, get null, so no task is built here.
 */
package com.intellij.jupyter.core.markdown.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterEmptySuccessTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project

class JupyterMarkdownTaskBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
  ): JupyterExecutionTask? {
    // If the pointer no longer resolves to an interval, there is nothing to run.
    val interval = cellPointer.get() ?: return null
    if (interval.type !=  CellType.MARKDOWN) {
      return null
    }
    // Editors are looked up by the backing file, so every open editor of this notebook is visited.
    // The safe cast below skips editors that are not text editors.
    val editors = FileEditorManager.getInstance(project).getEditors(notebookVirtualFile.file)
    // "Running" a markdown cell just switches it to rendered mode in every open text editor
    for (it in editors) {
      (it as? TextEditor)?.editor?.let { editor -> launchEdt {
        // Any missing link in this chain skips that editor without error: no inlay manager, no
        // cell for the pointer, or no markdown extension.
        NotebookCellInlayManager.get(editor)?.getCell(cellPointer)?.getExtension(MarkdownEditorCell::class)?.rendered?.set(true)
      } }
    }
    // The task is returned whether or not any editor was updated, so a markdown cell always
    // reports success here.
    return JupyterEmptySuccessTask(notebookVirtualFile, project)
  }
}
