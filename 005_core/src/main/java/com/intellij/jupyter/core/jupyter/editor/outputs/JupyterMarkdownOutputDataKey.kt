/*
 * Holds one Markdown output as a serializable key that statistics count as the MARKDOWN type.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
class JupyterMarkdownOutputDataKey(val markdown: String) : NotebookOutputDataKey {
  /**
   * Diffs compare the Markdown source string as it is.
   */
  override val contentForDiffing: String get() = markdown
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.MARKDOWN
}
