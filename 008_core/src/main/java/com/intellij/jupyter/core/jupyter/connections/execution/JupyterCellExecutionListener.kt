/*
 * Message-bus listener for cell execution, published on TOPIC; both methods default to doing
 * nothing, so subscribers override only the start or finish event they need.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

interface JupyterCellExecutionListener {
  companion object {
    val TOPIC: Topic<JupyterCellExecutionListener> =
      Topic.create(JupyterCellExecutionListener::class.java.name, JupyterCellExecutionListener::class.java)
  }

  fun executionStarted(task: JupyterExecutionTask) {}

  fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {}
}
