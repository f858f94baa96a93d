// Stand-in for the host's helpers that answer a built-in server request with a bare status.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion

object Responses {
  @JvmStatic
  fun send(status: HttpResponseStatus, channel: Channel, request: HttpRequest?) {
    val response = DefaultFullHttpResponse(request?.protocolVersion() ?: HttpVersion.HTTP_1_1, status)
    response.headers().set(io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH, 0)
    channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
  }
}
