// Stand-in for the host's WebSocketClient: one client connected to the host's built-in web socket server, handed in by the host.
package org.jetbrains.io.webSocket

import org.jetbrains.io.jsonRpc.Client
import io.netty.buffer.ByteBuf
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame

interface WebSocketClient : Client {
  fun sendFrame(buffer: ByteBuf, isBinary: Boolean)
  fun sendHeartbeat()
  fun disconnect(frame: CloseWebSocketFrame)
}
