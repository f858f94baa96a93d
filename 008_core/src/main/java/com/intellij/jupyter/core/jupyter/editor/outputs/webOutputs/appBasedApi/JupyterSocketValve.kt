/*
 * Holds messages back for a fixed pause after each closeValve call, then releases them to the
 * buffer supplied by sinkProvider. A non-null future marks the valve as closed.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.messages.MessageSink
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class JupyterSocketValve<T : Any>(private val service: ScheduledExecutorService,
                                  private val sinkProvider: () -> JupyterMessageBuffer<T>) : MessageSink<T> {
  companion object {
    private const val TIMEOUT_MILLIS = 1500L
  }

  private val lock = Any()
  private var future: ScheduledFuture<*>? = null

  // While the valve is closed no sink is available, so messages stay buffered
  private val buffer = JupyterMessageBuffer<T>(getSink = {
    synchronized(lock) {
      if (future == null) sinkProvider() else null
    }
  });

  fun closeValve() {
    synchronized(lock) {
      future?.let {
        // Cancelling the pending reopen and scheduling a new one extends the pause, e.g. closes at
        // 0 ms and 1000 ms reopen at 2500 ms.
        it.cancel(false)
        future = null
      }

      // If the executor is already shut down, no reopening is scheduled and future stays null, so
      // the valve stays open.
      if (!service.isShutdown) {
        future = service.schedule({ openValve() }, TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
      }
    }
  }

  private fun openValve() {
    synchronized(lock) {
      future = null
      // With future cleared, the sink lambda yields the target buffer again, so messages held
      // during the pause can be flushed.
      buffer.purgeIfPossible()
    }
  }

  override fun sendMessageToSink(message: T) {
    buffer.sendMessageToSink(message)
  }
}
