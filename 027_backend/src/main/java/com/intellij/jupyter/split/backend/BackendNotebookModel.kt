/*
 * Mirrors a notebook editor's per-cell outputs and execution state into shared entities keyed by
 * the editor id: one `NotebookOutputsData` holds a `CellOutputsData` entry per cell index.
 * `install` attaches a single model to an editor, and its `init` registers it for output,
 * execution and cell-count events, then seeds entries for every cell. Each callback launches a
 * coroutine on `JupyterCoroutine.Utils.scope`. The coroutine finds the entry whose `cellIndex`
 * matches the cell, creating it if absent, and writes attributes inside `change { shared { } }`
 * blocks. Because entries are matched only by index, cell insertions and removals must shift the
 * stored indices to keep them aligned.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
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
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rhizomedb.entity
import fleet.kernel.change
import fleet.kernel.shared
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import java.time.ZonedDateTime

/**
 * Built only through `install`, which keeps at most one instance per editor and disposes it
 * together with the editor.
 */
class BackendNotebookModel private constructor (
  private val session: ClientProjectSession,
  private val editor: Editor
) : Disposable.Default, JupyterOutputListener, CellExecutionListener, JupyterCellCountListener {

  /**
   * Reads the version the backend document synchronizer holds for this editor's document. It
   * returns -1 when there is no synchronizer or when its version is not an `RdDocumentVersion`.
   */
  private fun currentDocumentVersion(): Int {
    val documentHost = BackendDocumentHost.getInstance(session.appSession)
    val synchronizer = documentHost.tryGetSynchronizer(editor.document)
    return (synchronizer?.version as? RdDocumentVersion)?.value ?: -1
  }

  /**
   * Realigns stored indices after a cell is inserted or deleted, and does nothing if no outputs
   * entity exists yet for this editor. For example, inserting a cell at index 2 turns entries 2
   * and 3 into 3 and 4, while entry 1 stays. Removing index 2 drops entry 2 and turns entries 3
   * and 4 into 2 and 3. Each shifted entry also gets a fresh execution count and document version.
   */
  override fun onCellCountChanged(event: JupyterCellCountEvent) {
    JupyterCoroutine.Utils.scope.launch {
      val data = entity(NotebookOutputsData.editorAttr, editor.editorId()) ?: return@launch
      change {
        shared {
          // Shift the stored cell indices so they keep pointing at the same cells
          if (event is CellAdded) {
            // Throws if the added cell carries no index.
            val intervalOrdinal = event.cell.index!!

            data.outputs.forEach { output ->
              if (output.cellIndex >= intervalOrdinal) {
                output[CellOutputsData.cellIndexAttr] = output.cellIndex + 1
                output[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(output.cellIndex)
                output[CellOutputsData.documentVersionAttr] = currentDocumentVersion()
              }
            }
          }
          else if (event is CellRemoved) {
            val intervalOrdinal = event.index

            // Only the first entry at the removed index is deleted before the remaining entries at
            // or after that index are shifted down.
            val outputToRemove = data.outputs.firstOrNull { it.cellIndex == intervalOrdinal }
            if (outputToRemove != null) {
              data.remove(NotebookOutputsData.outputsAttr, outputToRemove)
            }

            data.outputs.forEach { output ->
              if (output.cellIndex >= intervalOrdinal) {
                output[CellOutputsData.cellIndexAttr] = output.cellIndex - 1
                output[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(output.cellIndex)
                output[CellOutputsData.documentVersionAttr] = currentDocumentVersion()
              }
            }
          }
        }
      }
    }
  }

  /**
   * Falls back to 0 when the notebook or cell cannot be found, or when the cell has no execution
   * count.
   */
  private fun getExecutionCountOrZero(cellIndex: Int) =
    editor.getNotebookOrNull()?.getCellOrNull(cellIndex)?.executionCount ?: 0

  /**
   * Registers for all three event kinds first, then pushes the current outputs of every cell so
   * the shared state starts complete.
   */
  init {
    val notebook = editor.getNotebookFile().notebook
    notebook.listeners.outputListeners.addListener(this@BackendNotebookModel, this)
    notebook.listeners.cellExecutionListeners.addListener(this@BackendNotebookModel, this)
    notebook.listeners.cellCountListeners.addListener(this, this)
    allOutputsUpdated(editor.getNotebookFile().notebook)
  }

  /**
   * Creates the entity in its own transaction but does not add it to the outputs list, so every
   * caller must add it afterwards. It starts as NOT_STARTED with zero timestamps, an empty result
   * unless one is given, and the cell's tags (empty if the service returns null).
   */
  private suspend fun createNewOutputData(cellIndex: Int, result: List<JsonElement>? = null): CellOutputsData {
    return change {
      shared {
        CellOutputsData.new {
          this[CellOutputsData.documentVersionAttr] = currentDocumentVersion()
          this[CellOutputsData.cellIndexAttr] = cellIndex
          this[CellOutputsData.resultAttr] = result ?: emptyList()
          this[CellOutputsData.statusAttr] = ProgressStatus.NOT_STARTED
          this[CellOutputsData.executionStartTimeAttr] = 0L
          this[CellOutputsData.executionEndTimeAttr] = 0L
          this[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(cellIndex)
          this[CellOutputsData.tagsAttr] = JupyterTagsService.getInstance().getTagsForCell(editor, cellIndex) ?: emptyList()
          this[CellOutputsData.documentVersionAttr] = currentDocumentVersion()
        }
      }
    }
  }

  /**
   * Extracts the cell's output data synchronously on the calling thread, using the first
   * registered extractor; `first()` throws if none is registered. The coroutine then either
   * overwrites the result of the existing entry or creates and adds a new one.
   */
  private fun outputUpdated(interval: NotebookCellLines.Interval) {
    val dataKeyExtractor = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.first()
    val result = dataKeyExtractor.extract(editor, interval) ?: emptyList()

    JupyterCoroutine.Utils.scope.launch {
      val notebookOutputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())
      val existing = notebookOutputsData.outputs.firstOrNull { it.cellIndex == interval.ordinal }
      if (existing != null) {
        change {
          shared {
            existing[CellOutputsData.resultAttr] = JupyterRemoteOutputsUtils.encodeToJsonElementList(result)
          }
        }
        return@launch
      }

      val created = createNewOutputData(interval.ordinal, JupyterRemoteOutputsUtils.encodeToJsonElementList(result))
      change {
        shared {
          // `createNewOutputData` suspends in a separate transaction, so another coroutine may
          // have added an entry for this index in between. In that case the existing entry is
          // updated and the freshly created one is never added.
          val added = notebookOutputsData.outputs.firstOrNull { it.cellIndex == interval.ordinal }
          if (added != null) {
            added[CellOutputsData.resultAttr] = JupyterRemoteOutputsUtils.encodeToJsonElementList(result)
          }
          else {
            notebookOutputsData.add(NotebookOutputsData.outputsAttr, created)
          }
        }
      }
    }
  }

  /**
   * Returns without effect when the pointer no longer resolves to an interval.
   */
  override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    val interval = pointer.get() ?: return
    outputUpdated(interval)
  }

  /**
   * Execution-info changes are handled exactly like output changes, by re-extracting the cell's
   * output data.
   */
  override fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    val interval = pointer.get() ?: return
    outputUpdated(interval)
  }

  /**
   * Refreshes every interval; each call launches its own coroutine.
   */
  override fun allOutputsUpdated(notebook: JupyterNotebook) {
    NotebookCellLines.get(editor).intervals.forEach {
      outputUpdated(it)
    }
  }

  /**
   * Marks the cell QUEUED and refreshes its execution count. `cellPointer.get()!!` throws inside
   * the coroutine if the pointer no longer resolves.
   */
  override fun executionSubmitted(cellPointer: NotebookIntervalPointer) {
    JupyterCoroutine.Utils.scope.launch {
      val notebookOutputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())
      val outputs = notebookOutputsData.outputs
      val cellId = cellPointer.get()!!.ordinal
      // A newly created entry here is added to the outputs list in the change below.
      val data = outputs.firstOrNull { it.cellIndex == cellId } ?: createNewOutputData(cellId)

      change {
        shared {
          // The membership check adds an entry created just above while leaving an entry found in
          // the list unchanged, so no duplicate is added.
          if (data !in notebookOutputsData.outputs) notebookOutputsData.add(NotebookOutputsData.outputsAttr, data)
          data[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(cellId)
          data[CellOutputsData.statusAttr] = ProgressStatus.QUEUED
        }
      }
    }
  }

  /**
   * Marks the cell RUNNING and stores the start time as epoch milliseconds.
   */
  override fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime) {
    JupyterCoroutine.Utils.scope.launch {
      val notebookOutputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())
      val outputs = notebookOutputsData.outputs
      val cellId = cellPointer.get()!!.ordinal

      val data = outputs.firstOrNull { it.cellIndex == cellId } ?: createNewOutputData(cellId)

      change {
        shared {
          if (data !in notebookOutputsData.outputs) notebookOutputsData.add(NotebookOutputsData.outputsAttr, data)
          data[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(cellId)
          data[CellOutputsData.executionStartTimeAttr] = startTime.toInstant().toEpochMilli()
          data[CellOutputsData.statusAttr] = ProgressStatus.RUNNING
        }
      }
    }
  }

  /**
   * Stores the end time as epoch milliseconds and maps the status: OK gives STOPPED_OK, ERROR
   * gives STOPPED_ERROR, and every other status gives CANCELLED.
   */
  override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    JupyterCoroutine.Utils.scope.launch {
      val notebookOutputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())
      val outputs = notebookOutputsData.outputs
      val cellId = cellPointer.get()!!.ordinal
      val data = outputs.firstOrNull { it.cellIndex == cellId } ?: createNewOutputData(cellId)

      change {
        shared {
          if (data !in notebookOutputsData.outputs) notebookOutputsData.add(NotebookOutputsData.outputsAttr, data)
          data[CellOutputsData.executionCountAttr] = getExecutionCountOrZero(cellId)
          data[CellOutputsData.executionEndTimeAttr] = endTime.toInstant().toEpochMilli()
          data[CellOutputsData.statusAttr] = when (jupyterStatus) {
            JupyterExecutionStatus.OK -> ProgressStatus.STOPPED_OK
            JupyterExecutionStatus.ERROR -> ProgressStatus.STOPPED_ERROR
            else -> ProgressStatus.CANCELLED
          }
        }
      }
    }
  }

  companion object {
    /**
     * Marks the model in the editor's user data so a later `install` on the same editor can find
     * it.
     */
    private val INSTANCE_KEY = Key<BackendNotebookModel>("BackendNotebookModel")

    /**
     * Idempotent per editor: if a model is already stored, nothing is created. Otherwise the new
     * model is stored and registered as a child of `editor.disposable`.
     */
    fun install(session: ClientProjectSession, editor: EditorImpl) {
      var model = editor.getUserData(INSTANCE_KEY)
      if (model == null) {
        model = BackendNotebookModel(session, editor)
        editor.putUserData(INSTANCE_KEY, model)
        Disposer.register(editor.disposable, model)
      }
    }
  }
}
