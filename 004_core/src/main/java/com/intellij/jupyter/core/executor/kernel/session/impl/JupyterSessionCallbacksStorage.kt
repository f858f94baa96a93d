/*
 * Holds a session's execution callbacks, either tied to one message id or global, and makes each
 * callback a Disposer child of the storage. Disposing a callback runs a hook that drops it from
 * its collection. Disposing the storage clears both collections, and through the Disposer tree
 * also disposes every registered callback. Reads return copies taken under the same monitor that
 * writes use.
 */
package com.intellij.jupyter.core.executor.kernel.session.impl

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

internal class JupyterSessionCallbacksStorage : Disposable.Default {
  private val messageCallbacks = ConcurrentHashMap<JupyterMessageId, MutableList<JupyterExecutionCallback>>()

  private var globalCallbacks: List<JupyterExecutionCallback> = emptyList()

  override fun dispose() {
    messageCallbacks.clear()
    globalCallbacks = emptyList()
  }

  /**
   * Each callback gets a removal hook registered as its own Disposer child. When the callback is
   * disposed, the hook removes it from this id's list and deletes the id entry once the list is
   * empty.
   */
  fun registryMessageCallback(messageId: JupyterMessageId, vararg callbacks: JupyterExecutionCallback) {
    synchronized(this) {
      for (callback in callbacks) {

        Disposer.register(this, callback)
        Disposer.register(callback, Disposable {
          synchronized(this) {
            messageCallbacks[messageId]?.remove(callback)
            if (messageCallbacks[messageId]?.isEmpty() == true) {
              messageCallbacks.remove(messageId)
            }
          }
        })
        messageCallbacks
          .computeIfAbsent(messageId) { mutableListOf() }
          .add(callback)
      }
    }
  }

  fun registryGlobalCallback(callback: JupyterExecutionCallback) = synchronized(this) {
    Disposer.register(this, callback)
    Disposer.register(callback, Disposable {
      synchronized(this) {
        globalCallbacks = globalCallbacks.minus(callback)
      }
    })
    // The list is replaced rather than mutated, so copies handed out earlier stay unchanged.
    globalCallbacks = globalCallbacks.plus(callback)
  }

  fun getCallbacksForMessage(messageId: JupyterMessageId): List<JupyterExecutionCallback> = synchronized(this) {
    // Returns a copy, not the live list; later registrations or removals do not change it.
    messageCallbacks[messageId]?.toList() ?: emptyList()
  }

  fun getGlobalCallbacks(): List<JupyterExecutionCallback> = synchronized(this) {
    globalCallbacks.toList()
  }
}
