/*
 * Builds the runtime settings for a notebook file from a server configuration through the
 * service's createManagedOrConfiguredSession extension, then returns them. When the result carries
 * a non-null session, listeners on the project's runtime topic are told it was created before the
 * settings reach whoever awaits this closure.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.diagnostic.debug
import kotlinx.coroutines.CoroutineScope

internal class JupyterRuntimeServiceImplGetOrCreateSessionImplCreationDeferredClosure(
    private val service: JupyterRuntimeServiceImpl,
    private val settingsToCreateSession: JupyterServerConfig,
    private val file: BackedNotebookVirtualFile,
    private val kernelName: String?,
) : suspend (CoroutineScope) -> JupyterNotebookRuntimeSettings {
    override suspend fun invoke(scope: CoroutineScope): JupyterNotebookRuntimeSettings {
        JupyterRuntimeServiceImpl.LOG.debug { "Getting session for $file: instantiating a new session $settingsToCreateSession" }
        val settings = with(service) { settingsToCreateSession.createManagedOrConfiguredSession(file, kernelName) }
        // Settings of another type, or settings whose session is null, are returned without any
        // notification.
        val session = settings as? JupyterNotebookRuntimeSettingsWithSession
        if (session != null) {
            val sess = session.session
            if (sess != null) {
                service.project.messageBus
                    .syncPublisher(JupyterRuntimeService.Listener.TOPIC)
                    .sessionCreated(sess)
            }
        }
        return settings
    }
}
