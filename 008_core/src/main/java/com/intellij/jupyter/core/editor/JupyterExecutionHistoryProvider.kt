/*
 * Records which cell id ran under each execution count, so that a count can be mapped back to its
 * cell. The constructor subscribes to the notebook's cell-execution events. When a cell stops, its
 * execution count and id from the notebook's cell state are stored. One provider is kept per
 * editor document in user data, created on the first getOrInstall call.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.time.ZonedDateTime

class JupyterExecutionHistoryProvider(private val backedNotebookVirtualFile: BackedNotebookVirtualFile) {
  /**
   * Maps execution count to cell id; a later cell reaching the same count replaces the earlier
   * entry.
   */
  private val executedCellsId = mutableMapOf<Int, String>()

  private val jupyterNotebook: JupyterNotebook get() = backedNotebookVirtualFile.notebook

  init {
    jupyterNotebook.listeners.cellExecutionListeners.addListener(object : CellExecutionListener {
      override fun executionStopped(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
        // The event is dropped when the notebook is not a JupyterNotebookBase, or when the cell
        // has no execution count or no id.
        val nbJupyter = (jupyterNotebook as? JupyterNotebookBase) ?: return
        val cellState = nbJupyter.getCellByInterval(cellPointer)
        val executionCount = cellState?.executionCount ?: return
        val id = cellState.id ?: return
        executedCellsId[executionCount] = id
      }
    })
  }

  fun getIdForExecutionCount(executionCount: Int): String? {
    return executedCellsId[executionCount]
  }

  companion object {
    private val EXECUTION_HISTORY_KEY: Key<JupyterExecutionHistoryProvider> = Key.create(NotebookEditorAppearance::class.java.name)

    fun getOrInstall(editor: Editor): JupyterExecutionHistoryProvider {
      return editor.document.getUserData(EXECUTION_HISTORY_KEY)
             ?: JupyterExecutionHistoryProvider(editor.notebookFile).also { editor.document.putUserData(EXECUTION_HISTORY_KEY, it) }
    }
  }
}
