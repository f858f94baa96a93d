/*
 * Builds execution tasks for markdown notebook cells: it dispatches the cell's action to the EDT
 * for each open text editor of the notebook, and it returns an empty, successful task at once.
 */
package com.intellij.jupyter.core.markdown.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterEmptySuccessTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project

class JupyterMarkdownTaskBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer
  ): JupyterExecutionTask? {
    // Returns null when the pointer no longer resolves to an interval or when the cell is not
    // markdown.
    val interval = cellPointer.get() ?: return null
    if (interval.type != NotebookCellLines.CellType.MARKDOWN) return null

    // Schedule the EDT action for every text editor showing this notebook
    FileEditorManager.getInstance(project)
      .getEditors(notebookVirtualFile.file)
      .filterIsInstance<TextEditor>() //todo FrontedEditor?
      .mapNotNull { it.editor }
      .forEach { editor ->
        launchEdt {
          // Each editor gets its own launched EDT action, and this method does not wait for any of
          // them.
          createTaskIfApplicableEdtAction(editor, cellPointer)
        }
      }
    // The returned task is built without waiting for the EDT actions, so its success does not
    // reflect their outcome.
    return JupyterEmptySuccessTask(notebookVirtualFile, project)
  }
}
