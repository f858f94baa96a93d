/*
 * Holds messages while no sink is available and replays them in arrival order once the getSink
 * supplier returns one. Every method is synchronized on the buffer, so sends and replays from
 * different threads do not interleave.
 */
package com.intellij.jupyter.core.jupyter.messages

import com.intellij.openapi.diagnostic.logger
import kotlin.collections.ArrayDeque

class JupyterMessageBuffer<T>(private val getSink: () -> MessageSink<T>?) : MessageSink<T> {
  private val messageQueue = ArrayDeque<T>()

  @Synchronized
  override fun sendMessageToSink(message: T) {
    val apiInstance = getSink()
    if (apiInstance == null) {
      // Drops the oldest entry once the size exceeds 100, so the queue holds at most 101 messages:
      // at 101, one is removed and then one is added.
      if (messageQueue.size > 100) {
        messageQueue.removeFirst()
        logger<JupyterMessageBuffer<*>>().trace("Too many messages in queue, deleting first")
      }
      messageQueue.add(message)
    }
    else {
      purge(apiInstance)
      apiInstance.sendMessageToSink(message)
    }
  }

  @Synchronized
  fun purgeIfPossible() {
    val apiInstance = getSink()
    if (apiInstance != null) {
      purge(apiInstance)
    }
  }

  @Synchronized
  fun purge(sink: MessageSink<T>) {
    if (messageQueue.isNotEmpty()) {
      for (oldMessage in messageQueue) {
        sink.sendMessageToSink(oldMessage)
      }
      messageQueue.clear()
    }
  }
}
