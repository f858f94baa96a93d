/*
 * The base exception for Jupyter REST failures, carrying the HTTP code. The request, response and
 * raw content go to unhandledResponseErrorAttachments, and the resulting array is spread into the
 * attachments.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments

open class JupyterRestClientException(val code: Int,
                                      message: String,
                                      request: HttpSession.Request?,
                                      response: HttpSession.Response<*>?,
                                      responseContent: String? = null)
    : RuntimeExceptionWithAttachments(message,
                                      *unhandledResponseErrorAttachments(request, response, responseContent))
