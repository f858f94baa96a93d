/*
 * Lets registered extensions react when a notebook cell gains or loses a tag, or when a key in its
 * metadata is set or removed.
 */
package com.intellij.jupyter.core.remote

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface RemoteMetadataUpdater {
  companion object {
    val EP_NAME = ExtensionPointName.create<RemoteMetadataUpdater>("com.intellij.jupyter.core.remote.remoteMetadataUpdater")
  }

  fun tagAdded(editor: Editor, cellOrdinal: Int, tag: JupyterTag)
  fun tagRemoved(editor: Editor, cellOrdinal: Int, tag: JupyterTag)
  /**
   * The metadata callbacks default to doing nothing, so an implementation only has to override the
   * two tag methods.
   */
  fun setMetadata(cell: JupyterCell, key: String, value: JsonNode) {}
  fun removeMetadata(cell: JupyterCell, key: String) {}
}
