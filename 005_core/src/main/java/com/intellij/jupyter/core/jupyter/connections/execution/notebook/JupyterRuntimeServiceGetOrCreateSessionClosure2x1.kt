package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

// Builds a new session for the file or reuses an existing one.
internal class JupyterRuntimeServiceGetOrCreateSessionClosure2x1(
  private val service: JupyterRuntimeService,
  private val file: BackedNotebookVirtualFile,
) : suspend () -> JupyterNotebookSession {
  /**
   * Each call delegates to buildOrReuseSession for the captured file; reuse versus creation is
   * decided there.
   */
  override suspend fun invoke(): JupyterNotebookSession {
    return service.buildOrReuseSession(file)
  }
}
