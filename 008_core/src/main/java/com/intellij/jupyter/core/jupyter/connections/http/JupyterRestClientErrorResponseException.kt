/*
 * An exception for Jupyter error responses that keeps the server's message and optional traceback.
 */
package com.intellij.jupyter.core.jupyter.connections.http

class JupyterRestClientErrorResponseException(
  code: Int,
  val contentMessage: String,
  val contentTraceback: String?,
  request: HttpSession.Request?,
  response: HttpSession.Response<*>?,
  responseContent: String? = null)
  : JupyterRestClientException(code, contentMessage, request, response, responseContent) {
  /**
   * Replaces the base message with the code, content message and traceback.
   */
  override val message: String
    get() = "Wrong response from Jupyter server, code $code, message: $contentMessage, traceback: $contentTraceback"
}
