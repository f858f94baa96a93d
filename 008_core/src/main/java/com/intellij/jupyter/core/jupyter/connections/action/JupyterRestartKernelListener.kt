/*
 * Message bus topic through which the restart action synchronously tells subscribers which
 * notebook file is being restarted, before the kernel restart begins.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

interface JupyterRestartKernelListener {
  fun inActionPerformed(notebookFile: BackedNotebookVirtualFile): Unit

  companion object {
    val TOPIC: Topic<JupyterRestartKernelListener> =
      Topic(JupyterRestartKernelListener::class.java)
  }
}
