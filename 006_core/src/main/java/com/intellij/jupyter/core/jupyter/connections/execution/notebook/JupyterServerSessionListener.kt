/*
 * When a managed Jupyter server stops, this listener kills execution for every runtime session
 * registered for that server's config ID.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerProcessListener
import com.intellij.openapi.project.Project

class JupyterServerSessionListener(val project: Project): JupyterServerProcessListener {
  override fun serverStopped(config: JupyterRuntimeManagedServerInfo, isDestroyed: Boolean) {
    // The session lookup runs on the calling thread, and only the killExecution calls run in the
    // background, one for each session's virtual file.
    val sessions = JupyterRuntimeService.getInstance(project).getRuntimeForConfig(config.configId)

    launchBackground {
      sessions.forEach { session ->
        JupyterExecutionManager.getInstance(project, session.virtualFile).killExecution()
      }
    }
  }
}
