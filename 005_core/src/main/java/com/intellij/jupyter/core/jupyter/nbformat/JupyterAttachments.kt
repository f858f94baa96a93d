/*
 * Reads and writes a cell's attachments, kept as a JSON object under attachmentKey that maps each
 * attachment key to an object of MIME type to data string.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class JupyterAttachments(private val cellNode: JsonNode, private val attachmentKey: String) {
  fun getAttachment(key: String): JupyterAttachment? {
    val attachmentsNode = cellNode.get(attachmentKey) ?: return null
    val attachmentNode = attachmentsNode.get(key) ?: return null
    return JupyterAttachment(attachmentNode as ObjectNode)
  }

  fun putAttachment(key: String, mimeType: MimeType, data: String) {
    // Creates the container object on the first write.
    val attachmentsNode = cellNode.get(attachmentKey) ?: cellNode.withObjectProperty(attachmentKey)
    val attachment = attachmentsNode.withObjectProperty(key)
    attachment.put(mimeType.mimeType, data)
  }
}
