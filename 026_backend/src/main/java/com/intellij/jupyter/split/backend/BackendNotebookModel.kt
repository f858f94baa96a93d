/*
 * Mirrors a notebook editor's cell outputs and execution details into shared entities keyed by the
 * editor id. A model attaches once per editor, subscribes to the notebook's output and cell-count
 * listeners, and publishes a first snapshot for every cell interval. Each callback reads editor
 * and notebook state on the calling thread, then writes CellOutputsData entries under the editor's
 * NotebookOutputsData inside change/shared transactions in a background launch. Entries are
 * matched to cells only by cellIndex, so cell insertion and removal renumber stored entries, and
 * every written entry is stamped with the current document version.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.CellAdded
import com.intellij.jupyter.core.jupyter.nbformat.CellRemoved
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCellCountEvent
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCellCountListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsService
import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.jupyter.split.common.NotebookOutputsData
import com.intellij.jupyter.split.common.utils.JupyterRemoteOutputsUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rhizomedb.entity
import fleet.kernel.change
import fleet.kernel.shared
import kotlinx.serialization.json.JsonElement

class BackendNotebookModel private constructor(private val session: ClientProjectSession,
                                               private val editor: Editor)
  : Disposable.Default, JupyterOutputListener, JupyterCellCountListener {
  companion object {
    /**
     * Stored in the editor's user data so that at most one model exists per editor.
     */
    private val INSTANCE_KEY: Key<BackendNotebookModel> = Key<BackendNotebookModel>("BackendNotebookModel")

    /**
     * Calling this again for an already equipped editor does nothing; registering with the
     * editor's disposable ends the model, and with it the listeners parented to it, when the
     * editor goes away.
     */
    fun install(session: ClientProjectSession, editor: EditorImpl) {
      if (editor.getUserData(INSTANCE_KEY) == null) {
        val model = BackendNotebookModel(session, editor)
        editor.putUserData(INSTANCE_KEY, model)
        Disposer.register(editor.disposable, model)
      }
    }
  }

  /**
   * With no notebook behind the editor the model registers nothing and stays inert; otherwise
   * allOutputsUpdated seeds one entry per cell right away.
   */
  init {
    val notebook = getNotebookOrNull(editor)
    if (notebook != null) {
      notebook.listeners.outputListeners.addListener(this, this)
      notebook.listeners.cellCountListeners.addListener(this, this)
      allOutputsUpdated(notebook)
    }
  }

  /**
   * Falls back to -1 when the document has no synchronizer or its version is not an
   * RdDocumentVersion.
   */
  private fun currentDocumentVersion() = (BackendDocumentHost.getInstance(session.appSession)
                                            .tryGetSynchronizer(editor.document)
                                            ?.version as? RdDocumentVersion)?.value
                                         ?: -1

  override fun onCellCountChanged(event: JupyterCellCountEvent) {
    launchBackground {
      // If nothing has been published for this editor yet there are no indices to shift, so the
      // event is dropped.
      val data = entity(NotebookOutputsData.editorAttr, editor.editorId()) ?: return@launchBackground
      change {
        shared {
          // Shift the stored outputs so their cell indices follow the inserted or removed cell
          if (event is CellAdded) {
            val intervalOrdinal = event.cell.index!!
            data.outputs.forEach {
              // For example, inserting a cell at index 2 moves entries at 2 and 3 to 3 and 4,
              // while the entry at 1 keeps its index, count and version.
              if (it.cellIndex >= intervalOrdinal) {
                it[CellOutputsData.cellIndexAttr] = it.cellIndex + 1
                it[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(it.cellIndex)
                it[CellOutputsData.documentVersionAttr] = currentDocumentVersion()
              }
            }
          }
          else if (event is CellRemoved) {
            val intervalOrdinal = event.index
            // The removed cell's own entry is dropped before shifting; removing index 2 then turns
            // entries at 3 and 4 into 2 and 3.
            data.outputs.firstOrNull { it.cellIndex == intervalOrdinal }?.let { output ->
              remove(data, NotebookOutputsData.outputsAttr, output)
            }
            data.outputs.forEach {
              if (it.cellIndex >= intervalOrdinal) {
                it[CellOutputsData.cellIndexAttr] = it.cellIndex - 1
                it[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(it.cellIndex)
                it[CellOutputsData.documentVersionAttr] = currentDocumentVersion()
              }
            }
          }
        }
      }
    }
  }

  /**
   * Yields 0 when there is no notebook, no cell at that index, or the cell has never been
   * executed.
   */
  private fun getExecutionCountOrZero(cellIndex: Int): Int {
    val notebook = getNotebookOrNull(editor)
    if (notebook != null) {
      notebook.getCellOrNull(cellIndex)?.executionCount?.let { return it }
    }
    return 0
  }

  /**
   * Builds an entry in its own transaction with a not-started status, zero timestamps and an empty
   * result when none is given; the caller must still add it to the editor's outputs collection.
   */
  private suspend fun createNewOutputData(
    cellIndex: Int,
    result: List<JsonElement>? = null,
  ): CellOutputsData {
    return change {
      shared {
        CellOutputsData.new {
          it[CellOutputsData.documentVersionAttr] = currentDocumentVersion()
          it[CellOutputsData.cellIndexAttr] = cellIndex
          it[CellOutputsData.resultAttr] = result ?: emptyList()
          it[CellOutputsData.statusAttr] = ProgressStatus.NOT_STARTED
          it[CellOutputsData.executionStartTimeAttr] = 0L
          it[CellOutputsData.executionEndTimeAttr] = 0L
          it[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(cellIndex)
          it[CellOutputsData.tagsAttr] = JupyterTagsService.getInstance().getTagsForCell(editor, cellIndex) ?: emptyList()
        }
      }
    }
  }

  /**
   * Extraction runs on the calling thread before the background launch, using the first registered
   * extractor; a null result is published as an empty list.
   */
  private fun outputUpdated(interval: NotebookCellLines.Interval) {
    val dataKeyExtractor = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.first()
    val result = dataKeyExtractor.extract(editor, interval) ?: emptyList()

    launchBackground {
      val notebookOutputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())
      val data = notebookOutputsData.outputs.firstOrNull { it.cellIndex == interval.ordinal }
      // An existing entry only gets its result replaced, leaving status, timing and tags
      // untouched.
      if (data != null) {
        change {
          shared {
            data[CellOutputsData.resultAttr] = JupyterRemoteOutputsUtils.encodeToJsonElementList(result)
          }
        }
        return@launchBackground
      }
      val newData = createNewOutputData(interval.ordinal, JupyterRemoteOutputsUtils.encodeToJsonElementList(result))
      change {
        shared {
          add(notebookOutputsData, NotebookOutputsData.outputsAttr, newData)
        }
      }
    }
  }

  override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    // A pointer that no longer resolves to an interval, such as one whose cell was deleted, is
    // ignored.
    outputUpdated(pointer.get() ?: return)
  }

  override fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    executionInfoUpdated(pointer)
  }

  /**
   * Republishes every current interval, which is also how the initial snapshot is built.
   */
  override fun allOutputsUpdated(notebook: JupyterNotebook) {
    val cellLines = NotebookCellLines.get(editor)


    for (interval in cellLines.intervals) {
      outputUpdated(interval)
    }
  }

  /**
   * Gathers all cell state synchronously and stops silently if the interval, notebook, cell or
   * file is missing; only the write is deferred to the background.
   */
  private fun executionInfoUpdated(pointer: NotebookIntervalPointer) {
    val interval = pointer.get() ?: return
    val cellId = interval.ordinal
    val notebook = getNotebookOrNull(editor) ?: return
    val jupyterCell = notebook.getCellOrNull(cellId) ?: return
    val notebookFile = getNotebookFileOrNull(editor) ?: return

    val executionState = JupyterExecutionState.getInstance(editor.project!!, notebookFile)
    // The live execution state wins, then the status stored on the cell, then NOT_STARTED.
    val progressStatus = executionState.getProgressStatus(pointer)
                           ?: jupyterCell.status
                           ?: ProgressStatus.NOT_STARTED
    val executionStartTime = jupyterCell.executionStartTime
    val executionEndTime = jupyterCell.executionEndTime

    launchBackground {
      val notebookOutputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())
      val outputs = notebookOutputsData.outputs
      // A cell without an entry first gets a fresh one added to the collection, so the update
      // below always has a target.
      val data = outputs.firstOrNull { it.cellIndex == cellId }
                 ?: createNewOutputData(cellId).also { newData ->
                   change { shared { add(notebookOutputsData, NotebookOutputsData.outputsAttr, newData) } }
                 }
      change {
        shared {
          data[CellOutputsData.executionCountAttr] = jupyterCell.executionCount ?: 0
          data[CellOutputsData.statusAttr] = progressStatus
          // Timestamps are stored as epoch milliseconds, with 0 meaning the time is unknown.
          data[CellOutputsData.executionEndTimeAttr] = executionEndTime?.toInstant()?.toEpochMilli() ?: 0L
          data[CellOutputsData.executionStartTimeAttr] = executionStartTime?.toInstant()?.toEpochMilli() ?: 0L
        }
      }
    }
  }
}
