/*
 * Mirrors a notebook editor's cell outputs and execution progress into shared rhizomedb entities
 * keyed by the editor id. The companion installs one model per editor, stores it in the editor's
 * user data and disposes it with the editor. The model listens for output, execution and
 * cell-count events on the notebook. Each event launches a coroutine on the Jupyter scope that
 * writes inside change { shared { } }. Per-cell CellOutputsData records are matched by cellIndex,
 * created on demand, and have their indices shifted when cells are inserted or removed.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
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
import com.intellij.jupyter.core.jupyter.nbformat.JupyterTagsService
import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.jupyter.split.common.NotebookOutputsData
import com.intellij.jupyter.split.common.utils.JupyterRemoteOutputsUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.change
import fleet.kernel.shared
import java.time.ZonedDateTime
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Passes itself as both the listener and the disposable argument on registration, so the listeners
 * are bound to the model's own lifetime.
 */
class BackendNotebookModel private constructor(
  private val editor: Editor,
) : Disposable.Default, JupyterOutputListener, CellExecutionListener, JupyterCellCountListener {
  companion object {
    /**
     * User-data slot that holds the one model per editor, which makes install idempotent.
     */
    private val INSTANCE_KEY = Key<BackendNotebookModel>("BackendNotebookModel")

    /**
     * A second call on the same editor does nothing. Registering with editor.disposable makes the
     * editor's disposal dispose the model too.
     */
    fun install(editor: EditorImpl) {
      if (editor.getUserData(INSTANCE_KEY) == null) {
        val model = BackendNotebookModel(editor)
        editor.putUserData(INSTANCE_KEY, model)
        Disposer.register(editor.disposable, model)
      }
    }
  }

  init {
    val listeners = getNotebookFile(editor).notebook.listeners
    listeners.outputListeners.addListener(this, this)
    listeners.cellExecutionListeners.addListener(this, this)
    getNotebookFile(editor).notebook.listeners.cellCountListeners.addListener(this, this)
    // Seeds records for every interval that already exists, since outputs present before
    // installation produce no output events of their own.
    allOutputsUpdated(getNotebookFile(editor).notebook)
  }

  /**
   * If no NotebookOutputsData entity exists yet for this editor, the coroutine returns without
   * changes. Records before the affected index keep their index; the others shift, and their
   * execution count is re-read from the notebook at the new index.
   */
  override fun onCellCountChanged(event: JupyterCellCountEvent) {
    JupyterCoroutine.Utils.scope.launch {
      val notebookOutputsData = NotebookOutputsData.editorAttr.entity(editor.editorId()) ?: return@launch

      change {
        shared {
          if (event is CellAdded) {
            // The added cell must carry a non-null index. Example: records at 0, 2 and 3 with a
            // cell added at 2 become 0, 3 and 4.
            val intervalOrdinal = event.cell.index!!
            for (output in notebookOutputsData.outputs) {
              if (output.cellIndex < intervalOrdinal) {
                continue
              }
              output.cellIndex = output.cellIndex + 1
              output.executionCount = getExecutionCount(output.cellIndex) ?: 0
            }
          }
          else if (event is CellRemoved) {
            val intervalOrdinal = event.index
            // Only the first record whose index equals the removed one is dropped. Example:
            // removing cell 2 from records 0, 2 and 3 drops 2, and the loop below turns 3 into 2.
            val outputToRemove = notebookOutputsData.outputs.firstOrNull { it.cellIndex == intervalOrdinal }
            if (outputToRemove != null) {
              (notebookOutputsData as Entity).remove(NotebookOutputsData.outputsAttr, outputToRemove)
            }
            for (output in notebookOutputsData.outputs) {
              if (output.cellIndex < intervalOrdinal) {
                continue
              }
              output.cellIndex = output.cellIndex - 1
              output.executionCount = getExecutionCount(output.cellIndex) ?: 0
            }
          }
        }
      }
    }
  }

  /**
   * Returns null when the editor has no notebook or the cell has no count. Every caller turns null
   * into 0.
   */
  private fun getExecutionCount(cellIndex: Int): Int? {
    return getNotebookOrNull(editor)?.getCell(cellIndex)?.executionCount
  }

  /**
   * Builds a detached record in NOT_STARTED state with zero start and end times. It is not added
   * to NotebookOutputsData; callers must attach it. Missing tags become an empty list.
   */
  private suspend fun createNewOutputData(
    cellIndex: Int,
    result: List<JsonElement>? = null,
  ): CellOutputsData {
    return change {
      shared {
        CellOutputsData {
          it.cellIndex = cellIndex
          it.result = result ?: emptyList()
          it.status = ProgressStatus.NOT_STARTED
          it.executionStartTime = 0
          it.executionEndTime = 0
          it.executionCount = getExecutionCount(cellIndex) ?: 0
          it.tags = JupyterTagsService.getInstance().getTagsForCell(editor, cellIndex) ?: emptyList()
        }
      }
    }
  }

  /**
   * Output keys are extracted synchronously on the caller's thread, and only the entity upsert
   * runs asynchronously. first() needs at least one registered extractor and throws
   * NoSuchElementException otherwise. A null extraction is stored as an empty result.
   */
  private fun outputUpdated(interval: NotebookCellLines.Interval) {
    val dataKeyExtractor = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.first()
    val result = dataKeyExtractor.extract(editor, interval) ?: emptyList<NotebookOutputDataKey>()

    JupyterCoroutine.Utils.scope.launch {
      val notebookOutputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())

      // An existing record for this ordinal has only its result replaced, so its status, times and
      // count stay intact. Otherwise a new record carrying the encoded result is created and
      // appended.
      val data = notebookOutputsData.outputs.firstOrNull { it.cellIndex == interval.ordinal }
      if (data != null) {
        change {
          shared {
            data.result = JupyterRemoteOutputsUtils.encodeToJsonElementList(result)
          }
        }
      }
      else {
        val positionData = createNewOutputData(interval.ordinal, JupyterRemoteOutputsUtils.encodeToJsonElementList(result))
        change {
          shared {
            (notebookOutputsData as Entity).add(NotebookOutputsData.outputsAttr, positionData)
          }
        }
      }
    }
  }

  /**
   * The pointer must still resolve to an interval when the event arrives, or the !! throws.
   */
  override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    outputUpdated(pointer.get()!!)
  }

  /**
   * Refreshes every current interval, each one as its own asynchronous upsert.
   */
  override fun allOutputsUpdated(notebook: JupyterNotebook) {
    NotebookCellLines.get(editor).intervals.forEach { outputUpdated(it) }
  }

  /**
   * Marks the cell QUEUED. Here and in the three handlers below, the record is found or created
   * first. It is then updated and appended only if it is not already in the list, which avoids
   * duplicates.
   */
  override fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    JupyterCoroutine.Utils.scope.launch {
      val outputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())

      val cellId = cellPointer.get()!!.ordinal
      val data = outputsData.outputs.firstOrNull { it.cellIndex == cellId }
                 ?: createNewOutputData(cellId)

      change {
        shared {
          data.executionCount = getExecutionCount(cellId) ?: 0
          data.status = ProgressStatus.QUEUED
          if (data !in outputsData.outputs) (outputsData as Entity).add(NotebookOutputsData.outputsAttr, data)
        }
      }
    }
  }

  /**
   * Marks the cell RUNNING and stores the start time as epoch milliseconds. The end time is left
   * as it was.
   */
  override fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {
    JupyterCoroutine.Utils.scope.launch {
      val outputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())

      val cellId = cellPointer.get()!!.ordinal
      val data = outputsData.outputs.firstOrNull { it.cellIndex == cellId }
                 ?: createNewOutputData(cellId)

      change {
        shared {
          data.executionCount = getExecutionCount(cellId) ?: 0
          data.executionStartTime = startTime.toInstant().toEpochMilli()
          data.status = ProgressStatus.RUNNING
          if (data !in outputsData.outputs) (outputsData as Entity).add(NotebookOutputsData.outputsAttr, data)
        }
      }
    }
  }

  /**
   * Stores the end time in epoch milliseconds and sets the final status. The start time is not
   * touched.
   */
  override fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    notebook: BackedNotebookVirtualFile,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime,
  ) {
    JupyterCoroutine.Utils.scope.launch {
      val outputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())

      val cellId = cellPointer.get()!!.ordinal
      val data = outputsData.outputs.firstOrNull { it.cellIndex == cellId }
                 ?: createNewOutputData(cellId)

      change {
        shared {
          data.executionCount = getExecutionCount(cellId) ?: 0
          data.executionEndTime = endTime.toInstant().toEpochMilli()
          if (data !in outputsData.outputs) (outputsData as Entity).add(NotebookOutputsData.outputsAttr, data)
          // OK maps to STOPPED_OK and ERROR maps to STOPPED_ERROR. Any other execution status
          // counts as CANCELLED.
          data.status = when (jupyterStatus) {
            JupyterExecutionStatus.OK -> ProgressStatus.STOPPED_OK
            JupyterExecutionStatus.ERROR -> ProgressStatus.STOPPED_ERROR
            else -> ProgressStatus.CANCELLED
          }
        }
      }
    }
  }

  /**
   * Returns the cell to NOT_STARTED and refreshes its count. An existing record keeps its start
   * and end times and its result.
   */
  override fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    JupyterCoroutine.Utils.scope.launch {
      val outputsData = NotebookOutputsData.getOrCreateOutputs(editor.editorId())

      val cellId = cellPointer.get()!!.ordinal
      val data = outputsData.outputs.firstOrNull { it.cellIndex == cellId }
                 ?: createNewOutputData(cellId)

      change {
        shared {
          data.executionCount = getExecutionCount(cellId) ?: 0
          data.status = ProgressStatus.NOT_STARTED
          if (data !in outputsData.outputs) (outputsData as Entity).add(NotebookOutputsData.outputsAttr, data)
        }
      }
    }
  }
}
