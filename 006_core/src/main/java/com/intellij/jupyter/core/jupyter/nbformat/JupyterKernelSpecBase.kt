/*
 * Immutable kernel spec, with a parser for a server entry shaped as a name plus a spec object.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

data class JupyterKernelSpecBase(
  override val displayName: String,
  override val language: String,
  override val name: String,
  @Transient override val argv: List<String>? = null,
  @Transient override val metadata: ObjectNode? = null,
) : JupyterKernelSpec {
  companion object {
    /**
     * Returns null if the JSON, name, spec, display_name or language is missing.
     */
    fun fromServerJson(json: JsonNode?): JupyterKernelSpec? {
      if (json == null) return null
      val name = json["name"]?.asText() ?: return null
      val spec = json["spec"] ?: return null
      val displayName = spec["display_name"]?.asText() ?: return null
      val language = spec["language"]?.asText() ?: return null
      val argvNodes = spec["argv"]
      // Non-scalar entries are skipped; an absent argv stays null rather than becoming an empty
      // list.
      val argv = argvNodes?.asSequence()?.filter { it.isValueNode }?.map { it.asText() }?.toList()
      // Non-object metadata becomes null.
      val metadata = spec["metadata"] as? ObjectNode
      return JupyterKernelSpecBase(displayName, language, name, argv, metadata)
    }
  }
}
