/*
 * Serializable output key that carries raw SVG markup; it reports the SVG statistic type and uses
 * the markup itself as its diffing content.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType

import kotlinx.serialization.Serializable

@Serializable
data class JupyterSvgDataKey(val svg: String) : NotebookOutputDataKey {
  override val statisticKey: NotebookOutputKeyType
    get() = NotebookOutputKeyType.SVG

  override val contentForDiffing: String
    get() = svg
}
