/*
 * Runs a suspend action as a coroutine body, then resets shared state by emptying the postponed
 * queue and clearing the initialized flag. The reset happens whether the action finishes, loses
 * its RPC connection or fails.
 */
package com.intellij.jupyter.split.frontend

import fleet.rpc.client.RpcClientDisconnectedException

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

internal class RemoteOutputsUpdaterFrontServiceLaunchIOSafeClosure(
  private val runnable: suspend () -> Unit,
  private val postponedQueue: ConcurrentLinkedQueue<*>,
  private val initialized: AtomicBoolean,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      runnable()
    }
    catch (e: CancellationException) {
      // Rethrown so cancellation keeps propagating, and the finally block still resets the state.
      throw e
    }
    catch (e: RpcClientDisconnectedException) {
      // ignored; state is reset below
    }
    finally {
      postponedQueue.clear()
      initialized.set(false)
    }
  }
}
