/*
 * Serves HTTP requests for the "jupyter-web" app through the shared base handler.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers

import com.intellij.notebooks.jupyter.core.jupyter.preview.JupyterCefHttpHandlerBase

import io.netty.handler.codec.http.FullHttpRequest

/**
 * This handler provides HTTP requests processing for web templates
 */
internal class JupyterCefHttpHandler : JupyterCefHttpHandlerBase() {

  /**
   * A request is handled only if the base check passes and a web-socket listener exists.
   */
  override fun isSupported(request: FullHttpRequest): Boolean = super.isSupported(request) && JupyterCefWebSocketHandler.listenerExists

  override val appName: String
    get() = "jupyter-web"
}
