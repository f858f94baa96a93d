/*
 * Reacts to a managed Jupyter server finishing by killing execution in every runtime session tied
 * to that server's config id. Every other state is ignored, and the lookup and kills are handed to
 * launchBackground instead of running in the state callback itself.
 */
package com.intellij.jupyter.py.connections.managed.server.listener

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener

internal class JupyterServerSessionListener : JupyterServerProcessListener {
  override fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
    when (newState) {
      is JupyterServerFinished -> {}
      else -> return
    }

    launchBackground {
      val configId = jupyterServerController.serverInfo.configId
      val project = jupyterServerController.serverInfo.module.project
      // If there is no runtime service or no sessions for this config, the background task ends
      // without killing anything.
      val jupyterRuntimeService = JupyterRuntimeService.getInstance(project) ?: return@launchBackground
      val sessions = jupyterRuntimeService.getRuntimeForConfig(configId) ?: return@launchBackground
      for (session in sessions) {
        // The execution manager is looked up per session file, so each notebook session gets its
        // own kill.
        val executionManager = JupyterExecutionManager.getInstance(project, session.virtualFile)
        executionManager.killExecution()
      }
    }
  }
}
