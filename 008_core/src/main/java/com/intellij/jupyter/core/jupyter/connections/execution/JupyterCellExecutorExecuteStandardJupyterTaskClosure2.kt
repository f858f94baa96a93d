/*
 * Function object that obtains the session for a notebook file by delegating to the runtime
 * service's getOrCreateSession; it holds no state, so one shared instance serves every call.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService

internal object JupyterCellExecutorExecuteStandardJupyterTaskClosure2 :
  suspend (JupyterRuntimeService, BackedNotebookVirtualFile) -> JupyterNotebookSession {
  override suspend fun invoke(service: JupyterRuntimeService, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    return service.getOrCreateSession(file)
  }
}
