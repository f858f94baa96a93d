/*
 * Serves notebook cell attachments to an embedded CEF browser for URLs that start with
 * attachment:. processRequest looks up the attachment across the notebook's cells, Base64-decodes
 * its data and keeps the bytes in a stream. getResponseHeaders then reports the attachment's type
 * and length, and readResponse hands out chunks until the stream is empty. All three share the
 * attachment fields, so headers and reads rely on an earlier processRequest that returned true.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.jupyter.core.jupyter.nbformat.JupyterAttachment
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.diagnostic.Logger

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64

import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

class JupyterAttachmentCefResourceHandler(
  private val notebook: JupyterNotebook
) : CefResourceHandler {

  private lateinit var attachment: JupyterAttachment

  private lateinit var attachmentInputStream: ByteArrayInputStream

  private var attachmentLength: Int = 0

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    val url = request.url
    if (!url.startsWith("attachment:")) {
      return false
    }
    // Everything after the prefix is the id, so attachment:img.png looks up img.png.
    val attachmentId = request.url.substring("attachment:".length)


    var isAttachmentExists = false
    // The first cell holding the id wins; later cells with the same id are never consulted.
    for (cell in notebook.computeCells()) {
      val cellAttachment = cell.attachments?.getAttachment(attachmentId)
      if (cellAttachment != null) {
        attachment = cellAttachment
        isAttachmentExists = true
        break
      }
    }

    // Returning false leaves the request unhandled and the lateinit fields unset.
    if (!isAttachmentExists) {
      return false
    }

    val decodedBytes = Base64.getDecoder().decode(attachment.data)
    attachmentLength = decodedBytes.size
    attachmentInputStream = ByteArrayInputStream(decodedBytes)

    callback.Continue()
    return true
  }

  override fun cancel() = Unit

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef?) {
    response.mimeType = attachment.type
    responseLength.set(attachmentLength)
    response.status = 200
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback?): Boolean {
    try {
      val availableSize = attachmentInputStream.available()
      if (availableSize > 0) {
        // If CEF asks for 4096 bytes and 1000 remain, only 1000 are copied.
        val maxBytesToRead = bytesToRead.coerceAtMost(availableSize)
        val realNumberOfReadBytes = attachmentInputStream.read(dataOut, 0, maxBytesToRead)
        bytesRead.set(realNumberOfReadBytes)
        return true
      }
    }
    catch (e: IOException) {
      Logger.getInstance(JupyterAttachmentCefResourceHandler::class.java).error(e)
    }
    // Zero bytes read together with false ends the response, and the stream is closed.
    bytesRead.set(0)
    try {
      attachmentInputStream.close()
    }
    catch (e: IOException) {
      Logger.getInstance(JupyterAttachmentCefResourceHandler::class.java).error(e)
    }
    return false
  }
}
