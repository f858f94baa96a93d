/*
 * Emits Unit ticks on a conflated channel, at most one per delayMillis interval unless tickNow is
 * called directly. Manual ticks and the loop launched by start share lastTickMillis, so a manual
 * tick pushes back the loop's next one. The loop sleeps for the time left and then ticks.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.api.NotebookDisposable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.coroutines.CoroutineContext

class TickerChannel(
  private val coroutineContext: CoroutineContext,
  private val delayMillis: () -> Long,
) {
  private val channel = Channel<Unit>(Channel.CONFLATED)

  val receiveChannel: ReceiveChannel<Unit>
    get() = channel

  @Volatile
  private var lastTickMillis = -delayMillis()

  suspend fun tickNow() {
    lastTickMillis = System.nanoTime() / 1000000
    channel.send(Unit)
  }

  fun start() {
    NotebookDisposable.forApp.launch(coroutineContext) {
      while (true) {
        val requiredDelay = lastTickMillis + delayMillis() - System.nanoTime() / 1000000
        if (requiredDelay > 0) {
          delay(requiredDelay)
          continue
        }
        try {
          tickNow()
        }
        catch (ce: ClosedSendChannelException) {
          // The loop ends only once the channel is closed for sending.
          break
        }
      }
    }
  }
}
