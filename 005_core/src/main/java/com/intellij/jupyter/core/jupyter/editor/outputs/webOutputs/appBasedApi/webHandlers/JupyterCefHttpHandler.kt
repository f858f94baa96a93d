/*
 * Serves files requested by web output pages, but only while some web socket listener is
 * registered. Relative-URL requests carry a URL-safe Base64 path; other requests try the base
 * handler first, then a path taken from the URL. Bytes come through the listener named by the
 * "uuid" of the ws URL found in the Referer's "url" parameter. A regular file resolved by that
 * listener is read locally; otherwise a remote notebook's sibling file is synced from the server.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.jupyter.core.jupyter.preview.JupyterCefHttpHandlerBase
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.vfs.readBytes
import com.intellij.util.getQueryParameters

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.EmptyHttpHeaders
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder

import java.net.URI
import java.util.Base64
import java.util.UUID

import kotlin.collections.emptySet
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.text.Charsets

import org.jetbrains.io.Responses

class JupyterCefHttpHandler : JupyterCefHttpHandlerBase(emptySet()) {

  override val appName: String = "jupyter-web"

  override fun isSupported(request: FullHttpRequest): Boolean = super.isSupported(request)
                                                                && JupyterCefWebSocketHandler.listenerExists()

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    if (request.uri().startsWith("/jupyter/relative_url/")) {
      return processLocalUrl(urlDecoder, request, context)
    }
    if (super.process(urlDecoder, request, context)) {
      return true
    }
    // A null file path leaves the request unhandled and returns false; otherwise the file is
    // loaded.
    getFileFromUrl(urlDecoder.path())?.let { loadLocalFile(it, request, context) } ?: return false
    return true
  }

  private fun loadLocalFile(filePath: String, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val fileBytes = getLocalOrRemoteFileBytes(request, filePath)
    if (fileBytes != null) {
      sendData(fileBytes, filePath, request, context.channel(), EmptyHttpHeaders.INSTANCE)
    }
    else {
      Responses.send(HttpResponseStatus.NOT_FOUND, context.channel(), request)
    }
    // Always true: a missing file is answered with 404 and still counts as handled.
    return true
  }

  private fun processLocalUrl(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val base64path = urlDecoder.path().substringAfter("/jupyter/relative_url/")
    // The path is URL-safe Base64 of UTF-8 bytes; malformed Base64 makes the decoder throw
    // IllegalArgumentException, which is not caught here.
    val decodedPath = String(Base64.getUrlDecoder().decode(base64path), Charsets.UTF_8)
    return loadLocalFile(decodedPath, request, context)
  }

  // The listener is found through the "uuid" parameter of the ws url passed in the referer's "url" parameter.
  private fun getLocalOrRemoteFileBytes(request: FullHttpRequest, filePath: String): ByteArray? {
    // Each missing or unusable piece of the referer chain ends the lookup with null, so the caller
    // replies 404.
    val referer = request.headers()[HttpHeaderNames.REFERER] ?: return null
    val wsUrl = getQueryParameters(URI(referer))["url"] ?: return null
    val wsUri = URI(wsUrl)
    // Only the plain ws scheme is accepted; wss yields null.
    if (wsUri.scheme != "ws") return null
    val uuidString = getQueryParameters(wsUri)["uuid"] ?: return null
    val uuid = try {
      UUID.fromString(uuidString)
    }
    catch (e: IllegalArgumentException) {
      thisLogger().warn("Unable to decode UUID: $uuidString", e)
      return null
    }
    val apiSocketHandler = JupyterCefWebSocketHandler.getListener(uuid) ?: return null
    // A listener-resolved path wins only when it is an existing regular file; directories and
    // missing paths fall through to the remote branch.
    apiSocketHandler.resolveFilePath(filePath)?.let {
      if (it.isRegularFile()) {
        return it.readBytes()
      }
    }
    val jupyterWebViewClient = apiSocketHandler as? JupyterWebViewClient
    if (jupyterWebViewClient != null) {
      val file = jupyterWebViewClient.virtualFile.file
      if (!file.isInLocalFileSystem && file is JupyterRemoteVirtualFile) {
        val parentPath = file.remotePath.parent ?: return null
        // The path is joined onto the notebook's parent folder, so it must not climb above it.
        if (!staysInsideFolder(filePath)) return null
        val remoteFile = JupyterRemotePath.parse(parentPath.fullPath + "/" + filePath) ?: return null
        // Blocks the calling thread until the server sync finishes, while still honoring
        // cancellation; a null sync result gives null.
        return runBlockingMaybeCancellable {
          JupyterRemoteFileSystem.getInstance().syncFileFromServer(remoteFile)?.readBytes()
        }
      }
    }
    return null
  }

  private fun staysInsideFolder(relativePath: String): Boolean {
    var depth = 0
    // Splitting on both separators tracks folder depth: "a/../../b" goes 1, 0, -1 and fails, while
    // "./x/../y" ends at depth 1 and passes; empty and "." segments never change depth.
    for (segment in relativePath.split('/', '\\')) {
      when (segment) {
        "", "." -> {}
        ".." -> if (--depth < 0) return false
        else -> depth++
      }
    }
    return true
  }
}
