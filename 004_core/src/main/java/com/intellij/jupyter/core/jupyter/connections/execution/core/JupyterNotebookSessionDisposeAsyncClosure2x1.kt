/*
 * Wraps a notebook session as a suspending function of a coroutine scope, so it can be passed
 * where such a callback is expected.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes the session of [session] when invoked.
 */
internal class JupyterNotebookSessionDisposeAsyncClosure2x1(private val session: JupyterNotebookSession) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument goes unused; all work happens in the session's own delete call.
   */
  override suspend operator fun invoke(scope: CoroutineScope) {
    session.internalDeleteSession()
  }
}
