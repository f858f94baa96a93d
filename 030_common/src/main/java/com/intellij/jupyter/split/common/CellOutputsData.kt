package com.intellij.jupyter.split.common

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import org.jetbrains.annotations.ApiStatus

/**
 * Outputs of the cell at [cellIndex] in the editor identified by [editorId].
 * The outputs are kept as raw [JsonElement]s.
 */
@Serializable
@ApiStatus.Internal
data class CellOutputsData(
  val editorId: EditorId,
  val cellIndex: Int,
  val documentVersion: Int,
  val result: List<JsonElement>,
  val tags: List<JupyterTag>,
)
