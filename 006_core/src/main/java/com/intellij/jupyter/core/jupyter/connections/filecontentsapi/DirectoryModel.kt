/*
 * Holds one directory entry from the contents API, with its children deserialized as further
 * ContentsApiModel values chosen by their type property.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.time.ZonedDateTime

/**
 * JSON fields not declared here are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(
  ignoreUnknown = true
)
data class DirectoryModel(
  override val name: String, // "name": ".ipynb_checkpoints"
  val content: Collection<ContentsApiModel>?,
  @JsonDeserialize(using = DateDeserializer::class)
  override val lastModified: ZonedDateTime?, // "last_modified": "2021-07-14T14:17:40.703800+00:00",
) : ContentsApiModel
