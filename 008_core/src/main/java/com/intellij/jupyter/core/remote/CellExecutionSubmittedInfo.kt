/*
 * Serializable record of a submitted cell execution: the editor, the interval ordinal and a
 * nullable execution count.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId

import kotlinx.serialization.Serializable

@Serializable
data class CellExecutionSubmittedInfo(
  override val editorId: EditorId,
  override val intervalOrdinal: Int,
  val executionCount: Int?,
): CellExecutedInfoBase
