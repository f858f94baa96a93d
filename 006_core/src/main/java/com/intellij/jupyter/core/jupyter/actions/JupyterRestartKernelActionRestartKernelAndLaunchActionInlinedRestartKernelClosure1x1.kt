/*
 * A suspend closure that restarts the kernel behind a notebook file, resets its runtime, and can
 * then replay a recorded action. invoke gets or creates a session from JupyterRuntimeService and
 * asks the server client to restart that session's kernel by id. It then clears the runtime for
 * the editor's file and opens a new session. If launch data is present, launchAction runs that
 * action on the EDT in a separate coroutine. An IOException from a file whose origin is remote
 * leads to a suggestion to remove its connection; any other IOException is rethrown.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Component
import java.io.IOException

/**
 * Restarts the kernel of the notebook and then launches the post-restart action, if any.
 * Connection errors may lead to a suggestion to remove the remote connection.
 */
class JupyterRestartKernelActionRestartKernelAndLaunchActionInlinedRestartKernelClosure1x1(
  private val jupyterVirtualFile: BackedNotebookVirtualFile,
  private val project: Project,
  private val editor: Editor,
  private val postRestartActionData: ActionLaunchData?,
  private val editorInlined: Editor,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val runtimeService = JupyterRuntimeService.getInstance(project)
      // Without a session there is no kernel to restart, so the closure stops here and no
      // follow-up action runs.
      val session = runtimeService.getOrCreateSession(jupyterVirtualFile) ?: return
      try {
        JupyterServers.getInstance().getServer(session.connectionParameters).client.restart(session.sessionData.kernelId.id)
      } catch (e: Exception) {
        // Catching every Exception here, IOException included, keeps a failed restart from
        // skipping the runtime reset below; only failures outside this call reach the outer
        // handler.
        JupyterRestartKernelAction.LOG.warn("Failed to restart Jupyter kernel", e)
      }

      // The runtime is cleared by the editor's file but the session is recreated from the notebook
      // file, so a new session exists before any follow-up action runs.
      runtimeService.clearRuntime(editor.virtualFile)
      runtimeService.getOrCreateSession(jupyterVirtualFile)

      if (postRestartActionData != null) {
        val targetComponent = postRestartActionData.targetComponent
        // A target that is not an editor component, null included, passes; an editor target passes
        // only while its editor is not disposed.
        if (targetComponent !is EditorComponentImpl || !targetComponent.editor.isDisposed) {
          // This is launched in the project-level notebook scope rather than the given scope, so
          // invoke returns without waiting for the action.
          NotebookDisposable.forProject(editorInlined.getProject()).launch {
            val actionManager = (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(
              ActionManager::class.java)
            // Action execution moves to the EDT only after the service has been fetched
            // asynchronously.
            withContext(Dispatchers.EDT) {
              launchAction(actionManager, postRestartActionData, postRestartActionData.targetComponent)
            }
          }
        }
      }
    } catch (e: IOException) {
      // The suggestion is made only when the origin is a remote file whose authority has matching
      // connection settings; any other IOException is rethrown.
      val connection = (jupyterVirtualFile.originFile as? JupyterRemoteVirtualFile)?.remotePath?.authority?.let { getAnyConnectionSettingsForAuthority(it) }
                       ?: throw e
      suggestRemovingConnection(connection, false)
      JupyterRestartKernelAction.LOG.warn("Unexpected exception for ${(jupyterVirtualFile.originFile as? JupyterRemoteVirtualFile)?.remotePath?.authority?.let { getAnyConnectionSettingsForAuthority(it) }}",
                                          e)
    }
  }
}

/** Runs the action registered under [data]'s id as if from the original event, in [component]'s context. */
private fun launchAction(actionManager: ActionManager, data: ActionLaunchData, component: Component?) {
  // An id with no registered action is ignored.
  val action = actionManager.getAction(data.actionId) ?: return
  actionManager.tryToExecute(action, data.actionEvent.inputEvent, component, data.actionEvent.place, true)
}
