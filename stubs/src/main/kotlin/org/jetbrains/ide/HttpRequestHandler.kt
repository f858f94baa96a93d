// Stand-in for the host's HttpRequestHandler: a handler of requests to the IDE's built-in HTTP server, registered as an extension.
package org.jetbrains.ide

import com.intellij.openapi.extensions.ExtensionPointName
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URLConnection

/**
 * Lacks the host's access and origin checks such as isAccessible; isSupported matches the host,
 * taking only GET and HEAD.
 */
abstract class HttpRequestHandler {
  open fun isSupported(request: FullHttpRequest): Boolean =
    request.method() == HttpMethod.GET || request.method() == HttpMethod.HEAD

  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean

  /** Answers [request] with [bytes], typed by the extension of [name]. */
  protected fun sendData(bytes: ByteArray, name: String, request: FullHttpRequest, channel: Channel, extraHeaders: HttpHeaders): Boolean {
    val response = DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK, Unpooled.wrappedBuffer(bytes))
    response.headers().add(extraHeaders)
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
    response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.size)
    channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    return true
  }

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<HttpRequestHandler> = ExtensionPointName("com.intellij.httpRequestHandler")
  }
}
