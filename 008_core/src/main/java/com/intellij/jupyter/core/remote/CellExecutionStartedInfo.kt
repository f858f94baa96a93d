/*
 * Serializable record that pairs a cell's editor id and interval ordinal with a start time and a
 * nullable execution count.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId
import kotlinx.serialization.Serializable

@Serializable
data class CellExecutionStartedInfo(
  override val editorId: EditorId,
  override val intervalOrdinal: Int,
  val startTime: Long,
  /**
   * Value of '[In <number>]' label
   */
  val executionCount: Int?,
) : CellExecutedInfoBase
