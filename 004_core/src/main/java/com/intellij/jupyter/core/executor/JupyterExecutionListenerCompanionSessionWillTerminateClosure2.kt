/*
 * Packs a notebook file into a suspending callback that tells any listener it is given that the
 * file's session will terminate.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

internal class JupyterExecutionListenerCompanionSessionWillTerminateClosure2(
  private val notebookFile: BackedNotebookVirtualFile,
) : suspend (JupyterExecutionListener) -> Unit {
  /**
   * It changes no state, so one instance can serve many listeners.
   */
  override suspend fun invoke(listener: JupyterExecutionListener) {
    listener.sessionWillTerminate(notebookFile)
  }
}
