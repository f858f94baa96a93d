/*
 * Defines a listener for cell execution start and for when a notebook file finishes executing,
 * published on a message bus topic. Both methods default to no-ops, so subscribers override only
 * what they need.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

interface JupyterCellExecutionListener {

  fun executionStarted(task: JupyterExecutionTask) {
  }

  fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
  }

  companion object {
    /**
     * The topic is keyed by the interface's fully qualified name.
     */
    val TOPIC: Topic<JupyterCellExecutionListener> = Topic.create(JupyterCellExecutionListener::class.java.name, JupyterCellExecutionListener::class.java)
  }
}
