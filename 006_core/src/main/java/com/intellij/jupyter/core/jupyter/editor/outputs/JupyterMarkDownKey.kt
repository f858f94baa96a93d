/*
 * Wraps Markdown output text as a notebook output key; diffing compares the raw Markdown, and
 * statistics count it as the Markdown kind.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType

class JupyterMarkDownKey(val markdown: String) : NotebookOutputDataKey {
  override val contentForDiffing: String get() = markdown
  override val statisticKey: NotebookOutputKeyType = NotebookOutputKeyType.MARKDOWN
}
