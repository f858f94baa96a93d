/*
 * Applies remote requests that change a notebook cell's tags or metadata. Each call first looks up
 * the editor by its id and does nothing if it is not found. Tags go through the tags service by
 * cell ordinal, while metadata is written on the cell found by index.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterTagsService
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull

internal object RemoteMetadataUpdaterImpl: RemoteMetadataUpdaterApi {
  override suspend fun addTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag) {
    editorId.findEditorOrNull()?.let { editor -> JupyterTagsService.getInstance().addTagToCell(editor, cellOrdinal, tag) }
  }

  override suspend fun removeTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag) {
    editorId.findEditorOrNull()?.let { editor -> JupyterTagsService.getInstance().removeTagFromCell(editor, cellOrdinal, tag) }
  }

  /**
   * The JSON is parsed only once the cell is found, and malformed text makes readTree throw rather
   * than store anything.
   */
  override suspend fun setMetadata(editorId: EditorId, cellIndex: Int, key: String, value: String) {
    // The value arrives as JSON text and is stored as the parsed JSON.
    findCell(editorId, cellIndex)?.setMetadata(key, jackson.readTree(value))
  }

  override suspend fun removeMetadata(editorId: EditorId, cellIndex: Int, key: String) {
    findCell(editorId, cellIndex)?.removeMetadata(key)
  }

  /**
   * Null at any step (editor, notebook file, notebook or cell) makes the caller skip silently.
   */
  private fun findCell(editorId: EditorId, cellIndex: Int) = editorId.findEditorOrNull()?.notebookFileOrNull?.notebook?.getCellOrNull(cellIndex)
}
