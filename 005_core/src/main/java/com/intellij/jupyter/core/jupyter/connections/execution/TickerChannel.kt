/*
 * Emits Unit ticks on a channel at most once per delayMillis, with the first tick immediate. start
 * launches a loop that sleeps until the interval since the last tick has passed and then sends.
 * tickNow can also be called directly, and because it records the tick time first, it pushes the
 * next scheduled tick a full interval later.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.api.NotebookDisposable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ReceiveChannel

internal class TickerChannel(private val coroutineContext: CoroutineContext, private val delayMillis: () -> Long) {
  private val channel: Channel<Unit> = Channel(0.inv())
  val receiveChannel: ReceiveChannel<Unit>
    get() = channel

  @Volatile
  private var lastTickMillis: Long = -delayMillis()  // so the first tick will be immediate

  suspend fun tickNow() {
    lastTickMillis = System.nanoTime() / 1_000_000
    channel.send(Unit)
  }

  fun start() {
    NotebookDisposable.forApp.launch(coroutineContext) {
      while (true) {
        // delayMillis is read on each pass, so a changed interval applies to the next wait; e.g.
        // last tick at 1000 ms, interval 500, now 1200 gives 300 ms of sleep.
        val delayLeft = lastTickMillis + delayMillis() - System.nanoTime() / 1_000_000
        if (delayLeft > 0) {
          delay(delayLeft)
        } else {
          try {
            tickNow()
          }
          catch (e: ClosedSendChannelException) {
            // The loop has no other exit, so it stops only when sending fails because the channel
            // is closed.
            break
          }
        }
      }
    }
  }
}
