/*
 * Tracks whether a remote Jupyter kernel that a notebook editor has reconnected to is still busy,
 * and shows that state on the editor and its cells. install creates one watch, stores it as editor
 * user data and registers it with the editor's disposable, so disposing the editor cancels its
 * coroutine scope. get, remoteSessionWatch and sessionRestoring read the watch back. trigger
 * launches the watch coroutine only under the conditions checked in handleCreatedSession and
 * records a statistic either way. handleBusy saves each cell's status and marks it running;
 * handleIdle or reset later puts the saved statuses back on the UI thread.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.KernelStatusCheckTaskCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell.ExecutionStatus
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture

/**
 * The constructor is private, so watches are only created through install, which also attaches
 * them to the editor.
 */
class JupyterRestoreRemoteSessionWatch private constructor(private val editor: EditorImpl) : Disposable.Default {
    /**
     * A child of the shared IO scope; dispose cancels it, which also stops any watch coroutine
     * launched by handleCreatedSession.
     */
    private val scope = JupyterCoroutine.Utils.ioScope.childScope("JupyterReconnectRemoteSessionWatch")
    private val inlayManager = NotebookCellInlayManager.get(editor)

    /**
     * Cancelled by reset; a null value means reset has nothing to cancel.
     */
    internal var kernelBusyJob: Job? = null

    /**
     * True from handleBusy until handleIdle or reset clears it; sessionRestoring exposes it to
     * actions.
     */
    var isRestoringKernelBusy = false
        private set

    /**
     * Filled by setRunningStateForAllCells before cells are switched to RUNNING, and read back by
     * restoreRunningStateForAllCells.
     */
    private var pointerToIdleStatus = mutableMapOf<NotebookIntervalPointer, ExecutionStatus>()

    override fun dispose() {
        scope.cancel()
    }

    /**
     * The statistic records only whether the watch coroutine was started, not whether the session
     * was actually restored.
     */
    fun trigger(session: JupyterNotebookSession) {
        val handled = handleCreatedSession(session)

        if (handled) {
            reportSuccess()
        } else {
            reportFailure()
        }
    }

    /**
     * Cell statuses are restored only if handleBusy had set the flag, so cells that were never
     * switched to RUNNING keep their current status.
     */
    fun reset() {
        kernelBusyJob?.cancel()
        if (isRestoringKernelBusy) {
            restoreRunningStateForAllCells()
        }
        isRestoringKernelBusy = false
        editor.executionInfo?.stopShowingRemoteKernelBusyState()
    }

    /**
     * Returns false without launching anything if the registry flag is off, the editor has no
     * project or notebook file, the file's config is not a configured server, or the file's
     * execution queue is already running.
     */
    private fun handleCreatedSession(session: JupyterNotebookSession): Boolean {
        if (!Registry.`is`("jupyter.reconnect.existing.kernel.remote.server")) return false

        val project = editor.project ?: return false
        val notebookFile = editor.notebookFileOrNull ?: return false
        val file = notebookFile.file
        val config = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project)
        if (config !is JupyterConfiguredServerConfig) return false

        val executionQueue = JupyterExecutionQueueStore.getQueue(project, notebookFile)
        if (executionQueue.isRunning()) return false

        // Returns true right after launching, before the watch coroutine has done any work.
        scope.launch { watchCreatedSession(this, project, notebookFile, executionQueue, session) }

