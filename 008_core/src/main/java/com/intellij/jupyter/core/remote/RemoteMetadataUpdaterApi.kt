/*
 * Defines the RPC contract for pushing tag and metadata edits on a notebook cell to the remote
 * side. The editor is identified by EditorId and the cell by its ordinal or index.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteMetadataUpdaterApi : RemoteApi<Unit> {
  suspend fun addTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag)
  suspend fun removeTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag)
  /**
   * The value is the metadata's JSON text.
   */
  suspend fun setMetadata(editorId: EditorId, cellIndex: Int, key: String, value: String)
  suspend fun removeMetadata(editorId: EditorId, cellIndex: Int, key: String)
}
