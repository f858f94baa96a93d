/*
 * A serializable output key that holds raw SVG text. Diffing compares the SVG string itself, and
 * statistics count the key as SVG.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
data class JupyterSvgDataKey(val svg: String) : NotebookOutputDataKey {
  override fun getStatisticKey(): NotebookOutputKeyType = NotebookOutputKeyType.SVG
  override fun getContentForDiffing(): Any = svg
}
