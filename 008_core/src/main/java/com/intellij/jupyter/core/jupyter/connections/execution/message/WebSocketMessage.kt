/*
 * Sealed root of the WebSocket message kinds, so every subclass must share its package and module.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

sealed class WebSocketMessage
