/*
 * Stores a cell's text output as a serializable key: its lines, the cell's execution count (null
 * if none) and its stream, which defaults to stdout. Diffing compares the joined lines, and the
 * nested enum maps each stream to the matching process output type.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.execution.process.ProcessOutputType
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
data class JupyterTextOutputDataKey(
  val strings: List<String>,
  override val executionCount: Int?,
  val streamType: OutputType = OutputType.STDOUT,
) : NotebookOutputDataKey, HasExecutionCount {
  override fun getContentForDiffing(): String {
    // Lines are joined with one space, so ["a", "b"] diffs as "a b", the same as the single line
    // ["a b"].
    return strings.joinToString(" ")
  }

  override fun getStatisticKey(): NotebookOutputKeyType {
    return NotebookOutputKeyType.TEXT
  }

  @Serializable
  enum class OutputType {
    STDOUT, STDERR;

    companion object {
      /**
       * Maps an `OutputType` to the matching `ProcessOutputType`.
       *
       * @param outputType The output type.
       * @return The process output type.
       */
      fun getProcessOutputType(outputType: OutputType): ProcessOutputType {
        return when (outputType) {
          STDOUT -> ProcessOutputType.STDOUT
          STDERR -> ProcessOutputType.STDERR
        }
      }
    }
  }
}
