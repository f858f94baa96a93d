/*
 * Serializable value for one image output of a notebook cell; being a data class, its equality and
 * hashing use all four fields.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
data class JupyterImageOutputDataKey(
  val data: String,
  val imageFormat: JupyterOutputImageFormats,
  val size: Size?,
  override val executionCount: Int?,
) : NotebookOutputDataKey, HasExecutionCount {
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.IMAGE
  /**
   * Diffing sees only the data string, so a change in format, size or execution count alone shows
   * no difference.
   */
  override val contentForDiffing: String get() = data

  @Serializable
  data class Size(val width: Int, val height: Int)

}
