/*
 * Switches a notebook to another kernel: sets the spec on the open notebook, replaces the file's
 * stored runtime settings with offline settings for the new kernel, and deletes the previous
 * session.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableDeferred

internal suspend fun switchKernel(file: VirtualFile, receiver: JupyterRuntimeServiceImpl, kernelSpec: JupyterKernelSpec) {
  JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(file)?.let { it ->
    if (JupyterRuntimeServiceImpl.LOG.isDebugEnabled) JupyterRuntimeServiceImpl.LOG.debug("Switching kernel for $file from ${it.notebook.kernelSpec} to $kernelSpec")
    it.notebook.kernelSpec = kernelSpec
  }

  val originalFile = file.originalVirtualFile
  receiver.waitUntilOldSessionDestroyed(originalFile)
  val newSessionDeferred = CompletableDeferred<JupyterNotebookRuntimeSettings>()
  // The new deferred goes into the map before the old one is awaited, so later lookups wait for
  // the new settings; put returns the previous deferred, or null if there was none.
  val old = receiver.runtimeSettingsByFile.put(originalFile, newSessionDeferred)?.await()
  if (JupyterRuntimeServiceImpl.LOG.isDebugEnabled) JupyterRuntimeServiceImpl.LOG.debug("Switching kernel for $file: old settings were $old")
  // Connection settings carry over from the old session, and are guessed from the project only
  // when there was none.
  val settings = (old?.connectionSettings ?: JupyterConnectionParametersSettings.getInstance(receiver.project).guessConnectionSettings(receiver.project, file))
  newSessionDeferred.complete(JupyterNotebookOfflineSettings(settings, kernelSpec))
  // The deletion is started but not awaited.
  old?.let { receiver.delete(it) }
}
