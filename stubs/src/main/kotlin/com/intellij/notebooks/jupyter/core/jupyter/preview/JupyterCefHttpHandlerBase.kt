// Stand-in for the host's built-in server handler of the notebook web page: it serves the page's files, found on the
// class path under "/<appName>/", and gives the page's address.
package com.intellij.notebooks.jupyter.core.jupyter.preview

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.EmptyHttpHeaders
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.QueryStringDecoder
import org.apache.http.client.utils.URIBuilder
import org.jetbrains.ide.HttpRequestHandler

abstract class JupyterCefHttpHandlerBase(private val supportedFiles: Set<String> = emptySet()) : HttpRequestHandler() {
  abstract val appName: String

  override fun isSupported(request: FullHttpRequest): Boolean =
    super.isSupported(request) && QueryStringDecoder(request.uri()).path().startsWith("/$appName/")

  /** Serves the page file the path names, if the class path holds it. */
  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val file = getFileFromUrl(urlDecoder.path()) ?: return false
    val bytes = javaClass.getResourceAsStream("/$appName/$file")?.use { it.readBytes() } ?: return false
    return sendData(bytes, file, request, context.channel(), EmptyHttpHeaders.INSTANCE)
  }

  /** The bytes of the page's bundled file at [path] under "/<appName>/" on the class path, or null when it holds none. */
  fun processInternalLibs(path: String): ByteArray? =
    javaClass.getResourceAsStream("/$appName/${path.removePrefix("/")}")?.use { it.readBytes() }

  /** The file path after "/<appName>/", or null when the path is not under it or names a file type not served. */
  protected fun getFileFromUrl(path: String): String? {
    val file = path.removePrefix("/").removePrefix("$appName/").takeIf { it.isNotEmpty() && it != path.removePrefix("/") } ?: return null
    if (supportedFiles.isNotEmpty() && file.substringAfterLast('.', "") !in supportedFiles) return null
    return file
  }

  companion object {
    /** The address of the notebook web page on the built-in server; each use gets a new builder. */
    val indexUrl: URIBuilder get() = getJupyterBaseUrl("http").setPath("/jupyter-web/index.html")
  }
}

/** Adds the query parameter [name] with the text of [value]. */
fun URIBuilder.addParameter(name: String, value: Any): URIBuilder = addParameter(name, value.toString())
