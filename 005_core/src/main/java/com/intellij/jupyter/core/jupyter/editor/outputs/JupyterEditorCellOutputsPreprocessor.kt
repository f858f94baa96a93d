/*
 * Collapses each run of two or more adjacent text outputs in a cell into one merged text output,
 * keeping all other outputs in order. The list is scanned from the end, remembering where the
 * current text run ends. When a non-text output or the start of the list closes the run, the
 * helper replaces it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.ui.EditorCellOutput
import com.intellij.notebooks.visualization.ui.EditorCellOutputsPreprocessor

class JupyterEditorCellOutputsPreprocessor : EditorCellOutputsPreprocessor {
  override fun processOutputs(outputs: List<EditorCellOutput>): List<EditorCellOutput> {
    val allOuputs = outputs.toMutableList()
    var textOutputStartIndex = -1
    // Walking backwards means a replacement only shrinks the part already visited, so lower
    // indexes stay valid. For example, [T,T,X,T] becomes [merged(T,T),X,T].
    for (i in allOuputs.size - 1 downTo 0) {
      if (textOutputStartIndex == -1 && allOuputs[i].dataKey.get() is JupyterTextOutputDataKey) {
        textOutputStartIndex = i
      }
      if (allOuputs[i].dataKey.get() !is JupyterTextOutputDataKey && textOutputStartIndex != -1) {
        processOutputsMergeBlock(textOutputStartIndex, allOuputs, i + 1)
        textOutputStartIndex = -1
      }
    }
    if (textOutputStartIndex != -1) {
      processOutputsMergeBlock(textOutputStartIndex, allOuputs, 0)
      @Suppress("AssignedValueIsNeverRead")
      textOutputStartIndex = -1
    }
    return allOuputs
  }

  // Replaces the consecutive text outputs in [index, textOutputStartIndex] with one merged output.
  private fun processOutputsMergeBlock(
    textOutputStartIndex: Int,
    allOuputs: MutableList<EditorCellOutput>,
    index: Int,
  ) {
    // A run of a single text output is left unwrapped.
    if (index == textOutputStartIndex) {
      return
    }
    val sublist = allOuputs.subList(index, textOutputStartIndex + 1)
    val dataKeyList = sublist.map { it.dataKey.get() as JupyterTextOutputDataKey }
    val mergeOut = JupyterMergedTextOutputDataKey(dataKeyList)
    // Clearing the subList view removes the run from allOuputs itself, so the merged output takes
    // the run's first position.
    sublist.clear()
    allOuputs.add(index, EditorCellOutput(mergeOut))
  }
}
