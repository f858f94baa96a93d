/*
 * Creates a notebook file's runtime settings from a server config, taking the configured-server or
 * managed-server path by the config's type. If creation throws, the file's runtime is cleared and
 * the error rethrown. When the result carries a session, listeners get a sessionCreated event
 * before the settings are returned.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.diagnostic.debug
import kotlinx.coroutines.CoroutineScope

internal class JupyterRuntimeServiceImplGetOrCreateSessionImplCreationDeferredClosure(
  private val settingsToCreateSession: JupyterServerConfig,
  private val service: JupyterRuntimeServiceImpl,
  private val file: BackedNotebookVirtualFile,
  private val kernelName: String,
) : suspend (CoroutineScope) -> JupyterNotebookRuntimeSettings {
  override suspend fun invoke(scope: CoroutineScope): JupyterNotebookRuntimeSettings {
    JupyterRuntimeServiceImpl.LOG.debug { "Getting session for $file: instantiating a new session $settingsToCreateSession" }

    val session =
      try {
        // This `when` is an expression with no else branch, so JupyterServerConfig must be sealed
        // with only these two cases; kernelName is used only for managed servers.
        when (settingsToCreateSession) {
          is JupyterConfiguredServerConfig -> service.createConfiguredServerSession(settingsToCreateSession, file)
          is JupyterManagedServerConfig -> service.createManagedServerSession(settingsToCreateSession, file, kernelName)
        }
      }
      catch (t: Throwable) {
        // a failed creation leaves no runtime behind for the file
        service.clearRuntime(file.file)

        // Rethrowing lets whoever awaits this creation see the original failure.
        throw t
      }
    (session as? JupyterNotebookRuntimeSettingsWithSession)?.session?.let {
      // Only results that hold a non-null session notify listeners; other settings are returned
      // without an event.
      service.project.messageBus.syncPublisher(JupyterRuntimeService.Listener.TOPIC).sessionCreated(it)
    }
    return session
  }
}
