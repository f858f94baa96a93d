/*
 * Serializable record that pairs a cell's editor id and interval ordinal with the CellRunMode
 * stored as its result.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.openapi.editor.impl.EditorId
import kotlinx.serialization.Serializable

@Serializable
data class CellExecutedInfo(
  override val editorId: EditorId,
  override val intervalOrdinal: Int,
  val result : CellRunMode,
) : CellExecutedInfoBase
