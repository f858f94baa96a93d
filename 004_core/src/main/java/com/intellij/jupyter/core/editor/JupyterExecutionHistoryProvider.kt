/*
 * Maps each execution count to the id of the cell that produced it. getOrInstall keeps one
 * provider per document in the document's user data, so editors on the same document share it. The
 * constructor subscribes to the notebook's cell execution events, and each stopped execution fills
 * the map that getIdForExecutionCount reads.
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

class JupyterExecutionHistoryProvider(
  private val backedNotebookVirtualFile: BackedNotebookVirtualFile
) {
  /**
   * When a later execution reports the same count, its cell id replaces the earlier one.
   */
  private val executedCellsId: MutableMap<Int, String> = mutableMapOf()

  fun getIdForExecutionCount(executionCount: Int): String? {
    return executedCellsId[executionCount]
  }

  init {
    jupyterNotebook.listeners.cellExecutionListeners.addListener(object : CellExecutionListener {
      override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
        // The execution is skipped if the notebook is not a JupyterNotebookBase, or if the cell
        // has no execution count or no id.
        val jupyterCell = (jupyterNotebook as? JupyterNotebookBase)?.getCellByInterval(cellPointer) ?: return
        val executionCount = jupyterCell.executionCount ?: return
        val cellId = jupyterCell.id ?: return
        executedCellsId[executionCount] = cellId
      }
    })
  }

  /**
   * This property has no backing field, so init can use it even though it is declared later, and
   * it reads the file's notebook again on every access.
   */
  private val jupyterNotebook: JupyterNotebook get() = backedNotebookVirtualFile.notebook

  companion object {
    private val EXECUTION_HISTORY_KEY: Key<JupyterExecutionHistoryProvider> = Key.create(NotebookEditorAppearance::class.java.name)

    fun getOrInstall(editor: Editor): JupyterExecutionHistoryProvider {
      val document = editor.document
      var executionHistoryProvider = document.getUserData(EXECUTION_HISTORY_KEY)

      if (executionHistoryProvider == null) {
        executionHistoryProvider = JupyterExecutionHistoryProvider(editor.notebookFile)
        document.putUserData(EXECUTION_HISTORY_KEY, executionHistoryProvider)
      }

      return executionHistoryProvider
    }
  }
}
