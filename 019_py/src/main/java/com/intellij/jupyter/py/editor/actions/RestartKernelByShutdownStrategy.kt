/*
 * Restarts a notebook's kernel by killing its current execution. isApplicable picks which
 * notebooks this strategy covers, using the server config for the editor's file. restartKernel
 * logs the restart, tells restart listeners, then ends execution on a background coroutine.
 */
package com.intellij.jupyter.py.editor.actions

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.connections.action.JupyterKernelRestartStrategy
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager

class RestartKernelByShutdownStrategy : JupyterKernelRestartStrategy {
    /**
     * Any missing project, editor or notebook file gives false.
     */
    override fun isApplicable(e: AnActionEvent): Boolean {
        val project = e.project ?: return false
        val editor = e.dataContext.getEditor() ?: return false
        val notebookVirtualFile = editor.notebookFileOrNull ?: return false
        val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(notebookVirtualFile.file, project)

        // A configured server config is accepted without reading its connection parameters.
        if (serverConfig is JupyterConfiguredServerConfig) {
            return true
        }

        val connectionParameters = serverConfig.getConnectionParameters(project, notebookVirtualFile.file)
            ?: return false
        // For example, parameters reporting serverType "ipykernel" make this false, so this
        // strategy declines; missing parameters also give false.
        return connectionParameters.serverType != "ipykernel"
    }

    override fun restartKernel(e: AnActionEvent) {
        val project = e.project ?: return
        val virtualFile = e.dataContext.getNotebookFile() ?: return

        JupyterFeaturesCollector.onRestartKernel()

        // The publisher is synchronous, so every listener has been called before the kill below is
        // launched.
        ApplicationManager.getApplication().messageBus
            .syncPublisher(JupyterRestartKernelListener.TOPIC)
            .inActionPerformed(virtualFile)

        // The kill runs off the calling thread, so restartKernel returns without waiting for it.
        launchBackground {
            JupyterExecutionManager.getInstance(project, virtualFile)
                .killExecution()
        }
    }
}
