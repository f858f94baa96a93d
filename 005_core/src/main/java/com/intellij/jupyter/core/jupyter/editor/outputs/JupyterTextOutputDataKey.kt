package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.execution.process.ProcessOutputType
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

/**
 * Text output of a cell, kept as separate strings.
 * For streams, [streamType] tells whether the text came from STDOUT or STDERR.
 * For diffing, the strings are joined with a space.
 */
@Serializable
data class JupyterTextOutputDataKey(
  val strings: List<String>,
  override val executionCount: Int?,
  val isStream: Boolean,
  val streamType: OutputType = OutputType.STDOUT,
) : NotebookOutputDataKey, HasExecutionCount {
  /**
   * Joining with a single space means ["a", "b"] and ["a b"] give the same diff text "a b", so a
   * change that only moves a split between strings is not seen as different.
   */
  override val contentForDiffing: String get() = strings.joinToString(" ")

  /**
   * Being serializable, renaming a constant breaks reading keys saved under the old name.
   */
  @Serializable
  enum class OutputType {
    STDOUT,
    STDERR;

    companion object {
      /**
       * Converts [OutputType] to [ProcessOutputType].
       */
      fun getProcessOutputType(outputType: OutputType): ProcessOutputType {
        // The when is exhaustive without an else, so adding an OutputType value fails to compile
        // until it is mapped here.
        return when (outputType) {
          STDOUT -> ProcessOutputType.STDOUT
          STDERR -> ProcessOutputType.STDERR
        }
      }
    }
  }

  override val statisticKey: NotebookOutputKeyType
    get() {
      return NotebookOutputKeyType.TEXT
    }
}
