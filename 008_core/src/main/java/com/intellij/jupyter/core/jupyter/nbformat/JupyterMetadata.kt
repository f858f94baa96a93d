/*
 * Presents one child object of a Jackson ObjectNode, chosen by field, as a key-value view with
 * per-key defaults. Reads fall back to the defaults when a key is absent. Each setter compares the
 * new value with the current one, stores it only if it differs from the default, removes keys
 * reset to the default, and reports whether anything changed. The child object is created on first
 * write and, unless required, dropped once empty.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag

class JupyterMetadata(
  private val json: ObjectNode,
  private val field: String,
  private val required: Boolean = false,
  private val defaults: Map<String, Any> = emptyMap(),
  private val filter: (String) -> Boolean = { true }
) {
  // Null when the field is absent or holds a non-object value.
  private val root: ObjectNode?
    get() = json[this.field] as? ObjectNode

  val properties: Iterable<String>
    get() = root?.properties()?.map { it.key }?.filter(filter) ?: emptyList()

  // putObject replaces any non-object value under the field with a new empty object.
  private fun getOrCreateRoot(): ObjectNode {
    var root = root
    if (root == null)
      root = json.putObject(field)
    return root!!
  }

  fun remove(field: String) {
    val root = root ?: return
    root.remove(field)
    // Clearing the last key of a non-required object also removes the object itself from the
    // parent.
    if (root.isEmpty && !required)
      json.remove(this.field)
  }

  fun getJsonNode(field: String): JsonNode? {
    return root?.get(field) ?: defaults[field] as? JsonNode
  }

  fun setJsonNode(field: String, value: JsonNode?): Boolean {
    return if (getJsonNode(field) != value) {
      if (defaults[field] == value)
        remove(field)
      else
        getOrCreateRoot().set<JsonNode>(field, value)
      true
    }
    else {
      false
    }
  }

  fun getBoolean(field: String): Boolean {
    return root?.get(field)?.asBoolean() ?: getBooleanDefault(field)
  }

  fun setBoolean(field: String, value: Boolean): Boolean {
    // Example: with default false and true stored, setBoolean(x, false) removes x and returns
    // true, and a second call returns false.
    return if (getBoolean(field) != value) {
      if (getBooleanDefault(field) == value)
        remove(field)
      else
        getOrCreateRoot().put(field, value)
      true
    }
    else {
      false
    }
  }

  private fun getBooleanDefault(field: String) = ((defaults[field] ?: false) as? Boolean ?: false)

  // Child wrappers have no defaults and are not required, so removing their last key deletes them
  // from this object.
  fun getObject(field: String): JupyterMetadata? {
    val root = root
    return if (root != null && root.has(field)) JupyterMetadata(root, field) else null
  }

  fun getOrCreateObject(field: String): JupyterMetadata {
    return JupyterMetadata(getOrCreateRoot(), field)
  }

  // The child object is not created until the builder writes to it.
  fun setObject(field: String, builder: JupyterMetadata.() -> Unit) {
    builder(JupyterMetadata(getOrCreateRoot(), field))
  }

  fun getString(field: String): String? {
    return getString(field, null)
  }

  fun getDouble(field: String): Double? {
    return getString(field)?.toDoubleOrNull()
  }

  // Each array element becomes a tag through its text; the result is null when there is no tags
  // value.
  internal fun getTags(): List<JupyterTag>? = getJsonNode(TAGS_FIELD_NAME)?.map { JupyterTag(it.asText()) }

  internal fun addTag(tag: JupyterTag) {
    val currentTags: List<JupyterTag> = getTags() ?: emptyList()
    if (!currentTags.contains(tag)) {
      setTags(currentTags + tag)
    }
  }

  internal fun removeTag(tag: JupyterTag) {
    val currentTags: List<JupyterTag> = getTags() ?: emptyList()
    if (currentTags.contains(tag)) {
      setTags(currentTags - tag)
    }
  }

  // Rewrites the whole array, and toSet drops duplicates while keeping first-seen order. Removing
  // the last tag leaves an empty array instead of deleting the key.
  private fun setTags(tags: List<JupyterTag>) {
    val uniqueTags = tags.toSet()
    getOrCreateRoot().putArray(TAGS_FIELD_NAME).run {
      uniqueTags.forEach { add(it.name) }
    }
  }

  private fun getString(field: String, default: String?): String? {
    // asText also renders non-text nodes, so numbers stored as JSON numbers still read back as
    // strings.
    val value = root?.get(field)?.asText()
    return value ?: defaults[field] as? String ?: default
  }

  fun setString(field: String, value: String): Boolean {
    return if (getString(field) != value) {
      if (defaults[field] == value)
        remove(field)
      else
        getOrCreateRoot().put(field, value)
      true
    }
    else {
      false
    }
  }

  // Only properties that pass the filter are copied, and values equal to the target's defaults are
  // removed there instead of stored.
  fun copyTo(metadata: JupyterMetadata) {
    for (property in properties) {
      metadata.setJsonNode(property, getJsonNode(property))
    }
  }

  // Equality compares the wrapped child objects by structure, so two wrappers with no child object
  // are equal and hash to 0.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    other as JupyterMetadata
    return other.root == root
  }

  override fun hashCode() = root.hashCode()

  companion object {
    private const val TAGS_FIELD_NAME: String = "tags"
  }
}
