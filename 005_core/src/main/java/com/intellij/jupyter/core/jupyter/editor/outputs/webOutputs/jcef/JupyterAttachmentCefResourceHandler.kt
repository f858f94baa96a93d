/*
 * Serves notebook cell attachments to a CEF browser for URLs that begin with "attachment:".
 * processRequest looks the attachment up by id across the notebook's cells, decodes its Base64
 * data and keeps the attachment, its bytes as a stream and their length in fields.
 * getResponseHeaders then reports the MIME type and length, and readResponse copies the bytes out
 * in chunks until none remain. These three methods share the fields, so the other two depend on
 * processRequest having returned true for the same request.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.jupyter.core.jupyter.nbformat.JupyterAttachment
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.diagnostic.Logger
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64

class JupyterAttachmentCefResourceHandler(private val notebook: JupyterNotebook) : CefResourceHandler {
  private lateinit var attachment: JupyterAttachment
  private lateinit var attachmentInputStream: ByteArrayInputStream
  private var attachmentLength: Int = 0

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    // Returning false declines the request, so this handler serves nothing for other URLs.
    if (!request.url.startsWith("attachment:")) return false

    // For example, "attachment:image.png" gives the id "image.png".
    val attachmentId = request.url.substring("attachment:".length)

    var found = false
    // The first cell holding the id wins, even if later cells hold an attachment with the same id.
    for (cell in notebook.computeCells()) {
      val att = cell.attachments?.getAttachment(attachmentId)
      if (att != null) {
        attachment = att
        found = true
        break
      }
    }
    if (!found) return false

    val decodedBytes = Base64.getDecoder().decode(attachment.data)

    attachmentLength = decodedBytes.size
    attachmentInputStream = decodedBytes.inputStream()
    // Continue tells CEF that the headers can now be read.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef?) {
    response.setMimeType(attachment.type)
    responseLength.set(attachmentLength)
    response.setStatus(200)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback?): Boolean {
    try {
      val availableSize = attachmentInputStream.available()
      if (availableSize > 0) {
        // Each chunk is the smaller of CEF's buffer size and the bytes left: with 10000 bytes left
        // and a 4096-byte request, 4096 are copied.
        val availableBytes = attachmentInputStream.read(dataOut, 0, Math.min(bytesToRead, availableSize))
        bytesRead.set(availableBytes)
        return true
      }
    }
    catch (e: IOException) {
      Logger.getInstance(JupyterAttachmentCefResourceHandler::class.java).error(e)
    }
    // Zero bytes read together with false tells CEF the response is complete, after which the
    // stream is closed.
    bytesRead.set(0)
    try {
      attachmentInputStream.close()
    }
    catch (e: IOException) {
      Logger.getInstance(JupyterAttachmentCefResourceHandler::class.java).error(e)
    }
    return false
  }

  override fun cancel() {}

}
