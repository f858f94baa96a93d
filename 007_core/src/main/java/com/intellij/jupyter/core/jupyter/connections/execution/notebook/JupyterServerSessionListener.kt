/*
 * Reacts to a managed Jupyter server stopping by killing the running execution of every notebook
 * session tied to that server's config, working on a background launch.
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
        launchBackground {
            val runtime = JupyterRuntimeService.getInstance(project) ?: return@launchBackground
            // Sessions are looked up by the stopped server's config id; if the runtime service or
            // the session list is missing nothing happens, and isDestroyed is not consulted, so
            // both kinds of stop are handled alike.
            val sessions = runtime.getSessionsForConfig(config.configId) ?: return@launchBackground
            for (info in sessions) {
                // Each session's file has its own execution manager, so each one is killed
                // separately.
                val executionManager = JupyterExecutionManager.getInstance(project, info.virtualFile)
                executionManager.killExecution()
            }
        }
    }

}
