/*
 * Runs, on the backend, the cells whose ordinals fall in the inclusive range placed in the data
 * context. It rebuilds the cell list on the backend editor and turns each cell into an interval
 * pointer. It then asks the execution manager for the backing notebook file to run them. It
 * returns silently when the project, editor, file, backed notebook file or range is missing, or
 * when no cell exists in the range.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.safeGetCellByOrdinal
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

class RunMarkdownSectionEditorBackendAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.BackendOnly {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.editor ?: return
    val virtualFile = editor.virtualFile ?: return
    val notebookFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return
    val cellInterval = e.dataContext.getData(CELL_INTERVAL_DATA_KEY) ?: return
    val pointerFactory = NotebookIntervalPointerFactory.get(editor)

    val markdownCells = (cellInterval.start..cellInterval.end).asSequence()
      .mapNotNull { i -> editor.safeGetCellByOrdinal(i) }.toList()
    if (markdownCells.isEmpty()) {
      return
    }
    // Pointers are made on the calling thread, before the work moves to the background.
    val pointers = markdownCells.map { pointerFactory.create(it) }

    // actionPerformed returns without waiting for the cells to finish.
    launchBackground {
      JupyterExecutionManager.getInstance(project, notebookFile).runCells(pointers)
    }
  }
}
