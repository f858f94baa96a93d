package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.execution.listeners.KernelListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

/**
 * A started kernel of one notebook. Disposing it stops the kernel.
 */
interface KernelRunnableHandler : Disposable {
  val project: Project
  /**
   * In AbstractKernelRunnableHandler this is the file passed in the startup options.
   */
  val notebookVirtualFile: BackedNotebookVirtualFile

  /** Adds a listener to the kernel's events; it is called until the kernel terminates. */
  fun addBaseKernelListener(listener: KernelListener)

  /**
   * Opens a connection to the kernel for [sessionId]; each message the kernel sends goes to
   * [onMessage]. Null when the kernel can take no connection.
   */
  fun createSession(sessionId: JupyterNotebookSessionId, onMessage: (JupyterMessage) -> Unit): JupyterKernelConnection?
}
