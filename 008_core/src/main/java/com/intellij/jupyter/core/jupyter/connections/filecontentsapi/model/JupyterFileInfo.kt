/*
 * Describes one file or directory entry; the getters reinterpret the untyped content as a JSON
 * notebook, as bytes or as children, yielding null when the cast fails.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model

import com.fasterxml.jackson.databind.node.ObjectNode

data class JupyterFileInfo(
  val content: Any?,
  val name: String,
  val path: String,
  val lastModified: Long?,
  val created: Long?,
  val mimetype: String?,
  val size: Long?,
  val type: JupyterFsFileType?,
  val format: JupyterFsFileFormat?,
  val writable: Boolean
) {
  val isDirectory: Boolean
    get() = type == JupyterFsFileType.DIRECTORY

  val notebookContent
    get() = content as? ObjectNode

  /**
   * Raw byte content is used first; otherwise the notebook JSON is serialized to text and encoded
   * as UTF-8.
   */
  val bytes: ByteArray?
    get() = content as? ByteArray ?: notebookContent?.toString()?.encodeToByteArray()

  val children
    get() = content as? List<JupyterFileInfo>
}
