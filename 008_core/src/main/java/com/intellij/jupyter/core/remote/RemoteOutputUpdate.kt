/*
 * Serializable payload naming an editor, an interval by ordinal, and the output data keys for that
 * interval.
 */
package com.intellij.jupyter.core.remote

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.impl.EditorId

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOutputUpdate(
  val editorId: EditorId,
  val intervalOrdinal: Int,
  val result: List<NotebookOutputDataKey>
)
