/*
 * Mirrors, for one notebook editor, the busy or idle state of a kernel that is being reattached on
 * a configured remote server. trigger checks the preconditions and launches a job in the watch's
 * own scope. That job is given the execution manager, this watch and the session. handleBusy saves
 * each cell's execution status, shows every cell as running and sets BUSY_KERNEL_KEY. handleIdle
 * puts the saved statuses back, clears the key and fetches the session history. A deleted session
 * triggers reset through the listener, and get returns a watch only after install has run for that
 * editor.
 */
package com.intellij.jupyter.core.executor.kernel.session.restore

import com.intellij.jupyter.core.editor.JupyterRemoteSessionHistoryRetrieverProvider
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JupyterRestoreRemoteSessionWatch private constructor(private val editor: EditorImpl) : Disposable.Default {
  /**
   * A child of the shared IO scope. Launched work ends when that parent scope is cancelled or this watch is disposed.
   */
  private val scope = JupyterCoroutine.Utils.ioScope.childScope("JupyterReconnectRemoteSessionWatch")
  /**
   * The job launched by handleCreatedSession, kept so that reset can cancel it when the session is
   * deleted.
   */
  private var kernelBusyJob: Job? = null
  /**
   * True from handleBusy until handleIdle or reset, and read by sessionRestoring.
   */
  var isRestoringKernelBusy: Boolean = false
    private set
  private val inlayManager: NotebookCellInlayManager? = NotebookCellInlayManager.get(editor)
  // Execution statuses saved before the cells were marked as running
  private var pointerToIdleStatus: MutableMap<NotebookIntervalPointer, EditorCell.ExecutionStatus> = LinkedHashMap()

  init {
    // The listener is registered with this watch as its parent disposable, so it stays active
    // until the watch is disposed.
    JupyterExecutionListener.register(this, object : JupyterExecutionListener {
      override suspend fun sessionDeleted(session: JupyterNotebookSession) {
        reset()
      }
    })
  }

  override fun dispose() {
    scope.cancel()
  }

  /**
   * The collected value is true only when a restore job was launched, not when the kernel was
   * actually reattached.
   */
  fun trigger(session: JupyterNotebookSession) {
    if (handleCreatedSession(session)) {
      reportSuccess()
    }
    else {
      reportFailure()
    }
  }

  /**
   * Saved statuses are restored only if handleBusy marked the cells running, so resetting an idle
   * watch leaves the cells untouched.
   */
  private fun reset() {
    kernelBusyJob?.cancel()
    if (isRestoringKernelBusy) {
      restoreRunningStateForAllCells()
    }
    isRestoringKernelBusy = false
    editor.putUserData<Unit>(BUSY_KERNEL_KEY, null)
  }

  /**
   * Returns false without launching anything if the registry flag is off, there is no project or
   * notebook file, the config is not a configured server, or the kernel is already working.
   */
  private fun handleCreatedSession(session: JupyterNotebookSession): Boolean {
    if (!Registry.`is`("jupyter.reconnect.existing.kernel.remote.server")) return false

    val project = editor.project
    if (project == null) return false

    val notebookFile = editor.notebookFileOrNull ?: return false
    notebookFile.file

    val config = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(notebookFile.file, project)
    if (config !is JupyterConfiguredServerConfig) return false

    val executionManager = JupyterExecutionManager.getInstance(project, notebookFile)
    if (executionManager.isKernelWorking()) {
      return false
    }

    // The launched job runs in the child scope, so disposing the watch also cancels it.
    kernelBusyJob = scope.launch(block = JupyterRestoreRemoteSessionWatchHandleCreatedSessionClosure(executionManager, this, session))
    return true
  }

  /**
   * Clears the flag before restoring the cells, and fetches history last, after the busy marker
   * has been removed.
   */
  internal suspend fun handleIdle(session: JupyterNotebookSession) {
    JupyterNotification.showReconnectedKernelIdle(session.pathFromRoot)
    isRestoringKernelBusy = false
    restoreRunningStateForAllCells()
    editor.putUserData<Unit>(BUSY_KERNEL_KEY, null)
    restoreSessionHistory(session)
  }

  internal suspend fun handleBusy(session: JupyterNotebookSession) {
    isRestoringKernelBusy = true
    editor.putUserData<Unit>(BUSY_KERNEL_KEY, Unit)
    session.internalClient.setBusyState()
    setRunningStateForAllCells()
    JupyterNotification.showReconnectedKernelBusy(session.pathFromRoot)
  }

  internal suspend fun restoreSessionHistory(session: JupyterNotebookSession) {
    val retriever = JupyterRemoteSessionHistoryRetrieverProvider.getRetriever(session, editor)
    if (retriever == null) {
      return
    }
    retriever.retrieveHistory()
  }

  /**
   * Runs on the EDT because it changes cell UI state. Pointers that have no cell are skipped, and
   * so are never saved. A cell that shows a finished status keeps it in the map and then shows
   * RUNNING with every other field null.
   */
  internal suspend fun setRunningStateForAllCells() {
    withContext(Dispatchers.EDT) {
      for (pointer in getAllIntervalPointers(editor)) {
        val cell = inlayManager?.getCell(pointer) ?: continue

        pointerToIdleStatus[pointer] = cell.executionStatus.get()
        cell.executionStatus.set(EditorCell.ExecutionStatus(ProgressStatus.RUNNING, null, null, null))
      }
    }
  }

  /**
   * Returns without waiting for the EDT job. A cell that has no saved status is set to a status
   * whose fields are all null.
   */
  private fun restoreRunningStateForAllCells(): Job = launchEdt {
    for (pointer in getAllIntervalPointers(editor)) {
      val cell = inlayManager?.getCell(pointer) ?: continue

      cell.executionStatus.set(pointerToIdleStatus[pointer] ?: EditorCell.ExecutionStatus(null, null, null, null))
    }
  }

  private fun reportSuccess() {
    JupyterFeaturesCollector.onRestoreRemoteSessionClicked(true)
  }

  private fun reportFailure() {
    JupyterFeaturesCollector.onRestoreRemoteSessionClicked(false)
  }

  companion object {
    private const val IDLE_STATUS_TIMEOUT = 750L

    /**
     * Holds Unit while the kernel is busy and null otherwise, so only its presence matters.
     */
    val BUSY_KERNEL_KEY: Key<Unit> = Key<Unit>("busyKernel")
    private val JUPYTER_RESTORE_REMOTE_SESSION_WATCH = Key<JupyterRestoreRemoteSessionWatch>("JupyterRestoreRemoteSessionWatch")

    /**
     * Returns null for any editor on which install has not run.
     */
    fun get(editor: EditorImpl): JupyterRestoreRemoteSessionWatch? {
      return JUPYTER_RESTORE_REMOTE_SESSION_WATCH.get(editor)
    }

    /**
     * Registering with the editor's disposable ties the watch's scope to the editor, so closing
     * the editor cancels the scope.
     */
    fun install(editor: EditorImpl) {
      val watch = JupyterRestoreRemoteSessionWatch(editor)
      Disposer.register(editor.disposable, watch)
      JUPYTER_RESTORE_REMOTE_SESSION_WATCH.set(editor, watch)
    }

    /**
     * Gives false when the event has no editor, the editor is not an EditorImpl, or no watch is
     * installed.
     */
    val AnActionEvent.sessionRestoring: Boolean
      get() {
        val editor = dataContext.getEditor()
        val sessionWatch = if (editor is EditorImpl) get(editor) else null

        return sessionWatch?.isRestoringKernelBusy ?: false
      }
  }
}
