// Stand-in for the host's blocking bridge from plain code into coroutines.
package com.intellij.openapi.progress

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.CoroutineScope
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * On the UI thread, the UI's events keep being handled (a secondary event loop) until the action is done, so an action that
 * waits for work handed to the UI thread ends.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T {
  if (!javax.swing.SwingUtilities.isEventDispatchThread()) return runBlocking(block = action)
  val loop = java.awt.Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
  val result = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.EDT).async(block = action)
  result.invokeOnCompletion { javax.swing.SwingUtilities.invokeLater { loop.exit() } }
  if (!result.isCompleted) loop.enter()
  return result.getCompleted()
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

/** Runs blocking [action] from a coroutine, with an indicator that reports nowhere. */
suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T = action(EmptyProgressIndicator())

/** Throws when the calling coroutine is cancelled. */
suspend fun checkCanceled() { kotlinx.coroutines.currentCoroutineContext().ensureActive() }

/** The scope of the current action's work; the stand-in host gives each caller a fresh supervisor scope. */
fun currentThreadCoroutineScope(): CoroutineScope = CoroutineScope(kotlinx.coroutines.SupervisorJob())
