/*
 * Identifies a browser-rendered cell output by its web output info and optional execution count,
 * counting it under the BROWSER statistic type and exposing its text for diffing.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
internal data class JupyterBrowserOutputDataKey(
  val info: JupyterWebOutputInfo,
  override val executionCount: Int?,
) : NotebookOutputDataKey, HasExecutionCount {
  override val statisticKey: NotebookOutputKeyType
    get() = NotebookOutputKeyType.BROWSER

  /**
   * JavaScript info holds its output in parts, which are joined with no separator, so ["a","b"]
   * diffs as "ab".
   */
  override val contentForDiffing: String get() {
    return when (info) {
      is JupyterWebOutputInfo.Output -> info.output
      is JupyterWebOutputInfo.JavaScript -> info.output.joinToString("")
    }
  }
}
