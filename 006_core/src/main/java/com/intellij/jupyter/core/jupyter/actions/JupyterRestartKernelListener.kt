package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

/**
 * Listen to restarting the Jupyter kernel
 */
interface JupyterRestartKernelListener {
  /**
   * Restart initiated by an editor action
   */
  fun inActionPerformed(notebookFile: BackedNotebookVirtualFile)

  companion object {
    // Project-level topic: subscribers get restarts only for notebooks in their own project.
    @Topic.ProjectLevel
    val TOPIC: Topic<JupyterRestartKernelListener> = Topic(JupyterRestartKernelListener::class.java)
  }
}
