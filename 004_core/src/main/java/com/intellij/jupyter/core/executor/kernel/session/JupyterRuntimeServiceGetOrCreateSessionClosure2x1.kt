/*
 * Wraps a runtime service and a notebook file as a suspend function that builds a session for that
 * file or reuses an existing one.
 */
package com.intellij.jupyter.core.executor.kernel.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

/**
 * Can be used wherever a suspend () -> JupyterNotebookSession? is expected.
 */
internal class JupyterRuntimeServiceGetOrCreateSessionClosure2x1(private val service: JupyterRuntimeService, private val file: BackedNotebookVirtualFile) : suspend () -> JupyterNotebookSession? {
  override suspend fun invoke(): JupyterNotebookSession? = service.buildOrReuseSession(file)
}
