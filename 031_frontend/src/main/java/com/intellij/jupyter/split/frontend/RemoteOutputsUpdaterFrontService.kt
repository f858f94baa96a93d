/*
 * Applies Jupyter cell outputs and execution statuses that arrive from the backend to the frontend
 * notebook editor. The first editor opened subscribes once to the remote result and status flows,
 * and each editor opened asks the backend to send all of its outputs. An update tagged with a
 * document version newer than the local one waits in a per-kind queue. Once the local document has
 * caught up, a later update or a call to updatePostponed applies it. Changes to cells run one at a
 * time on updateScope, and results are switched onto the EDT.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground as launchIO
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsService
import com.intellij.jupyter.split.common.CellExecutionStatus
import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.jupyter.split.common.RemoteJupyterOutputsApi
import com.intellij.jupyter.split.common.utils.JupyterRemoteOutputsUtils
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.getUpdateManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.platform.rpc.RemoteApiProviderService
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.cancelOnDispose
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer

import fleet.rpc.remoteApiDescriptor

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.cancellable

@Service
internal class RemoteOutputsUpdaterFrontService(coroutineScope: CoroutineScope) : Disposable {
  /**
   * Limiting parallelism to 1 means at most one cell update runs at any moment, so updates for a
   * cell apply in the order they were launched.
   */
  private val updateScope = coroutineScope.childScope(
    "RemoteOutputsUpdaterSingleThreaded",
    Dispatchers.Default.limitedParallelism(1),
  )
  /**
   * These flags make each remote flow subscription start at most once per service instance.
   */
  private val resultsSubscribed = AtomicBoolean(false)
  private val statusSubscribed = AtomicBoolean(false)
  /**
   * Each queue holds at most one pending update per cell index, because adding an update first
   * removes any queued entry with the same index.
   */
  private val postponedResultUpdate: ConcurrentLinkedQueue<Pair<Editor, CellOutputsData>> = ConcurrentLinkedQueue()
  private val postponedStatusUpdate: ConcurrentLinkedQueue<Pair<Editor, CellExecutionStatus>> = ConcurrentLinkedQueue()

  /**
   * Each flow is collected in its own coroutine, so results and statuses stream independently of
   * each other.
   */
  private fun installIfNeeded() {
    launchIOSafe(resultsSubscribed, postponedResultUpdate) {
      val updaterApi = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteJupyterOutputsApi>())
      updaterApi.getResultUpdateFlow().toFlow().cancellable().collect(RemoteOutputsUpdaterFrontServiceInstallIfNeededClosure1x1(this@RemoteOutputsUpdaterFrontService))
    }
    launchIOSafe(statusSubscribed, postponedStatusUpdate) {
      val updaterApi = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteJupyterOutputsApi>())
      updaterApi.getStatusUpdateFlow().toFlow().cancellable().collect(RemoteOutputsUpdaterFrontServiceInstallIfNeededClosure2x1(this@RemoteOutputsUpdaterFrontService))
    }
  }

  /**
   * installIfNeeded runs before requestAllOutputs, which sets up the subscriptions before the
   * backend is asked to send outputs for this editor.
   */
  fun onEditorCreated(editor: Editor) {
    launchIO {
      installIfNeeded()
      val updaterApi = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteJupyterOutputsApi>())
      updaterApi.requestAllOutputs(editor.editorId())
    }.cancelOnDispose(this)
  }

  private fun launchIOSafe(initialized: AtomicBoolean, postponedQueue: ConcurrentLinkedQueue<out Any>, runnable: suspend () -> Unit) {
    // getAndSet returns the previous value, so only the first caller sees false and launches;
    // every later call returns here.
    if (initialized.getAndSet(true)) return
    launchIO(RemoteOutputsUpdaterFrontServiceLaunchIOSafeClosure(runnable, postponedQueue, initialized)).cancelOnDispose(this)
  }

  companion object {
    fun getInstance(): RemoteOutputsUpdaterFrontService = service()
  }

  override fun dispose() {
    // Cancelling the scope drops any queued or running cell update jobs.
    updateScope.cancel()
  }

  internal fun updateTags(editor: Editor, cellIndex: Int, tags: List<JupyterTag>) {
    // An empty tag list is ignored and never reaches the tag service.
    if (tags.isEmpty()) return
    val tagService = JupyterTagsService.getInstance()
    tagService.addTagsToCell(editor, cellIndex, tags)
  }

  /**
   * Returns -1 when there is no project, no synchronizer, or a version that is not an
   * RdDocumentVersion. In that case any update tagged with a version of 0 or more is postponed.
   */
  private fun currentDocumentVersion(editor: Editor): Int {
    val project = editor.project ?: return -1
    val documentSynchronizer = editor.document.getDocumentSynchronizer(project) ?: return -1
    val documentVersion = documentSynchronizer.version
    return (documentVersion as? RdDocumentVersion)?.value ?: -1
  }

  internal fun updateResult(outputUpdate: CellOutputsData) {
    try {
      val editor = outputUpdate.editorId.findEditorOrNull() ?: return
      val documentVersion = currentDocumentVersion(editor)
      // Example: the local version is 5 and the update says 7, so it waits in the queue until the
      // local document reaches 7.
      if(documentVersion < outputUpdate.documentVersion) {
        // postponed
        postponedResultUpdate.removeAll { it.second.cellIndex == outputUpdate.cellIndex }
        postponedResultUpdate.add(Pair(editor, outputUpdate))
        return
      }
      // Ready queued results for this editor are applied before the new one, so older updates are
      // not launched after newer ones.
      updatePostponedResults(editor)
      updateResult(editor, outputUpdate)
    } catch(e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      logger<RemoteOutputsUpdaterFrontService>().warn(e)
    }
  }

  fun updateStatus(outputUpdate: CellExecutionStatus) {
    try {
      val editor = outputUpdate.editorId.findEditorOrNull() ?: return
      val documentVersion = currentDocumentVersion(editor)
      if(documentVersion < outputUpdate.documentVersion) {
        // postponed
        postponedStatusUpdate.removeAll { it.second.cellIndex == outputUpdate.cellIndex }
        postponedStatusUpdate.add(Pair(editor, outputUpdate))
        return
      }
      updatePostponedStatuses(editor)
      updateStatus(editor, outputUpdate)
    } catch(e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      logger<RemoteOutputsUpdaterFrontService>().warn(e)
    }
  }

  /**
   * Statuses are flushed before results.
   */
  fun updatePostponed(editor: Editor) {
    updatePostponedStatuses(editor)
    updatePostponedResults(editor)
  }

  private fun updatePostponedStatuses(editor: Editor) {
    // Only entries for this editor whose required version the document now meets are taken; the
    // rest stay queued.
    val suitableOutputsData = postponedStatusUpdate.filter { it.first == editor && currentDocumentVersion(it.first) >= it.second.documentVersion }
    if(suitableOutputsData.isEmpty()) return
    postponedStatusUpdate.removeAll(suitableOutputsData.toSet())
    // Entries for disposed editors can never be applied, so they are dropped here.
    postponedStatusUpdate.removeAll { it.first.isDisposed }
    updateScope.launch(block = RemoteOutputsUpdaterFrontServiceUpdatePostponedStatusesClosure2(suitableOutputsData, this, editor))
  }

  private fun updatePostponedResults(editor: Editor) {
    val suitableOutputsData = postponedResultUpdate.filter { it.first == editor && currentDocumentVersion(it.first) >= it.second.documentVersion }
    if(suitableOutputsData.isEmpty()) return
    postponedResultUpdate.removeAll(suitableOutputsData.toSet())
    postponedResultUpdate.removeAll { it.first.isDisposed }
    // Each call only launches work on updateScope, so this loop returns before the results are on
    // screen.
    for (it in suitableOutputsData) updateResult(editor, it.second)
    if (suitableOutputsData.isNotEmpty()) {
      // we've just updated the cell result, and we should notify inlays to set it right
      editor.getUpdateManager().changedListener?.inlaysChanged()
    }
  }

  private fun Long.toZonedDateTime(): ZonedDateTime {
    // Epoch milliseconds are shown in the JVM's default time zone.
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())
  }

  internal fun updateStatus(editor: Editor, outputData: CellExecutionStatus) {
    // Returns without effect when the editor has no inlay manager or no cell at that index.
    val cell = NotebookCellInlayManager.get(editor)?.getCell(outputData.cellIndex) ?: return
    val executionCount = outputData.executionCount
    val progressStatus = outputData.progressStatus
    // A missing start or end time stays null in the built status.
    val executionStartTime = outputData.executionStartTime?.toZonedDateTime()
    val executionEndTime = outputData.executionEndTime?.toZonedDateTime()
    val status = EditorCell.ExecutionStatus(progressStatus, executionCount, executionStartTime, executionEndTime)
    updateScope.launch(block = RemoteOutputsUpdaterFrontServiceUpdateStatusClosure2(cell, status))
  }

  private fun updateResult(editor: Editor, outputData: CellOutputsData) {
    // Decoding happens before the cell lookup, so a malformed result throws even when the cell is
    // missing. The public updateResult catches and logs it.
    val result = JupyterRemoteOutputsUtils.decodeFromJsonElement(outputData.result)
    val cell = NotebookCellInlayManager.get(editor)?.getCell(outputData.cellIndex) ?: return
    updateScope.launch {
      // The decoded result is applied on the EDT inside updateScope, so it stays serialized with
      // the other cell updates.
      withContext(Dispatchers.EDT, RemoteOutputsUpdaterFrontServiceUpdateResultClosure2x1(this@RemoteOutputsUpdaterFrontService, editor, outputData, cell, result))
    }
  }

}
