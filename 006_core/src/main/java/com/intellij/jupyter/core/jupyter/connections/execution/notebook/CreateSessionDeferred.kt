/*
 * Creates a managed or configured session for a notebook and kernel through the service, announces
 * it on the project message bus, and returns only the runtime settings.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings

internal suspend fun createSessionDeferred(receiver: JupyterRuntimeServiceImpl, settingsToCreateSession: JupyterModuleConnectionSettings?, file: BackedNotebookVirtualFile, kernelName: String): JupyterNotebookRuntimeSettings {
  if (JupyterRuntimeServiceImpl.LOG.isDebugEnabled) JupyterRuntimeServiceImpl.LOG.debug("Getting session for $file: instantiating a new session $settingsToCreateSession")
  val (settings, session) = receiver.createManagedOrConfiguredSession(settingsToCreateSession, file, kernelName)
  // syncPublisher calls the listeners before this function returns, so they learn of the session
  // before the caller gets the settings.
  receiver.project.messageBus.syncPublisher(JupyterRuntimeService.Listener.TOPIC).sessionCreated(session)

  return settings
}
