/*
 * Carries a text WebSocket frame; toString reports the class name, the text length and the full
 * text.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

internal class StringWebSocketMessage(val string: String) : WebSocketMessage() {
  override fun toString(): String {
    return "${this::class.java.simpleName} size=${string.length}: $string"
  }
}
