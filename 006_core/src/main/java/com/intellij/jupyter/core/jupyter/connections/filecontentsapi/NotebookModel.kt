package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.ZonedDateTime

/**
 * Holds a notebook entry whose content is the parsed JSON object. As a data class it compares by
 * name, content and time.
 */
@JsonDeserialize(builder = NotebookModel.Builder::class)
data class NotebookModel(override val name: String,
                         val content: ObjectNode?,
                         override val lastModified: ZonedDateTime?) : LeafContentsApiModel {
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "set")
  class Builder(var name: String?, var format: String?, var content: ObjectNode?, var last_modified: String?) {
    /**
     * Format is ignored and content is kept as parsed. A missing name fails on name!!, and
     * last_modified is parsed only when present.
     */
    fun build(): NotebookModel = NotebookModel(name!!, content, last_modified?.let { DateDeserializer.parseLastModifiedField(it) })
  }
}
