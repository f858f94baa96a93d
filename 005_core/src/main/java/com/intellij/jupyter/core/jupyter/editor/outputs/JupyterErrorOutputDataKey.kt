/*
 * Describes a Jupyter error output by exception type, value and traceback lines; data-class
 * equality compares all three fields, and the output is reported under the ERROR statistics kind.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType

import kotlinx.serialization.Serializable

@Serializable
data class JupyterErrorOutputDataKey(
  val exceptionType: String,
  val exceptionValue: String,
  val traceback: List<String>,
) : NotebookOutputDataKey {
  val exceptionTypeAndValue: String
    get() = "$exceptionType: $exceptionValue"

  override val statisticKey: NotebookOutputKeyType
    get() = NotebookOutputKeyType.ERROR

  /**
   * The traceback uses the list's own toString, so type ValueError, value bad and traceback [a]
   * give "ValueError: bad [a]".
   */
  override val contentForDiffing: String
    get() = listOf(exceptionTypeAndValue, traceback).joinToString(" ")
}
