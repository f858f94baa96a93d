package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonSubTypes.Type
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeInfo.As.PROPERTY
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id.NAME
import java.time.ZonedDateTime

/**
 * A sealed hierarchy of file-related models which are returned by the Jupyter Server contents API
 */
@JsonSubTypes(
  Type(value = DirectoryModel::class, name = "directory"),
  Type(value = FileModel::class, name = "file"),
  Type(value = NotebookModel::class, name = "notebook")
)
/**
 * The "type" property picks the subtype: "directory", "file" or "notebook". An unlisted value
 * makes deserialization fail rather than fall back to a default.
 */
@JsonTypeInfo(use = NAME, include = PROPERTY, property = "type")  // polymorphic deserialization
sealed interface ContentsApiModel {
  /**
   * Every subtype must expose these two, so directory listings can be handled without knowing each
   * entry's subtype.
   */
  val name: String
  val lastModified: ZonedDateTime?
}
