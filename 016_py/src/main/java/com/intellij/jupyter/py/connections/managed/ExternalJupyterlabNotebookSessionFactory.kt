/*
 * Builds notebook sessions against a user-configured Jupyter server. A notebook is supported only
 * when the connection config resolved for its file, or the default, is a
 * JupyterConfiguredServerConfig. buildSession turns that config into connection parameters for
 * createSessionForParams, so it should follow a true checkIsSupported for the same file and
 * project.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.project.Project

class ExternalJupyterlabNotebookSessionFactory : JupyterlabNotebookSessionFactory() {
    override suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean {
          return JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file.file, project) is JupyterConfiguredServerConfig
    }

    /**
     * The config is resolved again rather than reused. The cast throws ClassCastException if the
     * resolved config is no longer a JupyterConfiguredServerConfig.
     */
    override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
        val connectionSettings = JupyterConnectionSettingsManager.getInstance()
            .getConfigForVirtualFileOrDefault(file.file, project) as JupyterConfiguredServerConfig
        return createSessionForParams(project, file, connectionSettings.toConnectionParameters())
    }
}
