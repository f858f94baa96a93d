/*
 * Project-level message-bus topic announcing that a notebook file's session is about to terminate,
 * letting subscribers react before it ends.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

internal interface JupyterSessionLifetimeListener {
  fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile)
}

/**
 * BroadcastDirection.NONE keeps events on this bus only; the final true requests immediate
 * delivery to subscribers.
 */
@Topic.ProjectLevel
internal val JUPYTER_SESSION_LIFETIME_TOPIC: Topic<JupyterSessionLifetimeListener> = Topic(JupyterSessionLifetimeListener::class.java,
                                                                                           Topic.BroadcastDirection.NONE,
                                                                                           true)
