/*
 * Empties the comm storage of a notebook's file when its Jupyter session is deleted, so stored
 * comm state is cleared along with the session.
 */
package com.intellij.jupyter.core.executor.kernel.session.comm

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage

class CommSessionListener : JupyterExecutionListener {
  override suspend fun sessionDeleted(session: JupyterNotebookSession) {
    // The storage is looked up by the session's virtual file.
    CommStorage.getOrInit(session.virtualFile).clear()
  }
}
