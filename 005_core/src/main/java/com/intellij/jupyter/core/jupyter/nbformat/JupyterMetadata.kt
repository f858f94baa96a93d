/*
 * Presents one object-valued field of a Jackson ObjectNode as a typed metadata view. Reads fall
 * back to a defaults map. Setters return whether anything changed. A setter removes a key instead
 * of storing it when the new value equals that key's default. Removing the last key also drops the
 * whole field unless it is required. Nested views returned by getObject and setObject edit the
 * same JSON tree, so their changes show up in this view too.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag

class JupyterMetadata(private val json: ObjectNode, private val field: String, private val required: Boolean = false, private val defaults: Map<String, Any> = emptyMap(), private val filter: (String) -> Boolean = { true }) {
  val properties: Iterable<String>
    get() = getRoot()?.properties()?.map { it.key }?.filter(filter) ?: emptyList()

  // Returns null when the field is absent or is not an object, and every getter then falls back to
  // defaults.
  private fun getRoot() = json[field] as? ObjectNode

  private fun getOrCreateRoot() = getRoot() ?: json.putObject(field)

  fun remove(field: String) {
    getRoot()?.let {
      it.remove(field)
      // If the last key goes and the field is not required, the parent loses the field itself, so
      // the JSON holds no empty object.
      if (it.isEmpty && !required) {
        json.remove(this.field)
      }
    }
  }

  fun getJsonNode(field: String): JsonNode? = getRoot()?.get(field) ?: (defaults[field] as? JsonNode)

  fun setJsonNode(field: String, value: JsonNode?): Boolean {
    // The change is judged against the effective value, default included: with defaults {"a":
    // node}, setting "a" to that node on an empty root returns false and writes nothing.
    if (getJsonNode(field) != value) {
      if (defaults[field] == value) {
        remove(field)
      }
      else {
        getOrCreateRoot().set<JsonNode>(field, value)
      }
      return true
    }
    return false
  }

  fun getBoolean(field: String): Boolean {
    return getRoot()?.get(field)?.asBoolean() ?: getBooleanDefault(field)
  }

  fun setBoolean(field: String, value: Boolean): Boolean {
    if (getBoolean(field) != value) {
      if (getBooleanDefault(field) == value) {
        remove(field)
      }
      else {
        getOrCreateRoot().put(field, value)
      }
      return true
    }
    return false
  }

  private fun getBooleanDefault(field: String) = (defaults[field] as? Boolean) ?: false

  // Child views get no defaults, no filter and required = false.
  fun getObject(field: String) = if (getRoot()?.has(field) == true) JupyterMetadata(getRoot()!!, field) else null

  fun getOrCreateObject(field: String) = JupyterMetadata(getOrCreateRoot(), field)

  fun setObject(field: String, builder: JupyterMetadata.() -> Unit) = JupyterMetadata(getOrCreateRoot(), field).builder()

  fun getString(field: String) = getString(field, null)

  fun getDouble(field: String) = getString(field)?.toDoubleOrNull()

  internal val tags: List<JupyterTag>?
    get() = getJsonNode(TAGS_FIELD_NAME)?.map { JupyterTag(it.asText()) }

  internal fun addTag(tag: JupyterTag) {
    val tags = this.tags ?: emptyList()
    if (!tags.contains(tag)) {
      setTags(tags + tag)
    }
  }

  internal fun removeTag(tag: JupyterTag) {
    val tags = this.tags ?: emptyList()
    if (tags.contains(tag)) {
      setTags(tags - tag)
    }
  }

  private fun setTags(tags: List<JupyterTag>) {
    // toSet keeps first-seen order, and putArray replaces any existing tags array.
    val uniqueTags = tags.toSet()
    (getOrCreateRoot().putArray(TAGS_FIELD_NAME)).apply {
      uniqueTags.forEach { add(it.name) }
    }
  }

  private fun getString(field: String, default: String?) = getRoot()?.get(field)?.asText() ?: (defaults[field] as? String) ?: default

  fun setString(field: String, value: String?): Boolean {
    if (getString(field) != value) {
      // Null always removes the key, so a later getString yields the default: with default "x" and
      // stored "y", setString(null) removes "y" and getString returns "x".
      if (value == null || defaults[field] == value) {
        remove(field)
      }
      else {
        getOrCreateRoot().put(field, value)
      }
      return true
    }
    return false
  }

  fun copyTo(metadata: JupyterMetadata) {
    for (property in properties) {
      // Only filtered keys stored in this root are copied, and the target applies its own
      // defaults.
      metadata.setJsonNode(property, getJsonNode(property))
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as JupyterMetadata

    // Only the current object nodes are compared, so two views whose fields are both absent are
    // equal.
    return getRoot() == other.getRoot()
  }

  override fun hashCode(): Int {
    return getRoot()?.hashCode() ?: 0
  }

  companion object {
    private const val TAGS_FIELD_NAME = "tags"
  }
}
