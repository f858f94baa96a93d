/*
 * Wraps a binary WebSocket payload; toString reports only the remaining byte count, not the bytes
 * themselves.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import java.nio.ByteBuffer

internal class BytesWebSocketMessage(val bytes: ByteBuffer) : WebSocketMessage() {
  override fun toString(): String = "${javaClass.simpleName} size=${bytes.limit() - bytes.position()}"
}
