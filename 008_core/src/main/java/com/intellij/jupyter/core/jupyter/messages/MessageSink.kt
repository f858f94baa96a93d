/*
 * A single-method consumer that buffers and processors push messages into.
 */
package com.intellij.jupyter.core.jupyter.messages

interface MessageSink<T> {
  fun sendMessageToSink(message: T)
}
