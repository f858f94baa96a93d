/*
 * Holds one non-notebook entry of the contents API: its name, optional raw bytes and optional
 * modification time. Jackson deserializes it through the nested Builder, which turns the wire pair
 * of "format" and "content" into bytes. Equality and hashing work on the byte contents rather than
 * on array identity.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder
import com.intellij.jupyter.core.jackson
import java.nio.charset.CharacterCodingException
import java.time.ZonedDateTime
import java.util.Base64

@JsonDeserialize(builder = FileModel.Builder::class)
class FileModel(override val name: String, val content: ByteArray?, override val lastModified: ZonedDateTime?) : LeafContentsApiModel {
  override fun toString() = "FileModel(name='$name', content=${content?.let {
    try {
      String(it, Charsets.US_ASCII)
    } catch (e: CharacterCodingException) {
      it.contentToString()
    }
  }}), lastModified=$lastModified"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FileModel

    if (name != other.name) return false
    // ByteArray equality is by reference, so content is compared element by element, and a null
    // array equals only another null.
    if (content != null) {
      if (other.content == null) return false
      if (!content.contentEquals(other.content)) return false
    } else if (other.content != null) return false
    if (lastModified != other.lastModified) return false

    return true
  }

  /**
   * Mirrors equals by using contentHashCode, so two models with equal bytes always hash alike.
   */
  override fun hashCode(): Int {
    var result = name.hashCode()
    result = 31 * result + (content?.contentHashCode() ?: 0)
    result = 31 * result + (lastModified?.hashCode() ?: 0)
    return result
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "set")
  class Builder(var name: String?, var format: String?, var content: Any?, var last_modified: String?) {
    /**
     * "text" is stored as UTF-8 bytes, "json" re-serializes whatever tree Jackson parsed, and
     * "base64" uses the MIME decoder, which skips line breaks. Any other format throws
     * IllegalStateException. A null format yields null content, and the assert checks that no
     * content came with it only when assertions are enabled. A missing name fails on name!!.
     */
    fun build(): FileModel = FileModel(name!!, format?.let { format ->
      when (format) {
        "text" -> (content as String).toByteArray(Charsets.UTF_8)
        "json" -> jackson.writeValueAsBytes(content)
        "base64" -> Base64.getMimeDecoder().decode(content as String)
        else -> error("Unexpected format of Jupyter Notebook file $name: `$format`")
      }
    } ?: null.also { assert(content == null) }, last_modified?.let { DateDeserializer.parseLastModifiedField(it) })
  }
}
