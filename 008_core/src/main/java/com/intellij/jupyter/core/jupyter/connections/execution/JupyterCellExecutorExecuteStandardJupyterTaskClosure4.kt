/*
 * Stateless function object that supplies the session for a notebook file by calling the runtime
 * service's recreateSession and returning its result, mirroring the closure that calls
 * getOrCreateSession.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService

internal object JupyterCellExecutorExecuteStandardJupyterTaskClosure4 :
  suspend (JupyterRuntimeService, BackedNotebookVirtualFile) -> JupyterNotebookSession {
  override suspend fun invoke(service: JupyterRuntimeService, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    return service.recreateSession(file)
  }
}
