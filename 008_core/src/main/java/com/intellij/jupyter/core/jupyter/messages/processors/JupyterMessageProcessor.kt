/*
 * Passes a Jupyter message wrapper on only when its type string matches this processor's type; it
 * then turns the wrapper into T and gives that value, with the wrapper's buffers and metadata, to
 * a subclass.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageWrapper

abstract class JupyterMessageProcessor<T> private constructor(
	private val type: String,
	private val deserializer: (JupyterMessageWrapper) -> T) {

	constructor(type: String, clazz: Class<T>)
		: this(type, { it.getAsMessage(clazz) })

	constructor(type: String, typeRef: TypeReference<T>)
		: this(type, { it.getAsMessage(typeRef) })

	/**
	 * Returns false and skips deserializing when the types differ; returns true only after the
	 * subclass handler has run.
	 */
	fun process(wrapper: JupyterMessageWrapper): Boolean {
		if (wrapper.type != type)
			return false

		val data = deserializer(wrapper)
		process(data, wrapper.buffers, wrapper.metadata)
		return true
	}

	protected abstract fun process(dataFromMessage: T, buffers: List<String>, metadata: JsonNode)
}
