/*
 * Gives a suspend function that returns only once the process handler reports that the process has
 * exited, blocking in 100 ms waits.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.execution.process.ProcessHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield

private const val TIMEOUT_MS = 100L

internal class JupyterExecutionStopServerClosure(
  private val processHandler: ProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  // Polls until the process has exited, yielding between waits
  override suspend fun invoke(scope: CoroutineScope) {
    while (!processHandler.waitFor(TIMEOUT_MS)) {
      // The yield lets other coroutines run and lets cancellation end the loop.
      yield()
    }
  }
}