        return true
    }

    /**
     * The flag is cleared first, so actions stop seeing a restoring session. If the editor has no
     * executionInfo, the method returns before history is retrieved.
     */
    internal fun handleIdle(session: JupyterNotebookSession) {
        isRestoringKernelBusy = false
        restoreRunningStateForAllCells()
        editor.executionInfo?.stopShowingRemoteKernelBusyState() ?: return
        restoreSessionHistory(session)
    }

    /**
     * The order is: set the flag, show the busy state on the editor, mark the client busy, then
     * switch every cell to RUNNING.
     */
    internal fun handleBusy(session: JupyterNotebookSession) {
        isRestoringKernelBusy = true
        editor.executionInfo?.showRemoteKernelBusyState()
        session.internalClient.setBusyState()

        setRunningStateForAllCells()
    }

    private fun restoreSessionHistory(session: JupyterNotebookSession) {
        // If no history retriever is available for this session and editor, nothing is retrieved.
        val historyRetriever = JupyterRemoteSessionHistoryRetrieverProvider.getRetriever(session, editor) ?: return
        historyRetriever.retrieveHistory()
    }

    private fun setRunningStateForAllCells() {
        // The statuses are snapshotted and changed when the UI-thread task runs, not when it is
        // scheduled. Pointers with no cell are skipped and get no saved entry.
        ApplicationManager.getApplication().invokeLater {
            for (it in getAllIntervalPointers(editor)) {
                val cell = inlayManager?.getCell(it) ?: continue
                pointerToIdleStatus[it] = cell.executionStatus.get()
                cell.executionStatus.set(ExecutionStatus(ProgressStatus.RUNNING))
            }
        }
    }

    private fun restoreRunningStateForAllCells() {
        ApplicationManager.getApplication().invokeLater {
            for (it in getAllIntervalPointers(editor)) {
                val cell = inlayManager?.getCell(it) ?: continue
                // Example: a cell that was idle before the busy state gets that status back. A
                // cell with no saved entry gets a default ExecutionStatus().
                val status = pointerToIdleStatus[it] ?: ExecutionStatus()
                cell.executionStatus.set(status)
            }
        }
    }

    private fun reportSuccess() {
        com.intellij.jupyter.core.fus.JupyterFeaturesCollector.onRestoreRemoteSessionClicked(true)
    }

    private fun reportFailure() {
        com.intellij.jupyter.core.fus.JupyterFeaturesCollector.onRestoreRemoteSessionClicked(false)
    }

    companion object {
        private val JUPYTER_RESTORE_REMOTE_SESSION_WATCH =
            Key<JupyterRestoreRemoteSessionWatch>("JupyterRestoreRemoteSessionWatch")

        /**
         * The wait of the busy-check closure before it treats the kernel as busy.
         */
        internal const val IDLE_STATUS_TIMEOUT = 750L

        fun get(editor: EditorImpl): JupyterRestoreRemoteSessionWatch? {
            return editor.getUserData(JUPYTER_RESTORE_REMOTE_SESSION_WATCH)
        }

        /**
         * Registering with editor.disposable ties the watch's scope to the editor's lifetime.
         */
        fun install(editor: EditorImpl) {
            val watch = JupyterRestoreRemoteSessionWatch(editor)
            Disposer.register(editor.disposable, watch)
            JUPYTER_RESTORE_REMOTE_SESSION_WATCH.set(editor, watch)
        }

        val AnActionEvent.sessionRestoring: Boolean
            get() {
                // Evaluates to false when the event's editor is not an EditorImpl or has no watch
                // installed.
                val editor = this.dataContext.getEditor() as? EditorImpl ?: return false
                val reconnectKernelWatch = get(editor) ?: return false
                return reconnectKernelWatch.isRestoringKernelBusy
            }

        val Editor.remoteSessionWatch: JupyterRestoreRemoteSessionWatch?
            get() = getUserData(JUPYTER_RESTORE_REMOTE_SESSION_WATCH)

        /**
         * Builds a silent task that runs the no-op source "pass". onError reports false to
         * onResult, and the same onResult is handed to the KernelStatusCheckTaskCallback. The
         * project is held only through a WeakReference.
         */
        fun createSilentStatusCheckTask(
            project: Project,
            notebookVirtualFile: BackedNotebookVirtualFile,
            onResult: (Boolean) -> Unit
        ): JupyterExecutionTask {
            val options = JupyterExecutionTask.Options.silentExecution()
            val callbacks = listOf(KernelStatusCheckTaskCallback(project, notebookVirtualFile, onResult))

            return JupyterExecutionTask(
                source = CompletableFuture.completedFuture("pass"),
                options = options,
                onError = { onResult(false) },
                callbacks = callbacks,
                notebookVirtualFile = notebookVirtualFile,
                virtualFileForSession = notebookVirtualFile,
                projectReference = WeakReference(project)
            )
        }
    }
}
