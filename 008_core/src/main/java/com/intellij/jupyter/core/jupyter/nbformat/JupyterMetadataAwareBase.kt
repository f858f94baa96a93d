/*
 * Implements keyed metadata access on the "metadata" object inside a subclass's content node.
 * Reads go through findMetadata and never create anything. Writes go through orCreateMetadata,
 * which replaces a missing or non-object value with an empty object.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

abstract class JupyterMetadataAwareBase : JupyterMetadataAware<JsonNode>, JupyterAllMetadataAware<ObjectNode> {

  protected abstract val content: ObjectNode

  /**
   * Reading this property creates the metadata object if it is absent.
   */
  override val allMetadataDeepCopy: ObjectNode get() = orCreateMetadata.deepCopy()


  override fun setAllMetadataFrom(value: ObjectNode) {
    // A deep copy is stored, so later changes to the caller's node do not reach this content.
    content.set<JsonNode>("metadata", value.deepCopy())
  }

  val orCreateMetadata: ObjectNode get() = findMetadata() ?: createMetadata()

  open fun findMetadata(): ObjectNode? = content["metadata"] as? ObjectNode

  open fun createMetadata(): ObjectNode = content["metadata"].let { metadata ->
    if (!content.has("metadata") || metadata !is ObjectNode) {
      content.putObject("metadata")
    }

    content["metadata"] as ObjectNode
  }

  override val keys: Set<String> get() = findMetadata()?.fieldNames()?.asSequence()?.toSet() ?: emptySet()

  override fun getMetadata(key: String): JsonNode? = findMetadata()?.get(key)

  override fun removeMetadata(key: String) {
    findMetadata()?.remove(key)
    cleanup()
  }

  /**
   * After a removal, an emptied "pycharm" entry is dropped from the metadata.
   */
  private fun cleanup() {
    val pycharmMetadata = content["metadata"]?.get("pycharm") ?: return
    if (pycharmMetadata.isEmpty) {
      (content["metadata"] as ObjectNode).remove("pycharm")
    }
  }

  override fun setMetadata(key: String, value: JsonNode) {
    orCreateMetadata.set<JsonNode>(key, value)
  }
}
