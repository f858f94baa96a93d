/*
 * Streams notebook cell outputs and execution statuses from the backend to the frontend over two
 * shared flows. requestAllOutputs finds the editor and its notebook, adds one listener per editor,
 * waits briefly until both flows have collectors, and then emits a snapshot of every cell's
 * outputs. After that, the listener emits the outputs and status of each changed cell, or all
 * outputs again when the whole notebook changes. Each message carries the editor id, the cell
 * ordinal and the document version, so the receiver can match it against its own copy of the
 * document.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterTagsService
import com.intellij.jupyter.split.common.CellExecutionStatus
import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.jupyter.split.common.RemoteJupyterOutputsApi
import com.intellij.jupyter.split.common.utils.JupyterRemoteOutputsUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import fleet.rpc.core.RpcFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Backend side of [RemoteJupyterOutputsApi]: sends the outputs and execution statuses of the cells
 * of notebook editors to the frontend. An editor is watched from the first request for its outputs
 * on; every later output or execution change of its notebook is sent on the flows.
 */
internal object RemoteJupyterOutputsImpl : RemoteJupyterOutputsApi {
  /**
   * Marks an editor whose notebook already has the listener, so a repeated request adds no second
   * listener and sends no duplicate messages.
   */
  private val WATCHED_KEY: Key<Boolean> = Key.create("RemoteJupyterOutputsImpl.watched")

  /**
   * The unbounded extra buffer means tryEmit never fails for lack of room; without replay, a value
   * emitted while nobody collects is dropped rather than kept for later collectors.
   */
  private val results = MutableSharedFlow<CellOutputsData>(extraBufferCapacity = Int.MAX_VALUE)
  private val statuses = MutableSharedFlow<CellExecutionStatus>(extraBufferCapacity = Int.MAX_VALUE)

  override suspend fun requestAllOutputs(editorId: EditorId) {
    // An unknown editor, or one that shows no notebook, ends the request without sending anything.
    val editor = editorId.findEditorOrNull() ?: return
    val notebook = editor.notebookFileOrNull?.notebook ?: return
    watch(editor, notebook)
    // The frontend starts collecting both flows just before asking; the snapshot waits for their
    // collectors (a short while at most), so neither it nor a later status is sent to nobody.
    withTimeoutOrNull(5.seconds) { results.subscriptionCount.first { it > 0 }; statuses.subscriptionCount.first { it > 0 } }
    // This runs even when the five-second wait timed out; in that case, messages emitted while a
    // flow has no collector are lost.
    sendAllOutputs(editor)
  }

  override suspend fun getResultUpdateFlow(): RpcFlow<CellOutputsData> = RpcFlow(results)

  override suspend fun getStatusUpdateFlow(): RpcFlow<CellExecutionStatus> = RpcFlow(statuses)

  private fun watch(editor: Editor, notebook: JupyterNotebook) {
    if (editor.getUserData(WATCHED_KEY) == true) return
    editor.putUserData(WATCHED_KEY, true)
    val listener = object : JupyterOutputListener {
      override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
        // A pointer whose cell no longer exists gives null, and nothing is sent; an output change
        // sends both the cell's outputs and its status.
        pointer.get()?.let { sendOutputs(editor, it); sendStatus(editor, it) }
      }

      override fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
        pointer.get()?.let { sendStatus(editor, it) }
      }

      override fun allOutputsUpdated(notebook: JupyterNotebook) = sendAllOutputs(editor)
    }
    // For an EditorImpl, the listener is removed when the editor is disposed; for other editors it
    // is added with no disposable, and nothing here removes it.
    val disposable = (editor as? EditorImpl)?.disposable
    if (disposable != null) notebook.listeners.outputListeners.addListener(listener, disposable)
    else notebook.listeners.outputListeners.addListener(listener)
  }

  private fun sendAllOutputs(editor: Editor) {
    for (interval in NotebookCellLines.get(editor).intervals) {
      sendOutputs(editor, interval)
    }
  }

  private fun sendOutputs(editor: Editor, interval: NotebookCellLines.Interval) {
    // The first extractor that returns keys for the cell wins; when none does, an empty list is
    // sent for that cell.
    val keys = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOfOrNull { it.extract(editor, interval) } ?: emptyList()
    // A cell without tags is sent with an empty list rather than null.
    val tags = JupyterTagsService.getInstance().getTagsForCell(editor, interval.ordinal) ?: emptyList()
    results.tryEmit(CellOutputsData(editor.editorId(), interval.ordinal, documentVersion(editor),
                                    JupyterRemoteOutputsUtils.encodeToJsonElementList(keys), tags))
  }

  private fun sendStatus(editor: Editor, interval: NotebookCellLines.Interval) {
    // No status is sent when the editor has no project or notebook file, or when the ordinal has
    // no cell in the notebook.
    val project: Project = editor.project ?: return
    val notebookFile = editor.notebookFileOrNull ?: return
    val cell = notebookFile.notebook.getCellOrNull(interval.ordinal) ?: return
    val progressStatus = JupyterExecutionState.getInstance(project, notebookFile).getProgressStatus(interval.ordinal)
    // Start and end times travel as epoch milliseconds, and each is null when the cell has no such
    // time.
    statuses.tryEmit(CellExecutionStatus(editor.editorId(), interval.ordinal, documentVersion(editor), progressStatus,
                                         cell.executionStartTime?.toInstant()?.toEpochMilli(),
                                         cell.executionEndTime?.toInstant()?.toEpochMilli(),
                                         cell.executionCount))
  }

  /**
   * Returns -1 when there is no project or document synchronizer, or when its version is not an
   * RdDocumentVersion.
   */
  private fun documentVersion(editor: Editor): Int {
    val project = editor.project ?: return -1
    return (editor.document.getDocumentSynchronizer(project)?.version as? RdDocumentVersion)?.value ?: -1
  }
}
