/*
 * Mirrors a notebook editor's cell outputs and execution status to remote subscribers by pushing
 * per-cell snapshots into shared flows. Each editor gets one instance, kept in its user data and
 * disposed with it. On creation the instance subscribes to the notebook's output listeners and
 * publishes every cell once. Each later output or execution-info event resolves the cell's
 * interval and builds a snapshot tagged with the editor id, cell ordinal and current document
 * version. The snapshot is then emitted from a background coroutine scope.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsService
import com.intellij.jupyter.split.common.CellExecutionStatus
import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.jupyter.split.common.utils.JupyterRemoteOutputsUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.document.BackendDocumentHost
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

class BackendNotebookModel private constructor(private val session: ClientProjectSession, private val editor: Editor) : Disposable.Default, JupyterOutputListener {
  companion object {
    /**
     * Does nothing if the editor already carries a model; otherwise the new model is tied to the
     * editor's disposable, so the model is disposed with the editor.
     */
    fun install(session: ClientProjectSession, editor: EditorImpl) {
      val backendModel = editor.getUserData(INSTANCE_KEY)
      if (backendModel == null) {
        val model = BackendNotebookModel(session, editor)
        Disposer.register(editor.disposable, model)
        editor.putUserDataIfAbsent(INSTANCE_KEY, model)
      }
    }

    fun get(editor: Editor): BackendNotebookModel? {
      return editor.getUserData(INSTANCE_KEY)
    }

    private val INSTANCE_KEY: Key<BackendNotebookModel> = Key<BackendNotebookModel>("BackendNotebookModel")
  }

  /**
   * The model is passed as the parent disposable, so the listener registration lives as long as
   * the model. The immediate allOutputsUpdated call pushes a full initial snapshot. If the editor
   * has no notebook, nothing is subscribed or sent.
   */
  init {
    val notebook = getNotebookOrNull(editor)
    if (notebook != null) {
      val listeners = notebook.listeners
      listeners.outputListeners.addListener(this, this)
      allOutputsUpdated(notebook)
    }
  }

  override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    // A pointer that no longer resolves to an interval returns null, and the event is dropped.
    val interval = pointer.get() ?: return
    outputUpdated(interval)
  }

  /**
   * The snapshot is built on the calling thread, so it reflects the state when the event fires;
   * only the emit to resultUpdateFlow runs in the coroutine, so the caller does not wait for
   * subscribers.
   */
  private fun outputUpdated(interval: NotebookCellLines.Interval) {
    val cellData = createCellData(interval)
    RemoteJupyterBackendCoroutineService.getInstance().coroutineScope.launch {
      val flow = RemoteJupyterOutputsImpl.resultUpdateFlow
      flow.emit(cellData)
    }
  }

  override fun allOutputsUpdated(notebook: JupyterNotebook) {
    val cellLines = NotebookCellLines.get(editor)
    // Sends both outputs and execution status for every cell, each as its own launched emission.
    for (interval in cellLines.intervals) {
      outputUpdated(interval)
      executionInfoUpdated(interval)
    }
  }

  override fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    val interval = pointer.get() ?: return
    executionInfoUpdated(interval)
  }

  private fun executionInfoUpdated(interval: NotebookCellLines.Interval) {
    // A null status means no notebook cell exists at that index, and nothing is sent.
    val cellExecutionStatus = createCellExecutionStatus(interval) ?: return
    RemoteJupyterBackendCoroutineService.getInstance().coroutineScope.launch {
      val flow = RemoteJupyterOutputsImpl.statusUpdateFlow
      flow.emit(cellExecutionStatus)
    }
  }

  private fun createCellExecutionStatus(interval: NotebookCellLines.Interval): CellExecutionStatus? {
    val index = interval.ordinal
    val notebook = getNotebookOrNull(editor)
    // The interval ordinal is used directly as the notebook cell index.
    val cell = notebook?.getCellOrNull(index) ?: return null
    val editorId = editor.editorId()
    val version = currentDocumentVersion()
    val executionState = JupyterExecutionState.getJupyterExecutionState(editor)
    // Null when the editor has no execution state; the status is still sent, carrying a null
    // progress.
    val progressStatus = executionState?.getProgressStatus(index)
    // Start and end times become epoch milliseconds and stay null when the cell has no recorded
    // time.
    return CellExecutionStatus(editorId, index, version, progressStatus, cell.executionStartTime.toEpochMilli(), cell.executionEndTime.toEpochMilli(), cell.executionCount)
  }

  private fun createCellData(interval: NotebookCellLines.Interval): CellOutputsData {
    val index = interval.ordinal
    // Asks each registered extractor in order and keeps the first non-null result. The cast holds
    // because the private constructor is only called from install, which takes an EditorImpl.
    val result = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOfOrNull {
      it.extract(editor as EditorImpl, interval)
    }
    // With no extractor result, the cell is still sent, with an empty outputs list.
    val outputsData = result?.let { JupyterRemoteOutputsUtils.encodeToJsonElementList(it) } ?: emptyList()
    // Missing tags are sent as an empty list.
    return CellOutputsData(editor.editorId(), index, currentDocumentVersion(), outputsData, JupyterTagsService.getInstance().getTagsForCell(editor, index) ?: emptyList())
  }

  // -1 when the document has no synchronizer or its version is not an RdDocumentVersion
  private fun currentDocumentVersion(): Int {
    return ((BackendDocumentHost.getInstance(session.appSession)
      .tryGetSynchronizer(editor.document)
      ?.version) as? RdDocumentVersion)?.value ?: -1
  }

  /**
   * A null date-time yields null rather than throwing.
   */
  private fun ZonedDateTime?.toEpochMilli() = this?.toInstant()?.toEpochMilli()
}
