/*
 * Wraps an attachments JSON node, looks up entries by key and writes MIME-typed data into an
 * object for each key.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class JupyterAttachments(private val node: JsonNode) {
	fun getAttachment(key: String): JupyterAttachment? {
		val attachmentNode = node[key] ?: return null
		return JupyterAttachment(attachmentNode as ObjectNode)
	}

	/**
	 * withObjectProperty reuses the key's existing object or creates one when it is missing.
	 */
	fun putAttachment(key: String, mimeType: MimeType, data: String) {
		(node as ObjectNode).withObjectProperty(key).put(mimeType.mimeType, data)
	}
}
