/*
 * Converts Jupyter REST JSON nodes into model objects: file or directory entries, kernel specs and
 * session records. Each parser reads fields by key from a Jackson node, and the file parser calls
 * itself on each child of a directory listing. The kernel-spec parser returns null when a required
 * field is absent, and the session parser when one is absent or has the wrong type. The parsers
 * share no state and can be called in any order.
 */
package com.intellij.jupyter.core.jupyter.connections.client.rest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelId
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileFormat
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileType
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import java.time.ZonedDateTime
import java.util.Base64

object JupyterRestModelParser {
  fun parseFsMode(json: ObjectNode): JupyterFileInfo {
    val created = json["created"].asText()?.let { ZonedDateTime.parse(it).toInstant().toEpochMilli() }

    val lastModified = json["last_modified"].asText()?.let { ZonedDateTime.parse(it).toInstant().toEpochMilli() }

    val format = json["format"]?.asText()?.let {
      // Matching uses the lowercase enum name, so "base64" selects BASE64, and an unknown value
      // leaves the format null.
      JupyterFsFileFormat.entries.firstOrNull { format -> format.name.lowercase() == it }
    }

    val name = json["name"].asText()
    val path = json["path"].asText()
    val typeString = json["type"].asText()

    val type = JupyterFsFileType.entries.firstOrNull { type -> type.name.lowercase() == typeString }

    // Size is kept only for non-directory entries.
    val size = json["size"]?.asLong()?.takeIf { type != JupyterFsFileType.DIRECTORY }
    // A JSON null gives the text "null", which is treated here as no mimetype.
    val mimetype = json["mimetype"]?.asText()?.takeIf { it != "null" }
    // A missing writable flag counts as writable.
    val writable = json["writable"]?.asBoolean() ?: true

    // For a directory, the content is an array of child models, and each child is parsed
    // recursively.
    val content = json["content"]?.let { contentNode ->
      if (type == JupyterFsFileType.DIRECTORY) {
        (contentNode as? ArrayNode)?.map { parseFsMode(it as ObjectNode) }
      }
      else {
        when (format) {
          // The text is encoded with Kotlin's default charset, UTF-8.
          JupyterFsFileFormat.TEXT -> contentNode.asText().toByteArray()
          // The MIME decoder accepts base64 that is split across lines.
          JupyterFsFileFormat.BASE64 -> Base64.getMimeDecoder().decode(contentNode.asText())
          JupyterFsFileFormat.JSON -> contentNode
          // With no recognised format, an array is still read as a child listing, and any other
          // content becomes null.
          null -> (contentNode as? ArrayNode)?.map { parseFsMode(it as ObjectNode) }
        }
      }
    }

    return JupyterFileInfo(
      content,
      name,
      path,
      lastModified,
      created,
      mimetype,
      size,
      type,
      format,
      writable,
    )
  }

  fun parseKernelSpec(json: JsonNode?): JupyterKernelSpec? {
    if (json == null) return null
    // Missing name, spec, display_name or language makes the whole result null.
    val name = json["name"]?.asText() ?: return null
    val spec = json["spec"] ?: return null

    val displayName = spec["display_name"]?.asText() ?: return null
    val language = spec["language"]?.asText() ?: return null
    // Only scalar argv entries are kept, and a missing argv gives null rather than an empty list.
    val argv = spec["argv"]?.asSequence()?.filter { it.isValueNode }?.map { it.asText() }?.toList()
    val metadata = spec["metadata"] as? ObjectNode

    return JupyterKernelBase(displayName, language, name, argv, metadata)
  }

  fun parseJupyterSessionData(nodes: ObjectNode): JupyterSessionData? {
    // Id, kernel id and path must all be strings and kernel must be an object, or no session is
    // returned.
    val sessionId = nodes["id"]?.takeIf { it.isTextual }?.asText() ?: return null
    val kernel = nodes["kernel"]?.takeIf { it.isObject } ?: return null
    val kernelId = kernel["id"]?.takeIf { it.isTextual }?.asText()?.let { JupyterKernelId(it) } ?: return null
    val path = nodes["path"]?.takeIf { it.isTextual }?.asText() ?: return null

    return JupyterSessionData(JupyterNotebookSessionId(sessionId), kernelId, path)
  }
}
