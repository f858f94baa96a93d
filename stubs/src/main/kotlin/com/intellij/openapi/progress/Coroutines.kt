// Stand-in for the host's blocking bridge from plain code into coroutines.
package com.intellij.openapi.progress

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

/** Runs blocking [action] from a coroutine, with an indicator that reports nowhere. */
suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T = action(EmptyProgressIndicator())

/** Throws when the calling coroutine is cancelled. */
suspend fun checkCanceled() { kotlinx.coroutines.currentCoroutineContext().ensureActive() }

/** The scope of the current action's work; the stand-in host gives each caller a fresh supervisor scope. */
fun currentThreadCoroutineScope(): CoroutineScope = CoroutineScope(kotlinx.coroutines.SupervisorJob())
