/*
 * Describes a notebook's live connection to a kernel on a Jupyter server. It exposes the project,
 * the optional backing file, the server, the kernel spec and the session id. Its operations run
 * code, send messages directly or on a pooled thread, purge buffered front-end output and delete
 * the session.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.project.Project

interface JupyterNotebookSession {
  val project: Project

  /**
   * Nullable, so a session can exist without a backing notebook file.
   */
  val virtualFile: BackedNotebookVirtualFile?

  val jupyterServer: JupyterServer

  val kernelName: String

  val kernelClient: JupyterKernelClient

  val kernelSpec: JupyterKernelSpec

  val sessionId: JupyterNotebookSessionId

  val pathFromRoot: String

  /**
   * Callers must handle a terminated kernel here; the implementation in this package stops its
   * pooled executor before rethrowing.
   */
  @Throws(JupyterKernelTerminatedException::class)
  fun execute(code: String, onMessageCreated: (JupyterMessageId) -> Unit, callbacks: List<JupyterExecutionCallback>, silent: Boolean)
  @Throws(JupyterKernelTerminatedException::class)
  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback? = null)
  fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback? = null)
  fun purgeFrontEndMessageBuffer()

  suspend fun deleteSession()
}
