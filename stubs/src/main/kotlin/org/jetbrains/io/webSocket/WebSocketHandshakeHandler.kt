// Stand-in for the host's WebSocketHandshakeHandler: a built-in server handler that upgrades requests to web sockets and hands their messages to a MessageServer.
package org.jetbrains.io.webSocket

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.MessageServer

/**
 * process always throws here, unlike the host, whose handler upgrades the request and reports
 * clients through connected and disconnected.
 */
abstract class WebSocketHandshakeHandler : HttpRequestHandler() {
  protected abstract val messageServer: MessageServer

  override fun isSupported(request: FullHttpRequest): Boolean =
    super.isSupported(request) && request.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true)

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean =
    throw UnsupportedOperationException("stand-in host: no built-in web socket server")

  open fun connected(client: Client, parameters: Map<String, List<String>>?) {}

  open fun disconnected(client: Client) {}
}
