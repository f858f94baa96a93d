/*
 * Reads a single-entry attachment object as a MIME type and its text data.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode

class JupyterAttachment(private val node: ObjectNode) {
	val type: String
		get() = node.fields().next().key

	val data: String
		get() = node[type].textValue()
}
