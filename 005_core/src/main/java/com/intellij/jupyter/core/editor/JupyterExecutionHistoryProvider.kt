/*
 * Records, for one notebook file, which cell id ran under each execution count. The provider
 * subscribes to the notebook's cell execution events when constructed, and each stopped execution
 * adds or replaces an entry. Lookups by execution count then return the stored id.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserDataUnsafe
import java.time.ZonedDateTime

class JupyterExecutionHistoryProvider(private val backedNotebookVirtualFile: BackedNotebookVirtualFile) {

  /**
   * Keyed by execution count; a count that is reported again overwrites the earlier id.
   */
  private val executedCellsId = mutableMapOf<Int, String>()


  /**
   * Returns null for any count never recorded.
   */
  fun getIdForExecutionCount(executionCount: Int): String? {
    return executedCellsId[executionCount]
  }

  init {
    val jupyterNotebook = getJupyterNotebook()
    jupyterNotebook.listeners.cellExecutionListeners.addListener(object: CellExecutionListener {
      override fun executionStopped(
        cellPointer: NotebookIntervalPointer,
        jupyterStatus: JupyterExecutionStatus,
        endTime: ZonedDateTime) {
        // Stops without recording when the notebook is not a JupyterNotebookBase or no cell
        // matches the pointer.
        val cell = (getJupyterNotebook() as? JupyterNotebookBase)?.getCellByInterval(cellPointer) ?: return

        // Remember which cell id was executed under which execution count
        val executionCount = cell.executionCount ?: return
        // Cells lacking either an execution count or an id leave the map unchanged.
        val id = cell.id ?: return
        executedCellsId[executionCount] = id
      }
    })
  }

  private fun getJupyterNotebook(): JupyterNotebook {
    return backedNotebookVirtualFile.notebook
  }

  companion object {
    private val EXECUTION_HISTORY_KEY = Key.create<JupyterExecutionHistoryProvider>(NotebookEditorAppearance::class.java.name)

    /**
     * Stored as user data on the document, so all editors of one document share a single provider
     * and a single listener registration.
     */
    fun getOrInstall(editor: Editor): JupyterExecutionHistoryProvider {
      return editor.document.getOrCreateUserDataUnsafe(EXECUTION_HISTORY_KEY) {
        JupyterExecutionHistoryProvider(editor.notebookFile)
      }
    }
  }
}
