package com.intellij.jupyter.tables

import com.intellij.jupyter.core.jupyter.editor.outputs.HasExecutionCount
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import com.intellij.scientific.tables.api.DSTableDataType
import kotlinx.serialization.Serializable

/**
 * Output key for a table output: the table's data text and its kind, with the ordinal of the cell
 * that produced it, so the table component can find the cell and its execution count.
 */
@Serializable
data class JupyterTableOutputDataKey(
  val data: String,
  val dataType: DSTableDataType,
  val cellOrdinal: Int,
  override val executionCount: Int?,
) : NotebookOutputDataKey, HasExecutionCount {
  /**
   * Only the table text is offered for diffing; dataType, ordinal and execution count are left
   * out.
   */
  override val contentForDiffing: String get() = data

  /**
   * Counted as a table in output statistics.
   */
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.TABLE
}
