/*
 * A message-bus topic and listener contract announcing that a notebook's environment changed. It
 * carries the backing notebook file and its variables as debugger value children, which may be
 * null.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.frame.XValueChildrenList

interface JupyterEnvironmentUpdateListener {
  fun onJupyterEnvironmentUpdated(backedNotebookVirtualFile: BackedNotebookVirtualFile, values: XValueChildrenList?)

  companion object {
    val TOPIC = Topic.create(JupyterEnvironmentUpdateListener::class.java.name, JupyterEnvironmentUpdateListener::class.java)
  }
}
