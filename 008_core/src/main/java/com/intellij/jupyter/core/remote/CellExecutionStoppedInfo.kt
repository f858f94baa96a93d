/*
 * Serializable value adding a Jupyter execution status, a start time and a nullable execution
 * count to the editor id and interval ordinal from CellExecutedInfoBase.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.openapi.editor.impl.EditorId
import kotlinx.serialization.Serializable

@Serializable
data class CellExecutionStoppedInfo(
  override val editorId: EditorId,
  override val intervalOrdinal: Int,
  val jupyterStatus: JupyterExecutionStatus,
  val startTime: Long,
  val executionCount: Int?
) : CellExecutedInfoBase
