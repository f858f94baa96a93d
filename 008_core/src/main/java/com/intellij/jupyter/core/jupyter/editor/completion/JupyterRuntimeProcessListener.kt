/*
 * Declares a message-bus topic, named after this interface's class, that tells listeners a
 * notebook file's session variables changed; the list may be null.
 */
package com.intellij.jupyter.core.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.frame.XValueChildrenList

interface JupyterRuntimeProcessListener {
  companion object {
    val TOPIC: Topic<JupyterRuntimeProcessListener> =
      Topic.create(JupyterRuntimeProcessListener::class.java.name, JupyterRuntimeProcessListener::class.java)
  }

  fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?)
}
