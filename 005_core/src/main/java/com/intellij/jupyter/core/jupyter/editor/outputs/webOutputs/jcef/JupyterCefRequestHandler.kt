/*
 * Answers CEF's lookup of a handler for each resource request. Only URLs with the attachment
 * prefix get the shared attachment request handler, and that handler builds a new
 * JupyterAttachmentCefResourceHandler for every request, bound to the notebook given at
 * construction.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.network.CefRequest

/**
 * Serves the notebook's "attachment:<id>" URLs from its cell attachments; every other request is
 * left to the browser.
 */
class JupyterCefRequestHandler(private val notebook: JupyterNotebook) : CefRequestHandlerAdapter() {
  /**
   * One instance serves every attachment request and keeps no per-request state; each call only
   * builds a fresh resource handler.
   */
  private val attachmentRequestHandler = object : CefResourceRequestHandlerAdapter() {
    override fun getResourceHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest): CefResourceHandler =
      JupyterAttachmentCefResourceHandler(notebook)
  }

  /**
   * Null lets CEF load the URL as usual. The prefix test is case-sensitive and needs "attachment:"
   * at the very start of the URL.
   */
  override fun getResourceRequestHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest): CefResourceRequestHandler? =
    attachmentRequestHandler.takeIf { request.url.startsWith("attachment:") }
}
