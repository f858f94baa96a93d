/*
 * A suspending block that ignores its coroutine scope and only holds the session to dispose.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope

/** The background part of NotebookFileListenerService.deleteSession: closes the deleted notebook's session. */
internal class NotebookFileListenerServiceDeleteSessionClosure(
  private val session: JupyterNotebookSession,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Disposer.dispose also disposes any disposables registered as children of the session.
    Disposer.dispose(session)
  }
}
