/*
 * Sends Unit ticks on a conflated channel. start launches a loop that waits until delayMillis has
 * passed since the last tick and then ticks. tickNow ticks early and restarts the interval.
 * Unreceived ticks merge into one, and the loop stops when sending fails on a closed channel.
 */
package com.intellij.jupyter.core.jupyter.execution

import com.intellij.jupyter.core.core.api.NotebookDisposable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.coroutines.CoroutineContext

internal class TickerChannel(private val coroutineContext: CoroutineContext, private val delayMillis: () -> Long) {

  private val channel = Channel<Unit>(Channel.CONFLATED)

  @Volatile
  private var lastTickMillis = -delayMillis()

  val receiveChannel: ReceiveChannel<Unit>
    get() = channel

  suspend fun tickNow() {
    lastTickMillis = System.nanoTime() / 1_000_000
    channel.send(Unit)
  }

  fun start() {
    NotebookDisposable.forApp.launch(coroutineContext) {
      while (true) {
        // Delay is read again on each pass: with 1000 ms and a tick 300 ms ago, this waits 700 ms.
        val timeToWaitMillis = lastTickMillis + delayMillis() - System.nanoTime() / 1_000_000
        if (timeToWaitMillis > 0) {
          delay(timeToWaitMillis)
        } else {
          try {
            tickNow()
          }
          catch (e: ClosedSendChannelException) {
            break
          }
        }
      }
    }
  }
}
