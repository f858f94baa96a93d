/*
 * Deletes a notebook session and tells listeners about it, even if the deletion throws.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

internal fun deleteSessionAndNotify(session: JupyterNotebookSession, receiver: JupyterRuntimeServiceImpl) {
  try {
    session.deleteSession()
  }
  finally {
    // Nothing is published once the project or its message bus is disposed.
    receiver.project.takeUnless { it.isDisposed }?.messageBus?.takeUnless { it.isDisposed }?.syncPublisher(JupyterRuntimeService.Listener.TOPIC)?.sessionDeleted(session)
  }
}
