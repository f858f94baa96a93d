/*
 * Keeps a notebook's variable state, variables view, inline values and environment listeners up to
 * date while its kernel runs. A stopped task emits into a shared flow that a coroutine in this
 * object's own scope debounces, so a burst of stops leads to one refresh, run only while the
 * kernel still has a session. A refresh re-reads the environment store, rebuilds the variables
 * view, updates inline values and publishes the new values on the message bus. Debug updates store
 * and publish the given values without touching the view or inline values, and session deletion
 * clears inline values and publishes null.
 */
package com.intellij.jupyter.py.environment

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.variables.common.JupyterEnvironmentUpdateListener
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.jupyter.py.environment.stores.JupyterStandaloneVariablesViewStore
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.variables.inline.JupyterRuntimeInlineValuesHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyFrameAccessor
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Update variables view and inline evaluations when cell execution stops.
 */
@OptIn(FlowPreview::class)
class PythonNotebookEnvironmentStateManager(
  private val project: Project,
  private val backedNotebookVirtualFile: BackedNotebookVirtualFile,
) {
  /**
   * Child of the shared Jupyter scope; the debounced collector started in init runs here.
   */
  private val scope = JupyterCoroutine.Utils.scope.childScope("PythonEnvironmentUpdateNotifier ${backedNotebookVirtualFile.file.name}")

  /**
   * The buffer lets tryEmit in taskStopped return at once; if all 64 slots are full the signal is
   * dropped, which the debounce makes harmless because pending signals already lead to a refresh.
   */
  private val triggerFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 64)

  private val realNotebookVirtualFile = JupyterConsoleService.resolveRealNotebook(backedNotebookVirtualFile)

  private val variablesViewStore = JupyterStandaloneVariablesViewStore.getInstance(project)

  private val environmentStore = JupyterEnvironmentStore.getInstance(project)

  /**
   * The editor is looked up lazily and cached only once found, so a null result is retried on the
   * next access.
   */
  private val jupyterEditor: Editor? get() {
    if (myJupyterEditor != null) return myJupyterEditor
    myJupyterEditor = JupyterHelper.getJupyterEditorByOriginalVirtualFile(backedNotebookVirtualFile.originFile)
    return myJupyterEditor
  }
  private var myJupyterEditor: Editor? = null

  private val runtimeInlineValuesHandler: JupyterRuntimeInlineValuesHandler?
    get() {
      // The handler is created only after an editor exists; until then every inline-value call is
      // skipped.
      val jupyterEditor = jupyterEditor ?: return null
      if (myRuntimeInlineValuesHandler != null) return myRuntimeInlineValuesHandler
      myRuntimeInlineValuesHandler = JupyterRuntimeInlineValuesHandler(project, backedNotebookVirtualFile, jupyterEditor)
      return myRuntimeInlineValuesHandler
    }
  private var myRuntimeInlineValuesHandler: JupyterRuntimeInlineValuesHandler? = null

  init {
    scope.launch {
      // Example: stops at 0, 200 and 400 ms give one refresh at 900 ms, and it is skipped if the
      // session has ended by then.
      triggerFlow.debounce(500.milliseconds).collect {
        val isKernelRunning = JupyterExecutionManager.getInstance(project, backedNotebookVirtualFile).hasSession()
        if (!isKernelRunning) return@collect

        updateRuntimeEnvironmentState()
      }
    }
  }

  fun sessionDeleted() {
    runtimeInlineValuesHandler?.deleteInlineValues()

    publishUpdate(null)
  }

  fun taskStopped(executorResult: JupyterTaskExecutorResult) {
    // Aborted tasks schedule no refresh.
    if (executorResult == JupyterTaskExecutorResult.Aborted)
      return

    triggerFlow.tryEmit(Unit)
  }

  fun debugStart() {
    runtimeInlineValuesHandler?.deleteInlineValues()
  }

  /**
   * Stores the debugger's frame accessor and values, then publishes them.
   */
  fun updateDebugEnvironmentState(frameAccessor: PyFrameAccessor, newValues: XValueChildrenList?) {
    environmentStore.updateEnvironmentState(realNotebookVirtualFile, frameAccessor, newValues)

    publishUpdate(newValues)
  }

  private fun updateRuntimeEnvironmentState() {
    val newValues = environmentStore.updateEnvironmentState(realNotebookVirtualFile)

    variablesViewStore.updateVariablesView(backedNotebookVirtualFile)

    runtimeInlineValuesHandler?.updateInlineValues()

    publishUpdate(newValues)
  }

  private fun publishUpdate(newValues: XValueChildrenList?) {
    project.messageBus.syncPublisher(JupyterEnvironmentUpdateListener.TOPIC)
      .onJupyterEnvironmentUpdated(backedNotebookVirtualFile, newValues)
  }
}
